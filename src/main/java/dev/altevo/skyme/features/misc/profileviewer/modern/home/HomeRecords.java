/*
 * Renders a records page of stat cards and a smaller summary card, and handles scrolling for the
 * page. All card content is read through data(), which rebuilds it when the NEU repo generation
 * moves on and re-applies any synced record times. Outside callers feed in the record sync result
 * and the player lookup outcome, and the cookie row is rebuilt from that lookup state as it is
 * drawn. render stores the area bounds and the scroll limit that the wheel and key handlers read,
 * so scrolling has no effect until a frame has been rendered.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.records.RecordSync;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Records page: stat cards that flow into two columns when the area is wide
 * and one column otherwise, and scroll internally when taller than the area.
 * Card content comes from {@link HomeRecordsData}, which is rebuilt whenever
 * the NEU repo generation changes.
 */
public final class HomeRecords implements PvModernPage {
    private static final int PAD = 5, GAP = 4, LINE = 11;
    private static final int ROW_HOVER = 0xFF222833, DIVIDER = 0xFF14181E;
    /**
     * drawRow compares a row's label colour with this value and draws labels of exactly this
     * colour without a text shadow.
     */
    private static final int MUTED = 0xFFA3ACB9;

    private final JsonObject hypixelProfile, playerProfile;
    /** Cards built from the profile data; rebuilt when the repo generation changes. */
    private HomeRecordsData data;
    /**
     * Repo generation the current data was built for; data() compares it with the live generation
     * on each call.
     */
    private int dataGeneration;
    private final ItemStack compactIcon = new ItemStack(Items.GOLDEN_CARROT);
    private volatile @Nullable JsonObject playerResponse;
    private volatile @Nullable String playerError;
    /**
     * Set by both setPlayer and setPlayerError, so it only says the lookup finished, not that it
     * succeeded.
     */
    private volatile boolean playerLoaded;
    private HomeRecordsData.@Nullable Row cookieCache;
    /**
     * Starts at -1, outside the 0 to 2 range resolve computes, so the first cookie row is always
     * built.
     */
    private int cookieCacheState = -1;
    /** True once the record sync lookup was started, so it fires at most once. */
    private boolean syncedAsked;
    /** The synced record mapping, kept so a repo generation swap re-applies it. */
    private @Nullable Map<String, Long> synced;

    /**
     * Written by render and read by the scroll and key handlers, so those handlers act on the
     * bounds of the last frame drawn.
     */
    private int scroll, maxScroll, areaX, areaY, areaWidth, areaHeight;

    public HomeRecords(JsonObject hypixelProfile, JsonObject playerProfile) {
        this.hypixelProfile = hypixelProfile;
        this.playerProfile = playerProfile;
        this.dataGeneration = NeuRepoManager.generation();
        this.data = new HomeRecordsData(hypixelProfile, playerProfile);
    }

    /**
     * Lazily rebuilds the cards whenever the repo generation differs from the one they were built
     * for. Every read of the cards goes through here, so a repo reload shows up on the next frame
     * without any other call.
     */
    private HomeRecordsData data() {
        int generation = NeuRepoManager.generation();
        if (generation != dataGeneration) {
            dataGeneration = generation;
            data = new HomeRecordsData(hypixelProfile, playerProfile);
            if (synced != null) data.addSynced(synced);
        }
        return data;
    }

    // -------------------------------------------------------------- async

    /** Starts the one-time record sync lookup the synced rows need; idempotent. */
    public void requestSynced(PvContext context) {
        if (syncedAsked) return;
        syncedAsked = true;
        // The flag is set before the lookup starts, so even a lookup that answers at once or fails
        // is never started a second time.
        RecordSync.lookup(context.uuid(), context.profileId(), this::setSynced);
    }

    /** Applies a synced record mapping; retained so it survives regeneration. */
    public void setSynced(Map<String, Long> times) {
        // data() runs before synced is assigned; if it assigned first, a pending rebuild would
        // apply the new times and then addSynced would apply them a second time.
        HomeRecordsData data = data();
        this.synced = times;
        data.addSynced(times);
    }

    /** Player response used for the cookie row; may be null. */
    public void setPlayer(@Nullable JsonObject profile) {
        playerResponse = profile;
        // Clearing the error lets a later success replace an earlier failure, since resolve gives
        // errors priority.
        playerError = null;
        playerLoaded = true;
    }

    /** Marks the player lookup as failed so the cookie row shows the error. */
    public void setPlayerError(String message) {
        // A null or blank message still becomes non-null text, so the cookie row moves to the
        // error state in every case.
        playerError = message == null || message.isBlank() ? "unknown error" : message;
        playerLoaded = true;
    }

    /** Whether profile data was present. */
    public boolean hasData() {
        return data().hasProfileData;
    }

    // -------------------------------------------------------------- layout

    private static int cardHeight(HomeRecordsData.Card card) {
        // Title strip plus one LINE per row; for example, three rows give 5 + 12 + 33 + 5 - 1 = 54
        // pixels.
        return PAD + 12 + card.rows().size() * LINE + PAD - 1;
    }

    private static boolean twoColumns(int width) { return width >= 300; }

    /** Placement per card as {x, y, width} inside content space. */
    private List<int[]> layout(int width) {
        List<int[]> out = new ArrayList<>();
        if (twoColumns(width)) {
            int colWidth = (width - GAP) / 2;
            int[] heights = new int[2];
            for (HomeRecordsData.Card card : data().cards) {
                // Each card goes into the shorter column, and ties go left; heights include the
                // trailing GAP of each card.
                int col = heights[1] < heights[0] ? 1 : 0;
                int x = col * (colWidth + GAP);
                // The right column takes whatever width is left, so odd widths lose no pixel:
                // width 301 gives colWidth 148, a right column 149 wide at x 152.
                out.add(new int[]{x, heights[col], col == 1 ? width - colWidth - GAP : colWidth});
                heights[col] += cardHeight(card) + GAP;
            }
        } else {
            int y = 0;
            for (HomeRecordsData.Card card : data().cards) {
                out.add(new int[]{0, y, width});
                y += cardHeight(card) + GAP;
            }
        }
        return out;
    }

    /**
     * Bottom edge of the lowest card, without the trailing GAP; index i of placed must match index
     * i of the card list.
     */
    private int contentHeight(List<int[]> placed) {
        int height = 0;
        for (int i = 0; i < placed.size(); i++) {
            height = Math.max(height, placed.get(i)[1] + cardHeight(data().cards.get(i)));
        }
        return height;
    }

    // -------------------------------------------------------------- render

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta,
                       int x, int y, int width, int height) {
        this.areaX = x;
        this.areaY = y;
        this.areaWidth = width;
        this.areaHeight = height;
        if (data().cards.isEmpty()) {
            // Resetting the limit makes the wheel and key handlers ignore input while only the
            // message is shown.
            maxScroll = 0;
            PvKit.card(graphics, x, y, width, height);
            PvKit.text(graphics, PvKit.fit(missingData(), width - PAD * 2), x + PAD, y + PAD, MUTED);
            return;
        }
        List<int[]> placed = layout(width);
        int content = contentHeight(placed);
        // Only reserve the scrollbar strip when a scrollbar will actually render.
        if (content > height) {
            // Narrowing by PAD keeps cards clear of the scrollbar drawn 3 pixels from the right
            // edge; the narrower layout can be taller, so the height is measured again.
            placed = layout(width - PAD);
            content = contentHeight(placed);
        }
        maxScroll = Math.max(0, content - height);
        // Re-clamped every frame because the data or the area size may have shrunk since the last
        // scroll.
        scroll = Math.clamp(scroll, 0, maxScroll);

        boolean overArea = PvKit.hovered(mouseX, mouseY, x, y, width, height);
        // A point far off screen means no row tests as hovered, so rows clipped outside the area
        // never show a highlight or tooltip.
        int hoverX = overArea ? mouseX : -10000;
        int hoverY = overArea ? mouseY : -10000;

        graphics.enableScissor(x, y, x + width, y + height);
        for (int i = 0; i < placed.size(); i++) {
            int[] cell = placed.get(i);
            int cardY = y - scroll + cell[1];
            HomeRecordsData.Card card = data().cards.get(i);
            // Cards wholly above or below the visible area are skipped; the scissor would hide
            // them anyway.
            if (cardY + cardHeight(card) < y || cardY > y + height) continue; // culled
            drawCard(graphics, card, hoverX, hoverY, x + cell[0], cardY, cell[2], y, y + height);
        }
        graphics.disableScissor();

        if (maxScroll > 0) {
            int sx = x + width - 3, trackTop = y, trackBottom = y + height;
            graphics.fill(sx, trackTop, sx + 2, trackBottom, 0xFF2A303A);
            // The thumb is proportional to the visible share, with a minimum of 14: a height of
            // 200 over content of 400 gives 100.
            int thumb = Math.max(14, height * height / content);
            // Uses long arithmetic for the product; for example, scroll 100 of maxScroll 200 with
            // a 100-pixel thumb in a 200 area puts the thumb 50 pixels down.
            int thumbY = y + (int) ((long) (height - thumb) * scroll / maxScroll);
            graphics.fill(sx, thumbY, sx + 2, thumbY + thumb, SkyMeUi.ACCENT);
        }
    }

    private void drawCard(GuiGraphicsExtractor graphics, HomeRecordsData.Card card,
                          int mouseX, int mouseY, int cx, int cy, int width,
                          int areaTop, int areaBottom) {
        PvKit.card(graphics, cx, cy, width, cardHeight(card));
        PvKit.icon(graphics, card.icon().get(), cx + PAD, cy + PAD - 1, 9);
        PvKit.label(graphics, card.title(), cx + PAD + 12, cy + PAD, true);
        if (!card.right().isEmpty()) {
            Font font = PvKit.font();
            // The right-hand text gets the space between the upper-cased title width plus 6 and
            // the right padding, and is cut to fit there.
            int titleEnd = cx + PAD + 12 + font.width(card.title().toUpperCase(Locale.ROOT)) + 6;
            String right = PvKit.fit(card.right(), cx + width - PAD - titleEnd);
            graphics.text(font, right, cx + width - PAD - font.width(right), cy + PAD, MUTED, false);
        }
        int rowY = cy + PAD + 12;
        // Rows hover only while the pointer is vertically inside the area; otherwise mouseX is
        // replaced by the far-off value.
        boolean overCard = mouseY >= areaTop && mouseY < areaBottom;
        for (HomeRecordsData.Row row : card.rows()) {
            drawRow(graphics, resolve(row), cx, rowY, width, overCard ? mouseX : -10000, mouseY);
            rowY += LINE;
        }
    }

    private static void drawRow(GuiGraphicsExtractor graphics, HomeRecordsData.Row row,
                                int x, int y, int width, int mouseX, int mouseY) {
        Font font = PvKit.font();
        // Header rows draw a divider and a muted, upper-cased label, and take no hover or value.
        if (row.kind() == HomeRecordsData.Kind.HEADER) {
            graphics.fill(x + PAD, y + 1, x + width - PAD, y + 2, DIVIDER);
            graphics.text(font, PvKit.fit(row.label().toUpperCase(Locale.ROOT), width - PAD * 2),
                    x + PAD, y + 3, MUTED, false);
            return;
        }
        // Only rows with a tooltip get the hover highlight.
        boolean hovered = !row.tooltip().isEmpty()
                && PvKit.hovered(mouseX, mouseY, x + 2, y - 1, width - 4, LINE);
        if (hovered) SkyMeUi.roundedFill(graphics, x + 2, y - 1, width - 4, LINE, ROW_HOVER);
        int labelX = x + PAD;
        if (row.icon() != null) {
            PvKit.icon(graphics, row.icon().get(), x + PAD, y - 1, 10);
            labelX += 13;
        } else {
            labelX += 2;
        }
        int rightEdge = x + width - PAD;
        // The value takes at most three fifths of the width; the label gets the rest.
        String value = PvKit.fit(row.value(), Math.max(PAD * 4, (rightEdge - labelX) * 3 / 5));
        int valueWidth = font.width(value);
        // The label takes what the value leaves, minus a 4-pixel gap when a value is shown.
        String label = PvKit.fit(row.label(), rightEdge - labelX - valueWidth - (value.isEmpty() ? 0 : 4));
        boolean muted = row.labelColor() == MUTED;
        graphics.text(font, label, labelX, y + 1, row.labelColor(), !muted);
        if (!value.isEmpty()) graphics.text(font, value, rightEdge - valueWidth, y + 1, row.valueColor(), true);
        if (hovered) PvKit.tooltip(graphics, row.tooltip(), mouseX, mouseY);
    }

    /** Substitutes the current player lookup state into a cookie row. */
    private HomeRecordsData.Row resolve(HomeRecordsData.Row row) {
        if (row.kind() != HomeRecordsData.Kind.COOKIE) return row;
        // 0 means pending, 1 loaded and 2 failed; an error wins over the loaded flag.
        int state = playerError != null ? 2 : playerLoaded ? 1 : 0;
        // The cookie row is rebuilt only when the state number changes, not on every frame.
        if (cookieCache == null || cookieCacheState != state) {
            cookieCache = HomeRecordsData.cookieRow(row, playerResponse, playerError, playerLoaded);
            cookieCacheState = state;
        }
        return cookieCache;
    }

    /** Compact card variant. */
    public int compactHeight(int width) {
        // Reserves at least one line so the "No records" text fits when there are no compact rows.
        return PAD + 12 + Math.max(1, data().compactRows.size()) * LINE + PAD - 1;
    }

    public void renderCompact(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                              int x, int y, int width) {
        int height = compactHeight(width);
        PvKit.card(graphics, x, y, width, height, PvKit.hovered(mouseX, mouseY, x, y, width, height));
        Font font = PvKit.font();
        PvKit.icon(graphics, compactIcon, x + PAD, y + PAD - 1, 9);
        PvKit.label(graphics, "Records", x + PAD + 12, y + PAD, true);
        String hint = "click for all";
        // The hint is drawn only if it ends at least 8 pixels clear of the "RECORDS" title.
        if (x + width - PAD - font.width(hint) >= x + PAD + 12 + font.width("RECORDS") + 8) {
            graphics.text(font, hint, x + width - PAD - font.width(hint), y + PAD, MUTED, false);
        }
        int rowY = y + PAD + 12;
        if (data().compactRows.isEmpty()) {
            PvKit.text(graphics, PvKit.fit("No records", width - PAD * 2), x + PAD, rowY + 1, MUTED);
            return;
        }
        for (HomeRecordsData.Row row : data().compactRows) {
            drawRow(graphics, row, x, rowY, width, mouseX, mouseY);
            rowY += LINE;
        }
    }

    // -------------------------------------------------------------- input

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollDelta) {
        // Returning false when there is nothing to scroll lets other handlers receive the event.
        if (maxScroll <= 0) return false;
        if (!PvKit.hovered((int) mouseX, (int) mouseY, areaX, areaY, areaWidth, areaHeight)) return false;
        // Each wheel notch moves LINE + 3 = 14 pixels, and a positive delta scrolls toward the
        // top.
        scroll = Math.clamp(scroll - (int) Math.round(scrollDelta * (LINE + 3)), 0, maxScroll);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean control) {
        if (maxScroll <= 0) return false;
        // One page is the area height less 24, but never less than one line.
        int page = Math.max(LINE, areaHeight - 24);
        // GLFW key codes: up, down, page up, page down, home and end.
        int target = switch (keyCode) {
            case 265 -> scroll - LINE;
            case 264 -> scroll + LINE;
            case 266 -> scroll - page;
            case 267 -> scroll + page;
            case 268 -> 0;
            case 269 -> maxScroll;
            // Sentinel for keys this page does not handle; the handler then returns false.
            default -> Integer.MIN_VALUE;
        };
        if (target == Integer.MIN_VALUE) return false;
        scroll = Math.clamp(target, 0, maxScroll);
        return true;
    }

    /**
     * Returns null rather than an empty summary.
     */
    @Override
    public String summary() { return data().summary.isEmpty() ? null : data().summary; }

    @Override
    public @Nullable String missingData() {
        // Returns null whenever profile data exists, so the message appears only for a profile
        // without it.
        return data().hasProfileData ? null : "No records – the player's API settings are probably off";
    }

    /** The displayed text of every card and compact row, for tests. */
    public List<String> textsForTesting() {
        // Cookie rows are listed through resolve, so the texts reflect the current player lookup
        // state, and compact rows get a "Records: " prefix.
        List<String> out = new ArrayList<>();
        for (HomeRecordsData.Card card : data().cards) {
            out.add(card.title());
            for (HomeRecordsData.Row row : card.rows()) out.add(resolve(row).testText());
        }
        for (HomeRecordsData.Row row : data().compactRows) out.add("Records: " + row.testText());
        return out;
    }
}
