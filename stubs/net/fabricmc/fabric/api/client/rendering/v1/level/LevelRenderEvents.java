// Stand-in for Fabric API's level render events (library not available here): kept for a world renderer; nothing renders the world here.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(CollectSubmits.class, listeners -> context -> {
        for (CollectSubmits listener : listeners) listener.collectSubmits(context);
    });
    /** Any listener returning false keeps the game from drawing its own outline. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = EventFactory.createArrayBacked(BeforeBlockOutline.class,
            listeners -> (context, state) -> {
                boolean drawVanilla = true;
                for (BeforeBlockOutline listener : listeners) drawVanilla &= listener.beforeBlockOutline(context, state);
                return drawVanilla;
            });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(LevelRenderContext context, BlockOutlineRenderState state);
    }
}
