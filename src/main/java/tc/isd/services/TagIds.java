package tc.isd.services;

import java.util.Locale;

/**
 * Global tag ids: numeric when created, and usable as LuckPerms group names once sanitized.
 */
public final class TagIds {

    private TagIds() {
    }

    /**
     * Only ASCII digits count, so "1" passes while "-1", "1.5" and "" do not.
     */
    public static boolean isNumeric(String id) {
        return id != null && id.matches("[0-9]+");
    }

    /**
     * LuckPerms group names are lowercase, so the id is lowered and keeps only letters, digits,
     * '-' and '_'.
     */
    public static String sanitize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * The permission that lets a player use the tag with this sanitized id.
     */
    public static String permissionNode(String cleanId) {
        return "tagcustom.tag." + cleanId;
    }
}
