/*
 * Decides outline colours for entities in dungeons, checking in a fixed order where the first
 * match wins. The local player never glows; after that come the Livid whose id the solver reports,
 * then players (Shadow Assassins before class colours), then key name stands, then starred mobs.
 * Creating the one instance in init registers it with MobGlow. init also hooks a world-render pass
 * that boxes Shadow Assassins separately from the outline.
 */
package dev.altevo.skyme.features.dungeons.glow;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.livid.LividSolver;
import dev.altevo.skyme.features.dungeons.secrets.DungeonPlayerManager;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * The dungeon outlines: the real Livid (its own colour, else the solver's highlight colour), Shadow Assassins, teammates in their class colour, the wither
 * and blood keys, and starred mobs (a ✯ in the name over their head). Also boxes the Shadow Assassins.
 */
public final class DungeonGlowAdder extends MobGlowAdder {
    private static final int STARRED_COLOUR = 0xFFFF55;

    private DungeonGlowAdder() {
    }

    public static void init() {
        // The instance is held only by MobGlow's adder list, which its constructor joins.
        new DungeonGlowAdder();
        WorldRender.register(DungeonGlowAdder::extractRendering);
    }

    @Override
    public boolean isEnabled() {
        return DungeonsUtil.isInDungeons();
    }

    @Override
    public int computeColour(Entity entity) {
        // 0 means no outline, so the player's own model is never outlined.
        if (entity == Minecraft.getInstance().player) return 0;
        DungeonsExtraConfig config = DungeonsUtil.config();
        Integer livid = LividSolver.getLividId();
        // Compares the unboxed id with the entity id; the id is null until the solver has picked a
        // Livid.
        if (livid != null && livid == entity.getId()) {
            return config.livid.enableLividColorGlow ? LividSolver.lividColour() : LividSolver.getHighlightColor();
        }
        if (entity instanceof Player player) {
            // A Shadow Assassin returns here even when highlighting is off, so it never falls
            // through to a class colour or the starred glow.
            if (isShadowAssassin(player)) return config.shadowAssassin.highlight ? config.shadowAssassin.color : 0;
            // With class glow off, UNKNOWN is forced so the player falls through to the starred
            // check below.
            DungeonClass dungeonClass = config.classBasedPlayerGlow ? DungeonPlayerManager.getClassFromPlayer(player) : DungeonClass.UNKNOWN;
            if (dungeonClass != DungeonClass.UNKNOWN) return dungeonClass.color();
        }
        if (entity instanceof ArmorStand) {
            // With key highlighting off the name is empty, so no key matches. Armour stands always
            // end here, with 0 or a key colour, and never reach the starred check.
            String name = config.highlightDoorKeys ? MobGlow.getArmorStandName(entity) : "";
            return name.contains("Wither Key") ? ChatFormatting.DARK_GRAY.getColor() : name.contains("Blood Key") ? ChatFormatting.RED.getColor() : 0;
        }
        // The starred check asks MobGlow for the name stand above the mob, which is a
        // nearby-entity search on each call. The config flag and the entity type are tested first,
        // so that search is skipped when it isn't needed.
        return config.starredMobGlow && entity instanceof LivingEntity && MobGlow.getArmorStandName(entity).contains("✯") ? STARRED_COLOUR : 0;
    }

    /** Shadow Assassins are player-shaped mobs of that name. */
    static boolean isShadowAssassin(Entity entity) {
        return entity instanceof Player player && player.getGameProfile().name().contains("Shadow Assassin");
    }

    private static void extractRendering(WorldRender render) {
        DungeonsExtraConfig.ShadowAssassin config = DungeonsUtil.config().shadowAssassin;
        Minecraft client = Minecraft.getInstance();
        // Skips the whole scan when boxes are off, outside dungeons, or when no level is loaded.
        if (!config.box || !DungeonsUtil.isInDungeons() || client.level == null) return;
        for (Entity entity : client.level.entitiesForRendering()) {
            // Invisible assassins are boxed only when boxWhileInvisible is set. The box is the
            // entity's current bounding box in the configured colour.
            if (isShadowAssassin(entity) && (config.boxWhileInvisible || !entity.isInvisible())) {
                render.submitOutlinedBox(entity.getBoundingBox(), WorldRender.rgb(config.color), 1.0F, true);
            }
        }
    }
}
