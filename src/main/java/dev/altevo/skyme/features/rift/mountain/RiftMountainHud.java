/*
 * Draws a HUD element of text lines, each optionally led by a small item icon, and registers
 * itself with HudManager on construction. Lines come from a live supplier, with a preview supplier
 * used while editing or when the live list is empty. width, height and render each take their
 * lines from current. The panel flag, combined with SkyMeUi.custom(), adds a background and
 * PADDING on every side, and the default position comes from skyHanniX and skyHanniY.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A screen HUD of text lines with optional item icons. When {@code panel} is set and SkyMe's own HUD background is
 * effective ({@link SkyMeUi#custom()}), the lines are drawn on a padded SkyMe panel.
 */
final class RiftMountainHud extends HudElement {

    private static final int LINE_HEIGHT = 10;
    /**
     * Space reserved before the text whenever a line's icon is non-null, even if that item is
     * empty.
     */
    private static final int ICON_WIDTH = 10;
    private static final int PADDING = 4;

    private final Supplier<List<CombatHud.Line>> lines;
    private final Supplier<List<CombatHud.Line>> preview;
    private final BooleanSupplier enabled;
    private final BooleanSupplier show;
    private final boolean panel;
    private final int skyHanniX;
    private final int skyHanniY;

    RiftMountainHud(String id, String titleKey, Supplier<List<CombatHud.Line>> lines, Supplier<List<CombatHud.Line>> preview,
                    BooleanSupplier enabled, BooleanSupplier show, boolean panel, int skyHanniX, int skyHanniY) {
        super(id, Component.translatable(titleKey));
        this.lines = lines;
        this.preview = preview;
        this.enabled = enabled;
        this.show = show;
        this.panel = panel;
        this.skyHanniX = skyHanniX;
        this.skyHanniY = skyHanniY;
        HudManager.register(this);
    }

    /**
     * While editing, the preview is shown unconditionally; otherwise an empty live list falls back
     * to the preview, so size queries still measure a sample layout.
     */
    private List<CombatHud.Line> current(boolean editing) {
        if (editing) return preview.get();
        List<CombatHud.Line> active = RiftMountain.safeLines(id, lines);
        return active.isEmpty() ? preview.get() : active;
    }

    private boolean usePanel() {
        return panel && SkyMeUi.custom();
    }

    @Override
    public boolean isEnabled() {
        return RiftMountain.safeCheck(id, enabled);
    }

    @Override
    public boolean shouldRender() {
        // An empty live list hides the element here, even though current would fall back to the
        // preview.
        return RiftMountain.safeCheck(id, show) && !RiftMountain.safeLines(id, lines).isEmpty();
    }

    @Override
    public int width(boolean editing) {
        Font font = Minecraft.getInstance().font;
        // Starts at 1, so an empty list yields a 1-pixel width rather than 0. Example: an icon
        // line with 40-pixel text measures 10 + 40 = 50, or 58 with the panel.
        int width = 1;
        for (CombatHud.Line line : current(editing)) {
            int lineWidth = (line.icon() != null ? ICON_WIDTH : 0) + font.width(line.text());
            width = Math.max(width, lineWidth);
        }
        return usePanel() ? width + PADDING * 2 : width;
    }

    @Override
    public int height(boolean editing) {
        int lineCount = current(editing).size();
        // Three lines give 30 pixels, or 38 with the panel; zero lines still give 1.
        int height = Math.max(1, lineCount * LINE_HEIGHT);
        return usePanel() ? height + PADDING * 2 : height;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean editing, float partialTick) {
        Font font = Minecraft.getInstance().font;
        List<CombatHud.Line> active = current(editing);
        int pad = 0;
        if (usePanel()) {
            // The panel covers the whole padded box from the element's origin, so content starts
            // PADDING pixels in on both axes.
            SkyMeUi.hudPanel(graphics, 0, 0, width(editing), height(editing));
            pad = PADDING;
        }
        int y = pad;
        for (CombatHud.Line line : active) {
            int x = pad;
            if (line.icon() != null) {
                // An empty item still reserves the icon column below, keeping its text aligned
                // with lines that do show an icon.
                if (!line.icon().isEmpty()) {
                    graphics.pose().pushMatrix();
                    graphics.pose().translate((float) x, (float) y);
                    // Shrinks the 16-pixel item sprite to 9 pixels so it fits inside the 10-pixel
                    // row and icon column.
                    float scale = 9.0F / 16.0F;
                    graphics.pose().scale(scale, scale);
                    graphics.item(line.icon(), 0, 0);
                    graphics.pose().popMatrix();
                }
                x += ICON_WIDTH;
            }
            graphics.text(font, line.text(), x, y + 1, 0xFFFFFFFF, true);
            y += LINE_HEIGHT;
        }
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int defaultSlot) {
        return calcAbs(skyHanniX, screenWidth);
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int defaultSlot) {
        return calcAbs(skyHanniY, screenHeight);
    }

    /** Negative positions count from the far screen edge; the result is clamped to the screen. */
    private static int calcAbs(int value, int screenSize) {
        // Example on an 800-pixel axis: -20 becomes 800 - 20 - 5 = 775, 900 is clamped to 795, and
        // -900 becomes -105 and then 0.
        int result = value;
        if (result < 0) result = screenSize + result - 5;
        if (result < 0) result = 0;
        if (result > screenSize - 5) result = screenSize - 5;
        return result;
    }
}
