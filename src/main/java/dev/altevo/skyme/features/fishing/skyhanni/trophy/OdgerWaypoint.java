/*
 * Every 20 client ticks, checks the inventory's non-equipment slots for an item whose lore
 * mentions TROPHY FISH. It also looks through the rendered entities for one named Odger and stores
 * its position. render, registered with WorldRender, draws a filled waypoint and a label 2.5
 * blocks above that position, but only while a trophy fish was found and active() holds.
 */
package dev.altevo.skyme.features.fishing.skyhanni.trophy;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** While trophy fish are in the inventory on the Crimson Isle, Odger (the trophy fish NPC) gets a waypoint. */
public final class OdgerWaypoint {
    /**
     * The position is kept once found: it is never cleared, so the last seen spot is reused after
     * the entity leaves render range.
     */
    private static @Nullable Vec3 odger = null;
    private static boolean hasTrophyFish = false;
    private static int ticks = 0;
    private static boolean initialized = false;

    private OdgerWaypoint() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(OdgerWaypoint::onTick);
        WorldRender.init();
        WorldRender.register(OdgerWaypoint::render);
    }

    static boolean active() {
        return SkyMeConfigManager.get().shFishingCrimson.odgerLocation && SkyblockState.skyblockFeaturesActive()
                && SkyblockState.mode().equals("crimson_isle");
    }

    private static void onTick(Minecraft client) {
        // The counter advances on every tick, active or not, so the scan runs once per second at
        // the standard 20 ticks per second.
        if (++ticks % 20 != 0) return;
        if (!active() || client.player == null || client.level == null) {
            hasTrophyFish = false;
            return;
        }
        // Reset before each scan, so the waypoint hides on the next scan after the fish leave the
        // inventory.
        hasTrophyFish = false;
        for (ItemStack stack : client.player.getInventory().getNonEquipmentItems()) {
            for (String line : MiscItems.cleanLore(stack)) {
                if (line.contains("TROPHY FISH")) {
                    hasTrophyFish = true;
                    // The break only leaves the lore loop; the remaining stacks are still checked,
                    // which does not change the result.
                    break;
                }
            }
        }
        for (Entity entity : client.level.entitiesForRendering()) {
            // If several entities have the name, the last one in iteration order wins.
            if (entity.getName().getString().equals("Odger")) odger = entity.position();
        }
    }

    private static void render(WorldRender render) {
        if (!hasTrophyFish || odger == null || !active()) return;
        ShRender.drawWaypointFilled(render, odger, 0xFFFFAA00, true, true);
        ShRender.drawDynamicText(render, odger.add(0, 2.5, 0), "§6Odger", 1.5);
    }
}
