/*
 * Room database with one users table; saveUser turns a User into a SavedUser row, with its id as
 * key and Gson's JSON of the whole object as value, and stores it through the DAO Room generates
 * for userDao.
 */
package com.mingle.twine.room;

import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.PrimaryKey;
import androidx.room.RoomDatabase;

import com.google.gson.Gson;
import com.mingle.twine.models.User;

/**
 * Keeps the users the server returned, each as its JSON under its id.
 */
@Database(entities = {UserDatabase.SavedUser.class}, version = 1, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {

    public static final String NAME = "twine.db";

    public static UserDatabase INSTANCE;

    protected abstract UserDao userDao();

    public void saveUser(User user) {
        SavedUser savedUser = new SavedUser();
        savedUser.id = user.getId();
        savedUser.json = new Gson().toJson(user);
        // With the REPLACE strategy, saving a user whose id is already stored overwrites the
        // earlier JSON instead of failing.
        userDao().insert(savedUser);
    }

    @Entity(tableName = "users")
    public static class SavedUser {
        @PrimaryKey
        public int id;
        public String json;
    }

    @Dao
    public interface UserDao {
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insert(SavedUser user);
    }
}
