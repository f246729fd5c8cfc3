/*
 * Caller identity plus a viewed count kept as a String; InboxApi's updateConversationViewedCount
 * takes only a query map, so the count must come from toMap.
 */
package com.mingle.inbox.model.request;

import java.util.Map;

public class UpdateConversationViewedCount extends BaseRequest {
    private String viewed_count;

    public UpdateConversationViewedCount(String appId, int userId, String deviceId, String locale, String sessionToken) {
        super(appId, userId, deviceId, locale, sessionToken);
    }

    /**
     * A null count leaves viewed_count out of the query.
     */
    public void setViewedCount(String viewedCount) {
        this.viewed_count = viewedCount;
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> map = super.toMap();
        put(map, "viewed_count", viewed_count);
        return map;
    }
}
