// Stand-in for the game's CreativeModeTabs (game not available here): the creative tabs registered in BuiltInRegistries.CREATIVE_MODE_TAB.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private CreativeModeTabs() {
    }

    public static List<CreativeModeTab> tabs() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tabs::add);
        return tabs;
    }

    /** The tabs' contents are fixed here, so there is never anything to rebuild. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider lookup) {
        return false;
    }
}
