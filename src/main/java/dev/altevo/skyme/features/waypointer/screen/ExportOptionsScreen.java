/*
 * Shows a panel with one checkbox per export option, each reading and writing one boolean in the
 * shared config through that option's getter and setter. A checkbox is locked when the export
 * target lacks that section, and the waypoint-flags box is also locked and shown ticked when
 * subwaypoints force flags. init builds the checkboxes in option order, and extractRenderState and
 * mouseClicked find them by the same row index, so all three rely on that order. Closing returns
 * to the parent screen and then runs onDone.
 */
package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.codec.WaypointExportCodec;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Per-export section include toggles.
 */
final class ExportOptionsScreen extends Screen {
    private static final int PANEL_MAX_W = 400;
    private static final int PANEL_MARGIN = 8;
    private static final int CHECKBOX_SIZE = 16;
    private static final int ENTRY_MIN_H = 18;
    private static final int ENTRY_MAX_H = 22;

    /**
     * Each constant pairs a target capability test with the config getter and setter for one
     * section; declaration order sets the row order.
     */
    enum Option {
        NAMES(WaypointExportCodec.Target::supportsNames,
                WaypointerConfig::exportIncludeNames, WaypointerConfig::setExportIncludeNames),
        COLORS(WaypointExportCodec.Target::supportsColors,
                WaypointerConfig::exportIncludeColors, WaypointerConfig::setExportIncludeColors),
        ZONE(WaypointExportCodec.Target::supportsIslandChoice,
                WaypointerConfig::exportIncludeZone, WaypointerConfig::setExportIncludeZone),
        RADII(WaypointExportCodec.Target::supportsRadii,
                WaypointerConfig::exportIncludeRadii, WaypointerConfig::setExportIncludeRadii),
        WAYPOINT_FLAGS(WaypointExportCodec.Target::supportsWaypointFlags,
                WaypointerConfig::exportIncludeWaypointFlags, WaypointerConfig::setExportIncludeWaypointFlags),
        GROUP_META(WaypointExportCodec.Target::supportsGroupMeta,
                WaypointerConfig::exportIncludeGroupMeta, WaypointerConfig::setExportIncludeGroupMeta);

        private final Predicate<WaypointExportCodec.Target> supported;
        private final Predicate<WaypointerConfig> included;
        private final BiConsumer<WaypointerConfig, Boolean> setIncluded;

        Option(Predicate<WaypointExportCodec.Target> supported,
               Predicate<WaypointerConfig> included,
               BiConsumer<WaypointerConfig, Boolean> setIncluded) {
            this.supported = supported;
            this.included = included;
            this.setIncluded = setIncluded;
        }

        /**
         * For example RADII with "label" gives waypointer.screen.export.toggle.radii.label, and
         * WAYPOINT_FLAGS becomes waypoint_flags.
         */
        String key(String suffix) {
            return "waypointer.screen.export.toggle." + name().toLowerCase(Locale.ROOT) + "." + suffix;
        }
    }

    private final Screen parent;
    private final WaypointerConfig config;
    private final WaypointExportCodec.Target target;
    private final boolean subwaypointsForceFlags;
    private final Runnable onDone;
    private final List<Option> options = List.of(Option.values());
    /**
     * Parallel to options by index; it is cleared on each init so rebuilt screens don't keep stale
     * boxes.
     */
    private final List<GuiTokens.StyledCheckbox> checkboxes = new ArrayList<>();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int entriesTop;
    private int entryH;

    ExportOptionsScreen(Screen parent, WaypointerConfig config, WaypointExportCodec.Target target,
                        boolean subwaypointsForceFlags, Runnable onDone) {
        super(Component.translatable("waypointer.screen.export.options.title"));
        this.parent = parent;
        this.config = config;
        this.target = target;
        this.subwaypointsForceFlags = subwaypointsForceFlags;
        this.onDone = onDone;
    }

    /**
     * A target without the section locks it; waypoint flags are also locked while forced; every
     * other case is editable.
     */
    static boolean editable(Option option, WaypointExportCodec.Target target, boolean subwaypointsForceFlags) {
        if (!option.supported.test(target)) {
            return false;
        }
        return option != Option.WAYPOINT_FLAGS || !subwaypointsForceFlags;
    }

    /**
     * Forced flags show as ticked even when the config has them off; the config itself is not
     * changed here.
     */
    static boolean shownIncluded(Option option, WaypointerConfig config, boolean subwaypointsForceFlags) {
        return option.included.test(config)
                || option == Option.WAYPOINT_FLAGS && subwaypointsForceFlags;
    }

    @Override
    protected void init() {
        checkboxes.clear();
        panelW = Math.min(PANEL_MAX_W, Math.max(260, width - PANEL_MARGIN * 2));
        int footerH = 20 + PANEL_MARGIN + 8;
        // The full height with every row at its maximum: 32 + 6 * 22 + 36 = 200.
        int desiredH = 32 + options.size() * ENTRY_MAX_H + footerH;
        panelH = Math.min(height - PANEL_MARGIN * 2, desiredH);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        entriesTop = panelY + 28;
        // Row height shrinks to fit, staying between 18 and 22: panelH 180 gives (180 - 28 - 32) /
        // 6 = 20.
        entryH = Math.max(ENTRY_MIN_H, Math.min(ENTRY_MAX_H,
                (panelH - (entriesTop - panelY) - 32) / Math.max(1, options.size())));

        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            // Centres the box in its row; entryH 20 gives an offset of 2.
            int y = entriesTop + i * entryH + Math.max(0, (entryH - CHECKBOX_SIZE) / 2);
            // The starting tick comes from shownIncluded, and the change callback writes the value
            // straight into the config.
            GuiTokens.StyledCheckbox checkbox = GuiTokens.styledCheckbox(
                    panelX + 16, y, CHECKBOX_SIZE,
                    Component.translatable(option.key("label")),
                    shownIncluded(option, config, subwaypointsForceFlags),
                    value -> option.setIncluded.accept(config, value),
                    unavailableReason(option));
            // Locked after creation; its row label turns grey, and unavailableReason supplies the
            // tooltip.
            checkbox.active = editable(option, target, subwaypointsForceFlags);
            checkboxes.add(checkbox);
            addRenderableWidget(checkbox);
        }

        Component done = Component.translatable("gui.done");
        int doneW = Math.max(70, font.width(done) + 18);
        addRenderableWidget(GuiTokens.styledButton(
                panelX + panelW - 16 - doneW, panelY + panelH - 20 - PANEL_MARGIN,
                doneW, 20, done, b -> onClose(), null));
    }

    /**
     * Unsupported is checked before forced, so an unsupported target names itself in the tooltip;
     * with neither it returns null.
     */
    private Tooltip unavailableReason(Option option) {
        if (!option.supported.test(target)) {
            return Tooltip
                    .create(Component.translatable(option.key("unsupported"), target.displayName()));
        }
        if (option == Option.WAYPOINT_FLAGS && subwaypointsForceFlags) {
            return Tooltip
                    .create(Component.translatable(option.key("forced")));
        }
        return null;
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

        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            int rowY = entriesTop + i * entryH;
            if ((i & 1) == 1) {
                graphics.fill(panelX + 8, rowY, panelX + panelW - 8, rowY + entryH, 0x60000000);
            }
            // The label colour follows the box's active flag.
            boolean active = checkboxes.get(i).active;
            graphics.text(font, Component.translatable(option.key("label")),
                    panelX + 16 + CHECKBOX_SIZE + 8, rowY + (entryH - font.lineHeight + 1) / 2,
                    active ? 0xFFE6E9EC : 0xFF80868E, false);
        }

        super.extractRenderState(graphics, mouseX, mouseY, partial);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets go first, so a direct click on a checkbox or Done is handled by them.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Otherwise a left click anywhere across a row's width, inside the panel's 8-pixel inset,
        // counts for that row.
        if (event.button() != 0 || event.x() < panelX + 8 || event.x() > panelX + panelW - 8
                || event.y() < entriesTop) {
            return false;
        }
        // For example entryH 20 and a click 45 pixels below entriesTop gives row 2.
        int index = (int) ((event.y() - entriesTop) / entryH);
        // Also rejects clicks below the last row, which a short panel can leave inside the checked
        // area.
        if (index < 0 || index >= checkboxes.size() || event.y() >= entriesTop + options.size() * entryH) {
            return false;
        }
        GuiTokens.StyledCheckbox checkbox = checkboxes.get(index);
        // A locked row ignores the click and returns false.
        if (!checkbox.active) {
            return false;
        }
        // Presses the row's checkbox as if it had been clicked directly.
        checkbox.onPress(event);
        return true;
    }

    @Override
    public void onClose() {
        MinecraftCompat.setScreen(minecraft, parent);
        // Runs after the parent screen has been set back.
        onDone.run();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
