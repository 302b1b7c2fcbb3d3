package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.config.MiningConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Mining-wide location helpers and the {@link MiningConfig} shortcut. */
public final class MiningUtil {

    // Test-only overrides for area() and scoreboard().
    private static @Nullable String areaForTesting = null;
    private static @Nullable List<String> scoreboardForTesting = null;

    private MiningUtil() {
    }

    /** Convenience accessor for the mining settings tree. */
    public static MiningConfig config() {
        return SkyMeConfigManager.get().mining;
    }

    public static boolean isInCrystalHollows() {
        // The mode only counts while Skyblock features are active, so outside Skyblock every mode
        // check here is false.
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("crystal_hollows");
    }

    public static boolean isInDwarvenMines() {
        // This check covers both the island and Glacite Mineshafts; use isInDwarvenMinesIsland or
        // isInGlaciteMineshaft to tell them apart.
        return SkyblockState.skyblockFeaturesActive() && (SkyblockState.mode().equals("mining_3") || SkyblockState.mode().equals("mineshaft"));
    }

    /** The Dwarven Mines island itself, excluding Glacite Mineshafts. */
    public static boolean isInDwarvenMinesIsland() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("mining_3");
    }

    /** Glacite Mineshafts only. */
    public static boolean isInGlaciteMineshaft() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("mineshaft");
    }

    /** The current Skyblock location mode ({@code "mining_3"}, {@code "safari"}, …), or "" when
     * outside skyblock. */
    public static String location() {
        // Returns an empty string rather than null, so callers can call equals on the result
        // directly.
        return SkyblockState.skyblockFeaturesActive() ? SkyblockState.mode() : "";
    }

    public static boolean isInBaseCamp() {
        // This goes by the area name, not the mode, and does not check skyblockFeaturesActive
        // itself. The match is exact and case-sensitive.
        return area().equals("Dwarven Base Camp");
    }

    public static boolean isInGlaciteArea() {
        // Base Camp counts as Glacite area, so isInBaseCamp implies isInGlaciteArea.
        String currentArea = area();
        return currentArea.equals("Dwarven Base Camp")
                || currentArea.equals("Glacite Tunnels")
                || currentArea.equals("Glacite Mineshafts")
                || currentArea.equals("Great Glacite Lake");
    }

    public static boolean isInSafari() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals("safari");
    }

    /** The current area from the Slayer feature's {@code area()}. Tests can override it. */
    public static String area() {
        // A non-null override always wins. Setting it back to null falls back to the live area.
        return areaForTesting != null ? areaForTesting : Slayers.area();
    }

    /** {@link SkyblockState#scoreboard}. Tests can override it. */
    public static List<String> scoreboard() {
        return scoreboardForTesting != null ? scoreboardForTesting : SkyblockState.scoreboard();
    }

    /** Tab list entries, stripped. Reuses {@link DungeonsTabList}. */
    public static List<String> tabListStrings() {
        // Entries without a display name are dropped. Stripping also removes indentation, so
        // parsers that depend on leading spaces must use tabListStringsRaw.
        return DungeonsTabList.getPlayerList().stream()
                .map(PlayerInfo::getTabListDisplayName)
                .filter(Objects::nonNull)
                .map(Component::getString)
                .map(String::strip)
                .toList();
    }

    /** Raw tab list entries (without strip), for features needing leading whitespace to parse. */
    public static List<String> tabListStringsRaw() {
        return DungeonsTabList.getPlayerList().stream()
                .map(PlayerInfo::getTabListDisplayName)
                .filter(Objects::nonNull)
                .map(Component::getString)
                .toList();
    }

    /** Test-only: override (or with {@code null} clear) {@link #area()}. */
    public static void setAreaForTesting(@Nullable String areaForTesting) {
        // This is static state shared across tests, so reset it with null afterwards or later
        // tests keep the override.
        MiningUtil.areaForTesting = areaForTesting;
    }

    /** Test-only: override (or with {@code null} clear) {@link #scoreboard()}. */
    public static void setScoreboardForTesting(@Nullable List<String> scoreboardForTesting) {
        MiningUtil.scoreboardForTesting = scoreboardForTesting;
    }
}
