/*
 * Builds a two-pane cape browser: a preview with view toggles and an info area on the left, and on
 * the right a scrolling list of headers, notes and tile rows that rebuild recomputes from scratch.
 * Rebuilds happen on each search edit, after widget setup, after async results, and every tenth
 * tick. The Mine tab gathers favourites, recent picks, owned, built-in, community, uploaded and
 * saved library capes from the catalogue. The Library tab shows one fetched page or search result
 * at a time. Network loads, the native file dialog and imports run off the render thread and
 * return through minecraft.execute. Tab, filters, paging and preview state are static and outlive
 * the screen, while layout, scroll and focus belong to each instance.
 */
package dev.altevo.skyme.features.capes;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Pick-and-preview screen for browsing and equipping custom capes.
 */
public class CapesScreen extends Screen {

    /**
     * Gap kept between the panel and every window edge.
     */
    private static final int MARGIN = 8;
    /**
     * Inner spacing around the preview, grid and bottom row; it also sets the sub-header indent
     * and part of the menu width.
     */
    private static final int PAD = 8;
    /**
     * Height of the title strip; content begins six pixels below it.
     */
    private static final int HEADER = 24;
    /**
     * Tile footprint in pixels: each tile row is TILE_H + GAP tall, and perRow fits as many TILE_W
     * + GAP columns as the grid allows.
     */
    private static final int TILE_W = 34;
    private static final int TILE_H = 50;
    private static final int GAP = 4;
    /**
     * Height of a standard button row and of the inset drawn behind each text box.
     */
    private static final int H = 16;
    /**
     * Caps each drop or pick so hundreds of files are not imported by mistake.
     */
    private static final int MAX_FILES = 32;
    /**
     * Static, so the last tab returns when the screen is reopened; init reads it to decide which
     * controls to create.
     */
    private static Tab tab = Tab.MINE;
    /**
     * Raw search text shared by both tabs; rebuild strips and lower-cases it for matching and also
     * checks it for a card link.
     */
    private static String search = "";
    /**
     * The current style filter: a {@link CapeCatalog.Entry#detail() detail} value, or "" for every style.
     */
    private static String theme = "";
    /**
     * History tiles are capped at HISTORY_LINES * perRow(), e.g. 3 × 7 = 21 tiles on a grid seven
     * tiles wide.
     */
    private static final int HISTORY_LINES = 3;
    /**
     * How many recent picks are kept in the config; only a few lines of them are shown.
     */
    private static final int HISTORY_SAVED = 60;

    /**
     * Height of the favourite menu; inMenu and drawMenu both use it.
     */
    private static final int MENU_H = 16;
    /**
     * Library tag filter, already stripped and lower-cased by the tag box; page loads use it only
     * while no library search is active.
     */
    private static String tag = "";
    /**
     * Shared by every cape screen, so the preview's rotation and toggles survive reopening.
     */
    private static final CapePreview PREVIEW = new CapePreview();
    /**
     * Community cards loaded with "more", in load order. Ids are checked when listed, so each shows once.
     */
    private static final List<SkinMcLibrary.Card> COMMUNITY_LIVE = new ArrayList<>();
    /**
     * The next community page to load.
     */
    private static int communityNext = 1;
    /**
     * The last page number there is.
     */
    private static int communityLast = Integer.MAX_VALUE;
    /**
     * Blocks a second community request while one is running, and turns the More tile's plus into
     * an ellipsis.
     */
    private static boolean communityLoading;
    /**
     * Set when a community load fails and cleared when the next one starts; rebuild shows it as a
     * red note.
     */
    private static @Nullable Component communityError;
    /**
     * The last library page or search result that arrived; a failed load leaves it in place.
     */
    private static SkinMcLibrary.@Nullable Page libraryPage;
    /**
     * The page number the loaded page reported, which the arrow buttons step from.
     */
    private static int libraryNumber = 1;
    /**
     * The active library search text, or null to browse pages by tag.
     */
    private static @Nullable String libraryQuery;
    /**
     * True from the start of a library request until its callback runs on the client thread.
     */
    private static boolean libraryLoading;
    /**
     * Error text for the last library load, cleared at the start of the next one.
     */
    private static @Nullable Component libraryError;
    /**
     * Screen returned to on close; it may be null.
     */
    private final @Nullable Screen parent;
    /**
     * Panel, preview, info and grid bounds, all recomputed by each init from the window size.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;
    /**
     * Top of the two info lines, just below the None button.
     */
    private int infoY;
    /**
     * The grid viewport; rows scroll inside it, and clicks and hovers are tested against it.
     */
    private int gridX;
    private int gridY;
    private int gridW;
    private int gridH;
    /**
     * Pixels scrolled down the whole list.
     */
    private double scroll;
    /**
     * The bar never gets shorter than this, however long the list.
     */
    private static final int BAR_MIN_H = 12;
    /**
     * Width of the strip at the grid's right edge where a click grabs the scroll bar.
     */
    private static final int BAR_GRAB_W = 5;
    /**
     * The tooltip of the header info mark under the cursor.
     */
    private @Nullable Component hoveredInfo;
    /**
     * The entry whose favourite menu is open.
     */
    private CapeCatalog.@Nullable Entry menuEntry;
    /**
     * Top-left corner of the open menu, chosen when it opens.
     */
    private int menuX;
    /**
     * Kept with menuX and clamped so the menu stays inside the window.
     */
    private int menuY;
    /**
     * Width of the open menu, chosen when it opens.
     */
    private int menuW;
    /**
     * Set by a press in the preview or on the bar, and cleared on any release.
     */
    private boolean draggingPreview;
    private boolean draggingBar;
    /**
     * Where on the bar you grabbed it, so it does not jump under the cursor.
     */
    private double barGrip;
    /**
     * The flattened list content, rebuilt on each rebuild; drawing, tileAt and the test helpers
     * all walk it top to bottom with the same heights.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Sum of all row heights plus one GAP of bottom space; the scroll limit and bar size derive
     * from it.
     */
    private int contentHeight;
    /**
     * Counts ticks toward the periodic rebuild and resets at ten.
     */
    private int rebuildTicks;
    /**
     * Message drawn right-aligned in the title strip; each action replaces the previous one.
     */
    private @Nullable Component status;
    /**
     * Entry last clicked in the grid; confirmDelete acts on it and delete clears it.
     */
    private CapeCatalog.@Nullable Entry focused;
    /**
     * The library card being previewed; null when a built-in cape is shown.
     */
    private SkinMcLibrary.@Nullable Card focusedCard;
    /**
     * Its uploader, once the details have arrived.
     */
    private @Nullable String focusedCreator;
    /**
     * A pasted or embedded card that resolved, shown above the grid.
     */
    private SkinMcLibrary.@Nullable Linked linked;
    /**
     * So a slow earlier lookup cannot overwrite a later link.
     */
    private long linkedId;
    /**
     * True while the linked-card lookup for linkedId is running.
     */
    private boolean linkedLoading;
    /**
     * Error text for a failed link lookup, shown in place of the card.
     */
    private @Nullable Component linkedError;
    /**
     * Imports that need the editor, opened one after another.
     */
    private final Deque<CapeStore.ImportResult> editorQueue = new ArrayDeque<>();
    /**
     * Created by init; the theme button exists only on Mine and the tag box only in Library.
     */
    private @Nullable EditBox searchBox;
    private @Nullable EditBox tagBox;
    private CapeUi.@Nullable Btn elytraButton;
    private CapeUi.@Nullable Btn themeButton;
    private CapeUi.@Nullable Btn sneakButton;
    /**
     * Save, wear and view buttons for the focused library card.
     */
    private final List<CapeUi.Btn> cardButtons = new ArrayList<>();
    /**
     * The tile under the cursor this frame.
     */
    private @Nullable Tile hovered;

    /**
     * Which list is shown.
     */
    private enum Tab {
        /**
         * Built from the catalogue and saved favourites and history.
         */
        MINE,
        /**
         * Filled from remote pages, searches and pasted links.
         */
        LIBRARY
    }

    /**
     * The title comes from a translation key; layout waits for init, which runs once the screen
     * has a size.
     */
    public CapesScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.capes.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // These refreshes run before rebuild, so the first list is built after them.
        OwnedCapes.refresh(false);
        CapePack.ensure();
        CapeStore.refresh();

        // The panel fills the window less MARGIN on every side.
        panelW = width - 2 * MARGIN;
        panelH = height - 2 * MARGIN;
        panelX = MARGIN;
        panelY = MARGIN;

        // Tabs, search box and preview all start six pixels under the header strip.
        int top = panelY + HEADER + 6;
        // A wide window gives the preview more space, but it still leaves room for the grid beside it.
        previewW = Mth.clamp(width * 28 / 100, 110, 210);
        previewX = panelX + PAD;
        previewY = top;
        // Y of the bottom button row, one button height above the inner padding.
        int bottom = panelY + panelH - PAD - H;
        // Space under the preview is kept for the view buttons and the info area.
        previewH = Math.max(60, bottom - PAD - previewY - 38 - 38);
        // The toggles sit 3 pixels under the preview and the None button 3 pixels under them,
        // ending 38 pixels down; the info text starts 4 pixels after that.
        infoY = previewY + previewH + 38 + 4;
        // Three view toggles share one row.
        int thirdW = (previewW - GAP) / 3;
        // Each toggle flips the shared PREVIEW and then calls updateToggles, so the highlight
        // follows the state.
        int btnY = previewY + previewH + 3;

        CapeUi.Btn turnBtn = addRenderableWidget(
            new CapeUi.Btn(thirdW, Component.translatable("skyme.capes.view.turn"), PREVIEW::turn));
        turnBtn.setTooltip(Tooltip.create(Component.translatable("skyme.capes.view.turn.@Tooltip")));
        turnBtn.at(previewX, btnY);

        elytraButton = addRenderableWidget(
            new CapeUi.Btn(thirdW, Component.translatable("skyme.capes.view.elytra"), () -> {
                PREVIEW.elytra = !PREVIEW.elytra;
                updateToggles();
            }).at(previewX + thirdW + GAP / 2, btnY));

        // The third button takes whatever width is left so the row fills previewW exactly: for
        // 140, thirdW is 45, the buttons start at 0, 47 and 94, and this one is 46 wide.
        sneakButton = addRenderableWidget(
            new CapeUi.Btn(previewW - 2 * (thirdW + GAP / 2), Component.translatable("skyme.capes.view.sneak"), () -> {
                PREVIEW.sneak = !PREVIEW.sneak;
                updateToggles();
            }).at(previewX + 2 * (thirdW + GAP / 2), btnY));

        // Wears nothing; pick skips the history for this ref and reports that no cape is picked.
        CapeUi.Btn none = addRenderableWidget(
            new CapeUi.Btn(previewW, Component.translatable("skyme.capes.none"), () -> pick(CapeRef.NO_CAPE))
                .at(previewX, btnY + H + 3));
        none.setTooltip(Tooltip.create(Component.translatable("skyme.capes.none.@Tooltip")));
        // The new buttons must show the PREVIEW state carried over from earlier screens.
        updateToggles();

        // The grid starts right of the preview with a little extra space.
        gridX = previewX + previewW + PAD + 4;
        int gridRight = panelX + panelW - PAD;
        gridW = gridRight - gridX;

        // Tabs choose which list the panel shows.
        int wx = gridX;
        CapeUi.Btn tabMine = addRenderableWidget(
            new CapeUi.Btn(Component.translatable("skyme.capes.tab.mine"), () -> switchTab(Tab.MINE)).at(wx, top));
        // Marks the tab that is showing; a click on it does nothing in switchTab.
        tabMine.selected = tab == Tab.MINE;
        wx += tabMine.getWidth() + GAP / 2;

        CapeUi.Btn tabLibrary = addRenderableWidget(
            new CapeUi.Btn(Component.translatable("skyme.capes.tab.library"), () -> switchTab(Tab.LIBRARY)).at(wx, top));
        tabLibrary.selected = tab == Tab.LIBRARY;
        tabLibrary.setTooltip(Tooltip.create(Component.translatable("skyme.capes.tab.library.@Tooltip")));
        // A wider gap after the last tab sets the search box apart from it.
        wx += tabLibrary.getWidth() + 3 * GAP / 2;

        // One box for both tabs, between the tabs and the right edge.
        int searchFrom = wx;
        int searchTo = gridRight;

        // The theme filter only applies to the Mine tab.
        if (tab == Tab.MINE) {
            // Anchored to the right edge, 76 wide; the search box ends 4 pixels before it.
            themeButton = addRenderableWidget(new CapeUi.Btn(76, themeLabel(), this::nextTheme).at(gridRight - 76, top));
            themeButton.setTooltip(Tooltip.create(Component.translatable("skyme.capes.theme.@Tooltip")));
            searchTo -= 80;
        }

        // The box sits 4 pixels inside its drawn inset on each side, hence the +4 offsets and −8
        // width; it is never narrower than 40.
        searchBox = new EditBox(font, searchFrom + 4, top + 4, Math.max(40, searchTo - searchFrom - 8), 9, Component.translatable("skyme.capes.search"));
        searchBox.setBordered(false);
        searchBox.setTextColor(SkyMeUi.TEXT);
        searchBox.setTextShadow(false);
        // Long enough for a pasted card link.
        searchBox.setMaxLength(200);
        // Masking with 0x00FFFFFF keeps only the RGB part of the colour before it is used as a
        // text colour.
        searchBox.setHint(Component.translatable(tab == Tab.MINE ? "skyme.capes.search" : "skyme.capes.search.library").withColor(SkyMeUi.TEXT_MUTED & 0x00FFFFFF));
        // The text is restored before the responder is set, so putting back the saved search does
        // not reset the scroll or rebuild.
        searchBox.setValue(search);
        // Every edit resets the scroll and rebuilds, which also re-runs link detection on the new
        // text.
        searchBox.setResponder(text -> {
            search = text;
            scroll = 0;
            rebuild();
        });
        searchBox.setTooltip(Tooltip.create(Component.translatable("skyme.capes.search.@Tooltip")));
        addRenderableWidget(searchBox);

        // The grid starts one row below the tabs; in Library the tag row pushes it down one more
        // row.
        gridY = top + H + 6;
        if (tab == Tab.LIBRARY) {
            // A tag filter with page controls above the library grid.
            tagBox = new EditBox(font, gridX + 4, gridY + 4, 70, 9, Component.translatable("skyme.capes.library.tag"));
            tagBox.setBordered(false);
            tagBox.setTextColor(SkyMeUi.TEXT);
            tagBox.setTextShadow(false);
            tagBox.setMaxLength(32);
            tagBox.setHint(Component.translatable("skyme.capes.library.tag").withColor(SkyMeUi.TEXT_MUTED & 0x00FFFFFF));
            tagBox.setValue(tag);
            // Only stores the tag; nothing loads until Go or Enter.
            tagBox.setResponder(value -> {
                tag = value.strip().toLowerCase(Locale.ROOT);
            });
            addRenderableWidget(tagBox);
            // Drops any search so the pages are browsed by tag from page 1.
            addRenderableWidget(new CapeUi.Btn(Component.translatable("skyme.capes.library.go"), () -> {
                libraryQuery = null;
                loadLibrary(1);
            }).at(gridX + 78 + 4, gridY));
            // loadLibrary clamps a browsed page to the last one, so this cannot pass the end while
            // browsing.
            addRenderableWidget(new CapeUi.Btn(20, Component.literal(">"), () -> loadLibrary(libraryNumber + 1))
                .at(gridRight - 20, gridY));
            // Never asks for a page below 1.
            addRenderableWidget(new CapeUi.Btn(20, Component.literal("<"), () -> loadLibrary(Math.max(1, libraryNumber - 1)))
                .at(gridRight - 20 - 70, gridY));
            gridY += H + 6;
            // Loads the remembered page on first open only; later openings reuse the static page.
            if (libraryPage == null && !libraryLoading) {
                loadLibrary(libraryNumber);
            }
        }
        // The grid runs down to PAD above the bottom buttons.
        gridH = bottom - PAD - gridY;

        // File actions along the bottom, Done on the right.
        int x = panelX + PAD;
        // Uploads allow several files; the editor button allows one.
        CapeUi.Btn uploadButton = addRenderableWidget(new CapeUi.Btn(Component.translatable("skyme.capes.upload"), this::pickFiles)
            .at(x, bottom));
        uploadButton.setTooltip(Tooltip.create(Component.translatable("skyme.capes.upload.@Tooltip")));
        x += uploadButton.getWidth() + 3;
        CapeUi.Btn editorButton = addRenderableWidget(new CapeUi.Btn(Component.translatable("skyme.capes.editor"), this::pickForEditor).at(x, bottom));
        editorButton.setTooltip(Tooltip.create(Component.translatable("skyme.capes.editor.@Tooltip")));
        x += editorButton.getWidth() + 3;
        CapeUi.Btn openFolderButton = addRenderableWidget(new CapeUi.Btn(Component.translatable("skyme.capes.openFolder"), this::openFolder).at(x, bottom));
        openFolderButton.setTooltip(Tooltip.create(Component.translatable("skyme.capes.openFolder.@Tooltip")));
        x += openFolderButton.getWidth() + 3;

        CapeUi.Btn delete = addRenderableWidget(new CapeUi.Btn(Component.translatable("skyme.capes.delete"), this::confirmDelete)
            .color(SkyMeUi.BAD).at(x, bottom));
        delete.setTooltip(Tooltip.create(Component.translatable("skyme.capes.delete.@Tooltip")));
        // Done sits at the right end of the bottom row.
        addRenderableWidget(
            new CapeUi.Btn(70, CommonComponents.GUI_DONE, this::onClose).at(panelX + panelW - PAD - 70, bottom));
        // rebuildWidgets drops every widget, so any focused card's buttons must be added again
        // here.
        layoutCardButtons();

        rebuild();
    }

    /**
     * Makes the toggle buttons reflect the preview state.
     */
    private void updateToggles() {
        // Each button may be null before init has created it.
        if (elytraButton != null) elytraButton.selected = PREVIEW.elytra;
        if (sneakButton != null) sneakButton.selected = PREVIEW.sneak;
    }

    private void switchTab(Tab next) {
        // A click on the current tab keeps its scroll and widgets.
        if (tab == next) return;
        tab = next;
        scroll = 0;
        // Each tab has different controls, so the whole widget set is rebuilt through init.
        rebuildWidgets();
    }

    private Component themeLabel() {
        // An empty theme means no filter and shows the translated "all" label.
        return theme.isEmpty() ? Component.translatable("skyme.capes.theme.all") : Component.literal(theme);
    }

    private void nextTheme() {
        // A left click steps forward; mouseClicked handles right and middle clicks.
        stepTheme(1);
    }

    /**
     * Steps through the themes of the built-in capes; a step of zero clears the filter.
     */
    void stepTheme(int direction) {
        // The choices are "" followed by the distinct themes sorted without case. With themes
        // "Fire" and "arctic" they are ["", "arctic", "Fire"]: stepping +1 from "Fire" wraps to ""
        // through floorMod(3, 3) = 0, and −1 from "" gives floorMod(−1, 3) = 2, "Fire".
        List<String> options = new ArrayList<>();
        options.add("");
        // Every theme the built-in catalogue has.
        Set<String> seen = new LinkedHashSet<>();
        for (CapeCatalog.Entry entry : CapeCatalog.builtin()) {
            if (!entry.detail().isEmpty()) seen.add(entry.detail());
        }

        List<String> sorted = new ArrayList<>(seen);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        options.addAll(sorted);
        // A theme no longer in the catalogue is treated as "" at index 0.
        int at = Math.max(0, options.indexOf(theme));
        theme = direction == 0
            ? ""
            : options.get(Math.floorMod(at + direction, options.size()));
        // A new filter starts the list from the top.
        scroll = 0;
        // The theme button label and the search layout depend on the theme, so the widgets are rebuilt.
        rebuildWidgets();
    }

    /**
     * Sealed, so the switches in click, tooltip and tilesForTesting can name all four kinds
     * without a default.
     */
    private sealed interface Tile {
    }

    /**
     * A catalogue entry; clicking it wears the cape.
     */
    private record EntryTile(CapeCatalog.Entry entry) implements Tile {
    }

    /**
     * Closes the owned row; clicking it asks for the account cape to be removed.
     */
    private record NoMojangTile() implements Tile {
    }

    /**
     * A library card not yet saved; community is true only for cards loaded with More.
     */
    private record CardTile(SkinMcLibrary.Card card, boolean community) implements Tile {
    }

    /**
     * Loads the next community page when clicked.
     */
    private record MoreTile() implements Tile {
    }

    /**
     * A line of the scrolling list.
     */
    private sealed interface Row {
        /**
         * Drawing, tileAt and finishRows all advance by this height, so each row kind must report
         * the space it draws in.
         */
        int height();
    }

    private record HeaderRow(Component text, boolean main, @Nullable Component info) implements Row {
        HeaderRow(Component text, boolean main) {
            this(text, main, null);
        }

        @Override
        public int height() {
            // Main headers are 16 tall and sub-headers 13.
            return main ? 16 : 13;
        }
    }

    /**
     * Lines are wrapped once when the row is built, so drawing needs no layout.
     */
    private record NoteRow(List<FormattedCharSequence> lines, int color) implements Row {
        @Override
        public int height() {
            // Ten pixels a line plus one: a two-line note is 21 tall.
            return 10 * lines.size() + 1;
        }
    }

    private NoteRow note(Component text, int color) {
        // Wraps to the grid width less 18 pixels, never narrower than 40.
        return new NoteRow(font.split(text, Math.max(40, gridW - 18)), color);
    }

    private record TileRow(List<Tile> tiles) implements Row {
        @Override
        public int height() {
            // One tile plus the gap under it, e.g. 50 + 4 = 54.
            return TILE_H + GAP;
        }
    }

    /**
     * How many tiles fit across the grid.
     */
    private int perRow() {
        // The added GAP allows for the last tile needing no gap after it: a 300-wide grid gives
        // (294 + 4) / 38 = 7 tiles, which take 262 pixels.
        return Math.max(1, ((gridW - 6) + GAP) / (TILE_W + GAP));
    }

    private void addTiles(List<Tile> tiles) {
        // Splits the tiles into rows of perRow: ten tiles with perRow 4 give rows of 4, 4 and 2.
        // Each row holds its own copy of its slice.
        int perRow = perRow();
        for (int i = 0; i < tiles.size(); i += perRow) {
            rows.add(new TileRow(List.copyOf(tiles.subList(i, Math.min(tiles.size(), i + perRow)))));
        }
    }

    private boolean matches(CapeCatalog.Entry entry, String query) {
        // The query is already lower-cased; name and theme are lowered here, but the ref id is
        // compared as it stands.
        if (query.isEmpty()) return true;
        return entry.name().toLowerCase(Locale.ROOT).contains(query)
                || entry.detail().toLowerCase(Locale.ROOT).contains(query)
                || entry.ref().id().contains(query);
    }

    private static void remember(CapeRef ref) {
        // Moves the ref to the front, so it is listed once, then trims the list to HISTORY_SAVED
        // and saves the config.
        List<String> history = Capes.config().history;
        history.remove(ref.toString());
        history.addFirst(ref.toString());
        while (history.size() > HISTORY_SAVED) history.removeLast();
        SkyMeConfigManager.save();
    }

    /**
     * Used by tiles for the built-in groups.
     */
    private static final Comparator<Tile> SAME_ORDER = CapesScreen::order;

    /**
     * Keeps the source's entries of one group that match the query, in catalogue order except for
     * the built-in groups, which are sorted.
     */
    private List<Tile> tiles(List<CapeCatalog.Entry> source, CapeCatalog.Group group, String query) {
        List<Tile> result = new ArrayList<>();
        for (CapeCatalog.Entry entry : source) {
            if (entry.group() == group && matches(entry, query)) result.add(new EntryTile(entry));
        }

        // Built-in styles sort by theme, then name.
        if (group == CapeCatalog.Group.STATIC || group == CapeCatalog.Group.ANIMATED
                || group == CapeCatalog.Group.OPTIFINE) {
            result.sort(SAME_ORDER);
        }
        return result;
    }

    /**
     * Orders entry tiles by theme, then name, with still capes before animated ones.
     */
    private static int order(Tile a, Tile b) {
        // Tiles that are not entries compare equal and keep their place.
        if (!(a instanceof EntryTile ea && b instanceof EntryTile eb)) return 0;
        int byName = ea.entry().detail().compareToIgnoreCase(eb.entry().detail());
        if (byName != 0) return byName;

        byName = ea.entry().name().compareToIgnoreCase(eb.entry().name());
        if (byName != 0) return byName;
        return Boolean.compare(ea.entry().animated(), eb.entry().animated());
    }

    /**
     * Recomputes rows from the static search, theme, tab and loaded pages plus the current
     * catalogue and config, then finishRows sets contentHeight and clamps the scroll.
     */
    private void rebuild() {
        rows.clear();
        // The trimmed, lower-cased search used by every match below.
        String query = search.strip().toLowerCase(Locale.ROOT);

        // A pasted link shows its card first. The typed text is then a link, not a search, and must not filter anything.
        Long embedded = SkinMcLibrary.parseLink(search);
        // A plain number is only taken as an id in the library; in Mine it stays a search.
        boolean bare = embedded != null && search.strip().matches("^\\d+$");
        // A bare number in Mine stays a search for that text; in Library, or for any other text
        // parseLink accepts, it is looked up as a card.
        if (embedded != null && (!bare || tab == Tab.LIBRARY)) {
            // updateLinked starts a lookup only when the id changes, so the rebuilds every ten
            // ticks do not repeat it.
            updateLinked(embedded);
            rows.add(new HeaderRow(Component.translatable("skyme.capes.linked"), true));
            if (linkedLoading) rows.add(note(Component.translatable("skyme.capes.loading"), SkyMeUi.TEXT_MUTED));
            else if (linkedError != null) rows.add(note(linkedError, SkyMeUi.BAD));
            else if (linked != null) addTiles(List.of(new CardTile(linked.card(), false)));
            // The link text must not filter the sections that follow in Mine.
            query = "";
            // In the library the linked card replaces the page.
            if (tab == Tab.LIBRARY) {
                finishRows();
                return;
            }
        }

        // Library shows only its page, built by buildLibrary.
        if (tab == Tab.LIBRARY) {
            buildLibrary();
            finishRows();
            return;
        }

        // Every tile section below draws from this one catalogue list.
        List<CapeCatalog.Entry> all = CapeCatalog.all();
        // While a theme is chosen, favourites, history, owned, official, community, uploads and
        // saved library capes are all left out.
        boolean filtering = !theme.isEmpty();

        // A theme filter shows only the themed built-in groups.
        if (!filtering) {
            // Favourites have no limit; history is capped at HISTORY_LINES rows of the current
            // width.
            addRefs("skyme.capes.group.favorites", Capes.config().favorites, query, Integer.MAX_VALUE);
            addRefs("skyme.capes.group.history", Capes.config().history, query, HISTORY_LINES * perRow());
            rows.add(new HeaderRow(Component.translatable("skyme.capes.group.owned"), true));
            rows.add(note(Component.translatable("skyme.capes.owned.note"), SkyMeUi.WARN));
            // Each owned-capes state other than READY shows a note in place of tiles.
            switch (OwnedCapes.state()) {
                case LOADING, NOT_LOADED ->
                    rows.add(note(Component.translatable("skyme.capes.loading"), SkyMeUi.TEXT_MUTED));
                case NONE -> rows.add(note(Component.translatable("skyme.capes.owned.none"), SkyMeUi.TEXT_MUTED));
                case ERROR -> rows.add(note(Component.translatable("skyme.capes.owned.error"), SkyMeUi.BAD));
                case SIGN_IN -> rows.add(note(Component.translatable("skyme.capes.owned.signIn"), SkyMeUi.BAD));
                case READY -> {
                    List<Tile> row = tiles(all, CapeCatalog.Group.OWNED, query);
                    // The remove tile is added even when the query filters out every owned cape.
                    row.add(new NoMojangTile());
                    addTiles(row);
                }
            }
        }

        rows.add(new HeaderRow(Component.translatable("skyme.capes.group.builtin"), true));
        // Official capes have no theme, so they are hidden while one is chosen.
        if (!filtering) group(Component.translatable("skyme.capes.group.official"),
                tiles(all, CapeCatalog.Group.OFFICIAL, query), null);
        group(Component.translatable("skyme.capes.group.optifine"),
                themed(tiles(all, CapeCatalog.Group.OPTIFINE, query)), null);
        group(Component.translatable("skyme.capes.group.static"),
                themed(tiles(all, CapeCatalog.Group.STATIC, query)), null);
        group(Component.translatable("skyme.capes.group.animated"),
                themed(tiles(all, CapeCatalog.Group.ANIMATED, query)), null);

        if (!filtering) {
            // Catalogue community entries come first, then the cards loaded with More.
            List<Tile> communityRow = tiles(all, CapeCatalog.Group.COMMUNITY, query);
            // Community cards already in the catalogue are listed only once.
            Set<Long> known = new LinkedHashSet<>();

            for (CapeCatalog.Entry entry : CapeCatalog.community()) {
                // Keys shaped community:<id>:<rest> give the number between the prefix and the
                // last colon, e.g. community:42:abc gives 42; any key that does not parse is
                // skipped.
                String pointer = entry.textureKey();
                try {
                    known.add(Long.parseLong(pointer.substring("community:".length(), pointer.lastIndexOf(':'))));
                } catch (RuntimeException ignored) {
                }
            }

            for (SkinMcLibrary.Card card : COMMUNITY_LIVE) {
                // add returns false for an id already seen, which drops both catalogue duplicates
                // and repeats among the loaded cards.
                if (known.add(card.id())
                    && (query.isEmpty() || card.name().toLowerCase(Locale.ROOT).contains(query))) {
                    communityRow.add(new CardTile(card, true));
                }
            }

            // More is offered only while pages remain and no search is typed.
            if (communityNext <= communityLast && query.isEmpty()) communityRow.add(new MoreTile());
            // Loaded cards stay listed even when loading more fails.
            rows.add(new HeaderRow(Component.translatable("skyme.capes.group.community"), false,
                    Component.translatable("skyme.capes.group.community.info")));
            if (communityError != null) rows.add(note(communityError, SkyMeUi.BAD));

            // Without More or any match the section shows a no-match note.
            if (communityRow.isEmpty()) rows.add(note(Component.translatable("skyme.capes.noMatch"), SkyMeUi.TEXT_MUTED));
            else addTiles(communityRow);


            rows.add(new HeaderRow(Component.translatable("skyme.capes.group.uploaded"), true));
            List<Tile> uploadedStatic = tiles(all, CapeCatalog.Group.UPLOADED_STATIC, query);
            List<Tile> uploadedAnimated = tiles(all, CapeCatalog.Group.UPLOADED_ANIMATED, query);
            // The empty note appears only with no search; with a search the two sub-groups each
            // show their own no-match note.
            if (uploadedStatic.isEmpty() && uploadedAnimated.isEmpty() && query.isEmpty()) {
                rows.add(note(Component.translatable("skyme.capes.uploaded.empty"), SkyMeUi.TEXT_MUTED));
            } else {
                group(Component.translatable("skyme.capes.group.uploadedStatic"), uploadedStatic, null);
                group(Component.translatable("skyme.capes.group.uploadedAnimated"), uploadedAnimated, null);
            }

            List<Tile> library = tiles(all, CapeCatalog.Group.LIBRARY, query);
            rows.add(new HeaderRow(Component.translatable("skyme.capes.group.library"), true));
            if (library.isEmpty()) {
                // An empty section says the library is empty, or that nothing matched when a
                // search is typed.
                rows.add(note(
                        Component.translatable(query.isEmpty() ? "skyme.capes.library.empty" : "skyme.capes.noMatch"),
                        SkyMeUi.TEXT_MUTED));
            } else {
                addTiles(library);
            }
        }

        finishRows();
    }

    /**
     * Adds a section of saved refs that still resolve and match, up to a limit.
     */
    private void addRefs(String header, List<String> refs, String query, int limit) {
        // Refs are taken in list order until the limit is reached; refs that no longer resolve or
        // do not match are skipped and do not count. With a limit of 21, the 22nd matching ref is
        // dropped.
        List<Tile> tiles = new ArrayList<>();
        for (String ref : refs) {
            if (tiles.size() >= limit) break;
            CapeCatalog.Entry entry = CapeCatalog.find(CapeRef.parse(ref));
            if (entry == null || !matches(entry, query)) continue;
            tiles.add(new EntryTile(entry));
        }

        // An empty section gets no header.
        if (tiles.isEmpty()) return;
        rows.add(new HeaderRow(Component.translatable(header), true));
        addTiles(tiles);
    }

    /**
     * Keeps only tiles of the chosen theme.
     */
    private List<Tile> themed(List<Tile> source) {
        // The theme must equal the entry's detail exactly, including case.
        if (theme.isEmpty()) return source;
        List<Tile> result = new ArrayList<>();
        for (Tile tile : source) {
            if (tile instanceof EntryTile e && e.entry().detail().equals(theme)) result.add(tile);
        }
        return result;
    }

    /**
     * Adds a sub-header, and a note when nothing matches.
     */
    private void group(Component header, List<Tile> row, @Nullable Component note) {
        // An optional red note sits under the header, before the tiles or the no-match note.
        rows.add(new HeaderRow(header, false));
        if (note != null) rows.add(note(note, SkyMeUi.BAD));
        if (row.isEmpty()) rows.add(note(Component.translatable("skyme.capes.noMatch"), SkyMeUi.TEXT_MUTED));
        else addTiles(row);
    }

    private void buildLibrary() {
        // The header shows the search text, the tag, or "all" when neither is set.
        rows.add(new HeaderRow(libraryQuery != null
                ? Component.translatable("skyme.capes.library.results", libraryQuery)
                : tag.isEmpty()
                ? Component.translatable("skyme.capes.library.all")
                : Component.translatable("skyme.capes.library.tagged", tag), true));
        // Credit for the library, said once rather than on every card.
        rows.add(note(Component.translatable("skyme.capes.library.credit"), SkyMeUi.TEXT_MUTED));
        // A failed load leaves the last page listed.
        if (libraryError != null) rows.add(note(libraryError, SkyMeUi.BAD));

        // While loading only the loading note shows; the last page returns when the load ends.
        if (libraryLoading) rows.add(note(Component.translatable("skyme.capes.loading"), SkyMeUi.TEXT_MUTED));
        else if (libraryPage != null) {
            List<Tile> tiles = new ArrayList<>();
            for (SkinMcLibrary.Card card : libraryPage.cards()) tiles.add(new CardTile(card, false));
            // A page without cards gets the no-match note.
            if (tiles.isEmpty()) rows.add(note(Component.translatable("skyme.capes.noMatch"), SkyMeUi.TEXT_MUTED));
            addTiles(tiles);
        }
    }

    /**
     * Example: rows totalling 400 give a content height of 404; with gridH 250 the scroll is
     * clamped to 0 through 154.
     */
    private void finishRows() {
        int height = 0;
        for (Row row : rows) height += row.height();
        contentHeight = height + GAP;
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentHeight - gridH));
    }

    /**
     * Only one library request runs at a time; presses made during it are dropped.
     */
    private void loadLibrary(int page) {
        if (libraryLoading) return;
        // Only a browsed page is clamped to the last page; a search is not.
        int wanted = libraryPage != null && libraryQuery == null ? Math.min(page, Math.max(1, libraryPage.lastPage())) : page;
        // Browsing with a last page of 5 and page 6 asked for loads page 5; a search asks for page
        // 6 as it is.
        libraryLoading = true;
        libraryError = null;
        // Rebuilds at once so the loading note replaces the page.
        rebuildIfOpen();
        (libraryQuery != null ? SkinMcLibrary.search(libraryQuery, wanted) : SkinMcLibrary.page(wanted, tag))
                .whenComplete((loaded, error) -> minecraft.execute(() -> {
                    libraryLoading = false;
                    if (error != null) libraryError = libraryErrorText(error);
                    else {
                        libraryPage = loaded;
                        // Uses the number the page reports, which the arrows then step from.
                        libraryNumber = loaded.number();
                    }
                    // The view goes back to the top even when the load fails.
                    scroll = 0;
                    rebuildIfOpen();
                }));
    }

    private void loadMoreCommunity() {
        // Stops once communityNext passes the last page the server reported.
        if (communityLoading || communityNext > communityLast) return;
        communityLoading = true;
        communityError = null;
        SkinMcLibrary.page(communityNext, null).whenComplete((loaded, error) -> minecraft.execute(() -> {
            communityLoading = false;
            if (error != null) communityError = libraryErrorText(error);
            else {
                // Cards are appended in load order; the next page comes from the reported number,
                // so 3 of 3 sets communityNext to 4, which hides More.
                COMMUNITY_LIVE.addAll(loaded.cards());
                communityLast = loaded.lastPage();
                communityNext = loaded.number() + 1;
            }
            rebuildIfOpen();
        }));
    }

    private static Component libraryErrorText(Throwable error) {
        // A CompletionException is unwrapped so its cause decides the message; a LibraryException
        // supplies its own translation key, and anything else gives the generic one.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return Component.translatable(cause instanceof SkinMcLibrary.LibraryException le ? le.key() : "skyme.capes.library.down");
    }

    /**
     * Looks up a linked card once per id.
     */
    private void updateLinked(long id) {
        // The id is recorded before the request starts, so the callback can tell whether a newer
        // link has replaced it.
        if (id == linkedId) return;
        linkedId = id;
        linked = null;
        linkedError = null;
        linkedLoading = true;
        SkinMcLibrary.linked(id).whenComplete((card, error) -> minecraft.execute(() -> {
            // A later link has taken over.
            if (linkedId != id) return;
            linkedLoading = false;
            if (error != null) linkedError = libraryErrorText(error);
            else {
                linked = card;
                // A resolved link is also focused, with its creator shown in the info area.
                focusCard(card.card(), card.details().creator());
            }
            rebuildIfOpen();
        }));
    }

    private void rebuildIfOpen() {
        // Callbacks that finish after this screen has closed do not rebuild it.
        if (minecraft.gui.screen() == this) rebuild();
    }

    /**
     * Shows a library card in the info area, with its buttons.
     */
    private void focusCard(SkinMcLibrary.@Nullable Card card, @Nullable String creator) {
        // A null card hides the buttons and brings back the info of the worn cape.
        focusedCard = card;
        focusedCreator = creator;
        layoutCardButtons();
    }

    /**
     * The card buttons are only shown while a card is focused.
     */
    private void layoutCardButtons() {
        // The old buttons are removed first, so focusing again does not stack copies.
        for (CapeUi.Btn button : cardButtons) removeWidget(button);
        cardButtons.clear();
        if (focusedCard == null) return;
        // The lambdas capture this local, so the buttons act on this card even after focus moves.
        SkinMcLibrary.Card card = focusedCard;

        // The buttons sit under the two info lines, split into thirds like the view toggles.
        int btnY = infoY + 20;
        int thirdW = (previewW - GAP) / 3;
        cardButtons.add(new CapeUi.Btn(thirdW, Component.translatable("skyme.capes.card.save"),
                () -> saveCard(card, false)).at(previewX, btnY));
        cardButtons.add(new CapeUi.Btn(thirdW, Component.translatable("skyme.capes.card.wear"),
                () -> saveCard(card, true)).color(SkyMeUi.GOOD).at(previewX + thirdW + GAP / 2, btnY));
        CapeUi.Btn view = new CapeUi.Btn(previewW - 2 * (thirdW + GAP / 2),
                Component.translatable("skyme.capes.card.view"),
                () -> ConfirmLinkScreen.confirmLinkNow(this, card.page()));
        view.setTooltip(Tooltip.create(Component.literal(card.page())));
        cardButtons.add(view.at(previewX + 2 * (thirdW + GAP / 2), btnY));

        for (CapeUi.Btn button : cardButtons) addRenderableWidget(button);
    }

    private void saveCard(SkinMcLibrary.Card card, boolean equip) {
        // Shows progress at once; the callback replaces it with success or failure.
        status = Component.translatable("skyme.capes.card.saving", card.name())
                .withColor(SkyMeUi.TEXT_MUTED & 0x00FFFFFF);
        SkinMcLibrary.save(card).whenComplete((ref, error) -> minecraft.execute(() -> {
            if (error != null) {
                // A failed save leaves the list as it was.
                status = libraryErrorText(error).copy().withColor(SkyMeUi.BAD & 0x00FFFFFF);
                return;
            }
            // The saved card has to show up in the store before it can be worn.
            Capes.storeChanged();
            // Wearing sets its own status through pick, so the saved message is only used when
            // equip is false.
            if (equip) pick(ref);
            else status = Component.translatable("skyme.capes.card.saved", card.name())
                    .withColor(SkyMeUi.GOOD & 0x00FFFFFF);
            rebuildIfOpen();
        }));
    }

    private void pick(CapeRef ref) {
        // The NO_CAPE ref is selected but never added to the history.
        Capes.select(ref);
        if (!ref.isNone()) remember(ref);
        CapeCatalog.Entry entry = CapeCatalog.find(ref);
        // A ref that does not resolve shows the same message as choosing no cape.
        status = entry == null
                ? Component.translatable("skyme.capes.picked.none").withColor(SkyMeUi.TEXT_MUTED & 0x00FFFFFF)
                : Component.translatable(ref.kind().equals("owned") ? "skyme.capes.picked.owned" : "skyme.capes.picked", entry.name())
                .withColor(SkyMeUi.GOOD & 0x00FFFFFF);
    }

    public void onFilesDrop(List<Path> paths) {
        // Files dropped on the window go through the same import as the upload button.
        importFiles(paths);
    }

    /**
     * Imports up to {@link #MAX_FILES} files off the render thread.
     */
    public void importFiles(List<Path> paths) {
        // Only the first 32 paths are kept: dropping 40 files imports 32.
        List<Path> chosen = paths.size() > MAX_FILES ? paths.subList(0, MAX_FILES) : List.copyOf(paths);
        // An empty list leaves the status untouched.
        if (chosen.isEmpty()) return;
        status = Component.translatable("skyme.capes.importing", chosen.size())
                .withColor(SkyMeUi.TEXT_MUTED & 0x00FFFFFF);
        // Files are imported on a background thread and the results return to the client thread
        // together.
        CompletableFuture.supplyAsync(() -> {
            List<CapeStore.ImportResult> results = new ArrayList<>();
            // One result per file, in the order chosen.
            for (Path file : chosen) results.add(CapeStore.importFile(file));
            return results;
        }).thenAccept(results -> minecraft.execute(() -> finishImport(results)));
    }

    private void finishImport(List<CapeStore.ImportResult> results) {
        // The store is marked changed even when every file failed.
        Capes.storeChanged();
        int imported = 0;
        int failed = 0;
        CapeRef last = null;
        CapeStore.ImportResult firstFailure = null;
        // A result with a saved ref counts as imported, one needing the editor is queued, and
        // anything else is a failure.
        for (CapeStore.ImportResult result : results) {
            if (result.saved() != null) {
                imported++;
                last = result.saved();
            } else if (result.forEditor() != null) {
                editorQueue.add(result);
            } else {
                failed++;
                if (firstFailure == null) firstFailure = result;
            }
        }

        // The first failure is named together with the failure count and replaces any success
        // message: two saved and one failed shows the failure.
        if (firstFailure != null) {
            status = Component.translatable("skyme.capes.import.failed", firstFailure.file().getFileName().toString(),
                            Component.translatable(firstFailure.errorKey(), firstFailure.errorArgs()), failed)
                    .withColor(SkyMeUi.BAD & 0x00FFFFFF);
        } else if (imported > 0) {
            status = Component.translatable("skyme.capes.import.saved", imported)
                    .withColor(SkyMeUi.GOOD & 0x00FFFFFF);
        }

        // A single import is worn at once, unless editors are still to come.
        if (imported == 1 && editorQueue.isEmpty() && last != null) pick(last);

        // The list is rebuilt before any editor opens, so the new uploads are present when this
        // screen returns.
        rebuild();
        openNextEditor();
    }

    private void openNextEditor() {
        // Editors open one at a time: each editor's callback opens the next one.
        CapeStore.ImportResult next = editorQueue.poll();
        if (next == null || next.forEditor() == null) return;

        String name = next.file().getFileName().toString();
        int dot = name.lastIndexOf('.');
        // The extension is dropped for the default name: "flag.png" gives "flag", while ".png",
        // with its dot at index 0, stays whole.
        String defaultName = dot > 0 ? name.substring(0, dot) : name;
        minecraft.gui.setScreen(new CapeEditorScreen(this, defaultName, next.forEditor(), ref -> {
            // Runs when the editor finishes; a null ref means nothing was saved and nothing is
            // worn.
            Capes.storeChanged();
            if (ref != null) pick(ref);
            minecraft.gui.setScreen(this);
            openNextEditor();
        }));
    }

    private void pickFiles() {
        // The import starts on the client thread once the dialog has returned its paths.
        chooseFiles(true).thenAccept(files -> minecraft.execute(() -> importFiles(files)));
    }

    private void pickForEditor() {
        // The editor takes one file at a time.
        chooseFiles(false).thenAccept(files -> {
            if (files.isEmpty()) return;
            Path file = files.getFirst();
            minecraft.execute(() -> status = Component.translatable("skyme.capes.importing", 1)
                    .withColor(SkyMeUi.TEXT_MUTED & 0x00FFFFFF));

            CapeStore.ImportResult result;
            try {
                // Videos are converted, files over 64 MiB (67,108,864 bytes) are refused before
                // reading, and everything else is decoded as an image.
                if (VideoImport.isVideo(file)) {
                    result = new CapeStore.ImportResult(file, null, VideoImport.convert(file), null, new Object[0]);
                } else if (Files.size(file) > 64 * 1024 * 1024) {
                    // Too big to read into memory.
                    result = new CapeStore.ImportResult(file, null, null, "skyme.capes.error.fileTooBig", new Object[0]);
                } else {
                    result = new CapeStore.ImportResult(file, null, CapeImages.read(Files.readAllBytes(file)), null, new Object[0]);
                }
            } catch (CapeImages.BadImageException e) {
                result = new CapeStore.ImportResult(file, null, null, e.key(), e.args());
            } catch (VideoImport.VideoException e) {
                result = new CapeStore.ImportResult(file, null, null, e.key(), e.args());
            } catch (IOException | RuntimeException e) {
                result = new CapeStore.ImportResult(file, null, null, "skyme.capes.error.read", new Object[0]);
            }
            // A final copy lets the lambda capture the result.
            CapeStore.ImportResult done = result;
            minecraft.execute(() -> finishImport(List.of(done)));
        });
    }

    /**
     * Opens the native file dialog off the render thread; the list is empty when nothing was chosen.
     */
    private static CompletableFuture<List<Path>> chooseFiles(boolean multi) {
        // The dialog blocks, so it runs on a background thread instead of the render thread.
        return CompletableFuture.supplyAsync(() -> {
            String raw;
            // The pattern strings and pointer buffer live on the LWJGL memory stack and are freed
            // when this block ends, after the dialog has returned.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                String[] patterns = {"*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp", "*.mp4", "*.webm", "*.mov", "*.mkv", "*.avi", "*.m4v"};
                PointerBuffer filters = stack.mallocPointer(patterns.length);
                for (String pattern : patterns) filters.put(stack.UTF8(pattern));
                // flip makes the filled buffer readable from its start for the native call.
                filters.flip();
                // The trailing separator makes the dialog open inside the uploads folder.
                raw = TinyFileDialogs.tinyfd_openFileDialog(
                        "SkyMe capes",
                        CapeStore.uploadedDir().toAbsolutePath() + File.separator,
                        filters,
                        "Pictures, GIFs, videos",
                        multi);
            } catch (RuntimeException | LinkageError ignored) {
                // A failure to call the native dialog, including a linkage error, is treated as
                // nothing chosen.
                raw = null;
            }

            List<Path> result = new ArrayList<>();
            if (raw == null || raw.isBlank()) return result;

            // Several chosen files arrive joined by '|'; blank parts and paths that fail to parse
            // are dropped.
            for (String path : raw.split("\\|")) {
                try {
                    if (!path.isBlank()) result.add(Path.of(path));
                } catch (RuntimeException ignored) {
                }
            }
            return result;
        });
    }

    private void openFolder() {
        try {
            // The folder is created first so it can be opened before anything has been uploaded; a
            // failure here is ignored.
            Files.createDirectories(CapeStore.uploadedDir());
        } catch (IOException ignored) {
        }
        Util.getPlatform().openPath(CapeStore.uploadedDir());
    }

    private void confirmDelete() {
        CapeCatalog.Entry target = focused;
        // Only uploaded and saved library capes can be deleted; any other focus, or none, gets a
        // hint instead.
        if (target == null || !(target.ref().kind().equals("upload") || target.ref().kind().equals("library"))) {
            status = Component.translatable("skyme.capes.delete.pick").withColor(SkyMeUi.WARN & 0x00FFFFFF);
            return;
        }

        // The screen returns here whether or not the player confirms.
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) delete(target);
            minecraft.gui.setScreen(this);
        }, Component.translatable("skyme.capes.delete.title"),
                Component.translatable("skyme.capes.delete.question", target.name())));
    }

    private void delete(CapeCatalog.Entry target) {
        boolean removed = CapeStore.delete(target.ref());
        // Leaving a deleted reference selected would render a cape that no longer exists.
        if (Capes.config().selected().equals(target.ref())) Capes.select(CapeRef.NO_CAPE);
        // The deleted entry must not stay focused for a second delete.
        focused = null;
        Capes.storeChanged();
        status = (removed
                ? Component.translatable("skyme.capes.deleted", target.name())
                : Component.translatable("skyme.capes.deleteFailed", target.name()))
                .withColor((removed ? SkyMeUi.GOOD : SkyMeUi.BAD) & 0x00FFFFFF);
        rebuild();
    }

    @Override
    public void tick() {
        // Every ten ticks the list is rebuilt, so catalogue and config changes made elsewhere show
        // up without an event.
        if (++rebuildTicks >= 10) {
            rebuildTicks = 0;
            rebuild();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter.
        boolean enter = event.key() == 257 || event.key() == 335;
        // Enter in the library search runs it; a link is shown rather than searched.
        if (enter && tab == Tab.LIBRARY && searchBox != null && searchBox.isFocused()) {
            String text = search.strip();
            // Text that parses as a link clears the search, so the list browses pages while
            // rebuild shows the linked card.
            libraryQuery = !text.isEmpty() && SkinMcLibrary.parseLink(text) == null ? text : null;
            loadLibrary(1);
            return true;
        }
        // Enter in the tag box loads page 1 of that tag, like the Go button.
        if (enter && tab == Tab.LIBRARY && tagBox != null && tagBox.isFocused()) {
            libraryQuery = null;
            loadLibrary(1);
            return true;
        }
        return super.keyPressed(event);
    }

    private boolean inPreview(double mouseX, double mouseY) {
        // Edges are inclusive on the left and top and exclusive on the right and bottom, as in
        // inGrid and inMenu.
        return mouseX >= previewX && mouseX < previewX + previewW
                && mouseY >= previewY && mouseY < previewY + previewH;
    }

    private boolean inGrid(double mouseX, double mouseY) {
        return mouseX >= gridX && mouseX < gridX + gridW
                && mouseY >= gridY && mouseY < gridY + gridH;
    }

    private int maxScroll() {
        // Zero when everything fits, which also disables the bar.
        return Math.max(0, contentHeight - gridH);
    }

    private int barHeight() {
        // The bar is the visible share of the list: gridH 200 and content 800 give 50; content of
        // 10,000 gives 4, raised to 12.
        return Math.min(gridH, Math.max(BAR_MIN_H, gridH * gridH / Math.max(1, contentHeight)));
    }

    private int barY() {
        // Scroll maps linearly onto the free track: gridH 200, bar 50 and scroll 300 of 600 put
        // the bar at gridY + 75.
        return gridY + (int) ((gridH - barHeight()) * (scroll / Math.max(1, maxScroll())));
    }

    private boolean onBar(double mouseX, double mouseY) {
        // Only when the list overflows and the cursor is in the right-hand grab strip of the grid.
        return maxScroll() > 0 && inGrid(mouseX, mouseY)
                && mouseX >= gridX + gridW - BAR_GRAB_W;
    }

    /**
     * Scrolls so the grabbed point of the bar follows the cursor.
     */
    private void dragBar(double mouseY) {
        // The inverse of barY: with a track of 150 and maxScroll 600, the grab point 75 pixels
        // down the track gives a scroll of 300.
        double range = Math.max(1, gridH - barHeight());
        scroll = Mth.clamp((mouseY - barGrip - gridY) / range * maxScroll(), 0.0, maxScroll());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        // Right-click on the theme button steps back; middle-click or shift resets it.
        if (menuEntry == null && themeButton != null && (event.button() == 1 || event.button() == 2)
                && themeButton.isMouseOver(event.x(), event.y())) {
            // Middle-click or shift passes 0 to clear the filter; a plain right-click steps back.
            stepTheme(event.button() == 2 || minecraft.hasShiftDown() ? 0 : -1);
            themeButton.playDownSound(minecraft.getSoundManager());
            return true;
        }
        // Any click closes an open menu; a left click on it toggles the favourite.
        if (menuEntry != null) {
            CapeCatalog.Entry target = menuEntry;
            // A click is consumed either way, so it never reaches what lies under the menu.
            boolean picked = event.button() == 0 && inMenu(event.x(), event.y());
            menuEntry = null;
            if (picked) toggleFavorite(target);
            return true;
        }
        // Widgets get the click before the bar, preview and grid.
        if (super.mouseClicked(event, isDoubleClick)) return true;

        if (event.button() == 0 && onBar(event.x(), event.y())) {
            int grabTop = barY();
            // A press on the bar keeps the grab point; a press on the empty track centres the bar
            // under the cursor.
            barGrip = event.y() >= grabTop && event.y() < grabTop + barHeight()
                    ? event.y() - grabTop : barHeight() / 2.0;
            draggingBar = true;
            // The list jumps at once instead of waiting for a drag.
            dragBar(event.y());
            return true;
        }
        if (inPreview(event.x(), event.y())) {
            draggingPreview = true;
            return true;
        }
        if (inGrid(event.x(), event.y())) {
            // Tiles are found from the same row walk used to draw them, so hit-testing follows the
            // scroll.
            Tile tile = tileAt(event.x(), event.y());
            // Right-click opens the favourite menu instead of wearing the cape.
            if (tile instanceof EntryTile e && event.button() == 1) {
                // Only entry tiles have a favourite menu; right-clicking any other tile runs its
                // normal action.
                openMenu(e.entry(), (int) event.x(), (int) event.y());
                return true;
            }

            if (tile != null) {
                click(tile, isDoubleClick);
                return true;
            }
        }
        return false;
    }

    private void openMenu(CapeCatalog.Entry entry, int atX, int atY) {
        menuEntry = entry;
        // The label is the only thing in it, so the width follows it.
        menuW = font.width(menuLabel()) + PAD + GAP;
        // Kept on screen near the right and bottom edges.
        menuX = Math.min(atX, width - menuW - 2);
        menuY = Math.min(atY, height - MENU_H - 2);
    }

    private Component menuLabel() {
        boolean favorited = menuEntry != null
                && Capes.config().favorites.contains(menuEntry.ref().toString());
        return Component.translatable(favorited ? "skyme.capes.menu.unfavorite" : "skyme.capes.menu.favorite");
    }

    private boolean inMenu(double mouseX, double mouseY) {
        return mouseX >= menuX && mouseX < menuX + menuW && mouseY >= menuY && mouseY < menuY + MENU_H;
    }

    private void drawMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.nextStratum();
        SkyMeUi.control(graphics, menuX, menuY, menuW, MENU_H, inMenu(mouseX, mouseY), true);
        // The label sits just inside the control, GAP pixels down.
        graphics.text(font, menuLabel(), menuX + PAD - GAP / 2, menuY + GAP, SkyMeUi.TEXT, false);
    }

    /**
     * Adds or removes a favourite and keeps the view where it was.
     */
    void toggleFavorite(CapeCatalog.Entry entry) {
        String id = entry.ref().toString();
        List<String> favorites = Capes.config().favorites;
        // remove returns true when the id was present, so one call both tests and removes; a new
        // id goes to the end.
        boolean added = !favorites.remove(id);
        if (added) favorites.add(id);
        SkyMeConfigManager.save();
        status = Component.translatable(
                        added ? "skyme.capes.favorite.added" : "skyme.capes.favorite.removed", entry.name())
                .withColor(SkyMeUi.ACCENT & 0x00FFFFFF);
        // Favourites sit above everything else, so the scroll follows the change in height.
        double anchor = scroll;
        int heightBefore = contentHeight;
        rebuild();
        // Scrolled to 200, adding a first favourite adds a header and a tile row (16 + 54 = 70),
        // so the scroll becomes 270 and the same tiles stay in view; at the top it stays at 0.
        scroll = Mth.clamp(anchor + (anchor > 0 ? contentHeight - heightBefore : 0),
                0, Math.max(0, contentHeight - gridH));
    }

    private void click(Tile tile, boolean isDoubleClick) {
        switch (tile) {
            case EntryTile e -> {
                // Clicking an entry focuses it for delete, clears any card focus and wears it.
                focused = e.entry();
                focusCard(null, null);
                pick(e.entry().ref());
            }
            case NoMojangTile ignored -> {
                // The account change runs asynchronously and reports its result in the status.
                OwnedCapes.activate(null).thenAccept(ok -> minecraft.execute(() -> status = Component.translatable(
                                ok ? "skyme.capes.owned.removed" : "skyme.capes.owned.error")
                        .withColor((ok ? SkyMeUi.GOOD : SkyMeUi.BAD) & 0x00FFFFFF)));
                // The owned selection is cleared without waiting for that result.
                if (Capes.config().selected().kind().equals("owned")) Capes.select(CapeRef.NO_CAPE);
            }
            case CardTile c -> {
                // A click only previews; a double-click saves and wears the card.
                focusCard(c.card(), null);
                if (isDoubleClick) saveCard(c.card(), true);
            }
            // Does nothing while a page is loading or when none remain.
            case MoreTile ignored -> loadMoreCommunity();
        }
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends both drags, even one that ends outside the grid.
        draggingPreview = false;
        draggingBar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (draggingBar) {
            dragBar(event.y());
            return true;
        }
        if (draggingPreview) {
            // The preview turns by the raw drag deltas.
            PREVIEW.drag(dragX, dragY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling anywhere closes the menu, since it is placed in screen space, not list space.
        menuEntry = null;
        if (inGrid(mouseX, mouseY)) {
            // Each wheel notch moves 24 pixels, clamped to the scroll range.
            scroll = Mth.clamp(scroll - scrollY * 24.0, 0, Math.max(0, contentHeight - gridH));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private @Nullable Tile tileAt(double mouseX, double mouseY) {
        // Uses the same 2-pixel top and 3-pixel left offsets as drawing; null for gaps between
        // tiles, space past the last tile and non-tile rows.
        int y = gridY - (int) scroll + 2;
        for (Row row : rows) {
            if (row instanceof TileRow tileRow && mouseY >= y && mouseY < y + TILE_H) {
                int x = gridX + 3;
                for (Tile tile : tileRow.tiles()) {
                    if (mouseX >= x && mouseX < x + TILE_W) return tile;
                    x += TILE_W + GAP;
                }
            }
            y += row.height();
        }
        return null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        SkyMeUi.panel(graphics, panelX, panelY, panelW, panelH);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + HEADER, panelW - 6);
        graphics.text(font, title, panelX + PAD, panelY + 9, SkyMeUi.TEXT, false);
        if (status != null) {
            // The status gets the space between the title and the right edge and is drawn
            // right-aligned there.
            int infoX = panelX + PAD + font.width(title) + 12;
            int infoMax = panelX + panelW - PAD - infoX;
            Component shown = status;
            // Drawing off the panel is worse than cutting the sentence somewhere it isn't wanted.
            if (font.width(shown) > infoMax) {
                // The text is cut 6 pixels short to leave room for the ellipsis, keeping its
                // style.
                shown = Component.literal(font.plainSubstrByWidth(shown.getString(), infoMax - 6) + "…")
                        .withStyle(shown.getStyle());
            }
            graphics.text(font, shown, panelX + panelW - PAD - font.width(shown), panelY + 9, SkyMeUi.TEXT_MUTED, false);
        }

        if (searchBox != null) {
            // The boxes have no border, so their insets are drawn here, brighter while focused.
            SkyMeUi.inset(graphics, searchBox.getX() - 4, searchBox.getY() - 4, searchBox.getWidth() + 8, H, searchBox.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
        }
        // The tag box stays set after leaving the Library tab, so the tab is checked as well.
        if (tagBox != null && tab == Tab.LIBRARY) {
            SkyMeUi.inset(graphics, tagBox.getX() - 4, tagBox.getY() - 4, tagBox.getWidth() + 8, H, tagBox.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
            // The total is omitted in a search.
            String total = libraryPage == null ? "…" : libraryNumber + " / " + (libraryQuery != null ? "?" : libraryPage.lastPage());
            MutableComponent pageText = Component.translatable("skyme.capes.library.page", total);
            // Lines up with the "<" button, so the page text is centred in the gap between the two
            // arrows.
            int nav = panelX + panelW - PAD - 20 - 70;
            graphics.text(font, pageText, nav + 20 + (46 - font.width(pageText)) / 2, tagBox.getY(), SkyMeUi.TEXT, false);
        }

        SkyMeUi.inset(graphics, previewX, previewY, previewW, previewH, SkyMeUi.SLOT);
        // No hover while the menu is open.
        hovered = inGrid(mouseX, mouseY) && menuEntry == null ? tileAt(mouseX, mouseY) : null;
        hoveredInfo = null;
        Identifier texture = null;
        boolean checkered = true;
        // A hovered entry is previewed in place of the worn cape; with neither, the background is
        // checkered.
        CapeCatalog.Entry shown = hovered instanceof EntryTile e ? e.entry() : Capes.selectedEntry();
        if (shown != null) {
            CapeTextures.Loaded loaded = CapeCatalog.texture(shown);
            // The texture may not be loaded yet, in which case the preview is drawn without one.
            if (loaded != null) {
                texture = loaded.texture();
            }
            checkered = false;
        }
        PREVIEW.render(graphics, previewX + 2, previewY + 2, previewX + previewW - 2, previewY + previewH - 2, texture, checkered, partialTick);
        graphics.text(font, Component.translatable("skyme.capes.dragToTurn"), previewX + 4, previewY + previewH - 11, SkyMeUi.TEXT_MUTED, false);
        drawInfo(graphics);

        SkyMeUi.inset(graphics, gridX - 2, gridY - 2, gridW + 4, gridH + 4, SkyMeUi.SLOT);
        // The scissor clips rows that are partly scrolled out of the grid.
        graphics.enableScissor(gridX, gridY, gridX + gridW, gridY + gridH);
        int y = gridY - (int) scroll + 2;
        CapeRef selected = Capes.config().selected();
        for (Row row : rows) {
            int height = row.height();
            // Only rows in view are drawn.
            if (y + height >= gridY && y <= gridY + gridH) drawRow(graphics, row, y, selected, mouseX, mouseY);
            y += height;
        }
        graphics.disableScissor();

        if (contentHeight > gridH) {
            int barHeight = barHeight();
            int barY = barY();
            // The bar lights up while dragged, or while hovered with the menu closed.
            boolean inBar = draggingBar || (menuEntry == null && onBar(mouseX, mouseY));
            // Brighter and wider while hovered or dragged.
            int ink = SkyMeUi.withAlpha(SkyMeUi.ACCENT, inBar ? 0xFF : 0xA0);
            graphics.fill(gridX + gridW - GAP / 2 - 1, barY, gridX + gridW - (inBar ? 0 : 1), barY + barHeight, ink);
        }
        // Widgets are drawn after the grid, and tooltips after the widgets.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (hovered != null) tooltip(graphics, hovered, mouseX, mouseY, selected);
        if (hoveredInfo != null && menuEntry == null) {
            // The info tooltip is wrapped to 200 pixels.
            graphics.setTooltipForNextFrame(font, font.split(hoveredInfo, 200), mouseX, mouseY);
        }
        // The menu is drawn last, above everything else.
        if (menuEntry != null) drawMenu(graphics, mouseX, mouseY);
    }

    private void drawInfo(GuiGraphicsExtractor graphics) {
        int x = previewX;
        int y = infoY;
        // A focused card takes the info area, showing its name and creator in place of the worn
        // cape.
        if (focusedCard != null) {
            graphics.text(font, fit(Component.literal(focusedCard.name()), previewW), x, y, SkyMeUi.ACCENT, false);
            // The creator appears once the details have arrived, and until then is not guessed.
            MutableComponent creator = focusedCreator != null && !focusedCreator.isEmpty()
                    ? Component.translatable("skyme.capes.card.by", focusedCreator)
                    : Component.translatable("skyme.capes.tip.skinmc");
            graphics.text(font, fit(creator, previewW), x, y + 10, SkyMeUi.TEXT_MUTED, false);
            return;
        }

        CapeCatalog.Entry entry = Capes.selectedEntry();
        MutableComponent wearing = entry == null
                ? Component.translatable("skyme.capes.wearing.none")
                : Component.translatable("skyme.capes.wearing", entry.name());
        graphics.text(font, fit(wearing, previewW), x, y, SkyMeUi.TEXT, false);
        graphics.text(font, fit(Component.translatable("skyme.capes.sharing.on"), previewW), x, y + 10, SkyMeUi.TEXT_MUTED, false);
    }

    /**
     * Cuts text to a width, ending it with an ellipsis.
     */
    private FormattedCharSequence fit(Component text, int maxWidth) {
        // Text that fits keeps its styling; cut text becomes a plain literal.
        if (font.width(text) <= maxWidth) {
            return text.getVisualOrderText();
        }
        return Component.literal(font.plainSubstrByWidth(text.getString(), maxWidth - 6) + "…").getVisualOrderText();
    }

    private void drawRow(GuiGraphicsExtractor graphics, Row row, int y, CapeRef selected, int mouseX, int mouseY) {
        switch (row) {
            case HeaderRow h -> {
                int colour = h.main() ? 0xFF55CDFC : SkyMeUi.TEXT;
                if (!h.main()) colour = SkyMeUi.ACCENT;

                // Sub-headers are indented.
                int left = gridX + (h.main() ? GAP : PAD + GAP / 2);
                graphics.text(font, h.text(), left, y + (h.main() ? GAP + 1 : 3), h.main() ? SkyMeUi.TEXT : colour, false);

                // hoveredInfo is reset each frame before the rows are drawn, so the tooltip shows
                // only while the mark is under the cursor.
                if (h.info() != null) {
                    int markX = left + font.width(h.text()) + GAP;
                    int markY = y + (h.main() ? GAP + 1 : 3);
                    // The grid check stops a mark clipped off the grid from catching the cursor.
                    boolean markHovered = mouseX >= markX && mouseX < markX + font.width("(i)")
                            && mouseY >= markY - 1 && mouseY < markY + font.lineHeight && inGrid(mouseX, mouseY);
                    graphics.text(font, "(i)", markX, markY, markHovered ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED, false);
                    if (markHovered) hoveredInfo = h.info();
                }
                // A thin rule runs from the end of the header text to the grid's right edge,
                // stronger under main headers.
                graphics.fill(left + font.width(h.text()) + GAP, y + (h.main() ? GAP + 5 : GAP + 3),
                        gridX + gridW - 6, y + (h.main() ? GAP + 6 : GAP + 4),
                        SkyMeUi.withAlpha(h.main() ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED, h.main() ? 0xA0 : 0x50));
            }
            case NoteRow n -> {
                for (int i = 0; i < n.lines().size(); i++) {
                    // Notes are indented and drawn 10 pixels apart to match their height.
                    graphics.text(font, n.lines().get(i), gridX + PAD + 2, y + 1 + 10 * i, n.color(), false);
                }
            }
            case TileRow tileRow -> {
                int tx = gridX + 3;
                for (Tile tile : tileRow.tiles()) {
                    drawTile(graphics, tile, tx, y, selected,
                            mouseX >= tx && mouseX < tx + TILE_W && mouseY >= y && mouseY < y + TILE_H && inGrid(mouseX, mouseY));
                    tx += TILE_W + GAP;
                }
            }
        }
    }

    private void drawTile(GuiGraphicsExtractor graphics, Tile tile, int x, int y, CapeRef selected, boolean hot) {
        boolean active = switch (tile) {
            // An entry is active when worn, a card when focused.
            case EntryTile e -> e.entry().ref().equals(selected);
            case CardTile c -> focusedCard != null && focusedCard.id() == c.card().id();
            default -> false;
        };

        SkyMeUi.control(graphics, x, y, TILE_W, TILE_H, hot, true);
        if (active) {
            // Two nested outlines make a 2-pixel accent frame.
            graphics.outline(x - 1, y - 1, TILE_W + 2, TILE_H + 2, SkyMeUi.ACCENT);
            graphics.outline(x, y, TILE_W, TILE_H, SkyMeUi.ACCENT);
        }

        // The cape face is inset 4 pixels at the sides and 3 at top and bottom.
        int faceX = x + 4;
        int faceY = y + 3;
        int faceW = TILE_W - 8;
        int faceH = TILE_H - 6;
        switch (tile) {
            case EntryTile e -> {
                drawFace(graphics, CapeCatalog.texture(e.entry()), CapeTextures.failed(e.entry().textureKey()),
                        faceX, faceY, faceW, faceH);
                // Corner marks: ▶ for animated, ★ for favourites, and a warm square for community
                // and library entries.
                if (e.entry().animated()) graphics.text(font, "▶", x + TILE_W - PAD, y + TILE_H - PAD - 2, SkyMeUi.ACCENT, false);
                if (Capes.config().favorites.contains(e.entry().ref().toString())) {
                    graphics.text(font, "★", x + TILE_W - PAD - 1, y + 2, 0xFFFFC94A, true);
                }
                // Marks capes from the community or the library.
                if (e.entry().group() == CapeCatalog.Group.COMMUNITY
                        || e.entry().group() == CapeCatalog.Group.LIBRARY) {
                    // Unsaved cards get the same warm square below.
                    graphics.fill(x + 2, y + 2, x + 5, y + 5, SkyMeUi.ACCENT_WARM);
                }
            }
            case NoMojangTile ignored -> {
                MutableComponent slash = Component.literal("∅");
                graphics.text(font, slash, x + (TILE_W - font.width(slash)) / 2,
                        y + TILE_H / 2 - font.lineHeight / 2, SkyMeUi.TEXT_MUTED, false);
            }
            case CardTile c -> {
                drawFace(graphics, SkinMcLibrary.thumbnailTexture(c.card()),
                        CapeTextures.failed(c.card().thumbKey()), faceX, faceY, faceW, faceH);
                graphics.fill(x + 2, y + 2, x + 5, y + 5, SkyMeUi.ACCENT_WARM);
            }
            case MoreTile ignored -> {
                // Shows an ellipsis while the community load runs.
                MutableComponent plus = Component.literal(communityLoading ? "…" : "+");
                graphics.text(font, plus, x + (TILE_W - font.width(plus)) / 2, y + TILE_H / 2 - 2 * GAP, SkyMeUi.ACCENT, false);
                MutableComponent more = Component.translatable("skyme.capes.more");
                graphics.text(font, fit(more, TILE_W - 2), x + GAP / 2, y + TILE_H / 2 + H / 4, SkyMeUi.TEXT_MUTED, false);
            }
        }
    }

    /**
     * A missing thumbnail must not look like an unloaded one forever.
     */
    private void drawFace(GuiGraphicsExtractor graphics, CapeTextures.@Nullable Loaded loaded, boolean failed,
                          int x, int y, int w, int h) {
        // Draws the face once its texture has loaded; until then a × marks a failed load and … one
        // still waiting.
        if (loaded != null) {
            CapeUi.face(graphics, loaded, x, y, w, h);
        } else {
            MutableComponent dot = Component.literal(failed ? "×" : "…");
            graphics.text(font, dot, x + (w - font.width(dot)) / 2, y + h / 2 - 4,
                    failed ? SkyMeUi.BAD : SkyMeUi.TEXT_MUTED, false);
        }
    }

    private void tooltip(GuiGraphicsExtractor graphics, Tile tile, int mouseX, int mouseY, CapeRef selected) {
        List<Component> lines = new ArrayList<>();
        switch (tile) {
            case EntryTile e -> {
                lines.add(Component.literal(e.entry().name()).withStyle(ChatFormatting.WHITE));
                lines.add(Component.translatable("skyme.capes.tip.rightClick")
                        .withStyle(ChatFormatting.DARK_GRAY));
                // The third line depends on the group; STATIC and ANIMATED add a theme line only
                // when they have one.
                switch (e.entry().group()) {
                    case OWNED -> lines.add(
                            Component.translatable("skyme.capes.tip.owned").withStyle(ChatFormatting.GOLD));
                    case OFFICIAL -> lines.add(
                            Component.translatable("skyme.capes.tip.official").withStyle(ChatFormatting.GRAY));
                    case COMMUNITY -> {
                        lines.add(Component.translatable("skyme.capes.tip.community", e.entry().detail())
                                .withStyle(ChatFormatting.GRAY));
                        lines.add(
                                Component.translatable("skyme.capes.tip.unofficial").withStyle(ChatFormatting.DARK_GRAY));
                    }
                    case LIBRARY -> lines
                            .add(Component.translatable("skyme.capes.tip.library", e.entry().detail())
                                    .withStyle(ChatFormatting.GRAY));
                    case STATIC, ANIMATED -> {
                        if (!e.entry().detail().isEmpty()) {
                            lines.add(Component.translatable("skyme.capes.tip.theme", e.entry().detail())
                                    .withStyle(ChatFormatting.GRAY));
                        }
                    }
                    default -> lines
                            .add(Component.literal(e.entry().detail()).withStyle(ChatFormatting.GRAY));
                }
                if (e.entry().animated()) {
                    lines.add(Component.translatable("skyme.capes.tip.animated").withStyle(ChatFormatting.AQUA));
                }
                if (e.entry().ref().equals(selected)) {
                    lines.add(Component.translatable("skyme.capes.tip.wearing").withStyle(ChatFormatting.GREEN));
                }
                // Tooltips are queued for the next frame so they draw over everything.
                graphics.setTooltipForNextFrame(font, lines, Optional.empty(), mouseX, mouseY);
            }
            case NoMojangTile ignored -> {
                lines.add(Component.translatable("skyme.capes.tip.noMojang"));
                graphics.setTooltipForNextFrame(font, lines, Optional.empty(), mouseX, mouseY);
            }
            case CardTile c -> {
                lines.add(Component.literal(c.card().name()).withStyle(ChatFormatting.WHITE));
                lines.add(Component.translatable("skyme.capes.tip.skinmc").withStyle(ChatFormatting.GRAY));
                lines.add(Component.translatable("skyme.capes.tip.cardClick")
                        .withStyle(ChatFormatting.DARK_GRAY));
                graphics.setTooltipForNextFrame(font, lines, Optional.empty(), mouseX, mouseY);
            }
            case MoreTile ignored -> {
                lines.add(Component.translatable("skyme.capes.more.@Tooltip"));
                graphics.setTooltipForNextFrame(font, lines, Optional.empty(), mouseX, mouseY);
            }
        }
    }

    @Override
    public void onClose() {
        // Back to whatever opened this.
        minecraft.gui.setScreen(parent);
    }

    /**
     * Test hooks: the next two run the private pick and rebuild directly.
     */
    void pickForTesting(CapeRef ref) {
        pick(ref);
    }

    void rebuildForTesting() {
        rebuild();
    }

    int historyLinesForTesting() {
        // Counts tile rows under the header whose text is "History", stopping at the next header.
        int lines = 0;
        boolean counting = false;
        for (Row row : rows) {
            if (row instanceof HeaderRow h) {
                counting = h.text().getString().equals("History");
            } else if (counting && row instanceof TileRow) {
                lines++;
            }
        }
        return lines;
    }

    public List<String> headersForTesting() {
        List<String> headers = new ArrayList<>();
        for (Row row : rows) {
            if (row instanceof HeaderRow h) {
                // "# " marks main headers and "## " sub-headers.
                headers.add((h.main() ? "# " : "## ") + h.text().getString());
            }
        }
        return headers;
    }

    public List<String> tilesForTesting() {
        List<String> visible = new ArrayList<>();
        for (Row row : rows) {
            if (row instanceof TileRow tiles) {
                for (Tile tile : tiles.tiles()) {
                    switch (tile) {
                        // Each tile becomes a short string: its ref, card:<id>, nomojang or more.
                        case EntryTile e -> visible.add(e.entry().ref().toString());
                        case CardTile c -> visible.add("card:" + c.card().id());
                        case NoMojangTile ignored -> visible.add("nomojang");
                        case MoreTile ignored -> visible.add("more");
                    }
                }
            }
        }
        return visible;
    }

    public @Nullable Component statusForTesting() {
        return status;
    }

    public void scrollForTesting(double offset) {
        // Uses the same clamp as finishRows and wheel scrolling.
        scroll = Mth.clamp(offset, 0, Math.max(0, contentHeight - gridH));
    }

    public double scrollAmountForTesting() {
        return scroll;
    }

    public int[] scrollBarForTesting() {
        // Bar centre x, top y and height, for aiming a simulated drag.
        return new int[]{gridX + gridW - BAR_GRAB_W / 2, barY(), barHeight()};
    }

    public static void previewForTesting(boolean elytra, boolean sneak, boolean back) {
        PREVIEW.elytra = elytra;
        PREVIEW.sneak = sneak;
        // Also sets the preview to face its back or front.
        if (back) PREVIEW.back();
        else PREVIEW.front();
    }

    public double @Nullable [] themeButtonCenterForTesting() {
        // Null while the Library tab is shown and before it has ever been built.
        return themeButton == null ? null : new double[]{themeButton.getX() + themeButton.getWidth() / 2.0, themeButton.getY() + themeButton.getHeight() / 2.0};
    }

    public static String themeForTesting() {
        return theme;
    }

    /**
     * Sets the static filters and forces the Mine tab; they take effect at the next rebuild or
     * init.
     */
    public static void filterForTesting(String query, String detail) {
        search = query;
        theme = detail;
        tab = Tab.MINE;
    }

    /**
     * Imports still waiting for the editor.
     */
    public int editorQueueForTesting() {
        return editorQueue.size();
    }
}
