// Stand-in for YACL's integer dimension (library not available here): the mutable integer rectangle behind Dimension.ofInt.
package dev.isxander.yacl3.api.utils;

final class IntDimension implements MutableDimension<Integer> {
    private int x;
    private int y;
    private int width;
    private int height;

    IntDimension(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public Integer x() {
        return x;
    }

    @Override
    public Integer y() {
        return y;
    }

    @Override
    public Integer width() {
        return width;
    }

    @Override
    public Integer height() {
        return height;
    }

    @Override
    public Integer xLimit() {
        return x + width;
    }

    @Override
    public Integer yLimit() {
        return y + height;
    }

    @Override
    public MutableDimension<Integer> setHeight(Integer height) {
        this.height = height;
        return this;
    }

    @Override
    public MutableDimension<Integer> move(Integer dx, Integer dy) {
        this.x += dx;
        this.y += dy;
        return this;
    }
}
