/*
 * Stores each conversation as Gson JSON under its id as a String key, so saving the same id again
 * overwrites the entry. Writes use apply, which updates the in-memory preferences at once and
 * reaches disk later. Reads go through that same memory.
 */
package com.mingle.inbox.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.mingle.inbox.model.InboxConversation;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/**
 * The conversations kept on the device across starts: one JSON entry per conversation id in the
 * app's shared preferences.
 */
public class ConversationCache {
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public ConversationCache(Context context) {
        preferences = context.getSharedPreferences("inbox_conversations", Context.MODE_PRIVATE);
    }

    public Single<List<InboxConversation>> loadConversations() {
        // fromCallable defers the read and the parse until subscription, so the work runs on
        // whatever scheduler the caller chooses.
        return Single.fromCallable(() -> {
            final List<InboxConversation> conversations = new ArrayList<>();
            // getAll gives the values in no set order, and every value must be a String, as the
            // save methods write them.
            for (Object json : preferences.getAll().values()) {
                conversations.add(gson.fromJson((String) json, InboxConversation.class));
            }
            return conversations;
        });
    }

    public void saveConversation(InboxConversation conversation) {
        preferences.edit().putString(String.valueOf(conversation.getId()), gson.toJson(conversation)).apply();
    }

    /**
     * One editor and one apply cover the whole list, and an empty list writes nothing; if ids
     * repeat, the later conversation wins.
     */
    public void saveConversations(List<InboxConversation> conversations) {
        final SharedPreferences.Editor editor = preferences.edit();
        for (InboxConversation conversation : conversations) {
            editor.putString(String.valueOf(conversation.getId()), gson.toJson(conversation));
        }
        editor.apply();
    }

    public void updateConversation(InboxConversation conversation) {
        saveConversation(conversation);
    }

    /**
     * Returns null when nothing was saved under this id.
     */
    public InboxConversation findConversation(int conversationId) {
        final String json = preferences.getString(String.valueOf(conversationId), null);
        return json == null ? null : gson.fromJson(json, InboxConversation.class);
    }

    public void deleteConversation(int conversationId) {
        preferences.edit().remove(String.valueOf(conversationId)).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
