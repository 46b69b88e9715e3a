/*
 * Keeps skin and cape PNGs in two folders under the directory given to init, fetches new ones over
 * HTTP, and stores the chosen file for each type in JMDConfig. The listing and apply methods pair
 * each folder with the type string "skin" or "cape", which is also the key of the active value in
 * the config. init must run first; before it, every listing is empty. A download is checked
 * against the PNG signature before it is written, and any failure is logged and returns null.
 */
package com.prirera.dashboard.cosmetics;

import com.prirera.dashboard.JDM;
import com.prirera.dashboard.config.JMDConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Локальная библиотека скинов и плащей: PNG-файлы в config/JDM/skins и config/JDM/capes.
 * Активный выбор хранится в конфигурации (cosmetics).
 */
public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();
    /**
     * Compared with the start of each downloaded body; a body shorter than this array is refused
     * before any comparison.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /**
     * Shared by all downloads: connecting may take up to 10 s, and redirects are followed under
     * the NORMAL policy, so a URL that redirects still yields the final body.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private Path skinsDir;
    private Path capesDir;

    /**
     * One row of a listing: filename keeps the .png ending, name drops it, and active is true only
     * for the file the config names for that type.
     */
    public static class CosmeticItem {
        public String filename;
        public String name;
        public String type;
        public boolean active;
    }

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /**
     * If a folder cannot be created, the error is only logged and the paths stay set; list then
     * finds no directory and returns an empty list.
     */
    public void init(Path configDir) {
        skinsDir = configDir.resolve("skins");
        capesDir = configDir.resolve("capes");
        try {
            Files.createDirectories(skinsDir);
            Files.createDirectories(capesDir);
        } catch (IOException e) {
            JDM.LOGGER.error("[JMD-Skins] Failed to create " + configDir + ": " + e.getMessage());
        }
    }

    public List<CosmeticItem> listSkins() {
        return list(skinsDir, "skin");
    }

    public List<CosmeticItem> listCapes() {
        return list(capesDir, "cape");
    }

    public String downloadSkin(String input) {
        return download(input, "https://mc-heads.net/skin/" + input, skinsDir);
    }

    public String downloadCape(String input) {
        return download(input, "http://s.optifine.net/capes/" + input + ".png", capesDir);
    }

    public boolean applySkin(String name) {
        return apply(listSkins(), "skin", name);
    }

    public boolean applyCape(String name) {
        return apply(listCapes(), "cape", name);
    }

    private List<CosmeticItem> list(Path dir, String type) {
        List<CosmeticItem> items = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) return items;
        String active = JMDConfig.getInstance().getCosmeticActive(type);
        try (Stream<Path> files = Files.list(dir)) {
            files.map(p -> p.getFileName().toString())
                    .filter(f -> f.endsWith(".png"))
                    .sorted()
                    .forEach(f -> {
                        CosmeticItem item = new CosmeticItem();
                        item.filename = f;
                        // Cuts off the ".png" ending, so "Steve.png" gives the name "Steve". The
                        // item is active only when the config value for its type is exactly
                        // "Steve.png".
                        item.name = f.substring(0, f.length() - ".png".length());
                        item.type = type;
                        item.active = f.equals(active);
                        items.add(item);
                    });
        } catch (IOException e) {
            JDM.LOGGER.error("[JMD-Skins] Failed to list " + dir + ": " + e.getMessage());
        }
        return items;
    }

    private boolean apply(List<CosmeticItem> items, String type, String name) {
        // The name must match a listed filename exactly, ending and case included, so "Steve"
        // fails where "Steve.png" succeeds. On failure the config is left untouched.
        if (items.stream().noneMatch(item -> item.filename.equals(name))) return false;
        JMDConfig.getInstance().setCosmeticActive(type, name);
        return true;
    }

    /**
     * The input is an http(s) URL of a PNG, or a player nickname fetched from nicknameUrl. Returns
     * the saved file name, or null when the body could not be fetched or is not a PNG.
     */
    private String download(String input, String nicknameUrl, Path dir) {
        boolean isUrl = input.startsWith("http://") || input.startsWith("https://");
        try {
            URI uri = URI.create(isUrl ? input : nicknameUrl);
            // A URL keeps only its last path segment, while a nickname is used whole. Any
            // character outside letters, digits, dot, underscore and hyphen then becomes '_', so
            // the nickname "Steve!" is saved as "Steve_.png".
            String name = isUrl ? uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1) : input;
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
            // A URL whose path ends in '/' leaves an empty name, so nothing is fetched.
            if (name.isEmpty()) return null;
            String filename = name.endsWith(".png") ? name : name + ".png";

            HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15)).GET().build();
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            byte[] body = response.body();
            // Only a 200 reply whose body starts with the signature is saved. Any other status, a
            // short body or a different start returns null.
            if (response.statusCode() != 200 || body.length < PNG_SIGNATURE.length
                    || !Arrays.equals(Arrays.copyOf(body, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
                JDM.LOGGER.warn("[JMD-Skins] Not a PNG from " + uri + " (HTTP " + response.statusCode() + ")");
                return null;
            }
            // Replaces any file of the same name already in the folder.
            Files.write(dir.resolve(filename), body);
            JDM.LOGGER.info("[JMD-Skins] Saved " + dir.resolve(filename));
            return filename;
        } catch (Exception e) {
            JDM.LOGGER.warn("[JMD-Skins] Failed to fetch " + input + ": " + e.getMessage());
            return null;
        }
    }
}
