/*
 * Exposes the SkinManager singleton over POST. The JSON body carries an action, and the handler
 * lists skins or capes, downloads one from a given input, or applies one by name, then answers
 * with JSON. The preamble matches the other POST handlers: CORS headers, a preflight reply, a
 * method check and JsonUtil's origin check. List actions go through itemsToJson. Fetch and apply
 * actions echo the filename or name along with a success flag taken from SkinManager's return
 * value. Any exception from SkinManager or the body parsing is logged and becomes a 500.
 */
package com.prirera.dashboard.web.handler;

import com.prirera.dashboard.JDM;
import com.prirera.dashboard.cosmetics.SkinManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CosmeticsHandler implements HttpHandler {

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
            JDM.LOGGER.info("[JMD-API] POST /api/cosmetics");
            String body;
            try (InputStream is = exchange.getRequestBody()) {
                body = new String(JsonUtil.readAll(is), StandardCharsets.UTF_8);
            }
            // An empty body gets its own 400 message here instead of reaching the missing-action
            // reply.
            if (body == null || body.isEmpty()) {
                JsonUtil.send(exchange, 400, "{\"error\":\"Empty request body\"}");
                return;
            }

            String action = JsonUtil.extractString(body, "action");
            // Only null is refused here; an empty action string reaches the default branch and
            // comes back as "Unknown action: " with nothing after it.
            if (action == null) {
                JsonUtil.send(exchange, 400, "{\"error\":\"Missing 'action' field\"}");
                return;
            }

            SkinManager sm = SkinManager.getInstance();

            // sm is fetched before the switch, so every action uses the same SkinManager instance
            // for the whole request.
            switch (action) {
                case "listSkins" -> {
                    List<SkinManager.CosmeticItem> items = sm.listSkins();
                    String json = itemsToJson(items);
                    JsonUtil.send(exchange, 200, json);
                }
                case "listCapes" -> {
                    List<SkinManager.CosmeticItem> items = sm.listCapes();
                    String json = itemsToJson(items);
                    JsonUtil.send(exchange, 200, json);
                }
                case "fetchSkin" -> {
                    String input = JsonUtil.extractString(body, "input");
                    // The fetch actions need "input", while the apply actions below need "name"; a
                    // missing or empty field gives 400 before SkinManager is called.
                    if (input == null || input.isEmpty()) {
                        JsonUtil.send(exchange, 400, "{\"error\":\"Missing 'input' field\"}");
                        return;
                    }
                    String filename = sm.downloadSkin(input);
                    // Success depends only on whether a filename came back, and the status stays
                    // 200 either way, so clients must read the success field to detect a failed
                    // download.
                    boolean ok = filename != null;
                    // On failure, filename is null and is still passed to JsonUtil.escape for the
                    // reply.
                    String json = "{\"success\":" + ok + ",\"action\":\"fetchSkin\",\"filename\":" + JsonUtil.escape(filename) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                case "fetchCape" -> {
                    String input = JsonUtil.extractString(body, "input");
                    if (input == null || input.isEmpty()) {
                        JsonUtil.send(exchange, 400, "{\"error\":\"Missing 'input' field\"}");
                        return;
                    }
                    String filename = sm.downloadCape(input);
                    boolean ok = filename != null;
                    String json = "{\"success\":" + ok + ",\"action\":\"fetchCape\",\"filename\":" + JsonUtil.escape(filename) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                case "applySkin" -> {
                    String name = JsonUtil.extractString(body, "name");
                    if (name == null || name.isEmpty()) {
                        JsonUtil.send(exchange, 400, "{\"error\":\"Missing 'name' field\"}");
                        return;
                    }
                    // applySkin's boolean becomes the success field as it is, and the reply echoes
                    // the requested name, not a resolved filename.
                    boolean ok = sm.applySkin(name);
                    String json = "{\"success\":" + ok + ",\"action\":\"applySkin\",\"name\":" + JsonUtil.escape(name) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                case "applyCape" -> {
                    String name = JsonUtil.extractString(body, "name");
                    if (name == null || name.isEmpty()) {
                        JsonUtil.send(exchange, 400, "{\"error\":\"Missing 'name' field\"}");
                        return;
                    }
                    // Same flow as applySkin, but for capes through applyCape.
                    boolean ok = sm.applyCape(name);
                    String json = "{\"success\":" + ok + ",\"action\":\"applyCape\",\"name\":" + JsonUtil.escape(name) + "}";
                    JsonUtil.send(exchange, 200, json);
                }
                default -> {
                    String msg = "{\"error\":" + JsonUtil.escape("Unknown action: " + action) + "}";
                    JsonUtil.send(exchange, 400, msg);
                }
            }
        } catch (Exception e) {
            JDM.LOGGER.error("[JMD-API] CosmeticsHandler error: {}", e.getMessage());
            try {
                JsonUtil.send(exchange, 500, "{\"error\":\"Internal error\"}");
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds {"items":[...]}, with a comma before every entry except the first, so an empty list
     * yields {"items":[]} and two items yield two comma-separated objects.
     */
    private String itemsToJson(List<SkinManager.CosmeticItem> items) {
        StringBuilder sb = new StringBuilder("{\"items\":[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(",");
            SkinManager.CosmeticItem item = items.get(i);
            // filename, name and type go through JsonUtil.escape, while active is appended as a
            // bare JSON boolean.
            sb.append("{\"filename\":").append(JsonUtil.escape(item.filename));
            sb.append(",\"name\":").append(JsonUtil.escape(item.name));
            sb.append(",\"type\":").append(JsonUtil.escape(item.type));
            sb.append(",\"active\":").append(item.active);
            sb.append("}");
        }
        sb.append("]}");
        return sb.toString();
    }
}
