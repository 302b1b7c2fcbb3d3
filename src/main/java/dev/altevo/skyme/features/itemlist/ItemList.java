package dev.altevo.skyme.features.itemlist;

import dev.altevo.skyme.config.ItemListConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.containers.museum.MuseumManager;
import dev.altevo.skyme.features.itemlist.npc.ItemListNpcs;
import dev.altevo.skyme.features.itemlist.ui.ItemListScreens;
import dev.altevo.skyme.features.items.dungeonprofit.DungeonProfitOverlay;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Wires the item-list feature to the inventory/container screens and owns the feature's
 * unobtrusive placement: it keeps the panel out of the dungeon-profit panel and the
 * portable-museum overlay.
 */
public final class ItemList {

    private ItemList() {
    }

    /** Wires the item-list panel + page buttons onto the player inventory and container screens. */
    public static void init() {
        // One-time migration: add the NPC filter to the custom filters (before PET if present).
        ItemListConfig.MainList mainList = SkyMeConfigManager.get().itemList.mainList;
        // The flag makes this run once; later removal of NPC by the user is kept.
        if (!mainList.npcsInCustomFilter) {
            mainList.npcsInCustomFilter = true;

            if (!mainList.customFilters.contains(ItemListCategoryFilter.NPC)) {
                int petIndex = mainList.customFilters.indexOf(ItemListCategoryFilter.PET);
                // Inserts before PET when it is present, otherwise appends.
                mainList.customFilters.add(petIndex >= 0 ? petIndex : mainList.customFilters.size(), ItemListCategoryFilter.NPC);
            }

            SkyMeConfigManager.save();
        }

        ItemListScreens.init();

        // A dungeon-profit panel anchored on this side would tuck under the list — exclude it.
        ItemListScreens.registerExclusion(screen -> {
            var dp = DungeonProfitOverlay.panelArea(screen);

            return dp != null ? List.of(dp) : List.of();
        });

        // A portable-museum btn on this side would tuck under the list — exclude it.
        ItemListScreens.registerExclusion(screen -> {
            List<ScreenRectangle> exclusions = new ArrayList<>();

            for (var widget : Screens.getWidgets(screen)) {
                // Only visible museum widgets count, so a hidden one frees its space.
                if (widget instanceof MuseumManager mm && mm.visible) {
                    exclusions.add(mm.getRectangle());
                }
            }

            return exclusions;
        });

        ItemListNpcs.init();

        // Price fetches are only demanded while the feature is enabled; the supplier reads the config live.
        PriceService.addDemand(PriceService.Source.BAZAAR, () -> SkyMeConfigManager.get().itemList.general.enabled);
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, () -> SkyMeConfigManager.get().itemList.general.enabled);
        PriceService.addDemand(PriceService.Source.NPC, () -> SkyMeConfigManager.get().itemList.general.enabled);
    }
}
