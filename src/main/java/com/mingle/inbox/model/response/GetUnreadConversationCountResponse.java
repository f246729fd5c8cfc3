/*
 * Parsed unread count; it stays 0 when the reply has no count.
 */
package com.mingle.inbox.model.response;

public class GetUnreadConversationCountResponse {
    private int count;

    public int getCount() {
        return count;
    }
}
