// Stand-in for Fabric API's picture-in-picture renderer registry (library not available here): keeps the factories; nothing renders them here.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new ArrayList<>();

    private PictureInPictureRendererRegistry() {
    }

    /**
     * Only stores the factory, and nothing here ever calls it, unlike Fabric API, which builds the
     * game's picture-in-picture renderers from registered factories.
     */
    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    /** What a factory is given when the game builds its renderers. */
    public record Context() {
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }
}
