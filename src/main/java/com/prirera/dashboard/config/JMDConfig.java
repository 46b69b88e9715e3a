/*
 * Holds the dashboard's moderation settings in one eagerly created singleton: a check message
 * template, mute and ban rule lists, and cosmetics and theme settings kept as raw JSON object
 * text. load fills the fields from JMDStorage's merged JSON, else from an older config.jmd file
 * under the client's directory, else from built-in defaults, and the last two paths write back
 * through save. save splits the state into three storage writes (metadata, rules, theme), while
 * toJson emits everything, plus the in-memory web port, as one object. Parsing is done by hand
 * with indexOf and bracket counting, so keys must appear as "key": with no space before the colon.
 * Public instance methods synchronize on the singleton, and every setter except setWebPort saves
 * at once.
 */
package com.prirera.dashboard.config;

import com.prirera.dashboard.JDM;
import com.prirera.dashboard.web.WebServerManager;
import com.prirera.dashboard.web.handler.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/**
 * Конфигурация JustModerationDashboard.
 * Данные хранятся через JMDStorage раздельно: метаданные, правила и тема.
 * Формат: JSON с полем версии.
 */
public class JMDConfig {

    /**
     * Created eagerly at class load, so getInstance never returns null and every caller shares the
     * same lists and strings.
     */
    private static final JMDConfig INSTANCE = new JMDConfig();
    /**
     * Written out by both save and toJson; parseFromJson may replace the version field with
     * whatever the stored data holds, and setDefaults resets it to this value.
     */
    private static final int CONFIG_VERSION = 1;

    private int version = CONFIG_VERSION;
    /**
     * Starts at WebServerManager.PORT and changes only through setWebPort; neither save nor
     * parseFromJson touches it, so it appears only in toJson output.
     */
    private int webPort = WebServerManager.PORT;
    private String checkTemplate = "Вы вызваны на проверку! Зайдите в Discord сервера для обсуждения: discord.gg/example. Апелляция: vk.com/example";
    private final List<Rule> muteRules = new ArrayList<>();
    private final List<Rule> banRules = new ArrayList<>();
    /**
     * Cosmetics and theme settings are kept as raw JSON object text and spliced unescaped into
     * save and toJson output, so each must stay a complete {...} object; the parse paths accept
     * only values that extract as objects.
     */
    private String cosmetics = "{}";
    private String themeSettings = "{\"current\":\"cosmic-night\",\"custom\":{}}";

    private JMDConfig() {
    }

    public static JMDConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Plain mutable holder for one rule; every field is a string, e.g. time is "1h", "5d" or
     * "perm" in the defaults.
     */
    public static class Rule {
        public String id;
        public String name;
        public String time;
        public String reason;

        public Rule() {}

        public Rule(String id, String name, String time, String reason) {
            this.id = id;
            this.name = name;
            this.time = time;
            this.reason = reason;
        }

        /**
         * Each field goes through JsonUtil.escape and sits directly after its colon with no quotes
         * added here, so the output relies on escape returning a complete JSON string literal.
         */
        String toJson() {
            return "{\"id\":" + JsonUtil.escape(id) +
                    ",\"name\":" + JsonUtil.escape(name) +
                    ",\"time\":" + JsonUtil.escape(time) +
                    ",\"reason\":" + JsonUtil.escape(reason) + "}";
        }

        /**
         * A rule lacking id or name yields null, which parseRuleArray drops; a missing time or
         * reason just stays null in the kept rule.
         */
        static Rule fromJsonObj(String objStr) {
            Rule r = new Rule();
            r.id = JsonUtil.extractString(objStr, "id");
            r.name = JsonUtil.extractString(objStr, "name");
            r.time = JsonUtil.extractString(objStr, "time");
            r.reason = JsonUtil.extractString(objStr, "reason");
            return (r.id != null && r.name != null) ? r : null;
        }
    }

    /**
     * Загружает конфигурацию из хранилища JMDStorage.
     * Если данных там нет, но существует старый config.jmd — мигрирует его.
     * Иначе создаёт конфигурацию с дефолтными правилами и сохраняет её.
     */
    public synchronized void load() {
        // Three sources are tried in order and the first that works returns: merged storage JSON,
        // the old file, then defaults.
        JMDStorage storage = JMDStorage.getInstance();

        // Пробуем прочитать объединённый JSON из хранилища
        String merged = storage.mergeAll();
        if (merged != null) {
            JDM.LOGGER.info("[JMD] Loading config from AppData/Local/JMD/");
            parseFromJson(merged);
            return;
        }

        // Миграция: ищем старый config.jmd в config/JustModerationDashboard игровой директории
        Path oldPath = getOldConfigPath();
        // The migrated values are persisted through save so they land in JMDStorage; if reading or
        // parsing throws, control falls through to the defaults.
        if (oldPath != null && Files.exists(oldPath)) {
            JDM.LOGGER.info("[JMD] Migrating old config.jmd to new storage...");
            try {
                String json = new String(Files.readAllBytes(oldPath), StandardCharsets.UTF_8);
                parseFromJson(json);
                save();
                JDM.LOGGER.info("[JMD] Migration complete");
                return;
            } catch (Exception e) {
                JDM.LOGGER.error("[JMD] Migration failed, using defaults", e);
            }
        }

        // Reached both when no old file exists and when migration failed; setDefaults rewrites
        // every field parseFromJson may have partly set, so no mix of old and default values
        // survives.
        JDM.LOGGER.info("[JMD] No config found, creating defaults");
        setDefaults();
        save();
    }

    private Path getOldConfigPath() {
        try {
            class_310 client = class_310.method_1551();
            // A missing client or directory, or any exception while building the path, yields
            // null, which load treats as no old file.
            if (client == null || client.field_1697 == null) return null;
            return Paths.get(client.field_1697.getAbsolutePath(), "config", "JustModerationDashboard", "config.jmd");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resets all persisted fields and clears both lists before adding, so calling it twice does
     * not duplicate rules; webPort is left alone.
     */
    private void setDefaults() {
        this.version = CONFIG_VERSION;
        checkTemplate = "Вы вызваны на проверку! Зайдите в Discord сервера для обсуждения: discord.gg/example. Апелляция: vk.com/example";
        muteRules.clear();
        banRules.clear();
        cosmetics = "{}";
        themeSettings = "{\"current\":\"cosmic-night\",\"custom\":{}}";

        // Дефолтные правила мута
        muteRules.add(new Rule("1.1", "Оскорбление игроков", "1h", "Пункт 1.1"));
        muteRules.add(new Rule("1.2", "Оскорбление родных", "3h", "Пункт 1.2"));
        muteRules.add(new Rule("1.2.1", "Косвенное упоминание родных", "5h", "Пункт 1.2.1"));
        muteRules.add(new Rule("1.3", "Обсуждение действий администрации", "1h", "Пункт 1.3"));
        muteRules.add(new Rule("1.5", "Неуважительное отношение к администрации", "3h", "Пункт 1.5"));
        muteRules.add(new Rule("1.6", "Призыв к массовому флуду", "2h", "Пункт 1.6"));
        muteRules.add(new Rule("1.6.1", "Участие в массовом флуде", "30m", "Пункт 1.6.1"));
        muteRules.add(new Rule("1.6.2", "Флуд / спам одинаковыми сообщениями", "15m", "Пункт 1.6.2"));
        muteRules.add(new Rule("1.7", "Разжигание розни", "12h", "Пункт 1.7"));
        muteRules.add(new Rule("1.9", "Попрошайничество", "15m", "Пункт 1.9"));
        muteRules.add(new Rule("1.10", "Дезинформирование", "1d", "Пункт 1.10"));
        muteRules.add(new Rule("1.11", "Сообщения CapsLock", "15m", "Пункт 1.11"));
        muteRules.add(new Rule("1.12", "Упоминание сторонних проектов", "3h", "Пункт 1.12"));

        // Дефолтные правила бана
        banRules.add(new Rule("1.0", "Оскорбление проекта", "5d", "Пункт 1.0"));
        banRules.add(new Rule("1.4", "Рекламирование сторонних проектов", "perm", "Пункт 1.4"));
        banRules.add(new Rule("1.8", "Продажа игровых ценностей за реальные деньги", "perm", "Пункт 1.8"));
        banRules.add(new Rule("2.0", "Умышленный вред проекту", "perm", "Пункт 2.0"));
        banRules.add(new Rule("2.1", "Игра со стороннего ПО", "50d", "Пункт 2.1"));
        banRules.add(new Rule("2.1.1", "Хранение стороннего ПО на ПК", "30d", "Пункт 2.1.1"));
        banRules.add(new Rule("2.1.2", "Писать в чат о стороннем ПО", "3d", "Пункт 2.1.2"));
        banRules.add(new Rule("2.1.3", "Признание в использовании стороннего ПО", "15d", "Пункт 2.1.3"));
        banRules.add(new Rule("2.1.4", "Игра в команде с читером", "15d", "Пункт 2.1.4"));
        banRules.add(new Rule("2.2", "Модификации с преимуществом", "7d", "Пункт 2.2"));
        banRules.add(new Rule("2.3", "Дюп ресурсов / валюты", "perm", "Пункт 2.3"));
        banRules.add(new Rule("2.4", "Багоюз / скрытие багов", "perm", "Пункт 2.4"));
        banRules.add(new Rule("2.5", "Выдача себя за администрацию", "perm", "Пункт 2.5"));
        banRules.add(new Rule("2.6", "Лаг-машины / нагрузка на сервер", "perm", "Пункт 2.6"));
        banRules.add(new Rule("2.7", "Некорректная выдача наказаний", "3d", "Пункт 2.7"));
        banRules.add(new Rule("2.7.1", "Наказание без доказательств", "7d", "Пункт 2.7.1"));
        banRules.add(new Rule("2.7.2", "Наказание самому себе", "5d", "Пункт 2.7.2"));
        banRules.add(new Rule("2.7.3", "Наказание игрока выше по донату", "7d", "Пункт 2.7.3"));
        banRules.add(new Rule("2.7.4", "Снятие наказания с себя", "7d", "Пункт 2.7.4"));
        banRules.add(new Rule("2.8", "Схожий ник с администратором", "perm", "Пункт 2.8"));
        banRules.add(new Rule("2.9", "Взлом или попытка взлома аккаунта", "perm", "Пункт 2.9"));
        banRules.add(new Rule("2.10", "Передача аккаунта третьим лицам", "perm", "Пункт 2.10"));
        banRules.add(new Rule("2.11", "Обман администрации", "30d", "Пункт 2.11"));
        banRules.add(new Rule("2.12", "Обход блокировки чата", "2h", "Пункт 2.12"));
        banRules.add(new Rule("2.12.1", "Обход блокировки (повторно)", "perm", "Пункт 2.12.1"));
        banRules.add(new Rule("2.13", "Более 5 аккаунтов на сервере", "1d", "Пункт 2.13"));
        banRules.add(new Rule("2.14", "Более 8 мульти-аккаунтов", "90d", "Пункт 2.14"));
        banRules.add(new Rule("2.15", "Варп-ловушка (не выбраться)", "1d", "Пункт 2.15"));
        banRules.add(new Rule("2.15.1", "Варп-ловушка (ближе 10 блоков)", "3d", "Пункт 2.15.1"));
        banRules.add(new Rule("2.16", "Проверка на читы без согласия", "3d", "Пункт 2.16"));
        banRules.add(new Rule("3.1", "Некорректная причина / пункт наказания", "2d", "Пункт 3.1"));
        banRules.add(new Rule("3.1.1", "Наказание на больший срок, чем в правилах", "12h", "Пункт 3.1.1"));
        banRules.add(new Rule("3.1.2", "Бан/Мут/Кик без доказательств (донатер)", "3d", "Пункт 3.1.2"));
        banRules.add(new Rule("3.2", "Ловушки с границей мира / вылет в бою", "3d", "Пункт 3.2"));
        banRules.add(new Rule("3.2.1", "Стойки / флаги / таблички в ловушках", "1d", "Пункт 3.2.1"));
        banRules.add(new Rule("3.3", "Злоупотребление командами (/v, /fly и т.д.)", "3d", "Пункт 3.3"));
        banRules.add(new Rule("3.3.1", "Помеха игрокам в PvP (год/флай)", "3d", "Пункт 3.3.1"));
        banRules.add(new Rule("3.3.2", "Гриферство в режиме бога/полета", "2d", "Пункт 3.3.2"));
        banRules.add(new Rule("3.3.3", "Помеха в режиме бога/невидимости/полета", "2d", "Пункт 3.3.3"));
        banRules.add(new Rule("3.4", "Лутание ивентов в режиме бога/полета", "3d", "Пункт 3.4"));
    }

    private void parseFromJson(String json) {
        // version
        String vStr = JsonUtil.extractString(json, "version");
        if (vStr != null) {
            try { this.version = Integer.parseInt(vStr); } catch (NumberFormatException ignored) {}
        }

        // checkTemplate
        String tpl = JsonUtil.extractString(json, "checkTemplate");
        if (tpl != null) this.checkTemplate = tpl;

        // muteRules
        muteRules.clear();
        muteRules.addAll(parseRuleArray(json, "muteRules"));

        // banRules
        banRules.clear();
        banRules.addAll(parseRuleArray(json, "banRules"));

        // cosmetics — сначала пробуем как JSON-объект (новый формат)
        String cos = extractRawObject(json, "cosmetics");
        if (cos == null || !isValidJsonObject(cos)) {
            // Fallback: может быть строкой из старого формата
            cos = JsonUtil.extractString(json, "cosmetics");
        }
        if (cos != null && isValidJsonObject(cos)) this.cosmetics = cos;

        // theme_settings
        String ts = extractRawObject(json, "theme_settings");
        if (ts != null) this.themeSettings = ts;
    }

    /**
     * Walks the first array after the key and hands each top-level {...} to Rule.fromJsonObj.
     * Trace: for "muteRules":[{"id":"1.1","name":"A"},{"id":"1.2"}] the depth returns to 0 at each
     * object's end, giving two substrings; the second lacks name and is dropped, so one rule comes
     * back.
     */
    private List<Rule> parseRuleArray(String json, String key) {
        List<Rule> result = new ArrayList<>();
        String searchKey = "\"" + key + "\":";
        int idx = json.indexOf(searchKey);
        // A missing key or missing '[' returns an empty list, not null, so callers can addAll
        // directly.
        if (idx == -1) return result;
        int start = json.indexOf('[', idx + searchKey.length());
        if (start == -1) return result;

        int braceDepth = 0;
        int objStart = -1;
        for (int i = start + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') {
                if (braceDepth == 0) objStart = i;
                braceDepth++;
            } else if (c == '}') {
                braceDepth--;
                if (braceDepth == 0 && objStart != -1) {
                    String objStr = json.substring(objStart, i + 1);
                    Rule r = Rule.fromJsonObj(objStr);
                    if (r != null) result.add(r);
                    objStart = -1;
                }
            } else if (c == ']' && braceDepth == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Сохраняет текущую конфигурацию через JMDStorage: метаданные, правила и тему.
     */
    public synchronized void save() {
        // The three writes go out in order metadata, rules, theme; cosmetics travel with the
        // metadata, and webPort is not written.
        JMDStorage storage = JMDStorage.getInstance();

        // метаданные
        StringBuilder configJson = new StringBuilder();
        configJson.append("{\"version\":").append(version);
        configJson.append(",\"checkTemplate\":").append(JsonUtil.escape(checkTemplate));
        // Appended raw, not escaped, because the field already holds object text.
        configJson.append(",\"cosmetics\":").append(cosmetics);
        configJson.append("}");
        storage.writeConfig(configJson.toString());

        // правила
        StringBuilder rulesJson = new StringBuilder();
        // A comma goes before every element after the first, so an empty list gives [].
        rulesJson.append("{\"muteRules\":[");
        for (int i = 0; i < muteRules.size(); i++) {
            if (i > 0) rulesJson.append(",");
            rulesJson.append(muteRules.get(i).toJson());
        }
        rulesJson.append("],\"banRules\":[");
        for (int i = 0; i < banRules.size(); i++) {
            if (i > 0) rulesJson.append(",");
            rulesJson.append(banRules.get(i).toJson());
        }
        rulesJson.append("]}");
        storage.writeRules(rulesJson.toString());

        // тема
        storage.writeTheme(themeSettings);
    }

    public synchronized void setWebPort(int port) {
        this.webPort = port;
    }

    public synchronized int getWebPort() {
        return webPort;
    }

    /**
     * Only checks that the trimmed text starts with '{' and ends with '}'; e.g. "{}" and "
     * {\"a\":1} " pass, while "[]" and "" fail.
     */
    private static boolean isValidJsonObject(String s) {
        if (s == null || s.isEmpty()) return false;
        s = s.trim();
        return s.startsWith("{") && s.endsWith("}");
    }

    /**
     * Unlike save, emits all state in one object, including web_port and theme_settings, under the
     * key names that parseFromJson and updateFromJson read back.
     */
    public synchronized String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"version\":").append(version).append(",");
        sb.append("\"web_port\":").append(webPort).append(",");
        sb.append("\"checkTemplate\":").append(JsonUtil.escape(checkTemplate)).append(",");
        sb.append("\"muteRules\":[");
        for (int i = 0; i < muteRules.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(muteRules.get(i).toJson());
        }
        sb.append("],");
        sb.append("\"banRules\":[");
        for (int i = 0; i < banRules.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(banRules.get(i).toJson());
        }
        sb.append("],");
        sb.append("\"cosmetics\":").append(cosmetics).append(",");
        sb.append("\"theme_settings\":").append(themeSettings);
        sb.append("}");
        return sb.toString();
    }

    public synchronized String getCheckTemplate() {
        return checkTemplate;
    }

    /**
     * Saves immediately; a null template reaches JsonUtil.escape during that save.
     */
    public synchronized void setCheckTemplate(String template) {
        this.checkTemplate = template;
        save();
    }

    /**
     * Returns a new list on each call, so callers may reorder or resize it without touching the
     * stored list, though the Rule objects inside are shared.
     */
    public synchronized List<Rule> getMuteRules() {
        return new ArrayList<>(muteRules);
    }

    public synchronized List<Rule> getBanRules() {
        return new ArrayList<>(banRules);
    }

    /**
     * Copies the given rules into the existing list and saves; later changes to the caller's list
     * do not reach the stored one, but the same Rule objects are shared.
     */
    public synchronized void setMuteRules(List<Rule> rules) {
        muteRules.clear();
        muteRules.addAll(rules);
        save();
    }

    public synchronized void setBanRules(List<Rule> rules) {
        banRules.clear();
        banRules.addAll(rules);
        save();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Обновление из JSON
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Обновляет конфигурацию из JSON string; отсутствующие поля не меняются.
     */
    public synchronized void updateFromJson(String json) {
        // Unlike parseFromJson, each part changes only when its key is present; a present but
        // empty array still clears that list.
        String tpl = JsonUtil.extractString(json, "checkTemplate");
        if (tpl != null) this.checkTemplate = tpl;

        String muteJson = extractRawArray(json, "muteRules");
        if (muteJson != null) {
            muteRules.clear();
            // The raw array is wrapped back into a one-key object so parseRuleArray, which
            // searches for "key":, can reuse its scan. E.g. [{"id":"x","name":"y"}] becomes
            // {"muteRules":[{"id":"x","name":"y"}]}.
            muteRules.addAll(parseRuleArray("{\"muteRules\":" + muteJson + "}", "muteRules"));
        }

        String banJson = extractRawArray(json, "banRules");
        if (banJson != null) {
            banRules.clear();
            banRules.addAll(parseRuleArray("{\"banRules\":" + banJson + "}", "banRules"));
        }

        String cos = extractRawObject(json, "cosmetics");
        if (cos == null || !isValidJsonObject(cos)) {
            cos = JsonUtil.extractString(json, "cosmetics");
        }
        if (cos != null && isValidJsonObject(cos)) this.cosmetics = cos;

        String ts = extractRawObject(json, "theme_settings");
        if (ts != null) this.themeSettings = ts;

        save();
    }

    public synchronized String getThemeSettings() {
        return themeSettings;
    }

    public synchronized String getCosmeticsJson() {
        return cosmetics;
    }

    /**
     * Читает текущую активную косметику из cosmetics JSON.
     */
    public synchronized String getCosmeticActive(String key) {
        // Returns null when the key is absent or its value is not a quoted string.
        return extractStringValue(cosmetics, key);
    }

    /**
     * Обновляет активную косметику.
     */
    public synchronized void setCosmeticActive(String key, String value) {
        // Rebuilds the object by splitting its inside on commas and replacing the pair whose text
        // starts with "key":. E.g. with {"cape":"a"} and key cape, that pair gets the escaped new
        // value; with key hat no pair matches, so ,"hat": and the value are appended at the end.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // "{}" has length 2, so it and null both take the branch that writes a single pair.
        boolean hasExisting = cosmetics != null && cosmetics.length() > 2;
        if (hasExisting) {
            String inner = cosmetics.substring(1, cosmetics.length() - 1).trim();
            if (!inner.isEmpty()) {
                // Разбираем существующие пары
                String[] pairs = inner.split(",");
                boolean found = false;
                for (int i = 0; i < pairs.length; i++) {
                    String pair = pairs[i].trim();
                    if (pair.startsWith("\"" + key + "\":")) {
                        pair = "\"" + key + "\":" + JsonUtil.escape(value);
                        found = true;
                    }
                    if (i > 0) sb.append(",");
                    sb.append(pair);
                }
                if (!found) {
                    sb.append(",\"").append(key).append("\":").append(JsonUtil.escape(value));
                }
            } else {
                sb.append("\"").append(key).append("\":").append(JsonUtil.escape(value));
            }
        } else {
            sb.append("\"").append(key).append("\":").append(JsonUtil.escape(value));
        }
        sb.append("}");
        this.cosmetics = sb.toString();
        save();
    }

    // ── JSON extraction helpers ──

    /**
     * Публичный метод для извлечения String значения по ключу.
     */
    public static String extractString(String json, String key) {
        return extractStringValue(json, key);
    }

    private static String extractStringValue(String json, String key) {
        if (json == null) return null;
        // Matches only a key followed directly by a colon and an opening quote, so numbers,
        // objects and values with spaces around the colon are not found.
        String searchKey = "\"" + key + "\":\"";
        int idx = json.indexOf(searchKey);
        if (idx == -1) return null;
        int start = idx + searchKey.length();
        StringBuilder val = new StringBuilder();
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char next = json.charAt(i + 1);
                if (next == '"') { val.append('"'); i++; }
                else if (next == '\\') { val.append('\\'); i++; }
                else if (next == 'n') { val.append('\n'); i++; }
                else if (next == 'r') { val.append('\r'); i++; }
                else if (next == 't') { val.append('\t'); i++; }
                else { val.append(c); }
            } else if (c == '"') {
                return val.toString();
            } else {
                val.append(c);
            }
        }
        // Reaching the end with no closing quote returns null rather than a partial value.
        return null;
    }

    /**
     * Brace depth counting ignores strings, so a '{' or '}' inside a string value shifts the depth
     * and the cut point. Returns null when the value is not an object, such as a quoted string.
     */
    private String extractRawObject(String json, String key) {
        String searchKey = "\"" + key + "\":";
        int idx = json.indexOf(searchKey);
        if (idx == -1) return null;
        int start = json.indexOf('{', idx + searchKey.length());
        // Only whitespace may sit between the colon and the '{'; anything else means the value is
        // not an object, and null is returned.
        if (start == -1 || !json.substring(idx + searchKey.length(), start).isBlank()) return null;
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return json.substring(start, i + 1);
            }
        }
        return null;
    }

    /**
     * Same depth scan as extractRawObject but counting '[' and ']'; it takes the first '['
     * anywhere after the key without checking the gap before it.
     */
    private String extractRawArray(String json, String key) {
        String searchKey = "\"" + key + "\":";
        int idx = json.indexOf(searchKey);
        if (idx == -1) return null;
        int start = json.indexOf('[', idx + searchKey.length());
        if (start == -1) return null;
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') {
                depth--;
                // Returns the outermost array with its brackets; an array that never closes
                // returns null.
                if (depth == 0) return json.substring(start, i + 1);
            }
        }
        return null;
    }

    /**
     * Возвращает полный JSON конфигурации.
     */
    public synchronized String getConfigJson() {
        // Same output as toJson, produced under the same lock.
        return toJson();
    }
}
