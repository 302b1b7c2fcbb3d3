/*
 * Replaces a Kuudra party-finder chest menu with a custom screen built from the slots of the open
 * ChestMenu. In list mode, player heads become party rows and the bottom-row items become refresh,
 * page, settings and create controls; any other page is shown as a grid of item tiles, two per
 * row. Every button or tile click is forwarded to the server as a container slot click, and the
 * server's reply arrives through updateHandler or markDirty. tick then rebuilds through update
 * once more than 60 ms have passed since the last change. If the menu turns out to be a dungeon
 * finder, the screen hands over to PartyFinderScreen, and on any error it falls back to a plain
 * ContainerScreen.
 */
package dev.altevo.skyme.features.containers.partyfinder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The screen keeps the latest menu and its title, plus the slot indices found during the last
 * rebuild, which the buttons need in order to click the right slot.
 */
public class KuudraPartyFinderScreen extends Screen {

    /**
     * Shared by the list row width, the background panel (ROW_WIDTH + 22 = 358 px) and the
     * scrollbar position, so changing it moves all three together.
     */
    private static final int ROW_WIDTH = 336;

    /**
     * Not final because updateHandler swaps in the menu the server sends after each click.
     */
    private ChestMenu handler;
    private final Inventory inventory;

    private Component name;
    private Mode mode = Mode.LIST;
    public KuudraListWidget list;

    private EditBox searchField;
    private Button refreshButton, previousPageButton, nextPageButton;
    private Button partyFinderTab, settingsTab, createTab;

    /**
     * A value of -1 means the control was not found on the current page; every click handler
     * checks for it before sending a click.
     */
    private int refreshSlot = -1;
    private int prevPageSlot = -1;
    private int nextPageSlot = -1;
    private int settingsSlot = -1;
    private int createSlot = -1;
    private int backSlot = -1;

    /**
     * The dirty flag debounces rebuilds: each markDirty restarts the timer, so a burst of slot
     * updates leads to a single update call once 60 ms pass without another change.
     */
    private boolean dirty = false;
    private long dirtiedTime;
    /**
     * Set by clickSlot and cleared only by update, so tiles ignore clicks and the "Waiting for
     * server" pill stays on screen until the next rebuild.
     */
    private boolean waitingForServer = false;
    /**
     * Set by the page and refresh buttons so that the next list rebuild scrolls back to the top;
     * grid rebuilds leave the flag untouched.
     */
    private boolean resetScroll = false;
    /**
     * Set before another screen takes over the same menu, so that removed() skips handler.removed
     * and the menu stays open for the new screen.
     */
    private boolean aborted = false;
    private int lastClickedSlot = -1;

    /** Live accessors so a palette switch retints everything the screen draws. */
    public static int accent() {
        return SkyMeUi.pick(0xFFC2561A, 0xFFFF8A4C);
    }

    public static int accentDim() {
        return SkyMeUi.pick(0xFFD39A74, 0xFF9A4A22);
    }

    public static int accentWarm() {
        return SkyMeUi.pick(0xFF9A5200, 0xFFFFB067);
    }

    public static int card() {
        return SkyMeUi.pick(0xFFD9D5D3, 0xFF2E2927);
    }

    public static int cardHover() {
        return SkyMeUi.pick(0xFFEEE0D3, 0xFF3E3129);
    }

    /**
     * Shown in the search field while it is empty.
     */
    private static final Component SEARCH_HINT = Component.translatable("skyme.containers.kuudraPartyFinder.searchHint")
        .withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY);

    private enum Mode { LIST, GRID }

    /**
     * Compares against the three exact lowercase strings only, with no trimming or case folding,
     * so the caller must pass the title already normalised.
     */
    public static boolean isPageTitle(String title) {
        return title.equals("party finder") || title.equals("search settings") || title.equals("group builder");
    }

    public KuudraPartyFinderScreen(ChestMenu handler, Inventory inventory, Component name) {
        super(name);
        this.handler = handler;
        this.inventory = inventory;
        this.name = name;
    }

    @Override
    protected void init() {
        super.init();

        // The list takes 80% of the screen height, with its top at 10% but never above 43 px,
        // leaving room for the tabs 39 px above it and the search row 12 px above it. For a height
        // of 480 the top is at 48; for a height of 300 it is clamped to 43.
        list = new KuudraListWidget(minecraft, this.width, (int)(this.height * 0.8), Math.max(43, (int)(this.height * 0.1)));

        int rowLeft = list.getRowLeft();
        // The field is 294 px wide, and the three 12 px buttons sit to its right: previous at
        // +294, next at +306, refresh at +318. The responder feeds every keystroke into the list
        // filter.
        searchField = new PartyFinderStyle.ThemedEditBox(this.font, rowLeft + 12, Math.max(43, (int)(this.height * 0.1)) - 12, 294, 12, Component.literal("Search..."))
            .accent(accent(), accentDim());
        searchField.setHint(SEARCH_HINT);
        searchField.setResponder(list::setSearch);

        // Sends a left click to the emerald-block slot found in the bottom row and asks for the
        // scroll to reset on the next rebuild.
        refreshButton = ((PartyFinderStyle.ThemedButton) PartyFinderStyle.button(Component.literal("⟳").setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)), b -> {
            if (refreshSlot != -1) {
                clickSlot(refreshSlot, 0);
                resetScroll = true;
            }
        }, searchField.getX() + searchField.getWidth() + 24, searchField.getY(), 12, 12)).accent(accent(), accentWarm());

        previousPageButton = ((PartyFinderStyle.ThemedButton) PartyFinderStyle.button(Component.literal("←"), b -> {
            if (prevPageSlot != -1) {
                clickSlot(prevPageSlot, 0);
                resetScroll = true;
            }
        }, searchField.getX() + searchField.getWidth(), searchField.getY(), 12, 12)).accent(accent(), accentWarm());

        nextPageButton = ((PartyFinderStyle.ThemedButton) PartyFinderStyle.button(Component.literal("→"), b -> {
            if (nextPageSlot != -1) {
                clickSlot(nextPageSlot, 0);
                resetScroll = true;
            }
        }, searchField.getX() + searchField.getWidth() + 12, searchField.getY(), 12, 12)).accent(accent(), accentWarm());

        // Each tab is 110 px wide. The party-finder tab gets 112 px at rowLeft, settings starts at
        // rowLeft + 116 and create at rowLeft + 230.
        int gap = 2;
        int tabWidth = 114 - gap * 2;
        partyFinderTab = ((PartyFinderStyle.ThemedButton) PartyFinderStyle.tab(
            Component.translatable("skyme.containers.partyFinder.tabs.partyFinder"),
            b -> {
                // Only in grid mode does this tab do anything: it clicks the bottom-row back arrow
                // found by updateGrid. The supplier passed last is true exactly in list mode.
                if (mode == Mode.GRID && backSlot != -1) clickSlot(backSlot, 0);
            },
            rowLeft, Math.max(43, (int)(this.height * 0.1)) - 39, tabWidth + gap, 20, () -> mode == Mode.LIST)).accent(accent(), accentWarm());
        settingsTab = ((PartyFinderStyle.ThemedButton) PartyFinderStyle.tab(
            Component.translatable("skyme.containers.partyFinder.tabs.searchSettings"),
            b -> {
                if (mode == Mode.LIST && settingsSlot != -1) clickSlot(settingsSlot, 0);
            },
            rowLeft + tabWidth + gap * 3, Math.max(43, (int)(this.height * 0.1)) - 39, tabWidth, 20, () -> mode == Mode.GRID)).accent(accent(), accentWarm());
        // This tab's supplier always returns false, unlike the other two tabs.
        createTab = ((PartyFinderStyle.ThemedButton) PartyFinderStyle.tab(
            Component.translatable("skyme.containers.partyFinder.tabs.createParty"),
            b -> {
                if (mode == Mode.LIST && createSlot != -1) clickSlot(createSlot, 0);
            },
            rowLeft + tabWidth * 2 + gap * 5, Math.max(43, (int)(this.height * 0.1)) - 39, tabWidth, 20, () -> false)).accent(accent(), accentWarm());

        this.addRenderableWidget(list);
        this.addRenderableWidget(searchField);
        this.addRenderableWidget(refreshButton);
        this.addRenderableWidget(previousPageButton);
        this.addRenderableWidget(nextPageButton);
        this.addRenderableWidget(partyFinderTab);
        this.addRenderableWidget(settingsTab);
        this.addRenderableWidget(createTab);

        // init also runs on resize and recreates every widget, so the view is rebuilt right away
        // from the current menu instead of waiting for tick.
        dirtiedTime = System.currentTimeMillis();
        update();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The panel starts 8 px left of the rows and 20 px above the list, and reaches 8 px below
        // its bottom. A thin accent line runs just under the list top.
        this.extractTransparentBackground(graphics);

        int x = list.getRowLeft() - 8;
        int y = list.getY() - 20;
        int width = ROW_WIDTH + 22;
        SkyMeUi.panel(graphics, x, y, width, list.getBottom() - list.getY() + 28);
        PartyFinderStyle.accentLine(graphics, x + 6, list.getY() + 1, width - 12, accent());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        int rowLeft = list.getRowLeft();
        // Search field visibility doubles as the mode check. In list mode the search icon is drawn
        // inside the field; in grid mode the container title goes on the left and the translated
        // title is right-aligned on the same line.
        if (searchField.visible) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, PartyFinderScreen.SEARCH_ICON_TEXTURE, rowLeft + 1, searchField.getY() + 1, 10, 10);
        } else {
            graphics.text(this.font, name, rowLeft + 2, searchField.getY() + 2, accentWarm(), false);
        }

        MutableComponent title = Component.translatable("skyme.containers.kuudraPartyFinder.title");
        int titleX = list.getRowRight() - this.font.width(title) - 2;
        if (!searchField.visible) {
            graphics.text(this.font, title, titleX, searchField.getY() + 2, SkyMeUi.withAlpha(accent(), 0xC0), false);
        }

        // Drawn as a pill near the bottom-right corner for as long as a clicked slot has not yet
        // been answered by a rebuild.
        if (waitingForServer) {
            Component waiting = Component.literal("Waiting for server...");
            SkyMeUi.pill(graphics, this.font, waiting, this.width - this.font.width(waiting) - 6 - 5, this.height - 9 - 6, SkyMeUi.PANEL_RAISED, SkyMeUi.WARN);
        }
    }

    /**
     * Does not rebuild at once; it only marks the screen dirty, so tick picks the change up after
     * the debounce.
     */
    public void updateHandler(ChestMenu handler, Component name) {
        this.handler = handler;
        this.name = name;
        markDirty();
    }

    public void markDirty() {
        dirtiedTime = System.currentTimeMillis();
        dirty = true;
    }

    /**
     * Both flags are cleared first, so they stay reset even when a rebuild hands off early. A
     * title containing "Party Finder" (case-sensitive) selects list mode; any other title selects
     * grid mode. A false return means the screen was already replaced, so applyMode is skipped.
     * Any exception, including an empty grid, aborts only once.
     */
    public void update() {
        dirty = false;
        waitingForServer = false;
        try {
            if (name.getString().contains("Party Finder")) {
                mode = Mode.LIST;
                if (!updateList()) return;
            } else {
                mode = Mode.GRID;
                if (!updateGrid()) return;
            }
            applyMode();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Kuudra party finder failed, falling back to the vanilla menu", e);
            if (!aborted) abort();
        }
    }

    /**
     * Shows the search row only in list mode, and enables each tab only in the opposite mode and
     * only when its slot was found.
     */
    private void applyMode() {
        boolean list = this.mode == Mode.LIST;
        searchField.visible = list;
        searchField.active = list;
        refreshButton.visible = list;
        previousPageButton.visible = list;
        nextPageButton.visible = list;
        partyFinderTab.active = !list && backSlot != -1;
        settingsTab.active = list && settingsSlot != -1;
        createTab.active = list && createSlot != -1;
    }

    private boolean updateList() {
        int containerSize = handler.getRowCount();
        // Guards the get(45) call below.
        if (handler.slots.size() >= 54) {
            // On a Kuudra party list the item at slot 45 mentions Kuudra in its lore; otherwise this is a dungeon menu.
            ItemStack compass = handler.slots.get(45).getItem();
            if (!compass.isEmpty() && ItemUtils.getLoreStrings(compass).stream().noneMatch(line -> line.contains("Kuudra"))) {
                handToDungeonFinder();
                return false;
            }
        }

        // All indices and buttons are reset before the scan, so a control missing from this page
        // stays disabled instead of pointing at a stale slot.
        backSlot = -1;
        createSlot = -1;
        settingsSlot = -1;
        nextPageSlot = -1;
        prevPageSlot = -1;
        refreshSlot = -1;
        refreshButton.active = false;
        previousPageButton.active = false;
        nextPageButton.active = false;

        List<Row> newParties = new ArrayList<>();
        // Bedrock anywhere in the chest rows marks an empty result; heads are then not turned into
        // parties, and a NoParties row is appended at the end.
        boolean noParties = handler.slots.stream().anyMatch(s -> s.index < containerSize * 9 && s.hasItem() && s.getItem().is(Items.BEDROCK));
        for (Slot slot : handler.slots) {
            // Skips the bottom chest row and the player inventory. With 6 rows, only indices 0 to
            // 44 are read here, and 45 to 53 are scanned separately below.
            if (slot.index > (containerSize - 1) * 9 - 1) continue;
            if (!slot.hasItem()) continue;
            ItemStack stack = slot.getItem();
            String itemName = stack.getHoverName().getString().toLowerCase(Locale.ENGLISH);
            if (stack.is(Items.PLAYER_HEAD) && !noParties) {
                // Built from the head's name and lore. An entry that flags itself as a dungeon
                // party makes the whole page switch to the dungeon finder.
                KuudraPartyEntry entry = new KuudraPartyEntry(stack.getHoverName(), ItemUtils.getLore(stack), stack, this, slot.index);
                if (entry.dungeonParty) {
                    handToDungeonFinder();
                    return false;
                }
                newParties.add(entry);
            }  else if (stack.is(Items.ARROW) && itemName.contains("previous")) {
                prevPageSlot = slot.index;
                previousPageButton.active = true;
            } else if (stack.is(Items.ARROW) && itemName.contains("next")) {
                nextPageSlot = slot.index;
                nextPageButton.active = true;
            }
        }

        ItemStack ownHead = null;
        int ownIndex = -1;
        // Bottom row only: with 6 rows this is indices 45 to 53, and controls are identified by
        // item type alone.
        for (int i = (containerSize - 1) * 9; i < containerSize * 9; i++) {
            Slot slot = handler.slots.get(i);
            if (!slot.hasItem()) continue;
            ItemStack stack = slot.getItem();
            if (stack.is(Items.EMERALD_BLOCK)) { // refresh
                refreshSlot = slot.index;
                refreshButton.active = true;
            } else if (stack.is(Items.REDSTONE_BLOCK)) { // create party
                createSlot = slot.index;
            } else if (stack.is(Items.NETHER_STAR)) { // search settings
                settingsSlot = slot.index;
            } else if (stack.is(Items.BOOKSHELF)) {
                ownIndex = slot.index;
            } else if (stack.is(Items.PLAYER_HEAD)) {
                ownHead = stack;
            }
        }

        String self = minecraft.getUser().getName();
        // When a bookshelf is present but the bottom row holds no head, the user's party is looked
        // up as the list entry whose leader name matches the logged-in user name, and that slot's
        // item is used.
        if (ownHead == null && ownIndex != -1) {
            ownHead = newParties.stream()
                .filter(row -> row instanceof KuudraPartyEntry entry && entry.leader.name.getString().equals(self))
                .map(row -> handler.slots.get(((KuudraPartyEntry) row).slotID).getItem())
                .findFirst().orElse(null);
        }

        if (ownHead != null) {
            // With a bookshelf the row is titled "<user>'s Party"; otherwise the bottom-row head's
            // own name is used. The user's entry is removed from the list so it is not shown
            // twice. ownIndex stays -1 when no bookshelf was seen.
            Component partyName = ownIndex != -1 ? Component.literal(self + "'s Party") : ownHead.getHoverName();
            newParties.removeIf(row -> row instanceof KuudraPartyEntry entry && entry.leader.name.getString().equals(self));
            newParties.add(new KuudraPartyEntry.YourParty(partyName, ItemUtils.getLore(ownHead), ownHead, this, ownIndex));
        }

        if (noParties) newParties.add(new NoParties());

        // The filter and sorting are applied inside setParties; only afterwards is the scroll
        // reset, so it clamps against the new content.
        list.setParties(newParties);
        if (resetScroll) {
            resetScroll = false;
            list.setScrollAmount(0.0D);
        }
        return true;
    }

    private boolean updateGrid() {
        int containerSize = handler.getRowCount();
        backSlot = -1;

        List<Tile> tiles = new ArrayList<>();
        // The comparison here is trimmed and case-insensitive. Any item whose name mentions floor
        // or dungeon marks a dungeon settings page and triggers a hand-off.
        boolean settings = name.getString().trim().equalsIgnoreCase("search settings");
        for (Slot slot : handler.slots) {
            // Stops at the first player-inventory slot, since the loop relies on slots being in
            // index order.
            if (slot.index >= containerSize * 9) break;
            if (!slot.hasItem()) continue;
            ItemStack stack = slot.getItem();
            String itemName = stack.getHoverName().getString().toLowerCase(Locale.ENGLISH);
            if (settings && (itemName.contains("floor") || itemName.contains("dungeon"))) {
                handToDungeonFinder();
                return false;
            }
            // Glass panes of any colour, matched by registry path suffix, are treated as filler
            // and skipped.
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("glass_pane")) continue;
            // The first arrow in the bottom row becomes the back target, but it is still added as
            // a tile as well.
            if (stack.is(Items.ARROW) && slot.index >= (containerSize - 1) * 9 && backSlot == -1) backSlot = slot.index;
            tiles.add(new Tile(slot.index, stack));
        }
        // The exception is caught in update, which then falls back to the vanilla menu.
        if (tiles.isEmpty()) {
            throw new IllegalStateException("Empty Kuudra party finder menu '" + name.getString() + "'");
        }

        List<Row> rows = new ArrayList<>();
        // Pairs tiles in order; for example, 5 tiles give the rows [0,1], [2,3] and [4].
        for (int i = 0; i < tiles.size(); i += 2) {
            rows.add(new TileRow(tiles.subList(i, Math.min(tiles.size(), i + 2))));
        }
        list.setGrid(rows);
        return true;
    }

    /**
     * The static flag is cleared and aborted is set before switching, so removed() leaves the
     * shared menu open for PartyFinderScreen.
     */
    private void handToDungeonFinder() {
        PartyFinderScreen.isInKuudraPartyFinder = false;
        aborted = true;
        minecraft.gui.setScreen(new PartyFinderScreen(handler, inventory, name));
    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * Reuses the same menu in a vanilla ContainerScreen. aborted is set before setScreen so that
     * this screen's removed() does not close the menu.
     */
    public void abort() {
        aborted = true;
        minecraft.gui.setScreen(new ContainerScreen(handler, inventory, name));
        minecraft.gui.toastManager().addToast(new SystemToast(
            SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
            Component.translatable("skyme.containers.partyFinder.error.name"),
            Component.translatable("skyme.containers.partyFinder.error.message")));
    }

    @Override
    public void onClose() {
        // Closes the container through the player so the server learns of it; the menu is also
        // released later in removed() unless the screen aborted.
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player == null || aborted) return;
        handler.removed(minecraft.player);
    }

    @Override
    public final void tick() {
        super.tick();
        // Ticks come about every 50 ms. After markDirty at t=0, the tick at 50 ms waits and the
        // one at about 100 ms rebuilds.
        if (dirty && System.currentTimeMillis() - dirtiedTime > 60L) update();
        // A dead or removed player closes the container, which ends this screen as well.
        if (minecraft.player != null && (!minecraft.player.isAlive() || minecraft.player.isRemoved())) {
            minecraft.player.closeContainer();
        }
    }

    /**
     * Does nothing without a game mode or player. Otherwise it sends a PICKUP click in which the
     * button is 0 for left and 1 for right, then blocks tile clicks until the next update.
     */
    public void clickSlot(int slotIndex, int button) {
        if (minecraft.gameMode == null || minecraft.player == null) return;
        lastClickedSlot = slotIndex;
        minecraft.gameMode.handleContainerInput(handler.containerId, slotIndex, button, ContainerInput.PICKUP, minecraft.player);
        waitingForServer = true;
    }

    public boolean isWaitingForServer() {
        return waitingForServer;
    }

    public int lastClickedSlotForTesting() {
        return lastClickedSlot;
    }

    public boolean isListPage() {
        return mode == Mode.LIST;
    }

    /**
     * Every subclass supplies its own height, which replaceWith passes to addEntry. Rows expose no
     * narration and no child widgets.
     */
    public abstract static class Row extends ContainerObjectSelectionList.Entry<Row> {

        abstract int rowHeight();

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of();
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of();
        }
    }

    /**
     * The row is 68 px high, with a 64 px card whose message is centred vertically at 32 px.
     */
    private static class NoParties extends Row {

        @Override
        int rowHeight() {
            return 68;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
            Font font = Minecraft.getInstance().font;
            PartyFinderStyle.raised(graphics, getX(), getY(), getWidth(), 64, KuudraPartyFinderScreen.card(), SkyMeUi.PANEL_BORDER);
            MutableComponent text = Component.translatable("skyme.containers.partyFinder.noParties");
            PartyFinderStyle.centeredText(graphics, font, text, getX() + getWidth() / 2, getY() + 32 - font.lineHeight / 2, SkyMeUi.TEXT_MUTED);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean bl) {
            return false;
        }
    }

    private record Tile(int slot, ItemStack stack) {}

    /**
     * A non-static inner class so that clicks can reach the enclosing screen's clickSlot and
     * waiting flag. Two tiles of 165 px plus the 6 px gap make exactly ROW_WIDTH, 336 px.
     */
    private class TileRow extends Row {

        private static final int TILE_WIDTH = 165;
        private static final int TILE_HEIGHT = 26;
        private static final int GAP = 6;

        private final List<Tile> tiles;

        TileRow(List<Tile> tiles) {
            // Copies the list because the caller passes a subList view of the full tile list.
            this.tiles = List.copyOf(tiles);
        }

        @Override
        int rowHeight() {
            return TILE_HEIGHT + 4;
        }

        /**
         * Returns the index of the tile under the pointer, or -1. Only the top 26 px of the 30 px
         * row count as a hit. For example, x = getX() + 168 lands in the gap between 165 and 170
         * and returns -1.
         */
        private int tileAt(double mouseX, double mouseY) {
            if (mouseY < getY() || mouseY >= getY() + TILE_HEIGHT) return -1;
            for (int i = 0; i < tiles.size(); i++) {
                int x = getX() + i * (TILE_WIDTH + GAP);
                if (mouseX >= x && mouseX < x + TILE_WIDTH) return i;
            }
            return -1;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta) {
            Font font = Minecraft.getInstance().font;
            // Hit-testing runs only when the list reports this row as hovered.
            int hoveredTile = hovered ? tileAt(mouseX, mouseY) : -1;
            for (int i = 0; i < tiles.size(); i++) {
                Tile tile = tiles.get(i);
                int x = getX() + i * (TILE_WIDTH + GAP);
                int y = getY();
                boolean tileHovered = i == hoveredTile;
                PartyFinderStyle.raised(graphics, x, y, TILE_WIDTH, TILE_HEIGHT,
                    tileHovered ? KuudraPartyFinderScreen.cardHover() : KuudraPartyFinderScreen.card(),
                    tileHovered ? KuudraPartyFinderScreen.accentWarm() : SkyMeUi.PANEL_BORDER);
                graphics.fill(x + 1, y + 2, x + 2, y + TILE_HEIGHT - 2,
                    tileHovered ? KuudraPartyFinderScreen.accent() : KuudraPartyFinderScreen.accentDim());

                SkyMeUi.slot(graphics, x + 5, y + 5);
                graphics.item(tile.stack, x + 5, y + 5);

                Component name = tile.stack.getHoverName();
                int nameX = x + 25;
                int nameRight = x + TILE_WIDTH - 3;
                // The name backdrop is capped at the text width, up to 137 px (165 - 3 - 25).
                SkyMeUi.roundedFill(graphics, nameX - 2, y + 2, Math.min(font.width(name), nameRight - nameX) + 3, font.lineHeight + 3, SkyMeUi.INSET);
                // Names wider than the space scroll between nameX and nameRight instead of being
                // cut.
                if (font.width(name) > nameRight - nameX) {
                    graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.NONE).acceptScrollingWithDefaultCenter(
                        name, nameX, nameRight, y + 4, y + 4 + font.lineHeight);
                } else {
                    graphics.text(font, name, nameX, y + 4, SkyMeUi.TEXT_ON_DARK, true);
                }

                String detail = valueLine(tile.stack);
                if (!detail.isEmpty()) {
                    graphics.text(font, font.plainSubstrByWidth(detail, nameRight - nameX), nameX, y + 3 + font.lineHeight + 3, SkyMeUi.TEXT_MUTED, false);
                }

                if (tileHovered) {
                    graphics.setTooltipForNextFrame(font, tile.stack, mouseX, mouseY);
                }
            }
        }

        /** The lore line that reads as the tile's value, falling back to the first non-empty one. */
        private static String valueLine(ItemStack stack) {
            // Returns the first lore line mentioning "selected" or "currently" (case-insensitive),
            // else the first non-blank line, else an empty string, which suppresses the detail
            // line.
            var lore = ItemUtils.getLoreStrings(stack);
            for (String line : lore) {
                String lower = line.toLowerCase(Locale.ENGLISH);
                if (lower.contains("selected") || lower.contains("currently")) return line.trim();
            }
            return lore.stream().map(String::trim).filter(line -> !line.isEmpty()).findFirst().orElse("");
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean bl) {
            int index = tileAt(event.x(), event.y());
            // Clicks outside any tile, or clicks made while a reply is pending, fall through. Only
            // left and right clicks are forwarded, each with its own button number.
            if (index == -1 || isWaitingForServer()) return false;
            if (event.button() != 0 && event.button() != 1) return false;
            clickSlot(tiles.get(index).slot, event.button());
            return true;
        }
    }

    /**
     * Holds the unfiltered party rows separately from the entries on screen, so that each search
     * change refilters from the full list. Grid rows bypass this state entirely.
     */
    public static class KuudraListWidget extends ContainerObjectSelectionList<Row> {

        private List<Row> parties = List.of();
        private String search = "";
        private boolean grid = false;

        KuudraListWidget(Minecraft client, int width, int height, int y) {
            // 68 is the default item height; each row still passes its own height on insertion.
            super(client, width, height, y, 68);
        }

        @Override
        public int getRowWidth() {
            return ROW_WIDTH;
        }

        void setParties(List<Row> parties) {
            this.parties = parties;
            this.grid = false;
            updateDisplay();
        }

        /**
         * Grid rows are shown exactly as given; the search text is kept but ignored until the next
         * setParties.
         */
        void setGrid(List<Row> rows) {
            this.grid = true;
            replaceWith(rows);
        }

        private void updateDisplay() {
            List<Row> updated = new ArrayList<>(parties);
            // Drops party entries whose note lacks the search text, while YourParty and NoParties
            // rows always stay. An empty search keeps everything, because contains("") is true.
            updated.removeIf(row -> row instanceof KuudraPartyEntry entry
                && !(entry instanceof KuudraPartyEntry.YourParty) && !entry.note.toLowerCase(Locale.ENGLISH).contains(search));
            updated.sort(Comparator.comparing(row -> row instanceof KuudraPartyEntry entry && entry.isLocked));
            // Both sorts are stable, so this one dominates because false sorts before true:
            // YourParty comes first, then unlocked parties, then locked ones, each group in page
            // order.
            updated.sort(Comparator.comparing(row -> !(row instanceof KuudraPartyEntry.YourParty)));
            // When the filter removed every row, a NoParties row is shown instead. If the page
            // itself was empty, the list stays empty and the loading-error text appears.
            if (updated.isEmpty() && !parties.isEmpty()) updated.add(new NoParties());
            replaceWith(updated);
        }

        private void replaceWith(List<Row> rows) {
            clearEntries();
            for (Row row : rows) addEntry(row, row.rowHeight());
            refreshScrollAmount();
        }

        void setSearch(String text) {
            this.search = text.toLowerCase(Locale.ENGLISH);
            if (!grid) updateDisplay();
        }

        /**
         * Reflects the rows currently displayed, after filtering, not the full page.
         */
        public List<KuudraPartyEntry> parties() {
            List<KuudraPartyEntry> result = new ArrayList<>();
            for (Row row : children()) if (row instanceof KuudraPartyEntry entry) result.add(entry);
            return result;
        }

        /** Rows in the current view that render as tile pairs. */
        public int tileRowCount() {
            return (int) children().stream().filter(TileRow.class::isInstance).count();
        }

        @Override
        protected int scrollBarX() {
            // Sits 2 px right of the centred row's right edge.
            return this.width / 2 + this.getRowWidth() / 2 + 2;
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // An empty list means nothing could be built, so an explanatory message replaces the
            // rows.
            if (this.children().isEmpty()) {
                graphics.textWithWordWrap(Minecraft.getInstance().font,
                    Component.translatable("skyme.containers.partyFinder.loadingError"),
                    this.getRowLeft(), this.getY() + 10, this.getRowWidth(), SkyMeUi.TEXT_MUTED, false);
                return;
            }
            super.extractWidgetRenderState(graphics, mouseX, mouseY, delta);
        }

        @Override
        protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
            // Nothing is drawn when the content fits without scrolling.
            if (!this.scrollable()) return;
            PartyFinderStyle.scrollbar(graphics, this.scrollBarX(), this.getY(), this.scrollbarWidth(), this.getHeight(),
                this.scrollBarY(), this.scrollerHeight(), this.isOverScrollbar(mouseX, mouseY),
                KuudraPartyFinderScreen.accent(), KuudraPartyFinderScreen.accentDim());
        }

        @Override
        protected void extractListSeparators(GuiGraphicsExtractor graphics) {
        }

        @Override
        protected void extractListBackground(GuiGraphicsExtractor graphics) {
        }
    }
}
