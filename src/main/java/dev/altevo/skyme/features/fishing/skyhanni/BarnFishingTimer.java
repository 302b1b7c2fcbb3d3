/*
 * Alerts for barn fishing on the islands selected in the crimson fishing config. A CombatHud
 * widget shows the count of the player's own sea creatures and the age of the oldest, with a
 * preview line for editing. A tick handler, active only under the same rules as the widget, fires
 * a kill title once the oldest reaches alertTime, and a cap title once the personal or the global
 * limit is reached. Both read the shared creature map in SeaCreatureDetection.
 */
package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;

/**
 * Barn fishing timer: the player's own sea creatures alive and the age of the oldest, with a title
 * at the configured time and when the personal (5) or global (15) cap is reached.
 */
public final class BarnFishingTimer {
    /**
     * Limit compared against the player's own creatures.
     */
    static final int PERSONAL_CAP = 5;
    /**
     * Limit compared against every tracked creature, the player's own or not.
     */
    static final int GLOBAL_CAP = 15;

    private static boolean timeWarned = false;
    private static boolean capWarned = false;
    private static boolean initialized = false;

    private BarnFishingTimer() {
    }

    static ShFishingCrimsonConfig.BarnTimer config() {
        return SkyMeConfigManager.get().shFishingCrimson.barnTimer;
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SeaCreatureDetection.init();
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
        // Passes the line supplier, a fixed preview line, the enabled flag and the active()
        // predicate; the preview uses the same format lines() produces.
        new CombatHud("barn_fishing_timer", "skyme.fishing.hud.barnTimer", BarnFishingTimer::lines,
                () -> List.of(CombatHud.Line.of("§e3 sea creatures §7(§b2m 10s§7)")),
                () -> config().enabled, BarnFishingTimer::active, false, true, 1.0f, 10, 320);
    }

    static boolean active() {
        if (!config().enabled || !SkyblockState.skyblockFeaturesActive()) return false;
        String mode = SkyblockState.mode();
        if (config().showAnywhere) return true;
        // && binds tighter than ||, so each toggle applies only to its own mode. The hub always
        // counts, and the Stranded case is detected from a scoreboard line rather than the mode.
        // showAnywhere, checked just above, skips all of these.
        return mode.equals("hub") || config().crystalHollows && mode.equals("crystal_hollows")
                || config().crimsonIsle && mode.equals("crimson_isle") || config().winterIsland && mode.equals("winter")
                || config().forStranded && SkyblockState.scoreboard().stream().anyMatch(line -> line.contains("Stranded"));
    }

    static long own() {
        return SeaCreatureDetection.seaCreatures().stream().filter(creature -> creature.isOwn).count();
    }

    static long oldestSeconds() {
        long now = System.currentTimeMillis();
        long oldest = 0;
        for (var creature : SeaCreatureDetection.seaCreatures()) {
            if (creature.isOwn) oldest = Math.max(oldest, (now - creature.spawnTime) / 1000);
        }
        return oldest;
    }

    static List<CombatHud.Line> lines() {
        long count = own();
        // An empty list while the player has no creatures, so the widget has nothing to show.
        if (count == 0) return List.of();
        long age = oldestSeconds();
        // For example, 3 creatures with the oldest at 130 seconds gives "3 sea creatures (2m
        // 10s)", and 1 creature gives the singular.
        String time = age >= 60 ? age / 60 + "m " + age % 60 + "s" : age + "s";
        return List.of(CombatHud.Line.of("§e" + count + " sea creature" + (count == 1 ? "" : "s") + " §7(§b" + time + "§7)"));
    }

    static void onTick() {
        // While inactive, for example on another island, the flags keep their values; they are
        // only re-armed here, once no own creature is left.
        if (!active()) return;
        long count = own();
        if (count == 0) {
            timeWarned = false;
            capWarned = false;
            return;
        }
        // Fires once per batch; a later catch cannot trigger it again until every own creature has
        // gone.
        if (config().timeAlert && !timeWarned && oldestSeconds() >= config().alertTime) {
            timeWarned = true;
            TitleContainer.addTitle(new Title(Component.literal("§cKill your sea creatures!")), 60);
        }
        long all = SeaCreatureDetection.seaCreatures().size();
        // The personal check counts only own creatures, while the global check counts the whole
        // map, so other players' creatures can trip it.
        boolean capped = config().warnPersonalCap && count >= PERSONAL_CAP || config().warnGlobalCap && all >= GLOBAL_CAP;
        if (capped && !capWarned) {
            capWarned = true;
            TitleContainer.addTitle(new Title(Component.literal("§cSea creature cap reached!")), 60);
        } else if (!capped) {
            capWarned = false;
        }
    }
}
