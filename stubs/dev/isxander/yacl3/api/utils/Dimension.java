// Stand-in for YACL's Dimension (library not available here): a rectangle (x, y, width, height) of widget space.
package dev.isxander.yacl3.api.utils;

public interface Dimension<T extends Number> {
    T x();

    T y();

    T width();

    T height();

    /** x + width. */
    T xLimit();

    /** y + height. */
    T yLimit();

    static MutableDimension<Integer> ofInt(int x, int y, int width, int height) {
        return new IntDimension(x, y, width, height);
    }
}
