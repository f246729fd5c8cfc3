/*
 * Carries one message with an optional photo, video or audio, each referenced by its storage name,
 * plus local file paths for media. The transient modifier keeps those paths out of Java
 * serialization, and out of libraries such as Gson that skip transient fields by default. Photo
 * and Media are small holders that each wrap a single name.
 */
package com.mingle.inbox.model;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A message; type 0 is a chat message, and a message without a sender is a conversation event.
 * A new message has id 0 until the server answers. The local paths of its media are not sent: they
 * are the files that ConversationManager uploads.
 */
public class InboxMessage {
    /**
     * The id is a long, while conversation and user ids in this model are int.
     */
    private long id;
    private int conversation_id;
    /**
     * The sender is null for conversation events, and InboxConversation.getUnviewedCount counts
     * such messages as coming from others.
     */
    private InboxUser sender;
    /**
     * This class has no setter for type, so it keeps the default 0, the chat type, unless the
     * field is filled from outside these methods.
     */
    private int type;
    private String text;
    /**
     * The send time is a server-format string. InboxConversation parses it when needed, and a
     * value that does not parse counts as 0.
     */
    private String sent_at;
    private String status;
    /**
     * There is no setter and no initial list, so getTargetUserIds may return null.
     */
    private ArrayList<Integer> target_user_ids;
    private Photo photo;
    private Media video;
    private Media audio;
    private transient String photoPath;
    private transient String videoPath;
    private transient String audioPath;

    /**
     * A photo, known by its name in the storage.
     */
    public static class Photo {
        private String name;

        public Photo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Photos compare by name through Objects.equals, which also handles null names. Media has
         * no equals, so two Media objects with the same file name are still distinct.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Photo && Objects.equals(name, ((Photo) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }
    }

    /**
     * A video or an audio clip, known by its file name in the storage.
     */
    public static class Media {
        private String file_name;

        public Media(String fileName) {
            this.file_name = fileName;
        }

        public String getFileName() {
            return file_name;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getConversationId() {
        return conversation_id;
    }

    public void setConversationId(int conversationId) {
        this.conversation_id = conversationId;
    }

    public InboxUser getSender() {
        return sender;
    }

    public void setSender(InboxUser sender) {
        this.sender = sender;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSentAt() {
        return sent_at;
    }

    public void setSentAt(String sentAt) {
        this.sent_at = sentAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<Integer> getTargetUserIds() {
        return target_user_ids;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public Media getVideo() {
        return video;
    }

    public void setVideo(Media video) {
        this.video = video;
    }

    public Media getAudio() {
        return audio;
    }

    public void setAudio(Media audio) {
        this.audio = audio;
    }

    /**
     * Paths and storage references are independent: setting a path never changes photo, video or
     * audio, and setting those never changes a path.
     */
    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }
}
