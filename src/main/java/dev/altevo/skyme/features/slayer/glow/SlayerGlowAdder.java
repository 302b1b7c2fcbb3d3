/*
 * Picks the outline colour for each entity while slayer features are active. computeColour tries
 * three rules in order: blaze attunement, then the current boss fight, then miniboss names, and
 * the first rule that applies decides the result. Every case that matches nothing returns 0.
 * Configured colours have their top byte masked off, so only the RGB part is returned.
 */
package dev.altevo.skyme.features.slayer.glow;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.dungeons.glow.MobGlow;
import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerOwnership;
import dev.altevo.skyme.features.slayer.demonlord.DaggerAlert;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

/** Outlines your slayer boss and the slayer minibosses in the configured colour, and blaze slayer mobs in their attunement's colour. */
public final class SlayerGlowAdder extends MobGlowAdder {
    /** Names of the minibosses a slayer quest spawns. */
    public static final List<String> MINIBOSSES = List.of(
            "Revenant Sycophant", "Revenant Champion", "Deformed Revenant", "Atoned Champion", "Atoned Revenant",
            "Tarantula Vermin", "Tarantula Beast", "Mutant Tarantula",
            "Pack Enforcer", "Sven Follower", "Sven Alpha",
            "Voidling Devotee", "Voidling Radical", "Voidcrazed Maniac",
            "Flare Demon", "Kindleheart Demon", "Burningsoul Demon");

    private SlayerGlowAdder() {
    }

    public static void init() {
        new SlayerGlowAdder();
    }

    @Override
    public boolean isEnabled() {
        return Slayers.active();
    }

    @Override
    public int computeColour(Entity entity) {
        // Armor stands carry the name tags that the miniboss rule reads; excluding them keeps the
        // tag itself from being outlined.
        if (!(entity instanceof LivingEntity) || entity instanceof ArmorStand) return 0;
        // Attunement colouring runs before the boss check, so in the Crimson Isle a boss with an
        // attunement shows the attunement colour rather than the highlight colour.
        if (Slayers.config().blazeSlayer.attunementHighlights && Slayers.isInCrimson()) {
            DaggerAlert.Attunement attunement = DaggerAlert.attunementOf((LivingEntity) entity);
            if (attunement != null && SlayerOwnership.showsBoss(Slayers.config().alertFilter.attunementHighlights, entity)) return attunement.color.getColor();
        }
        // The mask drops the alpha byte: a configured 0x80FF0000 becomes 0xFF0000.
        int colour = Slayers.config().highlightColor & 0xFFFFFF;
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        // Once the entity is this fight's boss the method returns here either way, so a boss is
        // never tested against the miniboss names.
        if (fight != null && fight.boss == entity) {
            return Slayers.config().highlightBosses == SlayerConfig.HighlightSlayerEntities.GLOW
                    && SlayerOwnership.showsFight(Slayers.config().alertFilter.bossHighlight) ? colour : 0;
        }
        if (Slayers.config().highlightMinis != SlayerConfig.HighlightSlayerEntities.GLOW || !SlayerManager.isInSlayerQuest()) return 0;
        // Names are matched as substrings of the stripped tag text, so symbols, levels or health
        // around the name don't stop a match.
        String name = ChatFormatting.stripFormatting(MobGlow.getArmorStandName(entity));
        if (name == null || name.isEmpty()) return 0;
        for (String miniboss : MINIBOSSES) {
            if (name.contains(miniboss)) return colour;
        }
        return 0;
    }
}
