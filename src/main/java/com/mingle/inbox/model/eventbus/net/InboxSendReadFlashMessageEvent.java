/*
 * Result for one message, carried whole; there is no separate conversation id, so use the
 * message's own.
 */
package com.mingle.inbox.model.eventbus.net;

import com.mingle.inbox.model.InboxMessage;

public class InboxSendReadFlashMessageEvent extends InboxBaseEvent {
    private InboxMessage message;

    public InboxMessage getMessage() {
        return message;
    }

    public void setMessage(InboxMessage message) {
        this.message = message;
    }
}
