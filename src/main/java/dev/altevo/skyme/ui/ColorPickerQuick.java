/*
 * Lays out, draws and handles clicks for a strip of quick colour controls beside a colour editor:
 * preset swatches, a row of recently used colours, and buttons for reset and, when the target has
 * alpha, transparency and opacity presets. layout fills the hit list and bounds that contains,
 * click, render and the testing helpers all read, so it must run first and again whenever the
 * panel moves or resizes. Clicks write through the Target, and remember stores a picked colour in
 * the shared config's recent list. Instances copy that list at construction and do not see later
 * changes to it.
 */
package dev.altevo.skyme.ui;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/** Quick colour selection beside a colour picker. */
public final class ColorPickerQuick {

    /**
     * Swatch edge in pixels; STEP adds a 2 pixel gap between swatches.
     */
    private static final int SWATCH = 9;
    private static final int STEP = SWATCH + 2;
    private static final int BUTTON_HEIGHT = 12;
    private static final int GAP = 2;
    /**
     * Upper bound kept by remember on the stored recent list.
     */
    public static final int MAX_RECENT = 8;
    /**
     * Opacity percentages for the alpha buttons, converted to 0-255 by alphaOf.
     */
    private static final int[] ALPHA_PRESETS = {25, 50, 75, 100};

    /** Duck-typed access to the host colour editor. */
    public interface Target {
        int argb();

        void set(int argb);

        int defaultArgb();

        void reset();

        /**
         * Whether the edited colour uses its alpha channel; this decides whether the transparency
         * and opacity buttons exist and how recents and presets keep alpha.
         */
        boolean alpha();
    }

    /**
     * rgb holds only the 24 colour bits; key selects the translation used for the tooltip name.
     */
    public record Preset(int rgb, String key) {
        public Component name() {
            return Component.translatable("skyme.colorPicker.preset." + key);
        }
    }

    public static final List<Preset> PRESETS = List.of(
            new Preset(0x000000, "black"),
            new Preset(0xFFFFFF, "white"),
            new Preset(0xAAAAAA, "grey"),
            new Preset(0x55CDFC, "sky"),
            new Preset(0xF7A8B8, "pink"),
            new Preset(0x55FF55, "uncommon"),
            new Preset(0x5555FF, "rare"),
            new Preset(0xAA00AA, "epic"),
            new Preset(0xFFAA00, "legendary"),
            new Preset(0xFF55FF, "mythic"),
            new Preset(0x55FFFF, "divine"),
            new Preset(0xFF5555, "special"));

    private enum Type {PRESET, RECENT, TRANSPARENT, ALPHA, RESET}

    /**
     * One clickable rectangle from layout; value is the preset or recent colour, or the alpha
     * percentage, and is 0 for the transparent and reset buttons.
     */
    private record Hit(Type type, int x, int y, int width, int height, int value, @Nullable Component label) {
    }

    private final Target target;
    private final List<Integer> recent;
    /**
     * Rebuilt on each layout in drawing order; hitAt returns the first entry that contains the
     * point.
     */
    private final List<Hit> hits = new ArrayList<>();
    private int x;
    private int y;
    private int width;
    private int height;
    private int recentLabelX;
    /**
     * -1 means no recent row was laid out, so render skips the label.
     */
    private int recentLabelY = -1;

    public ColorPickerQuick(final Target target) {
        this.target = target;
        // Copied so that remember calls during this picker's life do not reorder the swatches
        // under the mouse.
        this.recent = new ArrayList<>(recentColours());
    }

    public static List<Integer> recentColours() {
        final SkyMeConfig config = SkyMeConfigManager.get();
        // Falls back to an empty list when there is no config or no stored list.
        return config != null && config.general.recentColours != null
                ? config.general.recentColours
                : List.of();
    }

    /**
     * Moves argb to the front, dropping an equal earlier entry, so duplicates never appear; the
     * oldest entries past MAX_RECENT are cut and the config is saved. Without a config nothing
     * happens.
     */
    public static void remember(final int argb) {
        final SkyMeConfig config = SkyMeConfigManager.get();
        if (config == null) {
            return;
        }
        final List<Integer> recents = config.general.recentColours;
        recents.removeIf(colour -> colour == argb);
        recents.addFirst(argb);
        while (recents.size() > MAX_RECENT) {
            recents.removeLast();
        }
        SkyMeConfigManager.save();
    }

    /**
     * Places rows top to bottom: presets, recents, a 1 pixel spacer, then either the
     * transparent/reset row plus the alpha row, or one full-width reset button. Returns the total
     * height.
     */
    public int layout(final int left, final int top, final int panelWidth) {
        final Font font = Minecraft.getInstance().font;
        this.x = left;
        this.y = top;
        this.width = panelWidth;
        this.hits.clear();

        // n swatches need n*STEP-GAP pixels, so adding GAP back fits the last swatch without a
        // trailing gap; for a width of 100, (100+2)/11 = 9 columns, and the 12 presets wrap onto a
        // second row of 3.
        final int columns = Math.max(1, (panelWidth + GAP) / STEP);
        int rowY = top;
        for (int index = 0; index < PRESETS.size(); index++) {
            if (index > 0 && index % columns == 0) {
                rowY += STEP;
            }
            this.hits.add(new Hit(Type.PRESET, left + index % columns * STEP, rowY, SWATCH, SWATCH,
                    PRESETS.get(index).rgb(), PRESETS.get(index).name()));
        }
        rowY += STEP;

        this.recentLabelY = -1;
        if (!this.recent.isEmpty()) {
            final int labelWidth = font.width(Component.translatable("skyme.colorPicker.recent")) + 4;
            // Slots left after the label; when none fit, the whole recent row, label included, is
            // omitted and takes no height.
            final int slots = Math.max(0, (panelWidth - labelWidth + GAP) / STEP);
            if (slots > 0) {
                this.recentLabelX = left;
                this.recentLabelY = rowY + 1;
                for (int slot = 0; slot < Math.min(slots, this.recent.size()); slot++) {
                    this.hits.add(new Hit(Type.RECENT, left + labelWidth + slot * STEP, rowY, SWATCH, SWATCH,
                            this.recent.get(slot), null));
                }
                rowY += STEP;
            }
        }
        rowY += 1;

        if (this.target.alpha()) {
            final MutableComponent reset = Component.translatable("skyme.colorPicker.reset");
            final int resetWidth = font.width(reset) + 8;
            MutableComponent transparent = Component.translatable("skyme.colorPicker.transparent");
            // Switches to the short label when the full one plus 8 pixels of padding would not fit
            // beside the reset button.
            if (font.width(transparent) + 8 > panelWidth - GAP - resetWidth) {
                transparent = Component.translatable("skyme.colorPicker.transparent.short");
            }
            // The transparent button takes at least half the row and grows to fit its label, but
            // never so far that reset is narrower than its own label.
            final int leftWidth = Math.max((panelWidth - GAP) / 2,
                    Math.min(font.width(transparent) + 8, panelWidth - GAP - resetWidth));
            this.hits.add(new Hit(Type.TRANSPARENT, left, rowY, leftWidth, BUTTON_HEIGHT, 0, transparent));
            this.hits.add(new Hit(Type.RESET, left + leftWidth + GAP, rowY, panelWidth - leftWidth - GAP,
                    BUTTON_HEIGHT, 0, reset));
            rowY += BUTTON_HEIGHT + GAP;

            // Three gaps separate four buttons; the last button takes the rounding remainder so
            // the row ends flush. For a width of 100: 23 each at offsets 0, 25 and 50, and the
            // last is 100-75 = 25 wide.
            final int buttonWidth = (panelWidth - 3 * GAP) / ALPHA_PRESETS.length;
            for (int index = 0; index < ALPHA_PRESETS.length; index++) {
                final int buttonLeft = left + index * (buttonWidth + GAP);
                final int currentWidth = index == ALPHA_PRESETS.length - 1
                        ? left + panelWidth - buttonLeft : buttonWidth;
                this.hits.add(new Hit(Type.ALPHA, buttonLeft, rowY, currentWidth, BUTTON_HEIGHT,
                        ALPHA_PRESETS[index],
                        Component.translatable("skyme.colorPicker.alpha", ALPHA_PRESETS[index])));
            }
        } else {
            this.hits.add(new Hit(Type.RESET, left, rowY, panelWidth, BUTTON_HEIGHT, 0,
                    Component.translatable("skyme.colorPicker.reset")));
        }
        rowY += BUTTON_HEIGHT;
        this.height = rowY - top;
        return this.height;
    }

    /**
     * Uses the bounds from the last layout; before any layout they are all zero, so nothing is
     * inside.
     */
    public boolean contains(final double mouseX, final double mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width
                && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /**
     * Rounds to the nearest 0-255 value: 25 gives 64, 50 gives 128, 75 gives 191, 100 gives 255.
     */
    private static int alphaOf(final int percent) {
        return Math.round(percent * 255 / 100F);
    }

    /**
     * Returns true only when the point hits a control, after applying that control's change to the
     * target.
     */
    public boolean click(final double mouseX, final double mouseY) {
        final Hit hit = hitAt(mouseX, mouseY);
        if (hit == null) {
            return false;
        }
        final int argb = this.target.argb();
        final int alpha = argb >>> 24;
        switch (hit.type()) {
            // A preset keeps the current opacity, but a fully transparent colour or a target
            // without alpha becomes opaque, so picking a preset after Transparent shows the
            // colour.
            case PRESET -> this.target.set((this.target.alpha() && alpha != 0 ? alpha : 0xFF) << 24 | hit.value());
            // Recents are stored as full ARGB; for targets without alpha the stored alpha is
            // replaced with opaque.
            case RECENT -> this.target.set(this.target.alpha() ? hit.value() : 0xFF000000 | hit.value());
            case TRANSPARENT -> this.target.set(argb & 0x00FFFFFF);
            case ALPHA -> this.target.set(alphaOf(hit.value()) << 24 | argb & 0x00FFFFFF);
            case RESET -> this.target.reset();
        }
        return true;
    }

    private @Nullable Hit hitAt(final double mouseX, final double mouseY) {
        for (final Hit hit : this.hits) {
            if (mouseX >= hit.x() && mouseX < hit.x() + hit.width()
                    && mouseY >= hit.y() && mouseY < hit.y() + hit.height()) {
                return hit;
            }
        }
        return null;
    }

    /**
     * Draws everything inside SkyMeUi.drawDark, then queues the hovered control's tooltip outside
     * it.
     */
    public void render(final GuiGraphicsExtractor extractor, final int mouseX, final int mouseY) {
        final Font font = Minecraft.getInstance().font;
        final int argb = this.target.argb();
        final int alpha = argb >>> 24;
        final Hit hovered = hitAt(mouseX, mouseY);
        SkyMeUi.drawDark(() -> {
            extractor.fill(this.x, this.y - 3, this.x + this.width, this.y - 2, 0x40000000);
            if (this.recentLabelY >= 0) {
                extractor.text(font, Component.translatable("skyme.colorPicker.recent"),
                        this.recentLabelX, this.recentLabelY, 0xFF404040, false);
            }
            for (final Hit hit : this.hits) {
                final boolean over = hit == hovered;
                switch (hit.type()) {
                    case PRESET, RECENT -> {
                        final int colour = hit.type() == Type.PRESET ? 0xFF000000 | hit.value() : hit.value();
                        final boolean current = hit.type() == Type.PRESET
                                ? (argb & 0x00FFFFFF) == hit.value() : argb == hit.value();
                        swatch(extractor, hit.x(), hit.y(), colour, over, current);
                    }
                    default -> {
                        // Only the button that matches the current alpha gets the accent underline
                        // and label; reset is never marked active.
                        final boolean active = switch (hit.type()) {
                            case TRANSPARENT -> alpha == 0;
                            case ALPHA -> alpha == alphaOf(hit.value());
                            default -> false;
                        };
                        SkyMeUi.control(extractor, hit.x(), hit.y(), hit.width(), hit.height(), over, true);
                        if (active) {
                            extractor.fill(hit.x() + 1, hit.y() + hit.height() - 2,
                                    hit.x() + hit.width() - 1, hit.y() + hit.height() - 1, SkyMeUi.ACCENT);
                        }
                        final Component label = hit.label();
                        if (label != null) {
                            final int color = active ? SkyMeUi.ACCENT
                                    : over ? SkyMeUi.TEXT_ON_DARK : SkyMeUi.TEXT;
                            extractor.text(font, label, hit.x() + (hit.width() - font.width(label)) / 2,
                                    hit.y() + 2, color, false);
                        }
                    }
                }
            }
        });
        if (hovered != null) {
            extractor.setTooltipForNextFrame(font, tooltip(hovered), mouseX, mouseY);
        }
    }

    /**
     * Border colour gives hover priority over current, then black; the 7x7 interior is filled last
     * with colour.
     */
    private static void swatch(final GuiGraphicsExtractor extractor, final int left, final int top,
                               final int colour, final boolean hovered, final boolean current) {
        extractor.fill(left, top, left + SWATCH, top + SWATCH,
                hovered ? 0xFFFFFFFF : current ? SkyMeUi.ACCENT : 0xFF000000);
        // For translucent colours a checkerboard of 2x2 cells, white (-1) and light grey, is drawn
        // first so the colour fill shows transparency over it.
        if (colour >>> 24 < 0xFF) {
            for (int row = 0; row < SWATCH - 2; row++) {
                for (int col = 0; col < SWATCH - 2; col++) {
                    extractor.fill(left + 1 + col, top + 1 + row, left + 2 + col, top + 2 + row,
                            (col / 2 + row / 2) % 2 == 0 ? -1 : 0xFFBBBBBB);
                }
            }
        }
        extractor.fill(left + 1, top + 1, left + SWATCH - 1, top + SWATCH - 1, colour);
    }

    private Component tooltip(final Hit hit) {
        return switch (hit.type()) {
            case PRESET -> Component.translatable("skyme.colorPicker.swatch", hit.label(),
                    hex(hit.value(), false));
            case RECENT -> Component.translatable("skyme.colorPicker.swatch.recent",
                    hex(hit.value(), this.target.alpha()));
            case TRANSPARENT -> Component.translatable("skyme.colorPicker.transparent.tooltip");
            case ALPHA -> Component.translatable("skyme.colorPicker.alpha.tooltip", hit.value());
            case RESET -> Component.translatable("skyme.colorPicker.reset.tooltip",
                    hex(this.target.defaultArgb(), this.target.alpha()));
        };
    }

    /**
     * Always six RGB digits; with alpha, the two alpha digits are appended after them, giving
     * RRGGBBAA.
     */
    private static String hex(final int argb, final boolean alpha) {
        final String rgb = String.format(Locale.ROOT, "%06X", argb & 0x00FFFFFF);
        return alpha ? rgb + String.format(Locale.ROOT, "%02X", argb >>> 24) : rgb;
    }

    /**
     * Keys are a preset key, "recent" plus its index, "transparent", an alpha percentage such as
     * "50", or "reset"; clicks one pixel inside the first match and returns false when none
     * matches.
     */
    public boolean clickForTesting(final String key) {
        for (final Hit hit : this.hits) {
            final boolean found = switch (hit.type()) {
                case PRESET -> PRESETS.stream().anyMatch(preset -> preset.rgb() == hit.value()
                        && preset.key().equals(key));
                case RECENT -> key.equals("recent" + recentIndex(hit));
                case TRANSPARENT -> key.equals("transparent");
                case ALPHA -> key.equals(String.valueOf(hit.value()));
                case RESET -> key.equals("reset");
            };
            if (found) {
                return click(hit.x() + 1, hit.y() + 1);
            }
        }
        return false;
    }

    /**
     * Same key matching as clickForTesting, returning the matching control's centre point, or
     * null.
     */
    public int @Nullable [] centerForTesting(final String key) {
        for (final Hit hit : this.hits) {
            final boolean found = switch (hit.type()) {
                case PRESET -> PRESETS.stream().anyMatch(preset -> preset.rgb() == hit.value()
                        && preset.key().equals(key));
                case RECENT -> key.equals("recent" + recentIndex(hit));
                case TRANSPARENT -> key.equals("transparent");
                case ALPHA -> key.equals(String.valueOf(hit.value()));
                case RESET -> key.equals("reset");
            };
            if (found) {
                return new int[]{hit.x() + hit.width() / 2, hit.y() + hit.height() / 2};
            }
        }
        return null;
    }

    /**
     * Counts recent hits listed before target, giving its slot index; -1 when target is not in the
     * list.
     */
    private int recentIndex(final Hit target) {
        int index = 0;
        for (final Hit hit : this.hits) {
            if (hit == target) {
                return index;
            }
            if (hit.type() == Type.RECENT) {
                index++;
            }
        }
        return -1;
    }

    public int[] boundsForTesting() {
        return new int[]{this.x, this.y, this.width, this.height};
    }
}
