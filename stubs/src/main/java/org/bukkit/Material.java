// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
package org.bukkit;

public enum Material {
    PLAYER_HEAD, GRAY_STAINED_GLASS_PANE, GLASS, STONE;

    public static Material matchMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equalsIgnoreCase(name)) {
                return material;
            }
        }
        return null;
    }
}
