/*
 * Receives either the resulting conversation or the error of an operation.
 */
package com.mingle.inbox.callback;

import com.mingle.inbox.model.InboxConversation;

public interface ConversationCallback {
    void onSuccess(InboxConversation conversation);

    void onError(Throwable throwable);
}
