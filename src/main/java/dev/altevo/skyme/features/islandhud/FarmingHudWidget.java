/*
 * Garden farming HUD. FarmingHud samples, on every client tick, the farmed_cultivating counter of
 * the held tool when that tool's id is in FARMING_TOOLS, and keeps a 10-second window of (time,
 * counter) pairs. blocksPerSecond turns the two ends of the window into a rate. The widget shows
 * the counter, that rate, the rate times 3600 times the crop price chosen in the config, and the
 * player's yaw and pitch. The tick listener and the widget share FarmingHud's static counter, crop
 * and samples, so FarmingHud.init must be called before the widget can show anything.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Garden farming HUD: the held tool's cultivating counter, blocks per second over the last 10 s,
 * coins per hour at the configured crop price, and the player's yaw and pitch.
 */
public final class FarmingHudWidget extends IslandWidget {
    /** Farming tool item id → the crop item id it harvests. */
    public static final Map<String, String> FARMING_TOOLS = Map.ofEntries(
            Map.entry("THEORETICAL_HOE_WHEAT_1", "WHEAT"), Map.entry("THEORETICAL_HOE_WHEAT_2", "WHEAT"), Map.entry("THEORETICAL_HOE_WHEAT_3", "WHEAT"),
            Map.entry("THEORETICAL_HOE_CARROT_1", "CARROT_ITEM"), Map.entry("THEORETICAL_HOE_CARROT_2", "CARROT_ITEM"), Map.entry("THEORETICAL_HOE_CARROT_3", "CARROT_ITEM"),
            Map.entry("THEORETICAL_HOE_POTATO_1", "POTATO_ITEM"), Map.entry("THEORETICAL_HOE_POTATO_2", "POTATO_ITEM"), Map.entry("THEORETICAL_HOE_POTATO_3", "POTATO_ITEM"),
            Map.entry("THEORETICAL_HOE_WARTS_1", "NETHER_STALK"), Map.entry("THEORETICAL_HOE_WARTS_2", "NETHER_STALK"), Map.entry("THEORETICAL_HOE_WARTS_3", "NETHER_STALK"),
            Map.entry("THEORETICAL_HOE_CANE_1", "SUGAR_CANE"), Map.entry("THEORETICAL_HOE_CANE_2", "SUGAR_CANE"), Map.entry("THEORETICAL_HOE_CANE_3", "SUGAR_CANE"),
            Map.entry("FUNGI_CUTTER", "RED_MUSHROOM"), Map.entry("CACTUS_KNIFE", "CACTUS"), Map.entry("COCO_CHOPPER", "INK_SACK:3"),
            Map.entry("MELON_DICER", "MELON"), Map.entry("MELON_DICER_2", "MELON"), Map.entry("MELON_DICER_3", "MELON"),
            Map.entry("PUMPKIN_DICER", "PUMPKIN"), Map.entry("PUMPKIN_DICER_2", "PUMPKIN"), Map.entry("PUMPKIN_DICER_3", "PUMPKIN"));

    /**
     * US grouping, so counts read "1,234,567" whatever the system locale.
     */
    private static final NumberFormat NUMBERS = NumberFormat.getIntegerInstance(Locale.US);

    FarmingHudWidget() {
        super("hud_farming", Component.translatable("skyme.islandHud.farming"), Component.translatable("skyme.islandHud.farming"),
                0xFF_FF_FF_55, () -> IslandHuds.config().farmingHud);
    }

    /** The counter of the held farming tool, sampled every tick for the rates. */
    public static final class FarmingHud {
        /**
         * Samples older than this many milliseconds are dropped from the front of the window.
         */
        static final long WINDOW_MS = 10_000;
        /**
         * Each entry is {milliseconds, counter}, oldest first.
         */
        private static final Deque<long[]> samples = new ArrayDeque<>();
        /**
         * -1 means no farming tool is held, or the held one has no counter; either way the widget
         * stays empty.
         */
        static long counter = -1;
        /**
         * Crop of the last farming tool seen, used to price the rate.
         */
        static String crop = "";

        private FarmingHud() {
        }

        public static void init() {
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                if (client.player == null) return;
                ItemStack tool = client.player.getMainHandItem();
                String id = ItemUtils.getItemId(tool);
                String toolCrop = FARMING_TOOLS.get(id);
                // Switching to any other item forgets the counter and the rate history.
                if (toolCrop == null) {
                    counter = -1;
                    samples.clear();
                    return;
                }
                long now = System.currentTimeMillis();
                // A tool without the counter gives -1, which hides the widget's content.
                long value = ItemUtils.getCustomData(tool).getLongOr("farmed_cultivating", -1L);
                // A tool for a different crop starts a fresh window so that rates don't mix two
                // counters.
                if (!toolCrop.equals(crop)) samples.clear();
                crop = toolCrop;
                counter = value;
                samples.addLast(new long[] {now, value});
                while (!samples.isEmpty() && now - samples.peekFirst()[0] > WINDOW_MS) samples.removeFirst();
            });
        }

        /** Blocks (counter growth) per second over the window. */
        static double blocksPerSecond() {
            // A single sample has no time span to measure over.
            if (samples.size() < 2) return 0;
            long[] first = samples.peekFirst();
            long[] last = samples.peekLast();
            // Counter 1,000 at 0 ms and 1,190 at 9,500 ms gives 190 / 9.5 = 20 blocks per second.
            double seconds = (last[0] - first[0]) / 1000.0;
            // A zero time span, such as two samples in the same millisecond, returns 0 rather than
            // dividing.
            return seconds <= 0 ? 0 : (last[1] - first[1]) / seconds;
        }
    }

    static double price(String item) {
        var config = IslandHuds.config().farming;
        // A missing price counts as 0 coins.
        double npc = PriceService.npcPrice(item).orElse(0);
        double bazaar = PriceService.getItemPrice(item).orElse(0);
        return switch (config.priceType) {
            case NPC -> npc;
            case BAZAAR -> bazaar;
            // BOTH takes whichever of the two prices is higher.
            case BOTH -> Math.max(npc, bazaar);
        };
    }

    @Override
    protected void updateContent(List<WidgetElements.Element> content) {
        var config = IslandHuds.config().farming;
        // Nothing is shown while no farming tool with a counter is held.
        if (FarmingHud.counter < 0) return;
        double rate = FarmingHud.blocksPerSecond();
        if (config.showCounter) content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(NUMBERS.format(FarmingHud.counter), "Counter: ", ChatFormatting.YELLOW)));
        if (config.showBlocks) content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(String.format(Locale.US, "%.1f", rate), "Blocks/s: ", ChatFormatting.YELLOW)));
        // 20 blocks per second at 3 coins each gives 20 * 3600 * 3 = 216,000 coins per hour.
        if (config.showCoins) content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(NUMBERS.format(rate * 3600 * price(FarmingHud.crop)), "Coins/h: ", ChatFormatting.GOLD)));
        if (config.showAngle && CLIENT.player != null) {
            String angle = String.format(Locale.US, "%.1f° / %.1f°", CLIENT.player.getYRot(), CLIENT.player.getXRot());
            content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText(angle, "Yaw/Pitch: ", ChatFormatting.AQUA)));
        }
    }

    @Override
    protected void previewContent(List<WidgetElements.Element> content) {
        content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText("1,234,567", "Counter: ", ChatFormatting.YELLOW)));
        content.add(new WidgetElements.PlainText(WidgetElements.simpleEntryText("19.8", "Blocks/s: ", ChatFormatting.YELLOW)));
    }
}
