/*
 * Only return_message and a positive conversation_id go into toMap's query; the message and the
 * user ids travel in the serialized body.
 */
package com.mingle.inbox.model.request;

import com.mingle.inbox.model.InboxMessage;

import java.util.List;
import java.util.Map;

/**
 * Sent as the JSON body: the message, and either the conversation or the participants (the sender
 * and the receiver) that the server finds or opens a conversation for.
 */
public class SendMessage extends BaseRequest {
    private InboxMessage message;
    private List<Integer> user_ids;
    private boolean return_message;
    /**
     * Defaults to 0, which toMap treats as no conversation.
     */
    private int conversation_id;

    public SendMessage(String appId, int userId, String deviceId, String locale, String sessionToken) {
        super(appId, userId, deviceId, locale, sessionToken);
    }

    public void setMessage(InboxMessage message) {
        this.message = message;
    }

    public void setUserIds(List<Integer> userIds) {
        this.user_ids = userIds;
    }

    public void setReturnMessage(boolean returnMessage) {
        this.return_message = returnMessage;
    }

    public void setConversationId(int conversationId) {
        this.conversation_id = conversationId;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        // Put directly rather than through put, since a boxed boolean is never null; false is sent
        // too.
        map.put("return_message", return_message);
        // For example, a conversation_id of 0 or -1 is left out of the query and 42 is sent; Gson
        // still writes the field into the body, as 0 when it is unset.
        if (conversation_id > 0)
            map.put("conversation_id", conversation_id);
        return map;
    }
}
