package dev.altevo.skyme.features.materials;

import dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.jspecify.annotations.Nullable;

/**
 * Per-screen exclusion zones and chest bounds, shared across all
 * {@link ScreenPanel}s for one rendered frame so panels avoid the chest
 * and each other.
 */
final class ScreenLayout {
    private final int screenWidth;
    private final int screenHeight;
    private final int chestLeft;
    private final int chestTop;
    private final int chestRight;
    private final int chestBottom;
    /**
     * Each entry is {left, top, right, bottom} in screen pixels. Doubles match the panel positions
     * passed in.
     */
    private final List<double[]> taken = new ArrayList<>(); // left, top, right, bottom

    ScreenLayout(Screen screen) {
        this.screenWidth = screen.width;
        this.screenHeight = screen.height;
        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            InvContainerScreenAccessor accessor = (InvContainerScreenAccessor) containerScreen;
            this.chestLeft = accessor.skyme$inventory$getX();
            this.chestTop = accessor.skyme$inventory$getY();
            this.chestRight = chestLeft + accessor.skyme$inventory$getImageWidth();
            // This assumes the chest is vertically centered, so its bottom mirrors its top. With
            // height 480 and top 129, the bottom is 351. The max keeps bottom from rising above
            // top.
            this.chestBottom = Math.max(chestTop, screen.height - chestTop);
        } else {
            // Other screens: assume a vanilla-sized 176x222 chest centered on screen.
            this.chestLeft = (screen.width - 176) / 2;
            this.chestTop = (screen.height - 222) / 2;
            this.chestRight = chestLeft + 176;
            this.chestBottom = chestTop + 222;
        }
    }

    int screenWidth() { return screenWidth; }
    int screenHeight() { return screenHeight; }

    /** Chest bounds in screen pixels. */
    int chestLeft() { return chestLeft; }
    int chestTop() { return chestTop; }
    int chestRight() { return chestRight; }
    int chestBottom() { return chestBottom; }

    /** Claims a panel's final rect so later panels avoid it. */
    void take(double x, double y, int width, int height) {
        taken.add(new double[]{x, y, x + width, y + height});
    }

    /** Whether the rect overlaps the chest or any placed panel. */
    boolean blocked(double x, double y, int width, int height) {
        // Strict comparisons mean rects that only share an edge do not block each other.
        if (x < chestRight && x + width > chestLeft && y < chestBottom && y + height > chestTop) return true;
        for (double[] r : taken) {
            if (x < r[2] && x + width > r[0] && y < r[3] && y + height > r[1]) return true;
        }
        return false;
    }

    /**
     * The y the panel should render at, given its `preferredY`: the preferred
     * position itself when clear, otherwise shoved below each overlapping
     * panel until clear. If the shove runs off the bottom of the screen, the
     * panel is placed above all taken rects when that spot is on screen and
     * clear; otherwise the preferred y is returned.
     */
    double freeY(double x, double preferredY, int width, int height) {
        double y = preferredY;
        // Each pass moves below one overlapping rect, so there are at most taken.size() + 1
        // passes.
        for (int safety = 0; safety <= taken.size(); safety++) {
            double[] r = takenOverlap(x, y, width, height);
            if (r == null) {
                // A shoved position counts only if it keeps a 2 px margin at the bottom. The
                // unshoved preferred y is accepted as is.
                if (y == preferredY || y + height <= screenHeight - 2) return y;
                break;
            }
            // This leaves a 3 px gap below the rect it collided with.
            y = r[3] + 3;
        }
        double best = preferredY;
        for (double[] r : taken) {
            // This is the highest top of any taken rect minus the panel height and a 3 px gap, and
            // never below preferredY.
            best = Math.min(best, r[1] - height - 3);
        }
        // The fallback needs a 2 px margin from the top of the screen.
        return best >= 2 && takenOverlap(x, best, width, height) == null ? best : preferredY;
    }

    private double @Nullable [] takenOverlap(double x, double y, int width, int height) {
        for (double[] r : taken) {
            if (x < r[2] && x + width > r[0] && y < r[3] && y + height > r[1]) return r;
        }
        return null;
    }

}
