/*
 * Video media that adds a URL, a thumbnail URL and a location; the static helpers take the video
 * itself, so a null video yields "".
 */
package com.mingle.twine.models;

import android.text.TextUtils;

public class UserVideo extends UserMedia {

    private String url;
    private String thumbnail_url;
    private String location;

    /**
     * Same null and empty handling as UserPhoto's OrEmpty helpers: "" for a null video or an empty
     * or null thumbnail URL.
     */
    public static String getThumbnailUrl(UserVideo video) {
        // TextUtils.isEmpty covers both null and "", so a video whose thumbnail_url is "" returns
        // "" just as a null video does.
        if (video != null && !TextUtils.isEmpty(video.thumbnail_url)) {
            return video.thumbnail_url;
        } else {
            return "";
        }
    }

    /**
     * Same rules for the video's own URL.
     */
    public static String getUrlOrEmpty(UserVideo video) {
        if (video != null && !TextUtils.isEmpty(video.url)) {
            return video.url;
        } else {
            return "";
        }
    }

    public String getLocation() {
        return location;
    }
}
