/*
 * Holds one participant's seen record. InboxConversation.getSeenAt matches entries by user_id and
 * returns seen_at unchanged as a server-format string.
 */
package com.mingle.inbox.model;

/**
 * When a participant last saw the conversation, and the newest of the signed-in user's messages
 * sent by then (worked out locally by ConversationManager.updateSeenTimes).
 */
public class InboxSeenTime {
    private int user_id;
    private String seen_at;
    /**
     * The default is 0 until it is set, and no method here derives it from the other fields.
     */
    private long last_seen_message_id;

    public int getUserId() {
        return user_id;
    }

    public void setUserId(int userId) {
        this.user_id = userId;
    }

    public String getSeenAt() {
        return seen_at;
    }

    public void setSeenAt(String seenAt) {
        this.seen_at = seenAt;
    }

    public long getLastSeenMessageId() {
        return last_seen_message_id;
    }

    public void setLastSeenMessageId(long lastSeenMessageId) {
        this.last_seen_message_id = lastSeenMessageId;
    }
}
