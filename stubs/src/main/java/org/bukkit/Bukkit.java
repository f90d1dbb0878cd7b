// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInProfile;
import standin.StandInServer;

/**
 * Unlike Bukkit, which also requires a size divisible by nine, this stub accepts any size.
 */
public final class Bukkit {
    private Bukkit() {
    }

    public static Collection<Player> getOnlinePlayers() {
        return StandInServer.current().players.values();
    }

    public static Player getPlayerExact(String name) {
        return StandInServer.current().players.get(name.toLowerCase());
    }

    public static Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new OfflinePlayer(name);
    }

    public static PlayerProfile createPlayerProfile(UUID id, String name) {
        // The id and name are ignored here, while Bukkit's profile keeps both.
        return new StandInProfile();
    }

    /**
     * This stub does not check that size is a multiple of 9, which Bukkit requires and throws on.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public static ServicesManager getServicesManager() {
        return StandInServer.current().services;
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.current().scheduler;
    }

    public static PluginManager getPluginManager() {
        return StandInServer.current().pluginManager;
    }
}
