/*
 * Intercepts screen creation from container packets and, on Skyblock, swaps in custom screens for
 * the party finder, the Kuudra party finder, the crafting table and the Spirit Leap menu. It first
 * derives one flag per screen from the config and the title, and returns early when none applies.
 * It then builds the menu itself, and the first matching switch case takes over. A taking case
 * installs the menu as the player's container menu, opens or updates the custom screen, and
 * cancels vanilla. The static isInKuudraPartyFinder flag carries state between packets: "select
 * tier" titles set it, "catacombs" titles clear it, and it decides which party finder handles a
 * page.
 */
package dev.altevo.skyme.mixin.containers;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.containers.crafting.SkyblockCraftingTableScreen;
import dev.altevo.skyme.features.containers.crafting.SkyblockCraftingTableScreenHandler;
import dev.altevo.skyme.features.containers.leap.LeapOverlay;
import dev.altevo.skyme.features.containers.partyfinder.KuudraPartyFinderScreen;
import dev.altevo.skyme.features.containers.partyfinder.PartyFinderScreen;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MenuScreens.ScreenConstructor.class)
public interface MenuScreensConstructorMixin<T extends AbstractContainerMenu> {
    @Inject(method = "fromPacket", at = @At("HEAD"), cancellable = true)
    private void skyme$containers$open(Component component, MenuType<T> menuHandlerType, Minecraft client, int syncId,
                                       CallbackInfo ci) {
        LocalPlayer player = client.player;
        // With no player there is no inventory to build a menu from, so vanilla handles the
        // packet.
        if (player == null) return;
        if (!SkyblockState.skyblockFeaturesActive()) return;

        ContainersConfig containers = SkyMeConfigManager.get().containers;
        // Returns before any title work when all three features are off.
        if (!containers.fancyPartyFinder && !containers.leapOverlay.enableLeapOverlay
                && !containers.fancyCraftingTable) return;

        // The title is trimmed and lowercased so the checks below ignore case. The crafting check
        // is given the raw string instead.
        String title = component.getString().trim().toLowerCase(Locale.ENGLISH);
        boolean partyFinderScreen = containers.fancyPartyFinder
                && (title.startsWith("select tier")
                || title.startsWith("catacombs")
                || PartyFinderScreen.possibleInventoryNames.contains(title));

        boolean leapScreen = SkyblockState.isInDungeon() && containers.leapOverlay.enableLeapOverlay
                && title.contains("Spirit Leap".toLowerCase(Locale.ENGLISH));

        // The Kuudra screen needs custom UI mode and a title not starting with "catacombs". It
        // also needs either a non-aborted Kuudra screen already open, or the Kuudra flag set with
        // a title that isPageTitle accepts.
        boolean kuudraPartyFinderScreen = containers.fancyPartyFinder && SkyMeUi.custom()
                && !title.startsWith("catacombs")
                && (((client.gui.screen() instanceof KuudraPartyFinderScreen kuudraScreen && !kuudraScreen.isAborted())
                || (PartyFinderScreen.isInKuudraPartyFinder && KuudraPartyFinderScreen.isPageTitle(title))));

        boolean craftingScreen = SkyblockCraftingTableScreen.shouldReplace(component.getString());

        // Fast path: nothing to replace for this title.
        if (!partyFinderScreen && !leapScreen && !kuudraPartyFinderScreen && !craftingScreen) {
            return;
        }

        try {
            // The menu is built here so the custom screen can own it. If no case cancels, vanilla
            // goes on and builds its own.
            T abstractContainerMenu = menuHandlerType.create(syncId, player.getInventory());
            // Case order matters. Kuudra is checked first, so a "select tier" title that also
            // qualifies for Kuudra opens that screen rather than only setting the flag in the next
            // case.
            switch (abstractContainerMenu) {
                case ChestMenu genericContainerMenu when kuudraPartyFinderScreen -> {
                    if (title.startsWith("select tier")) {
                        PartyFinderScreen.isInKuudraPartyFinder = true;
                    }

                    client.player.containerMenu = genericContainerMenu;
                    // An open Kuudra screen is reused with the new menu and title, so the view
                    // carries across pages. Otherwise a new screen is opened.
                    switch (client.gui.screen()) {
                        case KuudraPartyFinderScreen kuudraScreen ->
                                kuudraScreen.updateHandler(genericContainerMenu, component);
                        case null, default -> client.gui.setScreen(new KuudraPartyFinderScreen(genericContainerMenu, player.getInventory(), component));
                    }
                    ci.cancel();
                }
                // This sets the Kuudra flag without cancelling. Vanilla still shows this menu, and
                // later pages then take the Kuudra path.
                case ChestMenu genericContainerMenu when containers.fancyPartyFinder && title.startsWith("select tier") -> PartyFinderScreen.isInKuudraPartyFinder = true;
                case ChestMenu genericContainerMenu when containers.fancyPartyFinder && title.startsWith("catacombs") -> {
                    // Catacombs titles switch back to dungeon mode and also leave the vanilla
                    // screen in place.
                    PartyFinderScreen.isInKuudraPartyFinder = false;
                }
                case ChestMenu genericContainerMenu when containers.fancyPartyFinder && PartyFinderScreen.possibleInventoryNames.contains(title) -> {
                    // If the open screen's title contains "group builder" or equals "training
                    // dummy", the method returns without cancelling, so vanilla keeps that flow.
                    if (client.gui.screen() != null) {
                        String text = client.gui.screen().getTitle().getString().toLowerCase(Locale.ENGLISH);
                        if (text.contains("group builder")) return;
                        if (text.equals("training dummy")) return;
                    }
                    // In Kuudra mode, dungeon party finder pages are left to vanilla.
                    if (PartyFinderScreen.isInKuudraPartyFinder) return;

                    client.player.containerMenu = genericContainerMenu;
                    // The same reuse rule applies as for Kuudra: an open party finder screen takes
                    // the new menu, and anything else, including no screen, is replaced.
                    switch (client.gui.screen()) {
                        case PartyFinderScreen partyScreen ->
                                partyScreen.updateHandler(genericContainerMenu, component);
                        case null, default -> client.gui.setScreen(new PartyFinderScreen(genericContainerMenu, player.getInventory(), component));
                    }
                    ci.cancel();
                }
                case ChestMenu genericContainerMenu when craftingScreen -> {
                    // The chest menu is wrapped in a crafting handler. The screen is always titled
                    // "Craft Item", whatever title the server sent.
                    SkyblockCraftingTableScreenHandler container = new SkyblockCraftingTableScreenHandler(genericContainerMenu, player.getInventory());
                    client.player.containerMenu = container;
                    client.gui.setScreen(new SkyblockCraftingTableScreen(container, player.getInventory(), Component.literal("Craft Item")));
                    ci.cancel();
                }
                // Spirit Leap is checked last, so a title that also matches an earlier case is
                // handled there instead.
                case ChestMenu genericContainerMenu when leapScreen -> {
                    client.player.containerMenu = genericContainerMenu;
                    client.gui.setScreen(new LeapOverlay(genericContainerMenu));
                    ci.cancel();
                }
                // Menus that are not chests, and chests with unmatched titles, fall through
                // without cancelling, so vanilla opens its normal screen.
                default -> {
                }
            }
        } catch (Exception e) {
            // In each case the cancel call comes last. A failure before it is logged with the raw
            // title, and vanilla then opens its own screen.
            SkyMe.LOGGER.error("[SkyMe] Failed to open a custom container screen for '{}'", component.getString(), e);
        }
    }
}
