/*
 * Runs a small local HTTP server that serves a PNG-signed body for any path, or an HTML body for
 * paths ending in notpng.png. The cosmetics API is then checked from fetching through listing to
 * applying. Files are checked in the config/JDM folders under the game dir.
 */
package com.prirera.dashboard;

import static com.prirera.dashboard.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirera.dashboard.config.JMDConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The skin and cape library through /api/cosmetics, fetching from a local HTTP server. */
class CosmeticsTest {

    /**
     * Starts with the same signature SkinManager checks, followed by a few more bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    private static Path gameDir;
    private static HttpServer images;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            // Always answers 200, so the HTML body can only be refused by the PNG signature check.
            byte[] body = exchange.getRequestURI().getPath().endsWith("notpng.png")
                    ? "<html>nope</html>".getBytes(StandardCharsets.UTF_8) : PNG;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        images.start();
        base = "http://127.0.0.1:" + images.getAddress().getPort();
        // The image server is started first, so base is known before any test runs.
        gameDir = boot("cosmetics");
        awaitServer();
    }

    @AfterAll
    static void stopImages() {
        images.stop(0);
    }

    private static JsonObject cosmetics(String body) throws Exception {
        return JsonParser.parseString(post("/api/cosmetics", body).body()).getAsJsonObject();
    }

    private static JsonObject firstItem(String listAction) throws Exception {
        return cosmetics("{\"action\":\"" + listAction + "\"}").getAsJsonArray("items").get(0).getAsJsonObject();
    }

    @Test
    void fetchedSkinAndCapeAreListedAndApplied() throws Exception {
        // The saved filename comes from the URL's last path segment, and the saved bytes must
        // equal what was served.
        JsonObject skin = cosmetics("{\"action\":\"fetchSkin\",\"input\":\"" + base + "/skins/Steve.png\"}");
        assertTrue(skin.get("success").getAsBoolean());
        assertEquals("Steve.png", skin.get("filename").getAsString());
        assertArrayEquals(PNG, Files.readAllBytes(gameDir.resolve("config/JDM/skins/Steve.png")));
        assertTrue(cosmetics("{\"action\":\"fetchCape\",\"input\":\"" + base + "/capes/red.png\"}").get("success").getAsBoolean());
        assertTrue(Files.exists(gameDir.resolve("config/JDM/capes/red.png")));

        JsonObject listed = firstItem("listSkins");
        assertEquals("Steve.png", listed.get("filename").getAsString());
        assertEquals("Steve", listed.get("name").getAsString());
        assertEquals("skin", listed.get("type").getAsString());
        // A freshly fetched skin is not active until it is applied.
        assertFalse(listed.get("active").getAsBoolean());

        assertTrue(cosmetics("{\"action\":\"applySkin\",\"name\":\"Steve.png\"}").get("success").getAsBoolean());
        assertTrue(cosmetics("{\"action\":\"applyCape\",\"name\":\"red.png\"}").get("success").getAsBoolean());
        // Reloads the config from storage, so the active flags below show what was stored, not
        // only what is held in memory.
        JMDConfig.getInstance().load();
        // The other tests save no skin, so Steve.png is the only entry and comes first.
        assertTrue(firstItem("listSkins").get("active").getAsBoolean());
        assertTrue(firstItem("listCapes").get("active").getAsBoolean());
    }

    @Test
    void bodyThatIsNotPngOrCannotBeFetchedIsNotSaved() throws Exception {
        // The first URL serves HTML and the second fails to fetch. Both must answer success false
        // with a JSON null filename.
        for (String url : new String[] {base + "/notpng.png", "http://127.0.0.1:1/none.png"}) {
            JsonObject answer = cosmetics("{\"action\":\"fetchSkin\",\"input\":\"" + url + "\"}");
            assertFalse(answer.get("success").getAsBoolean());
            assertTrue(answer.get("filename").isJsonNull());
        }
        assertFalse(Files.exists(gameDir.resolve("config/JDM/skins/notpng.png")));
        // A fetch with no input is refused with 400.
        assertEquals(400, post("/api/cosmetics", "{\"action\":\"fetchSkin\"}").statusCode());
    }

    @Test
    void unknownNameIsNotApplied() throws Exception {
        // An apply with a name that no listed file has must report failure.
        assertFalse(cosmetics("{\"action\":\"applySkin\",\"name\":\"nobody.png\"}").get("success").getAsBoolean());
    }
}
