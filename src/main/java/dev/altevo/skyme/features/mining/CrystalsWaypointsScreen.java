package dev.altevo.skyme.features.mining;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.features.mining.CrystalsWaypointList.Kind;
import dev.altevo.skyme.features.mining.CrystalsWaypointList.Saved;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The custom-waypoint manager: one scrollable list of every saved mark ({@link Kind#PLACE},
 * {@link Kind#CUSTOM} and {@link Kind#ENTRANCE} entries), with the add/modify tools built right in.
 *
 * <p>Each row has its own actions: <b>modify</b> (unfolds the coordinate editor for that entry),
 * <b>delete</b>, <b>copy</b> (clipboard), <b>allChat</b> and <b>party</b> (share the coordinates).
 * The Add button unfolds the same editor for a brand-new mark, pre-filled with your position.
 */
public class CrystalsWaypointsScreen extends Screen {

    private static final int MARGIN = 8;
    private static final int PAD = 8;
    /** Title bar height. */
    private static final int HEADER = 24;
    /** Outer height of one list row, gap included. */
    private static final int ROW = 26;
    /** Height shared by the header, footer and edit-bar buttons. */
    private static final int H = 16;
    /** Horizontal gap between buttons. */
    private static final int GAP = 3;
    /** Cap, so the panel doesn't stretch across the ultrawide. */
    private static final int MAX_WIDTH = 470;

    /** One list row: its entry and its button widgets. */
    private record Row(Saved saved, List<Btn> buttons) {
    }

    /** The big manager panel's frame and live widget state. */
    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;
    /** Top of the edit bar, below the list. */
    private int editY;
    private int footerY;
    private double scroll;
    private final List<Row> rows = new ArrayList<>();

    /**
     * The entry open in the inline editor or null. When {@link #adding} is set the editor builds a
     * brand-new {@link Kind#CUSTOM} mark instead.
     */
    private @Nullable Saved editing;
    private boolean adding;

    /** Inline editor widgets, rebuilt on every open/close. */
    private @Nullable EditBox nameBox;
    private @Nullable EditBox xBox;
    private @Nullable EditBox yBox;
    private @Nullable EditBox zBox;
    /** Result of the last action, shown in the title bar. */
    private @Nullable Component status;

    /** Optional {@code editing} pre-opens that row's inline editor. */
    public CrystalsWaypointsScreen(@Nullable Saved editing) {
        super(Component.translatable("skyme.mining.crystalsWaypoints.list.title"));
        this.editing = editing;
    }

    @Override
    protected void init() {
        // The panel is capped at MAX_WIDTH and otherwise leaves MARGIN on both sides; it is
        // centered horizontally and fills the height minus the margins.
        panelW = Math.min(MAX_WIDTH, width - 2 * MARGIN);
        panelH = height - 2 * MARGIN;
        panelX = (width - panelW) / 2;
        panelY = MARGIN;
        listX = panelX + PAD;
        listW = panelW - 2 * PAD;
        listY = panelY + HEADER + PAD - 2;
        footerY = panelY + panelH - PAD - H;

        // Footer: Done and Add, right-aligned.
        Btn done = new Btn(CommonComponents.GUI_DONE, this::onClose);
        addRenderableWidget(done.at(panelX + panelW - PAD - done.getWidth(), footerY));
        Btn add = button("add", this::startAdd, SkyMeUi.GOOD);
        // Add is greyed out while a new mark is already open in the editor.
        add.active = !adding;
        addRenderableWidget(add.at(panelX + panelW - PAD - done.getWidth() - GAP - add.getWidth(), footerY));

        // The editor fields are cleared on every init and recreated only when an entry is open, so
        // a null field means the editor is closed; fillHere, save and the testing hooks rely on
        // this.
        zBox = null;
        yBox = null;
        xBox = null;
        nameBox = null;
        int listBottom = footerY - 6;
        if (editing != null) {
            // The editor sits fully BELOW the list, above the footer.
            editY = footerY - 6 - ROW - 1;
            listBottom = editY - 6;
            // Fields and buttons sit 11 px below editY so the "editing" tag drawn at editY + 1
            // fits above them.
            int barY = editY + 11;
            int fieldW = 40;
            Btn commit = new Btn(Component.translatable(adding
                    ? "skyme.mining.crystalsWaypoints.list.add"
                    : "skyme.mining.crystalsWaypoints.list.save"), this::save).color(SkyMeUi.GOOD);
            Btn cancel = new Btn(CommonComponents.GUI_CANCEL, this::cancelEdit);
            Btn here = button("here", this::fillHere, 0);
            // Right-aligned: [here] [save] [cancel] | Z Y X | name gets the remaining width.
            int right = listX + listW;
            // Each placement moves the right edge left by the widget's width plus a gap. The
            // double gap after the commit button separates "here" from save/cancel, and the double
            // gap after X separates the name field from the coordinates.
            right -= addRenderableWidget(cancel.at(right - cancel.getWidth(), barY)).getWidth() + GAP;
            right -= addRenderableWidget(commit.at(right - commit.getWidth(), barY)).getWidth() + GAP * 2;
            right -= addRenderableWidget(here.at(right - here.getWidth(), barY)).getWidth() + GAP;
            // Coordinate fields accept at most 8 characters, so any value typed fits in an int.
            zBox = box(right - fieldW, barY, fieldW, "Z", String.valueOf(editing.pos().getZ()), 8);
            right -= fieldW + GAP;
            yBox = box(right - fieldW, barY, fieldW, "Y", String.valueOf(editing.pos().getY()), 8);
            right -= fieldW + GAP;
            xBox = box(right - fieldW, barY, fieldW, "X", String.valueOf(editing.pos().getX()), 8);
            right -= fieldW + GAP * 2;
            String nameHint = Component.translatable(adding
                    ? "skyme.mining.crystalsWaypoints.list.addName"
                    : "skyme.mining.crystalsWaypoints.list.name").getString();
            // The name field takes whatever width is left, but never less than 60 px. A new mark
            // starts with an empty name.
            nameBox = box(listX, barY, Math.max(60, right - listX), nameHint, adding ? "" : editing.label(), 64);
            nameBox.setTooltip(Tooltip.create(Component.translatable(adding
                    ? "skyme.mining.crystalsWaypoints.list.addName.@Tooltip"
                    : "skyme.mining.crystalsWaypoints.list.name.@Tooltip")));
            setInitialFocus(nameBox);
        }

        // The list is always at least one row tall, even on very short screens.
        listH = Math.max(ROW, listBottom - listY);
        rebuildRows();
    }

    /** A one-line custom-skinned field with a hint and a length cap. */
    private EditBox box(int x, int y, int w, String hint, String value, int max) {
        // The text area is inset 4 px inside the frame drawn in extractRenderState, which spans
        // box.getX() - 4 and is H tall.
        EditBox box = new EditBox(font, x + 4, y + 4, w - 8, 9, Component.literal(hint));
        box.setBordered(false);
        box.setTextColor(SkyMeUi.TEXT);
        box.setTextShadow(false);
        box.setMaxLength(max);
        // The alpha byte is masked off because withColor takes an RGB value.
        box.setHint(Component.literal(hint).withColor(SkyMeUi.TEXT_MUTED & 0xffffff));
        box.setValue(value);
        return addRenderableWidget(box);
    }

    /**
     * Builds the per-row button widgets, one set per entry, placed from the scroll position.
     * Buttons are registered as widgets exactly once here; scrolling only repositions them.
     */
    private void rebuildRows() {
        // Old row buttons must be removed first, or every rebuild would leave another set of live
        // widgets behind.
        rows.forEach(row -> row.buttons().forEach(this::removeWidget));
        rows.clear();
        for (Saved saved : CrystalsWaypointList.all()) {
            List<Btn> buttons = new ArrayList<>();
            buttons.add(button("modify", () -> startEdit(saved), 0));
            buttons.add(button("delete", () -> delete(saved), SkyMeUi.BAD));
            buttons.add(button("copy", () -> copy(saved), 0));
            buttons.add(button("allChat", () -> CrystalsWaypointList.typeShare(saved, false), SkyMeUi.GOOD));
            buttons.add(button("party", () -> CrystalsWaypointList.typeShare(saved, true), SkyMeUi.ACCENT));
            buttons.forEach(this::addRenderableWidget);
            rows.add(new Row(saved, buttons));
        }
        // The row count or list height may have changed (after a delete, or the editor opening or
        // closing), so the old scroll is clamped back into range.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        layoutRows();
    }

    /** A row/footer button carrying its key's hover tooltip. */
    private Btn button(String name, Runnable action, int color) {
        String key = "skyme.mining.crystalsWaypoints.list." + name;
        Btn b = new Btn(Component.translatable(key), action);
        if (color != 0) b.color(color);
        b.setTooltip(Tooltip.create(Component.translatable(key + ".@Tooltip")));
        return b;
    }

    /** Width of a row's button group plus spacing - used for both layout and label trimming. */
    private int buttonsWidth(Row row) {
        int w = 0;
        // Every button adds a trailing GAP, so the total is one GAP wider than the buttons and
        // their gaps.
        for (Btn b : row.buttons()) w += b.getWidth() + GAP;
        return w;
    }

    /** Lays out each row's buttons for the current scroll; only rows fully inside the list show their buttons. */
    private void layoutRows() {
        int y = listY - (int) scroll;
        for (Row row : rows) {
            // Adding GAP back cancels the trailing gap from buttonsWidth, so the last button ends
            // exactly at the card's right edge, listX + listW - PAD / 2.
            int x = listX + listW - PAD / 2 - buttonsWidth(row) + GAP;
            // Buttons are not clipped by the list scissor, so any row that is even partly outside
            // the list hides its buttons. The card itself may still draw partly.
            boolean visible = y >= listY && y + ROW <= listY + listH;
            for (Btn b : row.buttons()) {
                // The offset of 4 centers the 16 px button in the 24 px card (ROW - 2).
                b.at(x, y + 4);
                b.visible = visible;
                x += b.getWidth() + GAP;
            }
            y += ROW;
        }
    }

    private int maxScroll() {
        // Zero when all rows fit, which also keeps the scrollbar hidden.
        return Math.max(0, rows.size() * ROW - listH);
    }

    /** Opens {@code saved} for editing in the inline editor. */
    private void startEdit(Saved saved) {
        editing = saved;
        adding = false;
        status = null;
        // rebuildWidgets reruns init, which creates the editor for the entry now in editing.
        rebuildWidgets();
    }

    /** Opens the inline editor for a brand-new custom mark pre-filled with the player's position. */
    private void startAdd() {
        // Without a player the new mark starts at the origin.
        BlockPos pos = minecraft.player != null ? minecraft.player.blockPosition() : BlockPos.ZERO;
        // This entry is only a template for the editor; it is not in the list until save calls
        // CrystalsWaypointList.add.
        editing = new Saved(Kind.CUSTOM, "", "", pos, 0xFFFFD84A, true, false, null);
        adding = true;
        status = null;
        rebuildWidgets();
    }

    /** Re-fills the coordinate fields with where the player stands now. */
    private void fillHere() {
        if (minecraft.player == null || xBox == null || yBox == null || zBox == null) return;
        BlockPos pos = minecraft.player.blockPosition();
        xBox.setValue(String.valueOf(pos.getX()));
        yBox.setValue(String.valueOf(pos.getY()));
        zBox.setValue(String.valueOf(pos.getZ()));
    }

    private void cancelEdit() {
        editing = null;
        adding = false;
        rebuildWidgets();
    }

    private void delete(Saved saved) {
        CrystalsWaypointList.delete(saved);
        // The entry is matched by kind and key, and the editor closes if it was showing the
        // deleted entry.
        if (editing != null && editing.kind() == saved.kind() && editing.key().equals(saved.key())) editing = null;
        status = Component.translatable("skyme.mining.crystalsWaypoints.list.deletedStatus", saved.label())
                .withColor(SkyMeUi.TEXT_MUTED & 0xffffff);
        rebuildWidgets();
    }

    private void copy(Saved saved) {
        // No widget rebuild is needed; the status appears on the next frame.
        minecraft.keyboardHandler.setClipboard(saved.shareText());
        status = Component.translatable("skyme.mining.crystalsWaypoints.list.copied", saved.shareText())
                .withColor(SkyMeUi.GOOD & 0xffffff);
    }

    /** Applies the inline editor: rename plus the coordinate fields, or create the entry. */
    private void save() {
        if (editing == null || nameBox == null || xBox == null || yBox == null || zBox == null) return;
        BlockPos pos;
        try {
            // Surrounding whitespace is allowed. Any non-integer field aborts the save with the
            // badCoords status, and the editor stays open with the typed values.
            pos = new BlockPos(
                    Integer.parseInt(xBox.getValue().strip()),
                    Integer.parseInt(yBox.getValue().strip()),
                    Integer.parseInt(zBox.getValue().strip()));
        } catch (NumberFormatException e) {
            status = Component.translatable("skyme.mining.crystalsWaypoints.list.badCoords")
                    .withColor(SkyMeUi.BAD & 0xffffff);
            return;
        }
        Saved saved = adding
                ? CrystalsWaypointList.add(nameBox.getValue(), pos)
                : CrystalsWaypointList.modify(editing, nameBox.getValue(), pos);
        status = Component.translatable(
                        adding ? "skyme.mining.crystalsWaypoints.list.addedStatus" : "skyme.mining.crystalsWaypoints.list.savedStatus",
                        saved.label())
                .withColor(SkyMeUi.GOOD & 0xffffff);
        // The editor must close and the widgets rebuild before scrolling: closing the editor makes
        // the list taller, which changes maxScroll.
        editing = null;
        adding = false;
        rebuildWidgets();
        // This runs for any CUSTOM result, whether newly added or just edited.
        if (saved.kind() == Kind.CUSTOM) {
            // A new entry lands at the list's end - reveal it.
            scroll = maxScroll();
            layoutRows();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter commits whenever the editor is open, whichever widget has focus, and the key is
        // consumed.
        if ((event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_NUMPADENTER) && editing != null) {
            save();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling only applies over the list. Each notch moves one ROW, and a positive scrollY
        // moves toward the top.
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            scroll = Mth.clamp(scroll - scrollY * ROW, 0, maxScroll());
            layoutRows();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float a) {
        SkyMeUi.panel(gfx, panelX, panelY, panelW, panelH);
        gfx.fill(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + HEADER, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(gfx, panelX + 3, panelY + HEADER, panelW - 6);
        // Title + the last action's result.
        gfx.text(font, title, panelX + PAD, panelY + PAD + 1, SkyMeUi.TEXT, false);
        if (status != null) {
            // The status gets whatever width the title leaves, minus a 12 px gap.
            int statusW = panelW - 2 * PAD - font.width(title) - 12;
            Component line = status;
            if (font.width(line) > statusW) {
                // A line that is too long is rebuilt as plain text with only the top-level style
                // kept. The 6 px taken off leaves room for the ellipsis.
                line = Component.literal(font.plainSubstrByWidth(line.getString(), statusW - 6) + "…").withStyle(status.getStyle());
            }
            gfx.text(font, line, panelX + panelW - PAD - font.width(line), panelY + PAD + 1, SkyMeUi.TEXT_MUTED, false);
        }

        // With no player, the distance suffix is left off each row.
        Vec3 eye = minecraft.player != null ? minecraft.player.getEyePosition() : null;
        if (rows.isEmpty()) {
            MutableComponent empty = Component.translatable("skyme.mining.crystalsWaypoints.list.empty");
            int ey = listY + 6;
            for (FormattedCharSequence line : font.split(empty, listW - 2 * PAD)) {
                gfx.text(font, line, listX + (listW - font.width(line)) / 2, ey, SkyMeUi.TEXT_MUTED, false);
                ey += 10;
            }
        } else {
            gfx.enableScissor(listX, listY, listX + listW, listY + listH);
            int y = listY - (int) scroll;
            for (Row row : rows) {
                // Rows that are only partly visible still draw; the scissor clips them.
                if (y + ROW >= listY && y <= listY + listH) drawRow(gfx, row, y, eye);
                y += ROW;
            }
            gfx.disableScissor();
            if (maxScroll() > 0) {
                // The bar height is the visible fraction of the content, at least 12 px. For
                // example, listH 200 with 20 rows (520 px) gives 200 * 200 / 520 = 76. The divisor
                // is never zero, because this only runs when the content is taller than the list.
                int barH = Math.max(12, listH * listH / (rows.size() * ROW));
                int barY = listY + (int) ((listH - barH) * (scroll / maxScroll()));
                gfx.fill(listX + listW - 2, barY, listX + listW, barY + barH, SkyMeUi.withAlpha(SkyMeUi.ACCENT, 160));
            }
        }

        if (editing != null) {
            SkyMeUi.accentLine(gfx, listX, editY - 3, listW);
            MutableComponent tag = adding
                    ? Component.translatable("skyme.mining.crystalsWaypoints.list.adding")
                    : Component.translatable("skyme.mining.crystalsWaypoints.list.editing",
                    Component.literal(editing.label()).withColor(SkyMeUi.ACCENT & 0xffffff));
            gfx.text(font, tag, listX, editY + 1, SkyMeUi.TEXT, false);
            // Skin frames so the fields read as fields.
            for (EditBox box : new EditBox[]{nameBox, xBox, yBox, zBox}) {
                if (box == null) continue;
                SkyMeUi.inset(gfx, box.getX() - 4, box.getY() - 4, box.getWidth() + 8, H,
                        box.isFocused() ? SkyMeUi.HOVER : SkyMeUi.HIGHLIGHT);
            }
        }

        MutableComponent count = Component.translatable("skyme.mining.crystalsWaypoints.list.count", rows.size());
        gfx.text(font, count, listX, footerY + 4, SkyMeUi.TEXT_MUTED, false);

        // Drawn last, so the real widgets appear over the panel and the rows.
        super.extractRenderState(gfx, mouseX, mouseY, a);
    }

    /**
     * One row of the list: a bordered card with the color swatch, label and coords. The buttons
     * are real widgets ({@link #layoutRows()} positions them); the row being edited gets an accent border.
     */
    private void drawRow(GuiGraphicsExtractor gfx, Row row, int y, @Nullable Vec3 eye) {
        Saved saved = row.saved();
        // Only an existing entry being modified gets the accent border; a mark being added has no
        // row.
        boolean editingThis = editing != null && !adding
                && editing.kind() == saved.kind() && editing.key().equals(saved.key());
        int border = editingThis ? SkyMeUi.ACCENT : SkyMeUi.PANEL_BORDER;
        int rowH = ROW - 2;
        // The border comes from a rounded fill covered by a second fill inset by 1 px.
        SkyMeUi.roundedFill(gfx, listX, y, listW - PAD / 2, rowH, border);
        gfx.fill(listX + 1, y + 1, listX + listW - PAD / 2 - 1, y + rowH - 1, SkyMeUi.PANEL_RAISED);

        // Color swatch.
        gfx.fill(listX + PAD - 3, y + 5, listX + PAD + 3, y + 11, SkyMeUi.OUTLINE);
        // Alpha is forced to opaque so a color stored without alpha still shows.
        gfx.fill(listX + PAD - 2, y + 6, listX + PAD + 2, y + 10, saved.color() | 0xFF000000);

        // Tag + label (trimmed so they don't run into the button group).
        int labelX = listX + PAD + 7;
        int rowRight = listX + listW - PAD / 2;
        // Text may use the space from labelX up to the button group, less 4 px.
        int textW = rowRight - buttonsWidth(row) - labelX - 4;
        int nameW = textW;
        if (saved.kind() != Kind.PLACE) {
            MutableComponent tag = Component.translatable(saved.kind() == Kind.ENTRANCE
                    ? "skyme.mining.crystalsWaypoints.list.entranceTag"
                    : "skyme.mining.crystalsWaypoints.list.customTag");
            int tagW = font.width(tag) + 6;
            // The kind tag is right-aligned inside the text area, and the name loses its width
            // plus a 4 px gap.
            SkyMeUi.pill(gfx, font, tag, labelX + textW - tagW, y + 2, SkyMeUi.withAlpha(SkyMeUi.ACCENT, 80), SkyMeUi.TEXT);
            nameW -= tagW + 4;
        }
        gfx.text(font, fit(saved.label(), nameW), labelX, y + 4, SkyMeUi.TEXT, false);
        String coords = saved.coords();
        // The distance is measured from the eye to the block's center, rounded to whole meters.
        if (eye != null) coords += "  ·  " + Math.round(eye.distanceTo(Vec3.atCenterOf(saved.pos()))) + "m";
        gfx.text(font, fit(coords, textW), labelX, y + 14, SkyMeUi.TEXT_MUTED, false);
    }

    /** Truncates {@code text} with an ellipsis to fit {@code width}. */
    private String fit(String text, int width) {
        if (font.width(text) <= width) return text;
        // The 6 px taken off leaves room for the ellipsis; a width of 6 or less yields just the
        // ellipsis.
        return font.plainSubstrByWidth(text, Math.max(0, width - 6)) + "…";
    }

    // ---- Testing hooks ----

    public List<Saved> rowsForTesting() {
        return rows.stream().map(Row::saved).toList();
    }

    /** Presses row {@code rowIndex}'s button {@code buttonIndex} (0 modify, 1 delete, 2 copy, 3 allChat, 4 party). */
    public void pressForTesting(int rowIndex, int buttonIndex) {
        // This runs the action directly, regardless of the button's visible or active state.
        rows.get(rowIndex).buttons().get(buttonIndex).action.run();
    }

    /** Opens the inline editor for a fresh custom mark - the test double of the Add button. */
    public void addForTesting() {
        startAdd();
    }

    public boolean addingForTesting() {
        return adding;
    }

    /** Drives the inline editor's save path with the given field values. */
    public void saveForTesting(String name, String x, String y, String z) {
        if (nameBox == null || xBox == null || yBox == null || zBox == null) {
            throw new IllegalStateException("The Modify form isn't open");
        }
        nameBox.setValue(name);
        xBox.setValue(x);
        yBox.setValue(y);
        zBox.setValue(z);
        save();
    }

    public @Nullable Saved editingForTesting() {
        return editing;
    }

    public @Nullable Component statusForTesting() {
        return status;
    }

    /** A themed button: skinned control with toned text, muted while inactive. */
    private static final class Btn extends AbstractButton {
        private final Runnable action;
        private int textColor;

        Btn(Component message, Runnable action) {
            // The width is the label's width plus 10 px of padding. It is measured with the client
            // font because the button can be built before the screen has its own.
            super(0, 0, Minecraft.getInstance().font.width(message) + 10, H, message);
            this.action = action;
        }

        Btn at(int x, int y) {
            setPosition(x, y);
            return this;
        }

        Btn color(int color) {
            textColor = color;
            return this;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            action.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float a) {
            SkyMeUi.control(gfx, getX(), getY(), width, height, isHoveredOrFocused(), active);
            Font font = Minecraft.getInstance().font;
            Component message = getMessage();
            // Inactive buttons are always muted; a textColor of 0 means the default text color.
            int color = !active ? SkyMeUi.TEXT_MUTED : textColor != 0 ? textColor : SkyMeUi.TEXT;
            gfx.text(font, message, getX() + (width - font.width(message)) / 2,
                    getY() + (height - 8) / 2, color, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
