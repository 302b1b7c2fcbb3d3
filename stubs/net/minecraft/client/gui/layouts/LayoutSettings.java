// Stand-in for the game's layout cell settings (game not available here): padding and alignment of one cell.
package net.minecraft.client.gui.layouts;

public interface LayoutSettings {
    LayoutSettings padding(int padding);

    LayoutSettings paddingHorizontal(int padding);

    LayoutSettings paddingVertical(int padding);

    LayoutSettings paddingTop(int padding);

    LayoutSettings paddingBottom(int padding);

    LayoutSettings paddingLeft(int padding);

    LayoutSettings paddingRight(int padding);

    LayoutSettings alignHorizontallyCenter();

    LayoutSettings alignVerticallyMiddle();

    LayoutSettings copy();

    static LayoutSettings defaults() {
        return new Impl();
    }

    /** The settings as plain values. */
    final class Impl implements LayoutSettings {
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public float xAlignment;
        public float yAlignment;

        @Override
        public LayoutSettings padding(int padding) {
            return paddingHorizontal(padding).paddingVertical(padding);
        }

        @Override
        public LayoutSettings paddingHorizontal(int padding) {
            paddingLeft = paddingRight = padding;
            return this;
        }

        @Override
        public LayoutSettings paddingVertical(int padding) {
            paddingTop = paddingBottom = padding;
            return this;
        }

        @Override
        public LayoutSettings paddingTop(int padding) {
            paddingTop = padding;
            return this;
        }

        @Override
        public LayoutSettings paddingBottom(int padding) {
            paddingBottom = padding;
            return this;
        }

        @Override
        public LayoutSettings paddingLeft(int padding) {
            paddingLeft = padding;
            return this;
        }

        @Override
        public LayoutSettings paddingRight(int padding) {
            paddingRight = padding;
            return this;
        }

        @Override
        public LayoutSettings alignHorizontallyCenter() {
            xAlignment = 0.5F;
            return this;
        }

        @Override
        public LayoutSettings alignVerticallyMiddle() {
            yAlignment = 0.5F;
            return this;
        }

        @Override
        public LayoutSettings copy() {
            Impl copy = new Impl();
            copy.paddingLeft = paddingLeft;
            copy.paddingTop = paddingTop;
            copy.paddingRight = paddingRight;
            copy.paddingBottom = paddingBottom;
            copy.xAlignment = xAlignment;
            copy.yAlignment = yAlignment;
            return copy;
        }
    }
}
