// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
