/*
 * Caller identity plus a status string; InboxApi's updateConversationStatus takes this object as
 * its body, alongside a query map.
 */
package com.mingle.inbox.model.request;

import java.util.Map;

public class UpdateConversationStatus extends BaseRequest {
    private String status;

    public UpdateConversationStatus(String appId, int userId, String deviceId, String locale, String sessionToken) {
        super(appId, userId, deviceId, locale, sessionToken);
    }

    /**
     * A null status leaves the key out of toMap's query, and Gson skips null fields in the body by
     * default.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        put(map, "status", status);
        return map;
    }
}
