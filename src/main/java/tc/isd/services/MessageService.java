/*
 * Keeps messages.yml in the plugin data folder current and serves localized text from it. On load,
 * a file whose messages-version is below CURRENT_MESSAGES_VERSION is renamed to a backup and
 * replaced with the bundled copy. Lookups map a free-form language name through normalizeLanguage
 * to english, spanish or portuguese. They then fall back from that language's section to the
 * english section and finally to a top-level key. load() must run first; before it, get returns
 * its fallback and getList an empty list.
 */
package tc.isd.services;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
    /**
     * A file with no messages-version key reads as 0, so it is also treated as outdated and
     * regenerated.
     */
    public static final int CURRENT_MESSAGES_VERSION = 7;
    public static final String ENGLISH = "english";
    public static final String SPANISH = "spanish";
    public static final String PORTUGUESE = "portuguese";

    /**
     * A third player token, assembled from characters, that placeholders replaces with the player
     * name just like <player> and %player%.
     */
    private static final String LEGACY_PLAYER_PLACEHOLDER = "<" + new String(new char[]{'j', 'u', 'g', 'a', 'd', 'o', 'r'}) + ">";

    private final JavaPlugin plugin;
    private final TextFormatter textFormatter;
    private FileConfiguration messagesConfig;

    public MessageService(JavaPlugin plugin, TextFormatter textFormatter) {
        this.plugin = plugin;
        this.textFormatter = textFormatter;
    }

    /**
     * A missing file is copied from the plugin jar, and an outdated one goes through
     * backupAndRegenerate. The file is read again afterwards in every case, so messagesConfig
     * matches what is on disk.
     */
    public void load() {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        } else {
            YamlConfiguration currentMessages = YamlConfiguration.loadConfiguration(messagesFile);
            if (currentMessages.getInt("messages-version", 0) < CURRENT_MESSAGES_VERSION) {
                backupAndRegenerate(messagesFile);
            }
        }

        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public FileConfiguration config() {
        return messagesConfig;
    }

    /**
     * For example, language "ES" with key "tag-set" tries languages.spanish.tag-set, then
     * languages.english.tag-set, then a top-level tag-set, and only then returns fallback.
     */
    public String get(String language, String key, String fallback) {
        if (messagesConfig == null) {
            return fallback;
        }

        String messageLanguage = normalizeLanguage(language);
        String message = messagesConfig.getString("languages." + messageLanguage + "." + key);
        if (message != null) {
            return message;
        }

        message = messagesConfig.getString("languages." + ENGLISH + "." + key);
        if (message != null) {
            return message;
        }

        return messagesConfig.getString(key, fallback);
    }

    /**
     * Uses the same chain as get, but an empty list counts as missing, so an empty localized list
     * falls through to english.
     */
    public List<String> getList(String language, String key) {
        if (messagesConfig == null) {
            return Collections.emptyList();
        }

        String messageLanguage = normalizeLanguage(language);
        List<String> lines = messagesConfig.getStringList("languages." + messageLanguage + "." + key);
        if (!lines.isEmpty()) {
            return lines;
        }

        lines = messagesConfig.getStringList("languages." + ENGLISH + "." + key);
        if (!lines.isEmpty()) {
            return lines;
        }

        return messagesConfig.getStringList(key);
    }

    public String prefix(String language) {
        // The built-in default is used only when no level defines "prefix", and the chosen text is
        // passed through the color formatter.
        return textFormatter.color(get(language, "prefix", "&7[&aTagCustom&7] &f"));
    }

    /**
     * Null inputs become empty strings, so a missing tag text removes the tag tokens instead of
     * printing "null".
     */
    public String placeholders(String message, String playerName, String tagText) {
        String safeMessage = message == null ? "" : message;
        String safePlayerName = playerName == null ? "" : playerName;
        String safeTagText = tagText == null ? "" : tagText;
        return safeMessage
                .replace("<player>", safePlayerName)
                .replace("%player%", safePlayerName)
                .replace(LEGACY_PLAYER_PLACEHOLDER, safePlayerName)
                .replace("<tag>", safeTagText)
                .replace("%tag%", safeTagText);
    }

    /**
     * Lowercases and strips the listed accents, so "Español" becomes "espanol". Any value that is
     * not recognized, including "en", maps to english.
     */
    public static String normalizeLanguage(String language) {
        if (language == null) {
            return ENGLISH;
        }

        String normalized = language.trim().toLowerCase(Locale.ROOT)
                .replace("á", "a")
                .replace("é", "e")
                .replace("í", "i")
                .replace("ó", "o")
                .replace("ú", "u")
                .replace("ñ", "n");

        if (normalized.equals("spanish") || normalized.equals("es") || normalized.equals("espanol")) {
            return SPANISH;
        }

        if (normalized.equals("portuguese") || normalized.equals("portugues") || normalized.equals("pt") || normalized.equals("ptbr")) {
            return PORTUGUESE;
        }

        return ENGLISH;
    }

    /**
     * Uses the same accent folding as normalizeLanguage but returns false for unknown values, so
     * callers can tell a bad value from an explicit request for english.
     */
    public static boolean isSupportedLanguage(String language) {
        if (language == null) {
            return false;
        }

        String normalized = language.trim().toLowerCase(Locale.ROOT)
                .replace("á", "a")
                .replace("é", "e")
                .replace("í", "i")
                .replace("ó", "o")
                .replace("ú", "u")
                .replace("ñ", "n");
        return normalized.equals(ENGLISH)
                || normalized.equals("en")
                || normalized.equals("ingles")
                || normalized.equals(SPANISH)
                || normalized.equals("es")
                || normalized.equals("espanol")
                || normalized.equals(PORTUGUESE)
                || normalized.equals("portugues")
                || normalized.equals("pt")
                || normalized.equals("ptbr");
    }

    /**
     * If the rename fails, the bundled file is written over the old one and its contents are lost
     * without a backup. If the rename succeeds, the original is gone, so a save with replace false
     * writes a fresh copy. An IllegalArgumentException from that save is only logged, which leaves
     * no messages.yml.
     */
    private void backupAndRegenerate(File messagesFile) {
        File backupFile = nextBackupFile("messages-old", ".yml");

        if (!messagesFile.renameTo(backupFile)) {
            plugin.getLogger().warning("Could not back up old messages.yml. Regenerating it in place.");
            plugin.saveResource("messages.yml", true);
            return;
        }

        try {
            plugin.saveResource("messages.yml", false);
            plugin.getLogger().info("messages.yml updated. Backup created as " + backupFile.getName() + ".");
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not regenerate messages.yml.", ex);
        }
    }

    /**
     * Tries messages-old.yml, then messages-old-2.yml through messages-old-99.yml. If all of these
     * exist, it names the backup with the current time in milliseconds.
     */
    private File nextBackupFile(String base, String extension) {
        File backup = new File(plugin.getDataFolder(), base + extension);
        if (!backup.exists()) {
            return backup;
        }

        for (int index = 2; index < 100; index++) {
            backup = new File(plugin.getDataFolder(), base + "-" + index + extension);
            if (!backup.exists()) {
                return backup;
            }
        }

        return new File(plugin.getDataFolder(), base + "-" + System.currentTimeMillis() + extension);
    }
}
