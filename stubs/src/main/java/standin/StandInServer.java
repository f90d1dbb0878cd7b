// Stand-in for the Minecraft server that hosts the plug-in (no registry here serves one): it loads
// the plug-in jar by its plugin.yml, enables it, and turns typed lines into players, commands, tab
// completion, menu clicks and LuckPerms changes, printing what players receive and see.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays the Minecraft server for one plug-in. load reads plugin.yml from the jar or folder,
 * registers its command names and permission defaults, then builds and enables the main class. run
 * takes one typed line at a time and routes it to joining, op, permission, LuckPerms, command, tab
 * or click handling, then runs pending scheduler tasks. Everything players or the console would
 * see goes through print, which also collects the lines of the current run call so a caller can
 * read them back. The most recently built server is kept as current and returned by current().
 */
public final class StandInServer {
    private static StandInServer current;

    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final Map<String, String> permissionDefaults = new HashMap<>();
    public final ServicesManager services = new ServicesManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final PluginManager pluginManager = new PluginManager();
    private final File workDir;
    private final PrintStream out;
    private final LuckPermsStandIn luckPerms;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private List<String> printed = new ArrayList<>();

    /** LuckPerms is installed unless withLuckPerms is false. */
    public StandInServer(File workDir, PrintStream out, boolean withLuckPerms) {
        current = this;
        this.workDir = workDir;
        this.out = out;
        this.luckPerms = withLuckPerms ? new LuckPermsStandIn(this) : null;
    }

    public static StandInServer current() {
        return current;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        if (args.length == 0) {
            System.err.println("Usage: java -jar tagcustom-standin-1.0-server.jar <plugin jar> [--without-luckperms]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out, !Arrays.asList(args).contains("--without-luckperms"));
        server.load(new File(args[0]));
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.isBlank()) {
                server.run(line);
            }
        }
    }

    /** Loads the plug-in (a jar or a classes folder) named by its plugin.yml, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File plugin) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{plugin.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(name -> commands.put(name, new PluginCommand(name)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((node, settings) -> permissionDefaults.put(node.toLowerCase(), String.valueOf(settings.getOrDefault("default", "op"))));
        String name = (String) description.get("name");
        JavaPlugin instance = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        instance.init(name, new File(workDir, "plugins/" + name));
        print("Enabling " + name + " " + description.get("version"));
        instance.onEnable();
        scheduler.runPending();
    }

    /** Runs one typed line and returns what it printed. */
    public List<String> run(String line) {
        printed = new ArrayList<>();
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "op" -> player(words[1]).setOp(true);
                case "perm" -> player(words[1]).setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                case "lp" -> {
                    if (luckPerms == null) {
                        print("LuckPerms is not installed.");
                    } else {
                        luckPerms.addParent(player(words[1]), words[4]);
                    }
                }
                default -> {
                    CommandSender sender = words[0].equals("console") ? console : player(words[0]);
                    // Only leading blanks go, so "tab /tag " still ends with an empty argument.
                    String rest = line.stripLeading().substring(words[0].length()).stripLeading();
                    if (rest.startsWith("tab /")) {
                        tabComplete(sender, rest.substring(5));
                    } else if (rest.startsWith("click ")) {
                        click((Player) sender, Integer.parseInt(words[2]));
                    } else if (rest.startsWith("/")) {
                        dispatch(sender, rest.substring(1));
                    } else {
                        print("Unknown line: " + line);
                    }
                }
            }
            scheduler.runPending();
        } catch (RuntimeException ex) {
            print("Error in line '" + line + "': " + ex);
            ex.printStackTrace();
        }
        return printed;
    }

    /** Prints a line as players and the console would read it, with colour codes written as &amp;. */
    public void print(String line) {
        String readable = line.replace('\u00a7', '&');
        printed.add(readable);
        out.println(readable);
    }

    public void printMenu(Player player, Inventory menu) {
        print("[" + player.getName() + "] menu \"" + menu.getTitle() + "\" (" + menu.getSize() + " slots)");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            if (menu.getItem(slot) != null) {
                print("[" + player.getName() + "]   slot " + slot + ": " + describe(menu.getItem(slot)));
            }
        }
    }

    private void join(String name) {
        Player player = new Player(name);
        players.put(name.toLowerCase(), player);
        print(name + " joined the game");
        if (luckPerms != null) {
            luckPerms.loadOnJoin(player);
        }
    }

    private Player player(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // Unlike a real server, this ignores the executor's return value, so a false result sends
        // no usage message. It also does not check the command's permission from plugin.yml before
        // running it.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        List<String> options = command == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + sender.getName() + "] tab: " + String.join(", ", options));
    }

    /** A click that the plug-in does not cancel takes the item out of the menu, as on a real server. */
    private void click(Player player, int slot) {
        Inventory menu = player.getOpenMenu();
        if (menu == null) {
            print("[" + player.getName() + "] has no menu open");
            return;
        }
        ItemStack item = menu.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(player, menu, slot);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && item != null) {
            menu.setItem(slot, null);
            print("[" + player.getName() + "] took " + describe(item) + " out of the menu");
        }
    }

    private static String describe(ItemStack item) {
        String text = item.getType().name();
        if (item.getItemMeta().getDisplayName() != null) {
            text += " \"" + item.getItemMeta().getDisplayName().replace('\u00a7', '&') + "\"";
        }
        if (item.getItemMeta() instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            text += " owner " + skull.getOwningPlayer().getName();
        }
        if (item.getItemMeta() instanceof SkullMeta skull && skull.getOwnerProfile() != null) {
            text += " texture " + skull.getOwnerProfile().getTextures().getSkin();
        }
        return text;
    }
}
