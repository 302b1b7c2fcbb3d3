/*
 * Decides per entity whether to hide an armor stand: on SkyBlock with the setting on, a stand
 * under 10 ticks old whose name equals the localized default armor stand name and whose equipment
 * slots are all empty is hidden.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;

/// Hides freshly spawned armor stands that have the default name and no equipment.
public final class TemporaryArmorStands {
  private TemporaryArmorStands() {}

  static void init() {}

  public static boolean shouldHide(Entity entity) {
    if (!(entity instanceof ArmorStand stand)) {
      return false;
    }
    if (!HanniMisc.onSkyblock() || !HanniMisc.config().hideTemporaryArmorStands) {
      return false;
    }
    return stand.tickCount < 10 && isDefaultValue(stand) && hasNoEquipment(stand);
  }

  static boolean isDefaultValue(ArmorStand stand) {
    // Compares against the client-language translation, so any custom name keeps the stand
    // visible.
    return MiscText.formatted(stand.getName(), true, false)
        .equals(I18n.get("entity.minecraft.armor_stand"));
  }

  private static boolean hasNoEquipment(ArmorStand stand) {
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      if (!stand.getItemBySlot(slot).isEmpty()) {
        return false;
      }
    }
    return true;
  }
}
