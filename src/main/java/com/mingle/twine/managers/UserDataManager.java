/*
 * Process-wide singleton holding one User in memory; getUser returns null until setUser is called,
 * and nothing is saved across restarts.
 */
package com.mingle.twine.managers;

import com.mingle.twine.models.User;

/**
 * Holds the signed-in user; whoever signs the user in sets it.
 */
public class UserDataManager {

    private static final UserDataManager instance = new UserDataManager();

    private User user;

    public static UserDataManager getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
