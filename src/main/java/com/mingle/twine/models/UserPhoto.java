/*
 * Holds one user photo: profile image URLs in three sizes mapped from JSON keys with
 * @SerializedName, plus name, status and location. The static OrEmpty helpers turn a null photo or
 * a null or empty URL into an empty string, which User.getPrimaryMediaUrl relies on when it tests
 * for a usable URL.
 */
package com.mingle.twine.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class UserPhoto extends UserMedia {

    private String photo_status;
    private String name;

    @SerializedName("large_profile_url")
    private String largeProfileUrl;

    @SerializedName("medium_profile_url")
    private String mediumProfileUrl;

    @SerializedName("small_profile_url")
    private String smallProfileUrl;

    private String location;


    /**
     * A null photo, a null URL and an empty URL all give an empty string, so callers never receive
     * null.
     */
    public static String getLargeProfileUrlOrEmpty(UserPhoto photo) {

        if (photo != null && !TextUtils.isEmpty(photo.getLargeProfileUrl())) {
            return photo.getLargeProfileUrl();
        } else {
            return "";
        }
    }


    public static String getMediumProfileUrlOrEmpty(UserPhoto photo) {

        if (photo != null && !TextUtils.isEmpty(photo.getMediumProfileUrl())) {
            return photo.getMediumProfileUrl();
        } else {
            return "";
        }
    }


    public static String getSmallProfileUrlOrEmpty(UserPhoto photo) {

        if (photo != null && !TextUtils.isEmpty(photo.getSmallProfileUrl())) {
            return photo.getSmallProfileUrl();
        } else {
            return "";
        }
    }

    public String getLargeProfileUrl() {
        return largeProfileUrl;
    }

    public String getLocation() {
        return location;
    }

    public String getMediumProfileUrl() {
        return mediumProfileUrl;
    }

    public String getName() {
        return name;
    }

    public String getPhotoStatus() {
        return photo_status;
    }

    public String getSmallProfileUrl() {
        return smallProfileUrl;
    }

    public void setPhotoStatus(String photoStatus) {
        this.photo_status = photoStatus;
    }

    public void setSmallProfileUrl(String smallProfileUrl) {
        this.smallProfileUrl = smallProfileUrl;
    }
}
