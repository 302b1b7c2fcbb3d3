package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.slayer.Slayers;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * The per-{@code Entity} outline dispatcher that decides which entities glow during slayer
 * features.
 *
 * <ul>
 *   <li>Gated by the shared {@link Slayers#active()} master switch.</li>
 *   <li>Invisible-entity filter: skip invisible entities <i>unless</i> one of their equipment slots
 *       carries an item.</li>
 *   <li>Three sub-feature branches are checked in order and the first non-zero colour wins.</li>
 * </ul>
 */
public final class SkyHanniSlayerGlowAdder extends MobGlowAdder {

  private SkyHanniSlayerGlowAdder() {}

  /** Constructs the per-entity outline adder. */
  public static void init() {
    new SkyHanniSlayerGlowAdder();
  }

  @Override
  public int computeColour(Entity entity) {
    // Only living entities are filtered. An invisible one with gear still takes part, so its
    // visible armour or held item can glow.
    if (entity instanceof LivingEntity living && living.isInvisible() && !hasVisibleEquipment(living)) {
      return 0;
    }
    // One branch per sub-feature; first non-zero colour wins.
    var color = SpiderEggSacHighlighter.getColor(entity);
    // The order sets priority: egg sacs over spider features over vampire features.
    if (color == 0) color = SlayerSpiderFeatures.getColor(entity);
    if (color == 0) color = VampireSlayerFeatures.getColor(entity);
    // 0 means no glow for this entity.
    if (color != 0) return color;
    return 0;
  }

  /** Whether some armour/hand slot carries a stack. */
  private static boolean hasVisibleEquipment(LivingEntity living) {
    // Covers armour and both hands; the first non-empty stack ends the scan.
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      if (!living.getItemBySlot(slot).isEmpty()) return true;
    }
    return false;
  }

  @Override
  public boolean isEnabled() {
    return Slayers.active();
  }
}
