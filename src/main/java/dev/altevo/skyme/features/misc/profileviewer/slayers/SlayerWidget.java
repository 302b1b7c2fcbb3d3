/*
 * Two immutable lookup tables give each slayer boss name a 20×20 head texture and an item stack of
 * its common drop. A private helper builds every texture id from the boss's lowercase file stem.
 * The class holds no other state and cannot be instantiated.
 */
package dev.altevo.skyme.features.misc.profileviewer.slayers;

import dev.altevo.skyme.SkyMe;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** How each slayer boss is drawn, keyed by its name ("Zombie", "Spider", ...). */
public final class SlayerWidget {
    /** The boss's head, a 20×20 texture. */
    public static final Map<String, Identifier> HEAD_ICON = Map.of(
            "Zombie", head("zombie"),
            "Spider", head("spider"),
            "Wolf", head("wolf"),
            "Enderman", head("enderman"),
            "Blaze", head("blaze"),
            "Vampire", head("vampire"));
    /** The boss's common drop. */
    public static final Map<String, ItemStack> DROP_ICON = Map.of(
            "Zombie", new ItemStack(Items.ROTTEN_FLESH),
            "Spider", new ItemStack(Items.STRING),
            "Wolf", new ItemStack(Items.MUTTON),
            "Enderman", new ItemStack(Items.FIREWORK_STAR),
            "Blaze", new ItemStack(Items.GUNPOWDER),
            "Vampire", new ItemStack(Items.GLISTERING_MELON_SLICE));

    private SlayerWidget() {
    }

    /**
     * The id comes from SkyMe.id over textures/gui/profile_viewer/slayers/<stem>.png, so
     * head("zombie") points at the zombie.png file in that folder.
     */
    private static Identifier head(String name) {
        return SkyMe.id("textures/gui/profile_viewer/slayers/" + name + ".png");
    }
}
