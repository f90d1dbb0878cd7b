// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
// Permissions as on a server without a permissions plug-in: what "perm" set, else plugin.yml's
// default (true, false, op, not op), else op only.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

import standin.StandInServer;

public class Player extends OfflinePlayer implements CommandSender, HumanEntity {
    private final Map<String, Boolean> permissions = new HashMap<>();
    private boolean op;
    private Inventory openInventory;

    public Player(String name) {
        super(name);
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.current().print("[" + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase();
        if (permissions.containsKey(node)) {
            return permissions.get(node);
        }
        String byDefault = StandInServer.current().permissionDefaults.getOrDefault(node, "op");
        return "true".equals(byDefault) || (op ? "op" : "not op").equals(byDefault);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(), value);
    }

    public boolean isOnline() {
        return StandInServer.current().players.containsValue(this);
    }

    public boolean performCommand(String command) {
        StandInServer.current().dispatch(this, command);
        return true;
    }

    public Location getLocation() {
        return new Location();
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        StandInServer.current().print("[" + getName() + "] sound " + sound);
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        StandInServer.current().printMenu(this, inventory);
    }

    public void closeInventory() {
        openInventory = null;
    }

    /** The stand-in's own: the menu in front of the player, or null. */
    public Inventory getOpenMenu() {
        return openInventory;
    }
}
