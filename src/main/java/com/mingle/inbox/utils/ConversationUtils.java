/*
 * Static helpers over conversations: they read participants from getUsers by id, check the status
 * string, parse pushed JSON, find a conversation in a list and sort lists in place. None keeps
 * state beyond one shared Gson.
 */
package com.mingle.inbox.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mingle.global.utils.time.DateUtils;
import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxMessage;
import com.mingle.inbox.model.InboxUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ConversationUtils {
    private static final Gson GSON = new Gson();

    /**
     * The ids keep the order of getUsers.
     */
    public static ArrayList<Integer> getParticipantIds(InboxConversation conversation) {
        final ArrayList<Integer> ids = new ArrayList<>();
        for (InboxUser user : conversation.getUsers()) {
            ids.add(user.getId());
        }
        return ids;
    }

    /**
     * The check ignores case, so "UNREAD" matches too; a null conversation or a null status gives
     * false.
     */
    public static boolean isUnread(InboxConversation conversation) {
        return conversation != null && "unread".equalsIgnoreCase(conversation.getStatus());
    }

    /**
     * A pushed message, in the JSON the inbox server sends; null when it does not parse.
     */
    public static InboxMessage parseMessage(String json) {
        // Only JsonParseException is caught; JsonSyntaxException, thrown for malformed JSON, is a
        // subclass of it, so that case also gives null.
        try {
            return GSON.fromJson(json, InboxMessage.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Returns the first user whose id equals userId and skips null users; gives null when none
     * matches or the list is missing.
     */
    public static InboxUser getOwnUser(InboxConversation conversation, int userId) {
        if (conversation != null && conversation.getUsers() != null) {
            for (InboxUser user : conversation.getUsers()) {
                if (user != null && user.getId() == userId)
                    return user;
            }
        }
        return null;
    }

    /**
     * For example, users with ids 5, 9 and 12 and a userId of 5 give [9, 12] in that order; the
     * result is never null, at worst an empty list.
     */
    public static ArrayList<InboxUser> getOtherUsers(InboxConversation conversation, int userId) {
        final ArrayList<InboxUser> others = new ArrayList<>();
        if (conversation != null && conversation.getUsers() != null) {
            for (InboxUser user : conversation.getUsers()) {
                if (user != null && user.getId() != userId)
                    others.add(user);
            }
        }
        return others;
    }

    /**
     * The first participant other than the signed-in user: the one the conversation is with.
     */
    public static InboxUser getPrimaryUser(InboxConversation conversation, int userId) {
        final ArrayList<InboxUser> others = getOtherUsers(conversation, userId);
        return others.isEmpty() ? null : others.get(0);
    }

    /**
     * Null entries are skipped, and if ids repeat the first match wins.
     */
    public static InboxConversation findById(int conversationId, List<InboxConversation> conversations) {
        for (InboxConversation conversation : conversations) {
            if (conversation != null && conversation.getId() == conversationId)
                return conversation;
        }
        return null;
    }

    /**
     * The first conversation that user takes part in.
     */
    public static InboxConversation findByInboxUserId(int inboxUserId, List<InboxConversation> conversations) {
        // getOwnUser is reused with the searched user's id, which turns it into a membership test.
        for (InboxConversation conversation : conversations) {
            if (conversation != null && getOwnUser(conversation, inboxUserId) != null)
                return conversation;
        }
        return null;
    }

    /**
     * Newest last message first; conversations without a time that parses go last.
     */
    public static void sortConversations(List<InboxConversation> conversations) {
        // comparingLong sorts by millis in ascending order and reversed flips that, so times that
        // parse to 900, 1700 and 1500 come out as 1700, 1500, 900. The list is sorted in place,
        // and List.sort is stable for equal times.
        conversations.sort(Comparator.comparingLong((InboxConversation c) ->
                DateUtils.parseToMillis(c.getLastMessageAt(), DateUtils.SERVER_PATTERN)).reversed());
    }

    /**
     * Ascending id, the order insertMessage keeps.
     */
    public static void sortMessages(List<InboxMessage> messages) {
        // A null list is ignored; null entries sort first and the rest by ascending id, so ids 30,
        // null, 12 become null, 12, 30.
        if (messages != null)
            messages.sort(Comparator.nullsFirst(Comparator.comparingLong(InboxMessage::getId)));
    }
}
