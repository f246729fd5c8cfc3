/*
 * Pins down the rules ConversationManager keeps rather than its single calls. These cover message
 * order and duplicates, page chaining over hidden messages, retry limits, held events, profile
 * merging, renames, seen times, unread counting and failure reporting. Payloads go in through
 * push, or through send followed by handlePusherMessage. Event totals pile up over a test, so
 * pushAndWait waits for a running total rather than a single new event.
 */
package com.mingle.inbox.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxMessage;
import com.mingle.inbox.model.InboxUser;
import com.mingle.inbox.model.eventbus.InboxNullEvent;
import com.mingle.inbox.model.eventbus.net.InboxBlockUserEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetLatestMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetMoreMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetNewConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetOlderConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxLeaveConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxSendMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateConversationStatusEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateProfileForConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxUploadPhotosEvent;
import com.mingle.inbox.model.eventbus.net.NewConversationEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxConversationSeenEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxMessageCreatedEvent;
import com.mingle.inbox.utils.ConversationUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The rules the inbox jobs rest on, through ConversationManager and the inbox server stand-in.
 */
public class ConversationManagerRulesTest extends InboxTestBase {

    /**
     * Message ids in list order, for comparing against expected lists; a message that is not yet
     * sent shows as 0.
     */
    private static List<Long> ids(InboxConversation conversation) {
        return conversation.getMessages().stream().map(InboxMessage::getId).collect(Collectors.toList());
    }

    /**
     * created is the running total of created events for the conversation, not an increment, so
     * successive calls pass 1, 2, 3 and so on.
     */
    private void pushAndWait(String json, int conversationId, long created) throws InterruptedException {
        manager.handlePusherMessage(json);
        until(() -> count(InboxMessageCreatedEvent.class, e -> e.getConversationId() == conversationId) == created);
    }

    @Test
    public void insertMessageKeepsIdOrderAndSkipsDuplicatesAndOwnPendingCopy() throws Exception {
        final InboxConversation conversation = startWith(BOB);
        final int id = conversation.getId();
        final String at = conversation.getLastMessageAt();
        final InboxMessage pending = new InboxMessage();
        pending.setText("yo");
        pending.setSender(manager.getOwnUser(conversation));
        // An own message that is not yet sent, so its id is still 0, as the list below shows.
        conversation.getMessages().add(pending);

        // A push from ME while that copy is pending is not added: the list stays 1, 0 even though
        // the text differs in case.
        pushAndWait(push(10, id, ME, "YO", at), id, 1);
        assertEquals(Arrays.asList(1L, 0L), ids(conversation));
        // Ids 5 and then 3 arrive out of order and go in by id after the existing entries, giving
        // 1, 0, 3, 5.
        pushAndWait(push(5, id, BOB, "b", at), id, 2);
        pushAndWait(push(3, id, BOB, "c", at), id, 3);
        assertEquals(Arrays.asList(1L, 0L, 3L, 5L), ids(conversation));
        final int count = conversation.getNewMessageCount();
        // A repeat of id 5 still posts an event, the fourth, but it is not inserted and leaves the
        // new-message count unchanged.
        pushAndWait(push(5, id, BOB, "b", at), id, 4);
        assertEquals(Arrays.asList(1L, 0L, 3L, 5L), ids(conversation));
        assertEquals(count, conversation.getNewMessageCount());
        // Id 11 from ME, with different text, is inserted at the end although the pending copy is
        // still there.
        pushAndWait(push(11, id, ME, "new", at), id, 5);
        assertEquals(Arrays.asList(1L, 0L, 3L, 5L, 11L), ids(conversation));
    }

    @Test
    public void filteredPagesChainUntilFifteenMessagesAreShown() throws Exception {
        final InboxConversation conversation = startWith(BOB);
        final int id = conversation.getId();
        // The even rounds, 11 of 21, target only BOB and are hidden from ME; the 10 odd rounds
        // target both users and carry the text kept.
        for (int i = 0; i < 21; i++) {
            final JsonObject message = JsonParser.parseString(i % 2 == 0
                    ? "{\"type\":1,\"target_user_ids\":[" + BOB + "]}"
                    : "{\"type\":1,\"text\":\"kept\",\"target_user_ids\":[" + BOB + "," + ME + "]}").getAsJsonObject();
            // Stored on the server only, so the manager first meets these messages through
            // loadLatestMessages.
            server.send(BOB, id, null, message);
        }
        manager.loadLatestMessages(id);
        // The first page shows too few messages, so the manager goes on fetching by itself.
        assertTrue(await(InboxGetLatestMessageEvent.class, e -> true).hasMoreMessages());
        // Two more-message events follow with no further call from the test.
        until(() -> count(InboxGetMoreMessageEvent.class, e -> true) == 2);
        final InboxGetMoreMessageEvent second = await(InboxGetMoreMessageEvent.class, e -> !e.hasMoreMessages());
        // The last fetch finds nothing, which is reported as null messages and no more; the other
        // fetch delivered a single message.
        assertNull(second.getMessages());
        assertEquals(1, await(InboxGetMoreMessageEvent.class, InboxGetMoreMessageEvent::hasMoreMessages).getMessages().size());
        // Three GET messages requests in all: the latest page and two more.
        assertEquals(3, server.getCalls("GET messages"));
        // 11 messages are shown: the 10 kept ones plus the conversation's own first message, of
        // type 0.
        assertEquals(11, conversation.getMessages().size());
        assertTrue(conversation.getMessages().stream().allMatch(m -> m.getType() == 0 || "kept".equals(m.getText())));
    }

    @Test
    public void unknownConversationIsFetchedAtMostFourTimesAndStaysPending() throws Exception {
        startWith(BOB);
        final String at = manager.findConversationById(BOB).getLastMessageAt();
        // The server has no conversation 999, so each fetch for it fails.
        manager.handlePusherMessage(push(50, 999, BOB, "x", at));
        await(NewConversationEvent.class, e -> e.getConversationId() == 999 && "failed".equals(e.getStatus()));
        // Four attempts, then a failed NewConversationEvent.
        assertEquals(4, server.getCalls("GET conversations/999"));
        manager.handlePusherMessage(push(51, 999, BOB, "y", at));
        // Half a second for any retry the second push might set off; the count stays at 4.
        Thread.sleep(500);
        assertEquals(4, server.getCalls("GET conversations/999"));
    }

    @Test
    public void messageCreatedIsHeldUntilProfilesArriveForFetchedConversation() throws Exception {
        // Profiles are not answered on their own, so the new conversation gets none.
        answerProfiles = false;
        startWith(BOB);
        final String json = send(CAROL, ME, "hi");
        final int id = ConversationUtils.parseMessage(json).getConversationId();
        manager.handlePusherMessage(json);
        await(NewConversationEvent.class, e -> e.getConversationId() == id && "success".equals(e.getStatus()));
        // 300 ms with no created event for the fetched conversation shows that the event is held
        // while profiles are missing.
        Thread.sleep(300);
        assertEquals(0, count(InboxMessageCreatedEvent.class, e -> e.getConversationId() == id));

        manager.updateUserProfile(id, users(Arrays.asList(CAROL, ME)), true);
        // Supplying the profiles releases the held event, flagged forceUpdate.
        assertTrue(await(InboxMessageCreatedEvent.class, e -> e.getConversationId() == id).isForceUpdate());
        manager.handlePusherMessage(send(CAROL, ME, "again"));
        // With profiles present, the next push is announced at once and brings the total to 2.
        until(() -> count(InboxMessageCreatedEvent.class, e -> e.getConversationId() == id) == 2);
    }

    @Test
    public void mergeKeepsHeldPhotoAndTakesNewFields() throws Exception {
        final InboxConversation conversation = startWith(BOB);
        // Switched off after start, so the refresh below gets no profile answers.
        answerProfiles = false;
        final InboxUser bob = manager.getPrimaryUser(conversation);
        assertEquals("photo" + BOB, bob.getPhotoUrl());
        send(BOB, ME, "more");
        manager.loadNewConversations();
        await(InboxGetNewConversationsEvent.class, e -> "success".equals(e.getStatus()));
        // The same InboxUser object is updated in place: it keeps the photo held before and takes
        // the incoming fields, here a null name.
        assertEquals("photo" + BOB, bob.getPhotoUrl());
        assertNull(bob.getName());
        assertEquals("more", conversation.getMessages().get(conversation.getMessages().size() - 1).getText());
    }

    @Test
    public void conversationEventRenamesAndNeverTurnsLeftConversationUnread() throws Exception {
        final InboxConversation conversation = startWith(BOB);
        final int id = conversation.getId();
        final String at = conversation.getLastMessageAt();
        until(() -> manager.getUnreadCount() == 1);
        // Marked read first, so the rename can be seen turning the conversation unread.
        manager.markConversationRead(conversation);
        await(InboxUpdateConversationStatusEvent.class, e -> true);
        // With no sender and text that names the conversation, the title becomes the quoted Trip
        // and the status becomes unread.
        pushAndWait(push(20, id, null, "user2 named the conversation: \"Trip\"", at), id, 1);
        assertEquals("Trip", conversation.getTitle());
        assertEquals("unread", conversation.getStatus());

        manager.leaveConversation(id);
        await(InboxLeaveConversationEvent.class, e -> true);
        // Once the conversation is left, a rename push changes neither title nor status, and the
        // unread count stays 0.
        pushAndWait(push(21, id, null, "named the conversation: \"Other\"", at), id, 2);
        assertEquals("Trip", conversation.getTitle());
        assertEquals("left", conversation.getStatus());
        assertEquals(0, manager.getUnreadCount());
    }

    @Test
    public void seenTimeTakesNewestOwnMessageSentByThen() throws Exception {
        final InboxConversation conversation = startWith(BOB);
        final int id = conversation.getId();
        final InboxMessage mine = new InboxMessage();
        mine.setText("mine");
        mine.setSender(manager.getOwnUser(conversation));
        conversation.getMessages().add(mine);
        // Sending gives the own message a server id and a sent time for the seen times below to
        // compare against.
        manager.sendMessageToConversation(conversation, mine);
        await(InboxSendMessageEvent.class, e -> "success".equals(e.getStatus()));

        manager.handleConversationSeen("{\"conversation_id\":" + id + ",\"user_id\":" + BOB + ",\"seen_at\":\"2000-01-01T00:00:00+0000\"}");
        await(InboxConversationSeenEvent.class, e -> e.getSeenAt().startsWith("2000"));
        // A seen time before the own message was sent leaves the last seen id at 0.
        assertEquals(0, conversation.getSeenTimes().stream().filter(t -> t.getUserId() == BOB).findFirst().get().getLastSeenMessageId());
        manager.handleConversationSeen("{\"conversation_id\":" + id + ",\"user_id\":" + BOB + ",\"seen_at\":\"2999-01-01T00:00:00+0000\"}");
        await(InboxConversationSeenEvent.class, e -> e.getSeenAt().startsWith("2999"));
        // A seen time after it takes that message's id, the newest own message sent by then.
        assertEquals(mine.getId(), conversation.getSeenTimes().stream().filter(t -> t.getUserId() == BOB).findFirst().get().getLastSeenMessageId());
    }

    @Test
    public void unreadCountRisesOnceAndFallsOnReadAndLeave() throws Exception {
        final InboxConversation conversation = startWith(BOB);
        final int id = conversation.getId();
        until(() -> manager.getUnreadCount() == 1);
        manager.markConversationRead(conversation);
        await(InboxUpdateConversationStatusEvent.class, e -> true);
        // The count falls from 1 to 0 once the conversation is read.
        assertEquals(0, manager.getUnreadCount());

        pushAndWait(send(BOB, ME, "one"), id, 1);
        pushAndWait(send(BOB, ME, "two"), id, 2);
        // Two messages raise the unread count only once, from 0 to 1, while the new-message count
        // goes to 2.
        assertEquals(1, manager.getUnreadCount());
        assertEquals(2, conversation.getNewMessageCount());
        manager.leaveConversation(id);
        await(InboxLeaveConversationEvent.class, e -> true);
        // Leaving lowers the count back to 0.
        assertEquals(0, manager.getUnreadCount());
    }

    @Test
    public void failedCallsPostFailedEvents() throws Exception {
        final InboxConversation withBob = startWith(BOB);
        // The server knows no conversation 999, so the failed event carries an error.
        manager.loadLatestMessages(999);
        assertNotNull(await(InboxGetLatestMessageEvent.class, e -> "failed".equals(e.getStatus())).getError());

        final CompletableFuture<InboxConversation> byUser = new CompletableFuture<>();
        manager.loadConversationByInboxUserId(99, callback(byUser));
        await(InboxGetConversationEvent.class, e -> "failed".equals(e.getStatus()) && e.getTargetInboxUserId() == 99);
        try {
            // callback completes the future exceptionally on failure, so get throws
            // ExecutionException.
            byUser.get(10, TimeUnit.SECONDS);
            throw new AssertionError("no error");
        } catch (ExecutionException expected) {
            // the callback hears of it too
        }

        // a photo with a path but no name: its upload throws, and that is reported
        final InboxMessage photo = new InboxMessage();
        photo.setPhotoPath("/no/such/photo.jpg");
        manager.sendMessageToConversation(withBob, photo);
        await(InboxUploadPhotosEvent.class, e -> "failed".equals(e.getStatus()) && e.getMessage() == photo);

        manager.blockUser(ME, BOB);
        await(InboxBlockUserEvent.class, e -> "success".equals(e.getStatus()));
        final InboxMessage message = new InboxMessage();
        message.setText("hi");
        manager.sendMessage(message, BOB, "me");
        // A send to a blocked user is refused with the error message and type checked below.
        final InboxSendMessageEvent refused = await(InboxSendMessageEvent.class, e -> "failed".equals(e.getStatus()));
        assertEquals("the user is blocked", refused.getError().getMessage());
        assertEquals("blocked", refused.getErrorType());

        manager.updateUserProfile(999, users(Collections.singletonList(BOB)), false);
        // The failed event still carries the one user passed in.
        assertEquals(1, await(InboxUpdateProfileForConversationEvent.class, e -> "failed".equals(e.getStatus())).getUsers().size());

        // With the server closed the request cannot be answered, so the block fails and its event
        // names CAROL.
        server.close();
        manager.blockUser(ME, CAROL);
        await(InboxBlockUserEvent.class, e -> "failed".equals(e.getStatus()) && e.getTargetInboxUserId() == CAROL);
    }

    @Test
    public void withoutSignedInUserCallsPostNullEvents() throws Exception {
        // User id 0 starts the manager with no signed-in user.
        start(0);
        await(InboxGetOlderConversationsEvent.class, e -> "failed".equals(e.getStatus()));
        manager.leaveConversation(1);
        // Calls that need a user post InboxNullEvent, or a block event whose status is null.
        await(InboxNullEvent.class, e -> true);
        manager.blockUser(0, BOB);
        await(InboxBlockUserEvent.class, e -> "null".equals(e.getStatus()));
        assertTrue(manager.getConversations().isEmpty());
        // The failed first page never reached the server.
        assertEquals(0, server.getCalls("GET conversations/older"));
    }
}
