package dev.altevo.skyme.features.items.enchants;

import java.awt.Color;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.util.Util;

/**
 * Rainbow text: one colour per character, the whole wave advancing over time.
 * <p>
 * The colouring is baked into the returned {@link Component} and recomputed by
 * {@link #refresh}. A chroma line's root is an empty literal whose style carries
 * the insertion {@code skyme:chroma:n}, where {@code n} is the character offset
 * the wave starts at.
 */
public final class Chroma {
    /** Hue shift between neighbouring characters. */
    static final float HUE_STEP = 0.06f;
    /** One full rainbow cycle. */
    static final long CYCLE_MS = 5000L;

    private static final float SATURATION = 0.75f;
    private static final float BRIGHTNESS = 0.9f;
    private static final String MARKER = "skyme:chroma:";
    /** Swapped for tests so the hue wave can be sampled deterministically. */
    private static LongSupplier clock = Util::getMillis;

    private Chroma() {
    }

    /**
     * Builds a chroma root carrying {@code style} plus the marker insertion with
     * {@code global} as offset, and one coloured child per character of {@code text}.
     */
    public static MutableComponent apply(String text, Style style, int global) {
        // The marker insertion is how refresh finds this root again. Storing the offset lets a
        // split line keep one continuous wave.
        MutableComponent line = Component.empty().withStyle(style.withInsertion(MARKER + global));
        long now = clock.getAsLong();
        for (int i = 0; i < text.length(); i++) {
            line.append(Component.literal(String.valueOf(text.charAt(i))).withColor(color(global + i, now)));
        }
        return line;
    }

    public static float hue(int index, long now) {
        // The clock part is in [0, 1) over one cycle. Example: index 10 at now 2500 gives 0.6 +
        // 0.5 = 1.1, which wraps to 0.1. floor also wraps negative sums into [0, 1).
        float h = index * HUE_STEP + (now % CYCLE_MS) / (float) CYCLE_MS;
        return h - (float) Math.floor(h);
    }

    public static int color(int index, long now) {
        // The mask drops the alpha byte HSBtoRGB sets, leaving plain 24-bit RGB.
        return Color.HSBtoRGB(hue(index, now), SATURATION, BRIGHTNESS) & 0xFFFFFF;
    }

    static boolean contains(Component line) {
        if (isRoot(line)) {
            return true;
        }
        for (Component sibling : line.getSiblings()) {
            if (contains(sibling)) {
                return true;
            }
        }
        return false;
    }

    public static Component refresh(Component component) {
        return refresh(component, clock.getAsLong());
    }

    /**
     * Recolour every chroma root under {@code component} against {@code now}. Parts
     * without a chroma root are reused as they are; the input is never modified.
     */
    private static Component refresh(Component component, long now) {
        if (isRoot(component)) {
            return rebuildRoot(component, now);
        }

        List<Component> siblings = component.getSiblings();
        MutableComponent rebuilt = null;
        for (int i = 0; i < siblings.size(); i++) {
            Component sibling = siblings.get(i);
            Component refreshed = contains(sibling) ? refresh(sibling, now) : sibling;
            // Copy-on-write: the parent is rebuilt only once a sibling actually changes. The
            // unchanged earlier siblings are copied in first, and an untouched tree is returned as
            // the same instance.
            if (refreshed != sibling && rebuilt == null) {
                rebuilt = MutableComponent.create(component.getContents()).setStyle(component.getStyle());
                for (int j = 0; j < i; j++) {
                    rebuilt.append(siblings.get(j));
                }
            }

            if (rebuilt != null) {
                rebuilt.append(refreshed);
            }
        }

        return rebuilt != null ? rebuilt : component;
    }

    /** Rebuild a root's wave against the current clock, continuing its stored global offset. */
    private static Component rebuildRoot(Component line, long now) {
        int global = parseOffset(line.getStyle().getInsertion());
        MutableComponent result = Component.empty().setStyle(line.getStyle());
        int local = 0;
        for (Component child : line.getSiblings()) {
            // A nested root keeps its own stored offset and does not advance this root's character
            // index.
            if (isRoot(child)) {
                result.append(rebuildRoot(child, now));
                continue;
            }

            // Each non-root child counts as one character, matching the one-child-per-character
            // layout apply builds.
            result.append(child.copy().withColor(color(global + local, now)));
            local++;
        }

        return result;
    }

    private static boolean isRoot(Component component) {
        String insertion = component.getStyle().getInsertion();
        // Only an empty plain-text literal carrying the marker is a root, so styled text that
        // merely shares the insertion is left alone.
        return insertion != null
                && insertion.startsWith(MARKER)
                && component.getContents() instanceof PlainTextContents plain
                && plain.text().isEmpty();
    }

    private static int parseOffset(String insertion) {
        try {
            return Integer.parseInt(insertion.substring(MARKER.length()));
        } catch (RuntimeException ignored) {
            // A missing or malformed offset restarts the wave at 0 instead of failing the tooltip.
            return 0;
        }
    }

    public static void setClockForTesting(LongSupplier source) {
        // Passing null restores the real game clock.
        clock = source != null ? source : Util::getMillis;
    }
}
