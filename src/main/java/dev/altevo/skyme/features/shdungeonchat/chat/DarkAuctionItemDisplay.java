/*
 * Posts Dark Auction items to chat. Each container screen titled with "Dark Auction", or exactly
 * "Auction View", gets a per-tick hook once it opens. The hook reads slot 13, and whenever the
 * name there differs from the last one posted, the item's name and lore go to chat.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Dark Auction: each item put up for sale in the auction window is posted to chat once, with its
 * lore on hover, so the sale can be followed with the window closed.
 */
public final class DarkAuctionItemDisplay {
    /**
     * The slot read as the item on sale; a menu with 13 or fewer slots is skipped.
     */
    private static final int ITEM_SLOT = 13;
    /**
     * Static, so it survives between windows: an item whose name equals the last posted one is not
     * posted again, even after reopening.
     */
    private static String lastItem = "";

    private DarkAuctionItemDisplay() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof ContainerScreen container)) return;
            String title = container.getTitle().getString();
            if (!title.contains("Dark Auction") && !title.equals("Auction View")) return;
            // The tick hook is tied to this screen instance, so each opened window gets its own.
            ScreenEvents.afterTick(screen).register(ticked -> show(container));
        });
    }

    private static void show(ContainerScreen screen) {
        // The setting is checked on every tick, so turning it off takes effect with the window
        // still open.
        if (!ShDungeonChat.config().chat.darkAuctionItemDisplay) return;
        List<Slot> slots = screen.getMenu().slots;
        if (slots.size() <= ITEM_SLOT) return;
        ItemStack stack = slots.get(ITEM_SLOT).getItem();
        if (stack.isEmpty()) return;
        String name = stack.getHoverName().getString();
        if (name.equals(lastItem)) return;
        lastItem = name;
        ShChat.hoverableChat("§5Dark Auction: §r" + name, MiscItems.lore(stack), null, true);
    }
}
