/*
 * Stand-in for the inbox server, compiled with the tests only: a small HTTP server on 127.0.0.1
 * that answers every call of com.mingle.inbox.net.InboxApi, over the same paths and JSON. It keeps
 * conversations (participants, each one's status, seen time and new-message count), messages with
 * the ids and sent times it assigns, blocks, broadcasts and read flash messages in memory, and
 * computes each answer from that state. A message sent to a user without a conversation opens one.
 * The caller is the user_id of the query (or of the body). Times are written in the library's
 * pattern yyyy-MM-dd'T'HH:mm:ssZZZZZ as Android means it, the offset with a colon (UTC, so Z).
 * Give getUrl() to ConversationManager.getInstance as the main URL; send() also makes the JSON a
 * push would carry.
 */
package com.mingle.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

public class InboxServer implements AutoCloseable {
    private static final int PAGE = 20;

    private static class Conversation {
        int id;
        int ownerId;
        String createdAt;
        String lastMessageAt;
        final List<Integer> users = new ArrayList<>();
        final Map<Integer, String> status = new HashMap<>();
        final Map<Integer, String> seenAt = new HashMap<>();
        final Map<Integer, Integer> newCount = new HashMap<>();
        final Map<Integer, Long> clearedUpTo = new HashMap<>();
        final List<JsonObject> messages = new ArrayList<>();
    }

    private static class Failure extends RuntimeException {
        final int code;
        final String type;

        Failure(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }

    private final HttpServer server;
    private final List<Conversation> conversations = new ArrayList<>();
    private final Set<String> blocks = new HashSet<>();
    private final List<Long> broadcasts = new ArrayList<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private int lastConversationId;
    private long lastMessageId;

    public InboxServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The ids of the messages whose broadcast was asked for, in order. */
    public synchronized List<Long> getBroadcasts() {
        return new ArrayList<>(broadcasts);
    }

    /** How many requests came for a method and path, such as "GET conversations/5". */
    public synchronized int getCalls(String call) {
        return calls.getOrDefault(call, 0);
    }

    /**
     * Sends a message as senderId, to the conversation or, when it is 0, to the conversation of
     * exactly userIds (opened when there is none); answers the stored message as JSON.
     */
    public synchronized String send(int senderId, int conversationId, List<Integer> userIds, JsonObject message) {
        Conversation conversation = conversationId > 0 ? find(conversationId, senderId) : null;
        if (conversation == null && conversationId > 0)
            throw new Failure(404, "not_found", "no conversation " + conversationId);
        if (conversation == null) {
            for (Conversation c : conversations) {
                if (new HashSet<>(c.users).equals(new HashSet<>(userIds)))
                    conversation = c;
            }
        }
        if (conversation == null) {
            conversation = new Conversation();
            conversation.id = ++lastConversationId;
            conversation.ownerId = senderId;
            conversation.createdAt = now();
            for (Integer id : userIds) {
                if (!conversation.users.contains(id)) {
                    conversation.users.add(id);
                    conversation.status.put(id, "read");
                }
            }
            conversations.add(conversation);
        }
        for (Integer id : conversation.users) {
            if (blocks.contains(id + ">" + senderId) || blocks.contains(senderId + ">" + id))
                throw new Failure(403, "blocked", "the user is blocked");
        }
        final JsonObject stored = message.deepCopy();
        stored.addProperty("id", ++lastMessageId);
        stored.addProperty("conversation_id", conversation.id);
        final JsonObject sender = new JsonObject();
        sender.addProperty("id", senderId);
        stored.add("sender", sender);
        stored.addProperty("sent_at", now());
        stored.addProperty("status", "sent");
        conversation.messages.add(stored);
        conversation.lastMessageAt = stored.get("sent_at").getAsString();
        conversation.seenAt.put(senderId, conversation.lastMessageAt);
        for (Integer id : conversation.users) {
            if (id != senderId) {
                conversation.newCount.merge(id, 1, Integer::sum);
                if (!"left".equals(conversation.status.get(id)))
                    conversation.status.put(id, "unread");
            }
        }
        return stored.toString();
    }

    private static String now() {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private Conversation find(int conversationId, int userId) {
        for (Conversation c : conversations) {
            if (c.id == conversationId && c.users.contains(userId))
                return c;
        }
        return null;
    }

    private Conversation between(int userId, int otherId) {
        for (Conversation c : conversations) {
            if (c.users.size() == 2 && c.users.contains(userId) && c.users.contains(otherId))
                return c;
        }
        return null;
    }

    private JsonObject findMessage(long messageId) {
        for (Conversation c : conversations) {
            for (JsonObject m : c.messages) {
                if (m.get("id").getAsLong() == messageId)
                    return m;
            }
        }
        throw new Failure(404, "not_found", "no message " + messageId);
    }

    private List<JsonObject> visible(Conversation c, int userId) {
        final List<JsonObject> result = new ArrayList<>();
        for (JsonObject m : c.messages) {
            if (m.get("id").getAsLong() > c.clearedUpTo.getOrDefault(userId, 0L))
                result.add(m);
        }
        return result;
    }

    private JsonArray seenTimes(Conversation c) {
        final JsonArray times = new JsonArray();
        for (Map.Entry<Integer, String> entry : c.seenAt.entrySet()) {
            final JsonObject time = new JsonObject();
            time.addProperty("user_id", entry.getKey());
            time.addProperty("seen_at", entry.getValue());
            times.add(time);
        }
        return times;
    }

    /** The conversation as userId sees it, with its latest messages, oldest first. */
    private JsonObject render(Conversation c, int userId) {
        final JsonObject json = new JsonObject();
        if (c == null)
            return json;
        json.addProperty("id", c.id);
        json.addProperty("type", c.users.size() > 2 ? "group" : "private");
        json.addProperty("status", c.status.get(userId));
        json.addProperty("last_message_at", c.lastMessageAt);
        json.addProperty("created_at", c.createdAt);
        json.addProperty("updated_at", c.lastMessageAt);
        json.addProperty("owner_id", c.ownerId);
        json.addProperty("new_message_count", c.newCount.getOrDefault(userId, 0));
        json.addProperty("has_unseen_messages", c.newCount.getOrDefault(userId, 0) > 0);
        final List<JsonObject> messages = visible(c, userId);
        final JsonArray array = new JsonArray();
        messages.subList(Math.max(0, messages.size() - PAGE), messages.size()).forEach(array::add);
        json.add("messages", array);
        final JsonArray users = new JsonArray();
        for (Integer id : c.users) {
            final JsonObject user = new JsonObject();
            user.addProperty("id", id);
            users.add(user);
        }
        json.add("users", users);
        json.add("seen_times", seenTimes(c));
        return json;
    }

    /** userId's conversations that pass the filter, newest last message first, one page. */
    private JsonArray list(int userId, Predicate<Conversation> filter) {
        final List<Conversation> result = new ArrayList<>();
        for (Conversation c : conversations) {
            if (c.users.contains(userId) && !visible(c, userId).isEmpty() && filter.test(c))
                result.add(c);
        }
        result.sort(Comparator.comparing((Conversation c) -> c.lastMessageAt).reversed());
        final JsonArray array = new JsonArray();
        for (Conversation c : result.subList(0, Math.min(PAGE, result.size())))
            array.add(render(c, userId));
        return array;
    }

    private synchronized JsonElement answer(String method, String[] path, Map<String, String> query, JsonObject body) {
        final int me = Integer.parseInt(query.getOrDefault("user_id", body == null ? "0" : body.get("user_id").getAsString()));
        final String call = method + " " + String.join("/", path);
        calls.merge(call, 1, Integer::sum);
        final String resource = path[0] + (path.length > 2 ? "/" + path[2] : path.length > 1 && !path[1].matches("\\d+") ? "/" + path[1] : "");
        final long id = path.length > 1 && path[1].matches("\\d+") ? Long.parseLong(path[1]) : 0;
        final Conversation c = path[0].equals("conversations") ? find((int) id, me) : null;
        if (path[0].equals("conversations") && id > 0 && c == null)
            throw new Failure(404, "not_found", "no conversation " + id);
        final JsonObject result = new JsonObject();
        switch (method + " " + resource) {
            case "GET users/unread_conversations_count":
                int count = 0;
                for (Conversation each : conversations) {
                    if (each.users.contains(me) && "unread".equals(each.status.get(me)))
                        count++;
                }
                result.addProperty("count", count);
                return result;
            case "POST users/block":
                blocks.add(me + ">" + id);
                return render(between(me, (int) id), me);
            case "POST users/unblock":
                blocks.remove(me + ">" + id);
                return render(between(me, (int) id), me);
            case "GET users/can_send_message":
                final String receiver = query.get("receiver_id");
                result.addProperty("can_send", !blocks.contains(id + ">" + receiver) && !blocks.contains(receiver + ">" + id));
                return result;
            case "GET users/conversation":
                final Conversation withUser = between(me, (int) id);
                if (withUser == null)
                    throw new Failure(404, "not_found", "no conversation with " + id);
                return render(withUser, me);
            case "POST messages":
                final List<Integer> userIds = new ArrayList<>();
                for (JsonElement userId : body.getAsJsonArray("user_ids"))
                    userIds.add(userId.getAsInt());
                return JsonParser.parseString(send(me, body.get("conversation_id").getAsInt(), userIds, body.getAsJsonObject("message")));
            case "GET messages":
                final Conversation ofMessages = find(Integer.parseInt(query.get("conversation_id")), me);
                if (ofMessages == null)
                    throw new Failure(404, "not_found", "no conversation " + query.get("conversation_id"));
                final long before = Long.parseLong(query.getOrDefault("last_message_id", "0"));
                final JsonArray page = new JsonArray();
                final List<JsonObject> messages = visible(ofMessages, me);
                for (int i = messages.size() - 1; i >= 0 && page.size() < PAGE; i--) {
                    if (before <= 0 || messages.get(i).get("id").getAsLong() < before)
                        page.add(messages.get(i));
                }
                result.add("messages", page);
                result.add("seen_times", seenTimes(ofMessages));
                return result;
            case "DELETE messages":
                final JsonObject message = findMessage(id);
                if (message.getAsJsonObject("sender").get("id").getAsInt() != me)
                    throw new Failure(403, "forbidden", "not your message");
                find(message.get("conversation_id").getAsInt(), me).messages.remove(message);
                return null;
            case "POST messages/read_flash":
                findMessage(id).addProperty("status", "read");
                return null;
            case "POST messages/broadcast":
                findMessage(id);
                broadcasts.add(id);
                return null;
            case "GET conversations":
                return render(c, me);
            case "GET conversations/new":
                final long after = Long.parseLong(query.getOrDefault("last_message_id", "0"));
                return list(me, each -> each.messages.get(each.messages.size() - 1).get("id").getAsLong() > after);
            case "GET conversations/older":
                final String at = query.get("last_message_at");
                return list(me, each -> at == null || each.lastMessageAt.compareTo(at) < 0);
            case "POST conversations/leave":
                c.status.put(me, "left");
                return null;
            case "POST conversations/seen":
                c.seenAt.put(me, now());
                return null;
            case "DELETE conversations/messages":
                c.clearedUpTo.put(me, Long.parseLong(query.get("last_message_id")));
                return null;
            case "PUT conversations/status":
                c.status.put(me, body.get("status").getAsString());
                if ("read".equals(c.status.get(me))) {
                    c.newCount.put(me, 0);
                    c.seenAt.put(me, now());
                }
                return null;
            case "PUT conversations/viewed_count":
                c.newCount.put(me, Math.max(0, c.newCount.getOrDefault(me, 0) - Integer.parseInt(query.get("viewed_count"))));
                c.seenAt.put(me, now());
                return null;
            default:
                throw new Failure(404, "not_found", "no call " + call);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        final String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final JsonObject body = text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
        int code = 200;
        JsonElement answer;
        try {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1).split("/"), query, body);
        } catch (Failure failure) {
            code = failure.code;
            final JsonObject error = new JsonObject();
            error.addProperty("error", failure.getMessage());
            error.addProperty("error_type", failure.type);
            answer = error;
        } catch (RuntimeException e) {
            code = 400;
            final JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            answer = error;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            final byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
