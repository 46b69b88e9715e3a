/*
 * Boots the game as the player Moder on a server, with Steve joined through the console, then
 * drives the web API and checks both the HTTP answers and the lines the player sent. Sent lines
 * are measured as the difference in GameFixture.sent() around a request, because console output
 * builds up across all tests. Chat polls sleep first to get past the 250 ms chat rate limit in
 * JsonUtil.
 */
package com.prirera.dashboard;

import static com.prirera.dashboard.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirera.dashboard.config.JMDConfig;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Game chat in /api/chat, /api/info, /api/command and /api/check on a server with Steve online. */
class ChatAndModerationTest {

    @BeforeAll
    static void start() throws Exception {
        // Moder and the server address given here are what the info test expects back.
        boot("moderation", "--username", "Moder", "--server", "mc.example.net");
        awaitServer();
        // Joins Steve so he counts as online for the moderation checks; the offline case uses
        // another name.
        console("join Steve");
    }

    private static JsonObject pollChat(long after) throws Exception {
        // 300 ms is longer than the 250 ms poll interval, so this poll is never rate limited by an
        // earlier one.
        Thread.sleep(300);
        return JsonParser.parseString(get("/api/chat?after=" + after).body()).getAsJsonObject();
    }

    private static List<String> strings(JsonArray array, String field) {
        List<String> out = new ArrayList<>();
        // With a null field each element is read as a string; otherwise the named field of each
        // object is read.
        for (JsonElement e : array) out.add(field == null ? e.getAsString() : e.getAsJsonObject().get(field).getAsString());
        return out;
    }

    private interface Request {
        void send() throws Exception;
    }

    /**
     * Counts the sent lines before the request and returns only those added while it ran. sent()
     * first drains the game thread, so lines queued by the request are included.
     */
    private static List<String> sendsAfter(Request request) throws Exception {
        int before = sent().size();
        request.send();
        List<String> all = sent();
        return all.subList(before, all.size());
    }

    private static HttpResponse<String> check(String body) throws Exception {
        return post("/api/check", body);
    }

    @Test
    void chatLinesAndCommandFeedbackArriveWithRisingIds() throws Exception {
        console("Steve: привет");
        console("/connectJSD");
        // Waits for the feedback line, then waits for the web server to answer again before
        // polling.
        waitUntil("the restart feedback", () -> chat().stream().anyMatch(l -> l.startsWith("§c[JMD-FORCE]")));
        awaitServer();

        JsonObject all = pollChat(0);
        JsonArray messages = all.getAsJsonArray("messages");
        List<String> texts = strings(messages, "text");
        // Both feedback lines must directly follow Steve's line, the second one only by its
        // prefix.
        int line = texts.indexOf("Steve: привет");
        assertEquals("§e[JMD] Примусове перезавантаження...", texts.get(line + 1));
        assertTrue(texts.get(line + 2).startsWith("§c[JMD-FORCE]"));
        long previous = 0;
        // Ids must rise strictly from 0, and lastId must equal the last id in the list.
        for (JsonElement m : messages) {
            long id = m.getAsJsonObject().get("id").getAsLong();
            assertTrue(id > previous);
            previous = id;
        }
        assertEquals(previous, all.get("lastId").getAsLong());

        console("Steve: ещё");
        // Polling after the previous lastId returns only the one newer line.
        JsonArray newer = pollChat(previous).getAsJsonArray("messages");
        assertEquals(1, newer.size());
        assertEquals("Steve: ещё", newer.get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    void chatPollWithin250msGetsNothing() throws Exception {
        console("Steve: быстро");
        assertFalse(pollChat(0).getAsJsonArray("messages").isEmpty());
        // Sent right after a poll, with no sleep, so it falls inside 250 ms and gets no messages
        // and lastId 0.
        JsonObject limited = JsonParser.parseString(get("/api/chat?after=0").body()).getAsJsonObject();
        assertEquals(0, limited.getAsJsonArray("messages").size());
        assertEquals(0, limited.get("lastId").getAsLong());
    }

    @Test
    void infoNamesPlayerServerAndOnlinePlayers() throws Exception {
        JsonObject info = JsonParser.parseString(get("/api/info").body()).getAsJsonObject();
        assertEquals("Moder", info.get("playerName").getAsString());
        assertEquals("mc.example.net", info.get("serverIp").getAsString());
        assertTrue(info.get("connected").getAsBoolean());
        // The player list must be exactly Moder then Steve, in that order.
        assertEquals(List.of("Moder", "Steve"), strings(info.getAsJsonArray("onlinePlayers"), null));
    }

    @Test
    void commandIsSentByThePlayer() throws Exception {
        String kick = "{\"command\":\"/kick Steve spam\"}";
        // The dashboard Origin on port 8080 is accepted and sends exactly the command text. A
        // foreign Origin gets 403 and sends nothing, and an empty command gets 400.
        assertEquals(List.of("/kick Steve spam"),
                sendsAfter(() -> assertEquals(200, post("/api/command", kick, "Origin", "http://localhost:8080").statusCode())));
        assertTrue(sendsAfter(() -> assertEquals(403, post("/api/command", kick, "Origin", "http://example.com").statusCode())).isEmpty());
        assertEquals(400, post("/api/command", "{\"command\":\"\"}").statusCode());
    }

    @Test
    void checkActionsSendTheirCommands() throws Exception {
        // start and stop both send the same /check line. A ban with time "1h" includes the time,
        // while "perm" leaves it out.
        assertEquals(List.of("/check Steve"), sendsAfter(() -> check("{\"action\":\"start\",\"player\":\"Steve\"}")));
        assertEquals(List.of("/check Steve"), sendsAfter(() -> check("{\"action\":\"stop\",\"player\":\"Steve\"}")));
        assertEquals(List.of("/ban Steve 1h Пункт 1.4"),
                sendsAfter(() -> check("{\"action\":\"ban\",\"player\":\"Steve\",\"time\":\"1h\",\"reason\":\"Пункт 1.4\"}")));
        assertEquals(List.of("/ban Steve Пункт 2.3"),
                sendsAfter(() -> check("{\"action\":\"ban\",\"player\":\"Steve\",\"time\":\"perm\",\"reason\":\"Пункт 2.3\"}")));
        assertEquals(List.of("/msg Steve " + JMDConfig.getInstance().getCheckTemplate()),
                sendsAfter(() -> check("{\"action\":\"template\",\"player\":\"Steve\"}")));
    }

    @Test
    void checkRefusesOfflinePlayerUnknownActionMissingPlayerAndOtherPages() throws Exception {
        // An offline player gets success false with error "player_offline", and nothing is sent.
        List<String> sends = sendsAfter(() -> {
            JsonObject offline = JsonParser.parseString(check("{\"action\":\"start\",\"player\":\"Alex\"}").body()).getAsJsonObject();
            assertFalse(offline.get("success").getAsBoolean());
            assertEquals("player_offline", offline.get("error").getAsString());
        });
        assertTrue(sends.isEmpty());
        assertTrue(sendsAfter(() -> assertEquals(403, post("/api/check", "{\"action\":\"ban\",\"player\":\"Steve\"}",
                "Origin", "http://example.com").statusCode())).isEmpty());

        HttpResponse<String> unknown = check("{\"action\":\"dance\",\"player\":\"Steve\"}");
        assertEquals(400, unknown.statusCode());
        // The error text of an unknown action ends with that action's name.
        assertTrue(JsonParser.parseString(unknown.body()).getAsJsonObject().get("error").getAsString().endsWith("dance"));
        assertEquals(400, check("{\"action\":\"start\"}").statusCode());
    }
}
