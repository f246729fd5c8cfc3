/*
 * Result that holds only a status and no payload; no conversations are attached.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxGetOlderConversationsEvent extends InboxBaseEvent {
}
