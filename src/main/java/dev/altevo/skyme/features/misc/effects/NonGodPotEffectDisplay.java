/*
 * Renders the running non-god effects as a HUD and warns when one is nearly over. init starts
 * EffectsApi and registers a CombatHud whose line supplier reads EffectsApi.active() each time it
 * is asked. It also hooks a client tick that passes the same map to checkExpiring every 20 ticks.
 * WARNED is shared across those checks, so each effect warns once per run until its time climbs
 * back above the threshold or it leaves the map.
 */
package dev.altevo.skyme.features.misc.effects;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;

/**
 * The "active non-god pot effects" HUD: one line per running effect from {@link EffectsApi}, the
 * shortest first, and a warning when one is about to run out.
 */
public final class NonGodPotEffectDisplay {
    public static final String HUD_ID = "misc_non_god_pot_effects";

    /** Effects already warned about in their current run. */
    private static final Set<NonGodPotEffect> WARNED = EnumSet.noneOf(NonGodPotEffect.class);
    /**
     * Counts client ticks so the expiry check runs on every 20th one.
     */
    private static int ticks = 0;

    private NonGodPotEffectDisplay() {}

    static EffectsConfig.NonGodPot config() {
        return SkyMeConfigManager.get().misc.effects.nonGodPot;
    }

    public static void init() {
        EffectsApi.init();
        new CombatHud(HUD_ID, "skyme.effects.nonGodPot.hud", NonGodPotEffectDisplay::lines,
                NonGodPotEffectDisplay::preview, () -> config().displayEnabled,
                () -> SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock(),
                false, true, 1.0f, 2, 60);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Because of the pre-increment, the first check happens on the 20th tick, not the
            // first.
            if (++ticks % 20 == 0) checkExpiring(EffectsApi.active());
        });
    }

    static List<CombatHud.Line> lines() {
        List<Map.Entry<NonGodPotEffect, Long>> entries = new ArrayList<>(EffectsApi.active().entrySet());
        // Mixins are dropped unless showMixins is set, and this happens before the empty check, so
        // a list of only hidden mixins shows no HUD at all.
        entries.removeIf(entry -> entry.getKey().isMixin && !config().showMixins);
        if (entries.isEmpty()) return List.of();
        // Sorted by value ascending, so the effect with the least time left gets the top line
        // after the header.
        entries.sort(Map.Entry.comparingByValue());
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§e§lEffects"));
        for (var entry : entries) {
            lines.add(CombatHud.Line.of(entry.getKey().displayName + " §f" + BuffStatusOverlay.format(entry.getValue())));
        }
        return lines;
    }

    private static List<CombatHud.Line> preview() {
        return List.of(CombatHud.Line.of("§e§lEffects"),
                CombatHud.Line.of("§2Mushed Glowy Tonic I §f45m 12s"),
                CombatHud.Line.of("§aSmoldering Polarization I §f58m 3s"));
    }

    /** Warns once per run when an effect has less than the configured time left. */
    static void checkExpiring(Map<NonGodPotEffect, Long> active) {
        // Effects no longer active are dropped first, so an effect that ends and later starts
        // again can warn anew.
        WARNED.retainAll(active.keySet());
        if (!config().expireWarning || !SkyblockState.isOnSkyblock()) return;
        // expireWarnTime is in seconds; 300 gives a 300,000 ms threshold.
        long threshold = config().expireWarnTime * 1000L;
        for (var entry : active.entrySet()) {
            NonGodPotEffect effect = entry.getKey();
            if (effect.isMixin && !config().showMixins) continue;
            // Above the threshold the effect is unmarked, so a renewal that pushes its time back
            // up re-arms the warning.
            if (entry.getValue() > threshold) {
                WARNED.remove(effect);
                continue;
            }
            // add returns false when the effect was already warned in this run, which keeps the
            // title from repeating every second.
            if (!WARNED.add(effect)) continue;
            Title title = new Title(Component.literal(effect.displayName + " §cis running out!"));
            if (config().expireSound) {
                // With sound on, the title is handed to SkyMeSounds.play as a callback along with
                // the expire sound. Otherwise only the title shows, for 60 ticks.
                SkyMeSounds.play(SkyMeSound.NON_GOD_POT_EXPIRE, () -> TitleContainer.addTitleAndPlaySound(title, 60, 1f));
            } else {
                TitleContainer.addTitle(title, 60);
            }
        }
    }
}
