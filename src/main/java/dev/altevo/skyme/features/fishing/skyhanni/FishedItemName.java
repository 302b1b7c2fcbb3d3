/*
 * Labels item entities lying within 3 blocks of the player's bobber (from ShFishingApi) with their
 * name and, above one, their stack size. It is drawn in each world render pass once enabled. Items
 * whose name contains "Bait" are skipped unless showBaits is on.
 */
package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/** Items just fished up (item entities next to the player's bobber) get their name and count drawn over them. */
public final class FishedItemName {
    private static boolean initialized = false;

    private FishedItemName() {
    }

    static ShFishingCrimsonConfig.FishedItemName config() {
        return SkyMeConfigManager.get().shFishingCrimson.fishedItemName;
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Makes sure the world render hook is set up before a callback is registered on it.
        WorldRender.init();
        WorldRender.register(FishedItemName::render);
    }

    private static void render(WorldRender render) {
        var bobber = ShFishingApi.bobber();
        var level = Minecraft.getInstance().level;
        if (!config().enabled || bobber == null || level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            // A squared distance above 9 means more than 3 blocks from the bobber; these are
            // skipped whoever dropped them.
            if (!(entity instanceof ItemEntity item) || entity.position().distanceToSqr(bobber.position()) > 9) continue;
            ItemStack stack = item.getItem();
            String name = stack.getHoverName().getString();
            if (!config().showBaits && name.contains("Bait")) continue;
            // Three raw fish read "§73x §fRaw Fish", while a single item shows only its white
            // name.
            String text = (stack.getCount() > 1 ? "§7" + stack.getCount() + "x " : "") + "§f" + name;
            // Drawn 0.8 blocks above the item entity's position.
            ShRender.drawDynamicText(render, entity.position().add(0, 0.8, 0), text, 1.0);
        }
    }
}
