/*
 * Places two item panels beside the content of container screens and paged card screens, and
 * routes each screen's keys, clicks and scrolls to them. The panels are a searchable main grid and
 * a favorites grid, which can carry a pinned recipe card. init registers the key mappings and a
 * screen-init hook. When a qualifying screen finishes initializing, attach lays out a single
 * shared Panels object and adds its widgets to that screen, and registerScreenEvents connects the
 * screen's frame, input and removal events to it. The Panels object is kept in a static field
 * across screens until a disconnect or reset clears it, so the search text, pin and caches carry
 * over from screen to screen.
 */
package dev.altevo.skyme.features.itemlist.ui;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemListCategory;
import dev.altevo.skyme.config.ItemListConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.containers.terminal.TerminalUi;
import dev.altevo.skyme.features.itemlist.ItemListActions;
import dev.altevo.skyme.features.itemlist.ItemListCalculator;
import dev.altevo.skyme.features.itemlist.ItemListCategoryFilter;
import dev.altevo.skyme.features.itemlist.ItemListEntries;
import dev.altevo.skyme.features.itemlist.ItemListEntry;
import dev.altevo.skyme.features.itemlist.ItemListFavorites;
import dev.altevo.skyme.features.itemlist.ItemListModel;
import dev.altevo.skyme.features.itemlist.ItemSearch;
import dev.altevo.skyme.features.itemlist.data.ItemListRepo;
import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;
import dev.altevo.skyme.features.itemlist.data.SkyblockId;
import dev.altevo.skyme.features.itemlist.npc.NpcTarget;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Wires the item list onto container screens and owns the item-facing keys.
 */
public final class ItemListScreens {
    /**
     * Each mapping is built by key() and registered once in init. VIEW_RECIPE, VIEW_USAGE and
     * JUMP_TO_SEARCH start unbound through InputConstants.UNKNOWN. HIDE_OVERLAY only acts while
     * Control is held; see doAllowKey.
     */
    public static final KeyMapping HIDE_OVERLAY = key("hideOverlay", GLFW.GLFW_KEY_O);
    public static final KeyMapping VIEW_RECIPE = key("viewRecipe", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping VIEW_USAGE = key("viewUsage", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping PREVIOUS_RECIPE = key("previousRecipe", GLFW.GLFW_KEY_BACKSPACE);
    public static final KeyMapping FAVORITE = key("favorite", GLFW.GLFW_KEY_F);
    public static final KeyMapping JUMP_TO_SEARCH = key("jumpToSearch", InputConstants.UNKNOWN.getValue());

    /**
     * Providers read on every frame by Panels.exclusions. Each one receives the current screen and
     * returns rectangles that both grids are told to avoid. A provider that throws is skipped for
     * that frame, and the others still contribute.
     */
    private static final List<Function<Screen, List<ScreenRectangle>>> EXCLUSIONS = new ArrayList<>();

    private ItemListScreens() {
    }

    /**
     * Builds a keysym mapping in the mod's keybinding category. The name becomes the suffix of the
     * translation key, so "favorite" gives key.skyme.itemList.favorite.
     */
    private static KeyMapping key(String name, int defaultKey) {
        return new KeyMapping(
                "key.skyme.itemList." + name,
                InputConstants.Type.KEYSYM,
                defaultKey,
                SkyMe.KEYBINDING_CATEGORY
        );
    }

    /**
     * Fetched on every call rather than stored, so each caller reads whatever config object the
     * manager currently holds.
     */
    private static ItemListConfig config() {
        return SkyMeConfigManager.get().itemList;
    }

    /** Adds an area the list must never draw on. */
    public static void registerExclusion(Function<Screen, List<ScreenRectangle>> exclusion) {
        // Entries are appended and never removed here, so registering the same function twice adds
        // its rectangles twice on every frame.
        EXCLUSIONS.add(exclusion);
    }

    /**
     * Null until the first qualifying screen opens while the list is allowed. Disconnect and reset
     * set it back to null, which discards the caches, the context menu and the pin card, so the
     * next attach builds a fresh object from config.
     */
    private static @Nullable Panels panels = null;
    private static boolean initialized = false;

    public static void init() {
        // Makes init idempotent. A second run would register the key mappings and every lifecycle
        // listener again.
        if (initialized) return;
        initialized = true;
        for (KeyMapping key : List.of(HIDE_OVERLAY, VIEW_RECIPE, VIEW_USAGE, PREVIOUS_RECIPE, FAVORITE, JUMP_TO_SEARCH)) {
            KeyMappingHelper.registerKeyMapping(key);
        }
        // This runs before any Panels exists, so the first constructor restores an empty search
        // instead of the previous session's text.
        if (config().mainList.clearSearchOnRestart) {
            config().mainList.lastSearch = "";
        }
        // Fires after each screen initializes. Only container screens and paged card screens are
        // candidates, and the per-screen events are hooked only when attach actually placed the
        // panels.
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (screen instanceof AbstractContainerScreen || screen instanceof PagedCardScreen) {
                // attach returns null when the list must not show, when the screen has no usable
                // bounds, or when attaching threw. In those cases the screen gets no event hooks.
                Panels opened = attach(screen);
                if (opened != null) {
                    registerScreenEvents(screen, opened);
                }
            }
        });
        // Discards the per-session widgets and caches on leaving a server. Values already written
        // into the config object are unaffected.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> panels = null);
        // Saves the config at shutdown, which covers changes made while a screen was still open
        // and so never reached the removal save.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> SkyMeConfigManager.save());
        // Rebuild the model on the client thread once repo data has loaded.
        ItemListRepo.onLoad(() -> net.minecraft.client.Minecraft.getInstance().execute(ItemListModel::all));
    }

    /**
     * Has the same effect as a disconnect: the next attach builds a new Panels from the config.
     */
    public static void reset() {
        panels = null;
    }

    private static boolean shouldShow() {
        // Another item list mod takes precedence over this one.
        if (FabricLoader.getInstance().isModLoaded("skyblock-item-list")) return false;
        // Outside SkyBlock, the list appears only when the showOutsideSkyBlock option is turned
        // on.
        return SkyblockState.isOnSkyblock() || config().general.showOutsideSkyBlock;
    }

    /** Reattaches the item list after a card screen has laid itself out. */
    static void afterLayout(PagedCardScreen screen) {
        // The return value is ignored because the card screen's events were already hooked when it
        // initialized. Only the layout and the widget list need refreshing.
        attach(screen);
    }

    /** The left and right edges of the screen's content, or null for any screen left alone. */
    private static int @Nullable [] bounds(Screen screen) {
        // Card screens report their own content edges. Terminal screens, the creative tab screen
        // and the survival inventory of a player with infinite materials get no list.
        if (screen instanceof PagedCardScreen card) return card.bounds();
        if (TerminalUi.shows(screen)) return null;
        if (screen instanceof CreativeModeInventoryScreen) return null;
        if (screen instanceof InventoryScreen && net.minecraft.client.Minecraft.getInstance().player != null
                && net.minecraft.client.Minecraft.getInstance().player.hasInfiniteMaterials()) {
            return null; // creative inventory
        }
        // For other containers, the edges come from the mixin accessor as leftPos and leftPos +
        // imageWidth. For example, leftPos 152 and imageWidth 176 give {152, 328}.
        if (screen instanceof AbstractContainerScreen containerScreen) {
            var accessor = (dev.altevo.skyme.mixin.containers.ContainerScreenPositionAccessor) containerScreen;
            return new int[]{accessor.skyme$museum$getLeftPos(),
                    accessor.skyme$museum$getLeftPos() + accessor.skyme$museum$getImageWidth()};
        }
        return null;
    }

    /**
     * Checks visibility and bounds, builds the entry model, lazily creates the shared Panels and
     * attaches it to the screen. Any RuntimeException is logged and reported as null, so a failure
     * leaves the screen without the list instead of breaking its initialization.
     */
    private static @Nullable Panels attach(Screen screen) {
        try {
            if (!shouldShow()) return null;
            int[] bounds = bounds(screen);
            if (bounds == null) return null;
            // Called for its effect, in the same way as the repo-load hook in init, so the model
            // exists before the grids ask it for results.
            ItemListModel.all();
            Panels panels = ItemListScreens.panels;
            if (panels == null) {
                panels = new Panels(net.minecraft.client.Minecraft.getInstance().font);
                ItemListScreens.panels = panels;
            }
            panels.attach(screen, bounds);
            return panels;
        } catch (RuntimeException e) {
            SkyMe.LOGGER.error("[SkyMe] Could not add the item list", e);
            return null;
        }
    }

    /**
     * Connects the shared panels to one screen's events. The allow-callbacks return false to
     * consume an input so the screen never sees it, and true to pass it on. Scrolls go to
     * allowScroll without the screen, because scrolling does not depend on the screen type.
     */
    private static void registerScreenEvents(Screen screen, Panels panels) {
        ScreenEvents.beforeExtract(screen).register((s, graphics, mouseX, mouseY, delta) -> panels.beforeRender(s));
        ScreenOverlays.register(screen, (s, graphics, mouseX, mouseY, delta) -> panels.afterRender(s, graphics, mouseX, mouseY));
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, event) -> panels.allowKey(s, event));
        ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> panels.allowClick(s, event));
        ScreenMouseEvents.allowMouseScroll(screen).register((s, mx, my, horizontal, vertical) -> panels.allowScroll(mx, my, horizontal, vertical));
        // On removal, an open menu is dropped and pending config changes are saved once. This
        // batches the writes caused by size changes, typing and filter changes into one save per
        // screen.
        ScreenEvents.remove(screen).register(s -> {
            panels.menu = null;
            if (panels.dirty) {
                panels.dirty = false;
                SkyMeConfigManager.save();
            }
        });
    }

    /** True when the mixin should dim this slot for the inventory search. */
    public static boolean dimsSlot(Screen screen, Slot slot) {
        // Reads the static into a local so a concurrent reset between the null check and the call
        // cannot matter. Before any Panels exists, nothing is dimmed.
        Panels panels = ItemListScreens.panels;
        return panels != null && panels.dims(screen, slot);
    }

    /**
     * Holds the widgets shared across screens, plus the caches that keep per-frame and per-slot
     * work small. The same widget objects are reused on each screen that attach is called for.
     * Mutable config values are read through config() at the time of use rather than copied in.
     */
    private static final class Panels {
        final net.minecraft.client.gui.Font font;

        /**
         * Builds every widget from the current config, then runs one search so the grid has
         * results before the first frame. The size callbacks write the new item size straight into
         * the config and set dirty, so the next screen removal saves it.
         */
        Panels(net.minecraft.client.gui.Font font) {
            this.font = font;
            ItemListConfig c = config();
            grid = new ItemGrid(
                    ItemListModel::results,
                    c.mainList.itemSize,
                    net.minecraft.network.chat.Component.translatable("skyme.itemList.search"),
                    size -> {
                        config().mainList.itemSize = size;
                        dirty = true;
                    }
            );
            // The supplier reads the favoriteSlots field each time, so when refreshFavorites swaps
            // in a new list, the grid sees it without being told.
            favoritesGrid = new ItemGrid(
                    () -> favoriteSlots,
                    c.favoritesList.favoritesItemSize,
                    net.minecraft.network.chat.Component.translatable("skyme.itemList.favoritesTitle"),
                    size -> {
                        config().favoritesList.favoritesItemSize = size;
                        dirty = true;
                    }
            );
            // Items not favorited directly can still show as a favorite through a favorited recipe.
            grid.setStarred(entry -> ItemListScreens.config().favoritesList.favoriteStars
                    && isFavoriteCached(entry));
            // Every tile in this grid is a favorite, so the stars depend only on the favoriteStars
            // option.
            favoritesGrid.setStarred(entry -> ItemListScreens.config().favoritesList.favoriteStars);
            search = new SearchBox(font);
            search.setValue(c.mainList.lastSearch);
            lastText = c.mainList.lastSearch;
            // The responder is registered after the saved text is restored, so restoring does not
            // run a search; the explicit call at the end of the constructor does that instead.
            search.setResponder(this::onSearchChanged);
            // Toggling the inventory search needs no extra action here.
            search.setOnInventorySearchToggle(() -> {});
            // Opens the config screen when pressed. It is placed just right of the search box in
            // layout.
            settings = Button.builder(Component.literal("⚙"), b -> openSettings())
                    .tooltip(Tooltip.create(Component.translatable("skyme.itemList.settings")))
                    .size(16, 16)
                    .build();
            // The button reads the current filter from config whenever it needs it, and each
            // change goes through setFilter, which saves and re-searches.
            filter = new FilterButton(() -> config().mainList.lastFilter, this::setFilter);
            // Handed to the search box as an overlay. layout places it 17 px left of the box's
            // right edge, inside the box.
            search.setOverlay(filter);
            onSearchChanged(search.getValue());
        }

        final ItemGrid grid;
        final SearchBox search;
        final Button settings;
        final FilterButton filter;
        final ItemGrid favoritesGrid;

        /** The pinned card currently added to the screen, so the next attach can remove it. */
        @Nullable RecipeCard attachedPinned = null;

        /** The pin, rebuilt only when it's a different recipe. */
        @Nullable RecipeCard pinnedCard = null;
        /**
         * The JSON the current card was built from. It is compared with equals, so an equal pin
         * from a new favorites version keeps the existing card.
         */
        @Nullable JsonObject pinnedJson = null;
        /**
         * Favorites version and repo generation seen at the last rebuild. refreshFavorites skips
         * all work while both still match.
         */
        int favoritesVersion = -1;
        int favoritesDataGeneration = -1;

        /** How to unfavorite each entry of the favorites grid. */
        Map<ItemListEntry, Runnable> favoriteRemovers = new IdentityHashMap<>();
        /** Which favorite slot is a recipe, mapped back to its JSON - that's what "pin" stores. */
        Map<ItemListEntry, JsonObject> favoriteRecipes = new IdentityHashMap<>();
        /**
         * Built in order: single items, then favorited recipes, then mobs. Each is a one-entry
         * slot, and the list is immutable.
         */
        List<ItemListEntries.Slot> favoriteSlots = List.of();
        /**
         * Set by layout from the available width alone. The enabled switch is applied later in
         * updateVisibility.
         */
        boolean mainShown = false;
        boolean favoritesShown = false;
        String lastText;
        /**
         * Non-null while the search text is a calculator expression. It keeps the grid on its
         * previous results and suppresses the no-results marker.
         */
        ItemListCalculator.@Nullable Result calculation = null;
        /**
         * The screen width used by the last layout. beforeRender compares it with the live width
         * to detect a resize.
         */
        int screenWidth;
        /**
         * Content edges {left, right} used by the last layout. They also place the centred search
         * bar and are passed to the context menu.
         */
        int[] bounds = {0, 0};
        /** The right-click context menu, open or absent. */
        @Nullable ItemContextMenu menu = null;
        /** Per-entry star resolution, cleared whenever its inputs change. */
        final Map<ItemListEntry, Boolean> favoriteStars = new IdentityHashMap<>();
        /** Outputs of the favorited recipes. */
        Set<String> favoriteRecipeOutputs = Set.of();
        /**
         * Favorites version at the last star-cache reset.
         */
        int starsVersion = -1;
        /** Repo data can land after the first star resolved; a new generation clears the cache. */
        int starsDataGeneration = -1;

        /**
         * Called for each tile on each frame by the main grid's star predicate. When the favorites
         * version or the repo generation moves, the cache is cleared and the favorited recipe
         * outputs are recomputed once. After that, each entry is resolved once and stored.
         */
        boolean isFavoriteCached(ItemListEntry entry) {
            if (starsVersion != ItemListFavorites.version()
                    || starsDataGeneration != dev.altevo.skyme.features.itemlist.data.ItemListRepo.generation()) {
                starsVersion = ItemListFavorites.version();
                starsDataGeneration = dev.altevo.skyme.features.itemlist.data.ItemListRepo.generation();
                favoriteStars.clear();
                favoriteRecipeOutputs = ItemListActions.favoriteRecipeOutputs();
            }
            // An entry is starred if it is favorited itself. An entry without an NPC target is
            // also starred when it makes any output of a favorited recipe; NPC entries skip that
            // check.
            return favoriteStars.computeIfAbsent(entry,
                    e -> ItemListActions.isFavorite(e.stack(), e)
                            || (e.npc == null && ItemListActions.makesAny(e.stack(), favoriteRecipeOutputs))
            );
        }

        /** The parsed inventory search, reused until the text or the favorites change. */
        @Nullable String inventoryText = null;
        /**
         * Favorites version at the last parse. Together with inventoryText, it keys the cached
         * inventoryQuery.
         */
        int inventoryFavoritesVersion = -1;
        ItemSearch.@Nullable Query inventoryQuery = null;

        /**
         * Replaces the current screen with the config screen, which is handed the screen being
         * left.
         */
        void openSettings() {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            mc.gui.setScreen(ItemListCategory.createScreen(mc.gui.screen()));
        }

        /**
         * Stores the filter and marks the config dirty. It moves the grid to its first page, so it
         * does not stay on a page beyond the new result count, and then searches again.
         */
        void setFilter(ItemListCategoryFilter filter) {
            config().mainList.lastFilter = filter;
            dirty = true;
            grid.firstPage();
            research();
        }

        /**
         * Runs on every edit of the box. A calculator expression only updates the result shown in
         * the box and leaves the last real search and the grid untouched. Other text becomes the
         * new lastSearch: the result display is cleared, the grid returns to page one and the
         * search runs again.
         */
        void onSearchChanged(String text) {
            ItemListConfig c = config();
            if (ItemListCalculator.isExpression(text, c.calculator)) {
                calculation = ItemListCalculator.calculate(text, c.calculator);
                // The third argument is true only for a successful calculation in the side bar.
                // The fourth tells the box whether it is the centred bar.
                search.setResult(
                        calculation.display(), calculation.color(),
                        calculation.success() && !c.mainList.centeredSearchBar,
                        c.mainList.centeredSearchBar
                );
                lastText = text;
                return; // a calculation never filters the grid
            }
            calculation = null;
            search.setResult("", 0, true, false);
            // Marks the config dirty only on a real change. Re-running with the same text, as the
            // constructor does, triggers no save.
            if (!c.mainList.lastSearch.equals(text)) dirty = true;
            c.mainList.lastSearch = text;
            lastText = text;
            grid.firstPage();
            research();
        }

        void research() {
            // Reads the search from the config rather than the box, so while the box holds a
            // calculation, the last real search stays in effect.
            ItemListModel.search(config().mainList.lastSearch, config().mainList.lastFilter);
        }

        /** When the main grid draws. */
        boolean gridVisible() {
            // hideListWhen decides when the grid draws. With SEARCH and an empty box the grid is
            // hidden; with FILTER, a filter other than ALL also shows it. A calculation in the box
            // does not count as searching.
            ItemListConfig.MainList c = config().mainList;
            boolean searching = !search.getValue().isEmpty() && calculation == null;
            return switch (c.hideListWhen) {
                case NEVER -> true;
                case SEARCH -> searching;
                case FILTER -> searching || c.lastFilter != dev.altevo.skyme.features.itemlist.ItemListCategoryFilter.ALL;
            };
        }

        /**
         * Runs both at screen init and from beforeRender when the bounds, the favorites or the pin
         * change. For that reason, each widget already in the screen is removed before everything
         * is added again.
         */
        void attach(Screen screen, int[] bounds) {
            // A menu from the previous screen doesn't carry over.
            this.menu = null;
            this.bounds = bounds;
            this.screenWidth = screen.width;
            // Re-entering a screen must not stack copies on top of the old ones.
            List<AbstractWidget> presentInScreen = Screens.getWidgets(screen).stream()
                    .map(w -> (AbstractWidget) w)
                    .toList();
            for (AbstractWidget widget : List.of(grid, search, settings, filter, favoritesGrid)) {
                if (presentInScreen.contains(widget)) Screens.getWidgets(screen).remove(widget);
            }
            // Remove the previously attached pin as well.
            if (attachedPinned != null) Screens.getWidgets(screen).remove(attachedPinned);
            // Cleared before layout, because layout may drop the pin, and only a card added below
            // should be recorded.
            attachedPinned = null;
            layout(screen);
            Screens.getWidgets(screen).add(favoritesGrid);
            if (pinnedCard != null) {
                Screens.getWidgets(screen).add(pinnedCard);
                attachedPinned = pinnedCard;
            }
            Screens.getWidgets(screen).add(grid);
            Screens.getWidgets(screen).add(filter);
            Screens.getWidgets(screen).add(search);
            Screens.getWidgets(screen).add(settings);
        }

        /**
         * Sizes each panel from the free space on its side of the content: floor(free width ×
         * maxWidth clamped to 0.25..1). The main panel takes the side named by listSide, and the
         * favorites panel takes the other side. For example, a 480-wide screen, bounds {152, 328},
         * RIGHT side and maxWidth 1.0 give a 152 px main panel at x 328 and a 152 px favorites
         * panel at x 0.
         */
        void layout(Screen screen) {
            ItemListConfig c = config();
            boolean rightSide = c.general.listSide == ItemListConfig.ListSide.RIGHT;

            // Main panel
            int availWidth = (int) Math.floor((rightSide ? screen.width - bounds[1] : bounds[0])
                    * Math.clamp(c.general.maxWidth, 0.25f, 1.0f));
            // Below 80 px of room the panel is hidden.
            mainShown = availWidth >= 80;
            // The right-side panel is aligned to the screen's right edge; the left-side panel
            // starts at 0.
            int panelX = rightSide ? screen.width - availWidth : 0;
            int inner = availWidth - 2;
            boolean onCursor = c.mainList.centeredSearchBar;

            grid.setX(panelX);
            grid.setY(0);
            grid.setWidth(Math.max(0, inner - 2));
            // With the centred bar, the search sits under the container, so the grid gets the full
            // height. Otherwise a 20 px strip at the bottom is kept for the search row.
            grid.setHeight(onCursor ? screen.height : screen.height - 20);

            // Column count, then the offset that lines the search up with the columns. With grid
            // width 148 and itemSize 18: ceil(132 / 18) = 8 columns, centring (132 − 144) / 2 =
            // −6, so the side bar starts at 328 + 15 − 6 = 337.
            int slots = Math.max(1, (int) Math.ceil((double) Math.max(1, grid.getWidth() - 16) / grid.itemSize()));
            int centring = (grid.getWidth() - 16 - slots * grid.itemSize()) / 2;
            int searchY, searchX, searchW;
            if (onCursor) {
                searchY = screen.height - 20;
                searchX = bounds[0];
                // The centred bar spans the container width minus 16 px for the settings button,
                // and is never narrower than 40 px.
                searchW = Math.max(40, bounds[1] - bounds[0] - 16);
            } else {
                searchX = panelX + 15 + centring;
                searchY = screen.height - 20;
                // In the side panel, the box is inner minus 32 px, at least 40. In the example
                // above, 150 − 32 gives 118.
                searchW = Math.max(40, inner - 16 - 16);
            }
            search.setX(searchX);
            search.setY(searchY);
            search.setWidth(searchW);
            // After a width change, the cursor is moved to the end so the tail of the text stays
            // visible.
            search.moveCursorToEnd(false);
            // Short hint for a short box.
            boolean longHint = font.width(net.minecraft.network.chat.Component.translatable("skyme.itemList.searchHint.long")) + 8 < searchW - 16;
            search.setHint(net.minecraft.network.chat.Component.translatable(
                    longHint ? "skyme.itemList.searchHint.long" : "skyme.itemList.searchHint.short"));

            // The settings button sits right after the box, and the filter button sits 17 px
            // inside the box's right end. In the example, that is 455 and 438.
            settings.setPosition(searchX + searchW, searchY);
            filter.setPosition(searchX + searchW - 17, searchY);

            // Favorite Panel
            int favAvailWidth = (int) Math.floor((rightSide ? bounds[0] : screen.width - bounds[1])
                    * Math.clamp(c.general.maxWidth, 0.25f, 1.0f));
            favoritesShown = favAvailWidth >= 80 && c.favoritesList.enableFavorites;
            int favPanelX = rightSide ? 0 : screen.width - favAvailWidth;
            int favInner = favAvailWidth - 2;

            // Must run before the pin is placed, because it may create, replace or clear
            // pinnedCard.
            refreshFavorites();
            int gridY = 0;
            if (pinnedCard != null) {
                // The card is placed as if 176 px wide. A wider panel centres it: favInner 200
                // puts it 12 px in. From 133 to 176 it is shifted by the shortfall plus 4:
                // favInner 150 starts it 22 px left of the panel's x.
                if (favInner > 176) {
                    pinnedCard.setPosition(favPanelX + (favInner - 176) / 2, 5);
                } else if (favInner > 132) {
                    pinnedCard.setPosition(favPanelX + (favInner - 176) + 4, 5);
                } else if (favoritesShown) {
                    // Too narrow for the pin: unpin it and tell the player.
                    SkyMe.message(net.minecraft.network.chat.Component.translatable("skyme.itemList.pinTooSmall")
                            .withStyle(net.minecraft.ChatFormatting.RED));
                    ItemListFavorites.pin(null);
                    pinnedCard = null;
                }
                // The favorites grid starts directly under the card, at y = 5 + the card's height.
                if (pinnedCard != null) gridY = pinnedCard.getY() + pinnedCard.getHeight();
            }
            favoritesGrid.setX(favPanelX);
            favoritesGrid.setY(gridY);
            favoritesGrid.setWidth(Math.max(0, favInner - 2));
            // Leaves the bottom 20 px strip free, clamped at 0 for very short screens.
            favoritesGrid.setHeight(Math.max(0, screen.height - gridY - 20));

            updateVisibility(screen);
        }

        /** Rebuilds the favorites slots only when the favorites or the repo data changed. */
        void refreshFavorites() {
            // Does nothing until repo data exists, and nothing while the favorites version and the
            // repo generation are unchanged. Otherwise it builds one entry per favorited item,
            // recipe and mob, each with its remover. It then swaps in the new slots and maps, and
            // updates the pin card if the pin changed.
            var data = ItemListRepo.data();
            if (data == null) return;
            if (favoritesVersion == ItemListFavorites.version()
                    && favoritesDataGeneration == ItemListRepo.generation()) {
                return;
            }
            favoritesVersion = ItemListFavorites.version();
            favoritesDataGeneration = ItemListRepo.generation();

            List<ItemListEntries.Slot> slots = new ArrayList<>();
            Map<ItemListEntry, Runnable> removers = new IdentityHashMap<>();
            Map<ItemListEntry, JsonObject> recipes = new IdentityHashMap<>();
            for (String key : ItemListFavorites.items()) {
                SkyblockId id = SkyblockId.parse(key);
                // Keys that do not parse as a SkyBlock id are skipped silently.
                if (id == null) continue;
                // The ingredient uses the lower-cased id type and a count of 1. An all-digit extra
                // becomes the numeric value, so "3" gives 3, while any other extra gives 0.
                var ing = new dev.altevo.skyme.features.itemlist.data.RepoData.Ingredient(
                        id.type().name().toLowerCase(java.util.Locale.ROOT), id.id(), id.extra(),
                        id.extra() != null && id.extra().chars().allMatch(Character::isDigit)
                                ? Integer.parseInt(id.extra()) : 0, 1);
                // Resolved once here and captured, so the entry's supplier keeps returning this
                // same stack until the next rebuild.
                ItemStack stack = RepoStacks.ingredient(data, ing);
                ItemListEntry entry = new ItemListEntry(
                        ItemListCategoryFilter.ITEM, key, key, false, null, null, () -> stack
                );
                // Each remover calls the toggle that matches the favorite's kind: item, recipe or
                // mob.
                removers.put(entry, () -> ItemListFavorites.toggle(id));
                slots.add(single(entry));
            }
            for (JsonObject json : ItemListFavorites.recipes()) {
                RepoData.Recipe recipe = ItemListActions.recipe(json);
                // Recipe JSON that no longer parses is skipped. The favorite itself is kept in
                // storage.
                if (recipe == null) continue;
                ItemStack output = RepoStacks.ingredient(data, recipe.output());
                var entry = favoriteRecipeEntry(output);
                // Records the JSON for each recipe tile. A ctrl+left click pins that recipe, and
                // openMenu uses it for the pin and unfavorite options.
                recipes.put(entry, json);
                removers.put(entry, () -> ItemListFavorites.toggleRecipe(json));
                slots.add(single(entry));
            }
            // Favorited mobs resolve to the entries the main list built for them.
            for (String id : ItemListFavorites.mobs()) {
                ItemListEntry resolved = findMobEntry(id);
                if (resolved == null) continue; // no longer in the list
                // A fresh wrapper, so the identity maps key the favorites tile and not the
                // main-grid entry. Without it, the same mob in the main grid would match this
                // remover.
                ItemListEntry entry = new ItemListEntry(
                        resolved.category, resolved.sortId, resolved.familyId, resolved.vanilla,
                        resolved.mobKey, resolved.npc, resolved::stack
                );
                removers.put(entry, () -> ItemListFavorites.toggleMob(id));
                slots.add(single(entry));
            }
            // The new maps are assigned only after the build, so the old ones stay consistent
            // while it runs.
            favoriteRemovers = removers;
            favoriteRecipes = recipes;
            favoriteSlots = List.copyOf(slots);
            // Only rebuild the card when the pin changed.
            JsonObject pin = ItemListFavorites.pinned();
            // No pin clears the card. A different pin rebuilds it, and an equal pin keeps the
            // existing card.
            if (pin == null) {
                pinnedCard = null;
                pinnedJson = null;
            } else if (!pin.equals(pinnedJson)) {
                RepoData.Recipe recipe = ItemListActions.recipe(pin);
                pinnedJson = pin;
                // A pin that fails to parse leaves no card. pinnedJson still records it, so the
                // parse is not retried every frame until the pin changes.
                pinnedCard = recipe == null ? null : new RecipeCard(data, recipe, true, () -> {});
            }
        }

        /**
         * Wraps an entry as a slot whose group contains only that entry.
         */
        private static ItemListEntries.Slot single(ItemListEntry entry) {
            return new ItemListEntries.Slot(entry, List.of(entry));
        }

        /** The mob entry for this id: an exact sort id match, else the first mob key match. */
        private static @Nullable ItemListEntry findMobEntry(String id) {
            ItemListEntry byKey = null;
            for (ItemListEntry candidate : ItemListModel.all()) {
                if (candidate.npc == null && candidate.mobKey == null) continue;
                if (id.equals(candidate.sortId)) return candidate;
                if (byKey == null && id.equals(candidate.mobKey)) byKey = candidate;
            }
            return byKey;
        }

        /** A copy of the recipe output with the pin hint added to its lore. */
        private static ItemListEntry favoriteRecipeEntry(ItemStack stack) {
            // Works on a copy, so the added lore line never changes the stack resolved from the
            // repo.
            ItemStack shown = stack.copy();
            List<net.minecraft.network.chat.Component> lines =
                    new ArrayList<>(shown.getOrDefault(net.minecraft.core.component.DataComponents.LORE,
                            net.minecraft.world.item.component.ItemLore.EMPTY).lines());
            // The hint is appended after any existing lore, in gray and non-italic.
            lines.add(net.minecraft.network.chat.Component.translatable("skyme.itemList.pinHint")
                    .withStyle(s -> s.withItalic(false).withColor(net.minecraft.ChatFormatting.GRAY)));
            shown.set(net.minecraft.core.component.DataComponents.LORE,
                    new net.minecraft.world.item.component.ItemLore(lines));
            // Every recipe tile gets "recipe" as its sort id and family id. The tiles are told
            // apart only by object identity in the maps.
            return new ItemListEntry(ItemListCategoryFilter.ITEM, "recipe", "recipe",
                    false, null, null, () -> shown);
        }

        /**
         * The enabled switch gates everything. The main grid additionally follows hideListWhen,
         * and the favorites grid hides when it has no slots, while the pin card still shows.
         */
        void updateVisibility(Screen screen) {
            boolean enabled = config().general.enabled;
            boolean mainVisible = enabled && mainShown;
            grid.visible = mainVisible && gridVisible();
            search.setVisible(mainVisible);
            filter.visible = mainVisible;
            settings.visible = mainVisible;

            boolean favoritesVisible = enabled && favoritesShown;
            favoritesGrid.visible = favoritesVisible && !favoriteSlots.isEmpty();
            if (pinnedCard != null) pinnedCard.visible = favoritesVisible;
        }

        /**
         * Per frame, before paint: reattaches when the bounds, the favorites or the pin changed,
         * and refreshes exclusions and visibility.
         */
        void beforeRender(Screen screen) {
            // Captured before the refresh, so a rebuild done by the refresh shows up as a version
            // change below.
            int version = favoritesVersion;
            refreshFavorites();
            int[] current = bounds(screen);
            // Reattaches when the bounds exist and either they or the screen width moved, or when
            // the favorites were rebuilt, or when the pin card changed. If the screen now reports
            // no bounds, the previous ones are reused.
            if (current != null && (current[0] != bounds[0] || current[1] != bounds[1]
                    || screen.width != screenWidth) || version != favoritesVersion
                    || attachedPinned != pinnedCard) {
                attach(screen, current != null ? current : bounds);
            }
            // The no-results marker is suppressed while a calculation is shown, since a
            // calculation does not search.
            search.setNoResults(ItemListModel.noResults() && calculation == null);
            // Recomputed every frame because potion effects and registered exclusions can change
            // at any time.
            List<ScreenRectangle> obstructions = exclusions(screen);
            grid.setExclusions(obstructions);
            favoritesGrid.setExclusions(obstructions);
            updateVisibility(screen);
            // Drop a closed menu, or any menu once the overlay is off.
            if (menu != null && (menu.closed() || !config().general.enabled)) menu = null;
            // Tiles stop reacting to hover while a menu is open, because the menu is drawn above
            // them.
            grid.setHoverBlocked(menu != null);
            favoritesGrid.setHoverBlocked(menu != null);
        }

        /**
         * Each nextStratum call starts a layer above what has been drawn. The help goes first, and
         * the context menu then gets a further layer above the help.
         */
        void afterRender(Screen screen, GuiGraphicsExtractor graphics, int mx, int my) {
            // The search help and the context menu each draw on a stratum above everything else.
            if (search.isVisible() && search.helpShown(mx, my)) {
                graphics.nextStratum();
                search.extractHelp(graphics, screen.width, screen.height);
            }
            ItemContextMenu open = menu;
            if (open != null && !open.closed()) {
                graphics.nextStratum();
                open.extractRenderState(graphics, font, mx, my);
            }
        }

        /** True when the slot doesn't match the inventory search and should be dimmed. */
        boolean dims(Screen screen, Slot slot) {
            // Nothing is dimmed unless the inventory search mode is on and the box is visible.
            // Blank text, help text, empty slots and non-container screens are also never dimmed.
            if (!search.inventorySearch() || !search.isVisible()) return false;
            if (!(screen instanceof AbstractContainerScreen)) return false;
            String text = search.getValue();
            if (text.isBlank() || ItemSearch.isHelp(text)) return false;
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) return false;
            boolean fuzzy = config().mainList.fuzzySearch;
            // The mixin calls this while drawing every slot, so the parse only runs
            // when the text or the favorite set has changed.
            int favorites = dev.altevo.skyme.features.itemlist.ItemListFavorites.version();
            if (!text.equals(inventoryText) || favorites != inventoryFavoritesVersion) {
                inventoryText = text;
                inventoryFavoritesVersion = favorites;
                inventoryQuery = ItemSearch.parseInventory(text);
            }
            ItemSearch.Query query = inventoryQuery;
            // Returns true, meaning dim, when the slot does not match. A filtered query is checked
            // against the item's subject; anything else falls back to a plain text match on name,
            // lore and id.
            return query != null && query.filtered()
                    ? !ItemSearch.matchesSubject(query, dev.altevo.skyme.features.itemlist.ItemFilters.subject(stack), fuzzy)
                    : !matches(text, stack, fuzzy);
        }

        /** Lore is searched too, so typing part of a description still finds the item. */
        private static boolean matches(String search, ItemStack stack, boolean fuzzy) {
            // The name, the lore lines joined by single spaces, and the custom-data "id" string
            // are all compared in lower case with formatting stripped. A missing id becomes "".
            String name = net.minecraft.ChatFormatting.stripFormatting(stack.getHoverName().getString());
            StringBuilder lore = new StringBuilder();
            net.minecraft.world.item.component.ItemLore loreComponent = stack.getOrDefault(
                    net.minecraft.core.component.DataComponents.LORE,
                    net.minecraft.world.item.component.ItemLore.EMPTY);
            for (net.minecraft.network.chat.Component line : loreComponent.lines()) {
                if (!lore.isEmpty()) lore.append(' ');
                lore.append(net.minecraft.ChatFormatting.stripFormatting(line.getString()));
            }
            net.minecraft.world.item.component.CustomData custom = stack.get(
                    net.minecraft.core.component.DataComponents.CUSTOM_DATA);
            String id = custom == null ? "" : custom.copyTag().getStringOr("id", "").toLowerCase(java.util.Locale.ROOT);
            return ItemSearch.matchesText(
                    search,
                    name == null ? "" : name.toLowerCase(java.util.Locale.ROOT),
                    lore.toString().toLowerCase(java.util.Locale.ROOT),
                    id,
                    fuzzy
            );
        }

        /** Areas the grids must avoid: the inventory's effect column and every registered exclusion. */
        List<ScreenRectangle> exclusions(Screen screen) {
            // Collects rectangles to keep free. In the player inventory with active effects, it
            // adds one box per effect next to the window, starting at leftPos + imageWidth + 2,
            // provided at least 32 px remain. It then appends every registered provider's result.
            List<ScreenRectangle> found = new ArrayList<>();
            // The effects column next to the inventory; with less than 120 px free it is 32 px wide.
            if (screen instanceof InventoryScreen inventory
                    && net.minecraft.client.Minecraft.getInstance().player != null) {
                java.util.Collection<net.minecraft.world.effect.MobEffectInstance> effects =
                        net.minecraft.client.Minecraft.getInstance().player.getActiveEffects();
                var acc = (dev.altevo.skyme.mixin.containers.ContainerScreenPositionAccessor) inventory;
                int effectX = acc.skyme$museum$getLeftPos() + acc.skyme$museum$getImageWidth() + 2;
                int freeWidth = screen.width - effectX;
                if (!effects.isEmpty() && freeWidth >= 32) {
                    // The row step is 33 px for up to five effects; beyond that, 132 px is shared
                    // across the gaps. For example, 7 effects give 132 / 6 = 22 px.
                    int stepY = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
                    int effectY = acc.skyme$museum$getTopPos();
                    for (net.minecraft.world.effect.MobEffectInstance effect
                            : com.google.common.collect.Ordering.natural().sortedCopy(effects)) {
                        // Narrow space gets 32 px icon-only boxes. From 120 px of free space, each
                        // box is 39 px plus the effect name's width.
                        int boxWidth = freeWidth < 120
                                ? 32
                                : 39 + font.width(effect.getEffect().value().getDisplayName());
                        found.add(new ScreenRectangle(effectX, effectY, boxWidth, 32));
                        effectY += stepY;
                    }
                }
            }
            for (var exclusion : EXCLUSIONS) {
                try {
                    found.addAll(exclusion.apply(screen));
                } catch (RuntimeException ignored) {
                    // A failing exclusion provider is skipped.
                }
            }
            return found;
        }

        /**
         * Set by size changes, filter changes and real search changes. The removal hook clears it
         * and saves once.
         */
        boolean dirty = false;

        /** The item under the cursor, whichever panel holds it. */
        @Nullable ItemListEntry hoveredEntry() {
            // The favorites grid is checked first, so it wins if both grids report a hover.
            if (favoritesGrid.visible && favoritesGrid.hovered() != null) return favoritesGrid.hovered();
            if (grid.visible && grid.hovered() != null) return grid.hovered();
            return null;
        }

        /**
         * Wraps doAllowKey so an exception is logged instead of escaping into the screen's key
         * handling.
         */
        boolean allowKey(Screen screen, KeyEvent event) {
            try {
                return doAllowKey(screen, event);
            } catch (RuntimeException e) {
                // Returning false would eat the key; on failure the key goes through.
                SkyMe.LOGGER.error("[SkyMe] Item list key failed", e);
                return true;
            }
        }

        /**
         * Keys are handled in priority order. An open menu takes every key, and ctrl+hide toggles
         * the overlay. A focused search takes typing, then come the jump key, card history, a
         * hovered tile, card items, the pinned card, and finally a hovered container slot.
         * Returning true lets the screen handle the key.
         */
        private boolean doAllowKey(Screen screen, KeyEvent event) {
            ItemContextMenu menu = this.menu;
            if (menu != null) {
                menu.keyPressed(event);
                // Cleared only if the menu was not replaced during keyPressed, so a menu opened
                // from an option is kept.
                if (menu.closed() && this.menu == menu) this.menu = null;
                return false;
            }
            // Hiding is the escape hatch, so it works even while the search holds the keys.
            if (HIDE_OVERLAY.matches(event) && (event.hasControlDownWithQuirk() || net.minecraft.client.Minecraft.getInstance().hasControlDown())) {
                // The toggle is saved immediately rather than through dirty, so it survives even
                // without a screen removal.
                config().general.enabled = !config().general.enabled;
                SkyMeConfigManager.save();
                updateVisibility(screen);
                return false;
            }

            // Includes mainShown, so the search and jump keys do nothing when the main panel has
            // no room.
            boolean enabled = config().general.enabled && mainShown;
            if (enabled && search.isFocused() && search.isVisible()) {
                if (event.isEscape()) return true; // the screen handles escape
                // Enter is consumed even when there is no calculation to accept.
                if (event.isConfirmation()) {
                    acceptCalculation();
                    return false;
                }
                // Every other key goes to the box and is consumed, so keys the screen would
                // normally act on are typed instead.
                search.keyPressed(event);
                return false;
            }
            // The jump gives the search real screen focus.
            if (enabled && JUMP_TO_SEARCH.matches(event)) {
                // Focusing the box through the screen as well makes later clicks release the focus
                // consistently in doAllowClick.
                screen.setFocused(search);
                search.setFocused(true);
                return false;
            }
            if (screen instanceof PagedCardScreen card && PREVIOUS_RECIPE.matches(event)) {
                card.back();
                return false;
            }
            // A hovered list tile takes the item keys first.
            ItemListEntry focused = config().general.enabled ? hoveredEntry() : null;
            // The key is consumed only if one of the item keys matched. Any other key still
            // reaches the screen.
            if (focused != null) return !itemKey(event, focused.stack(), focused);
            if (screen instanceof PagedCardScreen card) {
                ItemStack stack = card.hoveredStack();
                if (stack != null) return !itemKey(event, stack, null);
                RecipeCard hoveredCard = card.hoveredRecipeCard();
                // Over the card itself rather than an item on it, the favorite key toggles the
                // whole recipe as a favorite.
                if (hoveredCard != null && FAVORITE.matches(event)) {
                    ItemListFavorites.toggleRecipe(hoveredCard.recipe().json());
                    return false;
                }
            }
            // The pinned card: its items, then the card itself.
            if (pinnedCard != null && pinnedCard.visible) {
                ItemStack stack = pinnedCard.hoveredStack();
                if (stack != null) return !itemKey(event, stack, null);
                if (pinnedCard.hoveredCardOnly() && FAVORITE.matches(event)) {
                    ItemListFavorites.toggleRecipe(pinnedCard.recipe().json());
                    return false;
                }
            }
            // Any hovered container slot holding an item with a SkyBlock id.
            if (screen instanceof AbstractContainerScreen container) {
                // The hovered slot is read through a mixin accessor. Only items with a SkyBlock id
                // take the item keys.
                Slot slot = ((dev.altevo.skyme.mixin.items.ItemsDungeonProfitScreenAccessor) container).skyme$items$dp$getHoveredSlot();
                if (slot != null && slot.hasItem() && SkyblockId.of(slot.getItem()) != null) {
                    return !itemKey(event, slot.getItem(), null);
                }
            }
            return true;
        }

        /** Runs the bound key against one stack and reports whether it matched. */
        private boolean itemKey(KeyEvent event, ItemStack stack, @Nullable ItemListEntry entry) {
            NpcTarget npc = entry == null ? null : entry.npc;
            if (VIEW_RECIPE.matches(event)) {
                ItemListActions.openRecipes(stack, npc);
                return true;
            }
            if (VIEW_USAGE.matches(event)) {
                ItemListActions.openUsages(stack, npc);
                return true;
            }
            if (FAVORITE.matches(event)) {
                Runnable remove = entry == null ? null : favoriteRemovers.get(entry);
                if (remove != null) {
                    remove.run();
                } else {
                    ItemListActions.toggleFavorite(stack, entry);
                }
                return true;
            }
            return false;
        }

        /** Enter replaces the search with the calculation's result. */
        void acceptCalculation() {
            ItemListConfig.Calculator c = config().calculator;
            // Does nothing without a successful calculation, or when replaceWithEnter is off.
            if (calculation == null || !calculation.success() || !c.replaceWithEnter) return;
            String replaced = ItemListCalculator.replacement(calculation, c.requiresEquals);
            search.setValue(replaced);
            search.moveCursorToEnd(false);
        }

        /**
         * Wraps doAllowClick so an exception is logged and the click still reaches the screen.
         */
        boolean allowClick(Screen screen, MouseButtonEvent event) {
            try {
                return doAllowClick(screen, event);
            } catch (RuntimeException e) {
                // Returning false would eat the click; a failure here must not cost the container its clicks.
                SkyMe.LOGGER.error("[SkyMe] Item list click failed", e);
                return true;
            }
        }

        /**
         * Clicks are handled in order. An open menu takes the click, then the previous-recipe
         * mouse binding on card screens, then search focus and clearing. Next comes the overlay
         * switch, then a hovered tile, where ctrl+left pins a favorited recipe, right-click opens
         * the menu or the wiki, and other buttons run their action. Last is a right-click on a
         * recipe card item.
         */
        private boolean doAllowClick(Screen screen, MouseButtonEvent event) {
            ItemContextMenu menu = this.menu;
            if (menu != null) {
                menu.mouseClicked(event.x(), event.y(), event.button());
                if (menu.closed() && this.menu == menu) this.menu = null;
                return false;
            }
            if (screen instanceof PagedCardScreen card && PREVIOUS_RECIPE.matchesMouse(event)) {
                card.back();
                return false;
            }
            boolean onFilter = filter.visible && filter.isMouseOver(event.x(), event.y());
            // The search holds the keys until something else is clicked, then lets go.
            boolean onSearch = !onFilter && search.isVisible() && search.isMouseOver(event.x(), event.y());
            // Clicking anywhere except the box or the filter releases the box's focus, from the
            // screen too, so keys return to the screen.
            if (!onSearch && !onFilter && search.isFocused()) {
                search.setFocused(false);
                if (screen.getFocused() == search) screen.setFocused(null);
            }
            // A right-click on the box clears its text and is consumed.
            if (onSearch && event.button() == 1) {
                search.setValue("");
                return false;
            }
            // A disabled overlay leaves clicks to the screen.
            if (!config().general.enabled) return true;
            ItemListEntry entry = hoveredEntry();
            if (entry != null) {
                dev.altevo.skyme.features.sounds.skyme.SkyMeSounds.play(
                        dev.altevo.skyme.features.sounds.skyme.SkyMeSound.ITEM_LIST,
                        () -> net.minecraft.client.Minecraft.getInstance().getSoundManager()
                                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                                        .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f))
                );
                JsonObject favoriteRecipe = favoriteRecipes.get(entry);
                // Button 0 is the left button. The pin applies only to recipe tiles of the
                // favorites grid.
                if (favoriteRecipe != null && event.button() == 0 && event.hasControlDownWithQuirk()) {
                    ItemListFavorites.pin(favoriteRecipe);
                    return false;
                }
                // A right-click opens the menu, ctrl+right opens the wiki.
                if (event.button() == 1 && config().general.rightClickMenu) {
                    if (event.hasControlDownWithQuirk() || net.minecraft.client.Minecraft.getInstance().hasControlDown()) {
                        ItemListActions.openWiki(entry.stack(), entry.npc);
                    } else {
                        openMenu(screen, entry.stack(), entry, event.x(), event.y());
                    }
                    return false;
                }
                ItemListActions.run(ItemListActions.actionFor(event.button()), entry.stack(), entry.npc);
                return false;
            }
            // Right-click on an item of a recipe card, either the screen's own or the pinned one.
            if (event.button() == 1 && config().general.rightClickMenu) {
                // Reached only when no list tile is hovered. It covers the card screen's items and
                // the pinned card's items.
                ItemStack stack = hoveredCardStack(screen);
                if (stack != null) {
                    dev.altevo.skyme.features.sounds.skyme.SkyMeSounds.play(
                            dev.altevo.skyme.features.sounds.skyme.SkyMeSound.ITEM_LIST,
                            () -> net.minecraft.client.Minecraft.getInstance().getSoundManager()
                                    .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                                            .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f))
                    );
                    if (event.hasControlDownWithQuirk() || net.minecraft.client.Minecraft.getInstance().hasControlDown()) {
                        ItemListActions.openWiki(stack, null);
                    } else {
                        openMenu(screen, stack, null, event.x(), event.y());
                    }
                    return false;
                }
            }
            return true;
        }

        /** The item the pointer rests on in a card - the recipe screen's own, or the pinned one. */
        @Nullable ItemStack hoveredCardStack(Screen screen) {
            ItemStack stack = null;
            if (screen instanceof PagedCardScreen) {
                stack = ((PagedCardScreen) screen).hoveredStack();
            }
            if (stack == null && pinnedCard != null && pinnedCard.visible) stack = pinnedCard.hoveredStack();
            if (stack == null || stack.isEmpty()) return null;
            // Only items and mobs the list knows open a menu.
            return (SkyblockId.of(stack) != null || RepoStacks.mobKey(stack) != null) ? stack : null;
        }

        /** The right-click menu for one stack. */
        void openMenu(Screen screen, ItemStack stack, @Nullable ItemListEntry entry, double mx, double my) {
            // Builds the options in a fixed order: open, pin or unpin, favorite, market, wiki. The
            // label of the open option depends on the kind: an NPC shows the way, a mob shows
            // drops, anything else shows the recipe.
            if (stack.isEmpty()) return;
            @Nullable NpcTarget npc = entry == null ? null : entry.npc;
            Runnable unfavorite = entry == null ? null : favoriteRemovers.get(entry);
            JsonObject favoriteRecipe = entry == null ? null : favoriteRecipes.get(entry);
            // A bare mob and a mob tile that only represents it are the same thing here.
            boolean mobish = npc == null
                    && ((entry != null && entry.mobKey != null) || RepoStacks.mobKey(stack) != null);
            java.util.List<ItemContextMenu.Option> options = new java.util.ArrayList<>();
            String openLabel = npc != null ? "showWay" : mobish ? "showDrops" : "showRecipe";
            options.add(new ItemContextMenu.Option(Component.translatable("skyme.itemList.menu." + openLabel),
                    null, true, () -> ItemListActions.openRecipes(stack, npc)));
            // Pinning is offered for plain items only.
            if (npc == null && !mobish && config().favoritesList.enableFavorites) {
                // A favorited recipe tile compares its own JSON with the pin. Other items ask
                // whether the current pin belongs to them.
                if (favoriteRecipe != null
                        ? favoriteRecipe.equals(ItemListFavorites.pinned())
                        : ItemListActions.isPinnedFor(stack)) {
                    options.add(new ItemContextMenu.Option(Component.translatable("skyme.itemList.menu.unpin"),
                            null, true, () -> ItemListFavorites.pin(null)));
                } else {
                    JsonObject pinned = favoriteRecipe != null ? favoriteRecipe : ItemListActions.firstRecipe(stack);
                    // The pin option is disabled when the item has no recipe to pin.
                    options.add(new ItemContextMenu.Option(Component.translatable("skyme.itemList.menu.pin"),
                            null, pinned != null, () -> ItemListFavorites.pin(pinned)));
                }
            }
            // Recipe tiles always offer the recipe-unfavorite label. Other items show unfavorite
            // when a remover exists or the item is already a favorite.
            boolean keep = unfavorite != null || ItemListActions.isFavorite(stack, entry);
            String favoriteLabel = favoriteRecipe != null ? "skyme.itemList.recipe.unfavorite"
                    : keep ? "skyme.itemList.menu.unfavorite" : "skyme.itemList.menu.favorite";
            options.add(new ItemContextMenu.Option(Component.translatable(favoriteLabel),
                    null, true, () -> {
                if (unfavorite != null) unfavorite.run();
                else ItemListActions.toggleFavorite(stack, entry);
            }));

            // Offered only for plain items, and only when a market search exists; its label comes
            // from that search.
            var market = npc == null && !mobish ? ItemListActions.marketSearch(stack) : null;
            if (market != null) {
                options.add(new ItemContextMenu.Option(market.label(), null, true,
                        () -> ItemListActions.searchMarket(stack)));
            }
            // Disabled when the item has no wiki page.
            var repoData = ItemListRepo.data();
            boolean wiki = repoData != null && ItemListActions.wikiUrl(repoData, stack) != null;
            options.add(new ItemContextMenu.Option(Component.translatable("skyme.itemList.menu.wiki"),
                    Component.translatable("skyme.itemList.menu.wikiHint"), wiki,
                    () -> ItemListActions.openWiki(stack, npc)));

            // Opened at the cursor with the screen size and the content edges. The panels keep it
            // until it closes, is replaced, or a scroll or screen change drops it.
            menu = new ItemContextMenu(font, stack.getHoverName(), options,
                    (int) mx, (int) my, screen.width, screen.height, bounds[0], bounds[1]);
            // The menu paints above the lists, so their hover is blocked while it is open.
            grid.setHoverBlocked(true);
            favoritesGrid.setHoverBlocked(true);
        }

        /**
         * Scrolling while a menu is open closes the menu and is swallowed. Otherwise the favorites
         * grid, the main grid and the filter are tried in that order, and the first one that
         * handles the scroll consumes it.
         */
        boolean allowScroll(double mx, double my, double horizontal, double vertical) {
            // Scrolling closes an open menu and is swallowed.
            if (menu != null) {
                menu = null;
                return false;
            }
            // With the overlay off, scrolling is left to the screen.
            if (!config().general.enabled) return true;
            if (favoritesGrid.visible && favoritesGrid.mouseScrolled(mx, my, horizontal, vertical)) {
                return false;
            }
            if (grid.visible && grid.mouseScrolled(mx, my, horizontal, vertical)) {
                return false;
            }
            if (filter.visible && filter.mouseScrolled(mx, my, horizontal, vertical)) {
                return false;
            }
            return true;
        }
    }

    // Accessors for the tests.

    public static @Nullable ItemGrid mainGridForTesting() {
        // Each test accessor returns null until a qualifying screen has created the shared panels.
        return panels == null ? null : panels.grid;
    }

    public static @Nullable SearchBox searchForTesting() {
        return panels == null ? null : panels.search;
    }

    public static @Nullable FilterButton filterForTesting() {
        return panels == null ? null : panels.filter;
    }

    public static @Nullable ItemGrid favoritesGridForTesting() {
        return panels == null ? null : panels.favoritesGrid;
    }

    public static @Nullable ItemContextMenu menuForTesting() {
        return panels == null ? null : panels.menu;
    }

    /** True while the right-click menu is open. */
    public static boolean contextMenuOpen() {
        // A menu can report closed before it is cleared by the next frame or input, so closed() is
        // checked as well.
        Panels panels = ItemListScreens.panels;
        return panels != null && panels.menu != null && !panels.menu.closed();
    }
}
