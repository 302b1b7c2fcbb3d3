/*
 * Hooks the recipe, pinned-materials, bazaar and auction helpers into client events and routes
 * screen ticks, overlay draws, clicks, keys, chat lines and tooltips to them while Skyblock
 * features are active. init registers the price demands and the global listeners once, and its
 * after-init screen hook attaches per-screen tick, removal, key, overlay and click listeners to
 * container and chat screens. Each tick feeds the open menu to the panels, and each overlay draw
 * builds one ScreenLayout that the craft materials list and every panel share. Clicks are then
 * tested against those same panels before the menu sees them, and failures are caught into fail so
 * one broken helper leaves the others running.
 */
package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.shinventory.ShInventory;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class MaterialsFeatures {
    /**
     * HUD element id of sh-inventory's craft materials list, whose on-screen bounds
     * takeCraftMaterialsList reserves in the layout.
     */
    private static final String CRAFT_MATERIALS_HUD = "shinv_craft_materials";
    /**
     * Slot of a recipe menu that must hold an item named "Supercraft" before the craft materials
     * list's area is reserved.
     */
    private static final int SUPERCRAFT_SLOT = 32;
    /** Latched on the first error so a failure is logged a single time. */
    private static boolean failed;

    private MaterialsFeatures() {
    }

    /**
     * Each call registers another full set of listeners and price demands, so calling it twice
     * would run every hook twice; the sub-feature inits run before any listener can reach them.
     */
    public static void init() {
        RecipePanel.init();
        RepoRecipes.init();
        PinnedMaterials.init();
        BuyNextHotkey.init();
        RecentBazaarItems.init();
        BookRecipeFinder.init();

        // The supplier is a lambda evaluated each time PriceService calls it, so turning a price
        // option or Skyblock state on or off changes demand without registering again.
        PriceService.addDemand(PriceService.Source.BAZAAR, () -> active() && needsPrices());
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, () -> active() && needsPrices());
        PriceService.addDemand(PriceService.Source.THREE_DAY_AVERAGE, () -> active() && needsPrices());

        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Sign screens are handled before the container/chat filter below, so the bazaar
            // amount copy sees them even though they get no other hook.
            if (screen instanceof AbstractSignEditScreen) {
                safe(BazaarAmountCopy::onSignOpened);
            }
            // Chat screens pass this filter too, but only get the overlay and click listeners;
            // tick, removal and key listeners are for containers only.
            if (!(screen instanceof AbstractContainerScreen<?>) && !(screen instanceof ChatScreen)) {
                return;
            }
            if (screen instanceof AbstractContainerScreen<?> container) {
                // Panel content from the previous menu is cleared on open, so a newly opened menu
                // never shows stale rows before its first tick.
                safe(() -> {
                    RecipePanel.clear();
                    RecentBazaarItems.PANEL.setContent(null);
                    BookRecipeFinder.onOpen(container);
                });
                // afterTick and remove are per-screen events, so these listeners belong only to
                // this screen instance.
                ScreenEvents.afterTick(screen).register(tracked -> safe(() -> tick(container)));
                ScreenEvents.remove(screen).register(removed -> safe(() -> {
                    RecipePanel.clear();
                    RecentBazaarItems.PANEL.setContent(null);
                    BookRecipeFinder.PANEL.setContent(null);
                }));
                // Returning false consumes the key so the menu does not also act on it; a focused
                // EditBox is exempt so the bound key can still be typed.
                ScreenKeyboardEvents.allowKeyPress(screen).register((widget, keyInput) -> {
                    if (active() && !(widget.getFocused() instanceof EditBox) && BuyNextHotkey.matches(keyInput)) {
                        safe(BuyNextHotkey::press);
                        return false;
                    }
                    return true;
                });
            }
            ScreenOverlays.register(screen, (st, graphics, mouseX, mouseY, deltaTicks) ->
                safe(() -> extract(st, graphics, mouseX, mouseY)));
            // allowMouseClick lets the click through on true, so click's "handled" result is
            // inverted; on an exception the click is let through.
            ScreenMouseEvents.allowMouseClick(screen).register((widget, click) -> {
                try {
                    return !click(widget, click);
                } catch (RuntimeException exception) {
                    fail(exception);
                    return true; // Contained to this panel: the click still reaches the menu.
                }
            });
        });

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are skipped; stripFormatting can return null, hence
            // the check below.
            if (overlay || !active()) return;
            String plain = ChatFormatting.stripFormatting(message.getString());
            if (plain != null) {
                safe(() -> PinnedMaterials.onChat(plain.trim()));
            }
        });

        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (!active()) return;
            safe(() -> {
                InstaFillWarning.addLines(stack, lines);
                ManageAuctionsTint.addLines(stack, lines);
            });
        });
    }

    static AuctionBazaarConfig.Materials config() {
        return SkyMeConfigManager.get().auctionBazaar.materials;
    }

    /** Everything here is Skyblock-only: with Skyblock features inactive every hook stays inert. */
    static boolean active() {
        return SkyblockState.skyblockFeaturesActive();
    }

    /**
     * With all four options off, the three price demands stay false even on Skyblock.
     */
    private static boolean needsPrices() {
        var cfg = config();
        return cfg.recipePanel || cfg.pinnedList || cfg.recentBazaar || cfg.manageAuctionsTint;
    }

    private static void tick(AbstractContainerScreen<?> screen) {
        // If Skyblock features turn off while a menu stays open, the panels are emptied every tick
        // so nothing stale remains on screen.
        if (!active()) {
            RecipePanel.clear();
            RecentBazaarItems.PANEL.setContent(null);
            BookRecipeFinder.PANEL.setContent(null);
            return;
        }
        RecipePanel.tick(screen.getMenu());
        RecentBazaarItems.tick(screen);
        BookRecipeFinder.tick(screen);
        BazaarAmountCopy.onMenuTick(screen);
    }

    private static void extract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!active()) {
            PinnedMaterials.clearPlaced();
            return;
        }
        // A fresh layout each frame; the craft list's bounds are taken first so every panel drawn
        // after it sees that area as occupied.
        ScreenLayout layout = new ScreenLayout(screen);
        if (screen instanceof AbstractContainerScreen<?> container) {
            takeCraftMaterialsList(layout, container);
        }
        if (screen instanceof AbstractContainerScreen<?>) {
            RecipePanel.PANEL.extract(graphics, layout, mouseX, mouseY);
            BookRecipeFinder.PANEL.extract(graphics, layout, mouseX, mouseY);
            RecentBazaarItems.PANEL.extract(graphics, layout, mouseX, mouseY);
        }
        // Drawn on every hooked screen, chat included; shopping tells it whether the current
        // screen is a place to buy.
        PinnedMaterials.extractOverScreen(graphics, layout, shopping(screen), mouseX, mouseY);
        // Called after every panel has drawn, so one panel's tooltip is flushed once per frame.
        ListPanel.flushTooltip(graphics);
    }

    /** Shopping screens: the chat, a bazaar menu, the auction house and the purchase confirmation. */
    private static boolean shopping(Screen screen) {
        if (screen instanceof ChatScreen) return true;
        if (screen instanceof AbstractContainerScreen<?> container) {
            // Title is cleaned before matching: any title containing "Auction" counts, while the
            // confirmation must equal "Confirm Purchase" exactly.
            String title = Material.clean(container.getTitle().getString());
            return RecentBazaarItems.isBazaarMenu(container)
                || title.contains("Auction")
                || title.equals("Confirm Purchase");
        }
        return false;
    }

    private static void takeCraftMaterialsList(ScreenLayout layout, AbstractContainerScreen<?> screen) {
        AbstractContainerMenu menu = screen.getMenu();
        // Needs both the sh-inventory option and a recipe menu; then slot 32 must hold
        // "Supercraft".
        if (!ShInventory.config().bazaar.craftMaterialsFromBazaar || !RecipeMenu.isRecipeMenu(menu)) {
            return;
        }
        ItemStack supercraft = menu.getSlot(SUPERCRAFT_SLOT).getItem();
        if (!Material.clean(supercraft.getHoverName().getString()).equals("Supercraft")) {
            return;
        }
        // Keep our panels off sh-inventory's craft materials list, wherever it is placed.
        for (HudElement element : HudManager.elements()) {
            // Elements the player hid are skipped, so their area stays free for the panels.
            if (!element.id.equals(CRAFT_MATERIALS_HUD) || HudManager.hiddenByPlayer(element)) continue;
            HudManager.Bounds bounds = HudManager.bounds(element, false);
            layout.take(bounds.x(), bounds.y(), bounds.width(), bounds.height());
        }
    }

    private static boolean click(Screen screen, MouseButtonEvent click) {
        // Returns true when the click was consumed by one of our panels or the hotkey.
        if (!active()) return false;
        double mouseX = click.x();
        double mouseY = click.y();

        // Pinned materials claim their own clicks first.
        if (PinnedMaterials.click(mouseX, mouseY, click.button())) {
            return true;
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            // Our panels sit over the menu: a click on one must never also land on the menu.
            ListPanel.Hit recipeHit = RecipePanel.PANEL.hitAt(mouseX, mouseY);
            // The recipe panel takes left and right clicks; a hit whose target is not a Material
            // is still swallowed.
            if (recipeHit != null && (click.button() == 0 || click.button() == 1)) {
                if (recipeHit.target() instanceof Material material) {
                    RecipePanel.onClick(material);
                }
                return true;
            }
            // The book finder and the recent-bazaar panel react to left click only; other buttons
            // over them fall through to the hotkey check and the menu.
            if (BookRecipeFinder.PANEL.hitAt(mouseX, mouseY) != null && click.button() == 0) {
                BookRecipeFinder.onClick();
                return true;
            }
            ListPanel.Hit bazaarHit = RecentBazaarItems.PANEL.hitAt(mouseX, mouseY);
            if (bazaarHit != null && click.button() == 0) {
                if (bazaarHit.target() instanceof RecentBazaarItems.Entry entry) {
                    RecentBazaarItems.onClick(entry);
                }
                return true;
            }
            // A mouse button bound to the hotkey is checked after the panels, so it fires only
            // when the pointer is off them.
            if (BuyNextHotkey.matchesMouse(click)) {
                BuyNextHotkey.press();
                return true;
            }
            // Clicks that pass through to the menu are reported to the bazaar amount copy.
            BazaarAmountCopy.onMenuClick(
                container,
                ((InvContainerScreenAccessor) container).skyme$inventory$getHoveredSlot()
            );
        }
        return false;
    }

    // ------------------------------------------------------------------ slot overlays

    /** Slot highlights, drawn once the container background has been drawn. */
    public static void onBackgroundDrawn(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        // Draws nothing while inactive; each highlighter runs under one safe, so a throw in the
        // first skips the other two for that frame.
        if (!active()) return;
        safe(() -> {
            BookRecipeFinder.highlight(graphics, screen);
            InstaFillWarning.highlight(graphics, screen);
            ManageAuctionsTint.highlight(graphics, screen);
        });
    }

    static void highlight(GuiGraphicsExtractor graphics, @Nullable Slot slot, int rgb) {
        // A null slot draws nothing; the highlight covers the 16×16 item square.
        if (slot == null) return;
        if (SkyMeUi.custom()) {
            SkyMeUi.slotHighlight(graphics, slot.x, slot.y, 16, rgb);
        } else {
            // & binds tighter than |, so the rgb's color bits are kept and alpha forced to 0xB0:
            // 0xFF55FF55 becomes 0xB055FF55.
            graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, rgb & 0x00FFFFFF | 0xB0000000);
        }
    }

    /** Contains any single line's failure: log once, then keep every other line running. */
    private static void safe(Runnable line) {
        try {
            line.run();
        } catch (RuntimeException exception) {
            fail(exception);
        }
    }

    /**
     * Shared by safe and the click listener's catch, so both kinds of failure go through the
     * one-time latch.
     */
    private static void fail(RuntimeException exception) {
        if (failed) return;
        failed = true;
        SkyMe.LOGGER.error("[SkyMe] Recipe & shopping helpers failed", exception);
    }
}
