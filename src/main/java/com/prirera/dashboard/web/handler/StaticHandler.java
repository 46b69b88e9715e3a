/*
 * Serves the dashboard's files from class-path resources under /web, with a content type chosen
 * from the file ending. Anything not found, or any path containing "..", gets a JSON 404.
 */
package com.prirera.dashboard.web.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Отдаёт страницу панели из ресурсов мода под web/; "/" – это web/index.html.
 */
public class StaticHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // getPath returns the decoded path, so an encoded "%2e%2e" arrives here as ".." and is
        // caught by the check below.
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) path = "/index.html";

        // Paths with ".." are refused before any lookup, so a request cannot reach resources
        // outside /web.
        InputStream in = path.contains("..") ? null : StaticHandler.class.getResourceAsStream("/web" + path);
        if (in == null) {
            JsonUtil.send(exchange, 404, "{\"error\":\"Not found\"}");
            return;
        }
        // Closing the response body stream ends the exchange on this path; the 404 path is closed
        // inside JsonUtil.send.
        try (in) {
            byte[] bytes = JsonUtil.readAll(in);
            exchange.getResponseHeaders().set("Content-Type", contentType(path));
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    private static String contentType(String path) {
        // Takes the text after the last dot, so "/app.js" gives "js". A path with no dot yields
        // the whole path, which falls to application/octet-stream.
        String ending = path.substring(path.lastIndexOf('.') + 1);
        return switch (ending) {
            case "html" -> "text/html; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "js" -> "application/javascript; charset=utf-8";
            case "json" -> "application/json; charset=utf-8";
            case "png" -> "image/png";
            case "svg" -> "image/svg+xml";
            default -> "application/octet-stream";
        };
    }
}
