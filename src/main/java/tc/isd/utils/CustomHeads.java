package tc.isd.utils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import tc.isd.services.TagProfileCache;
import tc.isd.services.TextFormatter;

/**
 * Custom heads utility class for creating custom player heads with textures.
 * Supports both Minecraft texture URLs and player name-based heads.
 */
public final class CustomHeads {

    private static final TextFormatter FORMATTER = new TextFormatter(true);

    // Default skull textures
    private static final String CHECK_TEXTURE_URL = "http://textures.minecraft.net/texture/a79a5c95ee17abfef45c8dc224189964944d560f19a44f19f8a46aef3fee4756";
    private static final String CROSS_TEXTURE_URL = "http://textures.minecraft.net/texture/27548362a24c0fa8453e4d93e68c5969ddbde57bf6666c0319c1ed1e84d89065";
    private static final String ARROW_LEFT_TEXTURE_URL = "http://textures.minecraft.net/texture/76ebaa41d1d405eb6b60845b9ac724af70e85eac8a96a5544b9e23ad6c96c62";
    private static final String ARROW_RIGHT_TEXTURE_URL = "http://textures.minecraft.net/texture/8399e5da82ef7765fd5e472f3147ed118d981887730ea7bb80d7a1bed98d5ba";
    private static final String QUESTION_TEXTURE_URL = "http://textures.minecraft.net/texture/d5d20330da59c207d78352838e91a48ea1e42b45a9893226144b251fe9b9d535";

    private CustomHeads() {
    }

    /**
     * Creates a checkmark head.
     * 
     * @param displayName the display name for the item
     * @return ItemStack with check texture
     */
    public static ItemStack getCheckHead(String displayName) {
        return getHead(CHECK_TEXTURE_URL, displayName);
    }

    /**
     * Creates a cross head.
     * 
     * @param displayName the display name for the item
     * @return ItemStack with cross texture
     */
    public static ItemStack getCrossHead(String displayName) {
        return getHead(CROSS_TEXTURE_URL, displayName);
    }

    /**
     * Creates a left arrow head.
     * 
     * @param displayName the display name for the item
     * @return ItemStack with arrow left texture
     */
    public static ItemStack getArrowLeftHead(String displayName) {
        return getHead(ARROW_LEFT_TEXTURE_URL, displayName);
    }

    /**
     * Creates a right arrow head.
     * 
     * @param displayName the display name for the item
     * @return ItemStack with arrow right texture
     */
    public static ItemStack getArrowRightHead(String displayName) {
        return getHead(ARROW_RIGHT_TEXTURE_URL, displayName);
    }

    /**
     * Creates a question mark head.
     * 
     * @param displayName the display name for the item
     * @return ItemStack with question texture
     */
    public static ItemStack getQuestionHead(String displayName) {
        return getHead(QUESTION_TEXTURE_URL, displayName);
    }

    /**
     * Creates a player skull head.
     * 
     * @param playerName  the player's name
     * @param displayName the display name for the item
     * @return ItemStack with player skull
     */
    public static ItemStack getPlayerHead(String playerName, String displayName) {
        ItemStack head = createHeadItem();
        ItemMeta meta = head.getItemMeta();
        // The item can be the stone fallback, whose meta is not a SkullMeta. It is then returned
        // bare, with no owner and no display name.
        if (!(meta instanceof SkullMeta skullMeta)) {
            return head;
        }

        // The owner lookup goes through TagProfileCache. isPlayerSkinReady reports whether the
        // skin for this name is available yet.
        TagProfileCache.applyOwner(skullMeta, playerName);
        skullMeta.setDisplayName(FORMATTER.color(displayName));
        // Edits to the meta only take effect once it is written back to the item.
        head.setItemMeta(skullMeta);
        return head;
    }

    /**
     * Internal method to create a head with texture URL.
     * 
     * @param textureUrl  the texture URL
     * @param displayName the display name
     * @return ItemStack with custom texture
     */
    private static ItemStack getHead(String textureUrl, String displayName) {
        // Shared by all textured heads. The item falls back the same way as getPlayerHead when it
        // is not a skull.
        ItemStack head = createHeadItem();
        ItemMeta meta = head.getItemMeta();
        if (!(meta instanceof SkullMeta skullMeta)) {
            return head;
        }

        // The texture is applied by URL through TagProfileCache, not by owner name.
        TagProfileCache.applyTexture(skullMeta, textureUrl);
        skullMeta.setDisplayName(FORMATTER.color(displayName));
        head.setItemMeta(skullMeta);
        return head;
    }

    /**
     * Always returns a non-null item. It may not be a skull, so callers must check the meta type
     * before casting.
     */
    public static ItemStack createHeadItem() {
        ItemStack head = CompatibleItems.playerHead();
        return head == null ? new ItemStack(Material.STONE) : head;
    }

    public static boolean isPlayerSkinReady(String playerName) {
        return TagProfileCache.isPlayerSkinReady(playerName);
    }
}
