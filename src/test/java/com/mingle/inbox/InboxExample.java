/*
 * Walks one user's inbox through a ConversationManager connected to a local InboxServer. The test
 * registers itself on the default EventBus and queues every event it hears. After each call it
 * waits for that call's event before going on: initialize, send a first message, feed in a pushed
 * reply, load the latest messages, then mark the conversation read. The manager's profile requests
 * are answered at once with fixed names, so conversations never wait for profiles.
 */
package com.mingle.inbox;

import com.google.gson.JsonObject;
import com.mingle.inbox.callback.ConversationListener;
import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxMessage;
import com.mingle.inbox.model.InboxUser;
import com.mingle.inbox.model.eventbus.net.InboxBaseEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetLatestMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetOlderConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateConversationStatusEvent;
import com.mingle.inbox.model.eventbus.net.NewConversationEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxMessageCreatedEvent;
import com.mingle.inbox.sync.ConversationManager;
import com.mingle.stubs.InboxServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Example (README): Alice's inbox against the inbox server stand-in. mvn -B test -Dtest=InboxExample */
@RunWith(RobolectricTestRunner.class)
public class InboxExample {
    private static final int ALICE = 1, BOB = 2;
    /**
     * Filled by onEvent and drained by await; a blocking queue lets the test thread wait for
     * events posted on other threads.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private ConversationManager manager;

    /**
     * A parameter of type Object receives every event posted on the default bus, because EventBus
     * also matches subscribers by superclass.
     */
    @Subscribe
    public void onEvent(Object event) {
        System.out.println("event: " + event.getClass().getSimpleName()
                + (event instanceof InboxBaseEvent ? " " + ((InboxBaseEvent) event).getStatus() : ""));
        events.add(event);
    }

    /**
     * Skips events of other types until one of the wanted type arrives; each poll waits up to ten
     * seconds, so it fails only after ten seconds with no event at all.
     */
    private <T> T await(Class<T> type) throws InterruptedException {
        for (Object event = events.poll(10, TimeUnit.SECONDS); event != null; event = events.poll(10, TimeUnit.SECONDS)) {
            if (type.isInstance(event))
                return type.cast(event);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ArrayList<InboxUser> profiles(List<Integer> ids) {
        final ArrayList<InboxUser> users = new ArrayList<>();
        for (int id : ids) {
            final InboxUser user = new InboxUser();
            user.setId(id);
            // Every id other than ALICE gets the second name.
            user.setName(id == ALICE ? "Alice" : "Bob");
            users.add(user);
        }
        return users;
    }

    @Test
    public void run() throws Exception {
        try (InboxServer server = new InboxServer()) {
            EventBus.getDefault().register(this);
            // The listener reads the manager field, so it can answer only after getInstance has
            // returned and the field is set.
            manager = ConversationManager.getInstance(RuntimeEnvironment.getApplication(), false, "secret", "access", "bucket",
                    server.getUrl(), null, null, null, null, null, new ConversationListener() {
                        @Override
                        public void requestProfilesForConversation(int conversationId, ArrayList<Integer> userIds, boolean forceUpdate) {
                            manager.updateUserProfile(conversationId, profiles(userIds), forceUpdate);
                        }

                        @Override
                        public void requestProfilesForConversations(ArrayList<Integer> conversationIds, ArrayList<Integer> userIds) {
                            manager.updateUserProfiles(conversationIds, profiles(userIds));
                        }
                    });
            // Starting the session loads the first page of conversations, which is awaited before
            // anything is sent.
            manager.initialize("app", "device", ALICE, "en", "1.0", "token");
            await(InboxGetOlderConversationsEvent.class);

            final InboxMessage hello = new InboxMessage();
            hello.setText("Hello Bob");
            manager.sendMessage(hello, BOB, "Alice");
            // The first message to BOB creates the conversation, and its id is read from the
            // event.
            final int conversationId = await(NewConversationEvent.class).getConversationId();

            final JsonObject reply = new JsonObject();
            reply.addProperty("text", "Hi Alice");
            // The server stores the reply and returns it as JSON, which handlePusherMessage takes
            // as if it had been pushed.
            manager.handlePusherMessage(server.send(BOB, 0, Arrays.asList(BOB, ALICE), reply));
            await(InboxMessageCreatedEvent.class);

            manager.loadLatestMessages(conversationId);
            await(InboxGetLatestMessageEvent.class);
            // The list printed below belongs to the manager's own conversation object, filled by
            // the load just awaited.
            final InboxConversation conversation = manager.findConversation(conversationId);
            for (InboxMessage message : conversation.getMessages())
                System.out.println(message.getSender().getName() + ": " + message.getText());

            manager.markConversationRead(conversation);
            await(InboxUpdateConversationStatusEvent.class);
            System.out.println("conversation " + conversation.getStatus() + ", unread conversations: " + manager.getUnreadCount());
        } finally {
            // Done in finally, so a failed await does not leave this instance on the shared
            // default bus.
            EventBus.getDefault().unregister(this);
        }
    }
}
