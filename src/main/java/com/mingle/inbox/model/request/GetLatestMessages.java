/*
 * Caller identity plus the conversation to read; conversation_id is a String here and is left out
 * of toMap while it is null.
 */
package com.mingle.inbox.model.request;

import java.util.Map;

public class GetLatestMessages extends BaseRequest {
    private String conversation_id;

    public GetLatestMessages(String appId, int userId, String deviceId, String locale, String sessionToken) {
        super(appId, userId, deviceId, locale, sessionToken);
    }

    /**
     * Without this call the query names no conversation.
     */
    public void setConversationId(String conversationId) {
        this.conversation_id = conversationId;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        put(map, "conversation_id", conversation_id);
        return map;
    }
}
