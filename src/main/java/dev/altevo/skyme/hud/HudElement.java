package dev.altevo.skyme.hud;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * One HUD element - the smallest unit the SkyMe HUD engine positions, scales, toggles and draws.
 */
public abstract class HudElement {

    /** Stable id. */
    public final String id;

    /** Human label shown in the editor - a translatable {@link Component}, resolved in the player's language. */
    public final Component name;

    // Per-draw cache, keyed by the current draw's id.
    private int cachedDraw = -1;
    /**
     * Together with cachedDraw this is the cache key. A preview draw and a live draw in the same
     * draw id do not share a value.
     */
    private boolean cachedPreview;
    /**
     * One slot per element. A second drawCached call in the same draw and preview returns the
     * first call's value, whatever supplier it passes.
     */
    private @Nullable Object cachedValue;

    protected HudElement(final String id, final Component name) {
        this.id = id;
        this.name = name;
    }

    // Each begin and end of a draw bumps the draw id, so a cached value never outlives the draw it was made in.
    private static int drawId;
    private static int drawDepth;

    static void beginDraw() {
        // Begin and end both bump the id, so with nested draws a value cached before an inner draw
        // is recomputed after it.
        drawId++;
        // Depth counts nesting. Caching stays on until the outermost draw ends.
        drawDepth++;
    }

    static void endDraw() {
        drawDepth--;
        drawId++;
    }

    /** Test hook: run {@code draw} with the per-draw caches active. */
    public static void drawForTesting(final Runnable draw) {
        beginDraw();
        try {
            draw.run();
        } finally {
            // Ends the draw in finally so a throwing draw cannot leave the depth raised and
            // caching switched on outside any draw.
            endDraw();
        }
    }

    /**
     * Cache something expensive during rendering. The renderer brackets each draw with {@link #beginDraw()} and
     * {@link #endDraw()}; the result is reused only within the draw in progress and for the same {@code preview}.
     * Outside a draw it is simply computed each call. A {@code null} result is never cached.
     */
    protected final <T> T drawCached(final boolean preview, final Supplier<T> compute) {
        if (drawDepth <= 0) {
            // Outside a draw nothing is read or stored, so each call pays for compute.
            return compute.get();
        }
        // A null cachedValue also means an empty slot, so a supplier that returns null runs on
        // every call.
        if (cachedDraw != drawId || cachedPreview != preview || cachedValue == null) {
            cachedValue = compute.get();
            cachedDraw = drawId;
            cachedPreview = preview;
        }
        // Unchecked cast. All calls on one element within a draw must expect the same type as the
        // stored value.
        return (T) cachedValue;
    }

    /** Whether to draw given the current world state. */
    public abstract boolean shouldRender();

    /** On-screen width in pixels at scale 1. */
    public abstract int width(boolean preview);

    /** On-screen height in pixels at scale 1. */
    public abstract int height(boolean preview);

    /** Draw this element */
    public abstract void render(GuiGraphicsExtractor g, boolean preview, float tickDelta);

    /** Default top-left x. */
    public abstract int defaultX(int screenW, int screenH, int width);

    /** Default top-left y - see {@link #defaultX}. */
    public abstract int defaultY(int screenW, int screenH, int height);

    /**
     * Nudge the default x/y so it does not overlap another HUD element. Returns {@code {x, y}}; the default leaves the
     * position unchanged.
     */
    public int[] adjustPosition(final int defaultX, final int defaultY, final int width, final int height, final int screenW, final int screenH) {
        // A fresh array on every call, so callers may write to it.
        return new int[]{defaultX, defaultY};
    }

    /** Default scale: 1. */
    public float defaultScale() {
        return 1f;
    }

    /**
     * The key this element is mapped by in the position file, used to load its default position/scale
     * ({@link HudDefaults}). Defaults to {@link #id}.
     */
    public String positionKey() {
        return this.id;
    }

    /**
     * Whether the element is enabled at all in the current config. Defaults to true.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Whether this display is placed here in place of another of the player's elements. Defaults to false.
     */
    public boolean placedHere() {
        return false;
    }

    /**
     * The feature's options screen, opened with {@code parent} as its back-navigation parent, or null when there isn't
     * one. Defaults to null.
     */
    public @Nullable Screen optionsScreen(final @Nullable Screen parent) {
        return null;
    }
}
