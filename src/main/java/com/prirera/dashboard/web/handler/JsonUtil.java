package com.prirera.dashboard.web.handler;

import com.prirera.dashboard.config.JMDConfig;
import com.prirera.dashboard.web.WebServerManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Общие помощники обработчиков: JSON-строки, чтение тела запроса и ответы.
 */
public final class JsonUtil {

    /** Sent as Access-Control-Allow-Origin: the origin of the dashboard page that F6 opens. */
    public static final String DASHBOARD_ORIGIN = "http://localhost:" + WebServerManager.PORT;
    /**
     * Minimum gap between chat polls. lastChatPoll is static, so all callers share one timestamp.
     */
    private static final long CHAT_POLL_INTERVAL_MS = 250;
    private static final AtomicLong lastChatPoll = new AtomicLong();

    private JsonUtil() {
    }

    /**
     * Returns a complete quoted JSON string literal, or null for null. Only the characters that
     * JMDConfig.extractString reads back are escaped.
     */
    public static String escape(String s) {
        // A null input gives the unquoted literal null. Otherwise a line break followed by "x" in
        // quotes becomes "\n\"x\"" inside outer quotes. Other control characters pass through as
        // they are.
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    public static String extractString(String json, String key) {
        return JMDConfig.extractString(json, key);
    }

    public static byte[] readAll(InputStream is) throws IOException {
        return is.readAllBytes();
    }

    /**
     * The length is counted in UTF-8 bytes, not chars, so Cyrillic text (2 bytes per letter) gets
     * the right Content-Length. The exchange is closed, so nothing can follow.
     */
    public static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
        exchange.close();
    }

    public static void addCorsHeaders(HttpExchange exchange) {
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", DASHBOARD_ORIGIN);
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
    }

    /**
     * Answers a CORS preflight with 204 and no body; true when the request was one.
     */
    public static boolean handleOptions(HttpExchange exchange) throws IOException {
        if (!"OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) return false;
        // -1 tells sendResponseHeaders there is no body at all.
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
        return true;
    }

    /**
     * Answers 403 when a browser sent the request from a page other than the dashboard on
     * localhost or 127.0.0.1 (clients that are not browsers send no Origin); true when it did.
     */
    public static boolean refuseForeignOrigin(HttpExchange exchange) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // Both host spellings of the same port are accepted because the page may be opened either
        // way. Any other origin, including another port on localhost, gets 403.
        if (origin == null || origin.equals(DASHBOARD_ORIGIN) || origin.equals("http://127.0.0.1:" + WebServerManager.PORT)) return false;
        send(exchange, 403, "{\"error\":\"Forbidden\"}");
        return true;
    }

    /**
     * True when the previous chat poll came less than 250 ms ago.
     */
    public static boolean isChatRateLimited() {
        long now = System.currentTimeMillis();
        // Every call stores its own time, even a refused one. Polls at 0, 200 and 400 ms therefore
        // refuse both later ones, since each gap is 200 ms.
        return now - lastChatPoll.getAndSet(now) < CHAT_POLL_INTERVAL_MS;
    }
}
