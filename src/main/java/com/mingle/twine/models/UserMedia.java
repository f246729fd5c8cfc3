/*
 * Serializable base that UserVideo extends; id and caption have getters only, so parsing or
 * deserialization fills them.
 */
package com.mingle.twine.models;

import java.io.Serializable;

/**
 * What a user's photo and video share: the server's id, the caption and the location shown with it.
 */
public class UserMedia implements Serializable {

    private int id;
    private String caption;

    public int getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }
}
