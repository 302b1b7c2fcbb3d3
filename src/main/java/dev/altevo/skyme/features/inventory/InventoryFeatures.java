/*
 * Connects the inventory features to the client once at startup and offers small checks that other
 * code can query. init runs the one-time settings import first and then initializes the individual
 * features. After that it registers the container solvers, hooks screen initialization to attach
 * the accessories widget, and declares which price sources are wanted. The query methods read the
 * current config through config() and the SkyBlock state on each call, so they follow setting
 * changes without any re-registration.
 */
package dev.altevo.skyme.features.inventory;

import dev.altevo.skyme.config.InventoryConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.inventory.accessories.AccessoriesContainerSolver;
import dev.altevo.skyme.features.inventory.accessories.AccessoriesHelperWidget;
import dev.altevo.skyme.features.inventory.accessories.AccessoryBagCheck;
import dev.altevo.skyme.features.inventory.background.ItemBackgroundManager;
import dev.altevo.skyme.features.inventory.bazaar.ReorderHelper;
import dev.altevo.skyme.features.inventory.chestvalue.ChestValue;
import dev.altevo.skyme.features.inventory.menus.NewYearCakeBagHelper;
import dev.altevo.skyme.features.inventory.menus.NewYearCakesHelper;
import dev.altevo.skyme.features.inventory.menus.RaffleRewardHighlight;
import dev.altevo.skyme.features.inventory.menus.RaffleTaskHighlight;
import dev.altevo.skyme.features.inventory.menus.SellableItemsHighlighter;
import dev.altevo.skyme.features.inventory.search.InventorySearch;
import dev.altevo.skyme.features.inventory.skin.PlayerHeadHashCache;
import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.inventory.tooltip.BitsHelper;
import dev.altevo.skyme.features.inventory.tooltip.InvTooltips;
import dev.altevo.skyme.features.inventory.valuebreakdown.ValueBreakdownPopup;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.misc.quiver.QuiverApi;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Wiring for the inventory feature set. */
public final class InventoryFeatures {
    private InventoryFeatures() {
    }

    /**
     * Fetched from the config manager on every call rather than cached, so callers always see the
     * manager's current inventory section.
     */
    public static InventoryConfig config() {
        return SkyMeConfigManager.get().inventory;
    }

    public static boolean onSkyblock() {
        return SkyblockState.skyblockFeaturesActive();
    }

    /**
     * Whether the held item only had its components (lore, cooldowns) updated: same item, count,
     * SkyBlock id and uuid, so the hand's re-equip animation is not played again.
     */
    public static boolean onlyComponentsUpdated(ItemStack held, ItemStack next) {
        // The config flag and SkyBlock state gate everything, and an empty held stack never
        // counts. Ids and uuids are compared with equals, so a stack whose lore changed but whose
        // id and uuid stay the same returns true.
        return config().cancelComponentUpdateAnimation && onSkyblock() && !held.isEmpty()
                && held.is(next.getItem()) && held.getCount() == next.getCount()
                && ItemsItemUtils.getItemId(held).equals(ItemsItemUtils.getItemId(next))
                && ItemsItemUtils.getItemUuid(held).equals(ItemsItemUtils.getItemUuid(next));
    }

    /**
     * The count drawn on the quiver (the hotbar's last slot): the arrows it really holds, shortened
     * (2.8k), in place of the stack size; other stacks keep {@code countText}.
     */
    public static @Nullable String quiverCount(ItemStack stack, @Nullable String countText) {
        // Read once so the null check and the slot lookup below use the same player.
        LocalPlayer player = Minecraft.getInstance().player;
        // Existing countText is kept unchanged, so only stacks without count text get the quiver
        // figure. The stack must be the very object in inventory slot 8, compared by reference,
        // and an amount of zero or less also keeps countText.
        if (countText != null || !config().trueQuiverCount || !onSkyblock() || player == null
                || stack != player.getInventory().getItem(8) || QuiverApi.currentAmount() <= 0) return countText;
        return MiscText.shortFormat(QuiverApi.currentAmount());
    }

    public static boolean hideRecipeBook() {
        return onSkyblock() && config().hideRecipeBook;
    }

    public static void init() {
        // Runs before the feature inits, so any of them that read settings while initializing
        // already see the imported values.
        InventoryImport.runOnce();
        SlotTextManager.init();
        LoadoutKeybinds.init();
        ItemBackgroundManager.init();
        InventorySearch.init();
        ChestValue.init();
        InvTooltips.init();
        ValueBreakdownPopup.initClass();
        AccessoriesHelperWidget.init();

        // loadSkins is handed to PriceService as a callback for the items resource instead of
        // being called here.
        PriceService.onItemsResource(PlayerHeadHashCache::loadSkins);

        ContainerSolverManager.registerSolver(new NewYearCakeBagHelper());
        ContainerSolverManager.registerSolver(NewYearCakesHelper.INSTANCE);
        ContainerSolverManager.registerSolver(ReorderHelper.INSTANCE);
        ContainerSolverManager.registerSolver(BitsHelper.INSTANCE);
        ContainerSolverManager.registerSolver(new RaffleTaskHighlight());
        ContainerSolverManager.registerSolver(new RaffleRewardHighlight());
        ContainerSolverManager.registerSolver(new SellableItemsHighlighter());
        ContainerSolverManager.registerSolver(AccessoriesContainerSolver.INSTANCE);

        // Attaches the accessories helper widget when the accessory bag opens.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Both SkyBlock checks must hold and a profile id must be known. The screen title must
            // fully match the accessory bag pattern. The accessoriesHelper setting is read from
            // the items tooltip config, not from the inventory section.
            if (SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive()
                    && SkyMeConfigManager.get().items.tooltips.accessoriesHelper
                    && !ItemsChatState.profileId().isEmpty()
                    && screen instanceof ContainerScreen chest
                    && AccessoriesContainerSolver.ACCESSORY_BAG_TITLE.matcher(chest.getTitle().getString()).matches()) {
                AccessoriesHelperWidget.attachToScreen(chest);
            }
        });
        AccessoryBagCheck.init();

        // Price sources are only requested while a feature that shows them is enabled.
        PriceService.addDemand(PriceService.Source.BAZAAR, () -> config().chestValue.enabled || config().bitsHelper
                || config().accessoriesHelperWidget || config().accessoryBagCheck);
        // Each lambda reads config() when invoked, so demand follows the current settings; lowest
        // BIN prices are wanted for the same four settings as bazaar prices.
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, () -> config().chestValue.enabled || config().bitsHelper
                || config().accessoriesHelperWidget || config().accessoryBagCheck);
        // Three-day averages and NPC prices are wanted only while chest value is enabled.
        PriceService.addDemand(PriceService.Source.THREE_DAY_AVERAGE, () -> config().chestValue.enabled);
        PriceService.addDemand(PriceService.Source.NPC, () -> config().chestValue.enabled);
    }
}
