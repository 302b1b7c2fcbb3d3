/*
 * Gives an outline colour to the current fight's Tarantula boss while its name tag contains an
 * immunity word, and 0 otherwise.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.core.SlayerType;

import net.minecraft.world.entity.Entity;

/** Outlines the Tarantula Broodfather while it cannot be hurt (its tag shows the immunity). */
public final class SlayerSpiderFeatures {
    private SlayerSpiderFeatures() {
    }

    public static void init() {
    }

    public static int getColor(Entity entity) {
        var config = Slayers.config().skyhanni.spider;
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        // Requires the config option, the entity being this fight's boss, a Tarantula fight and a
        // passing ownership filter.
        if (!config.highlightInvincible || fight == null || fight.boss != entity || fight.slayerType != SlayerType.TARANTULA
                || !SlayerOwnership.showsFight(Slayers.config().alertFilter.tarantulaHighlights)) return 0;
        // The tag is read on every call, so the colour goes as soon as the tag stops showing the
        // word; the mask keeps only RGB.
        return isInvincible(fight.armorStand.getName().getString()) ? config.highlightInvincibleColor & 0xFFFFFF : 0;
    }

    /** Whether a Tarantula boss tag shows the immunity. */
    public static boolean isInvincible(String tag) {
        // Case-sensitive substring checks for either word.
        return tag.contains("IMMUNE") || tag.contains("Invincible");
    }
}
