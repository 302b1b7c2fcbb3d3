/*
 * On each world render pass, when the feature is on and a slayer quest is running, scans the item
 * entities near the player. Each stack is priced at the bazaar instant-sell price, and a label is
 * drawn over the stacks worth at least the configured minimum.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

/**
 * Names the worthwhile drops lying around during a slayer quest: each item on the ground within reach
 * worth at least the configured price gets its name and value drawn above it.
 */
public final class SlayerItemsOnGround {
    private static final double RANGE = 15.0;

    private SlayerItemsOnGround() {
    }

    public static void init() {
        WorldRender.register(SlayerItemsOnGround::render);
    }

    private static void render(WorldRender render) {
        var config = Slayers.config().skyhanni.itemsOnGround;
        Minecraft client = Minecraft.getInstance();
        if (!config.enabled || !Slayers.active() || !SlayerManager.isInSlayerQuest() || client.player == null || client.level == null) return;
        // The box grows 15 blocks on every side of the player's box, so the reach is a cube, not a
        // sphere.
        AABB around = client.player.getBoundingBox().inflate(RANGE);
        for (ItemEntity item : client.level.getEntitiesOfClass(ItemEntity.class, around, ItemEntity::isAlive)) {
            String id = MiscItems.internalName(item.getItem());
            // Items without an internal name can't be priced and get no label.
            if (id == null) continue;
            // The unit price is scaled by stack size: 64 items at 1,000 coins each give 64,000.
            double price = CombatUtils.price(id, CombatConfig.PriceSource.BAZAAR_INSTANT_SELL) * item.getItem().getCount();
            if (price < config.minimumPrice) continue;
            Component text = Component.literal(item.getItem().getHoverName().getString() + " §7(" + CombatUtils.formatCoin(price, false) + "§7)");
            // The label sits 0.8 blocks above the item's position.
            render.submitText(text, item.position().add(0, 0.8, 0), true);
        }
    }
}
