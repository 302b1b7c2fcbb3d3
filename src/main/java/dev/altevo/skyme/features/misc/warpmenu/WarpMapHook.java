package dev.altevo.skyme.features.misc.warpmenu;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Glue between the fast travel menu and the map that replaces it. */
public final class WarpMapHook {

    /**
     * Compared with the plain title text, exactly and case-sensitively.
     */
    private static final String FAST_TRAVEL = "Fast Travel";
    /** The map while a {@code Fast Travel} screen is drawn; dropped otherwise. */
    private static @Nullable SkyMeWarpMap skymeWarpMap = null;

    private WarpMapHook() {
    }

    /**
     * Paints the island map over a {@code Fast Travel} screen. Returns whether it did; the map is
     * forgotten when it does not.
     */
    public static boolean drawScreenIslands(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                            float deltaTicks) {
        // Any failed check drops the map, so the next Fast Travel screen starts with a fresh one.
        if (Minecraft.getInstance().player == null || !SkyblockState.skyblockFeaturesActive()
                || !SkyMeWarpMap.wanted() || !isFastTravel(screen)) {
            skymeWarpMap = null;
            return false;
        }

        // Built on the first draw.
        if (skymeWarpMap == null) {
            skymeWarpMap = new SkyMeWarpMap();
        }

        // A drawing failure is logged, not thrown.
        try {
            skymeWarpMap.render(screen, graphics, mouseX, mouseY);
        } catch (Throwable e) {
            SkyMe.LOGGER.error("[SkyMe] SkyMe warp map failed to draw", e);
        }
        // True even when render threw.
        return true;
    }

    /**
     * Passes a click to the map, when it is active on the screen.
     *
     * @return whether the click was consumed
     */
    public static boolean mouseClicked(Screen screen, MouseButtonEvent event, boolean doubleClick) {
        // Only a map that already exists counts, so clicks before the first draw go to the screen.
        SkyMeWarpMap map = active(screen);
        if (map == null) {
            return false;
        }
        // Every click is taken while the map is active, whether or not it lands on an island;
        // doubleClick is not used.
        map.mouseClicked(event);
        return true;
    }

    /** Whether the map is active on the screen and owns the pointer. */
    public static boolean consumesMouse(Screen screen) {
        return active(screen) != null;
    }

    /** The map, if it exists and is active on the screen. */
    private static @Nullable SkyMeWarpMap active(Screen screen) {
        SkyMeWarpMap map = skymeWarpMap;
        // Same checks as drawScreenIslands, but nothing is built or dropped here.
        if (map == null || Minecraft.getInstance().player == null || !SkyblockState.skyblockFeaturesActive()
                || !SkyMeWarpMap.wanted()) {
            return null;
        }
        return isFastTravel(screen) ? map : null;
    }

    private static boolean isFastTravel(Screen screen) {
        Component title = screen.getTitle();
        return title != null && title.getString().equals(FAST_TRAVEL);
    }

    /** The current map, if any. */
    public static @Nullable SkyMeWarpMap skymeMap() {
        return skymeWarpMap;
    }

    /** Clears the map; for tests. */
    public static void resetForTesting() {
        skymeWarpMap = null;
    }
}
