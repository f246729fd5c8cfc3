/*
 * Result of loading more messages. Unlike the latest-message event, it carries the loaded list
 * itself, along with whether more remain. The list stays null unless set, so a failed result may
 * carry no messages.
 */
package com.mingle.inbox.model.eventbus.net;

import com.mingle.inbox.model.InboxMessage;

import java.util.ArrayList;

public class InboxGetMoreMessageEvent extends InboxBaseEvent {
    private ArrayList<InboxMessage> messages;
    private boolean hasMoreMessages;
    private int conversationId;

    public ArrayList<InboxMessage> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<InboxMessage> messages) {
        this.messages = messages;
    }

    public boolean hasMoreMessages() {
        return hasMoreMessages;
    }

    public void setHasMoreMessages(boolean hasMoreMessages) {
        this.hasMoreMessages = hasMoreMessages;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }
}
