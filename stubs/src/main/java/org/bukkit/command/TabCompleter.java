// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
