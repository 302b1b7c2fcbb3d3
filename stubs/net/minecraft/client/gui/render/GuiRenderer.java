// Stand-in for the game's GUI renderer (game not available here): takes the frame's GUI elements into draw ranges; draws nothing.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

public class GuiRenderer {
    private final GuiRenderState renderState;
    private final List<GuiElementRenderState> draws = new ArrayList<>();

    public GuiRenderer(GuiRenderState renderState) {
        this.renderState = renderState;
    }

    public void render(GpuBufferSlice fogBuffer) {
        prepare();
        draw(fogBuffer);
        renderState.reset();
    }

    private void prepare() {
        draws.clear();
    }

    private void addElementToMesh(GuiElementRenderState element) {
        draws.add(element);
    }

    private void draw(GpuBufferSlice fogBuffer) {
        // Draws nothing: prepare never reads renderState and executeDrawRange is empty, unlike the
        // game's renderer, which builds meshes from the state and draws them.
        executeDrawRange(() -> "GUI", null, fogBuffer, 0, draws.size());
    }

    private void executeDrawRange(Supplier<String> label, RenderTarget target, GpuBufferSlice fogBuffer, int start, int end) {
    }
}
