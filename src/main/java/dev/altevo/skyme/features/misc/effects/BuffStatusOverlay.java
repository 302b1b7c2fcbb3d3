package dev.altevo.skyme.features.misc.effects;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.misc.buffs.BuffAlerts;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/** A draggable HUD with one line per buff: the god potion and booster cookie clocks from
 *  {@link BuffAlerts}, plus the player's {@link EffectsConfig.BuffStatus#watched} non-god pots from
 *  {@link EffectsApi}. Each line is color-coded by how much time is left, or marked missing. */
public final class BuffStatusOverlay {

    /**
     * Key for this HUD; it is passed to the CombatHud built in init.
     */
    public static final String HUD_ID = "misc_buff_status";
    /** Below this many ms remaining, a watched non-god pot is flagged as running low. A watched pot
     *  with no remaining time reads as missing, not as low. */
    private static final long PICKED_LOW_MS = 10 * 60_000L;

    /** The live config section. */
    static EffectsConfig.BuffStatus config() {
        // Read fresh on each call, so config changes apply on the next frame without re-running
        // init.
        return SkyMeConfigManager.get().misc.effects.buffStatus;
    }

    /**
     * Null until init runs.
     */
    static CombatHud hud;

    private BuffStatusOverlay() {}

    public static void init() {
        // EffectsApi.init returns early after its first call, so other features calling it as well
        // is harmless.
        EffectsApi.init();
        hud = new CombatHud(HUD_ID, "skyme.effects.buffStatus.hud",
                () -> lines(System.currentTimeMillis()), BuffStatusOverlay::preview,
                () -> config().enabled, BuffStatusOverlay::shouldShow, false, true, 1.0f, -2, 2);
    }

    private static boolean shouldShow() {
        return SkyblockState.skyblockFeaturesActive()
                && SkyblockState.isOnSkyblock()
                && !SkyblockState.mode().equals("rift");
    }

    /** The full line list for {@code now}: a header, then the god potion and cookie clocks, then the
     *  {@link EffectsConfig.BuffStatus#watched} pots. With {@link EffectsConfig.BuffStatus#onlyProblems}
     *  only low or missing buffs are listed. Empty (no header) when nothing is listed. */
    static List<CombatHud.Line> lines(long now) {
        EffectsConfig.BuffStatus cfg = config();
        List<CombatHud.Line> out = new ArrayList<>();
        addBuff(out, cfg, "God Potion", ChatFormatting.RED,
                BuffAlerts.godPotionLeft(now), BuffAlerts.godPotionWarnMinutes() * 60_000L);
        addBuff(out, cfg, "Booster Cookie", ChatFormatting.GOLD,
                BuffAlerts.cookieLeft(now), BuffAlerts.cookieWarnMinutes() * 60_000L);
        // Watched pots are listed in the watchlist's order, after the god potion and cookie lines.
        for (NonGodPotEffect e : cfg.watched) {
            long rem = EffectsApi.remaining(e);
            // No remaining time, whether expired or never tracked, reads as missing.
            addBuff(out, cfg, plainName(e), null, rem > 0 ? rem : -1, PICKED_LOW_MS);
        }
        if (out.isEmpty()) {
            return out;
        }
        // The header is added only after at least one line is in, so with onlyProblems and every
        // buff healthy the HUD gets an empty list.
        out.addFirst(CombatHud.Line.of("§e§lBuffs"));
        return out;
    }

    /** Appends one buff line: missing (red ✖), unknown (gray ?), or ✔ with the time left, yellow when
     *  below {@code warnMillis} and green otherwise. With {@code onlyProblems}, lines that are neither
     *  missing nor low are skipped. {@code left}: millis remaining, {@code -1} = missing,
     *  {@code -2} = unknown. */
    private static void addBuff(List<CombatHud.Line> out, EffectsConfig.BuffStatus cfg,
                                String label, ChatFormatting color, long left, long warnMillis) {
        boolean missing = left == -1;
        boolean unknown = left == -2;
        // Only left >= 0 can be low, so missing (-1) and unknown (-2) are never low. That means
        // onlyProblems hides unknown lines. A left of exactly 0 counts as low.
        boolean low = left >= 0 && left < warnMillis;
        if (cfg.onlyProblems && !missing && !low) {
            return;
        }
        // With no color, as for watched pots, the label is drawn white.
        String colorCode = color == null ? "§f" : color.toString();
        final String status;
        if (missing) {
            status = "§c✖ missing";
        } else if (unknown) {
            status = "§7?";
        } else {
            String timeColor = low ? "§e" : "§a";
            status = timeColor + "✔ " + format(left);
        }
        out.add(CombatHud.Line.of(colorCode + label + " " + status));
    }

    /** A non-god pot's display name with its §-color codes stripped. */
    static String plainName(NonGodPotEffect effect) {
        // Each § and the one character after it are removed, e.g. "§aFoo" becomes "Foo".
        return effect.displayName.replaceAll("§.", "");
    }

    /** The settings-screen preview: a healthy buff, a low one and a missing one. */
    private static List<CombatHud.Line> preview() {
        return List.of(
                CombatHud.Line.of("§e§lBuffs"),
                CombatHud.Line.of("§cGod Potion §a✔ 2d 4h"),
                CombatHud.Line.of("§6Booster Cookie §e✔ 20h 5m"),
                CombatHud.Line.of("§fMushed Glowy Tonic I §c✖ missing"));
    }

    static String format(long ms) {
        // Negative input clamps to 0, and sub-second parts are dropped, so 999 ms shows "0s".
        // Example: 93,784,000 ms is 93,784 s, or 1 day, 2 h and 3 min, which shows "1d 2h". Only
        // the two largest units are shown.
        long total = Math.max(0, ms / 1000);
        long days = total / 86400;
        long hours = (total % 86400) / 3600;
        long minutes = (total % 3600) / 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m";
        }
        return total + "s";
    }

    // ===== Test hook =====

    /** The rendered line text at {@code now}, for tests. */
    public static List<String> linesForTesting(long now) {
        return lines(now).stream().map(CombatHud.Line::text).toList();
    }
}
