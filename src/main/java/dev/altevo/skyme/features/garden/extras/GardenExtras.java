package dev.altevo.skyme.features.garden.extras;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.garden.GardenFeatures;
import dev.altevo.skyme.features.garden.cropfever.CropFeverHype;
import dev.altevo.skyme.features.islandhud.FarmingHudWidget;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Shared host for the Garden extra features.
 */
public final class GardenExtras {
    /** Features that have already logged a failure — later errors stay silent to keep the log readable. */
    private static final Set<String> FAILED = new HashSet<>();

    private static @Nullable List<String> tabLinesForTesting = null;
    private static @Nullable List<String> sidebarForTesting = null;
    private static @Nullable String heldItemForTesting = null;
    private static boolean inGardenForTesting = false;

    private GardenExtras() {
    }

    public static void init() {
        GardenPests.init();
        PestFinder.init();
        PestSpawnTimer.init();
        NextJacobContest.init();
        CropMilestones.init();
        GardenDashboard.init();
        GardenMouseLock.init();
        CropFeverHype.init();
    }

    public static GardenExtrasConfig config() {
        return GardenFeatures.config().extras;
    }

    /**
     * Catches Exception but not Error. Only the first failure per feature name is logged; callers
     * that share a name share that single log entry.
     */
    public static void safe(final String feature, final Runnable task) {
        try {
            task.run();
        } catch (final Exception e) {
            // add returns false once the name is recorded, so later failures are swallowed
            // silently.
            if (FAILED.add(feature)) {
                SkyMe.LOGGER.error("[SkyMe] Garden feature '{}' failed (further errors are not logged)", feature, e);
            }
        }
    }

    public static boolean inGarden() {
        // The test flag can only force true; with the flag off, the live check decides.
        return inGardenForTesting || GardenFeatures.isInGarden();
    }

    /** Trimmed, non-empty plain-text lines of the tab list. */
    public static List<String> tabLines() {
        // The test list is returned as given, without trimming or dropping empty lines.
        if (tabLinesForTesting != null) {
            return tabLinesForTesting;
        }
        final List<String> lines = new ArrayList<>();
        for (final PlayerInfo entry : DungeonsTabList.getPlayerList()) {
            final String plain = TabListText.plain(entry);
            if (plain == null) {
                continue;
            }
            final String trimmed = plain.trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    public static List<String> sidebarLines() {
        return sidebarForTesting != null ? sidebarForTesting : SkyblockState.scoreboard();
    }

    /** The internal id of the held item, or {@code ""}. */
    public static String heldItemId() {
        if (heldItemForTesting != null) {
            return heldItemForTesting;
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return "";
        }
        // Yields "" when the held stack has no "id" entry.
        return MiscItems.customData(player.getMainHandItem()).getStringOr("id", "");
    }

    /** Whether the held item is a known farming tool. */
    public static boolean hasFarmingToolInHand() {
        // Depends on heldItemId, so the test override applies here as well.
        return FarmingHudWidget.FARMING_TOOLS.containsKey(heldItemId());
    }

    /** Whether the held item is a vacuum (item category {@code VACUUM}). */
    public static boolean hasVacuumInHand() {
        if (heldItemForTesting != null) {
            // The test override checks the id for a substring, whereas the live path checks the
            // item category.
            return heldItemForTesting.contains("VACUUM");
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        return player != null && "VACUUM".equals(MiscItems.category(player.getMainHandItem()));
    }

    /** Whether the held item is a lasso (item category {@code LASSO}). */
    public static boolean hasLassoInHand() {
        if (heldItemForTesting != null) {
            return heldItemForTesting.contains("LASSO");
        }
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        return "LASSO".equals(MiscItems.category(player.getMainHandItem()));
    }

    /**
     * Compact duration for HUD labels: up to {@code maxUnits} non-zero units, starting from the unit
     * at index {@code startUnit} (0 = years, 1 = days, 2 = hours, 3 = minutes, 4 = seconds).
     * Unit counts get thousands separators.
     *
     * <p>Durations under a second render as tenths ({@code 0.5s}); zero or negative as {@code 0s}.
     */
    public static String formatDuration(final long ms, final int startUnit, final int maxUnits) {
        if (ms < 1000) {
            // Sub-second values are truncated to tenths: 450 ms gives "0.4s" and 99 ms gives
            // "0.0s".
            return ms <= 0 ? "0s" : "0." + (ms / 100) + "s";
        }
        final long[] units = {31_536_000_000L, 86_400_000L, 3_600_000L, 60_000L, 1_000L};
        final String[] unitSuffixes = {"y", "d", "h", "m", "s"};
        long remaining = ms;
        final StringBuilder sb = new StringBuilder();
        int collected = 0;
        // startUnit is clamped to 0..4, so larger amounts fold into the start unit: 2 days with
        // startUnit 2 gives "48h".
        final int from = Math.max(0, Math.min(startUnit, units.length - 1));
        for (int i = from; i < units.length && collected < maxUnits; i++) {
            final long v = remaining / units[i];
            remaining %= units[i];
            // Zero units are skipped and don't count toward maxUnits. 3,661,000 ms with maxUnits 2
            // gives "1h 1m"; the leftover second is dropped, not rounded.
            if (v == 0) {
                continue;
            }
            sb.append(MiscText.addSeparators(v)).append(unitSuffixes[i]).append(' ');
            collected++;
        }
        return sb.toString().trim();
    }

    /** Overrides every detection input for tests; {@code null} entries read live again. */
    public static void setForTesting(
            final @Nullable List<String> tabLines,
            final @Nullable List<String> sidebarLines,
            final @Nullable String heldItemId,
            final boolean inGarden
    ) {
        tabLinesForTesting = tabLines;
        sidebarForTesting = sidebarLines;
        heldItemForTesting = heldItemId;
        inGardenForTesting = inGarden;
    }
}
