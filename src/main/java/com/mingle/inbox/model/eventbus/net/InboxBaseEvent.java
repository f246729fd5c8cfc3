/*
 * Provides the common result fields for server-call events: a status string compared by value and
 * an error that stays null unless the poster sets it.
 */
package com.mingle.inbox.model.eventbus.net;

/**
 * The result of an inbox server call: status "success", "failed" or "null" (no context or user).
 */
public class InboxBaseEvent {
    private String status;
    private Throwable error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
