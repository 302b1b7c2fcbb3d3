package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Hides {@code Arachne's Brood} nametags in the Spider's Den.
 */
public final class ArachneMinisNametagHider {

    private ArachneMinisNametagHider() {
    }

    /** True if {@code entity} is an Arachne's Brood name-label that should be hidden here. */
    public static boolean shouldHide(Entity entity) {
        // Pattern binding needs the ArmorStand test first; the cheaper area and setting checks
        // then skip formatting names outside the Spider's Den.
        if (!(entity instanceof ArmorStand stand)) return false;
        if (!CombatUtils.inSpidersDen()) return false;
        if (!Combat.config().mobs.hideNameTagArachneMinis) return false;
        if (!stand.hasCustomName()) return false;
        // Matches the formatted name, so the text must appear with the red colour code before it
        // and a reset right after.
        return MiscText.formatted(stand.getName(), true, false).contains("\u00A7cArachne's Brood\u00A7r");
    }
}
