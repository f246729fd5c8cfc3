/*
 * Caller identity plus a conversation and a last message id, both Strings, each put in the query
 * only when it is not null.
 */
package com.mingle.inbox.model.request;

import java.util.Map;

public class GetMoreMessages extends BaseRequest {
    private String conversation_id;
    private String last_message_id;

    public GetMoreMessages(String appId, int userId, String deviceId, String locale, String sessionToken) {
        super(appId, userId, deviceId, locale, sessionToken);
    }

    public void setConversationId(String conversationId) {
        this.conversation_id = conversationId;
    }

    public void setLastMessageId(String lastMessageId) {
        this.last_message_id = lastMessageId;
    }

    /**
     * The keys land in the HashMap from BaseRequest.toMap, so the order of the puts has no effect;
     * for example, conversation "7" with no last id gives the base keys plus conversation_id only.
     */
    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        put(map, "conversation_id", conversation_id);
        put(map, "last_message_id", last_message_id);
        return map;
    }
}
