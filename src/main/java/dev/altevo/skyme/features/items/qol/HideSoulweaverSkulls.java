/*
 * Decides whether an entity is drawn. It hides invisible armor stands whose head item carries one
 * exact skull texture, but only in a dungeon, with SkyBlock features active and the
 * hideSoulweaverSkulls option on. Every other case returns the caller's originalRender decision
 * unchanged.
 */
package dev.altevo.skyme.features.items.qol;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;

public final class HideSoulweaverSkulls {
    public static final String SOULWEAVER_HAUNTED_SKULL =
        "eyJ0aW1lc3RhbXAiOjE1NTk1ODAzNjI1NTMsInByb2ZpbGVJZCI6ImU3NmYwZDlhZjc4MjQyYzM5NDY2ZDY3MjE3MzBmNDUzIiwicHJvZmlsZU5hbWUiOiJLbGxscmFoIiwic2lnbmF0dXJlUmVxdWlyZWQiOnRydWUsInRleHR1cmVzIjp7IlNLSU4iOnsidXJsIjoiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS8yZjI0ZWQ2ODc1MzA0ZmE0YTFmMGM3ODViMmNiNmE2YTcyNTYzZTlmM2UyNGVhNTVlMTgxNzg0NTIxMTlhYTY2In19fQ==";

    private HideSoulweaverSkulls() {
    }

    /**
     * @param originalRender The render decision used when the entity is not a hidden skull
     */
    public static boolean shouldRender(Entity entity, boolean originalRender) {
        // Failing any of these gates leaves rendering exactly as the caller decided.
        if (!SkyblockState.skyblockFeaturesActive()) return originalRender;
        if (!SkyblockState.isInDungeon()) return originalRender;

        if (!SkyMeConfigManager.get().items.qol.hideSoulweaverSkulls)
            return originalRender;

        // Only an invisible armor stand wearing a head item passes; armorStand is bound by the
        // instanceof test and used below.
        if (
                !(entity instanceof ArmorStand armorStand)
                        || !(entity.isInvisible() && armorStand.hasItemInSlot(EquipmentSlot.HEAD))
        ) {
            return originalRender;
        }

        ItemStack helmet = armorStand.getItemBySlot(EquipmentSlot.HEAD);
        // A texture equal to the constant returns false and hides the stand. Any other texture
        // returns true, not originalRender.
        return !ItemsItemUtils.getHeadTexture(helmet).equals(SOULWEAVER_HAUNTED_SKULL);
    }
}
