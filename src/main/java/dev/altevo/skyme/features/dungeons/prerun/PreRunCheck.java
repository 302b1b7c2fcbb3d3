/*
 * Shows a checklist of pre-run supplies (arrows in the quiver, arrow poison, God Potion, Booster
 * Cookie, pet, Kismet) in a window that opens when queueing is detected, and also while a dungeon
 * or Kuudra instance has not begun yet. The listeners registered in init keep shared static state:
 * queue messages and commands set the showUntil deadline, the dungeon start event and the Kuudra
 * start chat line set start flags, and a join clears those flags. shown() combines the timed
 * deadline with waitingToStart(), which records when the instance was first seen and gives up
 * after two minutes. Hud asks for a fresh checks() list on every width, height and render call, or
 * uses fixed sample rows in preview. The clock can be swapped, so the test hooks can drive time.
 */
package dev.altevo.skyme.features.dungeons.prerun;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.fishing.PetTracker;
import dev.altevo.skyme.features.kuudra.core.Kuudra;
import dev.altevo.skyme.features.kuudra.core.KuudraPhase;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;
import dev.altevo.skyme.features.misc.buffs.BuffAlerts;
import dev.altevo.skyme.features.misc.quiver.ArrowType;
import dev.altevo.skyme.features.misc.quiver.QuiverApi;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Pre-run checklist shown mid-screen after queueing for an instance and while the entered instance has not
 * started yet. Each check is one row, so what is low shows before the run begins. Queueing is detected from the
 * party finder message or the join commands.
 */
public final class PreRunCheck {
    private PreRunCheck() {
    }

    /**
     * Compared with equals against the cleaned chat text, so any extra prefix or suffix stops it
     * from matching.
     */
    static final String QUEUED = "Party Finder > Your party has been queued in the dungeon finder!";

    private static final Minecraft CLIENT = Minecraft.getInstance();

    /**
     * Not final so resetForTesting can swap it; every timing read in this class goes through it.
     */
    static LongSupplier clock = System::currentTimeMillis;
    /**
     * Deadline in clock milliseconds; 0 keeps the window closed because any real clock value is
     * already past it.
     */
    private static long showUntil = 0;
    /**
     * Cleared only on join, so it stays true for the rest of the instance once the start event
     * fires.
     */
    private static boolean dungeonStarted = false;

    /** Set when Elle's Kuudra start line is seen; clears on join. */
    private static boolean kuudraStartedLine = false;
    /** When the current instance was first seen; the wait window is measured from it. -1 = not in an instance. */
    private static long instanceSeenAt = -1;
    /** After this long in the instance, stop waiting for the start. */
    private static final long MAX_WAIT_MS = 120_000;

    private static final String KUUDRA_START = "[NPC] Elle: Okay adventurers, I will go and fish up Kuudra!";

    /**
     * Registers the HUD and the listeners; calling it again would add a second set of listeners
     * that also fire.
     */
    public static void init() {
        HudManager.register(new Hud());

        ClientSendMessageEvents.COMMAND.register(command -> DungeonsUtil.safe("pre-run check", () -> onCommand(command)));

        // Both tests run on every allowed message, independently of each other.
        ShChatEvents.onAllow(e -> {
            if (QUEUED.equals(e.cleanMessage)) {
                queued();
            }
            if (e.cleanMessage.startsWith(KUUDRA_START)) {
                kuudraStartedLine = true;
            }
        });
        DungeonEvents.DUNGEON_STARTED.register(() -> dungeonStarted = true);

        // Join clears both start flags so a new instance does not inherit a finished run's state;
        // instanceSeenAt is reset separately, when waitingToStart sees no instance.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            dungeonStarted = false;
            kuudraStartedLine = false;
        });
    }

    private static DungeonsExtraConfig.PreRunCheck config() {
        return DungeonsUtil.config().preRunCheck;
    }

    static void onCommand(String command) {
        // Lowercasing and trimming make "F7 " match the floor pattern; "f8" or "f10" do not match,
        // and neither does a bare "joindungeon" without the trailing space.
        String c = command.toLowerCase(Locale.ROOT).trim();
        if (c.startsWith("joindungeon ") || c.startsWith("joininstance ")
                // floor shortcuts: "f7", "m3", "t4" (one floor digit 0-7)
                || c.matches("[fmt][0-7]")) {
            queued();
        }
    }

    /**
     * Each call restarts the window from now. For example, with showSeconds 30 at clock 1000,
     * showUntil becomes 31000. When the feature is disabled, an existing deadline is left as it
     * is.
     */
    static void queued() {
        if (!config().enabled) {
            return;
        }
        showUntil = clock.getAsLong() + (long) config().showSeconds * 1000;
    }

    /** True while the entered instance has not started its run yet - the load/countdown phase. */
    static boolean waitingToStart() {
        // Dungeon takes priority; Kuudra is only queried when not in a dungeon.
        boolean dungeon = DungeonsUtil.isInDungeons();
        boolean kuudra = !dungeon && KuudraUtil.isInKuudra();
        if (!dungeon && !kuudra) {
            // Leaving the instance resets the timestamp, so the next instance gets a fresh
            // two-minute wait.
            instanceSeenAt = -1;
            return false;
        }
        long t = clock.getAsLong();
        if (instanceSeenAt < 0) {
            instanceSeenAt = t;
        }
        // Example: seen at 10000, then at 130000 the gap is exactly 120000 and it still waits; at
        // 130001 it stops.
        if (t - instanceSeenAt > MAX_WAIT_MS) {
            return false; // waited too long for the start, stop showing
        }
        // In Kuudra, waiting needs the phase to still be OTHER and no start line seen yet.
        return dungeon ? !dungeonStarted : Kuudra.phase() == KuudraPhase.OTHER && !kuudraStartedLine;
    }

    /** False outside SkyBlock too - the query isn't zone-gated, so a stale timed window must not flash the face elsewhere. */
    static boolean shown() {
        // Evaluated before the config check on purpose, so instanceSeenAt keeps tracking instance
        // entry even while the feature is disabled.
        boolean waiting = waitingToStart();
        return config().enabled && SkyblockState.skyblockFeaturesActive()
                && (clock.getAsLong() < showUntil || waiting);
    }

    /**
     * One row: ok picks the mark and colours and decides whether the row counts as missing in the
     * title.
     */
    record Check(String label, String value, boolean ok) {
    }

    /**
     * Rows come in a fixed order, each gated by its config toggle; a minArrows of 0 removes the
     * quiver row. With everything off the list is empty and the title shows the all-clear.
     */
    static List<Check> checks() {
        DungeonsExtraConfig.PreRunCheck c = config();
        List<Check> out = new ArrayList<>();
        ArrowType arrow = QuiverApi.effectiveArrow();
        int phys = QuiverApi.effectiveTotal();
        if (c.minArrows > 0) {
            // Falls back to the generic "Arrows" label when no arrow type is known or it is the
            // none type.
            String name = (arrow == null || arrow.equals(QuiverApi.noneArrowType)) ? "Arrows" : arrow.arrow();
            out.add(new Check("Quiver", shortNumber(phys) + " " + name, phys >= c.minArrows));
        }
        if (c.checkArrowPoison) {
            // Both poison ids are summed into a single row, so either one satisfies the check.
            int poison = countItems("TOXIC_ARROW_POISON") + countItems("TWILIGHT_ARROW_POISON");
            out.add(new Check("Arrow Poison", poison > 0 ? String.valueOf(poison) : "none", poison > 0));
        }
        if (c.checkGodPotion) {
            out.add(buff("God Potion", BuffAlerts.godPotionRemaining(), c.minBuffMinutes));
        }
        if (c.checkCookie) {
            out.add(buff("Booster Cookie", BuffAlerts.cookieRemaining(), c.minBuffMinutes));
        }
        if (c.checkPet) {
            String pet = PetTracker.activePetName();
            int lvl = PetTracker.activePetLevel();
            // The level prefix is added only for a positive level.
            out.add(new Check("Pet", pet == null ? "none" : (lvl > 0 ? "[Lvl " + lvl + "] " : "") + pet, pet != null));
        }
        if (c.checkKismet) {
            int k = countItems("KISMET_FEATHER");
            out.add(new Check("Kismet", k > 0 ? String.valueOf(k) : "none in inventory", k > 0));
        }
        return out;
    }

    /**
     * A negative remaining time means the buff is not active. The threshold is computed in long.
     * Example: 42 minutes left with a 60-minute minimum gives 2520000 < 3600000, so the row is not
     * ok.
     */
    private static Check buff(String label, long remainingMs, int minMinutes) {
        if (remainingMs < 0) {
            return new Check(label, "not active", false);
        }
        return new Check(label, formatTime(remainingMs), remainingMs >= minMinutes * 60_000L);
    }

    /** Milliseconds -> "3d 4h" / "2h 5m" / "42m". */
    static String formatTime(long ms) {
        // Truncates at each step. Example: 273900000 ms gives 4565 minutes, then d=3, remainder
        // 245, h=4, m=5, so "3d 4h". Anything under a minute shows "0m".
        long m = ms / 60_000;
        long d = m / 1440;
        m %= 1440;
        long h = m / 60;
        m %= 60;
        if (d > 0) {
            return d + "d " + h + "h";
        }
        if (h > 0) {
            return h + "h " + m + "m";
        }
        return m + "m";
    }

    private static String shortNumber(int n) {
        // Examples: 2400 gives "2.4k"; 1000 formats as "1.0k" and becomes "1k"; 1999 rounds to
        // "2.0k" and becomes "2k".
        return n >= 1000 ? String.format(Locale.ROOT, "%.1fk", n / 1000.0).replace(".0k", "k") : String.valueOf(n);
    }

    /** Total count of items with this SkyBlock id in the player's inventory. */
    static int countItems(String skyblockId) {
        // Without a player every count is 0, so those rows read as missing.
        if (CLIENT.player == null) {
            return 0;
        }
        Inventory inv = CLIENT.player.getInventory();
        int count = 0;
        // Covers every slot the inventory container reports and adds up whole stack sizes.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && skyblockId.equals(ItemUtils.getItemId(s))) {
                count += s.getCount();
            }
        }
        return count;
    }

    static final class Hud extends HudElement {
        private static final int PADDING = 4;
        private static final int LINE = 10;
        private static final int GAP = 8;

        static final String HUD_ID = "dungeon_pre_run_check";

        Hud() {
            super(HUD_ID, Component.translatable("skyme.hud.preRunCheck"));
        }

        @Override
        public boolean isEnabled() {
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            return shown();
        }

        /**
         * Preview returns fixed sample rows, so the HUD editor has content outside an instance.
         */
        private static List<Check> content(boolean preview) {
            if (!preview) {
                return checks();
            }
            return List.of(
                    new Check("Quiver", "2.4k Toxic Arrows", true),
                    new Check("Arrow Poison", "none", false),
                    new Check("God Potion", "3d 4h", true),
                    new Check("Booster Cookie", "42m", false),
                    new Check("Pet", "[Lvl 100] Golden Dragon", true),
                    new Check("Kismet", "7", true));
        }

        private static String title(List<Check> checks) {
            long missing = checks.stream().filter(c -> !c.ok()).count();
            // The title counts the rows that are not ok; the § codes colour it green when nothing
            // is missing, otherwise gold and red.
            return missing == 0 ? "§a§lPre-run check §r§a✔" : "§6§lPre-run check §r§c" + missing + " missing";
        }

        private static int labelWidth(List<Check> checks) {
            int w = 0;
            for (Check c : checks) {
                // Measured with the mark prefix so that all values start in one column after the
                // widest label.
                w = Math.max(w, CLIENT.font.width("✔ " + c.label()));
            }
            return w;
        }

        @Override
        public int width(boolean preview) {
            List<Check> checks = content(preview);
            int value = 0;
            for (Check c : checks) {
                value = Math.max(value, CLIENT.font.width(c.value()));
            }
            int body = labelWidth(checks) + GAP + value;
            // The panel is as wide as the wider of the title and the label-plus-value body, plus
            // padding on both sides.
            return Math.max(CLIENT.font.width(title(checks)), body) + PADDING * 2;
        }

        @Override
        public int height(boolean preview) {
            // The title line plus one line per row, plus 2 spare pixels. Example with six rows: 8
            // + 70 + 2 = 80.
            return PADDING * 2 + LINE * (1 + content(preview).size()) + 2;
        }

        @Override
        public void render(GuiGraphicsExtractor g, boolean preview, float tickDelta) {
            List<Check> checks = content(preview);
            // width and height each rebuild the content, so checks() runs three times per frame.
            int w = width(preview);
            int h = height(preview);
            boolean allOk = checks.stream().allMatch(Check::ok);

            // Translucent black background; the outline is green when every row is ok, otherwise
            // orange.
            g.fill(0, 0, w, h, 0xC0000000);
            g.outline(0, 0, w, h, ARGB.opaque(allOk ? 0x55FF55 : 0xFFAA00));

            g.text(CLIENT.font, Component.literal(title(checks)), PADDING, PADDING, 0xFFFFFFFF);

            int valueX = PADDING + labelWidth(checks) + GAP;
            int y = PADDING + LINE;
            for (Check c : checks) {
                MutableComponent mark = Component.literal(c.ok() ? "✔ " : "✘ ")
                        .withStyle(c.ok() ? ChatFormatting.GREEN : ChatFormatting.RED);
                MutableComponent name = mark.append(Component.literal(c.label())
                        .withStyle(ChatFormatting.GRAY));
                g.text(CLIENT.font, name, PADDING, y, 0xFFFFFFFF);
                g.text(CLIENT.font, Component.literal(c.value())
                        .withStyle(c.ok() ? ChatFormatting.WHITE : ChatFormatting.RED), valueX, y, 0xFFFFFFFF);
                y += LINE;
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // Centred horizontally by default.
            return (screenWidth - width) / 2;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int width) {
            // 8% of the screen height, but never above 22 pixels from the top. Example: 1080 gives
            // 86; 200 gives 16, which is raised to 22.
            return Math.max(22, Math.round(screenHeight * 0.08f));
        }
    }

    // Test hooks
    public static void resetForTesting(LongSupplier nowMillis) {
        // Puts all static state back to its initial values and installs the given clock.
        clock = nowMillis;
        showUntil = 0;
        dungeonStarted = false;
        kuudraStartedLine = false;
        instanceSeenAt = -1;
    }

    public static void commandForTesting(String command) {
        onCommand(command);
    }

    public static boolean shownForTesting() {
        return shown();
    }

    /**
     * Formats each row as "label=value ok" or "label=value missing" for assertions.
     */
    public static List<String> checksForTesting() {
        return checks().stream()
                .map(c -> c.label() + "=" + c.value() + (c.ok() ? " ok" : " missing"))
                .toList();
    }

    public static void dungeonStartedForTesting(boolean started) {
        dungeonStarted = started;
    }

    public static @Nullable String formatTimeForTesting(long ms) {
        return formatTime(ms);
    }
}
