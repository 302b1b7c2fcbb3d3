package dev.altevo.skyme.features.dungeons.f7;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeon.DungeonState;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.Waypoint;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * In the floor-7 boss, marks each terminal that is still to be done (the "Inactive Terminal" name over
 * it) in the configured waypoint style.
 */
public final class GoldorWaypoints {
    private static final float[] COLOUR = WorldRender.rgb(0xFF5555);

    private GoldorWaypoints() {
    }

    public static void init() {
        WorldRender.register(GoldorWaypoints::extractRendering);
    }

    private static void extractRendering(WorldRender render) {
        DungeonsExtraConfig.Goldor config = DungeonsUtil.config().goldor;
        Minecraft client = Minecraft.getInstance();
        if (!config.enableGoldorWaypoints || !DungeonsUtil.isInDungeons() || !DungeonState.isInBoss() || DungeonState.floor() != 7
                || client.level == null) return;
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity instanceof ArmorStand && entity.getCustomName() != null
                    && "Inactive Terminal".equals(ChatFormatting.stripFormatting(entity.getCustomName().getString()))) {
                new Waypoint(entity.blockPosition(), Component.literal("Terminal"), true, () -> config.waypointType,
                        COLOUR, 0.5F, 2.0F, true, false).extractRendering(render);
            }
        }
    }
}
