/*
 * Lets the player drag, nudge and rescale the Crystal Hollows minimap over a live or sample
 * preview, then write the result back to the config. Scale and normalized position are copied from
 * the config in the constructor and edited locally; only save writes them back, so Cancel leaves
 * the config untouched. Each frame and input event recomputes the layout from the current screen
 * size and these values, then moves an invisible MapHandle over it. Mouse drags, scroll and the
 * handle's keys all funnel through moveTo and changeScale, which re-derive the layout and
 * reposition the handle.
 */
package dev.altevo.skyme.features.waypointer.screen;

import com.mojang.blaze3d.platform.Window;

import dev.altevo.skyme.features.waypointer.WaypointerClient;
import dev.altevo.skyme.features.waypointer.compat.InputCompat;
import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsMinimap;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsMinimapLayout;
import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsTracker;
import dev.altevo.skyme.features.waypointer.crystal.StructureSighting;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Drag/resize editor for Crystal Hollows minimap placement.
 */
public final class CrystalHollowsMinimapEditorScreen extends Screen {
    private final Screen parent;
    private final WaypointerConfig config;
    /**
     * Working copies of the config values; position is normalized, with 0.5 as the centre anchor
     * and 0 and 1 as the edge anchors used by snapping.
     */
    private double scale;
    private double positionX;
    private double positionY;
    private boolean customPosition;
    private boolean dragging;
    /**
     * Cursor offset from the handle's top-left corner at press time, so the map keeps the same
     * point under the cursor while dragging.
     */
    private double grabX;
    private double grabY;
    private MapHandle handle;

    public CrystalHollowsMinimapEditorScreen(Screen parent, WaypointerConfig config) {
        super(text("title"));
        this.parent = parent;
        this.config = config;
        this.scale = config.minimapScale();
        this.customPosition = config.minimapCustomPosition();
        this.positionX = config.minimapPositionX();
        this.positionY = config.minimapPositionY();
    }

    @SuppressWarnings("null")
    @Override
    protected void init() {
        // init runs again when the screen is resized, so a drag in progress is dropped and the
        // widgets are rebuilt.
        dragging = false;
        // The handle must exist before updateHandle runs, because updateHandle dereferences it.
        handle = addRenderableWidget(new MapHandle());
        updateHandle();
        // Three buttons with two 8-pixel gaps are centred. For example, width 300 gives min(100,
        // 268/3) = 89 and buttonX = (300 - 267 - 16)/2 = 8.
        int buttonWidth = Math.min(100, (width - 32) / 3);
        int buttonX = (width - buttonWidth * 3 - 16) / 2;
        int buttonY = height - 20 - 6;
        addRenderableWidget(GuiTokens.styledButton(buttonX, buttonY, buttonWidth, 20, text("reset"), button -> {
            // Reset stores an explicit custom position of 0,0 at scale 1 rather than falling back
            // to the configured corner.
            scale = 1.0;
            positionX = 0.0;
            positionY = 0.0;
            customPosition = true;
            updateHandle();
        }, null));
        addRenderableWidget(GuiTokens.styledButton(buttonX + buttonWidth + 8, buttonY, buttonWidth, 20,
                Component.translatable("gui.cancel"), button -> onClose(), null));
        addRenderableWidget(GuiTokens.styledButton(buttonX + (buttonWidth + 8) * 2, buttonY, buttonWidth, 20,
                text("save"), button -> save(), null));
        setInitialFocus(handle);
    }

    private StructureSighting target() {
        CrystalHollowsTracker tracker = WaypointerClient.crystalHollowsTracker();
        // A target exists only while the tracker is present and active.
        return tracker == null || !tracker.active() ? null : tracker.compassNavigationTarget();
    }

    private CrystalHollowsMinimapLayout layout() {
        // Whether a target exists feeds the layout, so the map's box can change size when a target
        // appears or disappears. A null layout hides the handle.
        return CrystalHollowsMinimapLayout.fit(width, height, config.crystalHollowsMinimapSize(),
                config.crystalHollowsMinimapCorner(), target() != null, scale, customPosition, positionX, positionY);
    }

    private void updateHandle() {
        CrystalHollowsMinimapLayout layout = layout();
        handle.visible = layout != null;
        if (layout == null) {
            return;
        }
        handle.setX(layout.x());
        handle.setY(layout.y());
        handle.setWidth(layout.width());
        handle.setHeight(layout.height());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x60000000);
        // The layout is refreshed every frame because the target, tracker state and window size
        // can change between input events.
        updateHandle();
        CrystalHollowsMinimapLayout layout = layout();
        if (layout != null) {
            CrystalHollowsTracker tracker = WaypointerClient.crystalHollowsTracker();
            LocalPlayer player = minecraft.player;
            boolean previewActive = tracker != null && tracker.active() && player != null;
            // Without an active tracker and player, the preview uses a fixed sample position at
            // height 100 with no sightings or target. With an active tracker, only sightings whose
            // detection is enabled are passed in.
            CrystalHollowsMinimap.draw(graphics, layout,
                    previewActive ? player.getX() : 0.0,
                    previewActive ? player.getY() : 100.0,
                    previewActive ? player.getZ() : 0.0,
                    previewActive ? player.getYRot() : 0.0F,
                    previewActive && tracker.lobby() != null
                            ? tracker.lobby().sightings().stream().filter(tracker::detectionEnabled).toList()
                            : List.of(),
                    previewActive ? target() : null,
                    config.crystalHollowsMinimapLabels(),
                    config.crystalHollowsShowRoughMarkers());
            // The outline is faint until the map is dragged, hovered or focused.
            int handleBorder = !dragging && !handle.isHoveredOrFocused() ? 0x30FFFFFF : 0xFF4FB3C4;
            GuiTokens.drawDragOutline(graphics, layout.x() - 2, layout.y() - 2, layout.x() + layout.width() + 2,
                    layout.y() + layout.height() + 2, handleBorder, false);
            // Guides appear only while a drag snaps; holding shift disables both snapping in
            // moveTo and the guides.
            if (dragging && !shiftDown()) {
                drawSnapGuides(graphics, layout);
            }
            if (!previewActive) {
                centeredText(graphics, text("sample"), 33, 0xFF80868E);
            }
        }
        centeredText(graphics, getTitle(), 8, 0xFFE6E9EC);
        centeredText(graphics, text("instructions"), height - 54, 0xFFB0B6BE);
        centeredText(graphics, Component.translatable("waypointer.minimap.editor.scale",
                String.format(Locale.ROOT, "%.2f", scale)), height - 41, 0xFF4FB3C4);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void centeredText(GuiGraphicsExtractor graphics, Component text, int y, int colour) {
        // Text is cut to the screen width minus 16 so that the backing box never overflows the
        // screen.
        String fitted = font.plainSubstrByWidth(text.getString(), Math.max(0, width - 16));
        int textWidth = font.width(fitted);
        int x = (width - textWidth) / 2;
        graphics.fill(x - 3, y - 2, x + textWidth + 3, y + 10, 0xB0101216);
        graphics.text(font, fitted, x, y, colour, false);
    }

    private void drawSnapGuides(GuiGraphicsExtractor graphics, CrystalHollowsMinimapLayout layout) {
        int snappedX = snappedAnchor(positionX);
        int snappedY = snappedAnchor(positionY);
        int colour = 0x904FB3C4;
        if (snappedX >= 0) {
            int guideX = layout.x() + layout.width() * snappedX / 2;
            graphics.fill(guideX, 8, guideX + 1, height - 36, colour);
        }
        if (snappedY >= 0) {
            int guideY = layout.y() + layout.height() * snappedY / 2;
            graphics.fill(8, guideY, width - 8, guideY + 1, colour);
        }
    }

    private static int snappedAnchor(double value) {
        for (int i = 0; i <= 2; i++) {
            // Returns an index only when the value sits on an anchor, which snapPosition produces
            // exactly when it snaps. It returns -1 otherwise.
            if (Math.abs(value - i / 2.0) < 0.000000001) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The handle is re-laid out before hit-testing so the click checks the current box.
        updateHandle();
        if (event.button() == 0 && handle.isMouseOver(event.x(), event.y())) {
            setFocused(handle);
            dragging = true;
            grabX = event.x() - handle.getX();
            grabY = event.y() - handle.getY();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging && event.button() == 0) {
            moveTo(event.x() - grabX, event.y() - grabY, !shiftDown());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging && event.button() == 0) {
            // The release position is applied once more before dragging ends, so the final spot
            // matches the last cursor position.
            moveTo(event.x() - grabX, event.y() - grabY, !shiftDown());
            dragging = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    private void moveTo(double x, double y, boolean snap) {
        CrystalHollowsMinimapLayout layout = layout();
        if (layout == null) {
            return;
        }
        // These bounds approximate the pixel travel range, with margins keeping clear of the
        // bottom buttons and text. They only convert the normalized snap distance into pixels.
        int maxX = Math.max(0, width - layout.width() - 16);
        int maxY = Math.max(0, height - layout.height() - 44);
        positionX = snapPosition(CrystalHollowsMinimapLayout.normalizeX(width, layout.width(), x), maxX, snap);
        positionY = snapPosition(CrystalHollowsMinimapLayout.normalizeY(height, layout.height(), y), maxY, snap);
        customPosition = true;
        updateHandle();
    }

    /**
     * Snaps to the nearest centre/edge anchor inside an eight-pixel magnetic radius.
     */
    static double snapPosition(double normalized, int maxPixels, boolean enabled) {
        // The nearest anchor is one of 0, 0.5 or 1. With maxPixels 400, 0.48 lies 0.02*400 = 8 px
        // from 0.5 and snaps, but 0.47 lies 12 px away and stays 0.47. A maxPixels of 0 always
        // snaps.
        double clamped = Math.clamp(normalized, 0.0, 1.0);
        double anchor = Math.round(clamped * 2.0) / 2.0;
        return enabled && Math.abs(anchor - clamped) * maxPixels <= 8.0
                ? anchor
                : clamped;
    }

    /**
     * Steps the scale in increments of 0.05, clamped between 0.5 and 2.0.
     */
    static double scrolledScale(double current, double verticalAmount) {
        // Zero, NaN and infinite scroll amounts leave the scale unchanged.
        if (!Double.isFinite(verticalAmount) || verticalAmount == 0.0) {
            return current;
        }
        // The current scale is first rounded onto the 0.05 grid, then moved one step regardless of
        // the scroll's magnitude. For example, 1.03 scrolled up gives round(20.6) + 1 = 22, so
        // 22/20 = 1.1.
        double steps = Math.round(current * 20.0) + Math.signum(verticalAmount);
        return Math.clamp(steps / 20.0, 0.5, 2.0);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling rescales only while the cursor is over the map; elsewhere it goes to the
        // default handling.
        if (handle.isMouseOver(mouseX, mouseY) && scrollY != 0.0) {
            changeScale(scrollY);
            if (dragging) {
                // Rescaling moves and resizes the handle, so the grab offset is taken again to
                // stop the next drag event from jumping.
                grabX = mouseX - handle.getX();
                grabY = mouseY - handle.getY();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void changeScale(double verticalAmount) {
        scale = scrolledScale(scale, verticalAmount);
        updateHandle();
    }

    private boolean shiftDown() {
        Window window = minecraft.getWindow();
        return InputCompat.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputCompat.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /**
     * All four values are written before closing, so a saved custom position keeps the scale it
     * was placed with.
     */
    private void save() {
        config.setMinimapScale(scale);
        config.setMinimapPositionX(positionX);
        config.setMinimapPositionY(positionY);
        config.setMinimapCustomPosition(customPosition);
        onClose();
    }

    @Override
    public void onClose() {
        MinecraftCompat.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the editor, so the live preview follows the player.
        return false;
    }

    private static Component text(String key) {
        return Component.translatable("waypointer.minimap.editor." + key);
    }

    /** Invisible keyboard-focusable widget over the minimap for arrow-key nudging and scaling. */
    private final class MapHandle extends AbstractWidget {
        /**
         * These placeholder bounds are replaced by updateHandle as soon as the screen initializes.
         */
        MapHandle() {
            super(0, 0, 1, 1, text("instructions"));
        }

        /**
         * Draws nothing; the screen paints the map and its outline around the handle.
         */
        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Arrow keys move 1 pixel, or 10 with shift, from the handle's current pixel corner,
            // always without snapping so small adjustments are not pulled onto anchors.
            int nudge = shiftDown() ? 10 : 1;
            switch (event.key()) {
                case GLFW.GLFW_KEY_LEFT -> moveTo(getX() - nudge, getY(), false);
                case GLFW.GLFW_KEY_RIGHT -> moveTo(getX() + nudge, getY(), false);
                case GLFW.GLFW_KEY_UP -> moveTo(getX(), getY() - nudge, false);
                case GLFW.GLFW_KEY_DOWN -> moveTo(getX(), getY() + nudge, false);
                case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> changeScale(1);
                case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> changeScale(-1);
                // Unhandled keys return false so the screen can still process them.
                default -> {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            defaultButtonNarrationText(narration);
        }
    }
}
