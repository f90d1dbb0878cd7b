// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
// Modern names, plus one name as servers before 1.13 had it (NOTE_PLING, not BLOCK_NOTE_BLOCK_PLING).
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, UI_BUTTON_CLICK, NOTE_PLING
}
