/*
 * Result of a profile update for one conversation, carrying that conversation and the users
 * involved. The plural event for several conversations carries only a status.
 */
package com.mingle.inbox.model.eventbus.net;

import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxUser;

import java.util.ArrayList;

public class InboxUpdateProfileForConversationEvent extends InboxBaseEvent {
    private InboxConversation conversation;
    private ArrayList<InboxUser> users;

    public InboxConversation getConversation() {
        return conversation;
    }

    public void setConversation(InboxConversation conversation) {
        this.conversation = conversation;
    }

    public ArrayList<InboxUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<InboxUser> users) {
        this.users = users;
    }
}
