/*
 * Wraps the LuckPerms API for tag features: it grants or revokes a tag's permission on a group
 * named after the tag, keeps one prefix node per player at a fixed priority, reads a player's
 * groups, and passes LuckPerms user recalculations on to a refresh callback. setup() must run
 * first, because it fetches the LuckPerms instance from the Bukkit services manager. Until then
 * every other method returns early, returns empty or reports failure. Group and user writes are
 * asynchronous through CompletableFuture, and their failures are logged and turned into a failed
 * result.
 */
package tc.isd.services;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class LuckPermsTagPermissionService {
    /**
     * Marks prefix nodes as owned by this service. setPrefix only clears and writes prefix nodes
     * with exactly this priority, so prefixes at other priorities are left alone.
     */
    private static final int TAG_PREFIX_PRIORITY = 100;

    private final JavaPlugin plugin;
    /**
     * Stays null when setup() finds no registration, and each public method checks it before use.
     */
    private LuckPerms luckPerms;

    public LuckPermsTagPermissionService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * If no provider is registered it logs a severe message and leaves luckPerms null, so later
     * calls do nothing.
     */
    public void setup() {
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (provider == null) {
            plugin.getLogger().severe("LuckPerms was not found. TagCustom will not work correctly.");
            return;
        }
        luckPerms = provider.getProvider();
        plugin.getLogger().info("LuckPerms found and loaded.");
    }

    /**
     * Loads the group named by the sanitized tag ID, creating it if absent, puts a single node for
     * the tag permission with value enabled, and saves. A blank sanitized ID, or LuckPerms not
     * loaded, gives an already completed failed update without touching LuckPerms.
     */
    public CompletableFuture<LuckPermsPermissionUpdate> setGroupTagPermission(String tagId, boolean enabled) {
        String cleanTagId = TagIds.sanitize(tagId);
        String permission = TagIds.permissionNode(cleanTagId);
        // The permission is computed before this check so that even the invalid-ID result carries
        // it.
        if (cleanTagId.trim().isEmpty()) {
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(false, "", permission, enabled, false, "Invalid tag ID."));
        }
        if (luckPerms == null) {
            return CompletableFuture.completedFuture(new LuckPermsPermissionUpdate(false, cleanTagId, permission, enabled, false, "LuckPerms is not loaded."));
        }

        GroupManager groupManager = luckPerms.getGroupManager();
        return groupManager.loadGroup(cleanTagId).thenCompose(optionalGroup -> {
            CompletableFuture<Group> groupFuture;
            if (optionalGroup.isPresent()) {
                groupFuture = CompletableFuture.completedFuture(optionalGroup.get());
            } else {
                groupFuture = groupManager.createAndLoadGroup(cleanTagId);
            }

            // Comes from the load result, so the update reports true only when the group had to be
            // created here.
            boolean createdGroup = !optionalGroup.isPresent();
            return groupFuture.thenCompose(group -> {
                // Clearing by case-insensitive key before adding leaves exactly one node for this
                // permission, replacing an older node that differed in case or value.
                group.data().clear(node -> node instanceof PermissionNode && node.getKey().equalsIgnoreCase(permission));
                group.data().add(PermissionNode.builder(permission).value(enabled).build());
                return groupManager.saveGroup(group)
                        .thenApply(ignored -> new LuckPermsPermissionUpdate(true, cleanTagId, permission, enabled, createdGroup, ""));
            });
        }).exceptionally(ex -> {
            // A failure in the load, create or save step ends here: it is logged, and the caller
            // gets success false with a generic message.
            plugin.getLogger().log(Level.SEVERE, "Could not update LuckPerms permission for tag " + cleanTagId, ex);
            return new LuckPermsPermissionUpdate(false, cleanTagId, permission, enabled, false, "Could not save the permission in LuckPerms.");
        });
    }

    /**
     * The future is not returned, so callers cannot wait for the save. A null player or LuckPerms
     * not loaded makes this a no-op.
     */
    public void setPrefix(Player player, String prefix) {
        if (luckPerms == null || player == null) {
            return;
        }

        // The id and name are captured before the async load so the callback and the error log
        // don't need the Player object.
        UUID playerId = player.getUniqueId();
        String playerName = player.getName();
        String safePrefix = prefix == null ? "" : prefix;

        UserManager userManager = luckPerms.getUserManager();
        userManager.loadUser(playerId).thenCompose(user -> {
            // A non-blank prefix gets one trailing space, so "&a[VIP]" is stored as "&a[VIP] ". A
            // blank prefix means the managed prefix should be removed.
            String expectedPrefix = safePrefix.trim().isEmpty() ? "" : safePrefix + " ";
            // Starts true only in the removal case; when setting a prefix, a matching managed node
            // must be found.
            boolean alreadyCorrect = expectedPrefix.trim().isEmpty();
            boolean foundManagedPrefix = false;
            for (PrefixNode prefixNode : user.getNodes(NodeType.PREFIX)) {
                if (prefixNode.getPriority() != TAG_PREFIX_PRIORITY) {
                    continue;
                }
                foundManagedPrefix = true;
                if (prefixNode.getMetaValue().equals(expectedPrefix)) {
                    alreadyCorrect = true;
                } else {
                    // Any managed node with another value forces a rewrite. For example, expecting
                    // "[A] " with nodes "[A] " and "[B] " at priority 100 ends here with false.
                    alreadyCorrect = false;
                    break;
                }
            }

            // Skips the save when every managed node already matches, or when removing and there
            // was no managed node.
            if (alreadyCorrect && (foundManagedPrefix || expectedPrefix.trim().isEmpty())) {
                return CompletableFuture.completedFuture(null);
            }

            // All managed prefixes are cleared before the add, so at most one remains afterwards.
            user.data().clear(node -> node instanceof PrefixNode prefixNode && prefixNode.getPriority() == TAG_PREFIX_PRIORITY);
            if (!safePrefix.trim().isEmpty()) {
                user.data().add(PrefixNode.builder(expectedPrefix, TAG_PREFIX_PRIORITY).build());
            }
            return userManager.saveUser(user);
        }).exceptionally(ex -> {
            plugin.getLogger().log(Level.SEVERE, "Could not update LuckPerms user " + playerName, ex);
            return null;
        });
    }

    /**
     * Reads only a user already loaded in LuckPerms, without waiting, so an unloaded user gives an
     * empty set. The primary group comes first, then each inherited group whose node value is
     * true. The LinkedHashSet keeps that order and drops repeats.
     */
    public Set<String> getPlayerGroups(Player player) {
        Set<String> groups = new LinkedHashSet<>();
        if (luckPerms == null || player == null) {
            return groups;
        }

        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) {
            return groups;
        }

        groups.add(user.getPrimaryGroup());
        for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
            if (node.getValue()) {
                groups.add(node.getGroupName());
            }
        }
        return groups;
    }

    /**
     * Each call registers another listener. Players who are not online are skipped, and
     * refreshPlayer is run through the Bukkit scheduler on the main server thread.
     */
    public void subscribeToUserUpdates(Consumer<Player> refreshPlayer) {
        if (luckPerms == null || refreshPlayer == null) {
            return;
        }

        luckPerms.getEventBus().subscribe(plugin, UserDataRecalculateEvent.class, event -> {
            Player player = Bukkit.getPlayer(event.getUser().getUniqueId());
            if (player == null) {
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> refreshPlayer.accept(player));
        });
    }

    /**
     * Immutable result of setGroupTagPermission. Successful results carry an empty errorMessage,
     * and failed ones always have createdGroup false.
     */
    public static final class LuckPermsPermissionUpdate {
        private final boolean success;
        private final String groupName;
        private final String permission;
        private final boolean enabled;
        private final boolean createdGroup;
        private final String errorMessage;

        public LuckPermsPermissionUpdate(boolean success, String groupName, String permission, boolean enabled, boolean createdGroup, String errorMessage) {
            this.success = success;
            this.groupName = groupName;
            this.permission = permission;
            this.enabled = enabled;
            this.createdGroup = createdGroup;
            this.errorMessage = errorMessage;
        }

        public boolean success() {
            return success;
        }

        public String groupName() {
            return groupName;
        }

        public String permission() {
            return permission;
        }

        public boolean enabled() {
            return enabled;
        }

        public boolean createdGroup() {
            return createdGroup;
        }

        public String errorMessage() {
            return errorMessage;
        }
    }
}
