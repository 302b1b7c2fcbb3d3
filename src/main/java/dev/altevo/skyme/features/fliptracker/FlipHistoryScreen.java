/*
 * Minecraft client screen for tracked flips, with three tabs (open flips, finished flips,
 * statistics) and a detail view for one flip. The mode comes from the fields tab, selected,
 * allProfiles and byItem. Most actions change one of them and then call rebuildWidgets, which
 * reruns init. init lays out the buttons, sets listY and listH, and ends with refresh. refresh
 * turns the flips of the profiles shown into Row records, each holding display cells, tooltip
 * lines and numeric sort values. Drawing, scrolling and clicking then read rows, scroll and the
 * layout fields. Delete and total reset need a second click, made within CONFIRM_MS of the first.
 */
package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.tools.MarketItemScreen;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

public class FlipHistoryScreen extends Screen {
    public enum Tab { ACTIVE, HISTORY, STATS }

    /**
     * Pixel sizes: MARGIN is the gap around the panel, PAD the inner padding, H the height of
     * every button, ROW the pitch of one table row (drawn ROW - 2 high, which leaves a 2px gap),
     * and MAX_WIDTH caps the panel on wide windows.
     */
    private static final int MARGIN = 12, PAD = 8, H = 16, ROW = 18, MAX_WIDTH = 660;
    /**
     * Time allowed between the arming click and the confirming click of delete or total reset,
     * compared against differences of FlipTracker.now().
     */
    private static final long CONFIRM_MS = 3000;

    private final @Nullable Screen parent;
    private Tab tab;
    private boolean allProfiles;
    private boolean byItem;
    private String filterText = "";
    private @Nullable String venue;
    /**
     * -1 selects the default order, newest activity first; otherwise it indexes both columns() and
     * Row.values.
     */
    private int sortColumn = -1;
    private boolean sortAscending;
    /**
     * Pixel offset shared by the list and the detail view. The list clamps it in refresh and
     * mouseScrolled, and the detail view clamps it while drawing.
     */
    private double scroll;
    /**
     * When non-null, init and rendering show this flip's detail view instead of a table or the
     * stats.
     */
    private FlipData.@Nullable Flip selected;
    /**
     * Time of the first click on delete or total reset. Each is set back to 0 once the action is
     * confirmed.
     */
    private long deleteArmedAt, resetArmedAt;

    /**
     * Filled only by refresh. It stays empty on the stats tab and in the detail view.
     */
    private List<Row> rows = List.of();
    private @Nullable EditBox filter;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    /**
     * Top of the footer button row; the list, detail and stats areas all end 6px above it.
     */
    private int footerY;

    /** One line of the flip table: a single flip, or several flips grouped by item. */
    public record Row(FlipData.@Nullable Flip flip, List<FlipData.Flip> flips, String name, String itemId,
                      double[] values, List<Component> cells, List<Component> tooltip) {}

    public FlipHistoryScreen(@Nullable Screen parent, Tab tab) {
        super(Component.translatable("skyme.flips.title"));
        this.parent = parent;
        this.tab = tab;
    }

    @Override
    protected void init() {
        // Centers a panel capped at MAX_WIDTH; e.g. a window 800 wide gives panelW 660 and panelX
        // 70, while one 500 wide gives panelW 476 and panelX 12.
        panelW = Math.min(MAX_WIDTH, this.width - MARGIN * 2);
        panelH = this.height - MARGIN * 2;
        panelX = (this.width - panelW) / 2;
        panelY = MARGIN;
        listX = panelX + PAD;
        listW = panelW - PAD * 2;
        footerY = panelY + panelH - PAD - H;

        // Tab buttons sit just below the title bar, which is drawn from panelY + 3 to panelY + 20.
        int y = panelY + 24;
        int x = listX;
        for (Tab each : Tab.values()) {
            var label = Component.translatable("skyme.flips.tab." + each.name().toLowerCase(Locale.ROOT));
            int w = font.width(label) + 14;
            // Each lambda captures its own enum constant, so every button switches to its own tab.
            addRenderableWidget(new FlatButton(x, y, w, H, label, () -> select(each)));
            x += w + 2;
        }
        int right = listX + listW;
        var scope = Component.translatable(allProfiles ? "skyme.flips.allProfiles" : "skyme.flips.thisProfile");
        var scopeButton = new FlatButton(0, y, font.width(scope) + 14, H, scope, () -> {
            allProfiles = !allProfiles;
            rebuildWidgets();
        });
        // The width is only known once the button exists, so it is right-aligned afterwards.
        scopeButton.setX(right - scopeButton.getWidth());
        addRenderableWidget(scopeButton);
        // Grouping by item only applies to the finished list, so the toggle appears there alone,
        // 4px left of the scope button.
        if (tab == Tab.HISTORY && selected == null) {
            var grouping = Component.translatable(byItem ? "skyme.flips.byItem" : "skyme.flips.eachFlip");
            var groupButton = new FlatButton(0, y, font.width(grouping) + 14, H, grouping, () -> {
                byItem = !byItem;
                rebuildWidgets();
            });
            groupButton.setX(right - scopeButton.getWidth() - groupButton.getWidth() - 4);
            addRenderableWidget(groupButton);
        }
        y += 22;

        // Each of the three branches sets listY and listH for its own layout. The list's scroll
        // limit and hit tests depend on these values.
        if (selected != null) {
            initDetail(y);
        } else if (tab == Tab.STATS) {
            initStats(y);
        } else {
            filter = new EditBox(font, listX + 4, y + 4, Math.min(160, listW / 3), 9,
                    Component.translatable("skyme.flips.search"));
            filter.setBordered(false);
            filter.setMaxLength(40);
            filter.setHint(Component.translatable("skyme.flips.search").withStyle(ChatFormatting.DARK_GRAY));
            // Restores the text kept in filterText, because rebuildWidgets creates a fresh
            // EditBox. The responder is attached after this, so restoring the text does not call
            // refresh in the middle of init.
            filter.setValue(filterText);
            filter.setResponder(value -> {
                filterText = value;
                refresh();
            });
            addRenderableWidget(filter);
            // Leaves one H row for the search box and one for the column header, which drawList
            // draws at listY - 11.
            listY = y + H + H;
            listH = footerY - 6 - listY;
        }

        var done = new FlatButton(0, footerY, font.width(CommonComponents.GUI_DONE) + 16, H,
                CommonComponents.GUI_DONE, this::onClose);
        // Done is right-aligned in the footer; the buttons added below fill the footer from the
        // left.
        done.setX(panelX + panelW - PAD - done.getWidth());
        addRenderableWidget(done);

        int fx = listX;
        var mode = Component.translatable(FlipTracker.config().flippingMode
                ? "skyme.flips.modeButtonOn" : "skyme.flips.modeButtonOff");
        addRenderableWidget(new FlatButton(fx, footerY, font.width(mode) + 14, H, mode, () -> {
            FlipTracker.toggleFlippingMode();
            rebuildWidgets();
        }));
        fx += font.width(mode) + 16;
        // Pause/resume only exists while flipping mode is on, so the investments button shifts
        // left when it is off.
        if (FlipTracker.config().flippingMode) {
            var pause = Component.translatable(FlipTimer.paused() ? "skyme.flips.resume" : "skyme.flips.pause");
            addRenderableWidget(new FlatButton(fx, footerY, font.width(pause) + 14, H, pause, () -> {
                FlipTimer.setPaused(!FlipTimer.paused());
                rebuildWidgets();
            }));
            fx += font.width(pause) + 16;
        }
        var investments = Component.translatable("skyme.investments.title");
        addRenderableWidget(new FlatButton(fx, footerY, font.width(investments) + 14, H, investments,
                () -> minecraft.gui.setScreen(new InvestmentsScreen(this))));
        // Runs last so that maxScroll clamps against the listH just computed.
        refresh();
    }

    /**
     * Builds the detail view's action row, laid out left to right: back, finish for open flips,
     * delete, a game command and the price chart.
     */
    private void initDetail(int y) {
        // Local copy so the lambdas keep this flip even after selected is cleared.
        var flip = selected;
        if (flip == null) return;
        int x = listX;
        var back = Component.translatable("skyme.flips.back");
        addRenderableWidget(new FlatButton(x, y, font.width(back) + 14, H, back, () -> {
            selected = null;
            rebuildWidgets();
        }));
        x += font.width(back) + 16;
        if (flip.open()) {
            var finish = Component.translatable("skyme.flips.finish");
            addRenderableWidget(new FlatButton(x, y, font.width(finish) + 14, H, finish, () -> {
                // Finishing closes the flip at the current time and marks the data for saving.
                // Rebuilding then hides this button, because flip.open() is checked again.
                FlipLedger.finish(flip, FlipTracker.now());
                FlipTracker.markDirty();
                rebuildWidgets();
            }));
            x += font.width(finish) + 16;
        }
        // Only the label uses this value, taken when the widgets are built. The click handler
        // checks the window again against the current time.
        boolean armed = FlipTracker.now() - deleteArmedAt <= CONFIRM_MS;
        var delete = Component.translatable(armed ? "skyme.flips.sure" : "skyme.flips.delete");
        addRenderableWidget(new FlatButton(x, y, font.width(delete) + 14, H, delete, () -> {
            if (FlipTracker.now() - deleteArmedAt <= CONFIRM_MS) {
                // The flip is removed from every profile shown, since in all-profiles mode it can
                // belong to any of them. Only a successful removal marks the data dirty.
                for (var ledger : profilesShown().values()) {
                    if (FlipLedger.remove(ledger, flip.id)) FlipTracker.markDirty();
                }
                selected = null;
                deleteArmedAt = 0;
            } else deleteArmedAt = FlipTracker.now();
            rebuildWidgets();
        }));
        x += font.width(delete) + 16;
        // Null for NPC flips, which get no command button.
        String command = command(flip);
        if (command != null) {
            var label = Component.literal("/" + command);
            // Long item names could make this button huge, so its width is capped at 140 and the
            // label is fitted into 126.
            addRenderableWidget(new FlatButton(x, y, Math.min(140, font.width(label) + 14), H,
                    FlipUi.fit(font, label, 126), () -> {
                        // The screen is closed before the command runs.
                        onClose();
                        CommandLinks.run(command);
                    }));
            x += Math.min(140, font.width(label) + 14) + 2;
        }
        // The chart needs an item id, so flips without one get no chart button.
        if (!flip.itemId.isEmpty()) {
            var chart = Component.translatable("skyme.flips.priceChart");
            addRenderableWidget(new FlatButton(x, y, font.width(chart) + 14, H, chart, () -> minecraft.gui.setScreen(
                    new MarketItemScreen(this, flip.itemId, flip.name))));
        }
        listY = y + H + 8;
        listH = footerY - 6 - listY;
    }

    /**
     * Stats action row: the session reset acts at once, while the total reset uses the same
     * two-click confirmation as delete.
     */
    private void initStats(int y) {
        int x = listX;
        var reset = Component.translatable("skyme.flips.resetSessionButton");
        addRenderableWidget(new FlatButton(x, y, font.width(reset) + 14, H, reset, () -> {
            FlipTimer.resetSession();
            rebuildWidgets();
        }));
        x += font.width(reset) + 16;
        boolean armed = FlipTracker.now() - resetArmedAt <= CONFIRM_MS;
        var resetAll = Component.translatable(armed ? "skyme.flips.sure" : "skyme.flips.resetTotalButton");
        addRenderableWidget(new FlatButton(x, y, font.width(resetAll) + 14, H, resetAll, () -> {
            if (FlipTracker.now() - resetArmedAt <= CONFIRM_MS) {
                FlipTracker.resetTotal();
                resetArmedAt = 0;
            } else resetArmedAt = FlipTracker.now();
            rebuildWidgets();
        }));
        listY = y + H + 8;
        listH = footerY - 6 - listY;
    }

    /**
     * Switching tabs leaves the detail view and resets scroll and sort. The venue filter survives
     * only when switching to the history tab, because the stats venue click sets it for that tab.
     */
    private void select(Tab tab) {
        this.tab = tab;
        selected = null;
        scroll = 0;
        sortColumn = -1;
        if (tab != Tab.HISTORY) venue = null;
        rebuildWidgets();
    }

    /**
     * Returns every tracked profile when allProfiles is on. Otherwise it returns a one-entry map
     * for the current profile, or an empty map when there is none.
     */
    private Map<String, FlipData.Profile> profilesShown() {
        if (allProfiles) return FlipTracker.profiles();
        var profile = FlipTracker.profileOrNull();
        Map<String, FlipData.Profile> shown = new LinkedHashMap<>();
        if (profile != null) shown.put(FlipTracker.profileName(), profile);
        return shown;
    }

    /**
     * Concatenates the flips of each profile shown, in map order.
     */
    private List<FlipData.Flip> flipsShown() {
        List<FlipData.Flip> all = new ArrayList<>();
        for (var profile : profilesShown().values()) all.addAll(profile.flips);
        return all;
    }

    /**
     * These suffixes complete the translation keys "skyme.flips.col.*", and each index lines up
     * with Row.cells and Row.values.
     */
    private String[] columns() {
        return tab == Tab.ACTIVE
                ? new String[]{"cost", "soFar", "ifSold", "sold", "status"}
                : new String[]{"cost", "earned", "profit", "qty", "took"};
    }

    /**
     * Base widths are 58, or 96 for the status column on the active tab; total is their sum (4 ×
     * 58 + 96 = 328, or 5 × 58 = 290). They shrink once listW - 150 falls below total, never under
     * 30. E.g. on the history tab with listW 400: 58 × 250/290 ≈ 50.
     */
    private int columnWidth(int column) {
        int base = tab == Tab.ACTIVE && column == 4 ? 96 : 58;
        int total = tab == Tab.ACTIVE ? 328 : 290;
        return Math.max(30, (int) (base * Math.min(1, (double) (listW - 150) / total)));
    }

    /**
     * Columns are packed from 6px inside the list's right edge; the right edge of column c is that
     * point minus the widths of all columns after it.
     */
    private int columnRight(int column) {
        int x = listX + listW - 6;
        for (int c = columns().length - 1; c > column; c--) x -= columnWidth(c);
        return x;
    }

    /**
     * Rebuilds rows from the current tab, search text, venue, grouping and sort.
     */
    private void refresh() {
        rows = List.of();
        if (tab == Tab.STATS || selected != null) return;
        long now = FlipTracker.now();
        var query = filterText.trim().toLowerCase(Locale.ROOT);
        List<FlipData.Flip> shown = new ArrayList<>();
        for (var flip : flipsShown()) {
            // The active tab keeps open flips only; the history tab keeps finished ones only.
            if (flip.open() != (tab == Tab.ACTIVE)) continue;
            // A case-insensitive substring match on the name; blank or whitespace-only text
            // matches everything.
            if (!query.isEmpty() && !flip.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            // The venue must equal flip.via exactly.
            if (venue != null && !venue.equals(flip.via)) continue;
            shown.add(flip);
        }
        List<Row> result = new ArrayList<>();
        if (tab == Tab.HISTORY && byItem) {
            Map<String, List<FlipData.Flip>> groups = new LinkedHashMap<>();
            // Groups by flip.key in first-seen order, one summary row per key.
            for (var flip : shown) groups.computeIfAbsent(flip.key, k -> new ArrayList<>()).add(flip);
            for (var group : groups.values()) result.add(groupRow(group));
        } else {
            for (var flip : shown) result.add(tab == Tab.ACTIVE ? activeRow(flip, now) : historyRow(flip));
        }
        Comparator<Row> ordering;
        // Default order sorts by each row's newest timestamp, descending: lastActivity for open
        // flips and finished for closed ones. A group row takes the newest of its members.
        if (sortColumn < 0) {
            ordering = Comparator.<Row>comparingLong(
                    row -> row.flips().stream().mapToLong(each -> each.open() ? each.lastActivity : each.finished).max().orElse(0)).reversed();
        } else {
            int column = sortColumn;
            // Sorts by values[column], descending unless sortAscending.
            ordering = Comparator.comparingDouble((Row row) -> row.values()[column]);
            if (!sortAscending) ordering = ordering.reversed();
        }
        result.sort(ordering);
        rows = result;
        // The row count may have shrunk, so scroll is pulled back inside the new range.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /**
     * The sort values are cost, realized, expected profit, sold and lastActivity, so sorting by
     * the status column orders rows by last activity.
     */
    private Row activeRow(FlipData.Flip flip, long now) {
        FlipLedger.Expectation expected = FlipLedger.expected(flip, MarketValue::netEach);
        double realized = FlipLedger.realized(flip);
        Component status = status(flip);
        List<Component> cells = List.of(
                Component.literal(Fmt.coins(flip.cost)),
                Fmt.profit(realized),
                Component.literal((expected.approximate() ? "~" : "") + Fmt.signed(expected.profit()))
                        .withStyle(expected.profit() >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED),
                Component.literal(flip.sold + "/" + flip.units),
                status);
        List<Component> tooltip = List.of(
                line("skyme.flips.tip.started", Fmt.ago(flip.started, now)),
                line("skyme.flips.tip.costEach", Fmt.exact(FlipLedger.costEach(flip))),
                line("skyme.flips.tip.units", flip.held, flip.listedUnits(), flip.sold),
                line("skyme.flips.tip.ifSold", Fmt.signed(expected.profit())));
        return new Row(flip, List.of(flip), flip.name, flip.itemId,
                new double[]{flip.cost, realized, expected.profit(), flip.sold, flip.lastActivity}, cells, tooltip);
    }

    /**
     * took is the flip's duration, finished minus started; it feeds both the cell and the sort
     * value.
     */
    private Row historyRow(FlipData.Flip flip) {
        double realized = FlipLedger.realized(flip);
        long took = flip.finished - flip.started;
        List<Component> cells = List.of(
                Component.literal(Fmt.coins(flip.cost)),
                Component.literal(Fmt.coins(flip.earned)),
                Fmt.profit(realized),
                Component.literal(String.valueOf(flip.sold)),
                Component.literal(Fmt.duration(took)));
        List<Component> tooltip = new ArrayList<>(List.of(
                line("skyme.flips.tip.finished", Fmt.ago(flip.finished, FlipTracker.now())),
                line("skyme.flips.tip.via", flip.via),
                line("skyme.flips.tip.fees", Fmt.coins(flip.fees + flip.taxes))));
        if (flip.dropped > 0) tooltip.add(line("skyme.flips.tip.dropped", flip.dropped));
        return new Row(flip, List.of(flip), flip.name, flip.itemId,
                new double[]{flip.cost, flip.earned, realized, flip.sold, took}, cells, tooltip);
    }

    /**
     * A group row has a null flip, which marks it as a group for clicks and tooltips. Name and
     * item id come from the first flip. Its cost, earned, realized profit, sold count and duration
     * are sums over the group.
     */
    private Row groupRow(List<FlipData.Flip> group) {
        double cost = 0, earned = 0, realized = 0;
        int sold = 0;
        long took = 0;
        for (var flip : group) {
            cost += flip.cost;
            earned += flip.earned;
            realized += FlipLedger.realized(flip);
            sold += flip.sold;
            took += flip.finished - flip.started;
        }
        var first = group.getFirst();
        List<Component> cells = List.of(
                Component.literal(Fmt.coins(cost)),
                Component.literal(Fmt.coins(earned)),
                Fmt.profit(realized),
                Component.literal(String.valueOf(sold)),
                Component.translatable("skyme.flips.flipsCount", group.size()));
        List<Component> tooltip = List.of(
                line("skyme.flips.tip.each", Fmt.signed(sold > 0 ? realized / sold : 0)),
                line("skyme.flips.tip.groupHint"));
        return new Row(null, group, first.name, first.itemId, new double[]{cost, earned, realized, sold, took}, cells, tooltip);
    }

    /**
     * Listings are checked in order, and the first one that is sold, filled or expired decides the
     * label, so an earlier expired listing wins over a later sold one. With no such listing, the
     * first listing's via picks the AH or BZ label; with no listings at all, the flip counts as
     * not listed.
     */
    static Component status(FlipData.Flip flip) {
        for (var listing : flip.listings) {
            if (listing.state.equals("sold")) return Component.translatable("skyme.flips.state.sold").withStyle(ChatFormatting.GREEN);
            if (listing.state.equals("filled")) return Component.translatable("skyme.flips.state.claim").withStyle(ChatFormatting.GREEN);
            if (listing.state.equals("expired")) return Component.translatable("skyme.flips.state.expired").withStyle(ChatFormatting.RED);
        }
        if (!flip.listings.isEmpty()) {
            var via = "Auction".equals(flip.listings.getFirst().via)
                    ? "skyme.flips.status.ah" : "skyme.flips.status.bz";
            return Component.translatable(via).withStyle(ChatFormatting.GRAY);
        }
        return Component.translatable("skyme.flips.status.notListed").withStyle(ChatFormatting.YELLOW);
    }

    /**
     * Open auction flips get "ah"; finished ones search by name with "ahs". NPC flips get null,
     * and every other via, an empty one included, gets a bazaar lookup by name.
     */
    static @Nullable String command(FlipData.Flip flip) {
        if ("Auction".equals(flip.via)) return flip.open() ? "ah" : "ahs " + flip.name;
        if ("NPC".equals(flip.via)) return null;
        return "bz " + flip.name;
    }

    private static Component line(String key, Object... args) {
        return Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
    }

    /**
     * Exposes the rows built by the last refresh.
     */
    public List<Row> rowsForTesting() {
        return rows;
    }

    /**
     * Opens the detail view for a flip directly, without a click.
     */
    public void selectForTesting(FlipData.@Nullable Flip flip) {
        selected = flip;
        rebuildWidgets();
    }

    /**
     * Content height minus viewport, never negative; e.g. 20 rows × 18 = 360 in a 300px viewport
     * gives 60.
     */
    private double maxScroll() {
        return Math.max(0, rows.size() * ROW - listH);
    }

    /**
     * Returns null outside the list rectangle. Otherwise the row index is (mouseY - listY +
     * scroll) / ROW, e.g. 40px down with scroll 20 gives 60 / 18 = row 3.
     */
    private @Nullable Row rowAt(double mouseX, double mouseY) {
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) return null;
        int index = (int) ((mouseY - listY + scroll) / ROW);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first; the table only sees clicks they did not take.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (selected != null) return false;
        if (tab == Tab.STATS) return statsClicked(event.x(), event.y());
        // The header band is the 12px just above listY, where drawList writes the column titles.
        if (event.button() == 0 && event.y() >= listY - 12 && event.y() < listY) {
            String[] columns = columns();
            for (int c = 0; c < columns.length; c++) {
                int right = columnRight(c);
                // Each title's hit area is the column width plus 2px to its right.
                if (event.x() >= right - columnWidth(c) && event.x() < right + 2) {
                    // Clicking the sorted column flips the direction; another column starts
                    // descending.
                    if (sortColumn == c) sortAscending = !sortAscending;
                    else {
                        sortColumn = c;
                        sortAscending = false;
                    }
                    refresh();
                    return true;
                }
            }
            return false;
        }
        var row = rowAt(event.x(), event.y());
        if (row == null) return false;
        // A right click opens the market screen for the row's item. It consumes the click even
        // when the row has no item id.
        if (event.button() == 1) {
            if (!row.itemId().isEmpty()) {
                minecraft.gui.setScreen(new MarketItemScreen(this, row.itemId(), row.name()));
            }
            return true;
        }
        if (event.button() != 0) return false;
        // Clicking a group switches back to single flips, filtered by the group's name. The filter
        // is a substring match, so other items whose names contain this one also show.
        if (row.flip() == null) {
            byItem = false;
            filterText = row.name();
        } else {
            selected = row.flip();
            scroll = 0;
        }
        rebuildWidgets();
        return true;
    }

    /**
     * Tests the rectangles drawStats recorded on the last frame. It sets tab directly instead of
     * calling select, so the venue survives; scroll is not reset, but refresh clamps it.
     */
    private boolean statsClicked(double mouseX, double mouseY) {
        for (var line : venueLines) {
            if (mouseX >= line.x && mouseX < line.x + line.w && mouseY >= line.y && mouseY < line.y + 10) {
                venue = line.venue;
                tab = Tab.HISTORY;
                sortColumn = -1;
                rebuildWidgets();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Outside the list rectangle, scrolling falls through to the widgets.
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) {
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        // Each wheel step moves two rows, 36px.
        scroll = Math.max(0, scroll - vertical * ROW * 2);
        // In the detail view the upper limit depends on the line count, which only drawDetail
        // knows, so it clamps there.
        if (selected == null) scroll = Mth.clamp(scroll, 0, maxScroll());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape leaves the detail view first; only an Escape from the list or stats closes the
        // screen.
        if (event.isEscape() && selected != null) {
            selected = null;
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Venue rows drawn on the stats tab, rebuilt each frame so clicks can hit them. */
    private record VenueLine(String venue, int x, int y, int w) {}

    /**
     * Cleared and refilled by drawStats each frame; statsClicked reads it.
     */
    private final List<VenueLine> venueLines = new ArrayList<>();

    /**
     * Draw order: panel and title bar, header summary, the active view's body, then the widgets,
     * with the body's tooltip queued last.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        SkyMeUi.panel(graphics, panelX, panelY, panelW, panelH);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + 20, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + 20, panelW - 6);
        graphics.text(font, title, panelX + PAD, panelY + 7, SkyMeUi.TEXT, false);
        var header = headerStatus();
        FlipUi.rightText(graphics, font, header, panelX + panelW - PAD, panelY + 7, SkyMeUi.TEXT_MUTED);
        List<Component> pending = null;
        if (selected != null) {
            drawDetail(graphics, selected);
        } else if (tab == Tab.STATS) {
            pending = drawStats(graphics, mouseX, mouseY);
        } else {
            pending = drawList(graphics, mouseX, mouseY);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The tooltip is queued after the widgets have been rendered.
        if (pending != null && !pending.isEmpty()) {
            graphics.setComponentTooltipForNextFrame(font, pending, mouseX, mouseY);
        }
    }

    /**
     * Counts open and finished flips across the profiles shown. Flipping time comes from the
     * current profile only, even in all-profiles mode, and shows "-" when there is none.
     */
    private Component headerStatus() {
        var profile = FlipTracker.profileOrNull();
        String scope = allProfiles ? Component.translatable("skyme.flips.allProfiles").getString() : FlipTracker.profileName();
        int active = 0, history = 0;
        for (var flip : flipsShown()) {
            if (flip.open()) active++;
            else history++;
        }
        return Component.translatable("skyme.flips.header", scope, active, history,
                profile == null ? "-" : Fmt.duration(profile.flippingMs));
    }

    private @Nullable List<Component> drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (filter != null) {
            SkyMeUi.inset(graphics, filter.getX() - 4, filter.getY() - 4, filter.getWidth() + 8, H,
                    filter.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
            // The space beside the search box shows the active venue filter or a usage hint,
            // fitted to the width left.
            var note = venue != null
                    ? Component.translatable("skyme.flips.venueFilter", venue)
                    : Component.translatable("skyme.flips.hint");
            int after = filter.getX() + filter.getWidth() + 10;
            graphics.text(font, FlipUi.fit(font, note, listX + listW - after), after, filter.getY(), SkyMeUi.TEXT_MUTED, false);
        }
        String[] columns = columns();
        int headerY = listY - 11;
        graphics.text(font, Component.translatable("skyme.flips.col.item"), listX + 24, headerY, SkyMeUi.TEXT_MUTED, false);
        for (int c = 0; c < columns.length; c++) {
            var label = Component.translatable("skyme.flips.col." + columns[c]);
            // ▲ or ▼ marks the sort column and its direction.
            if (sortColumn == c) label = label.copy().append(sortAscending ? " ▲" : " ▼");
            FlipUi.rightText(graphics, font, FlipUi.fit(font, label, columnWidth(c) - 2), columnRight(c), headerY,
                    sortColumn == c ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED);
        }
        var hovered = rowAt(mouseX, mouseY);
        // Clipping to the list area trims rows that are only partly scrolled into view.
        graphics.enableScissor(listX, listY, listX + listW, listY + listH);
        int y = listY - (int) scroll;
        // Names run from listX + 22, just right of the 16px icon, to 4px before the first column
        // starts.
        int nameWidth = columnRight(0) - columnWidth(0) - (listX + 22) - 4;
        for (var row : rows) {
            // Rows outside the viewport are skipped, but y still advances so later rows keep their
            // place.
            if (y + ROW >= listY && y <= listY + listH) {
                graphics.fill(listX, y, listX + listW - 4, y + ROW - 2, row == hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
                var icon = row.itemId().isEmpty() ? null : SkyblockItemIndex.icon(row.itemId());
                if (icon != null) graphics.item(icon, listX + 2, y);
                graphics.text(font, FlipUi.fit(font, Component.literal(row.name()), nameWidth), listX + 22, y + 4, SkyMeUi.TEXT, false);
                for (int c = 0; c < row.cells().size() && c < columns.length; c++) {
                    FlipUi.rightText(graphics, font, FlipUi.fit(font, row.cells().get(c), columnWidth(c) - 4),
                            columnRight(c), y + 4, SkyMeUi.TEXT);
                }
            }
            y += ROW;
        }
        graphics.disableScissor();
        // The empty message is wrapped to the list width and centered line by line.
        if (rows.isEmpty()) {
            var empty = Component.translatable(tab == Tab.ACTIVE ? "skyme.flips.emptyActive" : "skyme.flips.emptyHistory");
            int lineY = listY + 8;
            for (var line : font.split(empty, listW - 16)) {
                graphics.text(font, line, listX + (listW - font.width(line)) / 2, lineY, SkyMeUi.TEXT_MUTED, false);
                lineY += 10;
            }
        }
        if (maxScroll() > 0) {
            // Bar length is listH² over content height, at least 12; e.g. listH 300 and 600px of
            // rows give 150. maxScroll() > 0 implies rows is non-empty, so the division is
            // defined.
            int bar = Math.max(12, listH * listH / (rows.size() * ROW));
            int barY = listY + (int) ((listH - bar) * (scroll / maxScroll()));
            graphics.fill(listX + listW - 2, barY, listX + listW, barY + bar, SkyMeUi.withAlpha(SkyMeUi.ACCENT, 160));
        }
        // The tooltip is the row's name, its own lines, then click hints; the right-click hint
        // appears only when there is an item id to open.
        if (hovered == null) return null;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(hovered.name()).withStyle(ChatFormatting.AQUA));
        tip.addAll(hovered.tooltip());
        tip.add(Component.translatable(hovered.flip() != null ? "skyme.flips.tip.click" : "skyme.flips.tip.clickGroup")
                .withStyle(ChatFormatting.YELLOW));
        if (!hovered.itemId().isEmpty()) {
            tip.add(Component.translatable("skyme.flips.tip.rightClick").withStyle(ChatFormatting.YELLOW));
        }
        return tip;
    }

    /**
     * Draws from the listY that initDetail set: a header, four summary cards, then a scrollable
     * list of lines.
     */
    private void drawDetail(GuiGraphicsExtractor graphics, FlipData.Flip flip) {
        long now = FlipTracker.now();
        int x = listX + 4;
        int y = listY;
        var icon = flip.itemId.isEmpty() ? null : SkyblockItemIndex.icon(flip.itemId);
        if (icon != null) graphics.item(icon, x, y);
        graphics.text(font, Component.literal(flip.name).withStyle(ChatFormatting.BOLD), x + 20, y + 1, SkyMeUi.TEXT, false);
        var took = flip.open()
                ? Component.translatable("skyme.flips.detail.started", Fmt.ago(flip.started, now)).getString()
                : Component.translatable("skyme.flips.detail.finished", Fmt.ago(flip.finished, now),
                Fmt.duration(flip.finished - flip.started)).getString();
        graphics.text(font, Component.literal((flip.via.isEmpty() ? "" : flip.via + " · ") + took),
                x + 20, y + 11, SkyMeUi.TEXT_MUTED, false);
        y += 26;

        FlipLedger.Expectation expected = FlipLedger.expected(flip, MarketValue::netEach);
        double feesEstimated = 0;
        // Only decides whether the fees line is labelled as estimated.
        for (var listing : flip.listings) if (listing.feeEstimated) feesEstimated += listing.fee;
        // Four cards share the width after the 4px indent and three 6px gaps.
        int cardW = (listW - 8 - 18) / 4;
        FlipUi.card(graphics, font, x, y, cardW, 38, Component.translatable("skyme.flips.detail.cost"),
                Component.literal(Fmt.coins(flip.cost)).withStyle(ChatFormatting.GOLD),
                Component.translatable("skyme.flips.detail.costSub", flip.units, Fmt.precise(FlipLedger.costEach(flip))));
        FlipUi.card(graphics, font, x + cardW + 6, y, cardW, 38, Component.translatable("skyme.flips.detail.earned"),
                Component.literal(Fmt.coins(flip.earned)).withStyle(ChatFormatting.GOLD),
                Component.translatable("skyme.flips.detail.earnedSub", Fmt.coins(flip.taxes + flip.fees)));
        FlipUi.card(graphics, font, x + 2 * (cardW + 6), y, cardW, 38, Component.translatable("skyme.flips.detail.profit"),
                Fmt.profit(FlipLedger.realized(flip)), Component.translatable("skyme.flips.detail.profitSub", flip.sold));
        FlipUi.card(graphics, font, x + 3 * (cardW + 6), y, cardW, 38, Component.translatable("skyme.flips.detail.ifSold"),
                Component.literal((expected.approximate() ? "~" : "") + Fmt.signed(expected.profit()))
                        .withStyle(expected.profit() >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED),
                flip.open() ? Component.translatable("skyme.flips.detail.ifSoldSub") : null);
        y += 44;

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("skyme.flips.detail.units", flip.held, flip.listedUnits(), flip.sold, flip.units)
                .withStyle(ChatFormatting.GRAY));
        if (flip.fees > 0) {
            lines.add(Component.translatable(feesEstimated > 0 ? "skyme.flips.detail.feesEstimated" : "skyme.flips.detail.fees",
                    Fmt.exact(flip.fees)).withStyle(ChatFormatting.GRAY));
        }
        if (flip.taxes > 0) {
            lines.add(Component.translatable("skyme.flips.detail.taxes", Fmt.exact(flip.taxes)).withStyle(ChatFormatting.GRAY));
        }
        if (flip.dropped > 0) {
            lines.add(Component.translatable("skyme.flips.tip.dropped", flip.dropped).withStyle(ChatFormatting.YELLOW));
        }
        for (var listing : flip.listings) {
            // Per-unit price is the listing price split over its total units (at least 1), then
            // netEach, then expectedEach; e.g. 1,000,000 over 4 units gives 250,000. "?" shows
            // when none is positive.
            double unit = listing.price > 0 ? listing.price / Math.max(1, listing.total)
                    : listing.netEach > 0 ? listing.netEach : listing.expectedEach;
            lines.add(Component.translatable("skyme.flips.detail.listing", listing.via, listing.totalLeft,
                    unit > 0 ? Fmt.exact(unit) : "?", listing.state).withStyle(ChatFormatting.GRAY));
        }
        if (!flip.used.isEmpty()) {
            lines.add(Component.translatable("skyme.flips.detail.used").withStyle(ChatFormatting.WHITE));
            for (var use : flip.used) lines.add(usedLine(use));
        }
        lines.add(Component.translatable("skyme.flips.detail.activity").withStyle(ChatFormatting.WHITE));
        // Sorts a copy newest first, so flip.events keeps its own order.
        List<FlipData.Event> events = new ArrayList<>(flip.events);
        events.sort(Comparator.comparingLong((FlipData.Event each) -> each.at).reversed());
        for (var event : events) {
            // List events show their coins in gray. Other kinds are colored as profit, and a zero
            // amount shows nothing.
            var coins = event.kind.equals("list")
                    ? Component.literal(Fmt.coins(event.coins)).withStyle(ChatFormatting.GRAY)
                    : event.coins == 0 ? Component.literal("") : Fmt.profit(event.coins);
            lines.add(Component.empty().append(coins).append(Component.literal("  ")
                    .append(Component.translatable("skyme.flips.event." + event.kind, event.amount))
                    .append(Component.literal((event.via.isEmpty() ? "" : " · " + event.via) + " · " + Fmt.ago(event.at, now))
                            .withStyle(ChatFormatting.DARK_GRAY))));
        }

        int lineHeight = 11;
        int areaTop = y;
        int areaBottom = footerY - 6;
        // Lines that do not fit become scroll range; e.g. 40 lines × 11 = 440 in a 300px area
        // allows scrolling 140px.
        int overflow = Math.max(0, lines.size() * lineHeight - (areaBottom - areaTop));
        scroll = Mth.clamp(scroll, 0, overflow);
        graphics.enableScissor(listX, areaTop, listX + listW, areaBottom);
        int lineY = areaTop - (int) scroll;
        for (var line : lines) {
            graphics.text(font, FlipUi.fit(font, line, listW - 12), x, lineY, SkyMeUi.TEXT, false);
            lineY += lineHeight;
        }
        graphics.disableScissor();
    }

    /**
     * The quantity prefix is empty for amounts of 0 or less. Amounts within 0.05 of a whole number
     * are rounded, others get one decimal in English format; e.g. 2.96 becomes "3× " and 2.5
     * becomes "2.5× ". Zero coins show "?", and other amounts are shown negated, as a cost.
     */
    static Component usedLine(FlipData.Use use) {
        String n = use.amount <= 0 ? ""
                : (Math.abs(use.amount - Math.rint(use.amount)) < 0.05
                        ? Long.toString(Math.round(use.amount))
                        : String.format(Locale.ENGLISH, "%.1f", use.amount)) + "× ";
        var label = switch (use.kind) {
            case "coins" -> Component.translatable("skyme.flips.used.coins", use.name);
            case "owned" -> Component.translatable("skyme.flips.used.owned", n + use.name);
            case "unpriced" -> Component.translatable("skyme.flips.used.unpriced", n + use.name);
            default -> Component.literal(n + use.name);
        };
        var coins = use.coins == 0
                ? Component.literal("?").withStyle(ChatFormatting.DARK_GRAY)
                : Fmt.profit(-use.coins);
        return Component.literal("  ").append(coins).append(Component.literal("  "))
                .append(label.copy().withStyle(ChatFormatting.GRAY));
    }

    private @Nullable List<Component> drawStats(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        venueLines.clear();
        long now = FlipTracker.now();
        var profile = FlipTracker.profileOrNull();
        // Stats start at the current profile's statsSince. In all-profiles mode, or without a
        // profile, since is 0 and every flip counts.
        long since = allProfiles || profile == null ? 0 : profile.statsSince;
        long flippingMs = 0;
        // Flipping time is summed over every profile shown.
        for (var each : profilesShown().values()) flippingMs += each.flippingMs;
        List<FlipData.Flip> shown = new ArrayList<>();
        for (var flip : flipsShown()) if (flip.started >= since) shown.add(flip);
        var total = FlipLedger.summary(shown, since, MarketValue::netEach);
        // The session figures use the same since-filtered flips, summarised from the session's
        // start.
        var session = FlipLedger.summary(shown, FlipTimer.sessionStart(), MarketValue::netEach);

        int x = listX;
        int y = listY;
        int cardW = (listW - 18) / 4;
        // Per-hour profit is only computed after more than a minute of flipping time; e.g. 120,000
        // profit over 1,800,000 ms (half an hour) gives 240,000 per hour.
        double perHour = flippingMs > 60000 ? total.profit() / (flippingMs / 3_600_000.0) : Double.NaN;
        FlipUi.card(graphics, font, x, y, cardW, 38, Component.translatable("skyme.flips.stats.profit"),
                Fmt.profit(total.profit()),
                since > 0 ? Component.translatable("skyme.flips.stats.since", Fmt.ago(since, now))
                        : Component.translatable("skyme.flips.stats.allTime"));
        FlipUi.card(graphics, font, x + cardW + 6, y, cardW, 38, Component.translatable("skyme.flips.stats.perHour"),
                Double.isNaN(perHour) ? Component.literal("-") : Fmt.profit(perHour),
                Component.translatable("skyme.flips.stats.flippingTime", Fmt.duration(flippingMs)));
        FlipUi.card(graphics, font, x + 2 * (cardW + 6), y, cardW, 38, Component.translatable("skyme.flips.stats.flips"),
                Component.translatable("skyme.flips.stats.flipsValue", total.done(), total.active()),
                Component.translatable("skyme.flips.stats.spent", Fmt.coins(total.spent())));
        FlipUi.card(graphics, font, x + 3 * (cardW + 6), y, cardW, 38, Component.translatable("skyme.flips.stats.session"),
                Fmt.profit(session.profit()),
                Component.translatable("skyme.flips.stats.sessionSub", Fmt.duration(FlipTimer.sessionMs()), Fmt.signed(session.expected())));
        y += 46;

        // Finished flips in finish order feed a running total of realized profit. A line needs at
        // least two points, so fewer show the empty-chart box.
        List<FlipData.Flip> done = new ArrayList<>();
        for (var flip : shown) if (!flip.open()) done.add(flip);
        done.sort(Comparator.comparingLong(flip -> flip.finished));
        int chartW = listW * 3 / 5;
        // The chart fills down toward the footer but is never shorter than 60px.
        int chartH = Math.max(60, footerY - 8 - y - 12);
        graphics.text(font, Component.translatable("skyme.flips.stats.chart"), x, y, SkyMeUi.TEXT_MUTED, false);
        List<Component> pending = null;
        if (done.size() >= 2) {
            long[] at = new long[done.size()];
            double[] cumulative = new double[done.size()];
            double running = 0;
            for (int i = 0; i < done.size(); i++) {
                running += FlipLedger.realized(done.get(i));
                at[i] = done.get(i).finished;
                cumulative[i] = running;
            }
            var hover = FlipUi.chart(graphics, font, x, y + 11, chartW, chartH, at,
                    List.of(new FlipUi.Series(cumulative, SkyMeUi.ACCENT, "profit")), mouseX, mouseY);
            if (hover != null) {
                pending = List.of(
                        Component.literal(Fmt.ago(hover.at(), now)).withStyle(ChatFormatting.GRAY),
                        Fmt.profit(hover.values()[0]));
            }
        } else {
            SkyMeUi.inset(graphics, x, y + 11, chartW, chartH, SkyMeUi.INSET);
            graphics.text(font, Component.translatable("skyme.flips.stats.chartEmpty"), x + 8, y + 19, SkyMeUi.TEXT_MUTED, false);
        }

        int right = x + chartW + 10;
        int rightW = listX + listW - right;
        int ly = y;
        graphics.text(font, Component.translatable("skyme.flips.stats.byVenue"), right, ly, SkyMeUi.TEXT_MUTED, false);
        ly += 12;
        // Counts flips and sums realized profit per venue, in first-seen order; an empty via is
        // listed under "?".
        Map<String, double[]> byVenue = new LinkedHashMap<>();
        for (var flip : shown) {
            var stats = byVenue.computeIfAbsent(flip.via.isEmpty() ? "?" : flip.via, k -> new double[2]);
            stats[0]++;
            stats[1] += FlipLedger.realized(flip);
        }
        for (var entry : byVenue.entrySet()) {
            // The highlight uses the same 10px-tall box that statsClicked tests.
            boolean hot = mouseX >= right && mouseX < right + rightW && mouseY >= ly && mouseY < ly + 10;
            graphics.text(font, Component.translatable("skyme.flips.stats.venueLine", entry.getKey(), (int) entry.getValue()[0]),
                    right, ly, hot ? SkyMeUi.ACCENT : SkyMeUi.TEXT, false);
            FlipUi.rightText(graphics, font, Fmt.profit(entry.getValue()[1]), right + rightW, ly, SkyMeUi.TEXT);
            venueLines.add(new VenueLine(entry.getKey(), right, ly, rightW));
            ly += 11;
        }
        ly += 6;
        graphics.text(font, Component.translatable("skyme.flips.stats.best"), right, ly, SkyMeUi.TEXT_MUTED, false);
        ly += 12;
        // Per item key: flip count, units sold and realized profit. names keeps the last name seen
        // for each key.
        Map<String, double[]> byItem = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (var flip : shown) {
            var stats = byItem.computeIfAbsent(flip.key, k -> new double[3]);
            stats[0]++;
            stats[1] += flip.sold;
            stats[2] += FlipLedger.realized(flip);
            names.put(flip.key, flip.name);
        }
        List<Map.Entry<String, double[]>> ranked = new ArrayList<>(byItem.entrySet());
        // Ranks by realized profit, highest first, and shows at most 8, stopping early near the
        // footer.
        ranked.sort(Comparator.comparingDouble(entry -> -entry.getValue()[2]));
        for (var entry : ranked.subList(0, Math.min(8, ranked.size()))) {
            if (ly > footerY - 16) break;
            double[] stats = entry.getValue();
            var profit = Fmt.profit(stats[2]);
            int nameWidth = rightW - font.width(profit) - 6;
            graphics.text(font, FlipUi.fit(font, Component.literal(names.get(entry.getKey())), nameWidth), right, ly, SkyMeUi.TEXT, false);
            FlipUi.rightText(graphics, font, profit, right + rightW, ly, SkyMeUi.TEXT);
            boolean hot = mouseX >= right && mouseX < right + rightW && mouseY >= ly && mouseY < ly + 10;
            if (hot) {
                pending = List.of(
                        Component.literal(names.get(entry.getKey())).withStyle(ChatFormatting.AQUA),
                        line("skyme.flips.stats.bestTip", (int) stats[0], (int) stats[1], Fmt.signed(stats[1] > 0 ? stats[2] / stats[1] : 0)));
            }
            ly += 11;
        }
        return pending;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; with a null parent, setScreen(null) closes
        // the screen.
        minecraft.gui.setScreen(parent);
    }
}
