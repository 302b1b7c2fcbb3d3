// Stand-in for Minecraft's EntityTypes (game not available here): the entity types the mod names.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", 0.5F, 1.975F);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6F, 1.8F);
    public static final EntityType<EnderMan> ENDERMAN = new EntityType<>("enderman", 0.6F, 2.9F);
    public static final EntityType<LivingEntity> BLAZE = new EntityType<>("blaze", 0.6F, 1.8F);

    private EntityTypes() {
    }
}
