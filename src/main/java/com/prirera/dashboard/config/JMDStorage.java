/*
 * Keeps plain-text JSON files for config, rules and theme in a JMD folder under LOCALAPPDATA, or
 * under user.home/AppData/Local when that variable is unset or empty, through an eagerly created
 * singleton. Reads return trimmed text, or null when the file is absent or an IOException occurs.
 * Writes create the folder first and log failures instead of throwing. mergeAll and the config
 * field methods treat JSON as text, stripping outer braces and splitting or searching strings
 * rather than parsing.
 */
package com.prirera.dashboard.config;

import com.prirera.dashboard.JDM;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JMDStorage {

    private static final JMDStorage INSTANCE = new JMDStorage();
    /**
     * Computed on the first getBasePath call and reused afterwards.
     */
    private Path basePath;

    private JMDStorage() {}

    public static JMDStorage getInstance() { return INSTANCE; }

    public Path getBasePath() {
        if (basePath == null) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData == null || localAppData.isEmpty()) {
                localAppData = System.getProperty("user.home") + "/AppData/Local";
            }
            basePath = Paths.get(localAppData, "JMD");
        }
        return basePath;
    }

    public void ensureDir() throws IOException {
        Files.createDirectories(getBasePath());
    }

    public String readFile(String name) {
        try {
            Path p = getBasePath().resolve(name);
            // A missing file and a read failure both yield null, so callers cannot tell them
            // apart.
            if (!Files.exists(p)) return null;
            // Trimming matters because appendJson and writeConfigField strip the first and last
            // characters, expecting them to be braces.
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            JDM.LOGGER.warn("[JMD-Storage] Failed to read " + name + ": " + e.getMessage());
            return null;
        }
    }

    public void writeFile(String name, String content) {
        try {
            ensureDir();
            Files.write(getBasePath().resolve(name), content.getBytes(StandardCharsets.UTF_8));
            JDM.LOGGER.info("[JMD-Storage] Written " + name);
        } catch (IOException e) {
            JDM.LOGGER.error("[JMD-Storage] Failed to write " + name + ": " + e.getMessage());
        }
    }

    public String readTheme() { return readFile("theme.json"); }
    public void writeTheme(String json) { writeFile("theme.json", json); }

    public String readRules() { return readFile("rules.json"); }
    public void writeRules(String json) { writeFile("rules.json", json); }

    public String readConfig() { return readFile("config.json"); }
    public void writeConfig(String json) { writeFile("config.json", json); }

    /**
     * Config and rules members are flattened into one top-level object while theme is nested. For
     * example, config {"a":1}, rules {"b":2} and theme {"c":3} give
     * {"a":1,"b":2,"theme_settings":{"c":3}}.
     */
    public String mergeAll() {
        StringBuilder sb = new StringBuilder("{");
        String config = readConfig();
        String rules = readRules();
        String theme = readTheme();
        boolean first = true;

        first = appendJson(sb, config, first);
        first = appendJson(sb, rules, first);

        if (theme != null && !theme.equals("{}")) {
            if (!first) sb.append(",");
            sb.append("\"theme_settings\":").append(theme);
            first = false;
        }

        sb.append("}");
        String result = sb.toString();
        // When every file is missing or empty, this returns null rather than "{}".
        return result.equals("{}") ? null : result;
    }

    private boolean appendJson(StringBuilder sb, String json, boolean first) {
        // Drops the outer braces, so "{ }" leaves an empty inner part and is skipped. The returned
        // flag tells the next append whether a comma is needed.
        if (json == null || json.equals("{}")) return first;
        String inner = json.substring(1, json.length() - 1).trim();
        if (inner.isEmpty()) return first;
        if (!first) sb.append(",");
        sb.append(inner);
        return false;
    }

    /**
     * The value is inserted verbatim, so callers pass a JSON literal. For example, existing
     * {"port":8080,"mode":"a"} with key mode and value "\"b\"" becomes {"port":8080,"mode":"b"},
     * and an absent key is appended at the end.
     */
    public void writeConfigField(String key, String value) {
        String existing = readConfig();
        StringBuilder sb = new StringBuilder("{");
        boolean found = false;
        if (existing != null && !existing.equals("{}")) {
            String inner = existing.substring(1, existing.length() - 1).trim();
            if (!inner.isEmpty()) {
                // Pairs are split on every comma, trimmed, and rejoined with bare commas in their
                // original order.
                String[] pairs = inner.split(",");
                for (int i = 0; i < pairs.length; i++) {
                    String pair = pairs[i].trim();
                    // The match needs the colon directly after the key's closing quote, which is
                    // the form this method writes.
                    if (pair.startsWith("\"" + key + "\":")) {
                        pair = "\"" + key + "\":" + value;
                        found = true;
                    }
                    if (i > 0) sb.append(",");
                    sb.append(pair);
                }
            }
        }
        if (!found) {
            if (sb.length() > 1) sb.append(",");
            sb.append("\"").append(key).append("\":").append(value);
        }
        sb.append("}");
        writeConfig(sb.toString());
    }

    /**
     * Finds the first "key": anywhere in the text, and the value must begin right after the colon.
     * A string such as "a\"b" returns a"b, with each backslash taking the next character
     * literally. A number returns a leading sign or digit plus the digits that follow, so 12.5
     * yields "12". Other values, such as true or objects, yield null.
     */
    public String readConfigField(String key) {
        String json = readConfig();
        if (json == null) return null;
        String searchKey = "\"" + key + "\":";
        int idx = json.indexOf(searchKey);
        if (idx == -1) return null;
        int start = idx + searchKey.length();
        if (start >= json.length()) return null;
        char c = json.charAt(start);
        if (c == '"') {
            StringBuilder val = new StringBuilder();
            for (int i = start + 1; i < json.length(); i++) {
                char ch = json.charAt(i);
                if (ch == '\\' && i + 1 < json.length()) {
                    val.append(json.charAt(i + 1)); i++;
                } else if (ch == '"') {
                    break;
                } else {
                    val.append(ch);
                }
            }
            return val.toString();
        } else if (c == '-' || (c >= '0' && c <= '9')) {
            StringBuilder val = new StringBuilder();
            val.append(c);
            for (int i = start + 1; i < json.length(); i++) {
                char ch = json.charAt(i);
                if (ch >= '0' && ch <= '9') val.append(ch);
                else break;
            }
            return val.toString();
        }
        return null;
    }
}
