/*
 * Handles the /tags command. With no arguments it opens the tag selection menu; otherwise the
 * first argument selects help, create, delete or edit, and any other word gets an unknown-command
 * reply. Each subcommand checks its own permission before asking the plugin to create, delete or
 * update a global tag. Editing the permission field also starts a LuckPerms update, whose result
 * reaches the player later through a callback run via the plugin. Tab completion offers only the
 * subcommands the player may use, then follows the edit argument layout.
 */
package tc.isd.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import tc.isd.TagCustom;
import tc.isd.services.TagIds;

public class TagsCommand implements TabExecutor {

    /**
     * Field names suggested for edit; editTag also accepts "perm" as an alias for permission.
     */
    private static final List<String> EDIT_FIELDS = Arrays.asList(
            "skull",
            "permission",
            "slot"
    );

    private final TagCustom plugin;

    public TagsCommand(TagCustom plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            // Passing null routes getMessage to the plugin's player-independent overload.
            sender.sendMessage(plugin.prefixed(getMessage(null, "only-player", "&cOnly players can use this command.")));
            return true;
        }

        if (args.length == 0) {
            return openGui(player);
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if ("help".equals(subcommand)) {
            return sendHelp(player);
        }

        if ("create".equals(subcommand)) {
            return createTag(player, args);
        }

        if ("delete".equals(subcommand)) {
            return deleteTag(player, args);
        }

        if ("edit".equals(subcommand)) {
            return editTag(player, args);
        }

        // Subcommands are compared in lowercase, so only unknown words reach this reply, not case
        // variants of known ones.
        player.sendMessage(prefixed(player, getMessage(player, "invalid-command", "&cUnknown command. Use /tags help.")));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        // The first-argument suggestions are limited to subcommands the player has permission for.
        if (args.length == 1) {
            return complete(args[0], getVisibleSubcommands(player));
        }

        // Delete and edit both take a tag ID as the second argument, so they share the known-ID
        // list.
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("edit"))) {
            return complete(args[1], plugin.getKnownTagIds());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("edit")) {
            return complete(args[2], EDIT_FIELDS);
        }

        // The fourth argument of "edit <id> permission" is limited to the two values
        // editPermission accepts.
        if (args.length == 4 && args[0].equalsIgnoreCase("edit") && args[2].equalsIgnoreCase("permission")) {
            return complete(args[3], Arrays.asList("true", "false"));
        }

        return Collections.emptyList();
    }

    private boolean openGui(Player player) {
        if (!player.hasPermission("tagcustom.gui")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-gui", "&cYou do not have permission to open the tag menu.")));
            return true;
        }

        plugin.getTagSelectionGui().open(player);
        return true;
    }

    private boolean sendHelp(Player player) {
        if (!player.hasPermission("tagcustom.help")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission", "&cYou do not have permission to view help.")));
            return true;
        }

        for (String line : plugin.getMessageList(player, "tags-help-commands")) {
            player.sendMessage(plugin.prefixed(player, line));
        }
        return true;
    }

    /**
     * Creates a global tag: args[1] must be numeric, and all remaining words form the tag. For
     * example, "/tags create 7 &bNew Tag" creates ID "7" with the text "&bNew Tag".
     */
    private boolean createTag(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.create")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-create", "&cYou do not have permission to create tags.")));
            return true;
        }

        if (args.length < 3) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-create-usage", "&cUsage: /tags create <numeric id> <tag>")));
            return true;
        }

        String id = args[1].trim();
        if (!TagIds.isNumeric(id)) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-tag-id", "&cThe tag ID must be numeric. Example: 1")));
            return true;
        }

        // The tag text is normalized before validation, so the checks run on the same string that
        // gets stored.
        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim());
        if (!validateTag(player, tag)) {
            return true;
        }

        // A false result is reported to the player as the ID already existing.
        if (plugin.addGlobalCustomTag(id, tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-created", "&aTag &f%id% &acreated: &f%tag%")
                    .replace("%id%", id)
                    .replace("%tag%", tag)));
        } else {
            player.sendMessage(prefixed(player, getMessage(player, "tag-exists", "&cA tag with that ID already exists.")));
        }

        return true;
    }

    private boolean deleteTag(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.delete")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-delete", "&cYou do not have permission to delete tags.")));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-delete-usage", "&cUsage: /tags delete <id>")));
            return true;
        }

        // Deletion converts the argument with generateTagId, whereas editTag uses resolveTagId.
        // The success message shows the converted ID in the %tag% slot.
        String id = plugin.generateTagId(args[1]);
        if (plugin.deleteTagById(id)) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-deleted", "&aTag deleted: &f%tag%").replace("%tag%", id)));
        } else {
            player.sendMessage(prefixed(player, getMessage(player, "tag-not-found", "&cNo tag was found with that ID.")));
        }

        return true;
    }

    private boolean editTag(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.edit")) {
            player.sendMessage(prefixed(player, getMessage(player, "no-permission-edit", "&cYou do not have permission to edit tags.")));
            return true;
        }

        if (args.length < 4) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-edit-usage", "&cUsage: /tags edit <id> <skull|permission|slot> <value>")));
            return true;
        }

        // The ID is resolved and checked before the field is read, so an unknown ID is reported
        // ahead of a bad field name.
        String tagId = plugin.resolveTagId(args[1]);
        if (!plugin.tagExists(tagId)) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-not-found", "&cNo tag was found with that ID.")));
            return true;
        }

        String field = args[2].toLowerCase(Locale.ROOT);
        // Everything after the field name is joined, so a value typed as several words arrives as
        // one space-separated string.
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim();

        if ("skull".equals(field)) {
            return editSkull(player, tagId, value);
        }

        if ("permission".equals(field) || "perm".equals(field)) {
            return editPermission(player, tagId, value);
        }

        if ("slot".equals(field)) {
            return editSlot(player, tagId, value);
        }

        player.sendMessage(prefixed(player, getMessage(player, "tag-edit-usage", "&cUsage: /tags edit <id> <skull|permission|slot> <value>")));
        return true;
    }

    /**
     * Stores the value as given; this method does no check on the player name.
     */
    private boolean editSkull(Player player, String tagId, String playerName) {
        plugin.setTagSkullPlayer(tagId, playerName);
        sendEditMessage(player, tagId, "skull", playerName);
        return true;
    }

    private boolean editPermission(Player player, String tagId, String permissionRule) {
        // Only true or false, in any case, are accepted; Boolean.parseBoolean is itself
        // case-insensitive, so "TRUE" becomes true.
        if (!permissionRule.equalsIgnoreCase("true") && !permissionRule.equalsIgnoreCase("false")) {
            player.sendMessage(prefixed(player, getMessage(player, "tag-edit-permission-usage", "&cUsage: /tags edit <id> permission <true|false>")
                    .replace("<id>", tagId)));
            return true;
        }

        boolean enabled = Boolean.parseBoolean(permissionRule);
        String permission = plugin.getTagPermissionNode(tagId);
        // The stored rule is "permission:" plus the tag's permission node for both true and false;
        // the enabled flag is only passed on to the LuckPerms update below.
        plugin.setTagPermissionRule(tagId, "permission:" + permission);

        // The LuckPerms change completes later and its callback is handed to plugin.runForPlayer.
        // This method returns true without waiting, so the success or error message reaches the
        // player afterwards.
        plugin.setLuckPermsGroupTagPermission(tagId, enabled).thenAccept(result -> plugin.runForPlayer(player, new Runnable() {
            @Override
            public void run() {
                if (result.success()) {
                    sendEditMessage(player, tagId, "permission", enabled ? "true" : "false");
                    return;
                }

                player.sendMessage(prefixed(player, getMessage(player, "luckperms-update-failed", "&cCould not update LuckPerms: &f%error%")
                        .replace("%error%", result.errorMessage())));
            }
        }));
        return true;
    }

    private boolean editSlot(Player player, String tagId, String rawSlot) {
        try {
            // A non-integer such as "abc" throws NumberFormatException and produces the same
            // invalid-slot message as a slot rejected by setTagSlot.
            int slot = Integer.parseInt(rawSlot);
            // setTagSlot decides the allowed range; the fallback text here only describes it.
            if (!plugin.setTagSlot(tagId, slot)) {
                player.sendMessage(prefixed(player, getMessage(player, "invalid-slot", "&cThe slot must be between 0 and 44.")));
                return true;
            }

            sendEditMessage(player, tagId, "slot", String.valueOf(slot));
        } catch (NumberFormatException ex) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-slot", "&cThe slot must be between 0 and 44.")));
        }

        return true;
    }

    private void sendEditMessage(Player player, String tagId, String field, String value) {
        player.sendMessage(prefixed(player, getMessage(player, "tag-edited", "&aTag &f%tag% &aupdated: &e%field% &7= &f%value%")
                .replace("%tag%", tagId)
                .replace("%field%", field)
                .replace("%value%", value)));
    }

    private boolean validateTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-empty-tag", "&cYour tag cannot be empty or color-only.")));
            return false;
        }

        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-length", "&cThe tag is too long.")));
            return false;
        }

        if (plugin.containsForbiddenWords(tag)) {
            player.sendMessage(prefixed(player, getMessage(player, "invalid-tag", "&cThe tag contains blocked words.")));
            return false;
        }

        return true;
    }

    private String prefixed(Player player, String message) {
        return plugin.prefixed(player, message);
    }

    /**
     * Uses the player-localized message overload when a player is given, and the plain overload
     * for null.
     */
    private String getMessage(Player player, String key, String fallback) {
        return player == null
                ? plugin.getMessage(key, fallback)
                : plugin.getMessage(player, key, fallback);
    }

    /**
     * The same case-insensitive prefix filter as in MainCommand: original casing is kept, nulls
     * are skipped, and an empty token returns every option.
     */
    private List<String> complete(String token, Iterable<String> options) {
        String normalizedToken = token.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(normalizedToken)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /**
     * Built in the fixed order help, create, delete, edit, each added only with its permission, so
     * a player with none of them gets an empty list.
     */
    private List<String> getVisibleSubcommands(Player player) {
        List<String> commands = new ArrayList<>();
        if (player.hasPermission("tagcustom.help")) {
            commands.add("help");
        }
        if (player.hasPermission("tagcustom.create")) {
            commands.add("create");
        }
        if (player.hasPermission("tagcustom.delete")) {
            commands.add("delete");
        }
        if (player.hasPermission("tagcustom.edit")) {
            commands.add("edit");
        }
        return commands;
    }
}
