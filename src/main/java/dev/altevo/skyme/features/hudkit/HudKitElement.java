package dev.altevo.skyme.features.hudkit;

import dev.altevo.skyme.config.RiskMarker;
import dev.altevo.skyme.hud.HudElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * A HUD Kit element: a {@link HudElement} that draws only its body and lets {@link HudKitRender}
 * supply the backplate and style, so every hudkit element reskins together. Subclasses build a
 * {@link Body} that can be measured once and then drawn at any alignment.
 */
public abstract class HudKitElement extends HudElement {

    /** Which side of the screen an element hugs, for its default slot. */
    public enum Anchor {LEFT, SECOND, TOP_RIGHT, TOP_CENTER, BOTTOM_RIGHT, RIGHT_OF_HOTBAR, LEFT_OF_HOTBAR}

    /** A laid-out body that draws itself at any origin. */
    public interface Body {
        int width();

        int height();

        void draw(GuiGraphicsExtractor g, HudKitStyle style, int x, int y, int availableWidth);
    }

    /** One text line: {@code label}, then {@code value} (optionally in {@code color}). */
    public record Line(String label, String value, @Nullable Integer color) {
        public Line(String label, String value) {
            this(label, value, null);
        }
    }

    public final String key;
    private final Anchor anchor;
    private final int slot;

    protected HudKitElement(String key, String id, Anchor anchor, int slot) {
        // The element id gets a "hudkit_" prefix, while key names both the translation entry and
        // the config field looked up by HudKitOptions.
        super("hudkit_" + id, RiskMarker.name("skyme.config.hudKit." + key));
        this.key = key;
        this.anchor = anchor;
        this.slot = slot;
    }

    /** The element's own config. */
    public abstract HudKitConfig.Element config();

    /** The effective style: the element's custom override when enabled, else the global style. */
    public HudKitStyle style() {
        HudKitConfig.Element e = config();
        // A missing override counts the same as one set to use global, so a null style never
        // reaches the renderer.
        return e.style == null || e.style.useGlobal ? HudKit.config().globalStyle : e.style;
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public boolean shouldRender() {
        // The enabled toggle is checked through isEnabled(); this adds the global HudKit switch
        // and the subclass's own emptiness check.
        return HudKit.active() && visible();
    }

    /** Whether there is anything to show. The parent already gates on the toggle. */
    protected boolean visible() {
        return true;
    }

    /**
     * Builds the body. In {@code preview} mode provide sample content instead of live data, so the
     * element can be placed with no game loaded.
     */
    protected abstract Body body(boolean preview);

    /**
     * Whether this element draws its own boxes inside the body (the keystrokes' key caps),
     * instead of the framework drawing one box around the whole element. Own-box elements
     * report a zero inset and skip the outer box.
     */
    protected boolean ownBoxes() {
        return false;
    }

    /** Measuring and drawing both need the body, so it comes from the parent's draw cache. */
    private Body cachedBody(boolean preview) {
        // Width, height and render each ask for the body, so building it here through the cache
        // keeps all three working from the same layout.
        return drawCached(preview, () -> body(preview));
    }

    /** Inset between the outer box and the body, so the body clears the backplate. */
    private int inset() {
        return ownBoxes() ? 0 : HudKitRender.inset(style());
    }

    @Override
    public int width(boolean preview) {
        int bodyWidth = cachedBody(preview).width();
        // minWidth reserves a floor by padding the drawn width.
        if (!ownBoxes()) bodyWidth = Math.max(bodyWidth, Math.clamp(style().minWidth, 0, 400));
        // Never zero-sized: an empty own-box body still reports 1 by 1.
        return Math.max(1, bodyWidth + 2 * inset());
    }

    @Override
    public int height(boolean preview) {
        return Math.max(1, cachedBody(preview).height() + 2 * inset());
    }

    @Override
    public void render(GuiGraphicsExtractor g, boolean preview, float tickDelta) {
        HudKitStyle style = style();
        Body body = cachedBody(preview);
        // The box is drawn at the measured size, including the minWidth padding, so the body below
        // may be narrower than the plate.
        int w = width(preview);
        int h = height(preview);
        if (!ownBoxes()) HudKitRender.box(g, style, 0, 0, w, h); // own-box bodies draw their own boxes
        int inset = inset();
        // The body gets the space inside both insets, so its own alignment is worked out relative
        // to the plate.
        body.draw(g, style, inset, inset, w - 2 * inset);
    }

    @Override
    public @Nullable Screen optionsScreen(@Nullable Screen parent) {
        return HudKitOptions.elementScreen(this, parent, true);
    }

    @Override
    public int defaultX(int sw, int sh, int w) {
        return switch (anchor) {
            case LEFT -> 2;
            case SECOND -> 150;
            case TOP_RIGHT, BOTTOM_RIGHT -> sw - w - 2;
            case TOP_CENTER -> (sw - w) / 2; // centred along the top
            // 91 is half of the 182px hotbar, plus a 4px gap.
            case RIGHT_OF_HOTBAR -> sw / 2 + 91 + 4; // just right of the 182px hotbar
            case LEFT_OF_HOTBAR -> sw / 2 - 91 - 4 - w; // just left of the hotbar (off the left edge if too wide)
        };
    }

    @Override
    public int defaultY(int sw, int sh, int h) {
        return switch (anchor) {
            // Bottom anchors stack upward by slot, and top anchors stack downward by slot.
            case BOTTOM_RIGHT, RIGHT_OF_HOTBAR, LEFT_OF_HOTBAR -> sh - h - 2 - slot;
            default -> 2 + slot; // LEFT / SECOND, TOP_RIGHT / TOP_CENTER
        };
    }

    /** Lays out a stack of text lines, each aligned within the available width. */
    public static Body text(HudKitStyle style, List<Line> lines) {
        List<List<HudKitRender.Segment>> rows = new ArrayList<>(lines.size());
        int width = 0;
        for (Line line : lines) {
            List<HudKitRender.Segment> row = HudKitRender.line(style, line.label, line.value, line.color);
            rows.add(row);
            width = Math.max(width, HudKitRender.width(style, row));
        }
        int bodyWidth = width;
        return new Body() {
            @Override
            public int width() {
                return bodyWidth;
            }

            @Override
            public int height() {
                // Each line sits 10px below the previous one, and the last one has no trailing
                // gap, so 3 lines are 29px tall. No lines gives 0.
                return rows.isEmpty() ? 0 : rows.size() * 10 - 1;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, HudKitStyle s, int x, int y, int availableWidth) {
                for (int i = 0; i < rows.size(); i++) {
                    List<HudKitRender.Segment> row = rows.get(i);
                    // Each row is aligned on its own within the available width, using the style
                    // passed at draw time.
                    int dx = HudKitRender.align(s, availableWidth, HudKitRender.width(s, row));
                    HudKitRender.draw(g, s, row, x + dx, y + i * 10);
                }
            }
        };
    }

    /** The common shape — an auto-sizing stack of {@code Label: value} lines used by most elements. */
    public abstract static class Text extends HudKitElement {
        protected Text(String key, String id, Anchor anchor, int slot) {
            super(key, id, anchor, slot);
        }

        /** The lines to show; an empty list hides the element. */
        protected abstract List<Line> lines(boolean preview);

        @Override
        protected Body body(boolean preview) {
            return text(style(), lines(preview));
        }

        @Override
        protected boolean visible() {
            // This always reads live data, so an element with no live lines stays hidden even
            // though its preview has sample content.
            return !lines(false).isEmpty();
        }

        /** The rendered line text (no codes), for unit tests. */
        public List<String> textForTesting(boolean preview) {
            List<String> out = new ArrayList<>();
            for (Line line : lines(preview)) {
                StringBuilder sb = new StringBuilder();
                // This joins the plain segment texts in the same way the line is built for
                // drawing.
                for (HudKitRender.Segment s : HudKitRender.line(style(), line.label, line.value, line.color))
                    sb.append(s.text());
                out.add(sb.toString());
            }
            return out;
        }
    }
}
