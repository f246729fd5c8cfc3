/*
 * Serializable model with one visibility string and no setter.
 */
package com.mingle.twine.models;

import java.io.Serializable;

public class ChannelSettings implements Serializable {

    private String visibility;

    public String getVisibility() {
        return visibility;
    }
}
