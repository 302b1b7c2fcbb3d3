// Stand-in for the game's screen rectangle (game not available here): an area of the screen in GUI pixels.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

public record ScreenRectangle(int left, int top, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public boolean containsPoint(int x, int y) {
        return x >= left && x < right() && y >= top && y < bottom();
    }

    public boolean intersects(ScreenRectangle other) {
        return left < other.right() && right() > other.left && top < other.bottom() && bottom() > other.top;
    }

    public @Nullable ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left);
        int t = Math.max(top, other.top);
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /** The smallest rectangle holding this one's corners after the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), top, new Vector2f());
        Vector2f c = pose.transformPosition(left, bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(right(), bottom(), new Vector2f());
        int minX = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
        int minY = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int maxX = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
        int maxY = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new ScreenRectangle(minX, minY, maxX - minX, maxY - minY);
    }
}
