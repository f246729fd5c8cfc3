/*
 * Holds one participant's profile data: the id plus display fields that are filled in separately.
 * InboxConversation matches users only through getId, so the other fields never affect which seen
 * time or messages belong to a user.
 */
package com.mingle.inbox.model;

/**
 * A conversation participant or message sender. The server sends the ids; names and photos come
 * from the app's profiles through ConversationManager.updateUserProfile(s).
 */
public class InboxUser {
    /**
     * There is no equals or hashCode here, so two objects for the same user are distinct in
     * collections. Code compares ids instead.
     */
    private int id;
    private String name;
    private String gender;
    private int age;
    /**
     * last_active_at is a string, while updated_at is a long, so the two times are kept in
     * different forms.
     */
    private String last_active_at;
    private int photo_id;
    private String photo_url;
    private long updated_at;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getLastActiveAt() {
        return last_active_at;
    }

    public void setLastActiveAt(String lastActiveAt) {
        this.last_active_at = lastActiveAt;
    }

    public int getPhotoId() {
        return photo_id;
    }

    public void setPhotoId(int photoId) {
        this.photo_id = photoId;
    }

    public String getPhotoUrl() {
        return photo_url;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photo_url = photoUrl;
    }

    public long getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updated_at = updatedAt;
    }
}
