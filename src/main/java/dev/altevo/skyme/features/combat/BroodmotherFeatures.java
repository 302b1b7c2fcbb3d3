/*
 * Reads the Broodmother stage from the tab list every 20 client ticks and shows an estimated time
 * until she is alive on a combat HUD. readTab stores the stage text and when it was first seen;
 * lines turns that into a countdown using STAGES_LEFT. The HUD shows only in the Spider's Den
 * while a stage is known.
 */
package dev.altevo.skyme.features.combat;

import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * The Broodmother countdown in the Spider's Den: the tab list names her stage (Slain, Dormant, Soon,
 * Awakening, Imminent, Alive!); each stage lasts about a minute, so the time left is the stages still to
 * come plus what remains of the current one.
 */
public final class BroodmotherFeatures {
    public static final String HUD_ID = "combat_broodmother_countdown";
    private static final long STAGE_MILLIS = 60_000;
    /** Stages still to come after each one before she is alive. */
    private static final Map<String, Integer> STAGES_LEFT = Map.of(
            "Slain", 4, "Dormant", 4, "Soon", 3, "Awakening", 2, "Imminent", 1, "Alive!", 0);

    private static String stage = "";
    private static long stageSince;
    /**
     * Counts client ticks so the tab list is read on every 20th, about once a second at the normal
     * tick rate.
     */
    private static int ticks;

    private BroodmotherFeatures() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++ticks % 20 == 0) Combat.safe("broodmother", BroodmotherFeatures::readTab);
        });
        new CombatHud(HUD_ID, "skyme.combat.hud.broodmother", BroodmotherFeatures::lines,
                () -> List.of(CombatHud.Line.of("§4Broodmother: §eAwakening §7(~1m 30s)")),
                () -> Combat.config().broodmother.countdown, () -> CombatUtils.inSpidersDen() && !stage.isEmpty(),
                false, true, 1.0f, 4, 150);
    }

    private static void readTab() {
        if (!CombatUtils.inSpidersDen()) {
            // Leaving the area clears the stage, which hides the HUD.
            stage = "";
            return;
        }
        for (String line : ShDungeonApi.tabLines()) {
            String text = line.strip();
            if (!text.startsWith("Broodmother: ")) continue;
            String next = text.substring("Broodmother: ".length()).strip();
            // The stage clock resets only when the text changes, so time is measured from when
            // this stage was first seen.
            if (!next.equals(stage)) {
                stage = next;
                stageSince = System.currentTimeMillis();
            }
            // Only the first matching line is used; with none, the previous stage is kept.
            return;
        }
    }

    private static List<CombatHud.Line> lines() {
        if (stage.isEmpty()) return List.of();
        Integer left = STAGES_LEFT.get(stage);
        // "Alive!" or a stage name missing from the map is shown without a countdown.
        if (left == null || left == 0) return List.of(CombatHud.Line.of("§4Broodmother: §c" + stage));
        // For "Soon" (3 stages left) seen 50 seconds ago: 180,000 - 50,000 = 130,000 ms; the
        // result never goes below zero.
        long millis = Math.max(0, left * STAGE_MILLIS - (System.currentTimeMillis() - stageSince));
        return List.of(CombatHud.Line.of("§4Broodmother: §e" + stage + " §7(~" + CombatUtils.formatDuration(millis, true) + ")"));
    }
}
