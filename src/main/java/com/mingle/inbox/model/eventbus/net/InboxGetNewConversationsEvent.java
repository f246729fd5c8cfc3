/*
 * Result that holds only a status; no conversations are attached to it.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxGetNewConversationsEvent extends InboxBaseEvent {
}
