/*
 * Takes POST requests that name an action and a player and turns them into chat commands sent
 * through the object returned by class_310.method_1551(). After the CORS headers, the preflight
 * reply, the method check and JsonUtil's origin check, the body is read as UTF-8 and its fields
 * are pulled out with JsonUtil.extractString. Whether the player is present is decided by a
 * case-insensitive name match over method_1562().method_2880(). Each action builds one command
 * string and passes it to sendCommand, which queues it on the client's own thread. A success reply
 * therefore means only that the command was queued.
 */
package com.prirera.dashboard.web.handler;

import com.prirera.dashboard.JDM;
import com.prirera.dashboard.config.JMDConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_310;
import net.minecraft.class_640;

public class CheckHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // These headers are set before any branch, so they accompany the preflight, the 405 and
        // the error replies as well.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", JsonUtil.DASHBOARD_ORIGIN);
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, OPTIONS");
        exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");

        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }

        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            JsonUtil.send(exchange, 405, "{\"error\":\"Method not allowed\"}");
            return;
        }

        // Checked after the method test, so a request with the wrong method gets 405 whatever its
        // origin, and preflights are answered before this runs.
        if (JsonUtil.refuseForeignOrigin(exchange)) return;

        try {
            JDM.LOGGER.info("[JMD-API] POST /api/check");
            String body;
            try (InputStream is = exchange.getRequestBody()) {
                body = new String(JsonUtil.readAll(is), StandardCharsets.UTF_8);
            }

            String action = JsonUtil.extractString(body, "action");
            String player = JsonUtil.extractString(body, "player");

            // An empty action passes this check and ends in the default branch, which answers 400.
            if (action == null || player == null || player.isEmpty()) {
                JsonUtil.send(exchange, 400, "{\"error\":\"Поля 'action' и 'player' обязательны\"}");
                return;
            }

            class_310 client = class_310.method_1551();
            // If field_1724 is null, the reply is 500 and no command is queued.
            if (client == null || client.field_1724 == null) {
                JsonUtil.send(exchange, 500, "{\"error\":\"Игрок не загружен\"}");
                return;
            }

            boolean playerOnline = false;
            // If method_1562() returns null, playerOnline stays false, and only the "start" action
            // looks at it.
            if (client.method_1562() != null) {
                for (class_640 entry : client.method_1562().method_2880()) {
                    if (entry.method_2966().getName().equalsIgnoreCase(player)) {
                        playerOnline = true;
                        break;
                    }
                }
            }

            switch (action) {
                case "start" -> {
                    if (!playerOnline) {
                        String msg = "{\"success\":false,\"error\":\"player_offline\",\"message\":" +
                                JsonUtil.escape("Игрок " + player + " не в сети") + "}";
                        JsonUtil.send(exchange, 200, msg);
                        return;
                    }
                    sendCommand(client, "/check " + player);
                    String json = "{\"success\":true,\"action\":\"start\",\"player\":" + JsonUtil.escape(player) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                case "stop" -> {
                    // "stop" sends the same /check command as "start" but skips the online test.
                    sendCommand(client, "/check " + player);
                    String json = "{\"success\":true,\"action\":\"stop\",\"player\":" + JsonUtil.escape(player) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                case "ban" -> {
                    String reason = JsonUtil.extractString(body, "reason");
                    String time = JsonUtil.extractString(body, "time");
                    if (reason == null) reason = "Нарушение правил";
                    String cmd;
                    // For example, time "1h" and reason "spam" give "/ban Bob 1h spam"; a time of
                    // "perm", an empty time or no time gives "/ban Bob spam"; a missing reason
                    // gets the default text.
                    if (time != null && !time.isEmpty() && !"perm".equals(time)) {
                        cmd = "/ban " + player + " " + time + " " + reason;
                    } else {
                        cmd = "/ban " + player + " " + reason;
                    }
                    sendCommand(client, cmd);
                    String json = "{\"success\":true,\"action\":\"ban\",\"player\":" + JsonUtil.escape(player) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                case "template" -> {
                    // An explicit templateText wins, but a null or empty value falls back to the
                    // configured template, so a blank field still sends that template.
                    String template = body.contains("\"templateText\"") ? JsonUtil.extractString(body, "templateText") : JMDConfig.getInstance().getCheckTemplate();
                    if (template == null || template.isEmpty()) {
                        template = JMDConfig.getInstance().getCheckTemplate();
                    }
                    sendCommand(client, "/msg " + player + " " + template);
                    String json = "{\"success\":true,\"action\":\"template\",\"player\":" + JsonUtil.escape(player) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                default -> {
                    String msg = "{\"error\":" + JsonUtil.escape("Неизвестное действие: " + action) + "}";
                    JsonUtil.send(exchange, 400, msg);
                }
            }
        } catch (Exception e) {
            JDM.LOGGER.error("[JMD-API] CheckHandler error: {}", e.getMessage());
            try {
                JsonUtil.send(exchange, 500, "{\"error\":\"Internal error\"}");
            } catch (Exception ignored) {}
        }
    }

    /**
     * client.execute defers the lambda to the client's thread, and field_1724 is checked again
     * because it can become null between the request check and the moment the task runs.
     */
    private void sendCommand(class_310 client, String command) {
        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_3142(command);
                JDM.LOGGER.info("[JMD-API] Check executed: " + command);
            }
        });
    }
}
