/*
 * Parsed reply of InboxApi.getMessages; the snake_case field seen_times matches the JSON key, and
 * either list stays null when the reply lacks it.
 */
package com.mingle.inbox.model.response;

import com.mingle.inbox.model.InboxMessage;
import com.mingle.inbox.model.InboxSeenTime;

import java.util.ArrayList;

/**
 * A page of a conversation's messages, newest first, with the participants' seen times.
 */
public class GetMessagesResponse {
    private ArrayList<InboxMessage> messages;
    private ArrayList<InboxSeenTime> seen_times;

    public ArrayList<InboxMessage> getMessages() {
        return messages;
    }

    public ArrayList<InboxSeenTime> getSeenTimes() {
        return seen_times;
    }
}
