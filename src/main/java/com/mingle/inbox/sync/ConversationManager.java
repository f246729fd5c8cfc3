/*
 * Keeps one signed-in user's inbox conversations in memory and in a local cache, in step with a
 * remote messaging API and with pushed JSON payloads. initialize must run first: it stores the
 * session fields copied into each request, builds the API connector, loads the cached list and
 * then fetches newer or older conversations. Most requests run on the io scheduler and are handled
 * on the computation scheduler, where handlers merge into the shared list, save to the cache,
 * adjust unreadCount and post EventBus events with a status string. pendingConversationIds holds
 * back message-created events for conversations still being fetched.
 */
package com.mingle.inbox.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mingle.global.credentials.CredentialsFactory;
import com.mingle.global.utils.ImageUtils;
import com.mingle.global.utils.UploadUtils;
import com.mingle.global.utils.time.DateUtils;
import com.mingle.inbox.callback.ConversationCallback;
import com.mingle.inbox.callback.ConversationListener;
import com.mingle.inbox.utils.ConversationUtils;
import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxMessage;
import com.mingle.inbox.model.InboxSeenTime;
import com.mingle.inbox.model.InboxUser;
import com.mingle.inbox.model.credentials.InboxCredentials;
import com.mingle.inbox.model.eventbus.InboxLocalConversationsLoaded;
import com.mingle.inbox.model.eventbus.InboxNullEvent;
import com.mingle.inbox.model.eventbus.InboxUnreadMessagesCountChangedEvent;
import com.mingle.inbox.model.eventbus.net.InboxBaseEvent;
import com.mingle.inbox.model.eventbus.net.InboxBlockUserEvent;
import com.mingle.inbox.model.eventbus.net.InboxCanSendMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxDeleteConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxDeleteMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetLatestMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetMoreMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetNewConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxGetOlderConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxLeaveConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxMarkConversationAsSeenEvent;
import com.mingle.inbox.model.eventbus.net.InboxSendMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxSendReadFlashMessageEvent;
import com.mingle.inbox.model.eventbus.net.InboxUnblockUserEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateConversationStatusEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateProfileForConversationEvent;
import com.mingle.inbox.model.eventbus.net.InboxUpdateProfileForConversationsEvent;
import com.mingle.inbox.model.eventbus.net.InboxUploadAudioEvent;
import com.mingle.inbox.model.eventbus.net.InboxUploadPhotosEvent;
import com.mingle.inbox.model.eventbus.net.InboxUploadVideoEvent;
import com.mingle.inbox.model.eventbus.net.NewConversationEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxConversationSeenEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxMessageCreatedEvent;
import com.mingle.inbox.model.eventbus.pusher.InboxMessageDeletedEvent;
import com.mingle.inbox.model.request.BaseRequest;
import com.mingle.inbox.model.request.DeleteMessages;
import com.mingle.inbox.model.request.GetLatestMessages;
import com.mingle.inbox.model.request.GetMoreMessages;
import com.mingle.inbox.model.request.GetNewConversations;
import com.mingle.inbox.model.request.GetOlderConversations;
import com.mingle.inbox.model.request.SendMessage;
import com.mingle.inbox.model.request.UpdateConversationStatus;
import com.mingle.inbox.model.request.UpdateConversationViewedCount;
import com.mingle.inbox.model.response.GetMessagesResponse;
import com.mingle.inbox.model.response.GetUnreadConversationCountResponse;
import com.mingle.inbox.net.RetrofitConnector;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.reactivestreams.Publisher;

import retrofit2.Response;

public class ConversationManager {
    private static ConversationManager instance;
    /**
     * Ids of conversations whose fetch was started because a pushed message or a completed
     * broadcast referred to them; while an id is here, postMessageCreated posts nothing for it.
     * The id leaves the list in onConversationFetched when the conversation was already held, or
     * in updateUserProfile, which then posts the withheld InboxMessageCreatedEvent.
     */
    private final List<Integer> pendingConversationIds = new ArrayList<>();

    /**
     * Shared list behind getConversations, null until that getter or setLocalConversations creates
     * it and null again after clearConversations. mergeConversations does nothing while it is
     * null, and most handlers re-sort it with ConversationUtils.sortConversations after changing
     * it.
     */
    private ArrayList<InboxConversation> conversations;

    private final InboxCredentials credentials;
    /**
     * The context is held weakly; most entry points check contextRef.get() and, once it has been
     * cleared, post InboxNullEvent or a failed event instead of calling the server.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Built only in initialize. canSendMessage, sendMessage and loadConversation use it without
     * the context and user checks the other entry points make, so they need initialize to have run
     * first.
     */
    private RetrofitConnector api;
    private final ConversationListener listener;
    /**
     * Created in the constructor and used as the durable copy of the list: merged or changed
     * conversations are written here, and initialize reads it back through loadConversations.
     * findConversation also falls back to it while the in-memory list is empty.
     */
    private final ConversationCache cache;
    private String appId;
    /**
     * Own user id; a value of 0 or less means no session, and most entry points then skip the
     * request. Several public methods take a parameter with the same name for another user, so
     * inside them this field is reached as this.userId.
     */
    private int userId;
    private String deviceId;
    private String locale;
    private String sessionToken;
    /**
     * Number of unread conversations. onUnreadCountLoaded sets it from the server, and between
     * refreshes handlers raise or lower it by one as a conversation turns unread, is read or is
     * left; each such change posts InboxUnreadMessagesCountChangedEvent.
     */
    private int unreadCount;

    /**
     * Bundles the keys, bucket and service URLs into one InboxCredentials object, which later
     * feeds both the API connector and the upload helpers, and opens the cache with the given
     * context.
     */
    private ConversationManager(Context context, boolean isTest, String secretKey, String accessKey, String bucketName, String mainUrl, String defaultImage, String webGateWay, String ffmpegUrl, String functionUrl, String webUrl, ConversationListener listener) {
        contextRef = new WeakReference<>(context);
        credentials = new InboxCredentials(isTest, secretKey, accessKey, bucketName, mainUrl, defaultImage, webGateWay, ffmpegUrl, functionUrl, webUrl);
        cache = new ConversationCache(contextRef.get());
        this.listener = listener;
    }

    /**
     * Lazy singleton: the first call builds the instance and later calls return it unchanged,
     * ignoring their arguments, including a different listener or different keys.
     */
    public static ConversationManager getInstance(Context context, boolean isTest, String secretKey, String accessKey, String bucketName, String mainUrl, String defaultImage, String webGateWay, String ffmpegUrl, String functionUrl, String webUrl, ConversationListener listener) {
        if (instance == null) {
            instance = new ConversationManager(context, isTest, secretKey, accessKey, bucketName, mainUrl, defaultImage, webGateWay, ffmpegUrl, functionUrl, webUrl, listener);
        }
        return instance;
    }

    /**
     * Stores the session values that each BaseRequest copies, creates the API connector for the
     * given app version, then loads the cached conversations on the io thread.
     * onLocalConversationsLoaded continues the start-up: it fills the list, refreshes the unread
     * count and loads older conversations when the cache was empty or newer ones otherwise.
     * Calling it again replaces the connector and reloads from the cache.
     */
    public void initialize(String appId, String deviceId, int userId, String locale, String appVersion, String sessionToken) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.userId = userId;
        this.locale = locale;
        this.sessionToken = sessionToken;
        api = new RetrofitConnector(contextRef.get(), credentials, appVersion);
        if (this.cache != null) {
            cache.loadConversations()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            this::onLocalConversationsLoaded,
                            Throwable::printStackTrace
                    );
        }
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Replaces the local unread count with the server's through onUnreadCountLoaded. Without a
     * context or user id it does nothing, and errors are only printed, so the previous count stays
     * in place.
     */
    private void refreshUnreadCount() {
        if (contextRef.get() != null && userId > 0) {
            final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
            api.getApi()
                    .getNumberOfUnreadConversations(userId, baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation()).as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(this::onUnreadCountLoaded, Throwable::printStackTrace);
        }
    }

    /**
     * The request is built inside fromCallable, so the list is read for the paging cursor on the
     * io thread at subscription time rather than by the caller. Each list emitted by the API is
     * merged in onOlderConversationsLoaded; a network error posts a failed
     * InboxGetOlderConversationsEvent with the throwable, and a missing session posts one without
     * it.
     */
    public void loadOlderConversations() {
        if (contextRef.get() != null && userId > 0) {
            Flowable.fromCallable(
                    this::buildOlderConversationsRequest
            ).flatMap(
                    this::fetchOlderConversations
            ).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            this::onOlderConversationsLoaded,
                            error -> {
                                final InboxBaseEvent baseEvent = new InboxGetOlderConversationsEvent();
                                baseEvent.setStatus("failed");
                                baseEvent.setError(error);
                                EventBus.getDefault().post(baseEvent);
                            }
                    );
        } else {
            final InboxBaseEvent baseEvent = new InboxGetOlderConversationsEvent();
            baseEvent.setStatus("failed");
            EventBus.getDefault().post(baseEvent);
        }
    }

    /**
     * Looks the conversation up by its id, in the list or, while the list is empty, in the cache.
     * An unknown id posts a failed leave event carrying that id and zero user ids; a server answer
     * goes to postLeaveSuccess or postLeaveFailed.
     */
    public void leaveConversation(int conversationId) {
        if (contextRef.get() != null && userId > 0) {
            final InboxConversation conversation = findConversation(conversationId);
            if (conversation != null) {
                final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
                api.getApi().leaveConversation(conversation.getId(), baseRequest.toMap())
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                        .subscribe(() -> this.onLeaveConversationSucceeded(conversation),
                                error -> this.onLeaveFailed(conversationId, error));
            } else
                postLeaveFailed(conversationId, 0, 0);
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * The userId parameter is only copied into the resulting events; the request uses the session
     * field this.userId. The conversation is found by the other side's inbox user id, searched in
     * the in-memory list only, and an unmatched id posts a failed event with conversation id 0 and
     * both user ids.
     */
    public void leaveConversationWithUser(int userId, int targetInboxUserId) {
        if (contextRef.get() != null && this.userId > 0) {
            final InboxConversation conversation = findConversationById(targetInboxUserId);
            if (conversation != null) {
                final BaseRequest baseRequest = new BaseRequest(appId, this.userId, deviceId, locale, sessionToken);
                api.getApi().leaveConversation(conversation.getId(), baseRequest.toMap())
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                        .subscribe(() -> this.leaveConversationAfterRequest(conversation, userId, targetInboxUserId),
                                error -> this.handleLeaveError(conversation, userId, targetInboxUserId, error));
            } else {
                postLeaveFailed(0, userId, targetInboxUserId);
            }
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * On success clears the unseen flag on the passed object itself and posts an event with its
     * id; the cache is not written here, so the flag change lives only in memory until something
     * else saves the conversation.
     */
    public void markConversationAsSeen(InboxConversation conversation) {
        if (contextRef.get() != null && userId > 0 && conversation != null) {
            final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
            api.getApi().markConversationAsSeen(conversation.getId(), baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(() -> {
                                conversation.setHasUnseenMessages(false);
                                final InboxMarkConversationAsSeenEvent markConversationAsSeenEvent = new InboxMarkConversationAsSeenEvent();
                                markConversationAsSeenEvent.setStatus("success");
                                markConversationAsSeenEvent.setConversationId(conversation.getId());
                                EventBus.getDefault().post(markConversationAsSeenEvent);
                            },
                            error -> {
                                final InboxMarkConversationAsSeenEvent markConversationAsSeenEvent = new InboxMarkConversationAsSeenEvent();
                                markConversationAsSeenEvent.setStatus("failed");
                                markConversationAsSeenEvent.setConversationId(conversation.getId());
                                markConversationAsSeenEvent.setError(error);
                                EventBus.getDefault().post(markConversationAsSeenEvent);
                            });
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Drops the list reference; the next getConversations call starts an empty list, and
     * findConversation then falls back to the cache until the list is refilled.
     */
    public void clearConversations() {
        conversations = null;
    }

    /**
     * The server answers with the conversation between the two users, which onBlockUserSuccess
     * removes locally. The error path posts a failed event carrying both user ids but no
     * throwable, and a missing session posts status "null" without ids.
     */
    public void blockUser(int userId, int targetInboxUserId) {
        if (contextRef.get() != null && this.userId > 0) {
            final BaseRequest baseRequest = new BaseRequest(appId, this.userId, deviceId, locale, sessionToken);
            api.getApi().blockUser(targetInboxUserId, baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(conversation -> this.onBlockUserSuccess(userId, targetInboxUserId, conversation),
                            error -> {
                                final InboxBlockUserEvent blockUserEvent = new InboxBlockUserEvent();
                                blockUserEvent.setStatus("failed");
                                blockUserEvent.setUserId(userId);
                                blockUserEvent.setTargetInboxUserId(targetInboxUserId);
                                EventBus.getDefault().post(blockUserEvent);
                            });
        } else {
            InboxBaseEvent blockUserEvent = new InboxBlockUserEvent();
            blockUserEvent.setStatus("null");
            EventBus.getDefault().post(blockUserEvent);
        }
    }

    /**
     * Cancels the calls queued or running on the connector's HTTP dispatcher; the conversation
     * list, cache and counters are left as they are. Does nothing before initialize has built the
     * connector.
     */
    public void release() {
        if (api != null && api.getDispatcher() != null)
            api.getDispatcher().cancelAll();
    }

    /**
     * Makes no context or session check, so it relies on initialize having built the API.
     * receiver_id and support_remind_user are always sent; conversation_id is added only when a
     * held conversation matches the receiver as an inbox user. Both outcomes post
     * InboxCanSendMessageEvent keyed by receiver id, carrying either the response or the
     * throwable.
     */
    public void canSendMessage(int senderId, int receiverId) {
        final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
        final Map<String, Object> request = baseRequest.toMap();
        request.put("receiver_id", receiverId);
        request.put("support_remind_user", true);
        final InboxConversation targetConversation = findConversationById(receiverId);
        if (targetConversation != null)
            request.put("conversation_id", targetConversation.getId());

        api.getApi().canSendMessage(senderId, request)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                .subscribe(
                        response -> {
                            final InboxCanSendMessageEvent event = new InboxCanSendMessageEvent();
                            event.setReceiverId(receiverId);
                            event.setResponse(response);
                            EventBus.getDefault().post(event);
                        },
                        error -> {
                            final InboxCanSendMessageEvent event = new InboxCanSendMessageEvent();
                            event.setReceiverId(receiverId);
                            event.setThrowable(error);
                            EventBus.getDefault().post(event);
                        }
                );
    }

    /**
     * Empties the cache and drops the in-memory list; unreadCount and pendingConversationIds are
     * kept as they are.
     */
    public void clearAll() {
        cache.clear();
        clearConversations();
    }

    /**
     * Completable.fromAction is subscribed without a scheduler, so deleteConversationData runs
     * right away on the caller's thread; only the delete request it starts is asynchronous.
     */
    @SuppressLint("CheckResult")
    public void deleteConversation(int conversationId) {
        if (contextRef.get() != null && userId > 0) {
            Completable.fromAction(() -> deleteConversationData(conversationId)).subscribe();
        } else
            EventBus.getDefault().post(new InboxNullEvent());
    }

    /**
     * Writes to the cache only; the in-memory list and unread count are not touched, so passing an
     * object other than the held one leaves the two copies different.
     */
    public void saveConversation(InboxConversation conversation) {
        if (conversation != null) {
            cache.updateConversation(conversation);
        }
    }

    /**
     * Runs removeConversationLocally on the io thread, which removes from list and cache,
     * refreshes the unread count from the server and posts a success event even when the id was
     * not held.
     */
    public void removeConversation(int conversationId) {
        Completable.fromAction(() -> removeConversationLocally(conversationId))
                .subscribeOn(Schedulers.io())
                .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                .subscribe();
    }

    /**
     * Sends to a user rather than to a known conversation: the request names the two user ids and
     * carries no conversation id, which is learned from the response in onSendMessageResponse. It
     * makes no session check, relying on initialize. Transport errors post a failed event flagged
     * as sent to a user, and follow-ups run with forcePostSucceed true so the conversation is
     * fetched after broadcasting.
     */
    public void sendMessage(InboxMessage inboxMessage, int inboxUserId, String userName) {
        final SendMessage sendMessage = new SendMessage(
                appId,
                userId,
                deviceId,
                locale,
                sessionToken
        );
        sendMessage.setMessage(inboxMessage);
        // Own id first, then the receiver; Arrays.asList gives a fixed-size list backed by an
        // array.
        sendMessage.setUserIds(Arrays.asList(userId, inboxUserId));
        // The response body is read as the created InboxMessage, whose id and conversation id are
        // copied back into inboxMessage.
        sendMessage.setReturnMessage(true);
        api.getApi().sendMessage(
                        sendMessage,
                        sendMessage.toMap())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                .subscribe(
                        response -> onSendMessageResponse(inboxMessage, userName, response),
                        error -> {
                            final InboxSendMessageEvent event = new InboxSendMessageEvent();
                            event.setStatus("failed");
                            event.setError(error);
                            event.setSentToUser(true);
                            EventBus.getDefault().post(event);
                        }
                );
    }

    /**
     * A null conversation or message returns without any event. On success onMessageSent copies
     * the server id and time into the local message and uploads or broadcasts it; a transport
     * error marks the local message failed and posts a failed event for the conversation.
     */
    public void sendMessageToConversation(InboxConversation inboxConversation, InboxMessage inboxMessage) {
        if (contextRef.get() != null && userId > 0) {
            if (inboxConversation != null && inboxMessage != null) {
                final SendMessage sendMessage = new SendMessage(
                        appId,
                        userId,
                        deviceId,
                        locale,
                        sessionToken
                );
                sendMessage.setConversationId(inboxConversation.getId());
                sendMessage.setMessage(inboxMessage);
                // The user id list comes from the conversation's participants through
                // ConversationUtils rather than from a single receiver as in sendMessage.
                sendMessage.setUserIds(ConversationUtils.getParticipantIds(inboxConversation));
                sendMessage.setReturnMessage(true);
                api.getApi().sendMessage(
                                sendMessage,
                                sendMessage.toMap()
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                        .subscribe(
                                response -> onMessageSent(inboxMessage, inboxConversation, response),
                                error -> {
                                    inboxMessage.setStatus("failed");
                                    final InboxSendMessageEvent event = new InboxSendMessageEvent();
                                    event.setStatus("failed");
                                    event.setConversationId(inboxConversation.getId());
                                    event.setError(error);
                                    EventBus.getDefault().post(event);
                                }
                        );
            }
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * A conversation id of zero or less, or a null message, returns silently. Success removes the
     * message from the held conversation in onMessageDeleted; failure posts an event with the
     * message but without the throwable.
     */
    public void deleteMessage(int conversationId, InboxMessage message) {
        if (contextRef.get() != null && userId > 0) {
            if (conversationId > 0 && message != null) {
                final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
                api.getApi().deleteMessage(message.getId(), baseRequest.toMap())
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                        .subscribe(() -> onMessageDeleted(conversationId, message),
                                error -> {
                                    final InboxDeleteMessageEvent event = new InboxDeleteMessageEvent();
                                    event.setStatus("failed");
                                    event.setConversationId(conversationId);
                                    event.setMessage(message);
                                    EventBus.getDefault().post(event);
                                });
            }
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Reports a flash message as read by its id; both outcomes post InboxSendReadFlashMessageEvent
     * with the message, and local state is not changed here.
     */
    public void sendReadFlashMessage(InboxMessage message) {
        if (contextRef.get() != null && userId > 0 && message != null) {
            final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
            api.getApi().sendReadFlashMessage(message.getId(), baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(() -> {
                                final InboxSendReadFlashMessageEvent event = new InboxSendReadFlashMessageEvent();
                                event.setStatus("success");
                                event.setMessage(message);
                                EventBus.getDefault().post(event);
                            },
                            error -> {
                                final InboxSendReadFlashMessageEvent event = new InboxSendReadFlashMessageEvent();
                                event.setStatus("failed");
                                event.setMessage(message);
                                EventBus.getDefault().post(event);
                            });
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Returns with no event when the conversation is not unread, which also keeps onStatusUpdated
     * from lowering unreadCount for a conversation that was not counted. Otherwise
     * markConversationReadRemotely runs on the caller's thread, since the Completable has no
     * scheduler.
     */
    public void markConversationRead(InboxConversation conversation) {
        if (contextRef.get() != null && userId > 0) {
            if (!ConversationUtils.isUnread(conversation))
                return;
            Completable.fromAction(() -> markConversationReadRemotely(conversation)).subscribe();
        } else
            EventBus.getDefault().post(new InboxNullEvent());
    }

    /**
     * No context or session check. The result is added to the list, counted if unread, cached and
     * handed to callback.onSuccess by onConversationLoaded; errors reach only callback.onError,
     * with no EventBus event.
     */
    public void loadConversation(int conversationId, ConversationCallback callback) {
        final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
        api.getApi().getConversation(conversationId, baseRequest.toMap())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                .subscribe(conversation -> onConversationLoaded(callback, conversation), callback::onError);
    }

    /**
     * Reports to both the callback and EventBus. A missing session or an inbox user id of zero or
     * less posts status "null" and then calls onError with an IllegalArgumentException; a request
     * error calls onError first and then posts status "failed".
     */
    public void loadConversationByInboxUserId(int inboxUserId, ConversationCallback callback) {
        if (contextRef.get() != null && userId > 0 && inboxUserId > 0) {
            final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
            api.getApi().getConversationByInboxUserId(inboxUserId, baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(conversation -> onConversationByUserLoaded(callback, inboxUserId, conversation),
                            error -> {
                                callback.onError(error);
                                InboxGetConversationEvent getConversationEvent = new InboxGetConversationEvent();
                                getConversationEvent.setStatus("failed");
                                getConversationEvent.setTargetInboxUserId(inboxUserId);
                                EventBus.getDefault().post(getConversationEvent);
                            });
        } else {
            InboxGetConversationEvent getConversationEvent = new InboxGetConversationEvent();
            getConversationEvent.setStatus("null");
            getConversationEvent.setTargetInboxUserId(inboxUserId);
            EventBus.getDefault().post(getConversationEvent);
            callback.onError(new IllegalArgumentException("Invalid inboxUserId or targetInboxUserId"));
        }
    }

    /**
     * Only requests built after this call carry the new token; a request already sent keeps the
     * old one.
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Parses and applies the seen-time payload on the io thread through
     * handleConversationSeenJson; a payload for a conversation not held changes nothing and posts
     * no event.
     */
    public void handleConversationSeen(String data) {
        Completable.fromAction(() -> handleConversationSeenJson(data)).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * synchronized only guards the lazy creation; the returned list is the live shared one, not a
     * copy, and callers read and change it without that lock.
     */
    public synchronized ArrayList<InboxConversation> getConversations() {
        if (conversations == null) {
            conversations = new ArrayList<>();
        }
        return conversations;
    }

    /**
     * The payload is parsed on the caller's thread, and a payload that parses to null is dropped
     * silently. A message for an unknown conversation gets an empty InboxConversation with id 0,
     * because Single.fromCallable may not emit null; handleNewMessage turns that placeholder back
     * into null.
     */
    public void handlePusherMessage(String data) {
        final InboxMessage inboxMessage = ConversationUtils.parseMessage(data);
        if (inboxMessage != null) {
            Single.fromCallable(
                    () -> getConversationForMessage(inboxMessage)
            ).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            conversation -> handleNewMessage(inboxMessage, conversation)
                    );
        }
    }

    public InboxUser getPrimaryUser(InboxConversation conversation) {
        return ConversationUtils.getPrimaryUser(conversation, userId);
    }

    /**
     * The payload must contain conversation_id and id; a missing key makes the value lookup throw
     * on the caller's thread. Removal and the deleted event happen on the io thread in
     * onMessageDeletedPusher.
     */
    public void handleMessageDeletedPayload(String data) {
        JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        if (json != null) {
            int conversationId = json.get("conversation_id").getAsInt();
            long messageId = json.get("id").getAsLong();
            Completable.fromAction(() -> onMessageDeletedPusher(conversationId, messageId))
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    public ArrayList<InboxUser> getUsers(InboxConversation conversation) {
        return ConversationUtils.getOtherUsers(conversation, userId);
    }

    /**
     * Mirrors blockUser. On success onUnblockUserSuccess puts the returned conversation back into
     * the list when its id is not 0; a failure posts the two user ids without the throwable, and a
     * missing session posts status "null".
     */
    public void unblockUser(int userId, int targetInboxUserId) {
        if (contextRef.get() != null && this.userId > 0) {
            final BaseRequest baseRequest = new BaseRequest(appId, this.userId, deviceId, locale, sessionToken);
            api.getApi().unblockUser(targetInboxUserId, baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(conversation ->
                                    onUnblockUserSuccess(userId, targetInboxUserId, conversation),
                            error -> {
                                final InboxUnblockUserEvent unblockUserEvent = new InboxUnblockUserEvent();
                                unblockUserEvent.setStatus("failed");
                                unblockUserEvent.setUserId(userId);
                                unblockUserEvent.setTargetInboxUserId(targetInboxUserId);
                                EventBus.getDefault().post(unblockUserEvent);
                            });
        } else {
            InboxBaseEvent unblockUserEvent = new InboxUnblockUserEvent();
            unblockUserEvent.setStatus("null");
            EventBus.getDefault().post(unblockUserEvent);
        }
    }

    /**
     * Distinct participant ids in order of first appearance; users with ids 5, 7, 5 give [5, 7].
     * An unknown conversation gives an empty list, which makes notifyConversationChanged skip the
     * profile request.
     */
    public ArrayList<Integer> getUserIds(int conversationId) {
        final ArrayList<Integer> result = new ArrayList<>();
        final InboxConversation conversation = findConversation(conversationId);
        if (conversation != null) {
            for (int i = 0; i < conversation.getUsers().size(); i++) {
                if (!result.contains(conversation.getUsers().get(i).getId()))
                    result.add(conversation.getUsers().get(i).getId());
            }
        }
        return result;
    }

    /**
     * The Completable has no scheduler, so updateViewedCount runs on the caller's thread; only its
     * network request is asynchronous. A null conversation or missing session posts
     * InboxNullEvent.
     */
    public void updateConversationViewed(InboxConversation inboxConversation) {
        if (contextRef.get() != null && userId > 0 && inboxConversation != null) {
            Completable.fromAction(() -> updateViewedCount(inboxConversation))
                    .subscribe();
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * For each seen time whose user id matches a participant from getUsers, finds the newest own
     * text message (type 0) sent at or before that participant's seen time and stores its id as
     * lastSeenMessageId. Own messages sent at t=100 and t=105 with a seen time of t=103 give the
     * t=100 message's id. Messages whose time does not parse to a positive value are skipped, and
     * when nothing matches, the previous lastSeenMessageId stays.
     */
    public void updateSeenTimes(InboxConversation inboxConversation) {
        if (inboxConversation != null
                && inboxConversation.getSeenTimes() != null
                && inboxConversation.getSeenTimes().size() > 0) {
            ArrayList<InboxUser> users = getUsers(inboxConversation);
            for (InboxSeenTime seenTime : inboxConversation.getSeenTimes()) {
                for (InboxUser inboxUser : users) {
                    if (seenTime.getUserId() == inboxUser.getId()) {
                        String seenAt = inboxConversation.getSeenAt(inboxUser);
                        // latest own message sent before the user's seen time
                        for (int i = inboxConversation.getMessages().size() - 1; i >= 0; i--) {
                            InboxMessage inboxMessage = inboxConversation.getMessages().get(i);
                            if (inboxMessage != null
                                    && inboxMessage.getSender() != null
                                    && inboxMessage.getSender().getId() == userId
                                    && inboxMessage.getType() == 0
                                    && DateUtils.parseToMillis(inboxMessage.getSentAt(), DateUtils.SERVER_PATTERN) > 0L
                                    && DateUtils.parseToMillis(inboxMessage.getSentAt(), DateUtils.SERVER_PATTERN) <= DateUtils.parseToMillis(seenAt, DateUtils.SERVER_PATTERN)
                            ) {
                                seenTime.setLastSeenMessageId(inboxMessage.getId());
                                break;
                            }
                        }
                        // A seen time is matched to at most one participant, so the user loop
                        // stops after the first id match whether or not a message was found.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes existing participant objects in place from newUsers with the same id, so
     * references held elsewhere see the new name, gender, age and activity time. Users only in
     * newUsers are not added unless the conversation had no user list at all, in which case it
     * takes newUsers whole. Null newUsers changes nothing.
     */
    private void mergeUsers(InboxConversation existingConversation, ArrayList<InboxUser> existingUsers, ArrayList<InboxUser> newUsers) {
        if (newUsers == null)
            return;

        if (existingUsers == null) {
            existingConversation.setUsers(newUsers);
            return;
        }

        for (int i = 0; i < existingUsers.size(); i++) {
            for (int j = 0; j < newUsers.size(); j++) {
                InboxUser existingUser = existingUsers.get(i);
                InboxUser newUser = newUsers.get(j);
                if (existingUser != null && newUser != null && existingUser.getId() == newUser.getId()) {
                    existingUser.setName(newUser.getName());
                    existingUser.setGender(newUser.getGender());
                    existingUser.setAge(newUser.getAge());
                    existingUser.setLastActiveAt(newUser.getLastActiveAt());

                    // The photo is taken from the new data only when the held user has neither a
                    // photo id nor a photo URL, so a photo already set is not replaced.
                    if (existingUser.getPhotoId() == 0 && TextUtils.isEmpty(existingUser.getPhotoUrl())) {
                        existingUser.setPhotoId(newUser.getPhotoId());
                        existingUser.setPhotoUrl(newUser.getPhotoUrl());
                    }
                }
            }
        }
    }

    /**
     * Applies fetched profiles to one held conversation: message senders are swapped for the
     * profile objects and participants get new name, photo and update time. The conversation is
     * then cached; if it was pending, the withheld InboxMessageCreatedEvent is posted once and the
     * id cleared, and finally a success event carries the conversation. An unknown conversation
     * posts a failed event with the users instead.
     */
    public void updateUserProfile(int conversationId, ArrayList<InboxUser> users, boolean forceUpdate) {
        final HashMap<String, InboxUser> usersById = new HashMap<>();
        // Locks the passed list while indexing it, which only guards against other code that also
        // locks it. When two profiles share an id, the first one is kept because of the
        // containsKey check.
        synchronized (users) {
            for (int i = 0; i < users.size(); i++) {
                InboxUser user = users.get(i);
                if (!usersById.containsKey(String.valueOf(user.getId()))) {
                    usersById.put(String.valueOf(user.getId()), user);
                }
            }
        }
        final InboxConversation conversation = findConversation(conversationId);
        if (conversation != null) {
            final ArrayList<InboxMessage> messages = conversation.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                InboxMessage message = messages.get(i);
                if (message != null && message.getSender() != null) {
                    InboxUser user = usersById.get(String.valueOf(message.getSender().getId()));
                    if (user != null) {
                        message.setSender(user);
                    }
                }
            }
            for (int i = 0; i < conversation.getUsers().size(); i++) {
                InboxUser user = conversation.getUsers().get(i);
                InboxUser updatedUser = usersById.get(String.valueOf(user.getId()));
                if (updatedUser != null) {
                    user.setName(updatedUser.getName());
                    user.setPhotoId(updatedUser.getPhotoId());
                    user.setId(updatedUser.getId());
                    user.setPhotoUrl(updatedUser.getPhotoUrl());
                    // updatedAt is stamped with the current epoch milliseconds each time a profile
                    // is applied to a participant.
                    user.setUpdatedAt(System.currentTimeMillis());
                    conversation.getUsers().set(i, user);
                    if (conversation.getMessages() != null) {
                        for (InboxMessage message : conversation.getMessages()) {
                            if (message.getSender() != null) {
                                InboxUser sender = usersById.get(String.valueOf(message.getSender().getId()));
                                if (sender != null) {
                                    message.getSender().setName(sender.getName());
                                    message.getSender().setPhotoId(sender.getPhotoId());
                                    message.getSender().setId(sender.getId());
                                    message.getSender().setPhotoUrl(sender.getPhotoUrl());
                                }
                            }
                        }
                    }
                    for (int j = 0; j < conversation.getUsers().size(); j++) {
                        InboxUser participant = conversation.getUsers().get(j);
                        InboxUser updatedParticipant = usersById.get(String.valueOf(participant.getId()));
                        if (updatedParticipant != null) {
                            participant.setName(updatedParticipant.getName());
                            participant.setPhotoId(updatedParticipant.getPhotoId());
                            participant.setId(updatedParticipant.getId());
                            participant.setPhotoUrl(updatedParticipant.getPhotoUrl());
                        }
                    }
                }
            }
            if (this.cache != null) {
                this.cache.updateConversation(conversation);
            }
            // postMessageCreated held back this event while the id was pending; it is posted here
            // with the caller's forceUpdate and the id cleared, so later creation events for the
            // conversation flow normally.
            if (pendingConversationIds.contains(conversationId)) {
                final InboxMessageCreatedEvent event = new InboxMessageCreatedEvent();
                event.setConversationId(conversationId);
                event.setForceUpdate(forceUpdate);
                EventBus.getDefault().post(event);
                // Boxing selects List.remove(Object); passing the int directly would remove by
                // index instead of by value.
                pendingConversationIds.remove(Integer.valueOf(conversationId));
            }
            final InboxUpdateProfileForConversationEvent event = new InboxUpdateProfileForConversationEvent();
            event.setStatus("success");
            event.setConversation(conversation);
            EventBus.getDefault().post(event);
        } else {
            final InboxUpdateProfileForConversationEvent event = new InboxUpdateProfileForConversationEvent();
            event.setStatus("failed");
            event.setUsers(users);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Same update as updateUserProfile across several conversations. Here a later profile with the
     * same id replaces an earlier one, ids not held are skipped, each found conversation is
     * cached, and the final event always reports success without saying which conversations
     * matched.
     */
    public void updateUserProfiles(ArrayList<Integer> conversationIds, ArrayList<InboxUser> users) {
        final HashMap<String, InboxUser> usersById = new HashMap<>();
        synchronized (users) {
            for (int i = 0; i < users.size(); i++) {
                InboxUser user = users.get(i);
                usersById.put(String.valueOf(user.getId()), user);
            }
        }
        // Locks the id list while iterating, which only helps against other code that locks the
        // same list.
        synchronized (conversationIds) {
            for (int i = 0; i < conversationIds.size(); i++) {
                final InboxConversation conversation = findConversation(conversationIds.get(i));
                if (conversation != null) {
                    final ArrayList<InboxMessage> messages = conversation.getMessages();
                    for (int j = 0; j < messages.size(); j++) {
                        InboxMessage message = messages.get(j);
                        if (message.getSender() != null) {
                            InboxUser user = usersById.get(String.valueOf(message.getSender().getId()));
                            if (user != null) {
                                message.setSender(user);
                            }
                        }
                    }
                    for (int j = 0; j < conversation.getUsers().size(); j++) {
                        InboxUser user = conversation.getUsers().get(j);
                        if (user != null) {
                            InboxUser updatedUser = usersById.get(String.valueOf(user.getId()));
                            if (updatedUser != null) {
                                user.setName(updatedUser.getName());
                                user.setPhotoId(updatedUser.getPhotoId());
                                user.setId(updatedUser.getId());
                                user.setPhotoUrl(updatedUser.getPhotoUrl());
                                user.setUpdatedAt(System.currentTimeMillis());
                                conversation.getUsers().set(j, user);
                                if (conversation.getMessages() != null) {
                                    for (InboxMessage message : conversation.getMessages()) {
                                        if (message.getSender() != null) {
                                            InboxUser sender = usersById.get(String.valueOf(message.getSender().getId()));
                                            if (sender != null) {
                                                message.getSender().setName(sender.getName());
                                                message.getSender().setPhotoId(sender.getPhotoId());
                                                message.getSender().setId(sender.getId());
                                                message.getSender().setPhotoUrl(sender.getPhotoUrl());
                                            }
                                        }
                                    }
                                }
                                for (int k = 0; k < conversation.getUsers().size(); k++) {
                                    InboxUser participant = conversation.getUsers().get(k);
                                    InboxUser updatedParticipant = usersById.get(String.valueOf(participant.getId()));
                                    if (updatedParticipant != null) {
                                        participant.setName(updatedParticipant.getName());
                                        participant.setPhotoId(updatedParticipant.getPhotoId());
                                        participant.setId(updatedParticipant.getId());
                                        participant.setPhotoUrl(updatedParticipant.getPhotoUrl());
                                    }
                                }
                            }
                        }
                    }
                    if (this.cache != null) {
                        this.cache.updateConversation(conversation);
                    }
                }
            }
        }
        final InboxBaseEvent event = new InboxUpdateProfileForConversationsEvent();
        event.setStatus("success");
        EventBus.getDefault().post(event);
    }

    /**
     * Returns the held conversation or an empty placeholder with id 0, because the caller wraps it
     * in Single.fromCallable, which cannot emit null.
     */
    private InboxConversation getConversationForMessage(InboxMessage inboxMessage) throws Exception {
        final InboxConversation conversation = findConversation(inboxMessage.getConversationId());
        return conversation == null ? new InboxConversation() : conversation;
    }

    /**
     * The cache is consulted only while the in-memory list is empty; once the list has entries, an
     * id missing from it returns null even if the cache holds it. getConversations never returns
     * null, so the first test comes down to the size check.
     */
    public InboxConversation findConversation(int conversationId) {
        if (getConversations() != null && getConversations().size() > 0) {
            return ConversationUtils.findById(conversationId, getConversations());
        } else if (cache != null) {
            return cache.findConversation(conversationId);
        }
        return null;
    }

    /**
     * Matches on an inbox user id, not a conversation id, and searches the in-memory list only,
     * never the cache.
     */
    public InboxConversation findConversationById(int targetInboxUserId) {
        return ConversationUtils.findByInboxUserId(targetInboxUserId, getConversations());
    }

    /**
     * Own participant object of the conversation, looked up with the session user id.
     */
    public InboxUser getOwnUser(InboxConversation conversation) {
        return ConversationUtils.getOwnUser(conversation, userId);
    }

    /**
     * Overwrites the local count with the server value, discarding any local increments or
     * decrements made since the last refresh.
     */
    private void onUnreadCountLoaded(GetUnreadConversationCountResponse response) throws Exception {
        unreadCount = response.getCount();
        EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
    }

    /**
     * An empty or null result posts a failed event although the request itself succeeded.
     * Otherwise the batch is merged, the list re-sorted, profiles requested for the loaded batch,
     * and only the conversations that merging produced or changed are cached, followed by a server
     * unread-count refresh.
     */
    private void onNewConversationsLoaded(ArrayList<InboxConversation> newLoadedConversations) throws Exception {
        if (!CollectionUtils.isEmpty(newLoadedConversations)) {
            ArrayList<InboxConversation> changedConversations = mergeConversations(newLoadedConversations);
            ConversationUtils.sortConversations(getConversations());
            notifyConversationsChanged(newLoadedConversations);
            if (!CollectionUtils.isEmpty(changedConversations)) {
                if (cache != null) {
                    cache.saveConversations(changedConversations);
                }
                refreshUnreadCount();
            }
            final InboxBaseEvent event = new InboxGetNewConversationsEvent();
            event.setStatus("success");
            EventBus.getDefault().post(event);
        } else {
            final InboxBaseEvent event = new InboxGetNewConversationsEvent();
            event.setStatus("failed");
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Same flow as onNewConversationsLoaded for the older page; an empty page posts a failed
     * InboxGetOlderConversationsEvent.
     */
    private void onOlderConversationsLoaded(ArrayList<InboxConversation> result) throws Exception {
        if (!CollectionUtils.isEmpty(result)) {
            final ArrayList<InboxConversation> changedConversations = mergeConversations(result);
            ConversationUtils.sortConversations(getConversations());
            notifyConversationsChanged(result);
            if (!CollectionUtils.isEmpty(changedConversations)) {
                if (this.cache != null) {
                    this.cache.saveConversations(changedConversations);
                }
                refreshUnreadCount();
            }
            final InboxBaseEvent event = new InboxGetOlderConversationsEvent();
            event.setStatus("success");
            EventBus.getDefault().post(event);
        } else {
            final InboxBaseEvent event = new InboxGetOlderConversationsEvent();
            event.setStatus("failed");
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Adds unknown conversations to the list and merges known ones into the held object, returning
     * what should be cached: the new objects and the held ones that absorbed data. contains
     * depends on InboxConversation.equals. A known conversation whose incoming copy has null
     * messages is left out, because copyConversation needs a message list. Sorting the list is
     * left to the callers.
     */
    private ArrayList<InboxConversation> mergeConversations(ArrayList<InboxConversation> newLoadedConversations) {
        ArrayList<InboxConversation> changedConversations = new ArrayList<>();
        if (newLoadedConversations == null || conversations == null)
            return changedConversations;

        for (final InboxConversation tempConversation : newLoadedConversations) {
            if (!conversations.contains(tempConversation)) {
                conversations.add(tempConversation);
                ConversationUtils.sortMessages(tempConversation.getMessages());
                changedConversations.add(tempConversation);
            } else {
                for (InboxConversation c : conversations) {
                    if (c.getId() == tempConversation.getId() && tempConversation.getMessages() != null) {
                        copyConversation(c, tempConversation);
                        ConversationUtils.sortMessages(c.getMessages());
                        changedConversations.add(c);
                        break;
                    }
                }
            }
        }
        return changedConversations;
    }

    private void onLeaveConversationSucceeded(InboxConversation conversation) throws Exception {
        postLeaveSuccess(conversation, 0, 0);
    }

    private void onLeaveFailed(int conversationId, Throwable error) throws Exception {
        postLeaveFailed(conversationId, 0, 0);
    }

    /**
     * Success path of fetchMessageConversation: merges the server's copy into the held
     * conversation, re-sorts its messages, recomputes seen message ids, caches it and requests
     * participant profiles. A conversation not held, or a placeholder with id 0, is ignored.
     */
    private void onConversationRefreshed(InboxConversation conversation) throws Exception {
        InboxConversation wrapperConversation = findConversation(conversation.getId());
        if (wrapperConversation != null && wrapperConversation.getId() != 0) {
            copyConversation(wrapperConversation, conversation);
            ConversationUtils.sortMessages(wrapperConversation.getMessages());
            updateSeenTimes(wrapperConversation);
            if (this.cache != null) {
                this.cache.saveConversation(wrapperConversation);
            }
            notifyConversationUpdated(wrapperConversation.getId(), false);
        }
    }

    /**
     * Replaces the held messages with the fetched page: the list is cleared first, so older pages
     * loaded before are dropped, then each filtered message gets the held sender object and is
     * inserted by id. Seen times from the response replace the held ones. The success event is
     * posted even when nothing was fetched, with hasMoreMessages false, and hasMoreMessages may
     * start loading another page.
     */
    private void onLatestMessagesLoaded(int conversationId, GetMessagesResponse response) throws Exception {
        final ArrayList<InboxMessage> fetchedMessages = response.getMessages();
        InboxConversation conversation = findConversation(conversationId);
        boolean hasMoreMessages = false;
        if (conversation != null && fetchedMessages != null && fetchedMessages.size() > 0) {
            // With the list empty, the first insertMessage appends and later ones are placed by
            // id, so the result does not depend on the order the server sent.
            conversation.getMessages().clear();
            final ArrayList<InboxMessage> filteredMessages = filterMessages(fetchedMessages);
            final InboxUser user = getOwnUser(conversation);
            final ArrayList<InboxUser> users = getUsers(conversation);
            for (InboxMessage m : filteredMessages) {
                if (m != null) {
                    assignSenderUser(user, users, m);
                    insertMessage(conversation, m);
                }
            }
            ConversationUtils.sortMessages(conversation.getMessages());
            conversation.setSeenTimes(response.getSeenTimes());
            updateSeenTimes(conversation);
            if (this.cache != null) {
                this.cache.saveConversation(conversation);
            }
            hasMoreMessages = hasMoreMessages(conversationId, filteredMessages, fetchedMessages, 0);
        }
        final InboxGetLatestMessageEvent getLatestMessageEvent = new InboxGetLatestMessageEvent();
        getLatestMessageEvent.setStatus("success");
        getLatestMessageEvent.setHasMoreMessages(hasMoreMessages);
        getLatestMessageEvent.setConversationId(conversationId);
        EventBus.getDefault().post(getLatestMessageEvent);
    }

    /**
     * Like onLatestMessagesLoaded but keeps the held messages and inserts the page among them;
     * loadedCount is how many messages earlier pages added, so hasMoreMessages can keep a running
     * total. The event carries the filtered page, or null when nothing was fetched or the
     * conversation is not held.
     */
    private void onMoreMessagesLoaded(int conversationId, int loadedCount, GetMessagesResponse response) throws Exception {
        final ArrayList<InboxMessage> fetchedMessages = response.getMessages();
        final InboxConversation conversation = findConversation(conversationId);
        boolean hasMoreMessages = false;
        ArrayList<InboxMessage> filteredMessages = null;
        if (conversation != null && conversation.getId() != 0 && fetchedMessages != null && fetchedMessages.size() > 0) {
            filteredMessages = filterMessages(fetchedMessages);
            final InboxUser user = getOwnUser(conversation);
            final ArrayList<InboxUser> users = getUsers(conversation);
            for (InboxMessage m : filteredMessages) {
                if (m != null) {
                    assignSenderUser(user, users, m);
                    insertMessage(conversation, m);
                }
            }
            ConversationUtils.sortMessages(conversation.getMessages());
            conversation.setSeenTimes(response.getSeenTimes());
            updateSeenTimes(conversation);
            if (this.cache != null) {
                this.cache.saveConversation(conversation);
            }
            hasMoreMessages = hasMoreMessages(conversationId, filteredMessages, fetchedMessages, loadedCount);
        }
        final InboxGetMoreMessageEvent getMoreMessageEvent = new InboxGetMoreMessageEvent();
        getMoreMessageEvent.setStatus("success");
        getMoreMessageEvent.setMessages(filteredMessages);
        getMoreMessageEvent.setHasMoreMessages(hasMoreMessages);
        getMoreMessageEvent.setConversationId(conversationId);
        EventBus.getDefault().post(getMoreMessageEvent);
    }

    /**
     * retryCount counts retries already made: the first fetch passes 0, so a conversation is
     * requested up to four times (counts 0 through 3) before a failed NewConversationEvent is
     * posted.
     */
    private void onConversationFetchFailed(int retryCount, int conversationId, boolean forceUpdate, Throwable throwable) throws Exception {
        if (retryCount < 3) {
            fetchConversation(conversationId, forceUpdate, retryCount + 1);
        } else {
            final InboxBaseEvent event = new NewConversationEvent(conversationId);
            event.setStatus("failed");
            EventBus.getDefault().post(event);
        }
    }

    /**
     * A conversation not yet held is put at the front of the list and its id stays pending until
     * updateUserProfile handles it; notifyConversationUpdated asks the listener for profiles. A
     * held conversation absorbs the fetched data, loses its pending id and gets its creation event
     * here. Both branches re-sort the list and post a successful NewConversationEvent.
     */
    private void onConversationFetched(int conversationId, boolean forceUpdate, InboxConversation fetchedConversation) throws Exception {
        if (fetchedConversation != null) {
            ConversationUtils.sortMessages(fetchedConversation.getMessages());
            InboxConversation wrapperConversation = findConversation(conversationId);
            // A placeholder with id 0 counts as not held.
            if (wrapperConversation == null || wrapperConversation.getId() == 0) {
                getConversations().add(0, fetchedConversation);
                notifyConversationUpdated(fetchedConversation.getId(), forceUpdate);
                if (ConversationUtils.isUnread(fetchedConversation)) {
                    unreadCount++;
                    EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
                }
                if (this.cache != null) {
                    this.cache.saveConversation(fetchedConversation);
                }
            } else {
                // The count rises only when the held copy was not unread and the fetched copy is:
                // held read and fetched unread adds 1, held already unread adds nothing.
                boolean updateUnread = true;
                if (ConversationUtils.isUnread(wrapperConversation))
                    updateUnread = false;
                copyConversation(wrapperConversation, fetchedConversation);
                ConversationUtils.sortMessages(wrapperConversation.getMessages());
                if (updateUnread && ConversationUtils.isUnread(fetchedConversation)) {
                    unreadCount++;
                    EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
                }
                if (this.cache != null) {
                    this.cache.saveConversation(wrapperConversation);
                }
                pendingConversationIds.remove(Integer.valueOf(wrapperConversation.getId()));
                postMessageCreated(conversationId, forceUpdate);
            }

            ConversationUtils.sortConversations(getConversations());
            final InboxBaseEvent event = new NewConversationEvent(conversationId);
            event.setStatus("success");
            EventBus.getDefault().post(event);
        }
    }

    /**
     * removeConversation runs on the io thread, so the success event here may be posted before the
     * delete event from removeConversationLocally.
     */
    private void onBlockUserSuccess(int userId, int targetInboxUserId, InboxConversation inboxConversation) throws Exception {
        removeConversation(inboxConversation.getId());
        final InboxBlockUserEvent blockUserEvent = new InboxBlockUserEvent();
        blockUserEvent.setStatus("success");
        blockUserEvent.setUserId(userId);
        blockUserEvent.setTargetInboxUserId(targetInboxUserId);
        EventBus.getDefault().post(blockUserEvent);
    }

    /**
     * A returned conversation with id 0 is treated as none: nothing is added or cached and no
     * unread refresh happens, but the success event is still posted.
     */
    private void onUnblockUserSuccess(int userId, int targetInboxUserId, InboxConversation inboxConversation) throws Exception {
        if (inboxConversation.getId() != 0) {
            if (!getConversations().contains(inboxConversation)) {
                getConversations().add(inboxConversation);
                ConversationUtils.sortMessages(inboxConversation.getMessages());
            }
            notifyConversationUpdated(inboxConversation.getId(), false);
            if (this.cache != null) {
                this.cache.saveConversation(inboxConversation);
            }
            ConversationUtils.sortConversations(getConversations());
            refreshUnreadCount();
        }
        final InboxUnblockUserEvent unblockUserEvent = new InboxUnblockUserEvent();
        unblockUserEvent.setStatus("success");
        unblockUserEvent.setUserId(userId);
        unblockUserEvent.setTargetInboxUserId(targetInboxUserId);
        EventBus.getDefault().post(unblockUserEvent);
    }

    /**
     * result is the string from the upload helper; "successful" starts the broadcast and posts
     * success, "error" posts failure, both compared without case. Any other string posts nothing.
     */
    private void onVideoUploadResult(int conversationId, boolean forcePostSucceed, InboxMessage inboxMessageCreateResult, String result) throws Exception {
        if (result.equalsIgnoreCase("successful")) {
            broadcastUploadedMessage(conversationId, forcePostSucceed, inboxMessageCreateResult);
            final InboxUploadVideoEvent event = new InboxUploadVideoEvent();
            event.setStatus("success");
            event.setConversationId(conversationId);
            event.setMessage(inboxMessageCreateResult);
            EventBus.getDefault().post(event);
        } else if (result.equalsIgnoreCase("error")) {
            final InboxUploadVideoEvent event = new InboxUploadVideoEvent();
            event.setStatus("failed");
            event.setConversationId(conversationId);
            event.setMessage(inboxMessageCreateResult);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Upload exceptions are routed here as the string "error", so photos report failure through
     * this method rather than a separate handler.
     */
    private void onPhotoUploadResult(int conversationId, boolean forcePostSucceed, InboxMessage inboxMessageCreateResult, String result) throws Exception {
        if (result.equalsIgnoreCase("successful")) {
            broadcastUploadedMessage(conversationId, forcePostSucceed, inboxMessageCreateResult);
            final InboxUploadPhotosEvent event = new InboxUploadPhotosEvent();
            event.setStatus("success");
            event.setConversationId(conversationId);
            event.setMessage(inboxMessageCreateResult);
            EventBus.getDefault().post(event);
        } else if (result.equalsIgnoreCase("error")) {
            final InboxUploadPhotosEvent event = new InboxUploadPhotosEvent();
            event.setStatus("failed");
            event.setConversationId(conversationId);
            event.setMessage(inboxMessageCreateResult);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Audio counterpart of onVideoUploadResult; the broadcast is only scheduled on the io thread
     * before the success event, so it may still be running when subscribers see success.
     */
    private void onAudioUploadResult(int conversationId, boolean forcePostSucceed, InboxMessage inboxMessageCreateResult, String result) throws Exception {
        if (result.equalsIgnoreCase("successful")) {
            broadcastUploadedMessage(conversationId, forcePostSucceed, inboxMessageCreateResult);
            final InboxUploadAudioEvent event = new InboxUploadAudioEvent();
            event.setStatus("success");
            event.setConversationId(conversationId);
            event.setMessage(inboxMessageCreateResult);
            EventBus.getDefault().post(event);
        } else if (result.equalsIgnoreCase("error")) {
            final InboxUploadAudioEvent event = new InboxUploadAudioEvent();
            event.setStatus("failed");
            event.setConversationId(conversationId);
            event.setMessage(inboxMessageCreateResult);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Only messages sent through sendMessage pass forcePostSucceed true, and their conversation id
     * came from the server response. After a successful broadcast that conversation is marked
     * pending and fetched by the message's conversation id; a conversation already pending is not
     * fetched twice.
     */
    private void onBroadcastComplete(boolean forcePostSucceed, int conversationId, InboxMessage message) throws Exception {
        if (forcePostSucceed && !pendingConversationIds.contains(conversationId)) {
            pendingConversationIds.add(conversationId);
            fetchConversation(message.getConversationId(), false, 0);
        }
    }

    /**
     * Retries the broadcast with the next count up to three more times, then stops without any
     * event.
     */
    private void onBroadcastFailed(int retryCount, int conversationId, InboxMessage message, boolean forcePostSucceed, Throwable throwable) throws Exception {
        if (retryCount < 3) {
            broadcastMessage(conversationId, message, forcePostSucceed, retryCount + 1);
        }
    }

    /**
     * A deletion pushed by the server: the message leaves the conversation held, as in
     * removeMessage, and the app hears of it.
     */
    private void onMessageDeletedPusher(int conversationId, long messageId) {
        // findConversation may return null; removeMessage ignores null, and the deleted event is
        // posted either way.
        removeMessage(findConversation(conversationId), messageId);
        final InboxMessageDeletedEvent event = new InboxMessageDeletedEvent();
        event.setConversationId(conversationId);
        event.setMessageId(messageId);
        EventBus.getDefault().post(event);
    }

    private void onDeleteConversationSucceeded(int conversationId) throws Exception {
        removeConversation(conversationId);
    }

    /**
     * Lowers unreadCount by one for each successful status update; markConversationRead sends the
     * update only for conversations that were unread. The held copy, if any, is set read with zero
     * new messages and cached before the events are posted.
     */
    private void onStatusUpdated(InboxConversation conversation) throws Exception {
        unreadCount -= 1;
        int conversationId = conversation.getId();
        InboxConversation wrapperConversation = findConversation(conversationId);
        if (wrapperConversation != null) {
            wrapperConversation.setStatus("read");
            wrapperConversation.setNewMessageCount(0);
            if (this.cache != null) {
                this.cache.saveConversation(wrapperConversation);
            }
        }
        EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());

        final InboxUpdateConversationStatusEvent event = new InboxUpdateConversationStatusEvent();
        event.setStatus("success");
        event.setConversationId(conversationId);
        EventBus.getDefault().post(event);
    }

    /**
     * On success copies the server id and conversation id into the local message, then uploads
     * media or broadcasts. Media is checked in the order photo, video, audio; uploads use the
     * local message, which holds the file paths, while a text message broadcasts the response
     * copy. An unsuccessful response without an error body posts no event.
     */
    private void onSendMessageResponse(InboxMessage message, String userName, Response<InboxMessage> response) throws Exception {
        final InboxMessage responseMessage = response.body();
        if (response.isSuccessful() && responseMessage != null) {
            message.setId(responseMessage.getId());
            message.setConversationId(responseMessage.getConversationId());

            final int conversationId = responseMessage.getConversationId();
            final InboxConversation conversation = findConversation(conversationId);
            InboxUser user = getOwnUser(conversation);
            if (user == null) {
                user = new InboxUser();
                user.setName(userName);
            }
            // The response copy, not the local message, receives the own participant, or a new
            // user carrying only userName when the conversation is not held.
            responseMessage.setSender(user);

            if (!TextUtils.isEmpty(message.getPhotoPath())) {
                uploadPhoto(conversationId, message, true);
            } else if (!TextUtils.isEmpty(message.getVideoPath())) {
                uploadVideo(conversationId, message, true);
            } else if (!TextUtils.isEmpty(message.getAudioPath())) {
                uploadAudio(conversationId, message, true);
            } else {
                // Text messages broadcast the server's copy with forcePostSucceed true, so
                // onBroadcastComplete then fetches the conversation.
                broadcastMessage(conversationId, responseMessage, true, 0);
            }

            // When the conversation is not held yet, this step is skipped and the conversation
            // arrives through the fetch that follows the broadcast.
            if (conversation != null) {
                conversation.setLastMessageAt(responseMessage.getSentAt());
                if (this.cache != null) {
                    this.cache.saveConversation(conversation);
                }
            }

            final InboxSendMessageEvent event = new InboxSendMessageEvent();
            event.setSentToUser(true);
            event.setStatus("success");
            event.setConversationId(conversationId);
            EventBus.getDefault().post(event);
        } else {
            if (response.errorBody() != null) {
                final ErrorInfo error = parseErrorBody(response.errorBody());
                final InboxSendMessageEvent sendMessageEvent = new InboxSendMessageEvent();
                sendMessageEvent.setStatus("failed");
                sendMessageEvent.setSentToUser(true);
                sendMessageEvent.setError(new Throwable(error.message));
                sendMessageEvent.setErrorType(error.type);
                EventBus.getDefault().post(sendMessageEvent);
            }
        }
    }

    /**
     * Defaults are empty strings, so the failed event gets "" for a key the error body lacks or
     * when parsing fails.
     */
    private static class ErrorInfo {
        private String message = "";
        private String type = "";
    }

    /**
     * string() reads the body once. A body of {"error":"x"} yields message x and type "", and any
     * parse error is printed and the defaults returned instead of being thrown.
     */
    private static ErrorInfo parseErrorBody(ResponseBody errorBody) {
        final ErrorInfo errorInfo = new ErrorInfo();
        try {
            final JsonObject json = JsonParser.parseString(errorBody.string()).getAsJsonObject();
            if (json != null && json.has("error_type")) {
                errorInfo.type = json.get("error_type").getAsString();
            }
            if (json != null && json.has("error")) {
                errorInfo.message = json.get("error").getAsString();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return errorInfo;
    }

    /**
     * Success is judged by a non-null body, not by response.isSuccessful. The local message takes
     * the server id, send time and status before it is uploaded or broadcast with forcePostSucceed
     * false, so no conversation fetch follows. The conversation's last message time is updated and
     * cached, the list re-sorted and a creation event posted unless the conversation is pending.
     */
    private void onMessageSent(InboxMessage inboxMessage, InboxConversation inboxConversation, Response<InboxMessage> response) throws Exception {
        if (response.body() != null) {
            final InboxMessage responseMessage = response.body();
            inboxMessage.setId(responseMessage.getId());
            inboxMessage.setSentAt(responseMessage.getSentAt());
            inboxMessage.setStatus(responseMessage.getStatus());

            if (!TextUtils.isEmpty(inboxMessage.getPhotoPath())) {
                uploadPhoto(inboxConversation.getId(), inboxMessage, false);
            } else if (!TextUtils.isEmpty(inboxMessage.getVideoPath())) {
                uploadVideo(inboxConversation.getId(), inboxMessage, false);
            } else if (!TextUtils.isEmpty(inboxMessage.getAudioPath())) {
                uploadAudio(inboxConversation.getId(), inboxMessage, false);
            } else {
                broadcastMessage(inboxConversation.getId(), inboxMessage, false, 0);
            }

            inboxConversation.setLastMessageAt(responseMessage.getSentAt());
            if (this.cache != null) {
                this.cache.saveConversation(inboxConversation);
            }
            ConversationUtils.sortConversations(getConversations());
            postMessageCreated(inboxConversation.getId(), false);

            final InboxSendMessageEvent event = new InboxSendMessageEvent();
            event.setStatus("success");
            event.setConversationId(inboxConversation.getId());
            EventBus.getDefault().post(event);
        } else {
            if (response.errorBody() != null) {
                // The local message is removed by the id it had before sending, since no server id
                // was received.
                removeMessage(inboxConversation, inboxMessage.getId());
                final ErrorInfo error = parseErrorBody(response.errorBody());
                final InboxSendMessageEvent event = new InboxSendMessageEvent();
                event.setStatus("failed");
                event.setConversationId(inboxConversation.getId());
                event.setError(new Throwable(error.message));
                event.setErrorType(error.type);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * A message with a sender is a chat message and goes to handleReceivedMessage; one without a
     * sender is treated as a conversation event and goes to handleMessageEvent. The sender is
     * replaced by the held participant with the same id so both share one object; the loop does
     * not break, so with duplicate ids the last match wins.
     */
    private void handleNewMessage(InboxMessage newMessage, InboxConversation conversation) throws Exception {
        ArrayList<InboxUser> users = null;
        // a conversation without id is only a placeholder for an unknown conversation
        if (conversation != null && conversation.getId() == 0) {
            conversation = null;
        }
        if (newMessage.getSender() != null) {
            if (conversation != null) {
                users = conversation.getUsers();
            }
            if (users != null) {
                for (InboxUser u : users) {
                    if (u != null && u.getId() == newMessage.getSender().getId()) {
                        newMessage.setSender(u);
                    }
                }
            }
            handleReceivedMessage(newMessage, conversation);
        } else
            handleMessageEvent(newMessage, conversation);
    }

    /**
     * Adds the conversation at the front unless the list already contains an equal one, requests
     * profiles, counts it as unread when it is, caches it and re-sorts before the callback. The
     * count is raised whenever the loaded copy is unread, whether or not it was already held.
     */
    private void onConversationLoaded(ConversationCallback callback, InboxConversation conversation) throws Exception {
        ConversationUtils.sortMessages(conversation.getMessages());
        if (!getConversations().contains(conversation))
            getConversations().add(0, conversation);
        notifyConversationUpdated(conversation.getId(), false);
        if (ConversationUtils.isUnread(conversation)) {
            unreadCount++;
            EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
        }
        if (this.cache != null)
            this.cache.saveConversation(conversation);
        ConversationUtils.sortConversations(getConversations());
        callback.onSuccess(conversation);
    }

    /**
     * Same steps as onConversationLoaded, followed by a successful InboxGetConversationEvent
     * carrying the conversation and the target inbox user id; the callback runs before the event.
     */
    private void onConversationByUserLoaded(ConversationCallback callback, int targetInboxUserId, InboxConversation conversation) throws Exception {
        ConversationUtils.sortMessages(conversation.getMessages());
        if (!getConversations().contains(conversation))
            getConversations().add(0, conversation);
        notifyConversationUpdated(conversation.getId(), false);
        if (ConversationUtils.isUnread(conversation)) {
            unreadCount++;
            EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
        }
        if (this.cache != null) {
            this.cache.saveConversation(conversation);
        }
        ConversationUtils.sortConversations(getConversations());
        callback.onSuccess(conversation);

        final InboxGetConversationEvent getConversationEvent = new InboxGetConversationEvent();
        getConversationEvent.setStatus("success");
        getConversationEvent.setTargetInboxUserId(targetInboxUserId);
        getConversationEvent.setConversation(conversation);
        EventBus.getDefault().post(getConversationEvent);
    }

    /**
     * Second half of initialize. An empty cache starts with the older-conversations request, which
     * with an empty list carries no cursor; otherwise only conversations newer than the held ones
     * are requested, since loadNewConversations needs a non-empty list.
     */
    private void onLocalConversationsLoaded(List<InboxConversation> result) throws Exception {
        setLocalConversations(result);
        refreshUnreadCount();
        EventBus.getDefault().post(new InboxLocalConversationsLoaded());
        if (CollectionUtils.isEmpty(getConversations())) {
            loadOlderConversations();
        } else {
            loadNewConversations();
        }
    }

    /**
     * Removes the message from the held conversation when found and reports success with the
     * original message object.
     */
    private void onMessageDeleted(int conversationId, InboxMessage m) throws Exception {
        removeMessage(findConversation(conversationId), m.getId());
        final InboxDeleteMessageEvent event = new InboxDeleteMessageEvent();
        event.setStatus("success");
        event.setConversationId(conversationId);
        event.setMessage(m);
        EventBus.getDefault().post(event);
    }

    /**
     * An unknown id still deletes from the cache and posts a success event carrying a null
     * conversation. The unread count is refreshed from the server rather than adjusted locally.
     */
    private void removeConversationLocally(int conversationId) throws Exception {
        final InboxConversation conversation = findConversation(conversationId);
        getConversations().remove(conversation);
        refreshUnreadCount();
        if (this.cache != null) {
            this.cache.deleteConversation(conversationId);
        }

        final InboxDeleteConversationEvent event = new InboxDeleteConversationEvent();
        event.setStatus("success");
        event.setConversationId(conversationId);
        event.setConversation(conversation);
        EventBus.getDefault().post(event);
    }

    /**
     * Sends the id of the last held message with the delete request and removes the conversation
     * locally on success. A conversation without messages is only removed locally; an unknown id
     * does nothing and posts no event.
     */
    private void deleteConversationData(int conversationId) throws Exception {
        final InboxConversation conversation = findConversation(conversationId);
        if (conversation != null) {
            if (conversation.getMessages().size() > 0) {
                long messageId = conversation.getMessages().get(conversation.getMessages().size() - 1).getId();
                final DeleteMessages request = new DeleteMessages(appId, userId, deviceId, locale, sessionToken);
                request.setLastMessageId(String.valueOf(messageId));

                api.getApi().deleteMessages(conversationId, request.toMap())
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                        .subscribe(() -> this.onDeleteConversationSucceeded(conversationId),
                                error -> {
                                    final InboxDeleteConversationEvent event = new InboxDeleteConversationEvent();
                                    event.setStatus("failed");
                                    event.setConversationId(conversationId);
                                    event.setError(error);
                                    EventBus.getDefault().post(event);
                                }
                        );
            } else
                removeConversation(conversationId);
        }
    }

    /**
     * For a message from someone else, that sender's seen time moves to the message's send time,
     * seen message ids are recomputed and lastMessageAt advances; own messages skip this. A
     * message that insertMessage actually adds raises newMessageCount, and if it is from someone
     * else it turns a read conversation unread and raises unreadCount.
     */
    private void handleReceivedMessage(InboxMessage newMessage, InboxConversation conversation) {
        if (contextRef.get() != null && userId > 0) {
            if (conversation != null) {
                boolean updateUnread = true;
                if (newMessage != null && newMessage.getSender() != null && newMessage.getSender().getId() == userId) {
                    updateUnread = false;
                }

                if (updateUnread) {
                    // An existing list gets only the sender's entry updated; when the sender has
                    // no entry, nothing is added. Only a missing list is replaced by a new one
                    // holding the sender alone.
                    ArrayList<InboxSeenTime> times = conversation.getSeenTimes();
                    if (times != null) {
                        for (int i = 0; i < times.size(); i++) {
                            if (times.get(i).getUserId() == newMessage.getSender().getId()) {
                                times.get(i).setSeenAt(newMessage.getSentAt());
                                break;
                            }
                        }
                    } else {
                        times = new ArrayList<>();
                        InboxSeenTime seenTime = new InboxSeenTime();
                        seenTime.setUserId(newMessage.getSender().getId());
                        seenTime.setSeenAt(newMessage.getSentAt());
                        times.add(seenTime);
                    }

                    conversation.setSeenTimes(times);
                    updateSeenTimes(conversation);

                    conversation.setLastMessageAt(newMessage.getSentAt());
                }
                // -1 means the message was already held or matched a pending own copy, so the
                // counts stay unchanged.
                if (insertMessage(conversation, newMessage) != -1) {
                    conversation.setNewMessageCount(conversation.getNewMessageCount() + 1);
                    if (updateUnread && !ConversationUtils.isUnread(conversation)) {
                        conversation.setStatus("unread");
                        unreadCount++;
                        EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
                    }
                }
                if (this.cache != null) {
                    this.cache.saveConversation(conversation);
                }
                ConversationUtils.sortConversations(getConversations());
                postMessageCreated(newMessage.getConversationId(), false);
            } else {
                int conversationId = newMessage.getConversationId();
                // Only the first message for an unknown id starts a fetch; later ones are not
                // handled while the id is pending.
                if (!pendingConversationIds.contains(conversationId)) {
                    pendingConversationIds.add(conversationId);
                    fetchConversation(newMessage.getConversationId(), false, 0);
                }
            }
        } else
            EventBus.getDefault().post(new InboxNullEvent());
    }

    /**
     * Handles a message without a sender as a change to the conversation. For text such as X named
     * the conversation: "Trip", the part after the last marker is taken and the text between its
     * first quote and its final character gives the title Trip. A conversation whose status is
     * "left" is not made unread. Text containing JUST_LEFT_CONVERSATION in any case triggers a
     * refetch, and the creation event is posted with forceUpdate true.
     */
    private void handleMessageEvent(InboxMessage newMessage, InboxConversation conversation) {
        if (conversation != null) {
            if (newMessage.getText() != null) {
                int startAt = newMessage.getText().lastIndexOf(" named the conversation: ");
                // startAt > 0 also rejects text that begins with the marker.
                if (startAt > 0) {
                    String title = newMessage.getText().substring(startAt);
                    int firstQuote = title.indexOf('"');
                    // The final character is dropped as the closing quote.
                    title = title.substring(firstQuote + 1, title.length() - 1);
                    conversation.setTitle(title);
                }
            }

            conversation.setLastMessageAt(newMessage.getSentAt());

            if (insertMessage(conversation, newMessage) != -1)
                conversation.setNewMessageCount(conversation.getNewMessageCount() + 1);
            if (!"left".equalsIgnoreCase(conversation.getStatus())) {
                if (!ConversationUtils.isUnread(conversation)) {
                    conversation.setStatus("unread");
                    unreadCount++;
                    EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
                }
            }
            if (this.cache != null) {
                this.cache.saveConversation(conversation);
            }
            ConversationUtils.sortConversations(getConversations());
            if (!TextUtils.isEmpty(newMessage.getText())
                    && newMessage.getText().toLowerCase().contains("JUST_LEFT_CONVERSATION".toLowerCase())) {
                fetchMessageConversation(newMessage, userId, 0);
            }

            postMessageCreated(newMessage.getConversationId(), true);
        } else {
            // An unknown conversation is fetched once per id with forceUpdate true, and its
            // creation event waits until the pending id is cleared.
            int conversationId = newMessage.getConversationId();
            if (!pendingConversationIds.contains(conversationId)) {
                pendingConversationIds.add(conversationId);
                fetchConversation(newMessage.getConversationId(), true, 0);
            }
        }
    }

    /**
     * Needs a non-empty list, since the cursor comes from its first conversation; an empty list
     * posts a failed InboxGetNewConversationsEvent instead. Results go through
     * onNewConversationsLoaded.
     */
    public void loadNewConversations() {
        if (contextRef.get() != null && userId > 0 && !CollectionUtils.isEmpty(getConversations())) {
            Flowable.fromCallable(
                    this::buildNewConversationsRequest
            ).flatMap(this::fetchNewConversations
            ).subscribeOn(Schedulers.io()
            ).observeOn(Schedulers.computation()
            ).as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND)
            ).subscribe(
                    this::onNewConversationsLoaded,
                    error -> {
                        final InboxBaseEvent baseEvent = new InboxGetNewConversationsEvent();
                        baseEvent.setStatus("failed");
                        baseEvent.setError(error);
                        EventBus.getDefault().post(baseEvent);
                    }
            );
        } else {
            final InboxBaseEvent baseEvent = new InboxGetNewConversationsEvent();
            baseEvent.setStatus("failed");
            EventBus.getDefault().post(baseEvent);
        }
    }


    /**
     * Uses the id of the last message of the first conversation in the list as lastMessageId; if
     * that conversation has no messages the request carries no cursor. Runs on the io thread
     * inside fromCallable.
     */
    private GetNewConversations buildNewConversationsRequest() throws Exception {
        GetNewConversations getNewConversations = new GetNewConversations(appId, userId, deviceId, locale, sessionToken);
        if (getConversations().get(0).getMessages() != null && getConversations().get(0).getMessages().size() > 0) {
            getNewConversations.setLastMessageId(String.valueOf(getConversations().get(0).getMessages().get(getConversations().get(0).getMessages().size() - 1).getId()));
        }
        return getNewConversations;
    }

    private Publisher<ArrayList<InboxConversation>> fetchNewConversations(GetNewConversations getNewConversations) throws Exception {
        return api.getApi().getNewConversations(getNewConversations.toMap());
    }

    /**
     * The cursor is the lastMessageAt of the last conversation in the list that has one; an empty
     * list, or no conversation with a time, sends the request without a cursor.
     */
    private GetOlderConversations buildOlderConversationsRequest() throws Exception {
        final GetOlderConversations getOlderConversations = new GetOlderConversations(appId, userId, deviceId, locale, sessionToken);
        if (!CollectionUtils.isEmpty(getConversations())) {
            InboxConversation c = findLastNamedConversation(getConversations());
            if (c != null) {
                getOlderConversations.setLastMessageAt(c.getLastMessageAt());
            }
        }
        return getOlderConversations;
    }

    private Publisher<ArrayList<InboxConversation>> fetchOlderConversations(GetOlderConversations getOlderConversations) throws Exception {
        return api.getApi().getOlderConversations(getOlderConversations.toMap());
    }

    /**
     * Scans from the end, so with times on the conversations at indexes 0 and 1 but not 2, index 1
     * is returned; it tests lastMessageAt only.
     */
    private InboxConversation findLastNamedConversation(ArrayList<InboxConversation> conversations) {
        for (int i = conversations.size() - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(conversations.get(i).getLastMessageAt()))
                return conversations.get(i);
        }
        return null;
    }

    /**
     * Asks the server to broadcast a stored message by id, passing the request object itself as
     * the body. Completion goes to onBroadcastComplete and errors to onBroadcastFailed with the
     * same retry count; a null message returns silently.
     */
    private void broadcastMessage(int conversationId, InboxMessage newMessage, boolean forcePostSucceed, int retryCount) {
        if (contextRef.get() != null && userId > 0) {
            if (newMessage == null)
                return;
            final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
            api.getApi().requestBroadcastNewMessage(newMessage.getId(), baseRequest)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND)).subscribe(
                            () -> onBroadcastComplete(forcePostSucceed, conversationId, newMessage),
                            throwable -> onBroadcastFailed(retryCount, conversationId, newMessage, forcePostSucceed, throwable)
                    );
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Reads and uploads the file on the io thread; any exception from uploadVideoFile posts a
     * failed InboxUploadVideoEvent directly, and a string result is judged in onVideoUploadResult.
     */
    private void uploadVideo(int conversationId, InboxMessage message, boolean forcePostSucceed) {
        if (contextRef.get() != null && userId > 0) {
            Single.fromCallable(() -> uploadVideoFile(conversationId, message))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            s -> onVideoUploadResult(conversationId, forcePostSucceed, message, s),
                            throwable -> {
                                final InboxUploadVideoEvent event = new InboxUploadVideoEvent();
                                event.setStatus("failed");
                                event.setConversationId(conversationId);
                                event.setMessage(message);
                                EventBus.getDefault().post(event);
                            }
                    );
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Unlike video and audio, an upload exception is turned into the result "error" and handled by
     * onPhotoUploadResult.
     */
    private void uploadPhoto(int conversationId, InboxMessage message, boolean forcePostSucceed) {
        if (contextRef.get() != null && userId > 0) {
            Single.fromCallable(() -> uploadPhotoFile(message, conversationId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            s -> onPhotoUploadResult(conversationId, forcePostSucceed, message, s),
                            throwable -> onPhotoUploadResult(conversationId, forcePostSucceed, message, "error")
                    );
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Same shape as uploadVideo, ending in onAudioUploadResult or a failed InboxUploadAudioEvent.
     */
    private void uploadAudio(int conversationId, InboxMessage message, boolean forcePostSucceed) {
        if (contextRef.get() != null && userId > 0) {
            Single.fromCallable(() -> uploadAudioFile(conversationId, message))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            s -> onAudioUploadResult(conversationId, forcePostSucceed, message, s),
                            throwable -> {
                                final InboxUploadAudioEvent event = new InboxUploadAudioEvent();
                                event.setStatus("failed");
                                event.setConversationId(conversationId);
                                event.setMessage(message);
                                EventBus.getDefault().post(event);
                            }
                    );
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Files go under a folder per conversation and sender: conversation 12 and user 34 give
     * conversation_12/user_34. A thumbnail of the video is uploaded first as fileName.jpg, then
     * the video as fileName.mp4, and the video upload's string result is returned for
     * onVideoUploadResult.
     */
    private String uploadVideoFile(int conversationId, InboxMessage message) throws Exception {
        final String folder = "conversation_" + conversationId + "/" + "user_" + userId;
        final String videoPath = message.getVideoPath();
        final String fileName = message.getVideo().getFileName();
        final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        // Credentials are built from the stored keys for each upload call.
        UploadUtils.uploadBitmap(credentials.getBucket(), thumbnail, fileName + ".jpg", folder, CredentialsFactory.create(credentials.getAccessKey(), credentials.getSecretKey()));
        return UploadUtils.uploadVideo(
                contextRef.get(),
                credentials.getBucket(),
                videoPath,
                fileName + ".mp4",
                folder,
                CredentialsFactory.create(credentials.getAccessKey(), credentials.getSecretKey())
        );
    }

    /**
     * The photo is resized through ImageUtils first; the original path is uploaded when there is
     * no context or the resize returns null. The photo's name is used as given, in the same
     * per-conversation folder as video.
     */
    private String uploadPhotoFile(InboxMessage message, int conversationId) throws Exception {
        final String resizedPhotoPath;
        if (contextRef.get() != null) {
            resizedPhotoPath = ImageUtils.resizeImage(contextRef.get(), message.getPhotoPath(), 800);
        } else
            resizedPhotoPath = null;
        return UploadUtils.uploadPhoto(
                credentials.getBucket(),
                resizedPhotoPath == null ? message.getPhotoPath() : resizedPhotoPath,
                message.getPhoto().getName(),
                "conversation_" + conversationId + "/" + "user_" + userId,
                CredentialsFactory.create(credentials.getAccessKey(), credentials.getSecretKey())
        );
    }

    /**
     * Unlike video, the file name is passed on with no extension added.
     */
    private String uploadAudioFile(int conversationId, InboxMessage message) throws Exception {
        final String folder = "conversation_" + conversationId + "/" + "user_" + userId;
        final String audioPath = message.getAudioPath();
        final String fileName = message.getAudio().getFileName();
        return UploadUtils.uploadAudio(
                credentials.getBucket(),
                audioPath,
                fileName,
                folder,
                CredentialsFactory.create(credentials.getAccessKey(), credentials.getSecretKey())
        );
    }

    /**
     * Starts the broadcast retry chain at count 0.
     */
    private void broadcastNewMessage(int conversationId, InboxMessage newMessage, boolean forcePostSucceed) throws Exception {
        broadcastMessage(conversationId, newMessage, forcePostSucceed, 0);
    }

    /**
     * Runs broadcastNewMessage on the io thread; the upload result handler posts its event right
     * after scheduling it.
     */
    private void broadcastUploadedMessage(int conversationId, boolean forcePostSucceed, InboxMessage newMessage) {
        Completable
                .fromAction(() -> broadcastNewMessage(conversationId, newMessage, forcePostSucceed))
                .subscribeOn(Schedulers.io())
                .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                .subscribe();
    }

    // returns the index the message was inserted at, or -1 if it was not inserted
    private int insertMessage(InboxConversation conversation, InboxMessage newMessage) {
        // lastMessageAt advances by plain string comparison of the two timestamps, which orders
        // them by time only while both use the same fixed-width format; a null lastAt takes the
        // new value.
        final String sentAt = newMessage.getSentAt();
        final String lastAt = conversation.getLastMessageAt();
        if (lastAt == null || lastAt.compareTo(sentAt) < 0) {
            conversation.setLastMessageAt(newMessage.getSentAt());
        }
        int index = -1;
        final ArrayList<InboxMessage> messages = conversation.getMessages();
        // Messages are kept in ascending id order, and the list is scanned from the end for the
        // first smaller id. With ids [3, 8], a message 5 from someone else goes to index 1, giving
        // [3, 5, 8], and a message 10 goes to index 2. A held message with the same id only takes
        // the new sender. Null entries are skipped.
        if (messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i) != null) {
                    if (messages.get(i).getId() == newMessage.getId()) {
                        if (newMessage.getSender() != null) {
                            messages.get(i).setSender(newMessage.getSender());
                        }
                        index = -1;
                        break;
                    } else if (messages.get(i).getId() < newMessage.getId()) {
                        if (newMessage.getSender() != null && newMessage.getSender().getId() != userId) {
                            messages.add(i + 1, newMessage);
                            index = i + 1;
                            break;
                        } else if (newMessage.getSender() != null && newMessage.getSender().getId() == userId) {
                            // An entry with id 0 sorts before any positive id. For an own message
                            // next to such an entry, matching text, photo, video or audio marks it
                            // as already present, while differing content keeps scanning earlier
                            // entries.
                            if (messages.get(i).getId() == 0) {
                                if ((!TextUtils.isEmpty(newMessage.getText()) && newMessage.getText().equalsIgnoreCase(messages.get(i).getText()))
                                        || (newMessage.getPhoto() != null && messages.get(i).getPhoto() != null && newMessage.getPhoto().equals(messages.get(i).getPhoto()))
                                        || (newMessage.getVideo() != null && messages.get(i).getVideo() != null && !TextUtils.isEmpty(newMessage.getVideo().getFileName()) && newMessage.getVideo().getFileName().equalsIgnoreCase(messages.get(i).getVideo().getFileName()))
                                        || (newMessage.getAudio() != null && messages.get(i).getAudio() != null && !TextUtils.isEmpty(newMessage.getAudio().getFileName()) && newMessage.getAudio().getFileName().equalsIgnoreCase(messages.get(i).getAudio().getFileName()))) {
                                    // the pending copy of this message is already in the list
                                    index = -1;
                                    break;
                                }
                            } else {
                                messages.add(i + 1, newMessage);
                                index = i + 1;
                                break;
                            }
                        } else {
                            messages.add(i + 1, newMessage);
                            index = i + 1;
                            break;
                        }
                    } else {
                        // The held id is larger: the message goes before it when the previous
                        // entry is smaller, or at the front when the scan reaches index 0.
                        if (i > 0 && messages.get(i - 1) != null && messages.get(i - 1).getId() < newMessage.getId()) {
                            messages.add(i, newMessage);
                            index = i;
                            break;
                        } else if (i == 0) {
                            messages.add(0, newMessage);
                            index = 0;
                            break;
                        }
                    }
                }
            }
        } else {
            // An empty list simply takes the message at index 0.
            messages.add(newMessage);
            index = messages.size() - 1;
            return index;
        }
        return index;
    }

    /**
     * Locks on the conversation object while removing the first message with the id and caching
     * the result; no match leaves both list and cache untouched.
     */
    private void removeMessage(InboxConversation conversation, long id) {
        if (conversation != null) {
            synchronized (conversation) {
                for (int index = 0; index < conversation.getMessages().size(); index++) {
                    if (conversation.getMessages().get(index).getId() == id) {
                        conversation.getMessages().remove(index);
                        if (this.cache != null) {
                            this.cache.saveConversation(conversation);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The status is set to read locally before the request, so the local copy stays read even if
     * the request fails; success goes to onStatusUpdated and failure posts a failed event with the
     * error.
     */
    private void markConversationReadRemotely(InboxConversation conversation) throws Exception {
        conversation.setStatus("read");
        final UpdateConversationStatus updateConversationStatus = new UpdateConversationStatus(appId, userId, deviceId, locale, sessionToken);
        updateConversationStatus.setStatus("read");
        api.getApi().updateConversationStatus(updateConversationStatus, conversation.getId(), updateConversationStatus.toMap())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                .subscribe(() -> onStatusUpdated(conversation),
                        error -> {
                            final InboxUpdateConversationStatusEvent event = new InboxUpdateConversationStatusEvent();
                            event.setStatus("failed");
                            event.setConversationId(conversation.getId());
                            event.setError(error);
                            EventBus.getDefault().post(event);
                        }
                );
    }

    /**
     * Refills the existing list in place rather than replacing it, so a reference obtained earlier
     * from getConversations sees the cached conversations. A null result keeps the current
     * contents.
     */
    private void setLocalConversations(List<InboxConversation> conversations) {
        if (this.conversations == null)
            this.conversations = new ArrayList<>();
        if (conversations != null) {
            this.conversations.clear();
            this.conversations.addAll(conversations);
            ConversationUtils.sortConversations(this.conversations);
        }
    }

    /**
     * Expects conversation_id, user_id and seen_at. The local userId is the viewer from the
     * payload, while updateSeenTimes still works with the own user field. An existing seen-time
     * list only has that viewer's entry updated and nothing is added for a new viewer; the event
     * is posted only when the conversation is held.
     */
    private void handleConversationSeenJson(String data) throws Exception {
        final JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        if (json != null) {
            int conversationId = json.get("conversation_id").getAsInt();
            final int userId = json.get("user_id").getAsInt();
            final String seenAt = json.get("seen_at").getAsString();
            final InboxConversation conversation = findConversation(conversationId);
            if (conversation != null) {
                ArrayList<InboxSeenTime> times = conversation.getSeenTimes();
                if (times != null) {
                    for (int i = 0; i < times.size(); i++) {
                        if (times.get(i).getUserId() == userId) {
                            times.get(i).setSeenAt(seenAt);
                            break;
                        }
                    }
                } else {
                    times = new ArrayList<>();
                    InboxSeenTime seenTime = new InboxSeenTime();
                    seenTime.setUserId(userId);
                    seenTime.setSeenAt(seenAt);
                    times.add(seenTime);
                }
                conversation.setSeenTimes(times);
                updateSeenTimes(conversation);
                final InboxConversationSeenEvent event = new InboxConversationSeenEvent();
                event.setConversationId(conversationId);
                event.setUserId(userId);
                event.setSeenAt(seenAt);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Requests profiles for the distinct participant ids; a conversation that is not held or has
     * no users makes no request.
     */
    private void notifyConversationChanged(int conversationId, boolean forceUpdate) throws Exception {
        final ArrayList<Integer> userIds = getUserIds(conversationId);
        if (userIds != null && userIds.size() > 0)
            listener.requestProfilesForConversation(conversationId, userIds, forceUpdate);
    }

    /**
     * Runs notifyConversationChanged on the io thread; the caller continues without waiting for
     * the listener.
     */
    private void notifyConversationUpdated(int conversationId, boolean forceUpdate) {
        Completable
                .fromAction(
                        () -> notifyConversationChanged(conversationId, forceUpdate)
                )
                .subscribeOn(Schedulers.io())
                .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                .subscribe();
    }

    /**
     * Batch version for loaded pages, skipped for an empty or null list.
     */
    private void notifyConversationsChanged(ArrayList<InboxConversation> newLoadedConversations) {
        if (!CollectionUtils.isEmpty(newLoadedConversations)) {
            Completable
                    .fromAction(
                            () -> notifyParticipantsChanged(newLoadedConversations)
                    )
                    .subscribeOn(Schedulers.io())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe();
        }
    }

    /**
     * The listener is called only when both id lists are non-empty, with conversation ids in batch
     * order and user ids deduplicated across the whole batch.
     */
    private void notifyParticipantsChanged(ArrayList<InboxConversation> newLoadedConversations) throws Exception {
        final ArrayList<Integer> conversationIds = extractConversationIds(newLoadedConversations);
        final ArrayList<Integer> userIds = extractUserIds(newLoadedConversations);
        if (!CollectionUtils.isEmpty(conversationIds) && !CollectionUtils.isEmpty(userIds))
            listener.requestProfilesForConversations(conversationIds, userIds);
    }

    private ArrayList<Integer> extractConversationIds(ArrayList<InboxConversation> newLoadedConversations) {
        final ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < newLoadedConversations.size(); i++) {
            result.add(newLoadedConversations.get(i).getId());
        }
        return result;
    }

    /**
     * Conversations with users [1, 2] and [2, 3] give [1, 2, 3]; each user id appears once however
     * many conversations share it.
     */
    private ArrayList<Integer> extractUserIds(ArrayList<InboxConversation> newLoadedConversations) {
        final ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < newLoadedConversations.size(); i++) {
            final InboxConversation conversation = newLoadedConversations.get(i);
            for (int j = 0; j < conversation.getUsers().size(); j++) {
                if (!result.contains(conversation.getUsers().get(j).getId()))
                    result.add(conversation.getUsers().get(j).getId());
            }
        }
        return result;
    }

    /**
     * Suppressed while the id is pending; updateUserProfile posts the withheld event later.
     */
    private void postMessageCreated(int conversationId, boolean forceUpdate) {
        if (!pendingConversationIds.contains(conversationId)) {
            final InboxMessageCreatedEvent event = new InboxMessageCreatedEvent();
            event.setConversationId(conversationId);
            event.setForceUpdate(forceUpdate);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Failures go to onConversationFetchFailed with the current retry count, which calls back here
     * with the count plus one.
     */
    private void fetchConversation(int conversationId, boolean forceUpdate, int retryCount) {
        if (contextRef.get() != null && userId > 0) {
            final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
            api.getApi().getConversation(conversationId, baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            conversation -> onConversationFetched(conversationId, forceUpdate, conversation),
                            error -> onConversationFetchFailed(retryCount, conversationId, forceUpdate, error)
                    );
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Asks for the latest page without a cursor; onLatestMessagesLoaded replaces the held messages
     * with the result.
     */
    @SuppressLint("CheckResult")
    public void loadLatestMessages(int conversationId) {
        if (contextRef.get() != null && userId > 0) {
            final GetLatestMessages request = new GetLatestMessages(appId, userId, deviceId, locale, sessionToken);
            request.setConversationId(String.valueOf(conversationId));
            api.getApi().getMessages(request.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            response ->
                                    onLatestMessagesLoaded(conversationId, response),
                            error -> {
                                final InboxGetLatestMessageEvent getMessageEvent = new InboxGetLatestMessageEvent();
                                getMessageEvent.setStatus("failed");
                                getMessageEvent.setConversationId(conversationId);
                                getMessageEvent.setError(error);
                                EventBus.getDefault().post(getMessageEvent);
                            }
                    );
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * With lastId 0 the cursor becomes the first held message whose id is not 0, skipping entries
     * with id 0. An unknown conversation posts a failed event without an error.
     */
    @SuppressLint("CheckResult")
    public void loadMoreMessages(int conversationId, int loadedCount, long lastId) {
        if (contextRef.get() != null && this.userId > 0) {
            final InboxConversation conversation = findConversation(conversationId);
            if (conversation != null) {
                if (lastId == 0 && conversation.getMessages() != null && conversation.getMessages().size() > 0) {
                    for (int i = 0; i < conversation.getMessages().size(); i++) {
                        if (conversation.getMessages().get(i).getId() != 0) {
                            lastId = conversation.getMessages().get(i).getId();
                            break;
                        }
                    }
                }

                final GetMoreMessages request = new GetMoreMessages(appId, this.userId, deviceId, locale, sessionToken);
                request.setConversationId(String.valueOf(conversation.getId()));
                request.setLastMessageId(String.valueOf(lastId));
                api.getApi().getMessages(request.toMap())
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                        .subscribe(
                                response -> onMoreMessagesLoaded(conversationId, loadedCount, response),
                                error -> {
                                    final InboxGetMoreMessageEvent getMessageEvent = new InboxGetMoreMessageEvent();
                                    getMessageEvent.setStatus("failed");
                                    getMessageEvent.setConversationId(conversationId);
                                    getMessageEvent.setError(error);
                                    EventBus.getDefault().post(getMessageEvent);
                                }
                        );
            } else {
                final InboxGetMoreMessageEvent getMessageEvent = new InboxGetMoreMessageEvent();
                getMessageEvent.setStatus("failed");
                getMessageEvent.setConversationId(conversationId);
                EventBus.getDefault().post(getMessageEvent);
            }
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    // loads another page when fewer than 15 messages are shown so far
    private boolean hasMoreMessages(int conversationId, List<InboxMessage> filteredMessages, List<InboxMessage> fetchedMessages, int messageCount) {
        boolean hasMoreMessages = false;
        // The page's filtered size is added to what earlier pages added: 6 messages after none
        // loaded gives 6, below 15, so the next page is requested with loadedCount 6 and the id of
        // the last fetched message as cursor. The chain stops once the total reaches 15 or a page
        // comes back empty. fetchedMessages must be non-empty; both callers check this.
        final int numOfMessages = filteredMessages.size() + messageCount;
        long lastId = 0;
        if (fetchedMessages.get(fetchedMessages.size() - 1) != null)
            lastId = fetchedMessages.get(fetchedMessages.size() - 1).getId();
        if (numOfMessages < 15) {
            hasMoreMessages = true;
            loadMoreMessages(conversationId, numOfMessages, lastId);
        }
        return hasMoreMessages;
    }

    /**
     * Prefers the own participant object; otherwise the first participant with the sender's id.
     * With no match the parsed sender stays.
     */
    private void assignSenderUser(InboxUser user, ArrayList<InboxUser> users, InboxMessage m) {
        if (m.getSender() != null) {
            if (user != null && m.getSender().getId() == user.getId()) {
                m.setSender(user);
            } else if (users != null) {
                for (int i = 0; i < users.size(); i++) {
                    if (m.getSender().getId() == users.get(i).getId()) {
                        m.setSender(users.get(i));
                        return;
                    }
                }
            }
        }
    }

    // drops messages whose target users are all the sender
    private ArrayList<InboxMessage> filterMessages(List<InboxMessage> fetchedMessages) {
        final ArrayList<InboxMessage> filteredMessages = new ArrayList<>();
        if (fetchedMessages != null) {
            for (InboxMessage m : fetchedMessages) {
                // Only messages with a positive type and a sender are tested; every other entry,
                // null ones included, is kept, which is why callers skip nulls. Sender 7 with
                // targets [7] is dropped, targets [7, 9] are kept, and null targets are kept.
                if (m != null
                        && m.getType() > 0
                        && m.getSender() != null
                ) {
                    int userId = m.getSender().getId();
                    if (m.getTargetUserIds() != null) {
                        boolean valid = false;
                        for (Integer id : m.getTargetUserIds()) {
                            if (id != userId) {
                                valid = true;
                                break;
                            }
                        }
                        if (!valid)
                            continue;
                    }
                }
                filteredMessages.add(m);
            }
        }
        return filteredMessages;
    }

    /**
     * The userId parameter, not the field, goes into the request and the session check. Success
     * merges via onConversationRefreshed; errors retry through retryConversationQuery.
     */
    private void fetchMessageConversation(InboxMessage newMessage, int userId, int retryCount) {
        if (contextRef.get() != null && userId > 0) {
            final BaseRequest baseRequest = new BaseRequest(appId, userId, deviceId, locale, sessionToken);
            api.getApi().getConversation(newMessage.getConversationId(), baseRequest.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(
                            conversation -> onConversationRefreshed(conversation),
                            error ->
                                    retryConversationQuery(retryCount, newMessage, userId, error)
                    );
        } else {
            EventBus.getDefault().post(new InboxNullEvent());
        }
    }

    /**
     * Retries up to three more times, then gives up without any event.
     */
    private void retryConversationQuery(int retryCount, InboxMessage newMessage, int userId, Throwable error) {
        if (retryCount < 3) {
            fetchMessageConversation(newMessage, userId, retryCount + 1);
        }
    }

    /**
     * Reports the failed leave with the conversation's id and both user ids; the error itself is
     * not passed on.
     */
    private void handleLeaveError(InboxConversation conversation, int userId, int targetInboxUserId, Throwable error) {
        postLeaveFailed(conversation.getId(), userId, targetInboxUserId);
    }

    private void leaveConversationAfterRequest(InboxConversation conversation, int userId, int targetInboxUserId) {
        postLeaveSuccess(conversation, userId, targetInboxUserId);
    }

    /**
     * All three ids are copied into the event; callers pass 0 for the ones they do not have.
     */
    private void postLeaveFailed(int conversationId, int userId, int targetInboxUserId) {
        final InboxLeaveConversationEvent leaveConversationEvent = new InboxLeaveConversationEvent();
        leaveConversationEvent.setStatus("failed");
        leaveConversationEvent.setUserId(userId);
        leaveConversationEvent.setTargetInboxUserId(targetInboxUserId);
        leaveConversationEvent.setConversationId(conversationId);
        EventBus.getDefault().post(leaveConversationEvent);
    }

    /**
     * Overwrites the plain fields with the values from source. Messages and users are
     * merged into the ones already held, so local messages missing from source remain.
     * source.getMessages() must not be null.
     */
    private void copyConversation(InboxConversation target, InboxConversation source) {
        target.setTitle(source.getTitle());
        target.setType(source.getType());
        target.setStatus(source.getStatus());
        target.setLastMessageAt(source.getLastMessageAt());
        target.setSeenTimes(source.getSeenTimes());
        target.setCreatedAt(source.getCreatedAt());
        target.setOwnerId(source.getOwnerId());
        target.setNewMessageCount(source.getNewMessageCount());
        target.setUpdatedAt(source.getUpdatedAt());
        // insertMessage skips ids already held, so merging the same source twice leaves one copy
        // of each message.
        for (InboxMessage m : source.getMessages()) {
            if (m != null) {
                insertMessage(target, m);
            }
        }
        // mergeUsers adds no new participants to a non-empty user list.
        mergeUsers(target, target.getUsers(), source.getUsers());
    }

    /**
     * Checks unread before setting the status to left, so the decrement follows the state the
     * conversation had; a left conversation is also not made unread again by handleMessageEvent.
     */
    private void postLeaveSuccess(InboxConversation conversation, int userId, int targetInboxUserId) {
        if (ConversationUtils.isUnread(conversation)) {
            unreadCount--;
            EventBus.getDefault().post(new InboxUnreadMessagesCountChangedEvent());
        }
        conversation.setStatus("left");
        if (this.cache != null) {
            this.cache.saveConversation(conversation);
        }
        final InboxLeaveConversationEvent leaveConversationEvent = new InboxLeaveConversationEvent();
        leaveConversationEvent.setStatus("success");
        leaveConversationEvent.setUserId(userId);
        leaveConversationEvent.setTargetInboxUserId(targetInboxUserId);
        leaveConversationEvent.setConversationId(conversation.getId());
        EventBus.getDefault().post(leaveConversationEvent);
    }

    /**
     * Takes getUnviewedCount for the own user and sends it only when positive; on success
     * updateOwnSeenTime stamps the own seen time.
     */
    private void updateViewedCount(InboxConversation conversation) throws Exception {
        int numOfMessages = conversation.getUnviewedCount(getOwnUser(conversation));
        if (numOfMessages > 0) {
            final UpdateConversationViewedCount viewedCount = new UpdateConversationViewedCount(
                    appId,
                    userId,
                    deviceId,
                    locale,
                    sessionToken
            );
            viewedCount.setViewedCount(String.valueOf(numOfMessages));
            api.getApi().updateConversationViewedCount(conversation.getId(),
                            viewedCount.toMap())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .as(AutoDispose.autoDisposable(ScopeProvider.UNBOUND))
                    .subscribe(() -> updateOwnSeenTime(conversation));
        }
    }

    /**
     * Sets the own seen-time entry to the current time in the server pattern; with no entry, or no
     * list, nothing changes, and the cache is not written.
     */
    private void updateOwnSeenTime(InboxConversation conversation) throws Exception {
        final ArrayList<InboxSeenTime> times = conversation.getSeenTimes();
        if (times != null) {
            for (int i = 0; i < times.size(); i++) {
                if (times.get(i).getUserId() == userId) {
                    final String updateTime = DateUtils.format(DateUtils.now(), DateUtils.SERVER_PATTERN);
                    times.get(i).setSeenAt(updateTime);
                    break;
                }
            }
        }
    }
}
