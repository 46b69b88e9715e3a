/*
 * Checks the served page and its references to every API path, the 404 answers of the static
 * handler, the config round trip through storage, and migration of the old config file when
 * storage is empty. Each config check reloads JMDConfig from disk before reading it back over
 * HTTP.
 */
package com.prirera.dashboard;

import static com.prirera.dashboard.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirera.dashboard.config.JMDConfig;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard page and the config API, with the config's storage and the old config migration. */
class DashboardTest {

    private static Path gameDir;

    @BeforeAll
    static void start() throws Exception {
        gameDir = boot("dashboard");
        awaitServer();
    }

    @Test
    void pageIsServedAndUnknownPathsAreNotFound() throws Exception {
        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").orElse(""));
        // The page must mention each API path the dashboard calls.
        for (String api : new String[] {"/api/info", "/api/chat?after=", "/api/command", "/api/check", "/api/config", "/api/cosmetics"}) {
            assertTrue(page.body().contains(api), api);
        }
        assertEquals(404, get("/missing.html").statusCode());
        // The encoded dots decode to "..", so the request is refused with 404 even though the path
        // is inside the mod.
        assertEquals(404, get("/%2e%2e/fabric.mod.json").statusCode());
    }

    @Test
    void configUpdateIsKeptInStorage() throws Exception {
        // The text block's trailing backslashes keep the JSON on one line. The template contains
        // an escaped quote and a newline, which must survive storage and come back escaped.
        String update = """
                {"checkTemplate":"Зайди в \\"Discord\\"\\nсейчас","muteRules":[{"id":"9.1","name":"Флуд","time":"10m","reason":"Пункт 9.1"}],\
                "banRules":[{"id":"9.2","name":"Читы","time":"perm","reason":"Пункт 9.2"}],"theme_settings":{"current":"light","custom":{"accent":"#ff0000"}}}""";
        HttpResponse<String> answer = post("/api/config", update);
        assertEquals(200, answer.statusCode());

        // Reloading before the GET makes the answer come from what was written to storage.
        JMDConfig.getInstance().load();
        String body = get("/api/config").body();
        // Checks the raw body, so the quote and newline must be escaped in the output, not just
        // parse back to the same value.
        assertTrue(body.contains("\"checkTemplate\":\"Зайди в \\\"Discord\\\"\\nсейчас\""), body);
        JsonObject config = JsonParser.parseString(body).getAsJsonObject();
        assertEquals("Пункт 9.1", config.getAsJsonArray("muteRules").get(0).getAsJsonObject().get("reason").getAsString());
        assertEquals(1, config.getAsJsonArray("banRules").size());
        assertEquals("perm", config.getAsJsonArray("banRules").get(0).getAsJsonObject().get("time").getAsString());
        assertEquals("#ff0000", config.getAsJsonObject("theme_settings").getAsJsonObject("custom").get("accent").getAsString());
    }

    @Test
    void emptyConfigUpdateIsRejected() throws Exception {
        assertEquals(400, post("/api/config", "").statusCode());
    }

    @Test
    void oldConfigIsMigratedWhenStorageIsEmpty() throws Exception {
        // With storage removed, load has only the old config file under
        // config/JustModerationDashboard to read.
        deleteRecursively(STORAGE);
        Path old = gameDir.resolve("config/JustModerationDashboard/config.jmd");
        Files.createDirectories(old.getParent());
        Files.writeString(old, """
                {"checkTemplate":"Старый шаблон","muteRules":[{"id":"7.1","name":"Спам","time":"5m","reason":"Пункт 7.1"}],"banRules":[],\
                "cosmetics":"{\\"skin\\":\\"steve.png\\"}"}""");

        JMDConfig.getInstance().load();

        JsonObject config = JsonParser.parseString(get("/api/config").body()).getAsJsonObject();
        assertEquals("Старый шаблон", config.get("checkTemplate").getAsString());
        assertEquals("7.1", config.getAsJsonArray("muteRules").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("steve.png", config.getAsJsonObject("cosmetics").get("skin").getAsString());
        // Migration must also write the result to config.json in storage.
        assertTrue(Files.readString(STORAGE.resolve("config.json")).contains("Старый шаблон"));
    }
}
