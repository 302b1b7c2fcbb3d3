// Stand-in for the game's frame of GUI draw states (game not available here): keeps the elements, texts and picture-in-picture states added this frame.
package net.minecraft.client.gui.render.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    public boolean isHudHidden;
    private final List<GuiElementRenderState> elements = new ArrayList<>();
    private final List<GuiTextRenderState> texts = new ArrayList<>();
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    public void addText(GuiTextRenderState text) {
        texts.add(text);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
    }

    /** Stand-in only: the texts added this frame. */
    public List<GuiTextRenderState> texts() {
        return texts;
    }

    public void reset() {
        elements.clear();
        texts.clear();
        picturesInPicture.clear();
    }
}
