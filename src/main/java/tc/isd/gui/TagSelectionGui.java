package tc.isd.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import tc.isd.TagCustom;
import tc.isd.TagCustom.GlobalTag;
import tc.isd.services.MessageService;
import tc.isd.utils.CompatibleItems;
import tc.isd.utils.CustomHeads;

/**
 * The chest menu of /tags. Slots 0-44 hold the global tags the player may use, and the bottom row
 * holds gray panes, the page arrows, a cross that removes the tag and a check that shows it. Every
 * click in the menu is cancelled, so no item can be taken out.
 */
public final class TagSelectionGui implements Listener {
    /**
     * Slots 0 to 44 hold tags, the same range /tags edit slot accepts.
     */
    public static final int TAG_SLOTS = 45;
    private static final int SIZE = 54;
    private static final int PREVIOUS_SLOT = 45;
    private static final int REMOVE_SLOT = 48;
    private static final int CURRENT_SLOT = 50;
    private static final int NEXT_SLOT = 53;

    private final TagCustom plugin;
    private final MessageService messages;

    public TagSelectionGui(TagCustom plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void open(Player player) {
        open(player, 0);
    }

    private void open(Player player, int page) {
        Menu menu = new Menu(page, layout(plugin.getAvailableGlobalTags(player)));
        Inventory inventory = Bukkit.createInventory(menu, SIZE, plugin.color(plugin.getMessage(player, "gui-title", "&8Choose your tag")));
        menu.inventory = inventory;
        for (int slot = 0; slot < TAG_SLOTS; slot++) {
            GlobalTag tag = menu.tagAt(slot);
            if (tag != null) {
                inventory.setItem(slot, tagItem(tag));
            }
        }

        for (int slot = TAG_SLOTS; slot < SIZE; slot++) {
            inventory.setItem(slot, CompatibleItems.grayGlassPane());
        }
        if (page > 0) {
            inventory.setItem(PREVIOUS_SLOT, CustomHeads.getArrowLeftHead(text(player, "gui-previous-page", "&ePrevious page", null)));
        }
        if (menu.hasNextPage()) {
            inventory.setItem(NEXT_SLOT, CustomHeads.getArrowRightHead(text(player, "gui-next-page", "&eNext page", null)));
        }
        inventory.setItem(REMOVE_SLOT, CustomHeads.getCrossHead(text(player, "gui-remove-tag", "&cRemove your tag", null)));
        String currentTag = plugin.getPlayerTag(player);
        inventory.setItem(CURRENT_SLOT, CustomHeads.getCheckHead(text(player, "gui-current-tag", "&aCurrent tag: &f%tag%",
                currentTag == null ? plugin.getMessage(player, "gui-no-tag", "&7none") : currentTag)));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu) || !(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot == PREVIOUS_SLOT && menu.page > 0) {
            open(player, menu.page - 1);
        } else if (slot == NEXT_SLOT && menu.hasNextPage()) {
            open(player, menu.page + 1);
        } else if (slot == REMOVE_SLOT) {
            player.closeInventory();
            player.performCommand("tag none");
        } else if (slot >= 0 && slot < TAG_SLOTS && menu.tagAt(slot) != null) {
            selectTag(player, menu.tagAt(slot).text());
        }
    }

    /**
     * The same cooldown rule as /tag: the bypass permission skips the check and starts no
     * cooldown.
     */
    private void selectTag(Player player, String tag) {
        boolean bypassCooldown = player.hasPermission("tagcustom.bypass.cooldown");
        Duration remaining = plugin.getCooldownRemaining(player.getUniqueId());
        if (!bypassCooldown && !remaining.isZero()) {
            player.sendMessage(plugin.prefixed(player, plugin.formatCooldownMessage(player, remaining)));
            return;
        }

        plugin.changePlayerTag(player, tag, true, !bypassCooldown);
        player.sendMessage(plugin.prefixed(player, plugin.getMessage(player, "tag-changed", "&aTag changed to: &f%tag%").replace("%tag%", tag)));
        player.closeInventory();
    }

    /**
     * The head of the tag's skull player, or a question head when it has none or the skin is not
     * ready, named with the tag.
     */
    private static ItemStack tagItem(GlobalTag tag) {
        String skullPlayer = tag.skullPlayer();
        if (skullPlayer != null && CustomHeads.isPlayerSkinReady(skullPlayer)) {
            return CustomHeads.getPlayerHead(skullPlayer, tag.text());
        }
        return CustomHeads.getQuestionHead(tag.text());
    }

    private String text(Player player, String key, String fallback, String tag) {
        return messages.placeholders(plugin.getMessage(player, key, fallback), player.getName(), tag);
    }

    /**
     * Tags with a slot of their own stand there on the first page. The rest fill the free slots in
     * id order, page after page: index page * 45 + slot.
     */
    private static List<GlobalTag> layout(List<GlobalTag> tags) {
        List<GlobalTag> layout = new ArrayList<>(Collections.nCopies(TAG_SLOTS, null));
        List<GlobalTag> unplaced = new ArrayList<>();
        for (GlobalTag tag : tags) {
            if (tag.slot() >= 0 && tag.slot() < TAG_SLOTS && layout.get(tag.slot()) == null) {
                layout.set(tag.slot(), tag);
            } else {
                unplaced.add(tag);
            }
        }

        int index = 0;
        for (GlobalTag tag : unplaced) {
            while (index < layout.size() && layout.get(index) != null) {
                index++;
            }
            if (index < layout.size()) {
                layout.set(index, tag);
            } else {
                layout.add(tag);
            }
        }
        return layout;
    }

    /**
     * Marks an inventory as this menu and remembers which page of which layout it shows.
     */
    private static final class Menu implements InventoryHolder {
        private final int page;
        private final List<GlobalTag> layout;
        private Inventory inventory;

        private Menu(int page, List<GlobalTag> layout) {
            this.page = page;
            this.layout = layout;
        }

        private GlobalTag tagAt(int slot) {
            int index = page * TAG_SLOTS + slot;
            return index < layout.size() ? layout.get(index) : null;
        }

        private boolean hasNextPage() {
            return layout.size() > (page + 1) * TAG_SLOTS;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
