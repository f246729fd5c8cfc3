/*
 * Derives the GIF and video checks and the content URI from the MIME type.
 */
package com.mingle.twine.gallery.entity;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/** One image or video from the device's media store, as the gallery grid shows it. */
public class Item {

    private final long id;
    private final String mimeType;
    /** Video length in milliseconds; 0 for images. */
    public final long duration;

    public Item(long id, String mimeType, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        this.duration = duration;
    }

    public boolean isGif() {
        return "image/gif".equals(mimeType);
    }

    public boolean isVideo() {
        // A null type counts as neither video nor GIF, so getContentUri falls back to the images
        // collection.
        return mimeType != null && mimeType.startsWith("video/");
    }

    public Uri getContentUri() {
        Uri collection = isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // For example, id 42 with "video/mp4" gives the video collection URI ending in /42, while
        // a GIF uses the images collection.
        return ContentUris.withAppendedId(collection, id);
    }
}
