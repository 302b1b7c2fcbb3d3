// Stand-in for Fabric API's HUD element registry (library not available here): an ordered list of HUD layers; the launcher's render draws them bottom to top.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Map.Entry<Identifier, HudElement>> LAYERS = new ArrayList<>();

    static {
        // The game's own layers start as elements that draw nothing, so replaceElement hands a
        // replacer an empty element, whereas Fabric API passes the game's real drawing of that
        // layer.
        for (Identifier id : VanillaHudElements.ORDER) LAYERS.add(Map.entry(id, (graphics, deltaTracker) -> { }));
    }

    private HudElementRegistry() {
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        checkNew(id);
        LAYERS.add(Map.entry(id, element));
    }

    public static synchronized void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        checkNew(id);
        LAYERS.add(indexOf(before), Map.entry(id, element));
    }

    public static synchronized void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        checkNew(id);
        LAYERS.add(indexOf(after) + 1, Map.entry(id, element));
    }

    /** Swaps a registered layer for what {@code replacer} makes of it. */
    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int index = indexOf(id);
        LAYERS.set(index, Map.entry(id, replacer.apply(LAYERS.get(index).getValue())));
    }

    /** Draws every layer, bottom to top (the launcher's {@code render} with no screen open). */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<Map.Entry<Identifier, HudElement>> layers;
        synchronized (HudElementRegistry.class) {
            layers = List.copyOf(LAYERS);
        }
        for (Map.Entry<Identifier, HudElement> layer : layers) layer.getValue().extractRenderState(graphics, deltaTracker);
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).getKey().equals(id)) return i;
        }
        throw new IllegalArgumentException("No HUD element registered under " + id);
    }

    private static void checkNew(Identifier id) {
        for (Map.Entry<Identifier, HudElement> layer : LAYERS) {
            if (layer.getKey().equals(id)) throw new IllegalArgumentException("HUD element already registered under " + id);
        }
    }
}
