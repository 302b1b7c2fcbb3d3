/*
 * Draws a panel over every container screen with header lines, a clipped and optionally scrollable
 * list of rows, and footer lines. The constructor registers a HUD element for positioning and
 * scale, then hooks each container screen's init to attach a render overlay, a left-click handler
 * and a wheel handler. All three read the shared display and scroll fields, which setDisplay
 * replaces and resets. Rendering and hit-testing both map screen coordinates into the element's
 * unscaled local space through HudManager bounds, and they repeat the same layout arithmetic, so
 * the two must change together.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Framework for overlays drawn over chest GUIs: a non-scrolling {@code header}, a scrollable
 * (capped, scroll-wheel) {@code list} and a non-scrolling {@code footer}. List entries optionally show an icon
 * and a click handler, and carry a tooltip shown on hover.
 */
public final class ChestListOverlay {
    /**
     * Height of each header and footer text line.
     */
    private static final int LINE_HEIGHT = 10;
    private static final int ROW_HEIGHT = 17; // item row: icon is 16px tall + a little padding
    private static final int ICON_WIDTH = 18;
    private static final int SCROLL_VELOCITY = 25; // pixels per wheel notch
    /**
     * Inset on every side, applied only when SkyMeUi.custom() is true and zero otherwise; render,
     * rowAt, width and height all follow that rule.
     */
    private static final int PAD = 4;

    /** A clickable list row; {@code onClick} may be null for an informational row. */
    public record Row(@Nullable ItemStack icon, String text, List<String> tooltip, @Nullable Runnable onClick) {
    }

    /** The three sections, any of which may be empty (the whole overlay is skipped only when all are empty). */
    public record Display(List<String> header, List<Row> rows, List<String> footer) {
        /**
         * Shared empty value, used as the initial display and as the default preview.
         */
        public static final Display EMPTY = new Display(List.of(), List.of(), List.of());

        boolean isEmpty() {
            return header.isEmpty() && rows.isEmpty() && footer.isEmpty();
        }
    }

    private final HudElement element;
    private final BooleanSupplier active;
    private final int maxListHeight; // 0 = list grows to its content (no scroll)
    /**
     * Starts empty, so shown() stays false until setDisplay supplies content.
     */
    private Display display = Display.EMPTY;
    private Supplier<Display> preview = () -> Display.EMPTY;
    /**
     * Filled by the first preview() call and kept from then on.
     */
    private @Nullable Display previewCache = null;
    /**
     * Pixel offset into the list; the wheel handler keeps it between 0 and the content height
     * minus the visible list height.
     */
    private int scroll = 0;

    public ChestListOverlay(String id, Component name, BooleanSupplier enabled, BooleanSupplier active,
                            int maxListHeight, int defaultX, int defaultY) {
        this.active = active;
        this.maxListHeight = maxListHeight;
        this.element = new Element(id, name, enabled, defaultX, defaultY);
        HudManager.register(element);
        // Fresh handlers are attached on each screen init; screens that are not container screens
        // get nothing.
        ScreenEvents.AFTER_INIT.register((minecraft, screen, w, h) -> {
            if (!(screen instanceof AbstractContainerScreen<?>)) return;
            ScreenOverlays.register(screen, this::onChestGuiRender);
            ScreenMouseEvents.allowMouseClick(screen).register((clickScreen, event) -> {
                // Returning true lets the click reach the screen, so other buttons and clicks
                // while hidden behave normally.
                if (event.button() != 0 || !shown()) return true;
                Row row = rowAt(event.x(), event.y());
                // Rows without a handler, and clicks outside the list window, fall through to the
                // chest.
                if (row == null || row.onClick() == null) return true;
                row.onClick().run();
                // Returning false stops the screen from also handling the click, such as the slot
                // underneath.
                return false;
            });
            ScreenMouseEvents.allowMouseScroll(screen).register((scrollScreen, mx, my, _, v) -> {
                // With no cap (maxListHeight 0) the list never scrolls, so the wheel is left to
                // the screen.
                if (!shown() || maxListHeight <= 0) return true;
                if (!HudManager.bounds(element, false).contains(mx, my)) return true;
                // Example: 10 rows at 17px is 170px; with a 100px cap the maximum scroll is 70.
                int max = Math.max(0, display.rows().size() * ROW_HEIGHT - listHeight(display));
                // signum makes each notch move 25px whatever its magnitude, and a positive v
                // lowers scroll. Example: scroll 60 with v = -1 gives 85, clamped to 70.
                scroll = Math.clamp(scroll - (int) Math.signum(v) * SCROLL_VELOCITY, 0, max);
                return false; // swallow so the chest doesn't scroll behind the overlay
            });
        });
    }

    /** Sets the live display for the current chest GUI and resets the list scroll. */
    public void setDisplay(Display display) {
        this.display = display;
        this.scroll = 0;
    }

    /** Sets a lazy placeholder for HUD edit mode, evaluated once on first use. */
    public void setPreview(Supplier<Display> preview) {
        this.preview = preview;
    }

    private Display preview() {
        // Evaluated lazily so that building the placeholder costs nothing until edit mode or
        // sizing needs it.
        if (previewCache == null) previewCache = preview.get();
        return previewCache;
    }

    public Display display() {
        return display;
    }

    private boolean shown() {
        // All three must hold: content exists, the caller's active check passes, and HudManager
        // does not report the element hidden.
        return !display.isEmpty() && active.getAsBoolean() && !HudManager.hiddenByPlayer(element);
    }

    private void onChestGuiRender(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        HanniMisc.safe("chest list overlay " + element.id, () -> {
            if (!shown()) return;
            HudManager.Bounds bounds = HudManager.bounds(element, false);
            graphics.pose().pushMatrix();
            graphics.pose().translate(bounds.x(), bounds.y());
            graphics.pose().scale(bounds.scale(), bounds.scale());
            // Mouse coordinates are mapped into the same unscaled space as the layout. Example:
            // bounds x 100 at scale 2 turns mouseX 140 into 20.
            Row hovered = render(graphics, display, (mouseX - bounds.x()) / bounds.scale(), (mouseY - bounds.y()) / bounds.scale());
            graphics.pose().popMatrix();
            // The tooltip is queued after popMatrix, in raw screen coordinates, so the HUD scale
            // does not apply to it.
            if (hovered != null && !hovered.tooltip().isEmpty()) {
                List<FormattedCharSequence> lines = new ArrayList<>();
                for (String line : hovered.tooltip()) lines.add(Component.literal(line).getVisualOrderText());
                graphics.setTooltipForNextFrame(Minecraft.getInstance().font, lines, DefaultTooltipPositioner.INSTANCE, mouseX, mouseY, true);
            }
        });
    }

    /** The row under the given screen coordinates, or null. */
    @Nullable
    private Row rowAt(double mouseX, double mouseY) {
        HudManager.Bounds bounds = HudManager.bounds(element, false);
        double rx = (mouseX - bounds.x()) / bounds.scale();
        double ry = (mouseY - bounds.y()) / bounds.scale();
        // Must match the pad used by render, or clicks would land on the wrong row.
        int pad = SkyMeUi.custom() ? PAD : 0;
        int listTop = pad + display.header().size() * LINE_HEIGHT;
        int listHeight = listHeight(display);
        // Only the list window is clickable; header, footer, padding and space beyond the content
        // width return null.
        if (rx < pad || rx >= pad + contentWidth(display) || ry < listTop || ry >= listTop + listHeight) return null;
        // Example: listTop 14, ry 40 and scroll 20 give (40 - 14 + 20) / 17 = 2, the third row.
        int i = (int) ((ry - listTop + scroll) / ROW_HEIGHT);
        return i >= 0 && i < display.rows().size() ? display.rows().get(i) : null;
    }

    private int listHeight(Display display) {
        int content = display.rows().size() * ROW_HEIGHT;
        // Example: a 100px cap with 3 rows (51px) gives 51; 8 rows (136px) gives 100.
        return maxListHeight > 0 ? Math.min(maxListHeight, content) : content;
    }

    /** Renders the three sections and returns the row under (relX, relY), or null. */
    @Nullable
    private Row render(GuiGraphicsExtractor graphics, Display display, double relX, double relY) {
        Font font = Minecraft.getInstance().font;
        boolean custom = SkyMeUi.custom();
        int pad = custom ? PAD : 0;
        int contentWidth = contentWidth(display);
        if (custom) {
            SkyMeUi.panel(graphics, 0, 0, width(display), height(display));
            // The inset fill leaves a 3px border of the panel visible.
            graphics.fill(3, 3, width(display) - 3, height(display) - 3, SkyMeUi.INSET);
        }
        int y = pad;
        // Header — fixed lines above the list, with a subtle accent rule under the first when custom.
        for (int i = 0; i < display.header().size(); i++) {
            graphics.text(font, display.header().get(i), pad, y, -1, true);
            y += LINE_HEIGHT;
            // Drawn just above the second line's top, under the first header line only.
            if (custom && i == 0) SkyMeUi.accentLine(graphics, pad, y - 2, contentWidth, -11153924);
        }
        // Scrollable list, clipped to the capped window height.
        Row hovered = null;
        int listHeight = listHeight(display);
        if (listHeight > 0) {
            // The scissor clips rows that are partly scrolled out of the capped window.
            graphics.enableScissor(pad, y, pad + contentWidth, y + listHeight);
            // The first row starts scroll pixels above the window top.
            int top = y - scroll;
            for (Row row : display.rows()) {
                // Rows entirely outside the window are skipped, but top still advances below so
                // later rows keep their positions.
                if (top + ROW_HEIGHT > y && top < y + listHeight) {
                    boolean hover = relX >= pad && relX < pad + contentWidth
                            && relY >= Math.max(top, y) && relY < Math.min(top + ROW_HEIGHT, y + listHeight);
                    if (hover) hovered = row;
                    if (custom && hover && row.onClick() != null) {
                        graphics.fill(pad, top, pad + contentWidth, top + ROW_HEIGHT - 1, SkyMeUi.withAlpha(-546632, 48));
                    }
                    int textX = pad;
                    if (row.icon() != null) {
                        graphics.item(row.icon(), pad, top);
                        textX += ICON_WIDTH;
                    }
                    // Centres the 9px font in the 16px above the 1px gap: (17 - 1 - 9) / 2 + 1 =
                    // 4.
                    graphics.text(font, row.text(), textX, top + (ROW_HEIGHT - 1 - 9) / 2 + 1, -1, true);
                }
                top += ROW_HEIGHT;
            }
            graphics.disableScissor();
            y += listHeight;
        }
        // Footer — fixed lines below the list.
        for (String line : display.footer()) {
            graphics.text(font, line, pad, y, -1, true);
            y += LINE_HEIGHT;
        }
        return hovered;
    }

    private static int contentWidth(Display display) {
        Font font = Minecraft.getInstance().font;
        // Starting at 1 keeps the width positive even when every section is empty.
        int width = 1;
        for (String line : display.header()) width = Math.max(width, font.width(line));
        for (Row row : display.rows()) width = Math.max(width, (row.icon() != null ? ICON_WIDTH : 0) + font.width(row.text()));
        for (String line : display.footer()) width = Math.max(width, font.width(line));
        return width;
    }

    private int width(Display display) {
        return contentWidth(display) + (SkyMeUi.custom() ? PAD * 2 : 0);
    }

    private int height(Display display) {
        // The floor of 1 keeps the HUD element from having zero height.
        return Math.max(1, display.header().size() * LINE_HEIGHT + listHeight(display) + display.footer().size() * LINE_HEIGHT + (SkyMeUi.custom() ? PAD * 2 : 0));
    }

    private final class Element extends HudElement {
        private final BooleanSupplier enabled;
        private final int defaultX;
        private final int defaultY;

        Element(String id, Component name, BooleanSupplier enabled, int defaultX, int defaultY) {
            super(id, name);
            this.enabled = enabled;
            this.defaultX = defaultX;
            this.defaultY = defaultY;
        }

        @Override
        public boolean isEnabled() {
            return enabled.getAsBoolean();
        }

        @Override
        public boolean shouldRender() {
            // Reported as false; live drawing over chests happens through onChestGuiRender.
            return false;
        }

        private Display shown(boolean preview) {
            // The preview is used in edit mode and also whenever no live display is set, so the
            // element still has a size to position with.
            return preview || ChestListOverlay.this.display.isEmpty() ? ChestListOverlay.this.preview() : ChestListOverlay.this.display;
        }

        @Override
        public int width(boolean preview) {
            return ChestListOverlay.this.width(shown(preview));
        }

        @Override
        public int height(boolean preview) {
            return ChestListOverlay.this.height(shown(preview));
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
            // Always draws the preview content; passing -1,-1 puts the mouse left of the content,
            // so no row is hovered or highlighted.
            ChestListOverlay.this.render(graphics, shown(true), -1, -1);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int scaledSize) {
            // A fixed position that ignores screen size and scale.
            return defaultX;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int scaledSize) {
            return defaultY;
        }
    }
}
