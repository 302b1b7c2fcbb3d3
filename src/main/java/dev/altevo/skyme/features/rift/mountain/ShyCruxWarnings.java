/*
 * Adds a warning title each tick while, in the Rift, an entity whose name contains "Shy" is less
 * than 8 blocks from the player. titleShown records whether this tick added the title.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Shy crux: while one is within 8 blocks a "Look away!" title warns the player. */
final class ShyCruxWarnings {
    private static final Title TITLE = new Title(Component.literal("§c§lLook away from the Shy!"));
    private static boolean titleShown = false;

    private ShyCruxWarnings() {
    }

    static void onTick() {
        // Reset first so the flag is false on every early return below.
        titleShown = false;
        Minecraft mc = Minecraft.getInstance();
        if (!RiftMountain.config().wyldWoods.shyWarning || !RiftApi.inRift() || mc.level == null) return;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity.getName().getString().contains("Shy") && RiftMountain.distanceToPlayer(entity.position()) < 8) {
                TitleContainer.addTitle(TITLE, 2);
                titleShown = true;
                // One title per tick is enough, so the scan stops at the first close match.
                return;
            }
        }
    }

    static boolean titleShownForTesting() {
        return titleShown;
    }
}
