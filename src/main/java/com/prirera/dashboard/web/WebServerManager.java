package com.prirera.dashboard.web;

import com.prirera.dashboard.JDM;
import com.prirera.dashboard.web.handler.ChatHandler;
import com.prirera.dashboard.web.handler.CheckHandler;
import com.prirera.dashboard.web.handler.CommandHandler;
import com.prirera.dashboard.web.handler.ConfigHandler;
import com.prirera.dashboard.web.handler.CosmeticsHandler;
import com.prirera.dashboard.web.handler.InfoHandler;
import com.prirera.dashboard.web.handler.JsonUtil;
import com.prirera.dashboard.web.handler.StaticHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WebServerManager {

    public static final int PORT = 8080;

    private HttpServer server;
    private ExecutorService executor;
    /**
     * This is captured when the manager is constructed, not when start runs, so the uptime
     * reported by the health endpoint keeps counting across restarts.
     */
    private final long startTime = System.currentTimeMillis();

    public void start() throws Exception {
        try {
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", PORT);
            // The port is bound inside HttpServer.create, before the pool exists, so a port clash
            // leaves no worker threads behind.
            server = HttpServer.create(address, 0);

            // Three threads cap how many requests run at once, and daemon threads don't keep the
            // JVM alive after the rest of the program ends.
            executor = Executors.newFixedThreadPool(3, r -> {
                Thread t = new Thread(r, "Dashboard-HTTP-Worker");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);

            // HttpServer picks the longest matching context prefix, so this root context receives
            // every path not claimed below, such as /api/unknown.
            server.createContext("/", new StaticHandler());
            server.createContext("/api/chat", new ChatHandler());
            server.createContext("/api/command", new CommandHandler());
            server.createContext("/api/info", new InfoHandler());
            server.createContext("/api/check", new CheckHandler());
            server.createContext("/api/config", new ConfigHandler());
            server.createContext("/api/cosmetics", new CosmeticsHandler());
            server.createContext("/api/health", new HealthHandler());

            server.start();
            JDM.LOGGER.info("[JMD-Server] WebServer started successfully on port: {}", PORT);
        } catch (BindException e) {
            JDM.LOGGER.error("[JMD-ERROR] Port {} is already in use", PORT);
            // The exception is rethrown after logging so that callers, restart included, see the
            // failure instead of a silently dead server.
            throw e;
        }
    }

    public void stop() {
        if (server != null) {
            // Waits up to 2 seconds for exchanges in progress; the server goes first so no new
            // tasks reach the pool during its shutdown.
            server.stop(2);
            server = null;
        }
        if (executor != null) {
            executor.shutdown();
            try {
                // Already queued tasks get 3 seconds to finish before the pool is interrupted.
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                // The interrupt flag is restored so that code further up the stack still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    public boolean isRunning() {
        return server != null;
    }

    public void restart() throws Exception {
        stop();
        Thread.yield();
        // The 200 ms pause lets the old socket finish closing before the same port is bound again;
        // an interrupt cuts the pause short, but the restart still proceeds with the flag
        // restored.
        try { Thread.sleep(200); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        start();
        JDM.LOGGER.info("[JMD-Server] Web server restarted");
    }

    public int getPort() {
        return PORT;
    }

    /**
     * An inner class rather than a separate handler, so it can read startTime from the manager
     * that owns it.
     */
    private class HealthHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JsonUtil.addCorsHeaders(exchange);
            if (JsonUtil.handleOptions(exchange)) return;

            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                JsonUtil.send(exchange, 405, "{\"error\":\"Method not allowed\"}");
                return;
            }

            try {
                JDM.LOGGER.info("[JMD-API] GET /api/health");
                // For example, a request 90000 ms after the manager was built yields
                // "uptime":90000.
                long uptime = System.currentTimeMillis() - startTime;
                String json = "{" +
                        "\"status\":\"ok\"," +
                        "\"uptime\":" + uptime + "," +
                        "\"port\":" + PORT +
                        "}";
                JsonUtil.send(exchange, 200, json);
            } catch (Exception e) {
                JDM.LOGGER.error("[JMD-API] HealthHandler error: {}", e.getMessage());
                try {
                    JsonUtil.send(exchange, 500, "{\"error\":\"Internal error\"}");
                } catch (Exception ignored) {}
            }
        }
    }
}
