/*
 * Parses a burst of chat lines (a "Sweep Details" header, then tree toughness and penalty lines)
 * into static fields and draws them as an island HUD panel. initListener hooks incoming chat and
 * passes each non-overlay message to onMessage, and every line onMessage accepts is hidden from
 * chat. A header resets the fields and opens a five-second window in which the detail lines are
 * accepted. updateContent reads the same fields and shows an idle placeholder once the window has
 * lapsed. lastLogs and lastWasThrow expose the last reading to other code.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.util.SkyblockState;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.apache.commons.lang3.math.NumberUtils;

public final class SweepDetailsWidget extends IslandWidget {

    /**
     * Alternative unit character after the sweep number: SWEEP_DETAILS accepts either ∮ or this
     * character.
     */
    private static final char SWEEP = '\uE023';
    /**
     * US grouping with at most two decimals, e.g. 1234.567 formats as "1,234.57" and 314.0 as
     * "314".
     */
    private static final NumberFormat DOUBLE_NUMBERS = Util.make(NumberFormat.getInstance(Locale.US), format -> format.setMaximumFractionDigits(2));
    /**
     * Keyed by the exact tree name from TREE_TOUGHNESS group 1; an unlisted name falls back to red
     * concrete in updateContent.
     */
    private static final Map<String, Item> LOG_TO_ITEM = Map.of(
        "Fig", Items.STRIPPED_SPRUCE_LOG,
        "Mangrove", Items.MANGROVE_LOG,
        "Helix", Items.STRIPPED_MANGROVE_WOOD,
        "Jungle", Items.JUNGLE_LOG,
        "Acacia", Items.ACACIA_LOG,
        "Dark Oak", Items.DARK_OAK_LOG,
        "Spruce", Items.SPRUCE_LOG,
        "Birch", Items.BIRCH_LOG,
        "Oak", Items.OAK_LOG
    );
    /**
     * islands() keeps only the locations in this list.
     */
    public static final List<FishingHudLocation> LOCATIONS = List.of(
        FishingHudLocation.GALATEA,
        FishingHudLocation.HUB,
        FishingHudLocation.THE_PARK,
        FishingHudLocation.GARDEN,
        FishingHudLocation.TORRHUS_CANYON
    );
    /**
     * Tested against each stripped scoreboard line: optional leading symbols, then exactly
     * "Forest" or "Foraging Camp".
     */
    private static final Pattern HUB_AREA = Pattern.compile("^\\W*\\s*(Forest|Foraging Camp)$");
    static final Pattern SWEEP_DETAILS = Pattern.compile("Sweep Details: ([\\d,.]+)[∮%s] Sweep".formatted(SWEEP));
    /**
     * Needs exactly two leading spaces; "  Fig Tree Toughness: 3.5 7 Logs" gives Fig, 3.5 and 7.
     */
    static final Pattern TREE_TOUGHNESS = Pattern.compile("  (.+?) Tree Toughness: ([\\d.]+) ([\\d.]+) Logs");
    /**
     * Group 1 is always a negative whole percent such as "-20", which parsePenalty applies to
     * lastSweep.
     */
    static final Pattern AXE_THROW_PENALTY = Pattern.compile("  Axe throw: (-\\d+)% Sweep ([\\d.]+) Logs");
    /**
     * Group 3 is the style named just before the closing "!!", stored as correctStyle.
     */
    static final Pattern WRONG_STYLE_PENALTY = Pattern.compile("  Wrong Style: (-\\d+)% Sweep ([\\d.]+) Logs ([a-zA-Z ]*)!!");
    static final long TIMEOUT_MS = 1000 * 5;
    /**
     * All reading state is static, so every instance and the static accessors share one record;
     * only onMessage and resetStats write it.
     */
    static boolean active = false;
    static long lastMatch = -1;
    /**
     * maxSweep is the header's value; lastSweep starts equal to it and is lowered by each penalty
     * line.
     */
    static float maxSweep = -1F;
    static float lastSweep = -1F;
    static String lastTreeType = "Unknown";
    static String toughness = "";
    static String logs = "";
    static boolean axePenalty;
    static float axePenaltyAmount;
    static boolean stylePenalty;
    static float stylePenaltyAmount;
    static String correctStyle = "";

    SweepDetailsWidget() {
        super(
            "sweep_details",
            Component.translatable("skyme.islandHud.sweepDetails"),
            Component.translatable("skyme.islandHud.sweepDetails"),
            0xFF_6E_37_CC,
            () -> IslandHuds.config().sweepDetails
        );
    }

    void initListener() {
        // Returning false from ALLOW_GAME cancels the message, so lines consumed by onMessage
        // never reach chat; overlay messages pass untouched.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            if (overlay) return true;
            try {
                return !onMessage(message);
            } catch (Exception e) {
                // A parsing failure is logged and the message is still shown, so chat is never
                // lost to an error here.
                SkyMe.LOGGER.error("[SkyMe] Sweep details failed", e);
                return true;
            }
        });
    }

    @Override
    protected List<FishingHudLocation> islands() {
        // Intersects the configured islands with LOCATIONS, keeping the configured order.
        return super.islands().stream().filter(LOCATIONS::contains).toList();
    }

    @Override
    protected boolean shouldRenderHere() {
        // In the hub, a Forest or Foraging Camp scoreboard line is required; in the garden, a line
        // containing "Cleanup"; every other mode renders.
        final String mode = SkyblockState.mode();
        if (mode.equals("hub") &&
            SkyblockState.scoreboard().stream().noneMatch(line -> HUB_AREA.matcher(line.strip()).matches()))
            return false;
        if (mode.equals("garden") &&
            SkyblockState.scoreboard().stream().noneMatch(line -> line.contains("Cleanup")))
            return false;
        return true;
    }

    @Override
    protected void updateContent(List<WidgetElements.Element> content) {
        // Expiry is checked here as well, because no further chat line may arrive to end a stale
        // reading; resetting first clears old values before the placeholder is shown.
        if (!active || System.currentTimeMillis() > lastMatch + TIMEOUT_MS) {
            resetStats();

            // The placeholder icon depends on the mode; each repo item id is paired with a vanilla
            // item supplier, and other modes get red concrete.
            final ItemStack stack = switch (SkyblockState.mode()) {
                case "hub" -> IslandHuds.repoIcon("SWEET_AXE", () -> new ItemStack(Items.IRON_AXE));
                case "foraging_1" -> IslandHuds.repoIcon("TREECAPITATOR_AXE", () -> new ItemStack(Items.GOLDEN_AXE));
                case "foraging_2" -> IslandHuds.repoIcon("FIGSTONE_AXE", () -> new ItemStack(Items.STONE_AXE));
                case "foraging_3" -> IslandHuds.repoIcon("HELIX_CHOPPER", () -> new ItemStack(Items.GOLDEN_AXE));
                default -> new ItemStack(Items.CONCRETE.red());
            };
            content.add(new WidgetElements.IconText(stack, Component.translatable("skyme.islandHud.sweepDetails.inactive")));
            return;
        }

        content.add(new WidgetElements.IconText(new ItemStack(LOG_TO_ITEM.getOrDefault(lastTreeType, Items.CONCRETE.red())), Component.translatable("skyme.islandHud.sweepDetails.treeType", lastTreeType)));
        content.add(new WidgetElements.PlainText(Component.translatable("skyme.islandHud.sweepDetails.toughness", toughness)));
        // When penalties lowered the sweep, the reduced value is red, followed by the header value
        // in green, e.g. 100 with a -20% penalty shows "80 (100)"; otherwise only maxSweep is
        // shown in green.
        final MutableComponent sweep = maxSweep > lastSweep
            ? Component.literal(DOUBLE_NUMBERS.format(lastSweep)).withColor(0xFFDF5050).append(Component.literal(" (").withColor(0xFFFFFFFF)).append(Component.literal(DOUBLE_NUMBERS.format(maxSweep)).withColor(0xFF00FF00)).append(Component.literal(")").withColor(0xFFFFFFFF))
            : Component.literal(DOUBLE_NUMBERS.format(maxSweep)).withColor(0xFF00FF00);
        content.add(new WidgetElements.PlainText(Component.translatable("skyme.islandHud.sweepDetails.sweep", sweep)));
        content.add(new WidgetElements.PlainText(Component.translatable("skyme.islandHud.sweepDetails.logs", Component.literal(logs).withColor(0xFF00FF00))));
        if (axePenalty) {
            // The amount is a float joined to "%", so -20 is shown as "-20.0%".
            content.add(new WidgetElements.IconText(new ItemStack(Items.BARRIER), Component.translatable("skyme.islandHud.sweepDetails.throwPenalty", axePenaltyAmount + "%")));
        }
        if (stylePenalty) {
            content.add(new WidgetElements.IconText(new ItemStack(Items.BARRIER), Component.translatable("skyme.islandHud.sweepDetails.stylePenalty", stylePenaltyAmount + "%")));
            content.add(new WidgetElements.PlainText(Component.translatable("skyme.islandHud.sweepDetails.correctStyle", correctStyle)));
        }
    }

    @Override
    protected void previewContent(List<WidgetElements.Element> content) {
        // Fixed sample values for the editor preview, independent of the current reading.
        content.add(new WidgetElements.IconText(new ItemStack(Items.STRIPPED_SPRUCE_LOG), Component.translatable("skyme.islandHud.sweepDetails.treeType", "Fig")));
        content.add(new WidgetElements.PlainText(Component.translatable("skyme.islandHud.sweepDetails.toughness", 3.5)));
        content.add(new WidgetElements.PlainText(Component.translatable("skyme.islandHud.sweepDetails.sweep", 314.15)));
    }

    public static boolean onMessageForTesting(String string) {
        // Gives false when no widget instance exists, otherwise the same result as onMessage, so
        // tests can feed plain strings.
        return IslandHuds.SWEEP_DETAILS != null && IslandHuds.SWEEP_DETAILS.onMessage(Component.literal(string));
    }

    /** How many whole logs the last sweep felled (its "N Logs"), or -1 before any sweep was read. */
    public static int lastLogs() {
        // The logs string is truncated, e.g. "7.5" gives 7; the empty string left by resetStats is
        // not creatable, so it gives -1.
        return NumberUtils.isCreatable(logs) ? (int) Float.parseFloat(logs) : -1;
    }

    /** Whether the last sweep was an axe throw. */
    public static boolean lastWasThrow() {
        return axePenalty;
    }

    /**
     * Called both when a new header arrives and when the window expires; penalty amounts go back
     * to -1 and the strings to empty.
     */
    static void resetStats() {
        active = false;
        lastMatch = -1;
        maxSweep = -1F;
        lastSweep = -1F;
        lastTreeType = "Unknown";
        axePenalty = false;
        stylePenalty = false;
        toughness = "";
        logs = "";
        axePenaltyAmount = -1F;
        stylePenaltyAmount = -1F;
        correctStyle = "";
    }

    /**
     * Besides returning the percent, this scales lastSweep: -20 multiplies it by 0.8, and a later
     * -10 makes 100 into 72, so penalties compound in arrival order. An unparsable value returns
     * -1 and leaves lastSweep unchanged.
     */
    private static float parsePenalty(String string) {
        float result;
        if (NumberUtils.isCreatable(string)) {
            result = Float.parseFloat(string);
            lastSweep *= 1F - (-result / 100F);
        } else {
            result = -1F;
        }

        return result;
    }

    private static void logMessage(String string) {
        SkyMe.LOGGER.info("[CHAT] {}", string);
    }

    public boolean onMessage(Component message) {
        // Outside the widget's active places nothing is parsed and every message stays visible.
        if (!isActiveHere()) return false;

        final String string = message.getString();
        final Matcher sweep = SWEEP_DETAILS.matcher(string);
        // A header always starts a fresh reading, whatever state the previous one was in.
        if (sweep.matches()) {
            resetStats();
            active = true;
            lastMatch = System.currentTimeMillis();

            // Commas are removed before parsing, so "1,234.5" becomes 1234.5; anything unparsable
            // stores -1.
            maxSweep = NumberUtils.isCreatable(sweep.group(1).replace(",", ""))
                ? Float.parseFloat(sweep.group(1).replace(",", ""))
                : -1F;
            lastSweep = maxSweep;
            logMessage(string);
            return true;
        }

        // A detail line arriving more than TIMEOUT_MS after the header ends the reading and is
        // left in chat.
        if (active && System.currentTimeMillis() > lastMatch + TIMEOUT_MS) resetStats();
        if (!active) return false;

        // Each detail line overwrites logs, so the log count from the last matching line is the
        // one shown.
        final Matcher treeToughness = TREE_TOUGHNESS.matcher(string);
        if (treeToughness.matches()) {
            lastTreeType = treeToughness.group(1);
            toughness = treeToughness.group(2);
            logs = treeToughness.group(3);
            logMessage(string);
            return true;
        }

        final Matcher axeThrowPenalty = AXE_THROW_PENALTY.matcher(string);
        if (axeThrowPenalty.matches()) {
            axePenalty = true;
            axePenaltyAmount = parsePenalty(axeThrowPenalty.group(1));
            logs = axeThrowPenalty.group(2);
            logMessage(string);
            return true;
        }

        final Matcher wrongStylePenalty = WRONG_STYLE_PENALTY.matcher(string);
        if (wrongStylePenalty.matches()) {
            stylePenalty = true;
            stylePenaltyAmount = parsePenalty(wrongStylePenalty.group(1));
            logs = wrongStylePenalty.group(2);
            correctStyle = wrongStylePenalty.group(3);
            logMessage(string);
            return true;
        }
        // Lines matching no pattern are left in chat and do not refresh lastMatch.
        return false;
    }

}
