/*
 * Result of leaving a conversation, holding a user id, a target inbox user id and the conversation
 * id alongside the inherited status and error, so a receiver can match it to the request.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxLeaveConversationEvent extends InboxBaseEvent {
    private int userId;
    private int targetInboxUserId;
    private int conversationId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getTargetInboxUserId() {
        return targetInboxUserId;
    }

    public void setTargetInboxUserId(int targetInboxUserId) {
        this.targetInboxUserId = targetInboxUserId;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }
}
