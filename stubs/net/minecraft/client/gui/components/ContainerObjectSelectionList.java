// Stand-in for the game's list of rows holding widgets (game not available here): a scrolling list whose entries hand clicks and keys to their own widgets.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.jspecify.annotations.Nullable;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        E selected = getSelected();
        return selected != null && selected.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        E selected = getSelected();
        return selected != null && selected.charTyped(event);
    }

    /** A row whose children are widgets. */
    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        private @Nullable GuiEventListener focused;

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        public @Nullable GuiEventListener getFocused() {
            return focused;
        }

        public void setFocused(@Nullable GuiEventListener listener) {
            if (focused != null && focused != listener) focused.setFocused(false);
            if (listener != null) listener.setFocused(true);
            focused = listener;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            for (GuiEventListener child : children()) {
                // Unlike the game's container handling, a left click that a child takes does not
                // set a dragging state here.
                if (child.mouseClicked(event, doubleClick)) {
                    setFocused(child);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            return focused != null && focused.mouseReleased(event);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            return focused != null && focused.keyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            return focused != null && focused.charTyped(event);
        }
    }
}
