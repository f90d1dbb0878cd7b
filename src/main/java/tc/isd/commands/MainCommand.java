/*
 * Handles the /tag command for players. onCommand picks a handler from the first argument: help,
 * reload, clear, language or group tag. Any other first word is treated as a tag, optionally
 * preceded by an online player's name. Every handler checks a permission first and validates its
 * input. It then hands the actual state change to the TagCustom plugin instance and replies with
 * localized messages looked up by key, each with an English fallback. onTabComplete follows the
 * same argument layout, and both paths share the prefix-matching helper complete.
 */
package tc.isd.commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import tc.isd.TagCustom;

public class MainCommand implements TabExecutor {

    /**
     * Keywords offered when completing the first argument; "len" is accepted by onCommand as an
     * alias of "lang".
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "help",
            "reload",
            "none",
            "lang",
            "len",
            "group"
    );

    /**
     * Language names suggested after lang or len; setPlayerLanguage decides which names are
     * actually accepted.
     */
    private static final List<String> LANGUAGES = Arrays.asList(
            "english",
            "spanish",
            "portuguese"
    );

    private final TagCustom plugin;

    public MainCommand(TagCustom plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get the non-localized message overload, since there
        // is no player whose language could be looked up.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.prefixed(plugin.getMessage("only-player", "&cOnly players can use this command.")));
            return true;
        }

        // The empty check runs before args[0] is read, so "/tag" alone shows help instead of
        // failing on an empty array.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            return sendHelp(player);
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server locale, so
        // "RELOAD" becomes "reload".
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if ("reload".equals(subcommand)) {
            return reload(player);
        }

        if ("none".equals(subcommand)) {
            return clearTag(player);
        }

        if ("lang".equals(subcommand) || "len".equals(subcommand)) {
            return changeLanguage(player, args);
        }

        if ("group".equals(subcommand)) {
            return setGroupTag(player, args);
        }

        // A first word that is not a keyword is either a target player name or the start of the
        // tag text; changeTag decides which.
        return changeTag(player, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        // For the first argument, suggest the keywords plus every online player name, but the
        // names only for senders allowed to tag others.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>(SUBCOMMANDS);
            if (player.hasPermission("tagcustom.set.others")) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    suggestions.add(online.getName());
                }
            }
            return complete(args[0], suggestions);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("lang") || args[0].equalsIgnoreCase("len"))) {
            return complete(args[1], LANGUAGES);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("group")) {
            return complete(args[1], plugin.getKnownGroupTagIds());
        }

        // For the second argument after an online player name, suggestions come from the sender's
        // available tags, not the target's.
        if (args.length == 2 && player.hasPermission("tagcustom.set.others") && Bukkit.getPlayerExact(args[0]) != null) {
            return complete(args[1], plugin.getAvailableTags(player));
        }

        return Collections.emptyList();
    }

    private boolean sendHelp(Player player) {
        if (!player.hasPermission("tagcustom.help")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }

        for (String line : plugin.getMessageList(player, "help-commands")) {
            player.sendMessage(plugin.prefixed(player, line));
        }
        return true;
    }

    /**
     * Sets a group tag: args[1] is the group name as typed, and all following words are joined
     * into the tag. For example, "/tag group vip &6Gold Member" gives group "vip" and tag "&6Gold
     * Member" before normalizeTag runs.
     */
    private boolean setGroupTag(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.group")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission-group", "&cYou do not have permission to set group tags.")));
            return true;
        }

        if (args.length < 3) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "tag-group-usage", "&cUsage: /tag group <luckperms group> <tag>")));
            return true;
        }

        String groupName = args[1];
        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim());
        // validateGroupTag has already messaged the player when it returns false, so the handler
        // just stops.
        if (!validateGroupTag(player, tag)) {
            return true;
        }

        plugin.setGroupTag(groupName, tag);
        player.sendMessage(prefixed(player, plugin.getMessage(player,
                "tag-group-set",
                "&aGroup &f%group% &anow uses tag: &f%tag%")
                .replace("%group%", groupName)
                .replace("%tag%", tag)));
        return true;
    }

    private boolean reload(Player player) {
        if (!player.hasPermission("tagcustom.reload")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }

        plugin.reloadPluginFiles();
        player.sendMessage(prefixed(player, plugin.getMessage(player, "reload-success", "&aConfiguration reloaded successfully.")));
        return true;
    }

    private boolean clearTag(Player player) {
        if (!player.hasPermission("tagcustom.none")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }

        plugin.clearPlayerTag(player);
        player.sendMessage(prefixed(player, plugin.getMessage(player, "tag-removed", "&aYour tag has been removed.")));
        // The cooldown note is colored but not prefixed, so it reads as a continuation of the
        // previous line.
        player.sendMessage(plugin.color(plugin.getMessage(player, "tag-removed-cooldown", "&7Your cooldown remains active until it expires.")));
        return true;
    }

    private boolean changeLanguage(Player player, String[] args) {
        if (!player.hasPermission("tagcustom.language")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
            return true;
        }

        if (args.length < 2) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "language-usage", "&cUsage: /tag lang <english|spanish|portuguese>")));
            return true;
        }

        // A false result is reported as an unknown language; the confirmation then reads the
        // stored language back rather than echoing args[1].
        if (!plugin.setPlayerLanguage(player, args[1])) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-language", "&cUnknown language. Use english, spanish, or portuguese.")));
            return true;
        }

        player.sendMessage(prefixed(player, plugin.getMessage(player, "language-changed", "&aLanguage changed to &f%language%&a.")
                .replace("%language%", plugin.getPlayerLanguage(player))));
        return true;
    }

    /**
     * args[0] is tried as an exact online player name only when there are at least two arguments.
     * So "/tag Steve Hero" targets Steve with the tag "Hero", while "/tag Steve" sets the sender's
     * own tag to "Steve".
     */
    private boolean changeTag(Player player, String[] args) {
        Player targetPlayer = player;
        int tagStartIndex = 0;

        if (args.length > 1) {
            Player possibleTarget = Bukkit.getPlayerExact(args[0]);
            if (possibleTarget != null && possibleTarget.isOnline()) {
                // Naming another player without tagcustom.set.others fails outright; the name is
                // not treated as part of the tag.
                if (!player.hasPermission("tagcustom.set.others")) {
                    player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission", "&cYou do not have permission to use this command.")));
                    return true;
                }
                targetPlayer = possibleTarget;
                tagStartIndex = 1;
            }
        }

        // tagcustom.tag is required only for changing one's own tag; changing someone else's tag
        // relies on set.others alone.
        if (targetPlayer.equals(player) && !player.hasPermission("tagcustom.tag")) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "no-permission-set", "&cYou do not have permission to change tags.")));
            return true;
        }

        if (args.length <= tagStartIndex) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "usage", "&cUsage: /tag [player] <tag>")));
            return true;
        }

        String tag = plugin.normalizeTag(String.join(" ", Arrays.copyOfRange(args, tagStartIndex, args.length)).trim());
        if (!validateTag(player, tag)) {
            return true;
        }

        // The bypass depends on the sender's permission, while the remaining time is looked up for
        // the target's UUID; any non-zero Duration blocks the change.
        boolean bypassCooldown = player.hasPermission("tagcustom.bypass.cooldown");
        if (!bypassCooldown) {
            Duration remaining = plugin.getCooldownRemaining(targetPlayer.getUniqueId());
            if (!remaining.isZero()) {
                player.sendMessage(prefixed(player, plugin.formatCooldownMessage(player, remaining)));
                return true;
            }
        }

        // The last argument is the inverse of the bypass flag, so it is false exactly when the
        // cooldown check above was skipped.
        plugin.changePlayerTag(targetPlayer, tag, false, !bypassCooldown);
        notifyTagChanged(player, targetPlayer, tag);
        return true;
    }

    private boolean validateTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-empty-tag", "&cYour tag cannot be empty or color-only.")));
            return false;
        }

        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-length", "&cYour tag is too long.")));
            return false;
        }

        if (plugin.containsForbiddenWords(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-tag", "&cThat tag cannot be used.")));
            return false;
        }

        return true;
    }

    /**
     * Runs the same checks as validateTag except the forbidden-word test, so group tags are
     * checked only for content and length.
     */
    private boolean validateGroupTag(Player player, String tag) {
        if (!plugin.isValidTag(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-empty-tag", "&cYour tag cannot be empty or color-only.")));
            return false;
        }

        if (!plugin.isValidLength(tag)) {
            player.sendMessage(prefixed(player, plugin.getMessage(player, "invalid-length", "&cYour tag is too long.")));
            return false;
        }

        return true;
    }

    /**
     * changedMessage is built in the target's language. When sender and target differ, the sender
     * instead gets tag-changed-other in their own language, and the target receives
     * changedMessage.
     */
    private void notifyTagChanged(Player sender, Player targetPlayer, String tag) {
        String changedMessage = plugin.getMessage(targetPlayer, "tag-changed", "&aTag changed to: &f%tag%").replace("%tag%", tag);

        if (targetPlayer.equals(sender)) {
            sender.sendMessage(prefixed(sender, changedMessage));
            return;
        }

        sender.sendMessage(prefixed(sender, plugin.getMessage(sender, "tag-changed-other", "&aChanged %player%'s tag to: &f%tag%")
                .replace("%player%", targetPlayer.getName())
                .replace("%tag%", tag)));
        targetPlayer.sendMessage(prefixed(targetPlayer, changedMessage));
    }

    private String prefixed(Player player, String message) {
        return plugin.prefixed(player, message);
    }

    /**
     * Case-insensitive prefix filter that keeps each option's original casing and skips null
     * entries. An empty token matches every option, and the token "re" against [help, reload]
     * yields [reload].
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
}
