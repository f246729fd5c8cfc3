/*
 * Runs each inbox test against a fresh ConversationManager wired to an InboxServer, signed in as
 * ME, with every EventBus event collected in events. setUp builds the server, then the manager
 * (clearing its kept instance by reflection), then subscribes, and tearDown undoes these in
 * reverse order. While answerProfiles is true, a listener answers the manager's profile requests
 * with users built by user(id), so a test can turn answers off to leave profiles unfilled. Tests
 * feed the server with send, start the manager with start or startWith, and poll events with
 * await, count and until, each of which gives up after 200 checks 50 ms apart, about 10 seconds.
 */
package com.mingle.inbox.sync;

import com.google.gson.JsonObject;
import com.mingle.inbox.callback.ConversationCallback;
import com.mingle.inbox.callback.ConversationListener;
import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxUser;
import com.mingle.inbox.model.eventbus.InboxUnreadMessagesCountChangedEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetOlderConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateProfileForConversationsEvent;
import com.mingle.stubs.InboxServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * ConversationManager against the inbox server stand-in, as the app runs it: a fresh instance per
 * test, signed in as ME, with a listener that answers profile requests, and every event recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InboxTestBase {
    /**
     * User ids shared by the tests; ME is the user that startWith signs in.
     */
    static final int ME = 1, BOB = 2, CAROL = 3;

    InboxServer server;
    ConversationManager manager;
    /**
     * Copy-on-write because events are added from the manager's threads while a test thread
     * iterates in await and count; each iteration sees a snapshot and never throws a concurrent
     * modification.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the listener reads it on whatever thread the manager calls from; a test
     * sets it false before startWith to skip the profile wait.
     */
    volatile boolean answerProfiles = true;

    private final ConversationListener listener = new ConversationListener() {
        @Override
        public void requestProfilesForConversation(int conversationId, ArrayList<Integer> userIds, boolean forceUpdate) {
            if (answerProfiles)
                manager.updateUserProfile(conversationId, users(userIds), forceUpdate);
        }

        @Override
        public void requestProfilesForConversations(ArrayList<Integer> conversationIds, ArrayList<Integer> userIds) {
            if (answerProfiles)
                manager.updateUserProfiles(conversationIds, users(userIds));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new InboxServer();
        newManager();
        // Registered after the manager is built, so events posted while it is being built are not
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        manager.release();
        server.close();
    }

    @Subscribe
    public void onEvent(Object event) {
        // Subscribing to Object makes EventBus deliver every posted event, whatever its type.
        events.add(event);
    }

    /** getInstance keeps its first instance, so the field is cleared for a new start. */
    void newManager() throws Exception {
        final Field instance = ConversationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        instance.set(null, null);
        manager = ConversationManager.getInstance(RuntimeEnvironment.getApplication(), true, "secret", "access", "bucket",
                server.getUrl(), null, null, null, null, null, listener);
    }

    void start(int userId) {
        manager.initialize("app", "device", userId, "en", "1.0", "token");
    }

    /** other sends ME a text; the conversation is loaded at the start; it is returned. */
    InboxConversation startWith(int other) throws Exception {
        // The message is stored on the server before the start, so the first conversation load
        // finds it.
        send(other, ME, "hi");
        start(ME);
        // Waits for a successful load, not just any InboxGetOlderConversationsEvent, which could
        // report a failure.
        await(InboxGetOlderConversationsEvent.class, e -> "success".equals(e.getStatus()));
        // With answers off no profile update event comes, and waiting for one would fail after 10
        // s.
        if (answerProfiles)
            await(InboxUpdateProfileForConversationsEvent.class, e -> true);
        // both unread count refreshes of the start (cache, then server) have come back
        until(() -> count(InboxUnreadMessagesCountChangedEvent.class, e -> true) >= 2);
        return manager.findConversationById(other);
    }

    /** The JSON of the stored message, as a push carries it. */
    String send(int from, int to, String text) {
        final JsonObject message = new JsonObject();
        message.addProperty("text", text);
        // Sender and receiver are the participants; the server's JSON for the stored message is
        // returned.
        return server.send(from, 0, Arrays.asList(from, to), message);
    }

    static String push(long id, int conversationId, Integer senderId, String text, String sentAt) {
        // Only double quotes in the text are escaped, and the sender is left out when senderId is
        // null: push(5, 2, null, "a", "t") gives
        // {"id":5,"conversation_id":2,"text":"a","sent_at":"t"}.
        return "{\"id\":" + id + ",\"conversation_id\":" + conversationId + ",\"text\":\"" + text.replace("\"", "\\\"")
                + "\",\"sent_at\":\"" + sentAt + "\"" + (senderId == null ? "" : ",\"sender\":{\"id\":" + senderId + "}") + "}";
    }

    static InboxUser user(int id) {
        final InboxUser user = new InboxUser();
        user.setId(id);
        user.setName("user" + id);
        user.setPhotoUrl("photo" + id);
        return user;
    }

    static ArrayList<InboxUser> users(List<Integer> ids) {
        final ArrayList<InboxUser> users = new ArrayList<>();
        for (Integer id : ids)
            users.add(user(id));
        return users;
    }

    /**
     * Turns the callback API into a future, so a test can block on get and see onError as an
     * ExecutionException.
     */
    static ConversationCallback callback(CompletableFuture<InboxConversation> future) {
        return new ConversationCallback() {
            @Override
            public void onSuccess(InboxConversation conversation) {
                future.complete(conversation);
            }

            @Override
            public void onError(Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        };
    }

    <T> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        // 200 rounds of 50 ms is 10 s; returns the first match in arrival order, including events
        // that arrived before the call.
        for (int i = 0; i < 200; i++) {
            for (Object event : events) {
                if (type.isInstance(event) && test.test(type.cast(event)))
                    return type.cast(event);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    <T> long count(Class<T> type, Predicate<T> test) {
        return events.stream().filter(e -> type.isInstance(e) && test.test(type.cast(e))).count();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep and once more after the loop, so a condition
        // that turns true during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        if (!condition.getAsBoolean())
            throw new AssertionError("condition not reached");
    }
}
