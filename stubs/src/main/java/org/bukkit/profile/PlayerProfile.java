// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
package org.bukkit.profile;

public interface PlayerProfile {
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
