package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.rift.RiftApi;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/// Glow adder for entities in the Rift. Per-entity colour classification is delegated to
/// `VampireExtras`; this adder is only enabled while `RiftApi.inRift()`.
///
/// Skip cases:
///
/// - Invisible LivingEntity wearing nothing (eg invisible armour stand) — `computeColour`
///   returns 0 before asking `VampireExtras`.
public final class VampireExtrasGlowAdder extends MobGlowAdder {
    private static boolean initialized = false;

    private VampireExtrasGlowAdder() {}

    static void init() {
        // Guards the constructor so that it runs at most once, however often init is called.
        if (initialized) return;
        initialized = true;
        new VampireExtrasGlowAdder();
    }

    @Override
    public int computeColour(Entity entity) {
        // Only living entities get the invisibility check; all other entities go straight to
        // VampireExtras.
        if (entity instanceof LivingEntity living && living.isInvisible() && !hasVisibleEquipment(living)) {
            return 0;
        }
        int color = VampireExtras.getColor(entity);
        return color != 0 ? color : 0;
    }

    private static boolean hasVisibleEquipment(LivingEntity entity) {
        // Any non-empty slot counts as visible, including main hand and off hand.
        for (var slot : EquipmentSlot.values()) {
            if (!entity.getItemBySlot(slot).isEmpty()) return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled() {
        return RiftApi.inRift();
    }
}
