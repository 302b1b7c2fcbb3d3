/*
 * Supplies the mob-glow hook for Kuudra runs: glow is active only while inside Kuudra, and the
 * colour is chosen per entity below.
 */
package dev.altevo.skyme.features.kuudra.glow;

import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.kuudra.core.KuudraUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;

public class KuudraGlowAdder extends MobGlowAdder {
  private static final KuudraGlowAdder INSTANCE = new KuudraGlowAdder();
  private static final int KUUDRA_COLOUR = 0x00F7510F;


  public static void init() {
  }

  @Override
  public boolean isEnabled() {
    return KuudraUtil.isInKuudra();
  }


  @Override
  public int computeColour(Entity entity) {
    // All three tests must pass: a magma cube, the kuudraGlow option on, and a size of exactly 30.
    // Any other entity gets 0.
    return entity instanceof MagmaCube magmaCube && KuudraUtil.config().kuudraGlow && magmaCube.getSize() == 30 ? KUUDRA_COLOUR : 0;
  }
}
