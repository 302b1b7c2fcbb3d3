// Stand-in for the game's frame-time tracker (game not available here): the partial tick of the current frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);

    float getGameTimeDeltaTicks();

    float getRealtimeDeltaTicks();

    /** The client's tracker: no frames are drawn here, so every frame starts on a whole tick. */
    class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
            return 0.0F;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            // This is fixed at one tick per frame. The game measures it from the time elapsed
            // since the last frame.
            return 1.0F;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return 1.0F;
        }
    }
}
