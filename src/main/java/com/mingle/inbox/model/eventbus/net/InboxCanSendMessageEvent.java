/*
 * Unlike the other net events, this does not extend InboxBaseEvent. The outcome is either the raw
 * JSON response or a throwable, with no status string, and receiverId tells which check answered.
 */
package com.mingle.inbox.model.eventbus.net;

import com.google.gson.JsonObject;

public class InboxCanSendMessageEvent {
    private int receiverId;
    private JsonObject response;
    private Throwable throwable;

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public JsonObject getResponse() {
        return response;
    }

    public void setResponse(JsonObject response) {
        this.response = response;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
