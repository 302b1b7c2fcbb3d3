/*
 * Holds a fixed list of item background renderers, draws them in list order behind an item slot,
 * and hooks them to client events. init must be called once: it registers a tick listener that
 * periodically empties each renderer's cache and the shared rarity cache, and a screen-init
 * listener that hands every renderer the new screen's title. drawBackgrounds skips renderers whose
 * isEnabled returns false.
 */
package dev.altevo.skyme.features.inventory.background;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

public final class ItemBackgroundManager {

    /**
     * Measured in client ticks; 6000 is about five minutes at the normal 20 ticks per second.
     */
    private static final int CLEAR_INTERVAL = 6000;

    private static final List<ColoredItemBackground<?>> BACKGROUNDS = List.of(
            new ItemRarityBackground(),
            new JacobMedalBackground(),
            new LegacyAttributeBackground()
    );

    private static int ticks = 0;

    private ItemBackgroundManager() {
    }

    /**
     * Registers fabric listeners: periodic cache clearing and screen-change notifications.
     */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            ticks++;
            if (ticks >= CLEAR_INTERVAL) {
                ticks = 0;
                BACKGROUNDS.forEach(ColoredItemBackground::clearCache);
                SkyblockItemRarity.clearCache();
            }
        });

        // Fires before each screen initialises, so renderers see the title before any slot is
        // drawn.
        ScreenEvents.BEFORE_INIT.register((mc, screen, w, h) -> {
            String title = screen.getTitle().getString();
            BACKGROUNDS.forEach(bg -> bg.onScreenChange(title, screen));
        });
    }

    /**
     * Entry point for drawing backgrounds behind item slots.
     */
    public static void drawBackgrounds(ItemStack stack, GuiGraphicsExtractor graphics, int x, int y) {
        for (ColoredItemBackground<?> bg : BACKGROUNDS) {
            if (bg.isEnabled()) {
                bg.tryExtract(stack, graphics, x, y);
            }
        }
    }

}
