/*
 * Holds one mutable static field, the current Jacob's contest crop, initially null.
 */
package dev.altevo.skyme.features.garden;

import org.jspecify.annotations.Nullable;

/** Current Jacob's contest crop. */
public final class CurrentJacobCrop {
    public static @Nullable String CURRENT_CROP_CONTEST = null;

    private CurrentJacobCrop() {
    }
}
