/*
 * Result of sending a message. Besides the inherited status and error, it holds a free-form
 * errorType string and a flag for whether the message reached the user, which default to null and
 * false when unset.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxSendMessageEvent extends InboxBaseEvent {
    private boolean sentToUser;
    private int conversationId;
    private String errorType;

    public boolean isSentToUser() {
        return sentToUser;
    }

    public void setSentToUser(boolean sentToUser) {
        this.sentToUser = sentToUser;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
