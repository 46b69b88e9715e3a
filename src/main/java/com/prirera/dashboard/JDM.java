/*
 * Client-side initializer that loads JMDConfig, points SkinManager at a config/JDM folder under
 * field_1697 of class_310.method_1551(), registers an F6 key binding and a connectJSD client
 * command, and hooks lifecycle and tick events. The WebServerManager is not started during
 * initialization but lazily from the start-of-tick handler, and it is stopped when the client
 * stops. The serverStarted flag is shared between the tick handler and the synchronized start,
 * stop and restart methods, and keeps the server from being started twice.
 */
package com.prirera.dashboard;

import com.prirera.dashboard.config.JMDConfig;
import com.prirera.dashboard.cosmetics.SkinManager;
import com.prirera.dashboard.web.WebServerManager;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v1.ClientCommandManager;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2585;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

public class JDM implements ClientModInitializer {

    public static final Logger LOGGER = LogManager.getLogger("JDM");
    /**
     * Assigned in onInitializeClient, so getInstance returns null before initialization has run.
     */
    private static JDM INSTANCE;

    private WebServerManager webServer;
    /**
     * The tick handler reads this without taking the lock, so volatile makes writes from the
     * synchronized methods visible to it.
     */
    private volatile boolean serverStarted = false;
    private class_304 openDashboardKey;

    public static JDM getInstance() { return INSTANCE; }

    /**
     * The same port appears in log lines, command feedback and the browser URL.
     */
    private static final int PORT = WebServerManager.PORT;

    @Override
    public void onInitializeClient() {
        INSTANCE = this;
        LOGGER.info("[JMD] === JDM инициализация ===");

        JMDConfig.getInstance().load();

        // When this is null, SkinManager.init is skipped entirely and no skin folder is
        // configured.
        File mcDir = class_310.method_1551().field_1697;
        if (mcDir != null) {
            Path configDir = Paths.get(mcDir.getAbsolutePath(), "config", "JDM");
            SkinManager.getInstance().init(configDir);
        }

        openDashboardKey = KeyBindingHelper.registerKeyBinding(
            new class_304("key.jdm.open", GLFW.GLFW_KEY_F6, "category.jdm")
        );

        ClientCommandManager.DISPATCHER.register(
            ClientCommandManager.literal("connectJSD")
                .executes(ctx -> {
                    ctx.getSource().sendFeedback(new class_2585("§e[JMD] Примусове перезавантаження..."));
                    // The restart is handed to execute on the object from class_310.method_1551()
                    // rather than run inside the command callback, so the feedback about success
                    // or failure arrives only after it has run, while the command has already
                    // returned 1.
                    class_310.method_1551().execute(() -> {
                        try {
                            forceRestartWebServer();
                            ctx.getSource().sendFeedback(new class_2585("§c[JMD-FORCE] Примусове перезавантаження! Веб-сервер силою піднято на " + PORT + ". Онови сторінку сайту."));
                        } catch (Exception e) {
                            ctx.getSource().sendFeedback(new class_2585("§c[JMD] Помилка: " + e.getMessage()));
                        }
                    });
                    return 1;
                })
        );

        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            LOGGER.info("[JMD] CLIENT_STARTED");
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            stopWebServer();
        });

        // A failed start leaves serverStarted false, so startWebServer is tried again on every
        // following tick until it succeeds.
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (!serverStarted) {
                startWebServer();
            }
            // Drains every queued press, so three quick presses open the browser three times.
            while (openDashboardKey.method_1436()) {
                openBrowser();
            }
        });
    }

    private synchronized void startWebServer() {
        // Re-checked under the lock because the tick handler tests the flag before entering.
        if (serverStarted) return;
        // Returns without starting when method_1551 returns null; a later tick retries.
        if (class_310.method_1551() == null) return;

        try {
            webServer = new WebServerManager();
            webServer.start();
            // The flag is set only after start() returns without throwing.
            serverStarted = true;
            LOGGER.info("[JMD-Server] ============================================");
            LOGGER.info("[JMD-Server]  Web server started on port " + PORT);
            LOGGER.info("[JMD-Server]  Dashboard: http://localhost:" + PORT);
            LOGGER.info("[JMD-Server]  Press F6 to open in browser");
            LOGGER.info("[JMD-Server] ============================================");
        } catch (Exception e) {
            LOGGER.error("[JMD-ERROR] Failed to start web server on port " + PORT + ": " + e.getMessage());
        }
    }

    private synchronized void stopWebServer() {
        // This is a no-op when no server exists; clearing the flag means a later tick would start
        // a fresh server.
        if (webServer != null) {
            webServer.stop();
            webServer = null;
            serverStarted = false;
            LOGGER.info("[JMD-Server] Web server stopped");
        }
    }

    /**
     * startWebServer catches and logs its own errors, so this method completes normally and logs
     * success even when the new server fails to start.
     */
    public synchronized void restartWebServer() throws Exception {
        LOGGER.info("[JMD] Restarting web server...");
        stopWebServer();
        startWebServer();
        LOGGER.info("[JMD] Web server restarted successfully");
    }

    /**
     * Unlike restartWebServer, this bypasses startWebServer, so exceptions from the constructor or
     * start() reach the caller, and serverStarted stays false, letting the tick handler retry.
     */
    public synchronized void forceRestartWebServer() throws Exception {
        LOGGER.info("[JMD-FORCE] Примусове перезавантаження...");
        serverStarted = false;
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
        webServer = new WebServerManager();
        webServer.start();
        serverStarted = true;
        LOGGER.info("[JMD-FORCE] Веб-сервер силою піднято на " + PORT);
    }

    public boolean isServerRunning() {
        // Reflects WebServerManager.isRunning rather than the serverStarted flag.
        return webServer != null && webServer.isRunning();
    }

    private void openBrowser() {
        String url = "http://localhost:" + PORT;
        try {
            // The Desktop API is tried first. Otherwise a command is chosen by os.name substring,
            // for example "Windows 10" contains "win" and uses rundll32, and anything matching
            // neither "win" nor "mac" falls to xdg-open.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                String os = System.getProperty("os.name").toLowerCase();
                Runtime rt = Runtime.getRuntime();
                if (os.contains("win")) {
                    rt.exec("rundll32 url.dll,FileProtocolHandler " + url);
                } else if (os.contains("mac")) {
                    rt.exec("open " + url);
                } else {
                    rt.exec("xdg-open " + url);
                }
            }
            LOGGER.info("[JMD] Browser opened: " + url);
        } catch (Exception e) {
            LOGGER.error("[JMD] Failed to open browser: " + url, e);
        }
    }
}
