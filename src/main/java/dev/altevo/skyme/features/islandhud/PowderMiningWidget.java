/*
 * Draws a HUD panel of per-powder session gains and totals, followed by tracked reward counts and
 * a profit line, all read from PowderMiningTracker. Each of width, height and render rebuilds the
 * same Content snapshot through content(preview), so their measurements agree only while the
 * tracker stays unchanged between calls. Height reserves space for the rows in the same order
 * render draws them, and the reward section and profit are skipped when there are no rewards. In
 * preview mode, placeholder rewards fill an empty reward list so the panel still has a visible
 * layout.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.ui.SkyMeUi;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

/** HUD widget showing powder totals, tracked rewards and profit. */
public final class PowderMiningWidget extends IslandWidget {

    /**
     * The US locale uses commas for grouping whatever the client locale is, so 12345 formats as
     * "12,345".
     */
    private static final NumberFormat INTEGER_NUMBERS = NumberFormat.getIntegerInstance(Locale.US);
    /**
     * Allows at most two fraction digits, so a profit of 1234.567 formats as "1,234.57".
     */
    private static final NumberFormat DOUBLE_NUMBERS = Util.make(NumberFormat.getInstance(Locale.US), format -> format.setMaximumFractionDigits(2));

    /**
     * Indexed in parallel with PowderMiningTracker.POWDERS, because powderLine uses the same index
     * for both; an index past these three colors would throw.
     */
    private static final ChatFormatting[] POWDER_COLORS = { ChatFormatting.DARK_GREEN, ChatFormatting.LIGHT_PURPLE, ChatFormatting.AQUA };

    /**
     * Row height in pixels; every drawn text row advances y by this amount.
     */
    private static final int LINE = 10;
    private static final int SECTION_GAP = 4;

    PowderMiningWidget() {
        super("powder_mining_tracker", Component.translatable("skyme.islandHud.powderTracker"), Component.translatable("skyme.islandHud.powderTracker"), null,
                () -> IslandHuds.config().powderMiningTracker);
    }

    // Content is measured and rendered directly, so no elements are contributed here.
    @Override
    protected void updateContent(List<WidgetElements.Element> view) {
    }

    /**
     * Fills a translatable template with three arguments: the colored powder name, "+gained" and
     * the total. The numbers are white on a gray base style.
     */
    private static Component powderLine(int index, long gained, long total) {
        return Component.translatable("skyme.islandHud.powderTracker.powderLine",
                Component.literal(PowderMiningTracker.POWDERS.get(index)).withStyle(POWDER_COLORS[index]),
                Component.literal("+" + INTEGER_NUMBERS.format(gained)).withStyle(ChatFormatting.WHITE),
                Component.literal(INTEGER_NUMBERS.format(total)).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GRAY);
    }

    /**
     * isEmpty ignores profit, because profit is only drawn when rewards exist.
     */
    private record Content(List<Component> powders, List<Component> rewards, Component profit) {
        boolean isEmpty() {
            return this.powders.isEmpty() && this.rewards.isEmpty();
        }
    }

    /**
     * The widget's content. {@code preview} adds placeholder rewards and profit when no rewards are
     * tracked yet.
     */
    private static Content content(boolean preview) {
        List<Component> powders = new ArrayList<>();
        if (IslandHuds.config().showPowderTotals) {
            for (int i = 0; i < PowderMiningTracker.POWDERS.size(); i++) {
                powders.add(powderLine(i, PowderMiningTracker.sessionPowder(i), PowderMiningTracker.totalPowder(i)));
            }
        }
        List<Component> rewards = new ArrayList<>();
        PowderMiningTracker.ensureLoaded();
        for (Object2IntMap.Entry<Component> entry : PowderMiningTracker.getShownRewards().object2IntEntrySet()) {
            // 0xFFFFFFFF is opaque white, which makes the count stand out from the key's own
            // styling.
            MutableComponent amount = Component.literal(INTEGER_NUMBERS.format(entry.getIntValue())).withColor(0xFFFFFFFF);
            // The key is copied before appending, so the component stored in the tracker's map is
            // not changed.
            rewards.add(entry.getKey().copy().append(" ").append(amount));
        }
        Component profit = Component.translatable("skyme.islandHud.powderTracker.profit", DOUBLE_NUMBERS.format(PowderMiningTracker.getProfit())).withStyle(ChatFormatting.GOLD);

        // Placeholders replace only an empty reward list, so real rewards still win in preview.
        // Profit is overwritten with a fixed string in that case.
        if (preview && rewards.isEmpty()) {
            rewards.add(Component.literal("Gemstone Powder").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(" ").append(Component.literal("12,345").withColor(0xFFFFFFFF)));
            rewards.add(Component.literal("Rough Ruby Gemstone").withStyle(ChatFormatting.WHITE)
                    .append(" ").append(Component.literal("64").withColor(0xFFFFFFFF)));
            profit = Component.translatable("skyme.islandHud.powderTracker.profit", "45,678").withStyle(ChatFormatting.GOLD);
        }
        return new Content(powders, rewards, profit);
    }

    @Override
    public int width(boolean preview) {
        // Only powder and reward rows are measured here; the profit width is added separately when
        // render sizes the custom background.
        Font font = CLIENT.font;
        Content content = content(preview);
        int max = 0;
        for (Component line : content.powders) {
            max = Math.max(max, font.width(line));
        }
        for (Component line : content.rewards) {
            max = Math.max(max, font.width(line));
        }
        return max;
    }

    @Override
    public int height(boolean preview) {
        Content content = content(preview);
        // Example: 3 powder rows and 2 rewards give 30 + 4 + 20 + 10 + 10 = 74 pixels.
        int lines = content.powders.size() * LINE;
        if (!content.rewards.isEmpty()) {
            // The two trailing LINE terms are the blank spacer row and the profit row that render
            // draws after the rewards.
            lines += (content.powders.isEmpty() ? 0 : SECTION_GAP) + content.rewards.size() * LINE + LINE + LINE;
        }
        return lines;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
        Content content = content(preview);
        // Nothing is drawn, not even the background, when there are neither powder rows nor
        // rewards.
        if (content.isEmpty()) {
            return;
        }
        Font font = CLIENT.font;
        if (SkyMeUi.custom()) {
            // One pill behind every line (custom theme only).
            int panelWidth = Math.max(width(preview), content.rewards.isEmpty() ? 0 : font.width(content.profit));
            // The fill starts 3 px left of and above the origin, so width + 6 leaves 3 px on each
            // side, and height + 4 leaves 3 px above and 1 px below.
            SkyMeUi.roundedFill(graphics, -3, -3, panelWidth + 6, height(preview) + 4, 0x80091519);
        }
        int y = 0;
        for (Component line : content.powders) {
            graphics.text(font, line, 0, y, 0xFFFFFFFF);
            y += LINE;
        }
        if (content.rewards.isEmpty()) {
            return;
        }
        if (!content.powders.isEmpty()) {
            y += SECTION_GAP;
            if (SkyMeUi.custom()) {
                // With y already past the gap, y - 2 - 1 places the accent line roughly centered
                // inside the 4 px gap.
                SkyMeUi.accentLine(graphics, 0, y - SECTION_GAP / 2 - 1, width(preview), 0xFF55CDFC);
            }
        }
        for (Component line : content.rewards) {
            graphics.text(font, line, 0, y, 0xFFFFFFFF);
            y += LINE;
        }
        // Skips one blank row before the profit line, matching the extra LINE counted in height.
        y += LINE;
        graphics.text(font, content.profit, 0, y, 0xFFFFFFFF);
    }
}
