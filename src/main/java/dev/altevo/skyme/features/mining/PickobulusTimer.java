package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Pickobulus cooldown HUD plus a configurable ready alert (title + sound). State is read from
 * the mining-island tab-list ability rows and from chat ("You used your Pickobulus Pickaxe
 * Ability!", "Pickobulus is now available!", "… is on cooldown for Xs"). The cooldown used after
 * a chat usage comes from a measured usage/reading pair, else the held pickaxe's lore
 * ("Cooldown: …"), else the tab-list-learned value, defaulting to 60 s. The HUD, the alert and
 * the best-spot marker are toggled in the {@link MiningConfig#pickobulusHelper} settings. */
public final class PickobulusTimer {

    public static final String HUD_ID = "skyme_pickobulus_timer";

    /**
     * The prefix includes the trailing space and doubles as the HUD label.
     */
    private static final String TAB_PREFIX = "Pickobulus: ";
    /** Other mining-island ability rows, for "fresh tab list without Pickobulus" detection. */
    private static final List<String> OTHER_ABILITIES = List.of(
            "Mining Speed Boost: ", "Maniac Miner: ", "Gemstone Infusion: ", "Sheer Force: ",
            "Anomalous Desire: ", "Vein Seeker: ", "Hazardous Miner: ");
    /**
     * One number-and-unit segment, with decimals allowed, such as "1.5m" or "37s".
     */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+(?:\\.\\d+)?)([hms])");
    private static final long DEFAULT_COOLDOWN = 60_000;
    private static final int TITLE_TICKS = 40;

    private static final int GREEN = 0x55FF55;
    private static final int YELLOW = 0xFFFF55;

    // State: (known, readyAt, onCooldown, cooldown, usedAt)
    private static boolean known = false;
    /**
     * A readyAt of 0 means no pending cooldown, and remaining() reports 0.
     */
    private static long readyAt = 0;
    private static boolean onCooldown = false;
    private static long cooldown = DEFAULT_COOLDOWN;
    private static long usedAt = 0;

    /** Last tab-list Pickobulus value parsed — only changes are parsed. */
    private static @Nullable String lastTabValue = null;
    private static int ticks = 0;

    /** Cooldown read from the held pickaxe's lore; kept when switching to items without one. */
    private static @Nullable Long loreCooldown = null;
    /** The item instance last scanned for a lore cooldown, compared by reference. */
    private static ItemStack lastHeld = ItemStack.EMPTY;
    private static final Pattern LORE_COOLDOWN = Pattern.compile("Cooldown: (?<time>[\\d.]+[hms](?: ?[\\d.]+[hms])*)");
    /** Chat reply when the ability is used while still on cooldown. */
    static final Pattern ON_COOLDOWN = Pattern.compile("(?:Your pickaxe ability|This ability) is on cooldown for (?<time>[\\d.]+)s\\.?");
    /** Cooldown measured from a usage and a following "on cooldown" reading; preferred over the
     * lore value. */
    private static @Nullable Long measuredCooldown = null;

    private PickobulusTimer() {
    }

    public static void init() {
        HudManager.register(HUD);
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            if (minecraft.player != null) {
                // This runs every tick and stays cheap because an unchanged stack reference
                // returns at once.
                onHeldItem(minecraft.player.getMainHandItem());
            }
            // The tab list is read only every fifth tick.
            if (++ticks % 5 != 0) {
                return;
            }
            readTabList(MiningUtil.tabListStrings(), System.currentTimeMillis());
        });
        // Overlay messages go through the same handler, because the overlay flag is ignored.
        ClientReceiveMessageEvents.GAME.register((message, overlay) ->
                onChat(message.getString(), System.currentTimeMillis()));
    }

    /** Dwarven Mines or Crystal Hollows. Outside them the tab list leaves the state alone. */
    static boolean inMiningIsland() {
        return MiningUtil.isInDwarvenMines() || MiningUtil.isInCrystalHollows();
    }

    /** Read Pickobulus state out of the mining-island tab-list ability rows. New values are
     * parsed; a tab list showing other ability rows but no Pickobulus row forgets the state. */
    static void readTabList(List<String> lines, long now) {
        // Outside the islands, the tab list neither updates nor forgets the state.
        if (!inMiningIsland()) {
            return;
        }
        String value = null;
        boolean otherAbilitySeen = false;
        for (String line : lines) {
            String stripped = line.strip();
            // The first Pickobulus row wins. Once it is found, any other ability rows seen no
            // longer matter.
            if (stripped.startsWith(TAB_PREFIX)) {
                value = stripped.substring(TAB_PREFIX.length()).strip();
                break;
            }
            for (String prefix : OTHER_ABILITIES) {
                if (stripped.startsWith(prefix)) {
                    otherAbilitySeen = true;
                }
            }
        }
        if (value == null) {
            // without any ability rows the state is kept; with other abilities shown, the
            // missing Pickobulus row means it is gone
            if (otherAbilitySeen) {
                known = false;
                lastTabValue = null;
            }
            return;
        }
        // known is set even when the value is unchanged, so a row that reappears restores the HUD.
        known = true;
        // An unchanged value is skipped, so repeated identical readings don't reset readyAt.
        if (value.equals(lastTabValue)) {
            return;
        }
        lastTabValue = value;
        if (value.equalsIgnoreCase("Available")) {
            setReady(now);
            return;
        }
        long duration = parseDuration(value);
        // lastTabValue is already updated here, so the same unparsable text is not retried.
        if (duration < 0) {
            return;
        }
        // a reading shortly after a usage gives the full cooldown
        if (usedAt > 0 && now - usedAt < 5_000) {
            cooldown = duration + (now - usedAt);
        }
        readyAt = now + duration;
        onCooldown = true;
    }

    /** {@code "1m"}/{@code "34s"}/{@code "1m 37s"}/{@code "0.5m"} → millis; {@code -1} when the
     * whole string isn't duration-shaped. */
    static long parseDuration(String text) {
        // Spaces are removed first, so "1m 37s" becomes "1m37s", which gives 60000 + 37000 =
        // 97000.
        Matcher matcher = DURATION_PART.matcher(text.replace(" ", ""));
        long millis = 0;
        int consumed = 0;
        while (matcher.find()) {
            // Any unmatched text before a part rejects the whole string.
            if (matcher.start() != consumed) {
                return -1;
            }
            consumed = matcher.end();
            double value = Double.parseDouble(matcher.group(1));
            // The cast truncates fractional millis. For example, "0.5m" gives 30000.
            millis += (long) (value * switch (matcher.group(2)) {
                case "h" -> 3_600_000;
                case "m" -> 60_000;
                default -> 1_000;
            });
        }
        // Empty input, trailing text or words like "Available" give -1.
        return consumed > 0 && consumed == text.replace(" ", "").length() ? millis : -1;
    }

    /** Watch the held item for lore cooldowns. */
    static void onHeldItem(ItemStack stack) {
        if (stack == lastHeld) {
            return;
        }
        lastHeld = stack;
        Long fromLore = cooldownFromLore(MiscItems.cleanLore(stack));
        // a stack without a lore cooldown keeps the last one
        if (fromLore != null && !fromLore.equals(loreCooldown)) {
            loreCooldown = fromLore;
            measuredCooldown = null; // a changed lore cooldown drops the earlier measurement
        }
    }

    /** Only cooldown lines inside a Pickobulus ability block count (from its "Ability:" line to
     * the next empty line). */
    static @Nullable Long cooldownFromLore(List<String> lore) {
        boolean inPickobulusAbility = false;
        for (String line : lore) {
            String stripped = line.strip();
            // Every "Ability: " line starts a new block, and only a Pickobulus block is searched.
            if (stripped.startsWith("Ability: ")) {
                inPickobulusAbility = stripped.startsWith("Ability: Pickobulus");
                continue;
            }
            if (!inPickobulusAbility) {
                continue;
            }
            if (stripped.isEmpty()) {
                inPickobulusAbility = false;
                continue;
            }
            Matcher matcher = LORE_COOLDOWN.matcher(stripped);
            if (matcher.matches()) {
                long millis = parseDuration(matcher.group("time"));
                // The first matching cooldown line decides. A zero duration gives null rather than
                // a 0 ms cooldown.
                return millis > 0 ? millis : null;
            }
        }
        return null;
    }

    /** The cooldown applied after a chat usage: the measured value first, then the lore value,
     * then the tab-list-learned or default cooldown. */
    static long effectiveCooldown() {
        // The priority is measured, then lore, then the tab-learned or default cooldown.
        if (measuredCooldown != null) {
            return measuredCooldown;
        }
        return loreCooldown != null ? loreCooldown : cooldown;
    }

    /** Chat drives the same state the tab list drives. "On cooldown" readings only apply once
     * the state is known, and measure the cooldown when a usage was seen within 10 minutes. */
    static void onChat(String message, long now) {
        if (!SkyblockState.skyblockFeaturesActive() || !inMiningIsland()) {
            return;
        }
        // Colour codes and outer spaces are removed before the exact comparisons below.
        String stripped = ChatFormatting.stripFormatting(message).strip();
        if (stripped.equals("You used your Pickobulus Pickaxe Ability!")) {
            known = true;
            usedAt = now;
            readyAt = now + effectiveCooldown();
            onCooldown = true;
            return;
        }
        if (stripped.equals("Pickobulus is now available!")) {
            known = true;
            setReady(now);
            return;
        }
        Matcher matcher = ON_COOLDOWN.matcher(stripped);
        // A cooldown reading before the state is known is ignored completely.
        if (matcher.matches() && known) {
            // For example, "12.5s" becomes 12500 ms.
            long millis = Math.round(Double.parseDouble(matcher.group("time")) * 1000);
            readyAt = now + millis;
            onCooldown = true;
            if (usedAt > 0 && now - usedAt < 600_000) {
                // This is elapsed time since the usage plus time remaining. For example, a usage
                // at t and "40s" at t + 20000 gives 60000.
                measuredCooldown = now - usedAt + millis;
            }
        }
    }

    /** Stale cooldowns (>10s expired) turn ready silently; otherwise the onCooldown→ready
     * transition alerts. */
    private static void setReady(long now) {
        boolean wasCooling = onCooldown;
        // A readyAt of 0 is never stale. For example, readyAt 15 s in the past counts as stale, so
        // there is no alert.
        boolean stale = readyAt > 0 && now - readyAt > 10_000;
        readyAt = 0;
        onCooldown = false;
        // Clearing usedAt keeps a later tab reading from being treated as a post-usage
        // measurement.
        usedAt = 0;
        // Only a cooldown-to-ready transition alerts, so repeated "Available" readings stay
        // silent.
        if (wasCooling && !stale) {
            alert();
        }
    }

    private static void alert() {
        if (!MiningUtil.config().pickobulusHelper.readyAlert || !inMiningIsland()) {
            return;
        }
        TitleContainer.addTitle(
                new Title(Component.translatable("skyme.mining.pickobulus.ready")
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)), TITLE_TICKS);
        // This counts only alerts that passed the config and location checks.
        alerts++;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            SkyMeSounds.play(SkyMeSound.PICKOBULUS_READY,
                    () -> player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.0F, 2.0F));
        }
    }

    // ===== Accessors =====

    public static boolean known() {
        return known;
    }

    /** Millis until Pickobulus is available again — 0 once ready. */
    public static long remaining(long now) {
        // The result never goes negative, and it is 0 when no cooldown is pending.
        return readyAt == 0 ? 0 : Math.max(0, readyAt - now);
    }

    // ===== Display =====

    static Component text(long now) {
        long remaining = remaining(now);
        MutableComponent status = remaining == 0
                ? Component.translatable("skyme.mining.pickobulus.hudReady").withColor(GREEN)
                : Component.literal(formatSeconds(remaining)).withColor(YELLOW);
        return Component.literal(TAB_PREFIX).withStyle(ChatFormatting.BLUE).append(status);
    }

    /** Seconds rounded up, "Mm Ss" from a minute on. */
    static String formatSeconds(long millis) {
        // Seconds round up. For example, 1 ms shows "1s", and 59001 ms rounds to 60 s, which shows
        // "1m 0s".
        long seconds = (millis + 999) / 1000;
        return seconds >= 60 ? seconds / 60 + "m " + seconds % 60 + "s" : seconds + "s";
    }

    private static boolean hudEnabled() {
        return MiningUtil.config().pickobulusHelper.cooldownHud;
    }

    private static final class Hud extends HudElement {

        Hud() {
            super(HUD_ID, Component.translatable("skyme.mining.pickobulus.hud"));
        }

        @Override
        public boolean isEnabled() {
            return hudEnabled();
        }

        @Override
        public boolean shouldRender() {
            // The HUD is hidden until some source has set the state as known.
            return hudEnabled() && known && inMiningIsland()
                    && !(MiningUtil.config().pickobulusHelper.hideHudOnCooldown && remaining(System.currentTimeMillis()) > 0);
        }

        @Override
        public boolean placedHere() {
            return inMiningIsland();
        }

        private static Component line(boolean preview) {
            // The editor preview shows a sample "34s" while nothing is known.
            return preview && !known
                    ? Component.literal(TAB_PREFIX).withStyle(ChatFormatting.BLUE)
                            .append(Component.literal("34s").withColor(YELLOW))
                    : text(System.currentTimeMillis());
        }

        @Override
        public int width(boolean preview) {
            Minecraft minecraft = Minecraft.getInstance();
            // This is a 2 px text margin plus padding on both sides.
            return minecraft.font.width(line(preview)) + 2 + 2 * padding();
        }

        @Override
        public int height(boolean preview) {
            // This is a 10 px line plus padding above and below.
            return 10 + 2 * padding();
        }

        /** SkyMe panel padding when the Custom theme backs the HUD ({@link SkyMeUi#hudPanel}). */
        private static int padding() {
            return SkyMeUi.custom() ? 4 : 0;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
            Font font = Minecraft.getInstance().font;
            int pad = padding();
            if (pad > 0) {
                SkyMeUi.hudPanel(graphics, 0, 0, width(preview), height(preview));
            }
            graphics.text(font, line(preview), 1 + pad, pad + 1, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return screenWidth / 2 + 100;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return screenHeight - 60;
        }
    }

    private static final Hud HUD = new Hud();

    // ===== Test hooks =====

    public static void resetForTesting() {
        known = false;
        readyAt = 0;
        onCooldown = false;
        // The reset restores the default cooldown, not any learned value.
        cooldown = DEFAULT_COOLDOWN;
        usedAt = 0;
        lastTabValue = null;
        alerts = 0;
        loreCooldown = null;
        measuredCooldown = null;
        lastHeld = ItemStack.EMPTY;
    }

    /** Feed tab-list entries "now". */
    public static void readTabListForTesting(List<String> lines, long now) {
        readTabList(lines, now);
    }

    public static void heldItemForTesting(ItemStack stack) {
        onHeldItem(stack);
    }

    public static long effectiveCooldownForTesting() {
        return effectiveCooldown();
    }

    /** Feed a chat line "now". */
    public static void onChatForTesting(String message, long now) {
        onChat(message, now);
    }

    /** The current display text, for direct derivation tests ("Pickobulus: 34s" / "… Available"). */
    public static String textForTesting(long now) {
        return text(now).getString();
    }

    private static int alerts = 0;

    public static int alertsForTesting() {
        return alerts;
    }

    public static boolean hudShouldRenderForTesting() {
        return HUD.shouldRender();
    }
}
