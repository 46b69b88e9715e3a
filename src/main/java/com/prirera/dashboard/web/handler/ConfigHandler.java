/*
 * Serves the whole config as JSON on GET and merges a JSON body into it on POST, answering with
 * the config as it stands after the update. CORS headers, preflight answers, origin checks and
 * replies all go through JsonUtil.
 */
package com.prirera.dashboard.web.handler;

import com.prirera.dashboard.JDM;
import com.prirera.dashboard.config.JMDConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * GET /api/config – вся конфигурация; POST /api/config – обновление её полей.
 */
public class ConfigHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Set before anything else, so the preflight reply and error replies carry these headers
        // too.
        JsonUtil.addCorsHeaders(exchange);
        if (JsonUtil.handleOptions(exchange)) return;

        try {
            String method = exchange.getRequestMethod();
            if ("GET".equalsIgnoreCase(method)) {
                JDM.LOGGER.info("[JMD-API] GET /api/config");
                JsonUtil.send(exchange, 200, JMDConfig.getInstance().getConfigJson());
            } else if ("POST".equalsIgnoreCase(method)) {
                // Only POST checks the Origin. A refused request has already received its 403, so
                // the handler just returns.
                if (JsonUtil.refuseForeignOrigin(exchange)) return;
                JDM.LOGGER.info("[JMD-API] POST /api/config");
                String body;
                try (InputStream is = exchange.getRequestBody()) {
                    body = new String(JsonUtil.readAll(is), StandardCharsets.UTF_8);
                }
                // A body of only whitespace counts as empty and gets 400 without touching the
                // config.
                if (body.isBlank()) {
                    JsonUtil.send(exchange, 400, "{\"error\":\"Empty request body\"}");
                    return;
                }
                JMDConfig.getInstance().updateFromJson(body);
                JsonUtil.send(exchange, 200, JMDConfig.getInstance().getConfigJson());
            } else {
                JsonUtil.send(exchange, 405, "{\"error\":\"Method not allowed\"}");
            }
        } catch (Exception e) {
            JDM.LOGGER.error("[JMD-API] ConfigHandler error: {}", e.getMessage());
            try {
                JsonUtil.send(exchange, 500, "{\"error\":\"Internal error\"}");
            } catch (Exception ignored) {}
        }
    }
}
