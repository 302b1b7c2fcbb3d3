/*
 * Wires a suite of SkyBlock inventory, tooltip, chat, tick and render features into Fabric client
 * events and the shared Misc ports, and fans each event out to the features in a fixed order.
 * Every dispatch first checks active(), so nothing runs until init() has set its flag and SkyBlock
 * features are on. Most feature calls are wrapped by run() or a try block, so one failing feature
 * is logged once under its label and the rest keep working. A one-time import also copies matching
 * settings from the MiscSkyHanniConfig tree into this config on the first tick that has a world.
 */
package dev.altevo.skyme.features.shinventory;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscBazaar;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.render.WorldRender;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * SkyHanni inventory/storage/item/player feature suite. Registers every feature's events once
 * against the shared ports (MiscInventory / MiscBazaar / MiscRepo) and dispatches inventory,
 * tooltip, chat, tick and render hooks to the individual features, isolating their failures.
 */
public final class ShInventory {

    /**
     * Static-only holder; every member is static and no instance is ever made.
     */
    private ShInventory() {}

    /**
     * Set only by init(); it guards against registering listeners twice and is the first half of
     * the active() gate.
     */
    private static boolean initialized = false;
    /**
     * Counts every END_CLIENT_TICK, including ticks while inactive, and drives the modulo
     * schedules in onTick.
     */
    private static int ticks = 0;

    /**
     * Reads the live config object on each call, so toggled settings are seen without re-running
     * init().
     */
    public static ShInvConfig config() { return SkyMeConfigManager.get().shInventory; }

    /** Whether {@link #init} has run. */
    static boolean ready() { return initialized; }

    /** True when the suite is initialized and SkyBlock features are active. */
    private static boolean active() {
        // Both must hold: init() has run and the SkyBlock state reports features active.
        return initialized && SkyblockState.skyblockFeaturesActive();
    }

    public static void init() {
        // The flag is set before any registration, so a second call returns here and no event gets
        // a duplicate listener.
        if (initialized) return;
        initialized = true;

        // Persistent data.
        ShInvStorage.init();
        MiscProfileStorage.init();

        // Repo datasets the inventory features need beyond the NEU recipe/id data.
        MiscRepo.registerNeuConstant("essenceshops");
        MiscRepo.registerNeuConstant("reforges");
        MiscRepo.registerNeuConstant("reforgestones");
        MiscRepo.registerNeuConstant("sacks");
        MiscRepo.init();
        // The reload callback lets the three repo-backed features rebuild their data each time the
        // repo data is reloaded.
        MiscRepo.onReload(() -> {
            EssenceShopHelper.onRepoReload();
            ReforgeApi.onRepoReload();
            SuperCraftFeatures.onRepoReload();
        });

        // Bazaar polling only while a feature that reads prices is enabled.
        MiscBazaar.init(() -> SkyblockState.skyblockFeaturesActive() && pricesNeeded());

        // Lowest-BIN and NPC prices are requested under the same condition.
        PriceService.addDemand(PriceService.Source.LOWEST_BINS,
                () -> SkyblockState.skyblockFeaturesActive() && pricesNeeded());
        // All three price sources use the same condition as a lambda rather than a fixed value, so
        // it can be checked anew and follows config changes.
        PriceService.addDemand(PriceService.Source.NPC,
                () -> SkyblockState.skyblockFeaturesActive() && pricesNeeded());

        // Fully-opened and updated inventories go to separate dispatchers; some features listen to
        // both.
        MiscInventory.onFullyOpened(ShInventory::onFullyOpened);
        MiscInventory.onUpdated(ShInventory::onUpdated);

        // Screens that are not container screens get no close hook, overlay or click filter.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof AbstractContainerScreen<?>)) return;
            // The close hook is registered per screen, so every container screen that is removed
            // resets the features' per-screen state through onClose.
            ScreenEvents.remove(screen).register(s -> onClose());
            ScreenOverlays.register(screen, ShInventory::onChestGuiRender);
            // Left clicks on an overlay button are consumed by the overlay.
            ScreenMouseEvents.allowMouseClick(screen).register(
                    (s, click) -> click.button() != 0 || !onChestGuiClick(s, click.x(), click.y()));
        });

        // Only the stack and line list are used; the tooltip context and flag are ignored.
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> onTooltip(stack, lines));
        // Returning false hides a message; overlay messages short-circuit to true, so they are
        // always kept and never parsed.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> overlay || onChat(message));
        ClientTickEvents.END_CLIENT_TICK.register(ShInventory::onTick);
        // Changing the client level resets the chicken head timer, whatever world is entered.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> ChickenHeadTimer.onWorldChange());
        WorldRender.register(TiaRelayWaypoints::onRenderWorld);

        // These ELEMENT ids are the same keys that position() writes imported HUD positions under.
        HudManager.register(ChickenHeadTimer.ELEMENT);
        HudManager.register(CraftMaterialCollector.ELEMENT);
        HudManager.register(ReforgeHelper.ELEMENT);

        // Registered last; the import itself waits for a tick with a world and player.
        scheduleImport();
    }

    /** True when any active sub-feature needs bazaar/NPC price data. */
    private static boolean pricesNeeded() {
        ShInvConfig config = config();
        // Any one of these four flags turns on bazaar, lowest-BIN and NPC price demand; with all
        // off, the three demand conditions are false.
        return config.essenceShopHelper
                || config.skyblockGuide.powerStone
                || config.bazaar.craftMaterialsFromBazaar
                || config.superCraftingWaste.enabled;
    }

    // ---- inventory lifecycle, driving each feature ----

    private static void onFullyOpened(MiscInventory.Inventory inventory) {
        // Each feature runs in its own run() call, so a throw in one is logged under its label and
        // the later features still run.
        if (!active()) return;
        run("Bazaar", () -> BazaarPurchaseHelper.onFullyOpened(inventory));
        run("Cookie Buff", () -> CookieBuff.onFullyOpened(inventory));
        run("Tab Widgets", () -> TabWidgetSettings.onFullyOpened(inventory));
        run("Essence Shop", () -> EssenceShopHelper.onInventory(inventory));
        run("SkyBlock Guide", () -> SkyblockGuideHighlightFeature.onFullyOpened(inventory));
        run("Power Stone Guide", () -> PowerStoneGuideFeatures.onFullyOpened(inventory));
        run("Craft Materials", () -> CraftMaterialCollector.onFullyOpened(inventory));
        run("Reforge Helper", () -> ReforgeHelper.onFullyOpened(inventory));
        run("Stats Tuning", () -> StatsTuning.onFullyOpened(inventory));
        // The Minister feature takes no inventory argument.
        run("Minister", MinisterInCalendar::onOpened);
    }

    /**
     * Called when an open inventory's contents change; the Essence Shop helper is fed here as well
     * as on full open.
     */
    private static void onUpdated(MiscInventory.Inventory inventory) {
        if (!active()) return;
        run("Superpairs", () -> ExperimentationSuperpairApi.onInventoryUpdated(inventory));
        run("Loadouts", () -> {
            LoadoutSlotHighlight.onInventoryUpdated(inventory);
            // While a loadout is equipped, re-accumulate Stats Tuning from the updated items.
            if (LoadoutSlotHighlight.hasEquippedLoadout()) {
                // The check sits in the same task after the highlight update, so an exception in
                // that update also skips this re-accumulation.
                StatsTuning.onLoadoutUpdated(inventory.items());
            }
        });
        run("Jacob Contests", () -> JacobFarmingContestsInventory.onInventoryUpdated(inventory));
        run("Essence Shop", () -> EssenceShopHelper.onInventory(inventory));
    }

    /**
     * Not gated on active(), so feature state is reset even after leaving SkyBlock; all resets
     * share one run(), so a throw stops the remaining resets and is logged once under "close".
     */
    private static void onClose() {
        run("close", () -> {
            BazaarPurchaseHelper.onClose();
            TabWidgetSettings.onClose();
            EssenceShopHelper.onClose();
            SkyblockGuideHighlightFeature.onClose();
            PowerStoneGuideFeatures.onClose();
            CraftMaterialCollector.onClose();
            ReforgeHelper.onClose();
            ExperimentationSuperpairApi.onClose();
            LoadoutSlotHighlight.onClose();
            JacobFarmingContestsInventory.onClose();
            MinisterInCalendar.onClose();
            SuperCraftingInventory.onClose();
        });
    }

    /** Dispatches the per-screen background overlays. */
    public static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
        // Each feature draws in this order, so later features paint over earlier ones.
        if (!active()) return;
        run("Tab Widgets", () -> TabWidgetSettings.onBackgroundDrawn(context, screen));
        run("Museum", () -> MuseumCategoryHighlighter.onBackgroundDrawn(context, screen));
        run("SkyBlock Guide", () -> SkyblockGuideHighlightFeature.onBackgroundDrawn(context, screen));
        run("Power Stone Guide", () -> PowerStoneGuideFeatures.onBackgroundDrawn(context, screen));
        run("Auctions", () -> AuctionsHighlighter.onBackgroundDrawn(context, screen));
        run("Bazaar", () -> BazaarPurchaseHelper.onBackgroundDrawn(context, screen));
        run("Superpairs", () -> SuperpairHighlight.onBackgroundDrawn(context, screen));
        run("Loadouts", () -> LoadoutSlotHighlight.onBackgroundDrawn(context, screen));
        run("Stats Tuning", () -> StatsTuning.onBackgroundDrawn(context, screen));
        run("Jacob Contests", () -> JacobFarmingContestsInventory.onBackgroundDrawn(context, screen));
        run("Reforge Helper", () -> ReforgeHelper.onBackgroundDrawn(context));
    }

    /** Dispatches the per-slot item-overlay tips and foreground overlays. */
    public static void onForegroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
        if (!active()) return;
        // Every menu slot is visited, and slots that report inactive are skipped.
        for (Slot slot : screen.getMenu().slots) {
            if (!slot.isActive()) continue;
            // Tips are computed for the stack replaceItem returns, so they match the stack the
            // slot shows rather than always the real one.
            ItemStack stack = replaceItem(slot, slot.getItem());
            if (stack.isEmpty()) continue;
            run("Superpairs XP", () -> ExperimentationXPOverlay.onRenderItemOverlay(context, slot, stack));
            run("Jacob Contests", () -> JacobFarmingContestsInventory.onRenderItemOverlay(context, slot, stack));
            run("Pocket Sack", () -> PocketSackInASackDisplay.onRenderItemOverlay(context, slot, stack));
            run("Tia Relay", () -> TiaRelayHelper.onRenderItemTip(context, slot, stack));
            run("Stats Tuning", () -> StatsTuning.onRenderItemTip(context, slot, stack));
        }
        // Drawn once per frame after the slot loop, not once per slot.
        run("Reforge Helper", () -> ReforgeHelper.onForegroundDrawn(context));
    }

    /** Draws one item-overlay string anchored at the slot's (x+17, y+9) with offsets and alignment. */
    static void drawItemTip(GuiGraphicsExtractor context, Slot slot, String text, int offsetX, int offsetY, boolean rightAlign) {
        // An empty string draws nothing; otherwise the text uses the client font in opaque white
        // with a shadow.
        if (text.isEmpty()) return;
        Font reader = Minecraft.getInstance().font;
        // Example: slot.x 8, offsetX 0, right-aligned text 11 pixels wide gives x = 8 + 17 - 11 =
        // 14, so the text ends 17 pixels right of the slot's x; left-aligned it would start at 25.
        int x = slot.x + 17 + offsetX - (rightAlign ? reader.width(text) : 0);
        // Example: slot.y 18 with offsetY 0 gives y = 27, nine pixels below the slot's y.
        int y = slot.y + 9 + offsetY;
        context.text(reader, text, x, y, 0xFFFFFFFF, true);
    }

    /**
     * Lets item-replacing features swap a slot's displayed stack. Fail-open: any exception leaves
     * the slot's real stack untouched.
     */
    public static ItemStack replaceItem(Slot slot, ItemStack stack) {
        // Inactive means no replacement at all; the real stack is returned.
        if (!active()) return stack;
        try {
            // Priority order: the Minister feature first, then Essence Shop, then Superpairs; the
            // first non-null result wins, and only the last replacer is given the real stack.
            ItemStack replaced = MinisterInCalendar.replaceItem(slot);
            if (replaced == null) replaced = EssenceShopHelper.replaceItem(slot);
            if (replaced == null) replaced = SuperPairsItemVisibility.replaceItem(slot, stack);
            return replaced != null ? replaced : stack;
        } catch (Exception e) {
            logOnce("replace item", e);
            return stack;
        }
    }

    /** Gate for a slot interaction before it's sent. Returns true to cancel the click. */
    public static boolean onSlotClick(AbstractContainerScreen<?> screen, @Nullable Slot slot, int slotId,
                                      int button, ContainerInput clickType) {
        if (!active()) return false;
        try {
            // Only pickup, quick-move and clone inputs count as mouse clicks here; for any other
            // input type left, right and middle are all false.
            boolean container = clickType == ContainerInput.PICKUP || clickType == ContainerInput.QUICK_MOVE || clickType == ContainerInput.CLONE;
            boolean left = container && button == 0;
            boolean right = container && button == 1;
            boolean middle = container && button == 2;
            // A null slot, such as a click outside the menu, is treated as an empty stack.
            ItemStack stack = slot != null ? slot.getItem() : ItemStack.EMPTY;
            // These four handlers are only notified; they run on every click before the cancel
            // decision and cannot cancel it.
            ExperimentationSuperpairApi.onSlotClick(slotId);
            TiaRelayHelper.onSlotClick(slotId, right);
            SkyblockGuideHighlightFeature.onSlotClick(slot, slotId);
            PowerStoneGuideFeatures.onSlotClick(slotId);
            // Non-short-circuit '|' makes all three handlers see the click even when an earlier
            // one already cancels; an exception in any of them skips the rest and lets the click
            // through.
            return EssenceShopHelper.onSlotClick(slotId)
                    | SuperCraftingInventory.onSlotClick(screen, slotId, left)
                    | ReforgeHelper.onSlotClick(slotId, stack, button, middle);
        } catch (Exception e) {
            logOnce("slot click", e);
            return false;
        }
    }

    /** Sound hook: returns true to mute a sound played at {@code pos} (the Tia relay mute). */
    public static boolean onPlaySound(Vec3 pos) {
        // Short-circuit: the relay waypoints are not asked while inactive, and the sound is not
        // muted.
        return active() && TiaRelayWaypoints.muteSound(pos);
    }

    /** Whether the middle-click fix is enabled and active. */
    public static boolean middleClickFix() {
        // Requires both an active suite and the config flag; either one off returns false.
        return active() && config().middleClickFix;
    }

    /**
     * Chest-GUI overlay render hook (craft-materials overlay, reforge overlay, super crafting
     * title). Drawn after the menu, on top of it.
     */
    private static void onChestGuiRender(Screen screen, GuiGraphicsExtractor context,
                                         int mouseX, int mouseY, float tick) {
        // The pattern variable gui is needed by the super crafting title renderer below.
        if (!active() || !(screen instanceof AbstractContainerScreen<?> gui)) return;
        run("Craft Materials", () -> {
            // The visibility check sits inside run(), so a throw from visible() or display() is
            // isolated too.
            if (CraftMaterialCollector.visible()) {
                ShOverlay.render(context, CraftMaterialCollector.ELEMENT,
                        CraftMaterialCollector.display(), mouseX, mouseY);
            }
        });
        run("Reforge Helper", () -> {
            if (ReforgeHelper.isEnabled()) {
                ShOverlay.render(context, ReforgeHelper.ELEMENT, ReforgeHelper.display(), mouseX, mouseY);
            }
        });
        run("Super Crafting", () -> SuperCraftingInventory.renderTitle(context, gui));
    }

    /**
     * Chest-GUI overlay click hook: routes a click to the craft-materials / reforge overlay
     * buttons. Returns true to cancel the click.
     */
    private static boolean onChestGuiClick(Screen screen, double mouseX, double mouseY) {
        if (!active()) return false;
        try {
            // The craft-materials overlay gets the click first; when it consumes the click, the
            // reforge overlay is never asked.
            if (CraftMaterialCollector.visible()
                    && ShOverlay.click(CraftMaterialCollector.ELEMENT, CraftMaterialCollector.display(),
                    mouseX, mouseY)) return true;
            // Reforge buttons only react while the helper is enabled; otherwise the click is not
            // consumed.
            return ReforgeHelper.isEnabled()
                    && ShOverlay.click(ReforgeHelper.ELEMENT, ReforgeHelper.display(), mouseX, mouseY);
        } catch (Exception e) {
            logOnce("overlay click", e);
            return false;
        }
    }

    /**
     * Tooltip dispatch for the game callback; skipped off the client thread. The hovered slot
     * comes from the open container screen, if any.
     */
    private static void onTooltip(ItemStack stack, List<Component> lines) {
        Minecraft client = Minecraft.getInstance();
        // Off the client thread, or while inactive, the lines are left exactly as the game built
        // them.
        if (!active() || !client.isSameThread()) return;
        // The hovered slot is read through the screen accessor only when the current screen is a
        // container screen; otherwise the slot-based features get null.
        onTooltip(stack, lines,
                client.gui.screen() instanceof AbstractContainerScreen<?> gui
                        ? ((InvContainerScreenAccessor) gui).skyme$inventory$getHoveredSlot() : null);
    }

    /**
     * Tooltip feature dispatch, shared by the game callback and {@link #tooltipForTesting}. The
     * features run in this fixed order.
     */
    private static void onTooltip(ItemStack stack, List<Component> lines, @Nullable Slot slot) {
        // Each feature edits the shared lines list in place, so this order decides where added
        // lines land relative to one another.
        run("Stonk of Stonk", () -> StockOfStonkFeature.onTooltip(stack, lines));
        run("Oringo Pet", () -> TravelingZooPetInCalendar.onTooltip(stack, lines));
        run("Hex Colour", () -> ColorHexInLore.onTooltip(stack, lines));
        run("Power Stone Guide", () -> PowerStoneGuideFeatures.onTooltip(slot, lines));
        run("SkyBlock Guide", () -> SkyblockGuideHighlightFeature.onTooltip(slot, lines));
        run("Jacob Contests", () -> JacobFarmingContestsInventory.onTooltip(slot, lines));
        run("Pocket Sack", () -> PocketSackInASackDisplay.onTooltip(stack, lines));
    }

    // ---- chat + tick ----

    /**
     * Chat dispatch. The message text is stripped of colour once, here, for the parsers that
     * match it plain; the others get the formatted text. Returns false to hide the message.
     */
    private static boolean onChat(Component message) {
        if (!active()) return true;
        try {
            // The formatted text is taken once; the plain copy is derived from it, so both views
            // describe the same message.
            String format = MiscText.chatMessage(message);
            String plain = MiscText.removeColor(format);
            // These four parsers only observe the message; their results cannot hide it.
            BazaarPurchaseHelper.onChat(plain);
            CookieBuff.onChat(format);
            TiaRelayWaypoints.onChat(format);
            SuperCraftFeatures.onChat(format);
            // Non-short-circuit '|' lets both parsers see every message; the message is hidden if
            // either returns true, for example chicken head true and reforge false gives !(true) =
            // false.
            return !(ChickenHeadTimer.onChat(format) | ReforgeHelper.onChat(plain));
        } catch (Exception e) {
            // On an exception, the message is kept.
            logOnce("chat", e);
            return true;
        }
    }

    private static void onTick(Minecraft client) {
        // Incremented before the active check, so the counter keeps running while inactive.
        ticks++;
        if (!active()) return;
        // At the usual 20 ticks per second: chicken head four times a second, the relay once a
        // second, and a dirty-storage save every ten seconds.
        if (ticks % 5 == 0) run("Chicken Head", ChickenHeadTimer::onTick);
        if (ticks % 20 == 0) run("Tia Relay", TiaRelayHelper::onSecondPassed);
        if (ticks % 200 == 0) ShInvStorage.saveIfDirty();
    }

    /**
     * Test driver: runs the real tooltip feature chain for {@code stack}, starting from the
     * stack's name and its lore lines.
     */
    public static java.util.List<Component> tooltipForTesting(ItemStack stack, @Nullable Slot slot) {
        // Starts from the hover name followed by the lore, the same shape a game tooltip has.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(stack.getHoverName());
        lines.addAll(MiscItems.loreComponents(stack));
        // No thread check is made here; while inactive the base lines come back unchanged.
        if (active()) onTooltip(stack, lines, slot);
        return lines;
    }

    /** Test driver: feeds a chat message through {@link #onChat}; returns whether it is kept. */
    public static boolean chatForTesting(Component message) {
        // Goes through the same active gate and exception handling as live chat.
        return onChat(message);
    }

    /** Sends a yellow chat message. */
    static void chat(String text) {
        // The "§e" prefix is the standard yellow formatting code.
        SkyMe.message(Component.literal("§e" + text));
    }

    // ---- error isolation ----

    private static final java.util.Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * Catches Exception only; an Error thrown by a task still propagates.
     */
    private static void run(String name, Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            logOnce(name, e);
        }
    }

    /**
     * LOGGED.add returns true only for the first failure under a name, so each label logs once per
     * session; labels shared by several dispatchers, such as "Essence Shop", also share that one
     * log entry.
     */
    private static void logOnce(String name, Exception e) {
        if (LOGGED.add(name)) SkyMe.LOGGER.error("[SkyMe] SkyHanni inventory feature '{}' failed", name, e);
    }

    // ---- SkyHanni config import ----

    /**
     * One-shot import of the SkyHanni inventory settings: colours decode from their packed
     * strings, scalar config values copy by name, and the overlay positions convert through
     * {@link MiscSkyHanniConfig}. Runs at most once, even when no SkyHanni config file exists.
     */
    public static void importFromSkyHanni(java.nio.file.Path configDir) {
        // The flag is set before anything is read, so a missing file or a failed import is not
        // retried; the finally block saves the flag.
        ShInvConfig cfg = config();
        if (cfg.importedFromSkyHanni) return;
        cfg.importedFromSkyHanni = true;
        try {
            JsonObject root = MiscSkyHanniConfig.read(configDir);
            // No config file or no root means return here, and the finally block still saves.
            if (root == null) return;
            // Storage data is imported before the inventory section is checked, so it is copied
            // even if that section is absent.
            ShInvStorage.importFromSkyHanni(root);
            JsonObject inventory = MiscSkyHanniConfig.object(root, "inventory");
            if (inventory == null) return;
            // One global scale is read once and passed to every position conversion.
            float scale = MiscSkyHanniConfig.globalScale(root);

            JsonObject auctions = MiscSkyHanniConfig.object(inventory, "auctions");
            // Each setting passes its current value as the fallback, so a missing section or key
            // leaves that setting unchanged.
            cfg.auctions.soldColor = color(auctions, "soldColor", cfg.auctions.soldColor);
            cfg.auctions.expiredColor = color(auctions, "expiredColor", cfg.auctions.expiredColor);

            position(MiscSkyHanniConfig.object(inventory, "bazaar"), "craftMaterialsFromBazaarPosition",
                    CraftMaterialCollector.ELEMENT.id, scale);

            JsonObject superpairs = MiscSkyHanniConfig.object(inventory, "experimentationTable", "superpairs");
            cfg.superpairs.collectedColor = color(superpairs, "collectedColor", cfg.superpairs.collectedColor);
            cfg.superpairs.matchedColor = color(superpairs, "matchedColor", cfg.superpairs.matchedColor);
            cfg.superpairs.seenColor = color(superpairs, "seenColor", cfg.superpairs.seenColor);
            cfg.superpairs.powerupColor = color(superpairs, "powerupColor", cfg.superpairs.powerupColor);

            JsonObject tiaRelay = MiscSkyHanniConfig.object(inventory, "helper", "tiaRelay");
            cfg.tiaRelay.allWaypoints = MiscSkyHanniConfig.bool(tiaRelay, "allWaypoints", cfg.tiaRelay.allWaypoints);

            JsonObject reforge = MiscSkyHanniConfig.object(inventory, "helper", "reforge");
            cfg.reforge.reforgeStonesOnlyHex = MiscSkyHanniConfig.bool(reforge, "reforgeStonesOnlyHex", cfg.reforge.reforgeStonesOnlyHex);
            cfg.reforge.blockNonBasicReforge = MiscSkyHanniConfig.bool(reforge, "blockNonBasicReforge", cfg.reforge.blockNonBasicReforge);
            cfg.reforge.showDiff = MiscSkyHanniConfig.bool(reforge, "showDiff", cfg.reforge.showDiff);
            cfg.reforge.hideChat = MiscSkyHanniConfig.bool(reforge, "hideChat", cfg.reforge.hideChat);
            position(reforge, "position", ReforgeHelper.ELEMENT.id, scale);

            JsonObject chickenHead = MiscSkyHanniConfig.object(inventory, "itemAbilities", "chickenHead");
            cfg.chickenHead.displayTimer = MiscSkyHanniConfig.bool(chickenHead, "displayTimer", cfg.chickenHead.displayTimer);
            cfg.chickenHead.hideChat = MiscSkyHanniConfig.bool(chickenHead, "hideChat", cfg.chickenHead.hideChat);
            position(chickenHead, "position", ChickenHeadTimer.ELEMENT.id, scale);

            JsonObject highlighting = MiscSkyHanniConfig.object(inventory, "customLoadout", "highlighting");
            cfg.loadoutHighlighting.currentlyEquipped = MiscSkyHanniConfig.bool(highlighting, "currentlyEquipped", cfg.loadoutHighlighting.currentlyEquipped);
            cfg.loadoutHighlighting.equippedColor = color(highlighting, "equippedColor", cfg.loadoutHighlighting.equippedColor);

            JsonObject waste = MiscSkyHanniConfig.object(inventory, "superCrafting", "waste");
            // A primitive that is not numeric makes getAsDouble throw; the outer catch then ends
            // the import and keeps the fields already set.
            cfg.superCraftingWaste.threshold = number(waste, "threshold", cfg.superCraftingWaste.threshold);
            cfg.superCraftingWaste.bulkThreshold = number(waste, "bulkThreshold", cfg.superCraftingWaste.bulkThreshold);
            JsonObject withoutCookie = MiscSkyHanniConfig.object(waste, "withoutCookie");
            cfg.superCraftingWaste.withoutCookieThreshold = number(withoutCookie, "threshold", cfg.superCraftingWaste.withoutCookieThreshold);
            cfg.superCraftingWaste.withoutCookieBulkThreshold = number(withoutCookie, "bulkThreshold", cfg.superCraftingWaste.withoutCookieBulkThreshold);

            JsonObject jacobContests = MiscSkyHanniConfig.object(inventory, "jacobFarmingContests");
            cfg.jacobContests.finneganIcon = MiscSkyHanniConfig.bool(jacobContests, "finneganIcon", cfg.jacobContests.finneganIcon);

            JsonObject pocketSack = MiscSkyHanniConfig.object(inventory, "pocketSackInASack");
            cfg.pocketSack.showOverlay = MiscSkyHanniConfig.bool(pocketSack, "showOverlay", cfg.pocketSack.showOverlay);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni inventory settings", e);
        } finally {
            // If the import failed midway, still persist the already-applied part and the import flag.
            SkyMeConfigManager.save();
        }
    }

    /**
     * Decodes a SkyHanni packed colour string: five ':'-separated fields, of which fields 1 to 4
     * are alpha, red, green and blue.
     */
    public static int color(@Nullable JsonObject section, String name, int fallback) {
        // A missing string gives the fallback.
        String packed = MiscSkyHanniConfig.string(section, name);
        if (packed == null) return fallback;
        String[] parts = packed.split(":");
        // Any field count other than five gives the fallback; field 0 is never read.
        if (parts.length != 5) return fallback;
        try {
            // Example: "0:255:16:32:48" gives a=255, r=16, g=32, b=48.
            int a = Integer.parseInt(parts[1]), r = Integer.parseInt(parts[2]);
            int g = Integer.parseInt(parts[3]), b = Integer.parseInt(parts[4]);
            // Continuing the example: 0xFF102030. Each channel is masked to 8 bits, so 256 becomes
            // 0 and -1 becomes 255.
            return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        } catch (NumberFormatException e) {
            // Any non-integer field gives the whole colour's fallback, not a partial result.
            return fallback;
        }
    }

    /**
     * A null section, a missing key or a non-primitive value such as an object or array returns
     * the fallback.
     */
    private static double number(@Nullable JsonObject section, String name, double fallback) {
        com.google.gson.JsonElement element = section == null ? null : section.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    /** Stores a converted SkyHanni {@code Position} into the SkyMe HUD config under {@code id}. */
    private static void position(@Nullable JsonObject section, String name, String id, float scale) {
        // A missing position object leaves the HUD config untouched.
        JsonObject position = MiscSkyHanniConfig.object(section, name);
        if (position == null) return;
        // put replaces any position already stored under this id.
        SkyMeConfigManager.get().hud.put(id, MiscSkyHanniConfig.toHudPosition(position, scale));
    }

    /** Runs the SkyHanni import on the first client tick with a world and a player. */
    static void scheduleImport() {
        // The anonymous class keeps its own imported flag, so the tick listener calls the import
        // once per launch.
        java.util.function.Consumer<Minecraft> connected = new java.util.function.Consumer<>() {
            private boolean imported = false;

            @Override
            public void accept(Minecraft client) {
                ClientLevel world = client.level;
                // Ticks without a world or a player return early without setting the flag, so the
                // import waits for a connected world.
                if (imported || world == null || client.player == null) return;
                imported = true;
                importFromSkyHanni(FabricLoader.getInstance().getConfigDir());
            }
        };
        // The listener stays registered after it runs but returns at once on every later tick;
        // importFromSkyHanni's saved flag also stops a repeat on later launches.
        ClientTickEvents.END_CLIENT_TICK.register(connected::accept);
    }
}
