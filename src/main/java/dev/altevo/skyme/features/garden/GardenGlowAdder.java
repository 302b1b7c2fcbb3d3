/*
 * Subclass of MobGlowAdder that colours pest armour stands red while the pest highlighter is on in
 * the Garden. init constructs one instance behind a guard and keeps no reference to it.
 */
package dev.altevo.skyme.features.garden;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;

/**
 * Garden pests: a pest is an invisible armour stand wearing a player head; pests glow red in the
 * Garden when the pest highlighter is on.
 */
public final class GardenGlowAdder extends MobGlowAdder {
    static final int PEST_COLOUR = 0xFF5555;
    private static boolean initialized = false;

    private GardenGlowAdder() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        new GardenGlowAdder();
    }

    public static boolean isPestHead(ArmorStand stand) {
        // Both checks must hold: the stand is invisible, and its head slot holds a player head.
        return stand.isInvisible() && stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.PLAYER_HEAD);
    }

    @Override
    public int computeColour(Entity entity) {
        // Returns 0 for every entity that is not a pest armour stand.
        return entity instanceof ArmorStand stand && isPestHead(stand) ? PEST_COLOUR : 0;
    }

    @Override
    public boolean isEnabled() {
        return GardenFeatures.config().pestHighlighter.enabled && GardenFeatures.isInGarden();
    }
}
