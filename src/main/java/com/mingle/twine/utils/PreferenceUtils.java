/*
 * One eager singleton writes flags into a private SharedPreferences file, opened through the
 * application instance on each call.
 */
package com.mingle.twine.utils;

import android.content.Context;

import com.mingle.twine.TwineApplication;

/**
 * Flags kept in SharedPreferences.
 */
public class PreferenceUtils {

    public static final String NAME = "preference_utils";
    public static final String NEEDS_MEET_REFRESH = "needs_meet_refresh";

    private static final PreferenceUtils instance = new PreferenceUtils();

    public static PreferenceUtils getInstance() {
        return instance;
    }

    public void setNeedsMeetRefresh(boolean needsMeetRefresh) {
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure.
        TwineApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(NEEDS_MEET_REFRESH, needsMeetRefresh).apply();
    }
}
