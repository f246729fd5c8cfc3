/*
 * Exercises ConversationManager call by call against the local inbox server that InboxTestBase
 * provides. Each test sets up conversations with startWith or send and makes a call. It then uses
 * await to wait for the matching EventBus event, filtered by a predicate on status or ids. Finally
 * it checks both the manager's in-memory conversations and what the server recorded through
 * getCalls and getBroadcasts. Results arrive off the test thread, so values that have no event are
 * polled with until. findConversationById looks a conversation up by the other user's id, and
 * findConversation by the conversation's own id.
 */
package com.mingle.inbox.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mingle.global.utils.UploadUtils;
import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxMessage;
import com.mingle.inbox.model.InboxSeenTime;
import com.mingle.inbox.model.eventbus.InboxLocalConversationsLoaded;
import com.mingle.inbox.model.eventbus.net.InboxBlockUserEvent;
import com.mingle.inbox.model.eventbus.net.InboxCanSendMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxDeleteConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxDeleteMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetLatestMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetMoreMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetNewConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetOlderConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxLeaveConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxMarkConversationAsSeenEvent;
import com.mingle.inbox.model.eventbus.net.InboxSendMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxSendReadFlashMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxUnblockUserEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateConversationStatusEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateProfileForConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateProfileForConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxUploadAudioEvent;
import com.mingle.inbox.model.eventbus.net.InboxUploadPhotosEvent;
import com.mingle.inbox.model.eventbus.net.InboxUploadVideoEvent;
import com.mingle.inbox.model.eventbus.net.NewConversationEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxConversationSeenEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxMessageCreatedEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxMessageDeletedEvent;
import com.mingle.inbox.utils.ConversationUtils;
import com.mingle.stubs.S3Server;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * One test for each of the inbox library's jobs: start, conversation paging, opening a
 * conversation, messages, sending text and media, deleting, leaving, blocking, read state,
 * canSendMessage, pushed payloads, profiles and housekeeping.
 */
public class ConversationManagerJobsTest extends InboxTestBase {

    @Test
    public void startLoadsOlderThenCachedAndNewConversations() throws Exception {
        final InboxConversation withBob = startWith(BOB);
        assertEquals("user" + BOB, manager.getPrimaryUser(withBob).getName());
        // The conversation startWith opens counts as one unread conversation; until polls because
        // the count is updated off the test thread.
        until(() -> manager.getUnreadCount() == 1);
        // Just over a second, so the two timestamps differ even at whole-second precision and
        // CAROL's conversation is strictly newer.
        Thread.sleep(1100);
        // Nothing here hands this message to the first manager, so only the restarted one can pick
        // it up.
        send(CAROL, ME, "hello");

        newManager();
        // Drops the first manager's events, so the awaits below can match only events from this
        // start.
        events.clear();
        start(ME);
        // The cached conversations are announced first and then the server's newer ones; only
        // after that is the list complete.
        await(InboxLocalConversationsLoaded.class, e -> true);
        await(InboxGetNewConversationsEvent.class, e -> "success".equals(e.getStatus()));
        // Two conversations, newest first: CAROL's, with the later message, comes ahead of BOB's.
        assertEquals(2, manager.getConversations().size());
        assertEquals(CAROL, manager.getPrimaryUser(manager.getConversations().get(0)).getId());
        assertEquals("user" + BOB, manager.getPrimaryUser(manager.getConversations().get(1)).getName());
        // Both conversations now count as unread, so the count is 2.
        until(() -> manager.getUnreadCount() == 2);
    }

    @Test
    public void pagesOlderAndNewConversations() throws Exception {
        send(BOB, ME, "first");
        // The pause makes BOB's conversation strictly older than CAROL's.
        Thread.sleep(1100);
        final InboxConversation withCarol = startWith(CAROL);
        final int bobId = manager.findConversationById(BOB).getId();
        // Only the local copy goes, as the delete test's zero-call check shows, so the server
        // still has the conversation for paging.
        manager.removeConversation(bobId);
        await(InboxDeleteConversationEvent.class, e -> e.getConversationId() == bobId);

        manager.loadOlderConversations();
        // A success event alone is not enough; the wait lasts until a page has actually brought
        // BOB's conversation back.
        await(InboxGetOlderConversationsEvent.class, e -> "success".equals(e.getStatus()) && manager.findConversationById(BOB) != null);
        // The older conversation is added behind, leaving the same CAROL object at the head.
        assertSame(withCarol, manager.getConversations().get(0));

        send(4, ME, "new");
        // Fetches the conversation that sender 4's message opened, so the list grows from 2 to 3.
        manager.loadNewConversations();
        await(InboxGetNewConversationsEvent.class, e -> "success".equals(e.getStatus()));
        assertEquals(3, manager.getConversations().size());
        assertNotNull(manager.findConversationById(4));
    }

    @Test
    public void opensOneConversation() throws Exception {
        start(ME);
        // Waits for the first page, so the lookups below run on a started manager.
        await(InboxGetOlderConversationsEvent.class, e -> true);
        // send returns the stored message as JSON; parsing it gives the conversation id without
        // passing the message to the manager.
        final int id = ConversationUtils.parseMessage(send(BOB, ME, "hi")).getConversationId();

        final CompletableFuture<InboxConversation> byId = new CompletableFuture<>();
        // callback completes the future from the manager's callback, so get blocks for up to ten
        // seconds.
        manager.loadConversation(id, callback(byId));
        final InboxConversation conversation = byId.get(10, TimeUnit.SECONDS);
        assertEquals("hi", conversation.getMessages().get(0).getText());
        // The loaded conversation is the very object the manager keeps.
        assertSame(conversation, manager.findConversation(id));

        final CompletableFuture<InboxConversation> byUser = new CompletableFuture<>();
        // The lookup by user id reaches the same conversation and also posts a success event that
        // carries it.
        manager.loadConversationByInboxUserId(BOB, callback(byUser));
        assertEquals(id, byUser.get(10, TimeUnit.SECONDS).getId());
        assertEquals(id, await(InboxGetConversationEvent.class, e -> "success".equals(e.getStatus())).getConversation().getId());
        // Both loads resolved to one conversation, so it is listed once.
        assertEquals(1, manager.getConversations().size());
    }

    @Test
    public void loadsLatestAndMoreMessagesWithSeenTimes() throws Exception {
        // Ids follow sending order, so these 24 messages take ids 1 to 24; the even rounds come
        // from BOB and the odd ones from ME.
        for (int i = 0; i < 24; i++)
            send(i % 2 == 0 ? BOB : ME, i % 2 == 0 ? ME : BOB, "m" + i);
        // startWith adds one more message, so the conversation holds 25.
        final InboxConversation conversation = startWith(BOB);
        final int id = conversation.getId();

        manager.loadLatestMessages(id);
        assertFalse(await(InboxGetLatestMessageEvent.class, e -> e.getConversationId() == id).hasMoreMessages());
        // The latest page holds the newest 20 of the 25, ids 6 to 25.
        assertEquals(20, conversation.getMessages().size());
        assertEquals(6, conversation.getMessages().get(0).getId());
        final InboxSeenTime bobSeen = conversation.getSeenTimes().stream().filter(t -> t.getUserId() == BOB).findFirst().get();
        // BOB's seen time points at message 24, the last one sent in the loop.
        assertEquals(24, bobSeen.getLastSeenMessageId());

        // 20 is the number of messages already loaded; the remaining 25 - 20 = 5, ids 1 to 5, come
        // back in one page and go to the front.
        manager.loadMoreMessages(id, 20, 0);
        final InboxGetMoreMessageEvent more = await(InboxGetMoreMessageEvent.class, e -> e.getConversationId() == id);
        assertEquals(5, more.getMessages().size());
        assertFalse(more.hasMoreMessages());
        assertEquals(25, conversation.getMessages().size());
        assertEquals(1, conversation.getMessages().get(0).getId());
    }

    @Test
    public void sendsTextToConversationAndToUser() throws Exception {
        final InboxConversation withBob = startWith(BOB);
        final InboxMessage text = new InboxMessage();
        text.setText("hello");
        manager.sendMessageToConversation(withBob, text);
        // Matched on success and on this conversation's id, since other send events may be queued.
        await(InboxSendMessageEvent.class, e -> "success".equals(e.getStatus()) && e.getConversationId() == withBob.getId());
        // On success the local message object receives the server's id.
        assertTrue(text.getId() > 0);
        // The server's broadcast may come after the event, so it is polled.
        until(() -> server.getBroadcasts().contains(text.getId()));

        final InboxMessage toCarol = new InboxMessage();
        toCarol.setText("hey");
        // CAROL has no conversation yet, so this send goes to the user rather than to a
        // conversation.
        manager.sendMessage(toCarol, CAROL, "me");
        await(InboxSendMessageEvent.class, e -> "success".equals(e.getStatus()) && e.isSentToUser());
        // Read after the success event, when the message already knows the conversation the server
        // opened.
        final int carolId = toCarol.getConversationId();
        // The new conversation is then fetched and the message is announced as created in it, and
        // the lookup by CAROL's id returns that conversation.
        await(NewConversationEvent.class, e -> e.getConversationId() == carolId && "success".equals(e.getStatus()));
        await(InboxMessageCreatedEvent.class, e -> e.getConversationId() == carolId);
        assertEquals(carolId, manager.findConversationById(CAROL).getId());
        assertTrue(server.getBroadcasts().contains(toCarol.getId()));
    }

    @Test
    public void uploadsPhotoVideoAndAudioThenBroadcasts() throws Exception {
        // Uploads go to a local S3 server; the property points UploadUtils at it and is cleared in
        // finally.
        try (S3Server s3 = new S3Server()) {
            System.setProperty(UploadUtils.ENDPOINT_PROPERTY, s3.getEndpoint());
            final InboxConversation withBob = startWith(BOB);
            final File file = File.createTempFile("media", ".bin");
            // Three known bytes, so each stored object can be checked by its first byte.
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            final InboxMessage photo = new InboxMessage();
            photo.setPhoto(new InboxMessage.Photo("p1.jpg"));
            photo.setPhotoPath(file.getPath());
            manager.sendMessageToConversation(withBob, photo);
            // == matches by identity, tying the event to this exact message object.
            await(InboxUploadPhotosEvent.class, e -> "success".equals(e.getStatus()) && e.getMessage() == photo);
            final InboxMessage video = new InboxMessage();
            video.setVideo(new InboxMessage.Media("v1"));
            video.setVideoPath(file.getPath());
            manager.sendMessageToConversation(withBob, video);
            await(InboxUploadVideoEvent.class, e -> "success".equals(e.getStatus()));
            final InboxMessage audio = new InboxMessage();
            audio.setAudio(new InboxMessage.Media("a1"));
            audio.setAudioPath(file.getPath());
            manager.sendMessageToConversation(withBob, audio);
            await(InboxUploadAudioEvent.class, e -> "success".equals(e.getStatus()));

            // Each message's broadcast may lag its upload event, so all three are polled together.
            until(() -> server.getBroadcasts().containsAll(Arrays.asList(photo.getId(), video.getId(), audio.getId())));
            // Objects are stored under bucket/conversation_<id>/user_<sender>/, the same layout
            // UploadUtilsTest passes as conversation_42/user_7.
            final String folder = s3.getEndpoint() + "/bucket/conversation_" + withBob.getId() + "/user_" + ME + "/";
            // The video's name gains .mp4 on upload, while the photo and audio keep the names
            // given.
            for (String name : Arrays.asList("p1.jpg", "v1.mp4", "a1")) {
                try (InputStream in = new URL(folder + name).openStream()) {
                    final byte[] stored = in.readAllBytes();
                    // the photo goes up as its resized JPEG copy
                    assertEquals(name.endsWith(".jpg") ? (byte) 0xFF : 1, stored[0]);
                }
            }
        } finally {
            // Cleared even when a check fails, so later tests do not reach a closed server.
            System.clearProperty(UploadUtils.ENDPOINT_PROPERTY);
        }
    }

    @Test
    public void deletesMessageAndConversationsRemotelyAndLocally() throws Exception {
        // Gives a second conversation for the local-only removal at the end.
        send(CAROL, ME, "hi");
        final InboxConversation withBob = startWith(BOB);
        final InboxMessage mine = new InboxMessage();
        mine.setText("oops");
        // Added to the local list by hand, so deleteMessage has something to remove.
        withBob.getMessages().add(mine);
        manager.sendMessageToConversation(withBob, mine);
        await(InboxSendMessageEvent.class, e -> "success".equals(e.getStatus()));

        manager.deleteMessage(withBob.getId(), mine);
        await(InboxDeleteMessageEvent.class, e -> "success".equals(e.getStatus()));
        assertFalse(withBob.getMessages().contains(mine));
        // getCalls counts requests by method and path; there is exactly one DELETE for this
        // message's id.
        assertEquals(1, server.getCalls("DELETE messages/" + mine.getId()));

        // deleteConversation clears the messages on the server as well as dropping the
        // conversation locally.
        manager.deleteConversation(withBob.getId());
        await(InboxDeleteConversationEvent.class, e -> e.getConversationId() == withBob.getId());
        assertNull(manager.findConversationById(BOB));
        assertEquals(1, server.getCalls("DELETE conversations/" + withBob.getId() + "/messages"));

        final int carolId = manager.findConversationById(CAROL).getId();
        // removeConversation is local only: the conversation leaves both the list and
        // findConversation, and no DELETE reaches the server.
        manager.removeConversation(carolId);
        await(InboxDeleteConversationEvent.class, e -> e.getConversationId() == carolId);
        assertTrue(manager.getConversations().isEmpty());
        assertNull(manager.findConversation(carolId));
        assertEquals(0, server.getCalls("DELETE conversations/" + carolId + "/messages"));
    }

    @Test
    public void leavesConversations() throws Exception {
        send(CAROL, ME, "hi");
        final InboxConversation withBob = startWith(BOB);
        // CAROL's message and BOB's conversation make two unread conversations.
        until(() -> manager.getUnreadCount() == 2);
        manager.leaveConversation(withBob.getId());
        await(InboxLeaveConversationEvent.class, e -> "success".equals(e.getStatus()) && e.getConversationId() == withBob.getId());
        // Leaving marks the conversation left and takes it out of the unread count, so the count
        // goes from 2 to 1.
        assertEquals("left", withBob.getStatus());
        assertEquals(1, manager.getUnreadCount());

        // Leaving by user pair identifies the conversation through the other user, so the event is
        // matched on CAROL's id.
        manager.leaveConversationWithUser(ME, CAROL);
        final InboxLeaveConversationEvent left = await(InboxLeaveConversationEvent.class, e -> e.getTargetInboxUserId() == CAROL);
        assertEquals("success", left.getStatus());
        assertEquals("left", manager.findConversationById(CAROL).getStatus());
        // The second leave takes the count from 1 to 0.
        assertEquals(0, manager.getUnreadCount());
    }

    @Test
    public void blocksAndUnblocksUser() throws Exception {
        final int id = startWith(BOB).getId();
        manager.blockUser(ME, BOB);
        await(InboxBlockUserEvent.class, e -> "success".equals(e.getStatus()) && e.getTargetInboxUserId() == BOB);
        // Blocking also removes the conversation locally and posts a delete event for its id.
        await(InboxDeleteConversationEvent.class, e -> e.getConversationId() == id);
        assertNull(manager.findConversationById(BOB));

        manager.unblockUser(ME, BOB);
        await(InboxUnblockUserEvent.class, e -> "success".equals(e.getStatus()) && e.getTargetInboxUserId() == BOB);
        // Unblocking brings back the conversation with the same id as before.
        assertEquals(id, manager.findConversationById(BOB).getId());
    }

    @Test
    public void readState() throws Exception {
        final InboxConversation withBob = startWith(BOB);
        until(() -> manager.getUnreadCount() == 1);
        assertTrue(withBob.hasUnseenMessages());
        // Seen and read are separate calls: this one clears the unseen flag, and the read status
        // is set by markConversationRead below.
        manager.markConversationAsSeen(withBob);
        await(InboxMarkConversationAsSeenEvent.class, e -> "success".equals(e.getStatus()));
        assertFalse(withBob.hasUnseenMessages());

        final InboxMessage flash = withBob.getMessages().get(0);
        // The event hands back the same message object that was passed in.
        manager.sendReadFlashMessage(flash);
        assertSame(flash, await(InboxSendReadFlashMessageEvent.class, e -> "success".equals(e.getStatus())).getMessage());

        // This call posts nothing the test waits for, so the test checks the server's count of
        // viewed_count updates instead.
        manager.updateConversationViewed(withBob);
        until(() -> server.getCalls("PUT conversations/" + withBob.getId() + "/viewed_count") == 1);

        manager.markConversationRead(withBob);
        // Marking read sets the status to read, zeroes the new-message count and lowers the unread
        // count from 1 to 0.
        await(InboxUpdateConversationStatusEvent.class, e -> "success".equals(e.getStatus()));
        assertEquals("read", withBob.getStatus());
        assertEquals(0, withBob.getNewMessageCount());
        assertEquals(0, manager.getUnreadCount());
    }

    @Test
    public void canSendMessageUntilBlocked() throws Exception {
        startWith(BOB);
        manager.canSendMessage(ME, BOB);
        // The event carries the server's raw JSON answer, and can_send is read from it.
        assertTrue(await(InboxCanSendMessageEvent.class, e -> true).getResponse().get("can_send").getAsBoolean());
        manager.blockUser(ME, BOB);
        await(InboxBlockUserEvent.class, e -> true);
        // Drops the first answer so that the second await cannot match it again.
        events.clear();
        manager.canSendMessage(ME, BOB);
        assertFalse(await(InboxCanSendMessageEvent.class, e -> true).getResponse().get("can_send").getAsBoolean());
    }

    @Test
    public void appliesPushedPayloads() throws Exception {
        final InboxConversation withBob = startWith(BOB);
        final int id = withBob.getId();
        final String json = send(BOB, ME, "again");
        // The stored message is handed in as if pushed and lands at the end of the open
        // conversation.
        manager.handlePusherMessage(json);
        await(InboxMessageCreatedEvent.class, e -> e.getConversationId() == id);
        assertEquals("again", withBob.getMessages().get(withBob.getMessages().size() - 1).getText());

        // CAROL's first message is only stored. The pushed second one names a conversation the
        // manager has not seen, so the manager fetches it and posts NewConversationEvent.
        final int carolId = ConversationUtils.parseMessage(send(CAROL, ME, "new")).getConversationId();
        manager.handlePusherMessage(send(CAROL, ME, "again"));
        await(NewConversationEvent.class, e -> e.getConversationId() == carolId && "success".equals(e.getStatus()));
        assertNotNull(manager.findConversation(carolId));

        // push takes message id, conversation id, sender, text and sent time. With no sender and
        // text in this naming form, the push renames the conversation to the quoted name, and its
        // event is flagged forceUpdate.
        manager.handlePusherMessage(push(99, id, null, "user2 named the conversation: \"Trip\"", ConversationUtils.parseMessage(json).getSentAt()));
        await(InboxMessageCreatedEvent.class, e -> e.getConversationId() == id && e.isForceUpdate());
        assertEquals("Trip", withBob.getTitle());

        // The seen time is kept as the exact string given.
        manager.handleConversationSeen("{\"conversation_id\":" + id + ",\"user_id\":" + BOB + ",\"seen_at\":\"2999-01-01T00:00:00+0000\"}");
        await(InboxConversationSeenEvent.class, e -> e.getUserId() == BOB);
        assertEquals("2999-01-01T00:00:00+0000", withBob.getSeenAt(manager.getPrimaryUser(withBob)));

        final long last = withBob.getMessages().get(withBob.getMessages().size() - 1).getId();
        // The deletion payload names the conversation and the message id, and the newest message
        // is removed.
        manager.handleMessageDeletedPayload("{\"conversation_id\":" + id + ",\"id\":" + last + "}");
        await(InboxMessageDeletedEvent.class, e -> e.getMessageId() == last);
        assertTrue(withBob.getMessages().stream().noneMatch(m -> m.getId() == last));
    }

    @Test
    public void appliesProfiles() throws Exception {
        // With answerProfiles off, profiles come only from the calls below.
        answerProfiles = false;
        final InboxConversation withBob = startWith(BOB);
        final int id = withBob.getId();
        final com.mingle.inbox.model.InboxUser bob = user(BOB);
        bob.setName("Bob");
        // One profile update renames BOB both as the conversation's primary user and as the sender
        // of its first message.
        manager.updateUserProfile(id, new java.util.ArrayList<>(Collections.singletonList(bob)), false);
        assertSame(withBob, await(InboxUpdateProfileForConversationEvent.class, e -> "success".equals(e.getStatus())).getConversation());
        assertEquals("Bob", manager.getPrimaryUser(withBob).getName());
        assertEquals("Bob", withBob.getMessages().get(0).getSender().getName());
        // getUsers returns only the other participant, one entry, while getUserIds lists both, BOB
        // first.
        assertEquals(1, manager.getUsers(withBob).size());
        assertEquals(ME, manager.getOwnUser(withBob).getId());
        assertEquals(Arrays.asList(BOB, ME), manager.getUserIds(id));

        // The batch update replaces the custom name with the generated user<id> names from users.
        manager.updateUserProfiles(new java.util.ArrayList<>(Collections.singletonList(id)), users(Arrays.asList(BOB, ME)));
        await(InboxUpdateProfileForConversationsEvent.class, e -> true);
        assertEquals("user" + BOB, manager.getPrimaryUser(withBob).getName());
        assertEquals("user" + ME, manager.getOwnUser(withBob).getName());
    }

    @Test
    public void housekeeping() throws Exception {
        final InboxConversation withBob = startWith(BOB);
        final int id = withBob.getId();
        assertSame(withBob, manager.findConversation(id));
        // Empties the in-memory list, yet findConversation still returns a conversation with the
        // same id, so its lookup reaches beyond that list.
        manager.clearConversations();
        assertTrue(manager.getConversations().isEmpty());
        final InboxConversation cached = manager.findConversation(id);
        assertEquals(id, cached.getId());

        cached.setTitle("kept");
        // The saved title is what the next lookup returns.
        manager.saveConversation(cached);
        assertEquals("kept", manager.findConversation(id).getTitle());

        manager.setSessionToken("renewed");
        manager.release();
        // After clearAll the lookup finds nothing and the list stays empty.
        manager.clearAll();
        assertNull(manager.findConversation(id));
        assertTrue(manager.getConversations().isEmpty());
    }
}
