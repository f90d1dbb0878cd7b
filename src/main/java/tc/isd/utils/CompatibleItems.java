/*
 * Builds a player head and a gray glass pane by looking up material names at runtime, trying the
 * newer name first, then a legacy material with a damage value, then a plain block. Every lookup
 * goes through match, which turns failures into null so the next candidate is tried.
 */
package tc.isd.utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Creates items that exist in all supported Bukkit versions.
 */
public final class CompatibleItems {

    private CompatibleItems() {
    }

    /**
     * Returns a player skull without requiring a skull texture.
     */
    public static ItemStack playerHead() {
        Material playerHead = match("PLAYER_HEAD");
        if (playerHead != null) {
            return new ItemStack(playerHead);
        }

        Material legacyHead = match("SKULL_ITEM");
        // If neither name resolves, stone is returned, so callers never receive null.
        return legacyHead == null ? new ItemStack(Material.STONE) : new ItemStack(legacyHead, 1, (short) 3);
    }

    public static ItemStack grayGlassPane() {
        Material grayPane = match("GRAY_STAINED_GLASS_PANE");
        if (grayPane != null) {
            return new ItemStack(grayPane);
        }

        Material stainedPane = match("STAINED_GLASS_PANE");
        if (stainedPane != null) {
            return new ItemStack(stainedPane, 1, (short) 7);
        }

        Material glassPane = match("GLASS_PANE");
        // Last resort is plain glass when no pane material resolves.
        return glassPane == null ? new ItemStack(Material.GLASS) : new ItemStack(glassPane);
    }

    private static Material match(String materialName) {
        try {
            return Material.matchMaterial(materialName);
        } catch (RuntimeException ignored) {
            // A thrown lookup counts as "not found", letting callers fall through instead of
            // failing.
            return null;
        }
    }
}
