package tc.isd;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import tc.isd.commands.MainCommand;
import tc.isd.commands.TagsCommand;
import tc.isd.gui.TagSelectionGui;
import tc.isd.services.LuckPermsTagPermissionService;
import tc.isd.services.LuckPermsTagPermissionService.LuckPermsPermissionUpdate;
import tc.isd.services.MessageService;
import tc.isd.services.SoundResolver;
import tc.isd.services.TagIds;
import tc.isd.services.TextFormatter;

/**
 * The plug-in's main class. It starts the services, registers /tag, /tags and the tag menu, and
 * keeps player data, group tags and global tags in data.yml, saved on every change.
 */
public final class TagCustom extends JavaPlugin {
    private static final Pattern COLOR_CODE = Pattern.compile("[&\u00a7][0-9a-fk-orA-FK-OR]");
    private static final String PERMISSION_RULE = "permission:";

    private final TextFormatter textFormatter = new TextFormatter(true);
    private final SoundResolver soundResolver = new SoundResolver();
    private MessageService messageService;
    private LuckPermsTagPermissionService luckPermsService;
    private TagSelectionGui tagSelectionGui;
    private File dataFile;
    private FileConfiguration data;

    /**
     * A global tag as the menu shows it. The slot is -1 when none was set.
     */
    public record GlobalTag(String text, String skullPlayer, int slot) {
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        messageService = new MessageService(this, textFormatter);
        messageService.load();
        dataFile = new File(getDataFolder(), "data.yml");
        data = YamlConfiguration.loadConfiguration(dataFile);

        luckPermsService = new LuckPermsTagPermissionService(this);
        luckPermsService.setup();
        // LuckPerms recalculates a user's data when they join or their groups change, so the
        // prefix is worked out again then.
        luckPermsService.subscribeToUserUpdates(this::refreshPrefix);

        MainCommand mainCommand = new MainCommand(this);
        getCommand("tag").setExecutor(mainCommand);
        getCommand("tag").setTabCompleter(mainCommand);
        TagsCommand tagsCommand = new TagsCommand(this);
        getCommand("tags").setExecutor(tagsCommand);
        getCommand("tags").setTabCompleter(tagsCommand);

        tagSelectionGui = new TagSelectionGui(this, messageService);
        Bukkit.getPluginManager().registerEvents(tagSelectionGui, this);
    }

    /**
     * Console lookup: no player, so no stored language applies.
     */
    public String getMessage(String key, String fallback) {
        return messageService.get(null, key, fallback);
    }

    public String getMessage(Player player, String key, String fallback) {
        return messageService.get(getPlayerLanguage(player), key, fallback);
    }

    public List<String> getMessageList(Player player, String key) {
        return messageService.getList(getPlayerLanguage(player), key);
    }

    public String prefixed(String message) {
        return messageService.prefix(null) + color(message);
    }

    public String prefixed(Player player, String message) {
        return messageService.prefix(getPlayerLanguage(player)) + color(message);
    }

    public String color(String text) {
        return textFormatter.color(text);
    }

    /**
     * The seconds are rounded up, so a running cooldown never reads as 0.
     */
    public String formatCooldownMessage(Player player, Duration remaining) {
        long seconds = (remaining.toMillis() + 999) / 1000;
        return getMessage(player, "cooldown", "&cYou must wait &f%seconds%s &cbefore changing your tag again.")
                .replace("%seconds%", String.valueOf(seconds));
    }

    /**
     * False when the name is not a supported language; otherwise its normalized form is stored.
     */
    public boolean setPlayerLanguage(Player player, String language) {
        if (!MessageService.isSupportedLanguage(language)) {
            return false;
        }
        data.set(playerPath(player.getUniqueId(), "language"), MessageService.normalizeLanguage(language));
        saveData();
        return true;
    }

    public String getPlayerLanguage(Player player) {
        return MessageService.normalizeLanguage(data.getString(playerPath(player.getUniqueId(), "language")));
    }

    /**
     * Tags are stored with '&' codes, so a section sign typed by the console becomes '&'.
     */
    public String normalizeTag(String tag) {
        return tag.replace('\u00a7', '&').trim();
    }

    /**
     * False for a tag that is empty once its color codes are removed.
     */
    public boolean isValidTag(String tag) {
        return !stripColors(tag).isBlank();
    }

    /**
     * Color codes do not count toward max-tag-length.
     */
    public boolean isValidLength(String tag) {
        return stripColors(tag).length() <= getConfig().getInt("max-tag-length", 16);
    }

    /**
     * A forbidden word matches anywhere in the tag, ignoring case and color codes.
     */
    public boolean containsForbiddenWords(String tag) {
        String plainTag = stripColors(tag).toLowerCase(Locale.ROOT);
        for (String word : getConfig().getStringList("forbidden-words")) {
            if (!word.isBlank() && plainTag.contains(word.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the target's own tag, writes it into LuckPerms and plays the configured sound. The
     * cooldown is set from now only when startCooldown is true.
     */
    public void changePlayerTag(Player target, String tag, boolean fromMenu, boolean startCooldown) {
        UUID playerId = target.getUniqueId();
        data.set(playerPath(playerId, "tag"), tag);
        if (startCooldown) {
            data.set(playerPath(playerId, "cooldown-until"), System.currentTimeMillis() + getConfig().getLong("cooldown-seconds", 0) * 1000);
        }
        saveData();
        refreshPrefix(target);
        playSound(target, fromMenu ? "menu-select" : "tag-changed");
    }

    /**
     * Removes the player's own tag and leaves the cooldown running.
     */
    public void clearPlayerTag(Player player) {
        data.set(playerPath(player.getUniqueId(), "tag"), null);
        saveData();
        refreshPrefix(player);
    }

    /**
     * The player's own tag, or null.
     */
    public String getPlayerTag(Player player) {
        return data.getString(playerPath(player.getUniqueId(), "tag"));
    }

    /**
     * Zero when no cooldown is running.
     */
    public Duration getCooldownRemaining(UUID playerId) {
        long remaining = data.getLong(playerPath(playerId, "cooldown-until"), 0) - System.currentTimeMillis();
        return remaining > 0 ? Duration.ofMillis(remaining) : Duration.ZERO;
    }

    public List<String> getAvailableTags(Player player) {
        return getAvailableGlobalTags(player).stream().map(GlobalTag::text).toList();
    }

    /**
     * The global tags the player may use, in id order: those without a permission rule and those
     * whose rule's permission the player holds.
     */
    public List<GlobalTag> getAvailableGlobalTags(Player player) {
        List<GlobalTag> tags = new ArrayList<>();
        for (String id : getKnownTagIds()) {
            String rule = data.getString(tagPath(id, "permission"));
            if (rule == null || !rule.startsWith(PERMISSION_RULE) || player.hasPermission(rule.substring(PERMISSION_RULE.length()))) {
                tags.add(new GlobalTag(data.getString(tagPath(id, "text")), data.getString(tagPath(id, "skull")), data.getInt(tagPath(id, "slot"), -1)));
            }
        }
        return tags;
    }

    /**
     * Online players are refreshed, so those in the group without a tag of their own get it now.
     */
    public void setGroupTag(String group, String tag) {
        data.set("group-tags." + group, tag);
        saveData();
        Bukkit.getOnlinePlayers().forEach(this::refreshPrefix);
    }

    public List<String> getKnownGroupTagIds() {
        return new ArrayList<>(keys("group-tags"));
    }

    /**
     * Numeric ids in numeric order: shorter first, then by text.
     */
    public List<String> getKnownTagIds() {
        return keys("tags").stream().sorted(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder())).toList();
    }

    /**
     * False when a tag with this id exists; it is left as it is.
     */
    public boolean addGlobalCustomTag(String id, String tag) {
        if (tagExists(id)) {
            return false;
        }
        setTagData(id, "text", tag);
        return true;
    }

    /**
     * Typed ids are cleaned the way LuckPerms group names are.
     */
    public String generateTagId(String raw) {
        return TagIds.sanitize(raw);
    }

    public String resolveTagId(String raw) {
        return generateTagId(raw);
    }

    public boolean tagExists(String id) {
        return keys("tags").contains(id);
    }

    public boolean deleteTagById(String id) {
        if (!tagExists(id)) {
            return false;
        }
        data.set("tags." + id, null);
        saveData();
        return true;
    }

    public void setTagSkullPlayer(String id, String playerName) {
        setTagData(id, "skull", playerName);
    }

    /**
     * False for a slot outside the menu's tag area.
     */
    public boolean setTagSlot(String id, int slot) {
        if (slot < 0 || slot >= TagSelectionGui.TAG_SLOTS) {
            return false;
        }
        setTagData(id, "slot", slot);
        return true;
    }

    public String getTagPermissionNode(String id) {
        return TagIds.permissionNode(TagIds.sanitize(id));
    }

    public void setTagPermissionRule(String id, String rule) {
        setTagData(id, "permission", rule);
    }

    public CompletableFuture<LuckPermsPermissionUpdate> setLuckPermsGroupTagPermission(String id, boolean enabled) {
        return luckPermsService.setGroupTagPermission(id, enabled);
    }

    public void reloadPluginFiles() {
        reloadConfig();
        messageService.load();
        data = YamlConfiguration.loadConfiguration(dataFile);
    }

    /**
     * Runs the task on the server thread, where players may be messaged.
     */
    public void runForPlayer(Player player, Runnable task) {
        Bukkit.getScheduler().runTask(this, task);
    }

    public TagSelectionGui getTagSelectionGui() {
        return tagSelectionGui;
    }

    /**
     * The prefix is the player's own tag, else the tag of the first of their LuckPerms groups that
     * has one, else none.
     */
    private void refreshPrefix(Player player) {
        String tag = getPlayerTag(player);
        for (Iterator<String> groups = luckPermsService.getPlayerGroups(player).iterator(); tag == null && groups.hasNext(); ) {
            tag = data.getString("group-tags." + groups.next());
        }
        luckPermsService.setPrefix(player, tag);
    }

    /**
     * Sounds are named in config.yml under sounds; an empty or unknown name plays nothing.
     */
    private void playSound(Player player, String key) {
        Sound sound = soundResolver.resolve(getConfig().getString("sounds." + key));
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    private static String stripColors(String text) {
        return COLOR_CODE.matcher(text).replaceAll("");
    }

    private Set<String> keys(String path) {
        ConfigurationSection section = data.getConfigurationSection(path);
        return section == null ? Set.of() : section.getKeys(false);
    }

    private void setTagData(String id, String field, Object value) {
        data.set(tagPath(id, field), value);
        saveData();
    }

    private void saveData() {
        try {
            data.save(dataFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save data.yml", ex);
        }
    }

    private static String playerPath(UUID playerId, String field) {
        return "players." + playerId + "." + field;
    }

    private static String tagPath(String id, String field) {
        return "tags." + id + "." + field;
    }
}
