/*
 * Draws a list of Lines from a supplier as a HUD element, using the preview supplier in edit mode
 * or when the live list is empty. Width and height come from font widths and a fixed line step
 * scaled by textScale, plus unscaled padding when a panel is drawn. Every interactive instance is
 * added to a shared static list, and hooks registered once draw each one over the inventory
 * screen, show the hovered line's tooltip and send left clicks to the first instance whose line
 * has an action. The constructor registers with HudManager and may add to the shared list, so each
 * instance should be created only once.
 */
package dev.altevo.skyme.features.combat;

import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudLayouts;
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
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Combat HUD element with optional clickable lines. Interactive instances draw over the inventory screen and forward
 * clicks to the line at the cursor.
 */
public final class CombatHud extends HudElement {

    /**
     * Unscaled vertical step per line; heightOf, draw and click all use it, so their sizes and hit
     * tests stay aligned.
     */
    private static final int LINE_HEIGHT = 10;
    /**
     * Reserved whenever a line's icon is non-null, even an empty stack, so text starts at the same
     * x in both cases.
     */
    private static final int ICON_WIDTH = 10;
    private static final int PADDING = 4;
    /**
     * Sentinel default-X: centers the element horizontally.
     */
    public static final int CENTER = Integer.MIN_VALUE;
    /**
     * Shared by all instances and only appended to here; its order decides which instance gets a
     * click first.
     */
    private static final List<CombatHud> INTERACTIVE = new ArrayList<>();
    /**
     * Keeps the inventory hooks to a single registration, since one set of hooks walks INTERACTIVE
     * for all instances.
     */
    private static boolean screenHooksRegistered = false;

    /**
     * One display line: pure text plus optional icon, tooltip lines, and a click action.
     */
    public record Line(String text, @Nullable ItemStack icon, List<String> tooltip, java.lang.@Nullable Runnable onClick) {

        public static Line of(String text) {
            return new Line(text, null, List.of(), null);
        }

        public static Line clickable(String text, List<String> tooltip, java.lang.Runnable onClick) {
            return new Line(text, null, tooltip, onClick);
        }

        public static Line hover(String text, List<String> tooltip) {
            return new Line(text, null, tooltip, null);
        }
    }

    private final Supplier<List<Line>> lines;
    private final Supplier<List<Line>> preview;
    private final BooleanSupplier enabled;
    private final BooleanSupplier show;
    private final boolean interactive;
    private final boolean panel;
    private final float textScale;
    private final int defaultX;
    private final int defaultY;

    /**
     * @param textScale scale for the text (and icons); panel padding stays unscaled
     * @param defaultX  default left edge, or {@link #CENTER}/negative-from-right
     */
    public CombatHud(
            String id,
            String labelKey,
            Supplier<List<Line>> lines,
            Supplier<List<Line>> preview,
            BooleanSupplier enabled,
            BooleanSupplier show,
            boolean interactive,
            boolean panel,
            float textScale,
            int defaultX,
            int defaultY
    ) {
        super(id, Component.translatable(labelKey));
        this.lines = lines;
        this.preview = preview;
        this.enabled = enabled;
        this.show = show;
        this.interactive = interactive;
        this.panel = panel;
        this.textScale = textScale;
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        HudManager.register(this);
        if (interactive) {
            INTERACTIVE.add(this);
            registerScreenHooks();
        }
    }

    /**
     * In normal mode an empty live list falls back to the preview, so width and height still have
     * content to measure.
     */
    private List<Line> current(boolean editMode) {
        if (editMode) {
            return preview.get();
        }
        List<Line> list = lines.get();
        return list.isEmpty() ? preview.get() : list;
    }

    /**
     * The panel's padding applies only when both the flag and SkyMeUi.custom() are true; draw and
     * click read this same check to pick their inset.
     */
    private boolean usePanel() {
        return panel && SkyMeUi.custom();
    }

    @Override
    public boolean isEnabled() {
        return enabled.getAsBoolean();
    }

    @Override
    public boolean shouldRender() {
        // Interactive instances step aside here while the inventory is open so they are not drawn
        // twice.
        if (interactive && Minecraft.getInstance().gui.screen() instanceof InventoryScreen) {
            return false; // drawn inside the inventory screen instead
        }
        return show.getAsBoolean() && !lines.get().isEmpty();
    }

    @Override
    public int width(boolean editMode) {
        return widthOf(current(editMode));
    }

    @Override
    public int height(boolean editMode) {
        return heightOf(current(editMode));
    }

    private int widthOf(List<Line> list) {
        Font font = Minecraft.getInstance().font;
        // Starts at 1 so an empty list still has a positive width. Example: a 10 px icon plus 18
        // px of text gives 28; at scale 0.8 that rounds to 22, and a panel adds 8 for 30.
        int textWidth = 1;
        for (Line l : list) {
            textWidth = Math.max(textWidth, (l.icon() != null ? ICON_WIDTH : 0) + font.width(l.text()));
        }
        int w = Math.round(textWidth * textScale);
        return usePanel() ? w + 2 * PADDING : w;
    }

    private int heightOf(List<Line> list) {
        // Example: 3 lines at scale 0.8 give round(24.0) = 24, or 32 with a panel; an empty list
        // is clamped to 1.
        int textHeight = Math.max(1, Math.round(list.size() * LINE_HEIGHT * textScale));
        return usePanel() ? textHeight + 2 * PADDING : textHeight;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean editMode, float partialTicks) {
        // The mouse at -1,-1 maps below zero for a positive textScale, so no line is hovered and
        // the returned line is ignored.
        draw(graphics, current(editMode), -1, -1);
    }

    /**
     * Draws the lines (with a panel behind them when enabled). Returns the hovered line for tooltips; mouse
     * coordinates are in this element's local space.
     */
    private @Nullable Line draw(GuiGraphicsExtractor graphics, List<Line> list, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        int inset = 0;
        if (usePanel()) {
            // Drawn before the translate and scale, so the panel keeps unscaled padding around the
            // scaled text.
            SkyMeUi.hudPanel(graphics, 0, 0, widthOf(list), heightOf(list));
            inset = PADDING;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(inset, inset);
        graphics.pose().scale(textScale, textScale);
        // bring the mouse into the same inset and text-scaled space as the lines
        double mx = (mouseX - inset) / textScale;
        double my = (mouseY - inset) / textScale;
        Line hovered = null;
        int ly = 0;
        for (Line line : list) {
            int x = 0;
            if (line.icon() != null && !line.icon().isEmpty()) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(0, ly);
                // 16 px times 0.5625 is 9 px, which fits inside the 10 px line step.
                graphics.pose().scale(0.5625f, 0.5625f); // shrink the 16px item icon to fit the line
                graphics.item(line.icon(), 0, 0);
                graphics.pose().popMatrix();
                x = ICON_WIDTH;
            } else if (line.icon() != null) {
                x = ICON_WIDTH;
            }
            graphics.text(font, line.text(), x, ly + 1, -1, true);
            int hitWidth = x + font.width(line.text());
            // Lines occupy disjoint vertical bands, so at most one can match.
            if (mx >= 0 && mx < hitWidth && my >= ly && my < ly + LINE_HEIGHT) hovered = line;
            ly += LINE_HEIGHT;
        }
        graphics.pose().popMatrix();
        return hovered;
    }

    // ---- inventory-screen integration (interactive modules) ----

    private static void registerScreenHooks() {
        if (screenHooksRegistered) return;
        screenHooksRegistered = true;
        // Runs after each screen initializes; only inventory screens get the overlay and click
        // hook.
        ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) -> {
            if (!(screen instanceof InventoryScreen)) return;
            ScreenOverlays.register(screen, (inventory, graphics, mx, my, partialTick) ->
                    Combat.safe("combat display in inventory", () -> {
                        for (CombatHud hud : INTERACTIVE) hud.drawInInventory(graphics, mx, my);
                    }));
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
                // Returning true lets non-left clicks pass through untouched.
                if (event.button() != 0) return true;
                // A one-element array so the lambda passed to Combat.safe can record the result.
                boolean[] consumed = {false};
                Combat.safe("combat display click", () -> {
                    for (CombatHud hud : INTERACTIVE) {
                        if (hud.click(event.x(), event.y())) {
                            consumed[0] = true;
                            break;
                        }
                    }
                });
                // Returns false to stop the screen handling a click that a line's action consumed.
                return !consumed[0];
            });
        });
    }

    /**
     * Repeats the show and non-empty checks from shouldRender and adds the enabled and
     * layout-hidden checks, because drawInInventory and click are reached from the screen hooks,
     * not through shouldRender.
     */
    private boolean visibleInInventory() {
        return isEnabled() && !HudLayouts.hidden(this) && show.getAsBoolean() && !lines.get().isEmpty();
    }

    private void drawInInventory(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!visibleInInventory()) return;
        // The mouse is moved into element-local space by subtracting the origin and dividing by
        // the scale, matching the translate and scale applied just below.
        HudManager.Bounds bounds = HudManager.bounds(this, false);
        graphics.pose().pushMatrix();
        graphics.pose().translate(bounds.x(), bounds.y());
        graphics.pose().scale(bounds.scale(), bounds.scale());
        Line hovered = draw(graphics, lines.get(), (mouseX - bounds.x()) / bounds.scale(),
                (mouseY - bounds.y()) / bounds.scale());
        graphics.pose().popMatrix();
        // Set after popMatrix and with the raw screen mouse position, so the tooltip is not
        // affected by the element's transform.
        if (hovered != null && !hovered.tooltip().isEmpty()) {
            List<FormattedCharSequence> tooltip = new ArrayList<>();
            for (String s : hovered.tooltip()) tooltip.add(Component.literal(s).getVisualOrderText());
            graphics.setTooltipForNextFrame(tooltip, mouseX, mouseY);
        }
    }

    private boolean click(double mouseX, double mouseY) {
        if (!visibleInInventory()) return false;
        HudManager.Bounds bounds = HudManager.bounds(this, false);
        // Rejects clicks outside the element before any per-line math.
        if (!bounds.contains(mouseX, mouseY)) return false;
        double ex = (mouseX - bounds.x()) / bounds.scale();
        double ey = (mouseY - bounds.y()) / bounds.scale();
        int inset = usePanel() ? PADDING : 0;
        double sx = (ex - inset) / textScale;
        double sy = (ey - inset) / textScale;

        // hit-test with the same per-line step draw() uses
        List<Line> list = lines.get();
        int lineIndex = (int) Math.floor(sy / LINE_HEIGHT);
        if (sy < 0 || lineIndex < 0 || lineIndex >= list.size()) return false;
        Line line = list.get(lineIndex);

        // only a click on the line's text (and icon) with an action is consumed
        Font font = Minecraft.getInstance().font;
        // Uses the same icon reservation as draw, so the clickable span matches the drawn text.
        int hitWidth = (line.icon() != null ? ICON_WIDTH : 0) + font.width(line.text());
        // Returning false lets the click reach the next instance and then the screen.
        if (sx < 0 || sx >= hitWidth || line.onClick() == null) return false;
        line.onClick().run();
        return true;
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int width) {
        // Example: screen 320 and width 100 center at 110; a defaultX of -5 gives 320 - 100 - 5 =
        // 215, so the right edge sits 5 px from the screen edge.
        if (defaultX == CENTER) return (screenWidth - width) / 2;
        return defaultX >= 0 ? defaultX : screenWidth - width + defaultX;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int height) {
        return defaultY;
    }

    /**
     * Current lines from the {@link #lines} supplier, regardless of {@code shouldRender}.
     */
    public List<Line> linesForTesting() {
        return lines.get();
    }

    /**
     * Runs the action directly, with no visibility or bounds checks, and returns false for an
     * out-of-range index or a line without an action.
     */
    public boolean clickLineForTesting(int lineIndex) {
        List<Line> list = lines.get();
        if (lineIndex < 0 || lineIndex >= list.size() || list.get(lineIndex).onClick() == null) return false;
        list.get(lineIndex).onClick().run();
        return true;
    }
}
