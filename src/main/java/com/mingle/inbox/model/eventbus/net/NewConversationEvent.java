/*
 * The conversation id is fixed at construction: it is final and has no setter, while status and
 * error can still be set afterwards.
 */
package com.mingle.inbox.model.eventbus.net;

/**
 * A conversation fetched (or not) after a pushed message for a conversation not held yet.
 */
public class NewConversationEvent extends InboxBaseEvent {
    private final int conversationId;

    public NewConversationEvent(int conversationId) {
        this.conversationId = conversationId;
    }

    public int getConversationId() {
        return conversationId;
    }
}
