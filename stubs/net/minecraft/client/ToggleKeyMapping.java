// Stand-in for the game's toggle key mapping (game not available here): a key mapping that can stay down after a press when its toggle setting says so.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.BooleanSupplier;

public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;
    private final boolean shouldRestoreStateOnScreenClosed;

    public ToggleKeyMapping(String name, InputConstants.Type type, int keyCode, KeyMapping.Category category, BooleanSupplier needsToggle,
            boolean shouldRestoreStateOnScreenClosed) {
        super(name, type, keyCode, category);
        this.needsToggle = needsToggle;
        this.shouldRestoreStateOnScreenClosed = shouldRestoreStateOnScreenClosed;
    }

    @Override
    public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) {
            if (down) super.setDown(!isDown());
        } else {
            super.setDown(down);
        }
    }
}
