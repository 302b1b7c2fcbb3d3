/*
 * Colours entities whose tag name contains "Egg Sac" while you are in the Spider's Den during a
 * Tarantula fight that passes the ownership filter, and returns 0 otherwise.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.dungeons.glow.MobGlow;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/** Outlines the egg sacs a Tarantula Broodfather lays, so they can be broken before they hatch. */
public final class SpiderEggSacHighlighter {
    private SpiderEggSacHighlighter() {
    }

    public static void init() {
    }

    /** The egg sac colour for {@code entity}, or 0. */
    public static int getColor(Entity entity) {
        var config = Slayers.config().skyhanni.spider;
        // Armor stands are skipped so the colour goes on the sac, not on its tag.
        if (!config.highlightEggSacs || !Slayers.isInSpidersDen() || entity instanceof ArmorStand) return 0;
        if (!SlayerManager.isFightingSlayerType(SlayerType.TARANTULA)
                || !SlayerOwnership.showsFight(Slayers.config().alertFilter.tarantulaHighlights)) return 0;
        // The name comes from MobGlow.getArmorStandName for this entity, with formatting codes
        // stripped before the substring test.
        String name = ChatFormatting.stripFormatting(MobGlow.getArmorStandName(entity));
        // A null name never matches, and the mask keeps only the RGB part of the configured
        // colour.
        return name != null && name.contains("Egg Sac") ? config.eggSacHighlightColor & 0xFFFFFF : 0;
    }
}
