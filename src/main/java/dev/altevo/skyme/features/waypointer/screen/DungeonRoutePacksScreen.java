/*
 * Lists the route packs built from the manager's groups in a scrollable panel with one row per
 * pack. Each row gets a use/hide toggle and a delete button that needs a second click within a
 * time window. init reads the pack list, computes the panel geometry and creates buttons only for
 * the visible rows. extractRenderState draws the row texts behind those buttons from the same
 * geometry fields, so it relies on init having run. Each action, scroll step and expired
 * confirmation calls rebuildWidgets, which reruns init so the list, labels and armed state are
 * read again.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoutePacks;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Manage dungeon route packs: activate, hide, or delete with two-step confirmation.
 */
final class DungeonRoutePacksScreen extends Screen {
    private static final int PANEL_MAX_W = 420;
    private static final int PANEL_MARGIN = 8;
    /**
     * Height of one pack row; row positions, the visible-row count and the scrollbar track are all
     * multiples of it.
     */
    private static final int ROW_PITCH = 28;
    private static final int HEADER_H = 30;
    private static final int ICON_BTN_W = 22;
    /**
     * How long a first delete click stays armed before tick drops it.
     */
    private static final long CONFIRM_WINDOW_MS = 2500L;

    private final Screen parent;
    private final ActiveGroupManager manager;
    /**
     * Holds the pack key armed for deletion and its time window; init reads it to style the delete
     * button, and onDelete and tick change it.
     */
    private final TimedIdConfirmation deleteConfirmation = new TimedIdConfirmation();

    /**
     * A snapshot read again on each init, so changes made by the row buttons appear after
     * rebuildWidgets.
     */
    private List<DungeonRoutePacks.Pack> packs = List.of();
    /**
     * Index of the first visible pack; it survives rebuilds and is clamped in init.
     */
    private int scrollRows;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int rowsTop;
    private int visibleRows;
    private int textRight;

    DungeonRoutePacksScreen(Screen parent, ActiveGroupManager manager) {
        super(Component.translatable("waypointer.dungeon.packs.title"));
        this.parent = parent;
        this.manager = manager;
    }

    @Override
    protected void init() {
        packs = DungeonRoutePacks.list(manager.allGroups());

        // Width is clamped between 260 and 420: a screen width of 300 gives max(260, 284) = 284,
        // while a width of 200 still gives 260.
        panelW = Math.min(PANEL_MAX_W, Math.max(260, width - PANEL_MARGIN * 2));
        int footerH = 20 + 16;
        // An empty list still reserves one row for the empty message drawn at rowsTop.
        int desiredH = HEADER_H + Math.max(1, packs.size()) * ROW_PITCH + footerH + 8;
        panelH = Math.min(height - PANEL_MARGIN * 2, desiredH);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        rowsTop = panelY + HEADER_H;
        // Counts the rows that fit between header and footer, at least one even in a tiny panel;
        // for example panelH 200 gives (200 - 30 - 36) / 28 = 4.
        visibleRows = Math.max(1, (panelY + panelH - footerH - rowsTop) / ROW_PITCH);
        // Clamps the scroll after the list shrinks or the screen is resized: 10 packs with 4
        // visible cap it at 6, and with fewer packs than rows the negative difference becomes 0.
        scrollRows = Math.max(0, Math.min(scrollRows, packs.size() - visibleRows));

        int rowR = panelX + panelW - 16;
        Component useLabel = Component.translatable("waypointer.dungeon.packs.use");
        Component hideLabel = Component.translatable("waypointer.dungeon.packs.hide");
        // Sized for the wider of the two labels so the button keeps its width when a pack flips
        // between use and hide.
        int actionW = GuiTokens.iconButtonWidth(font,
                font.width(useLabel) > font.width(hideLabel) ? useLabel : hideLabel,
                Icons.Icon.EYE);
        Component confirm = GuiTokens.colored(Component.translatable("waypointer.common.confirm"), 0xFFE47B7B);
        int confirmW = font.width(confirm) + 16;
        // Name/detail text ends before the action buttons so the two never collide.
        textRight = rowR - Math.max(ICON_BTN_W, confirmW) - 4 - actionW - 8;
        // Buttons are made only for visible rows; scrolling rebuilds them for the new range.
        for (int row = 0; row < visibleRows && scrollRows + row < packs.size(); row++) {
            DungeonRoutePacks.Pack pack = packs.get(scrollRows + row);
            int y = rowsTop + row * ROW_PITCH + 4;

            // Armed when this pack's key, as a one-element list, still matches the stored key
            // inside its window.
            boolean armed = deleteConfirmation.matches(List.of(pack.key()), System.currentTimeMillis());
            Button delete = GuiTokens.styledButton(rowR - ICON_BTN_W, y, ICON_BTN_W, 20,
                    armed ? confirm : Component.empty(),
                    b -> onDelete(pack),
                    Tooltip.create(Component.translatable("waypointer.dungeon.packs.delete")),
                    armed ? null : Icons.Icon.TRASH);
            // When armed, the button grows leftward to fit the confirm text with its right edge
            // kept at rowR; otherwise it is a trash icon ICON_BTN_W wide.
            if (armed) {
                delete.setX(rowR - confirmW);
                delete.setWidth(confirmW);
            } else {
                ((GuiTokens.StyledButton) delete).setIconOnly(true);
            }
            addRenderableWidget(delete);

            boolean active = pack.state() == DungeonRoutePacks.State.ACTIVE;
            // Placed from the delete button's current x, so it moves left when delete widens for
            // confirmation.
            addRenderableWidget(GuiTokens.styledButton(delete.getX() - 4 - actionW, y, actionW, 20,
                    active ? hideLabel : useLabel,
                    b -> {
                        if (active) {
                            DungeonRoutePacks.hide(manager, pack);
                        } else {
                            DungeonRoutePacks.activate(manager, pack);
                        }
                        // Any toggle drops a pending delete, so an earlier first click cannot
                        // finish a delete later.
                        deleteConfirmation.clear();
                        // Rebuilding reads the pack state again, so the label and icon switch
                        // between use and hide.
                        rebuildWidgets();
                    },
                    null,
                    active ? Icons.Icon.EYE_OFF : Icons.Icon.EYE));
        }

        Component done = Component.translatable("gui.done");
        int doneW = Math.max(70, font.width(done) + 18);
        addRenderableWidget(GuiTokens.styledButton(panelX + panelW - 16 - doneW,
                panelY + panelH - 20 - 8, doneW, 20, done, b -> onClose(), null));
    }

    /**
     * A first click arms this pack for CONFIRM_WINDOW_MS; a second click on the same pack within
     * the window clears the arm and deletes it. Both paths rebuild so the button shows or loses
     * its confirm text.
     */
    private void onDelete(DungeonRoutePacks.Pack pack) {
        long now = System.currentTimeMillis();
        List<String> key = List.of(pack.key());
        if (deleteConfirmation.matches(key, now)) {
            deleteConfirmation.clear();
            DungeonRoutePacks.delete(manager, pack);
        } else {
            deleteConfirmation.arm(key, now, CONFIRM_WINDOW_MS);
        }
        rebuildWidgets();
    }

    @Override
    public void tick() {
        // expire returning true means an armed window has run out, so the rebuild turns the
        // confirm button back into the trash icon.
        if (deleteConfirmation.expire(System.currentTimeMillis())) {
            rebuildWidgets();
        }
    }

    /**
     * The unlabeled check comes before the name, and a blank name falls back to the unnamed text.
     */
    static Component packName(DungeonRoutePacks.Pack pack) {
        if (pack.unlabeled()) return Component.translatable("waypointer.dungeon.packs.unlabeled");
        if (pack.name().isBlank()) return Component.translatable("waypointer.dungeon.packs.unnamed");
        return Component.literal(pack.name());
    }

    static Component packDetail(DungeonRoutePacks.Pack pack) {
        MutableComponent rooms = Component.translatable("waypointer.dungeon.packs.rooms", pack.roomCount());
        // PARTLY_ACTIVE is the only state whose text carries a count, the pack's active room
        // count.
        Component state = switch (pack.state()) {
            case ACTIVE -> Component.translatable("waypointer.dungeon.packs.state.active");
            case HIDDEN -> Component.translatable("waypointer.dungeon.packs.state.hidden");
            case PARTLY_ACTIVE -> Component
                    .translatable("waypointer.dungeon.packs.state.partly", pack.activeRoomCount());
        };
        return Component.empty().append(rooms).append(" · ").append(state);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        graphics.fill(0, 0, width, height, 0x80000000);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0101216);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 1, 0x30FFFFFF);
        graphics.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0x30FFFFFF);

        int leftX = panelX + 16;
        int y = panelY + 8;
        graphics.text(font, getTitle(), leftX, y, 0xFFE6E9EC, false);
        y += font.lineHeight + 4;
        graphics.fill(leftX, y, panelX + panelW - 16, y + 1, 0xFF4FB3C4);

        // The empty message is vertically centred in the first row slot.
        if (packs.isEmpty()) {
            graphics.text(font, Component.translatable("waypointer.dungeon.packs.empty"), leftX,
                    rowsTop + (ROW_PITCH - font.lineHeight) / 2, 0xFF80868E, false);
        }

        for (int row = 0; row < visibleRows && scrollRows + row < packs.size(); row++) {
            DungeonRoutePacks.Pack pack = packs.get(scrollRows + row);
            int rowY = rowsTop + row * ROW_PITCH;
            // Stripes follow the absolute pack index, so they stay with the same packs while
            // scrolling.
            if (((scrollRows + row) & 1) == 1) {
                graphics.fill(panelX + 8, rowY, panelX + panelW - 8, rowY + ROW_PITCH, 0x60000000);
            }
            int nameColor = pack.state() == DungeonRoutePacks.State.HIDDEN ? 0xFF80868E : 0xFFE6E9EC;
            // Truncated to end at textRight, but never narrower than 20 pixels.
            graphics.text(font, font.plainSubstrByWidth(
                    packName(pack).getString(), Math.max(20, textRight - leftX)),
                    leftX, rowY + 4, nameColor, false);
            graphics.text(font, font.plainSubstrByWidth(
                    packDetail(pack).getString(), Math.max(20, textRight - leftX)),
                    leftX, rowY + 4 + font.lineHeight + 2,
                    pack.state() == DungeonRoutePacks.State.ACTIVE ? 0xFF7ACB89 : 0xFF80868E, false);
        }

        // The scrollbar appears only when packs overflow the visible rows.
        if (packs.size() > visibleRows) {
            int trackH = visibleRows * ROW_PITCH;
            // Thumb size is proportional to the visible share: 4 of 10 packs gives a 112 track and
            // 112 * 4 / 10 = 44.
            int thumbH = Math.max(8, trackH * visibleRows / packs.size());
            // Offset is proportional to the scroll: scrollRows 3 of a maximum 6 gives (112 - 44) *
            // 3 / 6 = 34. The max(1, ...) guards the division.
            int thumbY = rowsTop + (trackH - thumbH) * scrollRows / Math.max(1, packs.size() - visibleRows);
            int trackX = panelX + panelW - 4 - 2;
            graphics.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0x30FFFFFF);
        }

        // Drawn last so the buttons sit on top of the panel and rows.
        super.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, packs.size() - visibleRows);
        if (maxScroll == 0 || scrollY == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // Each wheel event moves one row whatever its size; a positive scrollY scrolls up by
        // lowering scrollRows.
        int next = Math.max(0, Math.min(maxScroll, scrollRows - (int) Math.signum(scrollY)));
        if (next != scrollRows) {
            scrollRows = next;
            rebuildWidgets();
        }
        // The event is consumed even when already at an end, so it does not reach super.
        return true;
    }

    @Override
    public void onClose() {
        MinecraftCompat.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
