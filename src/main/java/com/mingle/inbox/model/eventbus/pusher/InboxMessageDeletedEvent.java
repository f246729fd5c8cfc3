/*
 * Mutable event that names one deleted message by its conversation's int id and its own long id,
 * the same id types InboxApi's paths take.
 */
package com.mingle.inbox.model.eventbus.pusher;

public class InboxMessageDeletedEvent {
    private int conversationId;
    private long messageId;

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
