/*
 * Holds one conversation with its messages, participants and per-user seen times. getSeenAt finds
 * a user's seen time by matching ids, and getUnviewedCount compares each message's send time with
 * that seen time, both parsed into milliseconds with the server pattern. Identity rests on id
 * alone, so two copies of one conversation with different content are equal and collapse into one
 * in sets and maps.
 */
package com.mingle.inbox.model;

import com.mingle.global.utils.time.DateUtils;

import java.util.ArrayList;

/**
 * A conversation as the inbox server sends it to the signed-in user: status is that user's
 * ("unread", "read" or "left"). Id 0 marks a local placeholder. Equal by id.
 */
public class InboxConversation {
    /**
     * This class has no setter for id. equals and hashCode depend on it alone, so it must not
     * change while the object sits in a hash-based collection.
     */
    private int id;
    private String title;
    private String type;
    private String status;
    /**
     * Times are kept as strings in the server's format and parsed only when a method needs them.
     */
    private String last_message_at;
    private String created_at;
    private String updated_at;
    private int owner_id;
    private int new_message_count;
    private boolean has_unseen_messages;
    /**
     * messages and users start empty, so loops over them need no null check. seen_times starts
     * null, and getSeenAt guards against that.
     */
    private ArrayList<InboxMessage> messages = new ArrayList<>();
    private ArrayList<InboxUser> users = new ArrayList<>();
    private ArrayList<InboxSeenTime> seen_times;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastMessageAt() {
        return last_message_at;
    }

    public void setLastMessageAt(String lastMessageAt) {
        this.last_message_at = lastMessageAt;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String createdAt) {
        this.created_at = createdAt;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updated_at = updatedAt;
    }

    public int getOwnerId() {
        return owner_id;
    }

    public void setOwnerId(int ownerId) {
        this.owner_id = ownerId;
    }

    public int getNewMessageCount() {
        return new_message_count;
    }

    public void setNewMessageCount(int newMessageCount) {
        this.new_message_count = newMessageCount;
    }

    public boolean hasUnseenMessages() {
        return has_unseen_messages;
    }

    public void setHasUnseenMessages(boolean hasUnseenMessages) {
        this.has_unseen_messages = hasUnseenMessages;
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove messages change this
     * conversation.
     */
    public ArrayList<InboxMessage> getMessages() {
        return messages;
    }

    public ArrayList<InboxUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<InboxUser> users) {
        this.users = users;
    }

    public ArrayList<InboxSeenTime> getSeenTimes() {
        return seen_times;
    }

    public void setSeenTimes(ArrayList<InboxSeenTime> seenTimes) {
        this.seen_times = seenTimes;
    }

    /**
     * The seen time of that user, or null when there is none.
     */
    public String getSeenAt(InboxUser user) {
        if (user != null && seen_times != null) {
            for (InboxSeenTime seenTime : seen_times) {
                // The first match wins, so a second entry for the same user is ignored. Null
                // entries are skipped.
                if (seenTime != null && seenTime.getUserId() == user.getId())
                    return seenTime.getSeenAt();
            }
        }
        return null;
    }

    /**
     * The messages of others sent after that user's seen time; all of them when the user has no
     * seen time, none when there is no user.
     */
    public int getUnviewedCount(InboxUser user) {
        if (user == null)
            return 0;
        // A missing or unparseable seen time gives 0, so every message of others with a parseable
        // send time counts.
        final long seenAt = DateUtils.parseToMillis(getSeenAt(user), DateUtils.SERVER_PATTERN);
        int count = 0;
        for (InboxMessage message : messages) {
            // Messages without a sender count as coming from others, so events are included. A
            // send time that does not parse gives 0 and is never counted. For example, a seen time
            // of 10:00 with messages from others at 09:59 and 10:05 gives 1.
            if (message != null && (message.getSender() == null || message.getSender().getId() != user.getId())
                    && DateUtils.parseToMillis(message.getSentAt(), DateUtils.SERVER_PATTERN) > seenAt)
                count++;
        }
        return count;
    }

    @Override
    public boolean equals(Object o) {
        // Every conversation with id 0 equals every other, so local placeholders are not told
        // apart by equals.
        return o instanceof InboxConversation && ((InboxConversation) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
