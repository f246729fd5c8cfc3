/*
 * Result of fetching a conversation, keyed by a target inbox user id instead of a conversation id.
 * The conversation, when set, carries its own id.
 */
package com.mingle.inbox.model.eventbus.net;

import com.mingle.inbox.model.InboxConversation;

public class InboxGetConversationEvent extends InboxBaseEvent {
    private int targetInboxUserId;
    private InboxConversation conversation;

    public int getTargetInboxUserId() {
        return targetInboxUserId;
    }

    public void setTargetInboxUserId(int targetInboxUserId) {
        this.targetInboxUserId = targetInboxUserId;
    }

    public InboxConversation getConversation() {
        return conversation;
    }

    public void setConversation(InboxConversation conversation) {
        this.conversation = conversation;
    }
}
