/*
 * Notice that a user saw a conversation. seenAt stays the server's string, so it can go into an
 * InboxSeenTime and be parsed later with the server pattern.
 */
package com.mingle.inbox.model.eventbus.pusher;

public class InboxConversationSeenEvent {
    private int conversationId;
    private int userId;
    private String seenAt;

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getSeenAt() {
        return seenAt;
    }

    public void setSeenAt(String seenAt) {
        this.seenAt = seenAt;
    }
}
