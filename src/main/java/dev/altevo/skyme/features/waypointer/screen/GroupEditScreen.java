/*
 * Edits one waypoint route in place and lets each change be undone or redone. Every button that
 * changes the route runs its change through edit, which snapshots the route into an EditHistory,
 * notifies the manager and rebuilds all widgets. Undo and redo push a stored snapshot back through
 * restore. Because the widgets are rebuilt after every change, the scroll position, the typed name
 * and the delete confirmation live in fields that init reads back. The name is only committed in
 * onClose, and deleting the route needs two presses inside a timed window.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.codec.RouteLibraryMetadata;
import dev.altevo.skyme.features.waypointer.codec.WaypointExportCodec;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Waypoint;
import dev.altevo.skyme.features.waypointer.core.WaypointGroup;
import dev.altevo.skyme.features.waypointer.dungeon.DungeonRoomRouteLibrary;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Edits one route: its name, mode, colour mode and icon, and its waypoints (reorder, make
 * sub-waypoint, disable, remove). Every edit can be undone and redone.
 */
public class GroupEditScreen extends Screen {
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 2;
    /**
     * How long the first press of the delete button stays armed; a second press within these 3
     * seconds deletes the route.
     */
    private static final long CONFIRM_WINDOW_MS = 3_000L;

    private final Screen parent;
    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    private final WaypointGroup group;
    /**
     * Holds a snapshot of the route after each edit. It is seeded with the state at opening, so
     * there is a base state to undo back to.
     */
    private final EditHistory<RouteEditState> history;
    private final TimedIdConfirmation deleteConfirmation = new TimedIdConfirmation();
    /**
     * First waypoint row shown in the list. Scrolling may push it past the end, and init clamps it
     * back.
     */
    private int scroll;
    private EditBox nameBox;

    public GroupEditScreen(Screen parent, ActiveGroupManager manager, WaypointerConfig config, WaypointGroup group) {
        super(Component.translatableWithFallback("waypointer.screen.group_edit.title", "Edit route"));
        this.parent = parent;
        this.manager = manager;
        this.config = config;
        // Edits land on the stored route when this one is a projection of it.
        WaypointGroup durable = DungeonRoomRouteLibrary.durableEditTarget(manager, group);
        this.group = durable == null ? group : durable;
        this.history = new EditHistory<>(RouteEditState.capture(this.group));
    }

    @Override
    protected void init() {
        int left = width / 2 - 170;
        // init runs again on every rebuild, so text still typed in the old box is carried into the
        // new one instead of being reset to the stored name.
        String typedName = nameBox == null ? group.name() : nameBox.getValue();
        nameBox = new EditBox(font, left, 26, 200, 20, Component.translatableWithFallback("waypointer.screen.group_edit.name", "Name"));
        nameBox.setValue(typedName);
        addRenderableWidget(nameBox);
        addRenderableWidget(new HistoryButton(left + 296, 26, false, () -> restore(history.undo())));
        addRenderableWidget(new HistoryButton(left + 320, 26, true, () -> restore(history.redo())));

        int controls = 50;
        addRenderableWidget(GuiTokens.styledButton(left, controls, 110, 20, Component.translatable(
                group.loadMode() == WaypointGroup.LoadMode.STATIC
                        ? "waypointer.screen.group_edit.mode.static" : "waypointer.screen.group_edit.mode.sequence"),
                b -> edit(() -> group.setLoadMode(group.loadMode() == WaypointGroup.LoadMode.STATIC
                        ? WaypointGroup.LoadMode.SEQUENCE : WaypointGroup.LoadMode.STATIC)), null));
        addRenderableWidget(GuiTokens.styledButton(left + 114, controls, 110, 20, Component.translatable(colorModeKey()),
                b -> edit(this::cycleColorMode), null, Icons.Icon.BRUSH));
        // The picked icon is applied through edit, so choosing it can be undone like any other
        // change.
        addRenderableWidget(GuiTokens.styledButton(left + 228, controls, 24, 20, Component.empty(),
                b -> RouteIconPickerScreen.open(this, group.icon(), group.zoneId(), icon -> edit(() -> group.setIcon(icon))),
                null, Icons.Icon.STAR));
        addRenderableWidget(GuiTokens.styledButton(left + 256, controls, 24, 20, Component.empty(),
                b -> SettingsScreen.openRouteAppearance(manager, config, group), null, Icons.Icon.SPARKLE));
        // Resetting progress goes straight to the manager rather than through edit, so it is not
        // recorded in the undo history.
        addRenderableWidget(GuiTokens.styledButton(left + 284, controls, 24, 20, Component.empty(), b -> {
            group.resetProgress();
            manager.fireDataChanged();
        }, null, Icons.Icon.RESET));
        // Copies a Waypointer share string holding only this route to the clipboard.
        addRenderableWidget(GuiTokens.styledButton(left + 312, controls, 24, 20, Component.empty(), b -> {
            List<WaypointGroup> routes = List.of(group);
            minecraft.keyboardHandler.setClipboard(WaypointExportCodec.encode(WaypointExportCodec.Target.WAYPOINTER, routes,
                    WaypointExportCodec.options(config, ""), config, RouteLibraryMetadata.of(manager, routes)));
        }, null, Icons.Icon.EXPORT));

        int top = 76;
        // Counts the rows that fit between the controls and the bottom buttons, at least one, then
        // clamps scroll so the last page is full. For example, height 300 gives (300 - 76 - 36) /
        // 22 = 8 rows; with 20 waypoints a scroll of 15 becomes 12, and with 5 waypoints it
        // becomes 0.
        int visible = Math.max(1, (height - top - 36) / (ROW_H + ROW_GAP));
        scroll = Math.max(0, Math.min(scroll, group.size() - visible));
        for (int row = 0; row < visible && scroll + row < group.size(); row++) {
            // The buttons below capture this index when they are built. That stays correct because
            // every edit rebuilds the list.
            int index = scroll + row;
            int y = top + row * (ROW_H + ROW_GAP);
            Waypoint waypoint = group.get(index);
            boolean sub = group.isSubwaypoint(index);
            String text = group.displayIndexLabel(index) + "  " + waypoint.x() + ", " + waypoint.y() + ", " + waypoint.z()
                    + (waypoint.hasName() ? "  " + waypoint.name() : "");
            // Sub-waypoints are indented 12 pixels and made 12 narrower, so every row still ends
            // at left + 232. Disabled waypoints use the same grey as TEXT_DISABLED instead of the
            // route colour.
            addRenderableWidget(GuiTokens.styledButton(left + (sub ? 12 : 0), y, sub ? 220 : 232, ROW_H,
                    GuiTokens.colored(Component.literal(text), waypoint.isDisabled() ? 0x7A8088 : group.colorAt(index)),
                    b -> SettingsScreen.openWaypointAppearance(manager, config, group, index), null));
            addRenderableWidget(GuiTokens.styledButton(left + 236, y, 24, ROW_H, Component.literal("\u2191"),
                    b -> edit(() -> group.moveBy(index, -1)), null));
            addRenderableWidget(GuiTokens.styledButton(left + 262, y, 24, ROW_H, Component.literal("\u2193"),
                    b -> edit(() -> group.moveBy(index, 1)), null));
            addRenderableWidget(GuiTokens.styledButton(left + 288, y, 24, ROW_H, Component.empty(),
                    b -> edit(() -> group.toggleSubwaypoint(index)), null, Icons.Icon.SUB_SMALL));
            addRenderableWidget(GuiTokens.styledButton(left + 314, y, 26, ROW_H, Component.empty(),
                    b -> edit(() -> group.remove(index)), null, Icons.Icon.TRASH));
        }

        int bottom = height - 26;
        // While the confirmation for this route id is live, the delete button shows a red confirm
        // label instead of its normal text.
        boolean armed = deleteConfirmation.matches(List.of(group.id()), System.currentTimeMillis());
        addRenderableWidget(GuiTokens.styledButton(left, bottom, 120, 20, armed
                ? GuiTokens.colored(Component.translatable("waypointer.common.confirm"), 0xFFE47B7B)
                : Component.translatableWithFallback("waypointer.screen.group_edit.delete", "Delete route"), b -> deleteRoute(), null));
        addRenderableWidget(GuiTokens.styledButton(left + 260, bottom, 80, 20, Component.translatable("gui.done"), b -> onClose(), null));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world, draws the route name and zone label as the title, then lets the
        // superclass draw the widgets on top.
        graphics.fill(0, 0, width, height, 0x80000000);
        graphics.centeredText(font, Component.literal(group.name() + " \u2013 " + WaypointerZoneCatalog.displayZoneLabel(group.zoneId())),
                width / 2, 10, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        // When expire reports that the confirmation has timed out, the widgets are rebuilt so the
        // delete button returns to its normal label.
        if (deleteConfirmation.expire(System.currentTimeMillis())) rebuildWidgets();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Moves one row per wheel event, whatever its size, and moves upward for a positive
        // scrollY. Only the lower bound is kept here; init applies the upper one during the
        // rebuild.
        scroll = Math.max(0, scroll - (int) Math.signum(scrollY));
        rebuildWidgets();
        return true;
    }

    @Override
    public void onClose() {
        // The typed name is taken when the editor closes, so typing doesn't rebuild the screen.
        String name = nameBox == null ? "" : nameBox.getValue().strip();
        // A blank or unchanged name is ignored. A new name goes through edit, so it is recorded
        // and announced before the parent screen returns.
        if (!name.isEmpty() && !name.equals(group.name())) edit(() -> group.setName(name));
        MinecraftCompat.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Applies one edit, records it for undo and announces it. */
    private void edit(Runnable change) {
        change.run();
        // The snapshot is taken after the change, so the history holds post-edit states.
        history.record(RouteEditState.capture(group));
        changed();
    }

    /**
     * Writes an undo or redo snapshot back into the route without recording it, so stepping
     * through the history adds no entries.
     */
    private void restore(RouteEditState state) {
        state.restore(group);
        changed();
    }

    /**
     * Tells the manager the route was edited and fires a data change for this route only. It then
     * rebuilds so labels, colours and row order match the route.
     */
    private void changed() {
        manager.noteRouteEdited(group);
        manager.fireDataChangedFor(group);
        rebuildWidgets();
    }

    private String colorModeKey() {
        // Paint takes priority over the gradient mode, which keeps its value while paint is on.
        if (group.paintEnabled()) return "waypointer.screen.group_edit.color_mode.paint";
        return switch (group.gradientMode()) {
            case STATIC -> "waypointer.screen.group_edit.color_mode.one";
            case MANUAL -> "waypointer.screen.group_edit.color_mode.color";
            case AUTO -> "waypointer.screen.group_edit.color_mode.gradient";
        };
    }

    /** One colour, own colours, gradient, then paint (when the route has one), and round again. */
    private void cycleColorMode() {
        // Leaving paint also resets the gradient mode, which stayed AUTO while paint was on, so
        // the cycle starts again at one colour.
        if (group.paintEnabled()) {
            group.setPaintEnabled(false);
            group.setGradientMode(WaypointGroup.GradientMode.STATIC);
            return;
        }
        switch (group.gradientMode()) {
            case STATIC -> group.setGradientMode(WaypointGroup.GradientMode.MANUAL);
            case MANUAL -> group.setGradientMode(WaypointGroup.GradientMode.AUTO);
            case AUTO -> {
                // Paint is offered only when the route has one; otherwise AUTO wraps straight back
                // to STATIC.
                if (group.paint() != null) group.setPaintEnabled(true);
                else group.setGradientMode(WaypointGroup.GradientMode.STATIC);
            }
        }
    }

    /**
     * The first press arms the confirmation for this route id and rebuilds to show it. A press
     * within CONFIRM_WINDOW_MS clears it, removes the route from the manager and closes the
     * editor.
     */
    private void deleteRoute() {
        long now = System.currentTimeMillis();
        List<String> key = List.of(group.id());
        if (deleteConfirmation.matches(key, now)) {
            deleteConfirmation.clear();
            manager.remove(group.id());
            onClose();
            return;
        }
        deleteConfirmation.arm(key, now, CONFIRM_WINDOW_MS);
        rebuildWidgets();
    }
}
