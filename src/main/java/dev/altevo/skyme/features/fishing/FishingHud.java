/*
 * Draws a titled, bordered fishing panel made of icon rows: a live sea creature count with the
 * oldest creature's remaining time, a bobber countdown shortened by the slug pet level, and a reel
 * timer taken from the hook armor stand's name. shouldRender decides visibility from config,
 * Skyblock state, the current island and the live tracker and helper state. Width, height and
 * render all get their rows through the inherited drawCached, so the three agree on the same row
 * list. In the editor preview, fixed sample rows follow the same config toggles.
 */
package dev.altevo.skyme.features.fishing;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import it.unimi.dsi.fastutil.objects.ObjectFloatPair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class FishingHud extends HudElement {

    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Centre used by isBarnFishing; being within 50 blocks of it counts as barn fishing.
     */
    private static final Vec3 BARN_LOCATION = new Vec3(108.0, 89.0, -252.0);

    private static final int BORDER = 0xFF00AAAA;
    private static final int PADDING = 4;
    private static final int ROW_HEIGHT = 20;
    private static final int MIN_WIDTH = 110;

    /**
     * Memoized, so each icon stack is built lazily on first use and then reused for every row.
     */
    private static final Supplier<ItemStack> FISH_BUCKET = Suppliers.memoize(() -> new ItemStack(Items.TROPICAL_FISH_BUCKET));
    private static final Supplier<ItemStack> SALMON_BUCKET = Suppliers.memoize(() -> new ItemStack(Items.SALMON_BUCKET));
    private static final Supplier<ItemStack> CLOCK = Suppliers.memoize(() -> new ItemStack(Items.CLOCK));

    private FishingHud() {
        super("fishing_hud", Component.translatable("skyme.hud.fishing"));
    }

    public static void init() {
        HudManager.register(new FishingHud());
    }

    private static SkyMeConfig.Fishing config() {
        return SkyMeConfigManager.get().fishing;
    }

    @Override
    public boolean isEnabled() {
        return config().hud.enabled;
    }

    /**
     * True only when the HUD is enabled, Skyblock features are active and the current location is
     * one of the configured locations.
     */
    static boolean isOnCurrentIsland() {
        SkyMeConfig.FishingHudConfig h = config().hud;
        return h.enabled && SkyblockState.skyblockFeaturesActive()
                && h.locations.contains(FishingHudLocation.current());
    }

    @Override
    public boolean shouldRender() {
        if (!isOnCurrentIsland()) return false;

        SkyMeConfig.FishingHudConfig h = config().hud;
        // Checked first, so while creatures are alive in the hub with onlyShowHudInBarn set, the
        // panel hides away from the barn even if the bobber or reel timer is running.
        if (h.showCreatureCounter && SeaCreatureTracker.isCreaturesAlive()) {
            if (SkyblockState.mode().equals("hub") && h.onlyShowHudInBarn) return isBarnFishing();
            return true;
        }
        if (h.showFishingTimer && FishingHelper.startTime != 0L) return true;
        if (config().fishingHookDisplay == SkyMeConfig.Fishing.FishingHookDisplay.HUD
                && FishingHookDisplayHelper.fishingHookArmorStand != null) return true;
        return false;
    }

    /* -------------------------------------------- rows -------------------------------------------- */

    /** One timer row. {@link #percent} is {@code < 0} for the simple "Reel Timer" line (no bar). */
    private record Row(ItemStack icon, Component text, float percent, int color) {
        static Row progress(ItemStack icon, Component text, float percent, int color) {
            return new Row(icon, text, percent, color);
        }

        /**
         * A negative percent sends the row down render's text-only branch, where the colour is
         * never read.
         */
        static Row simple(ItemStack icon, Component text) {
            return new Row(icon, text, -1f, 0);
        }
    }

    /** Builds the rows from live timer state — or, in the editor, representative sample rows. */
    private List<Row> rows(boolean preview) {
        // buildRows is passed as the supplier to drawCached, which width, height and render all
        // reach through this method.
        return drawCached(preview, () -> buildRows(preview));
    }

    private List<Row> buildRows(boolean preview) {
        List<Row> rows = new ArrayList<>();
        SkyMeConfig.FishingHudConfig h = config().hud;

        if (preview) {
            if (h.showCreatureCounter) {
                // The sample creature bar is 60% full and coloured from 40, matching the live rule
                // of colouring by 100 minus the fill. The Time Left fill is 60 seconds as a share
                // of timerLength, for example 20% when timerLength is 300.
                rows.add(Row.progress(SALMON_BUCKET.get(), label("Alive Creatures", Component.literal("3/5")), 60, percentToColor(40)));
                rows.add(Row.progress(CLOCK.get(), label("Time Left", Component.literal("1m")),
                        60f / config().timerLength * 100, percentToColor(60f / config().timerLength * 100)));
            }
            if (h.showFishingTimer) {
                rows.add(Row.progress(CLOCK.get(), label("Bobber Time", formatTime(15)), 75, percentToColor(75)));
            }
            if (config().fishingHookDisplay == SkyMeConfig.Fishing.FishingHookDisplay.HUD) {
                rows.add(Row.simple(CLOCK.get(), Component.literal("Reel Timer: ")
                        .append(Component.literal("???").withStyle(ChatFormatting.YELLOW))));
            }
            return rows;
        }

        if (h.showCreatureCounter && SeaCreatureTracker.isCreaturesAlive()) {
            ObjectFloatPair<Component> timerText = SeaCreatureTracker.getTimerText(SeaCreatureTracker.getOldestSeaCreatureAge());
            // The cap is fixed at 10. Three creatures give a 30% bar coloured with
            // percentToColor(70), so a fuller bar moves toward red.
            int maxCreatures = 10;
            float mobPct = (float) SeaCreatureTracker.seaCreatureCount() / maxCreatures * 100;
            rows.add(Row.progress(FISH_BUCKET.get(),
                    label("Alive Creatures", Component.literal(SeaCreatureTracker.seaCreatureCount() + "/" + maxCreatures)), mobPct, percentToColor(100 - mobPct)));
            // The pair's float is used as both the bar fill and the colour input, so it is treated
            // as a 0–100 percentage.
            rows.add(Row.progress(CLOCK.get(), label("Time Left", timerText.left()), timerText.rightFloat(), percentToColor(timerText.rightFloat())));
        }

        if (h.showFishingTimer && FishingHelper.startTime != 0L) {
            // Elapsed time is rounded to whole seconds, so 4.6 s shows as 5.
            float time = Math.round((System.currentTimeMillis() - FishingHelper.startTime) / 1000f);
            int slugLevel = PetTracker.slugLevel();
            // Each slug level takes 0.5% off the 20 s window. Level 100 gives 20 × (1 − 0.5) = 10
            // s, and level 0 keeps 20 s.
            float timerMax = slugLevel > 0 ? 20f * (1f - slugLevel / 200f) : 20f;
            // Clamping keeps the remaining share within 0–100. With 5 s elapsed and a 20 s max,
            // the bar is 75% and the text reads 15s. At or past the max, formatTime shows Now.
            float t = Math.clamp(time, 0f, timerMax);
            float remaining = 100f - (t / timerMax * 100f);
            rows.add(Row.progress(CLOCK.get(), label("Bobber Time", formatTime(timerMax - t)), remaining, percentToColor(remaining)));
        }

        if (config().fishingHookDisplay == SkyMeConfig.Fishing.FishingHookDisplay.HUD
                && FishingHookDisplayHelper.fishingHookArmorStand != null) {
            String name = FishingHookDisplayHelper.fishingHookArmorStand.getName().getString();
            rows.add(Row.simple(CLOCK.get(), Component.literal("Reel Timer: ")
                    .append(Component.literal(name).withStyle(name.equals("!!!") ? ChatFormatting.RED : ChatFormatting.YELLOW))));
        }
        return rows;
    }

    private static Component title() {
        return Component.literal("Fishing").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD);
    }

    /* ------------------------------------------ layout ------------------------------------------ */

    @Override
    public int width(boolean preview) {
        Font font = CLIENT.font;
        // Each row needs the 18px icon column, its text, padding on both sides and 2px more. The
        // title alone sets the starting width, and the result is never below MIN_WIDTH.
        int width = font.width(title()) + PADDING * 2;
        for (Row row : rows(preview)) {
            width = Math.max(width, 18 + font.width(row.text) + PADDING * 2 + 2);
        }
        return Math.max(width, MIN_WIDTH);
    }

    @Override
    public int height(boolean preview) {
        // One ROW_HEIGHT for the title plus at least one row even when the list is empty. Two rows
        // give 20 + 40 = 60.
        return ROW_HEIGHT + ROW_HEIGHT * Math.max(rows(preview).size(), 1);
    }

    @Override
    public void render(GuiGraphicsExtractor gfx, boolean preview, float tickDelta) {
        Font font = CLIENT.font;
        List<Row> rows = rows(preview);
        int width = width(preview);
        int height = height(preview);

        // Partially transparent black background, with the opaque border drawn over it.
        gfx.fill(0, 0, width, height, 0xA0000000);
        gfx.outline(0, 0, width, height, BORDER);

        gfx.centeredText(font, title(), width / 2, PADDING, 0xFFFFFFFF);

        // Rows start at 16, overlapping the title band by PADDING.
        int y = ROW_HEIGHT - PADDING;
        for (Row row : rows) {
            gfx.item(row.icon, PADDING, y + 1);
            // icon (16px) plus a 2px gap after the left padding
            int textX = PADDING + 18;

            // Text-only rows drop their text to y+5 to centre it beside the icon. Progress rows
            // keep the text at the top and put the bar at y+12 to y+16.
            if (row.percent < 0) {
                gfx.text(font, row.text, textX, y + 5, 0xFFFFFFFF);
            } else {
                gfx.text(font, row.text, textX, y + 1, 0xFFFFFFFF);

                int barX = textX;
                int barWidth = width - barX - PADDING;
                // At width 110 the bar spans 110 − 22 − 4 = 84px, so 75% fills round(63) = 63px.
                int filled = Math.round(barWidth * Mth.clamp(row.percent, 0f, 100f) / 100f);
                gfx.fill(barX, y + 12, barX + barWidth, y + 16, 0xFF303030); // bg
                gfx.fill(barX, y + 12, barX + filled, y + 16, row.color);     // fill
            }
            y += ROW_HEIGHT;
        }
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int width) {
        return 5;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int height) {
        // Starts a third of the way down the screen, 5px from the left edge.
        return screenHeight / 3;
    }

    /* ------------------------------------------ helpers ------------------------------------------ */

    private static MutableComponent label(String name, Component value) {
        return Component.literal(name + ": ").append(value);
    }

    private static boolean isBarnFishing() {
        // Compares squared distance against 2500, so no square root is needed. Returns false when
        // there is no player.
        return CLIENT.player != null && CLIENT.player.distanceToSqr(BARN_LOCATION) < 50 * 50;
    }

    /** Maps a 0–100 percentage onto a red-to-green HSV hue. */
    static int percentToColor(float percent) {
        // Dividing by 300 maps 0 to hue 0 (red) and 100 to hue 1/3 (green), with 50 giving hue 1/6
        // (yellow). The alpha byte is forced to opaque.
        return 0xFF000000 | Mth.hsvToRgb(Mth.clamp(percent, 0f, 100f) / 300f, 1f, 1f);
    }

    /** Formats seconds as "1d 2h 3m 4s", or green "Now" once done. */
    static MutableComponent formatTime(double diff) {
        if (diff <= 0) return Component.literal("Now").withStyle(ChatFormatting.GREEN);

        // Rounding up means 14.2 s shows as 15s. Any unit that is zero is skipped, so 3725 becomes
        // "1h 2m 5s".
        double value = Math.ceil(diff);
        StringBuilder sb = new StringBuilder();
        if (value >= 3600 * 24) {
            sb.append((int) (value / (3600 * 24))).append("d ");
            value %= 3600 * 24;
        }
        if (value >= 3600) {
            sb.append((int) (value / 3600)).append("h ");
            value %= 3600;
        }
        if (value >= 60) {
            sb.append((int) (value / 60)).append("m ");
            value %= 60;
        }
        if (value >= 1) sb.append((int) value).append("s");
        // Trimming drops the trailing space left when the seconds are zero, so 120 gives "2m" and
        // 3600 gives "1h".
        return Component.literal(sb.toString().trim());
    }
}
