/*
 * Holds the two profile requests the library makes: one for a single conversation's users, with a
 * refetch flag, and one batched across conversations.
 */
package com.mingle.inbox.callback;

import java.util.ArrayList;

/**
 * Handed in by the app: the inbox server knows users by id only, so the app looks up their
 * profiles and answers with ConversationManager.updateUserProfile(s).
 */
public interface ConversationListener {
    void requestProfilesForConversation(int conversationId, ArrayList<Integer> userIds, boolean forceUpdate);

    void requestProfilesForConversations(ArrayList<Integer> conversationIds, ArrayList<Integer> userIds);
}
