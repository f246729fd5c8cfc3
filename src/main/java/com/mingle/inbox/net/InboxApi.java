/*
 * Declares the inbox server's endpoints for Retrofit: path segments carry conversation, message or
 * user ids, and every call except requestBroadcastNewMessage takes a query map, such as a
 * request's toMap. Calls whose reply matters return a Flowable of the parsed type. Calls with no
 * useful reply return a Completable, which signals only success or error.
 */
package com.mingle.inbox.net;

import com.google.gson.JsonObject;
import com.mingle.inbox.model.InboxConversation;
import com.mingle.inbox.model.InboxMessage;
import com.mingle.inbox.model.request.BaseRequest;
import com.mingle.inbox.model.request.SendMessage;
import com.mingle.inbox.model.request.UpdateConversationStatus;
import com.mingle.inbox.model.response.GetMessagesResponse;
import com.mingle.inbox.model.response.GetUnreadConversationCountResponse;

import java.util.ArrayList;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The inbox server's calls. Each carries the caller (BaseRequest.toMap) as its query.
 */
public interface InboxApi {
    @GET("users/{user_id}/unread_conversations_count")
    Flowable<GetUnreadConversationCountResponse> getNumberOfUnreadConversations(@Path("user_id") int userId, @QueryMap Map<String, Object> query);

    @POST("users/{user_id}/block")
    Flowable<InboxConversation> blockUser(@Path("user_id") int targetInboxUserId, @QueryMap Map<String, Object> query);

    @POST("users/{user_id}/unblock")
    Flowable<InboxConversation> unblockUser(@Path("user_id") int targetInboxUserId, @QueryMap Map<String, Object> query);

    /**
     * Replies with a raw JsonObject, so the caller reads its fields by name rather than through a
     * model.
     */
    @GET("users/{user_id}/can_send_message")
    Flowable<JsonObject> canSendMessage(@Path("user_id") int senderId, @QueryMap Map<String, Object> query);

    /**
     * Wrapping the reply in Response hands over the status code and headers, and Retrofit raises
     * no error for a non-2xx status on Response types, so the caller must check isSuccessful.
     */
    @POST("messages")
    Flowable<Response<InboxMessage>> sendMessage(@Body SendMessage body, @QueryMap Map<String, Object> query);

    @GET("conversations/{id}")
    Flowable<InboxConversation> getConversation(@Path("id") int conversationId, @QueryMap Map<String, Object> query);

    @GET("users/{user_id}/conversation")
    Flowable<InboxConversation> getConversationByInboxUserId(@Path("user_id") int inboxUserId, @QueryMap Map<String, Object> query);

    /**
     * The conversation and the page come from the query: GetLatestMessages and GetMoreMessages
     * build maps with conversation_id and, for paging, last_message_id.
     */
    @GET("messages")
    Flowable<GetMessagesResponse> getMessages(@QueryMap Map<String, Object> query);

    @GET("conversations/new")
    Flowable<ArrayList<InboxConversation>> getNewConversations(@QueryMap Map<String, Object> query);

    /**
     * GetOlderConversations builds a map with last_message_at for this path.
     */
    @GET("conversations/older")
    Flowable<ArrayList<InboxConversation>> getOlderConversations(@QueryMap Map<String, Object> query);

    @POST("conversations/{id}/leave")
    Completable leaveConversation(@Path("id") int conversationId, @QueryMap Map<String, Object> query);

    @POST("conversations/{id}/seen")
    Completable markConversationAsSeen(@Path("id") int conversationId, @QueryMap Map<String, Object> query);

    /**
     * Message ids are long and conversation ids are int, here and in every path below.
     */
    @DELETE("messages/{id}")
    Completable deleteMessage(@Path("id") long messageId, @QueryMap Map<String, Object> query);

    @DELETE("conversations/{id}/messages")
    Completable deleteMessages(@Path("id") int conversationId, @QueryMap Map<String, Object> query);

    @POST("messages/{id}/read_flash")
    Completable sendReadFlashMessage(@Path("id") long messageId, @QueryMap Map<String, Object> query);

    /**
     * The caller goes as the JSON body, not as a query, so its fields are serialized under their
     * snake_case names.
     */
    @POST("messages/{id}/broadcast")
    Completable requestBroadcastNewMessage(@Path("id") long messageId, @Body BaseRequest body);

    /**
     * Takes a body and a query together; UpdateConversationStatus serializes both the status and
     * the identity fields into the body.
     */
    @PUT("conversations/{id}/status")
    Completable updateConversationStatus(@Body UpdateConversationStatus body, @Path("id") int conversationId, @QueryMap Map<String, Object> query);

    /**
     * This call has no body, so the viewed count rides in the query map.
     */
    @PUT("conversations/{id}/viewed_count")
    Completable updateConversationViewedCount(@Path("id") int conversationId, @QueryMap Map<String, Object> query);
}
