/*
 * Identity of the caller, turned into a query map by toMap or serialized field by field as a JSON
 * body; subclasses add their own fields and extend toMap through put.
 */
package com.mingle.inbox.model.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Who asks: sent with every inbox server call, as the query (toMap) or as the JSON body.
 */
public class BaseRequest {
    /**
     * The snake_case field names become the JSON keys when the object is serialized as a body.
     */
    private final String app_id;
    private final int user_id;
    private final String device_id;
    private final String locale;
    private final String session_token;

    public BaseRequest(String appId, int userId, String deviceId, String locale, String sessionToken) {
        this.app_id = appId;
        this.user_id = userId;
        this.device_id = deviceId;
        this.locale = locale;
        this.session_token = sessionToken;
    }

    /**
     * A new mutable map of the values that are set; callers may add to it.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();
        put(map, "app_id", app_id);
        // user_id is an int, boxed on the way in, so it is never null and is always present in the
        // map.
        put(map, "user_id", user_id);
        put(map, "device_id", device_id);
        put(map, "locale", locale);
        put(map, "session_token", session_token);
        return map;
    }

    /**
     * Null values are left out: Retrofit refuses them in a query map.
     */
    static void put(Map<String, Object> map, String key, Object value) {
        if (value != null)
            map.put(key, value);
    }
}
