/*
 * Result of a status change for one conversation; it carries only the conversation id, not the new
 * status.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxUpdateConversationStatusEvent extends InboxBaseEvent {
    private int conversationId;

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }
}
