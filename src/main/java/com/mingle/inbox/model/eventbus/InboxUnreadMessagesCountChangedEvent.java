/*
 * Holds no count, so a receiver has to read the new total from somewhere else.
 */
package com.mingle.inbox.model.eventbus;

public class InboxUnreadMessagesCountChangedEvent {
}
