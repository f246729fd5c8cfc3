/*
 * Counterpart of the block result, with the same two ids and the inherited status; nothing in the
 * type links it to a matching block event.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxUnblockUserEvent extends InboxBaseEvent {
    private int userId;
    private int targetInboxUserId;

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
}
