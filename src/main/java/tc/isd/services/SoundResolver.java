/*
 * Turns a configured sound name into a Bukkit Sound. It accepts namespaced, dotted or lowercase
 * spellings, and for four sounds it falls back to older enum names.
 */
package tc.isd.services;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Sound;

public final class SoundResolver {
    public Sound resolve(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        // For example, "minecraft:entity.player.levelup" becomes "ENTITY_PLAYER_LEVELUP".
        String normalized = raw.trim()
                .replace("minecraft:", "")
                .replace('.', '_')
                .toUpperCase(Locale.ROOT);
        Sound sound = resolveByName(normalized);
        if (sound != null) {
            return sound;
        }

        String legacy = modernToLegacy(normalized);
        // Returns null for blank input or when neither the name nor its older form exists.
        return legacy == null ? null : resolveByName(legacy);
    }

    private Sound resolveByName(String soundName) {
        try {
            // valueOf is looked up by reflection. An unknown name throws IllegalArgumentException,
            // which this method turns into null.
            Method valueOf = Sound.class.getMethod("valueOf", String.class);
            Object value = valueOf.invoke(null, soundName);
            return value instanceof Sound sound ? sound : null;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Only these four names have an older form; every other name returns null.
     */
    private String modernToLegacy(String name) {
        if ("ENTITY_PLAYER_LEVELUP".equals(name)) {
            return "LEVEL_UP";
        }
        if ("ENTITY_CHICKEN_EGG".equals(name)) {
            return "CHICKEN_EGG_POP";
        }
        if ("UI_BUTTON_CLICK".equals(name)) {
            return "CLICK";
        }
        if ("BLOCK_NOTE_BLOCK_PLING".equals(name)) {
            return "NOTE_PLING";
        }
        return null;
    }
}
