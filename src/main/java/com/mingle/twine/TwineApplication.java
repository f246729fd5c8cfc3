/*
 * Application that records itself as a static instance and builds the Room user database once per
 * process start.
 */
package com.mingle.twine;

import android.app.Application;

import androidx.room.Room;

import com.mingle.twine.room.UserDatabase;

public class TwineApplication extends Application {

    private static TwineApplication instance;

    public static TwineApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so getInstance works for any code run from here on.
        instance = this;
        UserDatabase.INSTANCE = Room.databaseBuilder(this, UserDatabase.class, UserDatabase.NAME).build();
    }
}
