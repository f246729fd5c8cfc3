/*
 * Result of a photo upload, holding the conversation id and the message the photo belongs to. The
 * outcome is in the inherited status, and the error is set on failure.
 */
package com.mingle.inbox.model.eventbus.net;

import com.mingle.inbox.model.InboxMessage;

public class InboxUploadPhotosEvent extends InboxBaseEvent {
    private int conversationId;
    private InboxMessage message;

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public InboxMessage getMessage() {
        return message;
    }

    public void setMessage(InboxMessage message) {
        this.message = message;
    }
}
