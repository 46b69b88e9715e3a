/*
 * Serves a GET-only HTTP endpoint that reports player and server state as JSON. handle sets CORS
 * headers, answers OPTIONS, rejects other methods with 405, and otherwise returns the JSON from
 * buildInfoJson as a 200 response. buildInfoJson starts from default values and overwrites each
 * one only when its lookup succeeds. Any exception that escapes is logged and answered with 500.
 */
package com.prirera.dashboard.web.handler;

import com.prirera.dashboard.JDM;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_642;

/**
 * GET /api/info – информация об игроке и сервере.
 */
public class InfoHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Headers are set before any response is sent, so the OPTIONS and 405 replies carry them
        // too.
        JsonUtil.addCorsHeaders(exchange);
        if (JsonUtil.handleOptions(exchange)) return;
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            JsonUtil.send(exchange, 405, "{\"error\":\"Method not allowed\"}");
            return;
        }

        try {
            JDM.LOGGER.info("[JMD-API] GET /api/info");
            String json = buildInfoJson();
            JDM.LOGGER.info("[JMD-API] Info -> {} bytes", json.length());
            JsonUtil.send(exchange, 200, json);
        } catch (Exception e) {
            JDM.LOGGER.error("[JMD-API] InfoHandler error: {}", e.getMessage());
            // A failure while sending the 500 is ignored, so handle does not throw after the error
            // is logged.
            try { JsonUtil.send(exchange, 500, "{\"error\":\"Internal error\"}"); } catch (Exception ignored) {}
        }
    }

    private String buildInfoJson() {
        class_310 client = class_310.method_1551();

        // These defaults reach the JSON whenever the client, player or server data is null or a
        // lookup throws. connected becomes true only after a name is read.
        String playerName = "Не в игре";
        String serverIp = "Не подключён";
        String role = "Игрок";
        boolean connected = false;
        StringBuilder playersJson = new StringBuilder("[");

        if (client != null) {
            if (client.field_1724 != null) {
                try {
                    playerName = client.field_1724.method_7334().getName();
                    connected = true;
                } catch (Exception e) {
                    JDM.LOGGER.warn("[JMD-API] Failed to get player name: {}", e.getMessage());
                }
            }

            // If method_1558 returns null and method_1496 is true, a fixed label replaces the
            // default.
            try {
                class_642 serverData = client.method_1558();
                if (serverData != null) {
                    serverIp = serverData.field_3761;
                } else if (client.method_1496()) {
                    serverIp = "Одиночная игра";
                }
            } catch (Exception e) {
                JDM.LOGGER.warn("[JMD-API] Failed to get server info: {}", e.getMessage());
            }

            // Список онлайн-игроков
            if (client.method_1562() != null) {
                // Names are collected before anything is appended, so an exception while reading
                // entries leaves the array as "[]".
                try {
                    List<String> online = new ArrayList<>();
                    for (class_640 entry : client.method_1562().method_2880()) {
                        online.add(entry.method_2966().getName());
                    }
                    // For two names, a comma is written only before the second, giving [a,b],
                    // where each item is escape's output.
                    for (int i = 0; i < online.size(); i++) {
                        if (i > 0) playersJson.append(",");
                        playersJson.append(JsonUtil.escape(online.get(i)));
                    }
                } catch (Exception e) {
                    JDM.LOGGER.warn("[JMD-API] Failed to get player list: {}", e.getMessage());
                }
            }
        }
        // This is outside the client check, so a null client still yields "[]".
        playersJson.append("]");

        // escape's result is inserted directly as each value, with no quotes added here.
        return "{"
            + "\"playerName\":" + JsonUtil.escape(playerName)
            + ",\"serverIp\":" + JsonUtil.escape(serverIp)
            + ",\"role\":" + JsonUtil.escape(role)
            + ",\"connected\":" + (connected ? "true" : "false")
            + ",\"onlinePlayers\":" + playersJson.toString()
            + "}";
    }
}
