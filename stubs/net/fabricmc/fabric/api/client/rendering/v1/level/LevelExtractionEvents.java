// Stand-in for Fabric API's level extraction events (library not available here): kept for a world renderer; nothing renders the world here.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.phys.HitResult;

public final class LevelExtractionEvents {
    public static final Event<EndExtraction> END_EXTRACTION = EventFactory.createArrayBacked(EndExtraction.class, listeners -> context -> {
        for (EndExtraction listener : listeners) listener.endExtraction(context);
    });
    public static final Event<AfterBlockOutlineExtraction> AFTER_BLOCK_OUTLINE_EXTRACTION = EventFactory.createArrayBacked(
            AfterBlockOutlineExtraction.class, listeners -> (context, target) -> {
                for (AfterBlockOutlineExtraction listener : listeners) listener.afterBlockOutlineExtraction(context, target);
            });

    private LevelExtractionEvents() {
    }

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(LevelExtractionContext context);
    }

    @FunctionalInterface
    public interface AfterBlockOutlineExtraction {
        void afterBlockOutlineExtraction(LevelExtractionContext context, HitResult target);
    }
}
