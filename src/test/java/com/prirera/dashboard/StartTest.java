/*
 * Shares one booted game across four tests whose order matters: file and HTTP checks, two key
 * presses in one game-thread task, a forced restart through /connectJSD, and finally quit, which
 * ends the game the earlier tests use.
 */
package com.prirera.dashboard;

import static com.prirera.dashboard.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Start, the F6 key, /connectJSD and quit, in a single-player world on a first start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    private static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        // The game directory that boot returns is kept for the skins and capes folder checks.
        gameDir = boot("start");
        awaitServer();
    }

    @Test
    @Order(1)
    void firstStartWritesDefaultConfigAndServesHealth() throws Exception {
        for (String file : List.of("config.json", "rules.json", "theme.json")) {
            assertTrue(Files.exists(STORAGE.resolve(file)), file);
        }
        // The match expects compact JSON, with no space after the colon.
        assertTrue(Files.readString(STORAGE.resolve("rules.json")).contains("\"name\":\"Оскорбление игроков\""));
        assertTrue(Files.isDirectory(gameDir.resolve("config/JDM/skins")));
        assertTrue(Files.isDirectory(gameDir.resolve("config/JDM/capes")));
        assertTrue(get("/api/health").body().startsWith("{\"status\":\"ok\""));
        assertTrue(get("/api/info").body().contains("\"serverIp\":\"Одиночная игра\""));
    }

    @Test
    @Order(2)
    void keyOpensDashboardOncePerPressEvenWithinOneTick() throws Exception {
        Path opened = LOCAL_APP_DATA.resolve("opened-urls.txt");
        Files.deleteIfExists(opened);
        // Both presses go in one task on the game thread, and the two expected URLs show that each
        // press opens the browser once.
        onGameThread(() -> {
            Main.console(client, "key key.jdm.open");
            Main.console(client, "key key.jdm.open");
        });
        waitUntil("the browser was opened twice", () -> {
            try {
                // An I/O failure during a poll counts as false for that poll.
                return Files.exists(opened) && Files.readAllLines(opened, StandardCharsets.UTF_8).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(List.of("http://localhost:8080", "http://localhost:8080"), Files.readAllLines(opened));
    }

    @Test
    @Order(3)
    void connectCommandRestartsServerWithTwoFeedbackLines() throws Exception {
        console("/connectJSD");
        // The JMD-FORCE line is the one awaited, so both checks below run after it has appeared.
        waitUntil("the restart feedback", () -> chat().stream().anyMatch(l -> l.startsWith("§c[JMD-FORCE]")));
        assertTrue(chat().contains("§e[JMD] Примусове перезавантаження..."));
        assertEquals(200, get("/api/health").statusCode());
        assertTrue(sent().isEmpty(), "a client command is not sent to the server");
    }

    @Test
    @Order(4)
    void quitStopsTheServer() throws Exception {
        console("quit");
        waitUntil("port 8080 is free", GameFixture::portFree);
    }
}
