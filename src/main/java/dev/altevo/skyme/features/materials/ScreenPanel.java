package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/** One draggable overlay panel drawn on the chest screen. */
class ScreenPanel extends HudElement {
    enum Anchor { LEFT_TOP, LEFT_BOTTOM }

    /** Screen-space rect + hit targets of the last frame's draw. */
    record Placed(double x, double y, int width, int height, float scale, List<ListPanel.Hit> hits) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }
        double localX(double mx) { return (mx - x) / scale; }
        double localY(double my) { return (my - y) / scale; }
    }

    private final BooleanSupplier enabled;
    private final Anchor anchor;
    private final Supplier<ListPanel.Content> preview;
    private ListPanel.@Nullable Content content;
    private ListPanel.@Nullable Content previewCache;
    private @Nullable Placed placed;

    ScreenPanel(String key, Component name, BooleanSupplier enabled, Anchor anchor,
                Supplier<ListPanel.Content> preview) {
        super(key, name);
        this.enabled = enabled;
        this.anchor = anchor;
        this.preview = preview;
    }

    /** Sets the content to draw; null hides the panel. */
    void setContent(ListPanel.@Nullable Content content) {
        this.content = content;
        if (content == null) {
            // Clearing placed stops hitAt from reporting rows from the last drawn frame.
            this.placed = null;
        }
    }

    ListPanel.@Nullable Content content() {
        return content;
    }

    @Nullable Placed placed() {
        return placed;
    }

    /** The preview content, built once and cached. */
    private ListPanel.Content previewContent() {
        if (previewCache == null) {
            previewCache = preview.get();
        }
        return previewCache;
    }

    /** Live content only outside preview mode; otherwise (or with none set) the cached preview. */
    private ListPanel.Content shown(boolean preview) {
        return preview || content == null ? previewContent() : content;
    }

    @Override
    public boolean isEnabled() {
        return enabled.getAsBoolean();
    }

    @Override
    public boolean shouldRender() {
        return false; // drawn by extract() instead
    }

    @Override
    public int width(boolean preview) {
        return ListPanel.width(shown(preview));
    }

    @Override
    public int height(boolean preview) {
        return ListPanel.height(shown(preview));
    }

    @Override
    public void render(GuiGraphicsExtractor g, boolean preview, float partialTick) {
        // This always draws the cached preview, whatever the preview flag says, and passes -1, -1
        // as the mouse position.
        ListPanel.draw(g, shown(true), -1, -1, false);
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
        // This centers the panel in the gap left of a 176 px chest, since the gap center is
        // (screenWidth - 176) / 4. With a width of 480 that is 76 minus half the panel, and never
        // less than 2.
        return Math.max(2, (screenWidth - 176) / 4 - elementWidth / 2);
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
        int top = (screenHeight - 222) / 2;
        // This assumes a centered 222 px chest. LEFT_TOP aligns with its top and LEFT_BOTTOM with
        // its bottom, never closer than 4 px to the screen top.
        return anchor == Anchor.LEFT_TOP ? Math.max(4, top) : Math.max(4, top + 222 - elementHeight);
    }

    /**
     * Whether the user has dragged the panel — a drag overrides the
     * automatic layout beside the chest (and its stacking) entirely.
     */
    boolean moved() {
        SkyMeConfig.HudPosition position = HudManager.position(this);
        // A negative coordinate marks an undragged panel. Both coordinates must be set for it to
        // count as moved.
        return position.x >= 0 && position.y >= 0;
    }

    /**
     * Draws the panel at its dragged position, or when not moved, centered
     * left of the chest, scaled down to fit and stacked per {@link ScreenLayout};
     * records the placed rect and shows the tooltip of the hovered row.
     */
    void extract(GuiGraphicsExtractor g, ScreenLayout layout, int mouseX, int mouseY) {
        ListPanel.Content live = content;
        if (live == null || live.isEmpty() || !isEnabled() || HudManager.hiddenByPlayer(this)) {
            placed = null;
            return;
        }
        int width = ListPanel.width(live);
        int height = ListPanel.height(live);
        double forX;
        double forY;
        float scale;
        if (moved()) {
            HudManager.Bounds bounds = HudManager.bounds(this, false);
            forX = bounds.x();
            forY = bounds.y();
            scale = bounds.scale();
        } else {
            scale = Mth.clamp(HudManager.position(this).scale, 0.3f, 4.0f);
            // Shrink to fit left of the chest, unless that space is too narrow to use.
            int chestLeft = layout.chestLeft();
            // With chestLeft 152, width 200 and scale 1, the 146 px gap gives scale 0.73. Scale
            // never drops below 0.5, so very wide content may still overlap the chest.
            if (width * scale > chestLeft - 6 && chestLeft - 6 > 40) {
                scale = Math.max(0.5f, Math.min(scale, (chestLeft - 6f) / width));
            }
            int screenHeight = layout.screenHeight();
            // The 0.5 floor also applies here, so very tall content can still exceed the screen.
            if (height * scale > screenHeight - 8) {
                scale = Math.max(0.5f, Math.min(scale, (screenHeight - 8f) / height));
            }
            int scaledWidth = Mth.ceil(width * scale);
            int scaledHeight = Mth.ceil(height * scale);
            forX = Math.max(2, Math.round(layout.chestLeft() / 2.0 - scaledWidth / 2.0));
            // The y is rounded to whole pixels and clamped so the panel's bottom stays on screen.
            // The top is clamped last, so it wins when the panel is taller than the screen.
            int preferredY = anchor == Anchor.LEFT_TOP
                    ? Math.max(4, layout.chestTop())
                    : Math.max(4, layout.chestBottom() - scaledHeight);
            // Whole pixels, kept within the screen height.
            forY = Math.max(0, Math.min(Math.round(layout.freeY(forX, preferredY, scaledWidth, scaledHeight)),
                    layout.screenHeight() - scaledHeight));
        }
        // This is recomputed because the moved branch takes its scale from HudManager.
        int scaledWidth = Mth.ceil(width * scale);
        int scaledHeight = Mth.ceil(height * scale);
        // The rect is claimed before drawing, so panels extracted later in the same frame stack
        // around this one. Call order decides the stacking.
        layout.take(forX, forY, scaledWidth, scaledHeight);
        g.pose().pushMatrix();
        g.pose().translate((float) forX, (float) forY);
        g.pose().scale(scale, scale);
        // The mouse is mapped into panel-local units, undoing the translate and then the scale.
        List<ListPanel.Hit> hits = ListPanel.draw(g, live, (mouseX - forX) / scale, (mouseY - forY) / scale, true);
        g.pose().popMatrix();
        Placed current = new Placed(forX, forY, scaledWidth, scaledHeight, scale, hits);
        this.placed = current;
        // The tooltip is shown only while the mouse is inside the drawn rect.
        if (current.contains(mouseX, mouseY)) {
            ListPanel.Hit hit = ListPanel.hitAt(hits, current.localX(mouseX), current.localY(mouseY));
            if (hit != null) {
                ListPanel.tooltip(hit.tooltip(), mouseX, mouseY);
            }
        }
    }

    ListPanel.@Nullable Hit hitAt(double mouseX, double mouseY) {
        Placed current = placed;
        if (current == null || !current.contains(mouseX, mouseY)) {
            return null;
        }
        return ListPanel.hitAt(current.hits(), current.localX(mouseX), current.localY(mouseY));
    }

}
