/*
 * Result of loading the newest messages. It carries no messages, only the conversation id and
 * whether more exist, so receivers read the messages from elsewhere.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxGetLatestMessageEvent extends InboxBaseEvent {
    private boolean hasMoreMessages;
    private int conversationId;

    public boolean hasMoreMessages() {
        return hasMoreMessages;
    }

    public void setHasMoreMessages(boolean hasMoreMessages) {
        this.hasMoreMessages = hasMoreMessages;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }
}
