/*
 * Serves the chat log over GET for incremental polling. The client passes after=<id> and receives
 * the messages newer than that id, plus a lastId to send on its next poll. When JsonUtil reports
 * that chat is rate limited, the reply is an empty list that echoes the requested id, so the
 * client's cursor stays where it was. OPTIONS preflights get 204 with no body, and other methods
 * get 405.
 */
package com.prirera.dashboard.web.handler;

import com.prirera.dashboard.JDM;
import com.prirera.dashboard.web.ChatMessageQueue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

public class ChatHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonUtil.addCorsHeaders(exchange);

        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(204, -1);
            // No body is written for the preflight, so the exchange is closed here to finish it.
            exchange.close();
            return;
        }

        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            JsonUtil.send(exchange, 405, "{\"error\":\"Method not allowed\"}");
            return;
        }

        try {
            JDM.LOGGER.info("[JMD-API] GET /api/chat");

            if (JsonUtil.isChatRateLimited()) {
                long afterId = 0;
                String query = exchange.getRequestURI().getQuery();
                // A query is read only if it starts exactly with after=, so "after=42" gives 42,
                // while "x=1&after=42" or "after=abc" leave 0 and the whole log is returned.
                if (query != null && query.startsWith("after=")) {
                    try { afterId = Long.parseLong(query.substring(6)); } catch (NumberFormatException ignored) {}
                }
                String empty = "{\"messages\":[],\"lastId\":" + afterId + "}";
                JsonUtil.send(exchange, 200, empty);
                return;
            }

            String query = exchange.getRequestURI().getQuery();
            long afterId = 0;
            if (query != null && query.startsWith("after=")) {
                try { afterId = Long.parseLong(query.substring(6)); } catch (NumberFormatException ignored) {}
            }

            List<ChatMessageQueue.ChatMessage> newMessages = ChatMessageQueue.getInstance().getAfter(afterId);
            StringBuilder json = new StringBuilder();
            json.append("{\"messages\":[");
            for (int i = 0; i < newMessages.size(); i++) {
                ChatMessageQueue.ChatMessage msg = newMessages.get(i);
                if (i > 0) json.append(",");
                json.append("{\"id\":").append(msg.id).append(",");
                // The result of JsonUtil.escape is placed as a complete JSON value with no quotes
                // added here.
                json.append("\"text\":").append(JsonUtil.escape(msg.text)).append(",");
                json.append("\"timestamp\":").append(msg.timestamp);
                json.append("}");
            }
            json.append("],\"lastId\":");
            // With after=10 and messages 11 and 12, lastId is 12; with no new messages it echoes
            // 10, so the next poll asks from the same point.
            if (newMessages.isEmpty()) {
                json.append(afterId);
            } else {
                json.append(newMessages.get(newMessages.size() - 1).id);
            }
            json.append("}");
            JDM.LOGGER.info("[JMD-API] Chat -> {} messages", newMessages.size());
            JsonUtil.send(exchange, 200, json.toString());
        } catch (Exception e) {
            JDM.LOGGER.error("[JMD-API] ChatHandler error: {}", e.getMessage());
            try {
                JsonUtil.send(exchange, 500, "{\"error\":\"Internal error\"}");
            } catch (Exception ignored) {}
        }
    }
}
