package dev.altevo.skyme.features.slayer.skyhanni;

/**
 * Per-entity alpha value accessor.
 */
public interface EntityAlphaState {

    /**
     * Returns the alpha last stored for this entity with skyme$setAlpha.
     */
    int skyme$getAlpha();

    void skyme$setAlpha(int alpha);
}
