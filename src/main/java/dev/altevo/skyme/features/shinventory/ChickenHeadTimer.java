/*
 * Shows a HUD countdown for the chicken head's egg cooldown. On each tick, onTick records whether
 * the helmet slot holds an item with internal name CHICKEN_HEAD. onChat restarts the timer when
 * the egg message arrives, and onWorldChange restarts it on a world change. These share the static
 * hasChickenHead and lastTime, which Element reads to decide whether to draw and what to show.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;

public final class ChickenHeadTimer {
    /**
     * Cooldown length in milliseconds, which text() counts down from lastTime.
     */
    private static final long COOLDOWN = 5000L;
    private static boolean hasChickenHead = false;
    private static long lastTime = 0;
    static final Element ELEMENT = new Element();

    private ChickenHeadTimer() {
    }

    private static ShInvConfig.ChickenHead config() {
        return ShInventory.config().chickenHead;
    }

    static void onTick() {
        // While the timer is off, hasChickenHead keeps its last value; isEnabled and onChat also
        // check displayTimer, so the stale value is not used.
        if (!config().displayTimer) return;
        Minecraft client = Minecraft.getInstance();
        hasChickenHead = client.player != null
                && "CHICKEN_HEAD".equals(MiscItems.internalName(client.player.getItemBySlot(EquipmentSlot.HEAD)));
    }

    static void onWorldChange() {
        lastTime = System.currentTimeMillis();
    }

    /** Returns true when the message should be hidden. */
    static boolean onChat(String stripped) {
        // The egg message only counts while the head is worn, as last seen by onTick.
        if (!config().displayTimer || !hasChickenHead) {
            return false;
        }
        if (!stripped.equals("§aYou laid an egg!")) {
            return false;
        }
        lastTime = System.currentTimeMillis();
        // The timer restarts whether or not the message is hidden; the caller hides it only when
        // hideChat is set.
        return config().hideChat;
    }

    private static String text() {
        // Example: 2300 ms after lastTime, left is 2700 and integer division shows "2s". At
        // exactly 5000 ms left is 0 and still shows "0s"; only after that does it show "Now".
        long left = COOLDOWN - (System.currentTimeMillis() - lastTime);
        if (left < 0) {
            return "Chicken Head Timer: §aNow";
        }
        return "Chicken Head Timer: §b" + (left / 1000) + "s";
    }

    static final class Element extends HudElement {
        Element() {
            super("shinv_chicken_head_timer", Component.translatable("skyme.config.shInventory.chickenHead.hud"));
        }

        @Override
        public boolean isEnabled() {
            return ShInventory.ready() && config().displayTimer;
        }

        @Override
        public boolean shouldRender() {
            return SkyblockState.skyblockFeaturesActive() && hasChickenHead;
        }

        @Override
        public int width(boolean preview) {
            Minecraft client = Minecraft.getInstance();
            // The editor preview measures and draws a fixed sample string, so its size does not
            // depend on the live timer.
            return client.font.width(preview ? "Chicken Head Timer: §b4s" : text());
        }

        @Override
        public int height(boolean preview) {
            // Constant single-line height, independent of preview.
            return 9;
        }

        @Override
        public void render(GuiGraphicsExtractor context, boolean preview, float partialTick) {
            Minecraft client = Minecraft.getInstance();
            context.text(client.font, preview ? "Chicken Head Timer: §b4s" : text(), 0, 0, -1, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return 20;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int width) {
            // Default placement is 20 px from the left edge, at mid-screen vertically.
            return screenHeight / 2;
        }
    }
}
