/*
 * Result that holds only a status for the batched profile update across conversations.
 */
package com.mingle.inbox.model.eventbus.net;

public class InboxUpdateProfileForConversationsEvent extends InboxBaseEvent {
}
