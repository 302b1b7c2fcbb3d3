/*
 * Watches the "Create BIN Auction" container and copies one coin below the selected item's price
 * to the clipboard. Opening a matching screen resets the static state and attaches a tick listener
 * to that screen. While the feature is enabled, every tick checks slot 13. It copies and sends a
 * chat message once per distinct item, and copies again after the item changes or the slot is
 * emptied. copied and previousItem are shared static state, so they are cleared on each open.
 */
package dev.altevo.skyme.features.economy;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.inventory.InvFormatters;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class CopyUnderbidPrice {

    /**
     * Anchored on both ends, so only an exact title match activates the feature.
     */
    private static final Pattern TITLE = Pattern.compile("^Create BIN Auction$");
    private static final int ITEM_SLOT = 13;

    private static boolean copied;
    private static ItemStack previousItem = ItemStack.EMPTY;

    private CopyUnderbidPrice() {
    }

    static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof ContainerScreen containerScreen)
                    || !TITLE.matcher(screen.getTitle().getString()).matches()) {
                return;
            }

            reset();
            // The listener is registered on this screen instance only, and the enabled check runs
            // on every tick, so a config toggle takes effect while the screen is open.
            ScreenEvents.afterTick(screen).register(tickedScreen -> {
                if (isEnabled()) update(containerScreen);
            });
        });
    }

    private static boolean isEnabled() {
        return SkyblockState.skyblockFeaturesActive()
                && SkyMeConfigManager.get().auctionBazaar.copyUnderbidPrice;
    }

    static void update(ContainerScreen screen) {
        Minecraft client = Minecraft.getInstance();
        ItemStack selectedItem = screen.getMenu().getSlot(ITEM_SLOT).getItem();
        // Clearing on an empty slot means taking an item out and putting the same item back copies
        // its price again.
        if (selectedItem.isEmpty()) {
            copied = false;
            previousItem = ItemStack.EMPTY;
            return;
        }
        // ItemStack.matches compares item, count and components; a copy is stored so later changes
        // to the slot's stack do not alter the comparison base.
        if (!ItemStack.matches(selectedItem, previousItem)) {
            copied = false;
            previousItem = selectedItem.copy();
        }
        if (copied) return;

        // An item without a known price counts as 0 and is skipped, as is a price of exactly 1.
        double originalPrice = InvItemUtils.getItemPrice(selectedItem).orElse(0.0);
        if (originalPrice <= 1) return;

        // The price is truncated before subtracting: 12345.7 becomes 12345, and 12344 is copied.
        long underbidPrice = (long) originalPrice - 1L;
        client.keyboardHandler.setClipboard(String.valueOf(underbidPrice));
        if (client.player != null) {
            MutableComponent priceComponent = Component.literal(InvFormatters.INTEGER_NUMBERS.format(underbidPrice))
                    .withStyle(ChatFormatting.GOLD);
            client.player.sendSystemMessage(SkyMe.prefix().append(Component.translatable(
                    "skyme.economy.copyUnderbidPrice.copied", priceComponent)
                    .withStyle(ChatFormatting.GRAY)));
        }
        // Set only after a successful copy, so an item whose price is not yet available is retried
        // on later ticks.
        copied = true;
    }

    static void reset() {
        copied = false;
        previousItem = ItemStack.EMPTY;
    }
}
