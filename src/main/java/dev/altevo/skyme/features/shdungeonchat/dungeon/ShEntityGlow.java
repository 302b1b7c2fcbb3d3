package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.util.SkyblockState;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-entity glow with a whole-entity colour override, built as a shared system so any feature
 * can make an entity glow its own colour (set a color + condition, like SkyHanni's
 * GlowingEntities). Implements SkyMe's {@link MobGlowAdder} contract.
 */
public final class ShEntityGlow extends MobGlowAdder {
    private record Glow(int rgb, BooleanSupplier condition) {
    }

    /**
     * Keyed by entity id; one override per entity, and a later call replaces the earlier one.
     */
    private static final Int2ObjectOpenHashMap<Glow> GLOW = new Int2ObjectOpenHashMap<>();
    private static boolean initialized = false;

    private ShEntityGlow() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The single instance is created here and not stored in a field.
        new ShEntityGlow();
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, world) -> GLOW.clear());
        // An unloading entity drops its override, so entries for departed ids do not pile up.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> GLOW.remove(entity.getId()));
    }

    /** Start glowing an entity in a colour while the condition holds (SkyHanni {@code setEntityColor}). */
    public static void setEntityColor(LivingEntity entity, int rgb, BooleanSupplier condition) {
        // A zero colour is ignored and leaves any existing override in place. A value like
        // 0xFF000000 gets past this check but masks to black in computeColour.
        if (rgb == 0) {
            return;
        }
        GLOW.put(entity.getId(), new Glow(rgb, condition));
    }

    public static void removeEntityColor(LivingEntity entity) {
        GLOW.remove(entity.getId());
    }

    @Override
    public boolean isEnabled() {
        // Reports disabled while no entity has an override.
        return SkyblockState.skyblockFeaturesActive() && !GLOW.isEmpty();
    }

    @Override
    public int computeColour(Entity entity) {
        Glow glow = GLOW.get(entity.getId());
        if (glow == null) {
            return 0;
        }
        // Invisible entities only glow while wearing equipment.
        if (entity instanceof LivingEntity living
                && living.isInvisible() && !ShDungeonMobs.hasAnyEquipment(living)) {
            return 0;
        }
        // The condition is evaluated on every call, after the cheaper lookup and invisibility
        // checks.
        if (!glow.condition().getAsBoolean()) {
            return 0;
        }
        // 0 means "no glow", so an exactly-black colour is nudged to a near-black that is never 0.
        int color = glow.rgb() & 0xFFFFFF;
        // Example: 0x000000 or 0xFF000000 returns 0x010101, while 0xAB123456 returns 0x123456.
        return color != 0 ? color : 0x010101;
    }

    /** Test hook: the colour the active override gives an entity (0 = none). */
    public static int colorForTesting(Entity entity) {
        Glow glow = GLOW.get(entity.getId());
        if (glow == null || !glow.condition().getAsBoolean()) {
            return 0;
        }
        if (entity instanceof LivingEntity living
                && living.isInvisible() && !ShDungeonMobs.hasAnyEquipment(living)) {
            return 0;
        }
        // Unlike computeColour, black is not nudged here, so a black override reads as 0.
        return glow.rgb() & 0xFFFFFF;
    }
}
