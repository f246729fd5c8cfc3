/*
 * Names only the conversation that received a new message, not the message itself. forceUpdate is
 * a passed-along flag that is false unless set.
 */
package com.mingle.inbox.model.eventbus.pusher;

public class InboxMessageCreatedEvent {
    private int conversationId;
    private boolean forceUpdate;

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
