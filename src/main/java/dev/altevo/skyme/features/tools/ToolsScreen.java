/*
 * Shows one tab of remote tool data as a filtered, scrollable table inside a centred panel. The
 * constructor picks the starting tab. init lays out, top to bottom, the group buttons, the current
 * group's tab buttons, the filter box and the footer buttons, then loads data if none is held.
 * select and load replace the tab's rows: each response goes through the tab's parser, and
 * applyFilter narrows rows into shown. Rendering, scrolling and click hit-testing all read shown.
 * A request counter lets only the latest response change the screen.
 */
package dev.altevo.skyme.features.tools;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.materials.MaterialsScreen;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In-game tools viewer: group and tab buttons, a name filter and a scrollable table whose columns,
 * row parser, row command and row item id come from {@link ToolsTabs}. Data is fetched through
 * {@link ToolsApi}.
 */
public class ToolsScreen extends Screen {

    /** Website companion opened by the website button. */
    static final String SITE = "https://companion.example/app/";

    private static final int MARGIN = 12;
    private static final int PAD = 8;
    /**
     * H is the height of buttons, the filter inset and the painted part of each row. ROW is the
     * vertical step between rows and between wrapped button lines, so 2 pixels of gap stay between
     * rows.
     */
    private static final int H = 16;
    private static final int ROW = 18;
    /**
     * COL_W is the fixed width each value column takes from the list's right edge. MAX_W caps the
     * panel width on wide windows.
     */
    private static final int COL_W = 62;
    private static final int MAX_W = 640;

    private final @Nullable Screen parent;
    private ToolsTabs.Tab tab;
    /**
     * rows holds every parsed row of the current tab; shown is rows narrowed by the filter, and it
     * is what gets drawn, scrolled and hit-tested.
     */
    private List<ToolsRow> rows = List.of();
    private List<ToolsRow> shown = List.of();
    private @Nullable Component status;
    private boolean loading;
    /**
     * Each load increments requestId, and callbacks from older loads compare against it and do
     * nothing.
     */
    private int requestId;
    /**
     * Pixel offset of the list, kept between 0 and maxScroll.
     */
    private double scroll;
    private @Nullable EditBox filter;
    /**
     * filterText outlives the EditBox, so init can restore the query when the widgets are rebuilt.
     */
    private String filterText = "";

    /**
     * Buttons are kept by group and by tab so rendering can underline the active ones. Both maps
     * are cleared and refilled on each init, and tabButtons only holds the current group's tabs.
     */
    private final Map<ToolsTabs.Group, FlatButton> groupButtons = new EnumMap<>(ToolsTabs.Group.class);
    private final Map<ToolsTabs.Tab, FlatButton> tabButtons = new LinkedHashMap<>();

    /**
     * Layout computed by init and read by rendering and hit-testing; listY and listH bound the
     * scrollable row area.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int footerY;

    /**
     * An unknown or null tabId falls back to the first tab in ToolsTabs.TABS.
     */
    public ToolsScreen(@Nullable Screen parent, @Nullable String tabId) {
        super(Component.translatable("skyme.tools.title"));
        this.parent = parent;
        ToolsTabs.Tab resolved = tabId != null ? ToolsTabs.byId(tabId) : null;
        this.tab = resolved != null ? resolved : ToolsTabs.TABS.getFirst();
    }

    @Override
    protected void init() {
        // The panel is at most MAX_W wide, centred, and as tall as the window minus both margins.
        // For example, a 900-wide window gives panelW 640 and panelX 130.
        panelW = Math.min(MAX_W, width - MARGIN * 2);
        panelH = height - MARGIN * 2;
        panelX = (width - panelW) / 2;
        panelY = MARGIN;
        listX = panelX + PAD;
        listW = panelW - PAD * 2;

        // Buttons start below the 20-pixel title bar.
        int y = panelY + 24;
        int x = listX;
        groupButtons.clear();
        for (ToolsTabs.Group group : ToolsTabs.Group.values()) {
            // Groups with no tabs get no button.
            if (ToolsTabs.of(group).isEmpty()) continue;
            int w = font.width(group.title()) + 12;
            // Buttons flow left to right and wrap to a new line ROW pixels lower when the next one
            // would pass the list's right edge.
            if (x + w > listX + listW) {
                x = listX;
                y += ROW;
            }
            FlatButton b = new FlatButton(x, y, w, H, group.title(),
                    () -> select(ToolsTabs.of(group).getFirst()));
            groupButtons.put(group, addRenderableWidget(b));
            x += w + 2;
        }

        tabButtons.clear();
        x = listX;
        // The sub-tab row starts one line plus 2 pixels below the last group line.
        y += ROW + 2;
        for (ToolsTabs.Tab t : ToolsTabs.of(tab.group())) {
            int w = font.width(t.title()) + 10;
            if (x + w > listX + listW) {
                x = listX;
                y += ROW;
            }
            FlatButton b = new FlatButton(x, y, w, H, t.title(), () -> select(t));
            tabButtons.put(t, addRenderableWidget(b));
            x += w + 2;
        }

        // barY is the top of the filter bar. The EditBox sits 4 pixels inside it and is up to 160
        // wide or a third of the list, whichever is smaller.
        int barY = y + H + 4;
        filter = new EditBox(font, listX + 4, barY + 4, Math.min(160, listW / 3), 9,
                Component.translatable("skyme.tools.filter"));
        filter.setBordered(false);
        filter.setHint(Component.translatable("skyme.tools.filter").withStyle(ChatFormatting.DARK_GRAY));
        // The saved text is set before the responder is attached, so restoring it does not run
        // applyFilter during layout.
        filter.setValue(filterText);
        filter.setResponder(text -> {
            filterText = text;
            applyFilter();
        });
        addRenderableWidget(filter);

        // The list begins 16 pixels below the filter bar, which leaves room for the column headers
        // drawn 11 pixels above listY. It ends 6 pixels above the footer buttons.
        listY = barY + H + 16;
        footerY = panelY + panelH - PAD - H;
        listH = footerY - 6 - listY;

        // Footer buttons are placed right to left. Each is created at x 0, then moved 4 pixels
        // left of the previous one once its width is known.
        FlatButton done = new FlatButton(0, footerY, font.width(CommonComponents.GUI_DONE) + 16, H,
                CommonComponents.GUI_DONE, this::onClose);
        done.setX(panelX + panelW - PAD - done.getWidth());
        addRenderableWidget(done);

        // The key button's label reflects whether a key was stored when the layout was built.
        Component keyLabel = Component.translatable(ToolsKey.isSet() ? "skyme.tools.key" : "skyme.tools.connect");
        FlatButton key = new FlatButton(0, footerY, font.width(keyLabel) + 16, H, keyLabel,
                () -> minecraft.gui.setScreen(new ToolsConnectScreen(this)));
        key.setX(done.getX() - 4 - key.getWidth());
        addRenderableWidget(key);

        Component refreshLabel = Component.translatable("skyme.tools.refresh");
        // Refresh passes a cache age of 0, while first opens and tab switches pass the tab's own
        // cacheSeconds.
        FlatButton refresh = new FlatButton(0, footerY, font.width(refreshLabel) + 16, H, refreshLabel,
                () -> load(0));
        refresh.setX(key.getX() - 4 - refresh.getWidth());
        addRenderableWidget(refresh);

        Component siteLabel = Component.translatable("skyme.tools.website");
        FlatButton site = new FlatButton(0, footerY, font.width(siteLabel) + 16, H, siteLabel,
                () -> ConfirmLinkScreen.confirmLinkNow(this, SITE));
        site.setX(refresh.getX() - 4 - site.getWidth());
        addRenderableWidget(site);

        // Data is loaded only when nothing is held and no request is in flight, so re-running init
        // (for example on resize) keeps the existing rows.
        if (rows.isEmpty() && !loading) load(tab.cacheSeconds());
    }

    private void select(ToolsTabs.Tab next) {
        // Switching within a group reloads directly. Switching group rebuilds the widgets, and the
        // rebuilt init then loads because rows were just cleared. loading is reset first so a
        // request still in flight for the old tab cannot block that load.
        if (next == tab) return;
        boolean rebuild = next.group() != tab.group();
        tab = next;
        rows = List.of();
        shown = List.of();
        scroll = 0;
        if (rebuild) {
            loading = false;
            rebuildWidgets(); // sub-tabs depend on the group row
            return;
        }
        load(tab.cacheSeconds());
    }

    private void load(int cacheSeconds) {
        // Without a key, only a warning status is set and rows stay as they are.
        if (!ToolsKey.isSet()) {
            status = Component.translatable("skyme.tools.noKey").withStyle(ChatFormatting.YELLOW);
            return;
        }
        // The tab is captured together with the request id, so a late reply is parsed with the tab
        // it was made for. A reply whose id is no longer current is dropped: for example, a reply
        // to request 3 that arrives after request 4 has started.
        int id = ++requestId;
        ToolsTabs.Tab t = tab;
        loading = true;
        status = Component.translatable("skyme.tools.loading").withStyle(ChatFormatting.GRAY);
        ToolsApi.get(t.path(), t.params().get(), cacheSeconds, json -> {
            if (id != requestId) return;
            loading = false;
            rows = t.parse().apply(json);
            // The count shows all parsed rows, not only the filtered ones.
            status = Component.translatable("skyme.tools.count", rows.size()).withStyle(ChatFormatting.GRAY);
            applyFilter();
        }, error -> {
            if (id != requestId) return;
            loading = false;
            // On error, rows and shown keep whatever they held.
            status = Component.literal(error).withStyle(ChatFormatting.RED);
        });
    }

    private void applyFilter() {
        // Matching is a case-insensitive substring test on the plain text of each row's name,
        // using the trimmed query. An empty query shows every row.
        String query = filterText.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            shown = rows;
        } else {
            List<ToolsRow> kept = new ArrayList<>();
            for (ToolsRow row : rows) {
                if (row.name().getString().toLowerCase(Locale.ROOT).contains(query)) kept.add(row);
            }
            shown = kept;
        }
        // The scroll position is clamped again because a shorter list can lower maxScroll.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /** Visible rows after the filter. */
    public List<ToolsRow> shownForTesting() {
        return shown;
    }

    public ToolsTabs.Tab tabForTesting() {
        return tab;
    }

    public @Nullable Component statusForTesting() {
        return status;
    }

    /** Top edge of the row area, below the column headers. */
    public int listTopForTesting() {
        return listY;
    }

    private double maxScroll() {
        // Content height minus visible height, never negative. For example, 30 rows take 540
        // pixels, so with listH 400 the list scrolls up to 140.
        return Math.max(0, shown.size() * ROW - listH);
    }

    private int columns() {
        return tab.columnKeys().size();
    }

    private int nameRoom() {
        // Width left for the name after the 20-pixel icon area, a 6-pixel right gutter and one
        // COL_W per column. For example, listW 624 with 4 columns gives 350.
        return listW - 6 - 20 - columns() * COL_W;
    }

    private @Nullable ToolsRow rowAt(double mouseX, double mouseY) {
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) return null;
        // The row index adds the scroll offset to the mouse's y within the list. For example, 30
        // pixels below listY with scroll 36 gives (30 + 36) / 18 = 3.
        int index = (int) ((mouseY - listY + scroll) / ROW);
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so buttons and the filter box take precedence over rows.
        if (super.mouseClicked(event, doubleClick)) return true;
        // A right-click opens the market view only for rows that have an item id.
        if (event.button() == 1) {
            ToolsRow hit = rowAt(event.x(), event.y());
            if (hit != null && hit.itemId() != null) {
                minecraft.gui.setScreen(new MarketItemScreen(this, hit.itemId(), hit.name().getString()));
                return true;
            }
        }
        if (event.button() == 0) {
            ToolsRow hit = rowAt(event.x(), event.y());
            // Shift-left-click on a row with a plan opens its materials. It is checked before the
            // command, so it wins when a row has both.
            if (hit != null && hit.plan() != null && event.hasShiftDown()) {
                MaterialsScreen.open(this, hit.plan());
                return true;
            }
            if (hit != null && hit.command() != null) {
                // Close this screen before running the row's command.
                String command = hit.command();
                // onClose returns to the parent screen, so the command runs with that screen (or
                // none) open.
                onClose();
                CommandLinks.run(command);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            // Each wheel notch moves two rows (36 pixels), and a positive scrollY moves the list
            // up. Outside the list, the event goes to the default handling.
            scroll = Mth.clamp(scroll - scrollY * ROW * 2, 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        SkyMeUi.panel(graphics, panelX, panelY, panelW, panelH);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + 20, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + 20, panelW - 6);
        graphics.text(font, title, panelX + PAD, panelY + 7, SkyMeUi.TEXT, false);
        if (status != null) {
            // The status is right-aligned in the title bar and may use the width left after the
            // title and a 12-pixel gap. Longer text is cut with an ellipsis and keeps its style.
            int maxStatus = panelW - PAD * 2 - font.width(title) - 12;
            Component line = status;
            if (font.width(line) > maxStatus) {
                line = Component.literal(font.plainSubstrByWidth(line.getString(), maxStatus - 6) + "…")
                        .withStyle(line.getStyle());
            }
            graphics.text(font, line, panelX + panelW - PAD - font.width(line),
                    panelY + 7, SkyMeUi.TEXT_MUTED, false);
        }

        if (filter != null) {
            SkyMeUi.inset(graphics, filter.getX() - 4, filter.getY() - 4, filter.getWidth() + 8, H,
                    filter.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
        }
        if (filter != null) {
            Component hint = Component.translatable(ToolsKey.isSet() ? "skyme.tools.hint" : "skyme.tools.hintConnect");
            // The hint fills the space to the right of the filter box up to the list edge, cut to
            // that width without an ellipsis.
            int x = filter.getX() + filter.getWidth() + 10;
            graphics.text(font, Component.literal(font.plainSubstrByWidth(hint.getString(), listX + listW - x)),
                    x, filter.getY(), SkyMeUi.TEXT_MUTED, false);
        }

        // Column headers.
        int headerY = listY - 11;
        graphics.text(font, Component.translatable("skyme.tools.col.item"), listX + 24, headerY,
                SkyMeUi.TEXT_MUTED, false);
        for (int i = 0; i < columns(); i++) {
            MutableComponent col = Component.translatable("skyme.tools.col." + tab.columnKeys().get(i));
            // Column i is right-aligned to an edge counted back from the list's right gutter. For
            // example, with 3 columns, column 0 ends at listX + listW - 6 - 124.
            int right = listX + listW - 6 - (columns() - 1 - i) * COL_W;
            graphics.text(font, col, right - font.width(col), headerY, SkyMeUi.TEXT_MUTED, false);
        }

        // The hovered row gets a highlight and a tooltip.
        ToolsRow hovered = rowAt(mouseX, mouseY);
        // Scissoring clips rows that are partly visible at the list edges, and rows fully outside
        // are skipped.
        graphics.enableScissor(listX, listY, listX + listW, listY + listH);
        int y = listY - (int) scroll;
        for (ToolsRow row : shown) {
            if (y + ROW >= listY && y <= listY + listH) drawRow(graphics, row, y, row == hovered);
            y += ROW;
        }
        graphics.disableScissor();

        // The empty message appears only after loading ends, and it asks to connect a key when
        // none is set.
        if (shown.isEmpty() && !loading) {
            Component empty = Component.translatable(
                    ToolsKey.isSet() ? "skyme.tools.empty" : "skyme.tools.noKeyLong");
            int lineY = listY + PAD;
            for (FormattedCharSequence line : font.split(empty, listW - PAD * 2)) {
                graphics.text(font, line, listX + (listW - font.width(line)) / 2, lineY,
                        SkyMeUi.TEXT_MUTED, false);
                lineY += 10;
            }
        }

        // Scrollbar.
        if (maxScroll() > 0) {
            // The thumb length is the visible share of the content, at least 12 pixels, and its
            // offset is scroll's share of maxScroll. For example, listH 400 with 800 pixels of
            // content gives a 200-pixel thumb, and at scroll 200 of 400 its top is listY + 100.
            int thumb = Math.max(12, listH * listH / (shown.size() * ROW));
            int thumbY = listY + (int) ((listH - thumb) * (scroll / maxScroll()));
            graphics.fill(listX + listW - 2, thumbY, listX + listW, thumbY + thumb,
                    SkyMeUi.withAlpha(SkyMeUi.ACCENT, 160));
        }

        // Widgets are drawn after the table so they sit above it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Accent line under the active group and sub-tab, drawn after the widgets.
        for (FlatButton active : new FlatButton[]{groupButtons.get(tab.group()), tabButtons.get(tab)}) {
            if (active != null) SkyMeUi.accentLine(graphics, active.getX() + 1, active.getY() + H, active.getWidth() - 2);
        }

        if (hovered != null) {
            // The tooltip lists the name, the row's own lines, then one hint per action the row
            // supports, following the same checks as mouseClicked.
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(hovered.name());
            tooltip.addAll(hovered.tooltip());
            if (hovered.command() != null) {
                tooltip.add(Component.translatable("skyme.tools.clickTo", "/" + hovered.command())
                        .withStyle(ChatFormatting.YELLOW));
            }
            if (hovered.plan() != null) {
                tooltip.add(Component.translatable("skyme.tools.shiftMaterials").withStyle(ChatFormatting.YELLOW));
            }
            if (hovered.itemId() != null) {
                tooltip.add(Component.translatable("skyme.market.rightClick").withStyle(ChatFormatting.YELLOW));
            }
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
    }

    private void drawRow(GuiGraphicsExtractor graphics, ToolsRow row, int y, boolean hovered) {
        // The painted background is H tall within each ROW step and stops 4 pixels short of the
        // right edge, which leaves room for the scrollbar.
        graphics.fill(listX, y, listX + listW - 4, y + H, hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
        // Rows without an item id, or whose id has no icon in the index, are drawn without an
        // icon.
        ItemStack icon = row.itemId() != null ? SkyblockItemIndex.icon(row.itemId()) : null;
        if (icon != null) graphics.item(icon, listX + 2, y);

        int nameRoom = nameRoom();
        Component clipped = row.name();
        if (font.width(clipped) > nameRoom) {
            clipped = Component.literal(font.plainSubstrByWidth(clipped.getString(), nameRoom - 6) + "…")
                    .withStyle(clipped.getStyle());
        }
        graphics.text(font, clipped, listX + 22, y + 4,
                SkyMeUi.TEXT, false);

        // Cells beyond the tab's column count are ignored, and missing cells leave their columns
        // blank. Overlong cells are cut to COL_W - 6 without an ellipsis.
        for (int i = 0; i < row.cells().size() && i < columns(); i++) {
            Component cell = row.cells().get(i);
            if (font.width(cell) > COL_W - 4) {
                cell = Component.literal(font.plainSubstrByWidth(cell.getString(), COL_W - 6))
                        .withStyle(cell.getStyle());
            }
            int right = listX + listW - 6 - (columns() - 1 - i) * COL_W;
            graphics.text(font, cell, right - font.width(cell), y + 4,
                    SkyMeUi.TEXT, false);
        }
    }

    @Override
    public void onClose() {
        // A null parent closes to no screen.
        minecraft.gui.setScreen(parent);
    }
}
