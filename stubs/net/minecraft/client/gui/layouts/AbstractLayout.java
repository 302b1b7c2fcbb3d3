// Stand-in for the game's layout base (game not available here): keeps the layout's position and size; moving it moves the children.
package net.minecraft.client.gui.layouts;

public abstract class AbstractLayout implements Layout {
    private int x;
    private int y;
    protected int width;
    protected int height;

    protected AbstractLayout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void setX(int x) {
        visitChildren(child -> child.setX(child.getX() + x - this.x));
        this.x = x;
    }

    @Override
    public void setY(int y) {
        visitChildren(child -> child.setY(child.getY() + y - this.y));
        this.y = y;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
