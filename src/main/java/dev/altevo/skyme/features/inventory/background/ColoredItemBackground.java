package dev.altevo.skyme.features.inventory.background;

import dev.altevo.skyme.features.inventory.InventoryFeatures;

import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.world.item.ItemStack;

/**
 * Abstract base class for rendering colored backgrounds behind items in the Skyblock UI.
 * Subclasses define logic to determine a color key based on an ItemStack,
 * and how to render a background behind the item.
 *
 * @param <T> The type of color key used for caching and determining the background color/style.
 */
public abstract class ColoredItemBackground<T> {

    /**
     * Cache that subclasses may use to store computed color keys by an int key.
     */
    private final Int2ReferenceOpenHashMap<T> cache = new Int2ReferenceOpenHashMap<>();

    /**
     * Supplier for the texture sprite used for the background.
     * Looks up the sprite configured in the item background style on each call.
     */
    private final Supplier<TextureAtlasSprite> sprite = () -> Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI)
            .getSprite(InventoryFeatures.config().itemBackgrounds.style.tex);

    /**
     * Protected so that only subclasses can create instances.
     */
    protected ColoredItemBackground() {
    }

    /**
     * Determines the color key for a given item to be rendered.
     * Subclasses must implement this to define which color key is used for each item.
     *
     * @param stack The item stack to decide the color key for.
     * @param cache The cache map for previously computed color keys.
     * @return The color key of type {@code T}, or {@code null} if no background should be drawn.
     */
    protected abstract T getColorKey(ItemStack stack, Int2ReferenceOpenHashMap<T> cache);

    /**
     * Renders the background for the given item at the screen position.
     * Subclasses should override this to draw custom backgrounds.
     *
     * @param graphics The graphics handler for drawing.
     * @param x        The X coordinate on screen.
     * @param y        The Y coordinate on screen.
     * @param color    The precomputed color key.
     */
    protected abstract void extract(GuiGraphicsExtractor graphics, int x, int y, T color);

    /**
     * ItemBackgroundManager calls this with the screen's title text before each screen is
     * initialised. The default does nothing; override it to reset per-screen state.
     */
    protected void onScreenChange(String title, Screen screen) {
    }

    /**
     * Indicates whether this background is enabled.
     * Subclasses may override to enable or disable their behavior.
     *
     * @return {@code true} by default; override to disable.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Attempts to draw the background for an item.
     * Nothing is drawn if no color key is determined for the stack.
     *
     * @param stack    The item stack to evaluate.
     * @param graphics The graphics handler for drawing.
     * @param x        The X coordinate on screen.
     * @param y        The Y coordinate on screen.
     */
    public final void tryExtract(ItemStack stack, GuiGraphicsExtractor graphics, int x, int y) {
        // The same cache instance is passed on every call, so entries persist across frames until
        // clearCache runs.
        T color = getColorKey(stack, cache); // Compute or retrieve color key
        // A null key means no background, so extract never receives null.
        if (color != null) {
            extract(graphics, x, y, color); // Draw the background
        }
    }

    /**
     * Clears the color key cache.
     */
    protected final void clearCache() {
        // ItemBackgroundManager calls this every CLEAR_INTERVAL client ticks, so cached keys never
        // outlive that window.
        this.cache.clear();
    }

    /**
     * The sprite is looked up on every call, so a change to the configured style applies on the
     * next draw. It throws if the GUI atlas is not available.
     */
    protected final TextureAtlasSprite getSprite() {
        return sprite.get();
    }
}
