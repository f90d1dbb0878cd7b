// Stand-in for the LuckPerms plug-in (the implementation behind net.luckperms:api, which no registry
// serves): groups and users held in memory, answering only the API methods that TagCustom calls,
// through java.lang.reflect.Proxy. Every future is complete when it is handed out.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Users and groups live as Holders, each with a node list and a proxy that answers for it. Node
 * builders record setter calls in a map and build proxies over that map. loadOnJoin, addParent and
 * saveUser hand the user to each handler subscribed through the event bus for a type the event
 * fits.
 */
final class LuckPermsStandIn {
    private final StandInServer server;
    private final Map<String, Holder> groups = new HashMap<>();
    private final Map<UUID, Holder> users = new HashMap<>();
    private final List<Map.Entry<Class<?>, Consumer<Object>>> subscribers = new ArrayList<>();

    /** Registers the API in LuckPermsProvider and the services manager, as the plug-in does on start. */
    LuckPermsStandIn(StandInServer server) {
        this.server = server;
        LuckPerms api = proxy(LuckPerms.class, (self, method, args) -> switch (method) {
            case "getGroupManager" -> proxy(GroupManager.class, this::answerGroupManager);
            case "getUserManager" -> proxy(UserManager.class, this::answerUserManager);
            case "getEventBus" -> proxy(EventBus.class, this::answerEventBus);
            case "getNodeBuilderRegistry" -> proxy(NodeBuilderRegistry.class, this::answerBuilderRegistry);
            default -> null;
        });
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not register the LuckPerms stand-in", ex);
        }
        server.services.register(LuckPerms.class, api);
    }

    /** The user's data is loaded when the player joins, which LuckPerms announces. */
    void loadOnJoin(Player player) {
        fireRecalculate(user(player.getUniqueId()));
    }

    void addParent(Player player, String group) {
        Holder user = user(player.getUniqueId());
        user.nodes.add(node(InheritanceNode.class, new HashMap<>(Map.of("group", group))));
        server.print("[LuckPerms] " + user.name + " now inherits from " + group);
        fireRecalculate(user);
    }

    private Holder user(UUID id) {
        Player player = Bukkit.getPlayer(id);
        return users.computeIfAbsent(id, key -> new Holder(player == null ? id.toString() : player.getName(), id, User.class));
    }

    private void fireRecalculate(Holder user) {
        // Every method of this event answers with the user proxy, including getData, where
        // LuckPerms's event returns the user's cached data.
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (self, method, args) -> user.proxy);
        for (Map.Entry<Class<?>, Consumer<Object>> subscriber : List.copyOf(subscribers)) {
            if (subscriber.getKey().isInstance(event)) {
                subscriber.getValue().accept(event);
            }
        }
    }

    private Object answerGroupManager(Object self, String method, Object[] args) {
        return switch (method) {
            case "loadGroup" -> CompletableFuture.completedFuture(Optional.ofNullable(groups.get((String) args[0])).map(group -> group.proxy));
            case "createAndLoadGroup" -> CompletableFuture.completedFuture(groups.computeIfAbsent((String) args[0], name -> new Holder(name, null, Group.class)).proxy);
            case "saveGroup" -> {
                Holder group = groups.get(((Group) args[0]).getName());
                server.print("[LuckPerms] group " + group.name + " saved with permissions: " + group.nodes.stream()
                        .filter(NodeType.PERMISSION::matches).map(node -> node.getKey() + "=" + node.getValue()).collect(Collectors.joining(", ")));
                yield CompletableFuture.completedFuture(null);
            }
            default -> throw new UnsupportedOperationException(method);
        };
    }

    private Object answerUserManager(Object self, String method, Object[] args) {
        return switch (method) {
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) args[0]).proxy);
            case "getUser" -> users.containsKey((UUID) args[0]) ? users.get((UUID) args[0]).proxy : null;
            case "saveUser" -> {
                Holder user = users.get(((User) args[0]).getUniqueId());
                server.print("[LuckPerms] user " + user.name + " saved with prefix: " + user.nodes.stream()
                        .filter(NodeType.PREFIX::matches).map(node -> "\"" + NodeType.PREFIX.cast(node).getMetaValue() + "\"")
                        .collect(Collectors.joining(", ")));
                fireRecalculate(user);
                yield CompletableFuture.completedFuture(null);
            }
            default -> throw new UnsupportedOperationException(method);
        };
    }

    @SuppressWarnings("unchecked")
    private Object answerEventBus(Object self, String method, Object[] args) {
        // Every call is taken as subscribe(plugin, class, handler) and returns null, while
        // LuckPerms returns an EventSubscription.
        subscribers.add(Map.entry((Class<?>) args[1], (Consumer<Object>) args[2]));
        return null;
    }

    private Object answerBuilderRegistry(Object self, String method, Object[] args) {
        return switch (method) {
            case "forPermission" -> builder(PermissionNode.Builder.class, PermissionNode.class);
            case "forPrefix" -> builder(PrefixNode.Builder.class, PrefixNode.class);
            default -> throw new UnsupportedOperationException(method);
        };
    }

    /** A node builder: each setter keeps its value under its own name, build() makes the node. */
    private Object builder(Class<?> builderType, Class<? extends Node> nodeType) {
        Map<String, Object> values = new HashMap<>();
        return proxy(builderType, (self, method, args) -> {
            if (method.equals("build")) {
                return node(nodeType, values);
            }
            values.put(method, args[0]);
            return self;
        });
    }

    private static Node node(Class<? extends Node> nodeType, Map<String, Object> values) {
        return proxy(nodeType, (self, method, args) -> switch (method) {
            case "getKey" -> values.containsKey("permission") ? values.get("permission")
                    : values.containsKey("prefix") ? "prefix." + values.get("priority") + "." + values.get("prefix")
                    : "group." + values.get("group");
            case "getValue" -> values.getOrDefault("value", true);
            case "getPriority" -> values.get("priority");
            case "getMetaValue" -> values.get("prefix");
            case "getGroupName" -> values.get("group");
            default -> throw new UnsupportedOperationException(method);
        });
    }

    private interface Answer {
        Object answer(Object self, String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> switch (method.getName()) {
            // Proxies equal only themselves, while LuckPerms nodes compare equal by their key,
            // value and contexts.
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> type.getSimpleName();
            default -> answer.answer(self, method.getName(), args);
        }));
    }

    /** A user or a group: its name, its nodes, and the API object that answers for it. */
    private static final class Holder {
        final String name;
        final UUID id;
        final List<Node> nodes = new ArrayList<>();
        final Object proxy;

        Holder(String name, UUID id, Class<?> type) {
            this.name = name;
            this.id = id;
            this.proxy = proxy(type, (self, method, args) -> switch (method) {
                case "getName", "getUsername" -> this.name;
                case "getUniqueId" -> this.id;
                // This is fixed at "default" whatever groups the user inherits from, while
                // LuckPerms keeps each user's own primary group.
                case "getPrimaryGroup" -> "default";
                case "getNodes" -> nodes.stream().filter(((NodeType<?>) args[0])::matches).map(((NodeType<?>) args[0])::cast).collect(Collectors.toList());
                case "data" -> proxy(NodeMap.class, (map, mapMethod, mapArgs) -> {
                    if (mapMethod.equals("add")) {
                        nodes.add((Node) mapArgs[0]);
                        // This always reports success, even for a node the holder already has,
                        // where LuckPerms answers FAIL_ALREADY_HAS.
                        return DataMutateResult.SUCCESS;
                    }
                    @SuppressWarnings("unchecked")
                    Predicate<Node> test = (Predicate<Node>) mapArgs[0];
                    nodes.removeIf(test);
                    return null;
                });
                default -> throw new UnsupportedOperationException(method);
            });
        }
    }
}
