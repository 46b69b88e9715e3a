/*
 * Takes a POST with a "command" field and queues that text to be sent through
 * client.field_1724.method_3142 by way of client.execute. Before that come the CORS headers, a 204
 * for preflights, a 405 for other methods and JsonUtil.refuseForeignOrigin. Any exception after
 * those steps is logged and answered with 500.
 */
package com.prirera.dashboard.web.handler;

import com.prirera.dashboard.JDM;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_310;

public class CommandHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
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

        if (JsonUtil.refuseForeignOrigin(exchange)) return;

        try {
            JDM.LOGGER.info("[JMD-API] POST /api/command");
            String body;
            try (InputStream is = exchange.getRequestBody()) {
                body = new String(JsonUtil.readAll(is), StandardCharsets.UTF_8);
            }
            String command = JsonUtil.extractString(body, "command");

            // A missing or empty command is refused with 400 before the client object is looked
            // up.
            if (command == null || command.isEmpty()) {
                JsonUtil.send(exchange, 400, "{\"error\":\"Поле 'command' обязательно\"}");
                return;
            }

            JDM.LOGGER.info("[JMD-API] Command: {}", command);
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1724 == null) {
                JsonUtil.send(exchange, 500, "{\"error\":\"Игрок не загружен\"}");
                return;
            }

            // The task runs later on the client's thread; if field_1724 is null by then, nothing
            // is sent, although the reply below has already reported success.
            client.execute(() -> {
                if (client.field_1724 != null) {
                    client.field_1724.method_3142(command);
                    JDM.LOGGER.info("[JMD-API] Executed: {}", command);
                }
            });

            // The reply echoes the command as it was received, escaped as a JSON string value.
            String json = "{\"success\":true,\"command\":" + JsonUtil.escape(command) + "}";
            JsonUtil.send(exchange, 200, json);
        } catch (Exception e) {
            JDM.LOGGER.error("[JMD-API] CommandHandler error: {}", e.getMessage());
            try {
                JsonUtil.send(exchange, 500, "{\"error\":\"Internal error\"}");
            } catch (Exception ignored) {}
        }
    }
}
