/*
 * Caller identity plus last_message_at, a time kept as a String exactly as given and left out
 * while it is null.
 */
package com.mingle.inbox.model.request;

import java.util.Map;

public class GetOlderConversations extends BaseRequest {
    private String last_message_at;

    public GetOlderConversations(String appId, int userId, String deviceId, String locale, String sessionToken) {
        super(appId, userId, deviceId, locale, sessionToken);
    }

    /**
     * No parsing or format check happens here; the string goes into the query as it is.
     */
    public void setLastMessageAt(String lastMessageAt) {
        this.last_message_at = lastMessageAt;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        put(map, "last_message_at", last_message_at);
        return map;
    }
}
