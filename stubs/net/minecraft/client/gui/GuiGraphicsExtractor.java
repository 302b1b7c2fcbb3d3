// Stand-in for the game's GUI drawing context (game not available here): draws nothing but RECORDS every text drawn (drawnText()), keeps the pose stack, the scissor areas and the tooltip of the frame; it also implements the mod's accessors, as the applied mixin would.
//
// For the launcher (stand-in only): new GuiGraphicsExtractor(minecraft, mouseX, mouseY) makes a recording
// context; hand it to Screen.extractRenderStateWithTooltipAndSubtitles or the HUD, then read drawnText().
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2ic;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class GuiGraphicsExtractor implements dev.altevo.skyme.mixin.items.fancytooltips.FancyTooltipsGraphicsInvoker, dev.altevo.skyme.mixin.profileviewer.GuiGraphicsTooltipAccessor {
    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final ScissorStack scissorStack = new ScissorStack();
    public final GuiRenderState guiRenderState = new GuiRenderState();
    private final int mouseX;
    private final int mouseY;
    private @Nullable Runnable deferredTooltip;
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphicsExtractor(Minecraft minecraft) {
        this(minecraft, 0, 0);
    }

    public GuiGraphicsExtractor(Minecraft minecraft, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /** Stand-in only: every text drawn through this context, in order (tooltips included once shown). */
    public List<String> drawnText() {
        return drawnText;
    }

    /** Shows the tooltip set for this frame, as the game does after drawing the screen. */
    public void extractDeferredElements() {
        if (deferredTooltip != null) {
            Runnable tooltip = deferredTooltip;
            deferredTooltip = null;
            tooltip.run();
        }
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private void record(String text) {
        if (!text.isEmpty()) drawnText.add(text);
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Does nothing; the game starts a new layer here so that later drawing sits above earlier
     * drawing.
     */
    public void nextStratum() {
    }

    /**
     * The request is ignored; the game changes the mouse cursor's shape for the frame.
     */
    public void requestCursor(CursorType cursor) {
    }

    // --- text -----------------------------------------------------------------------------------

    public void text(Font font, @Nullable String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
        if (text != null) record(text);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        record(text.getString());
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record(plain(text));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        textWithWordWrap(font, text, x, y, width, color, true);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color, boolean shadow) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line, x, y, color, shadow);
            y += font.lineHeight;
        }
    }

    /**
     * The hover effects are ignored, so hovered text sets no tooltip and no cursor here; the game
     * acts on them when they are set to show a tooltip or change the cursor.
     */
    public ActiveTextCollector textRenderer(HoveredTextEffects hoveredTextEffects) {
        return new ActiveTextCollector() {
            @Override
            public void accept(int x, int y, FormattedCharSequence text) {
                record(plain(text));
            }
        };
    }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects hoveredTextEffects) {
        return textRenderer(hoveredTextEffects);
    }

    // --- shapes and images (nothing is drawn) ---------------------------------------------------

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void horizontalLine(int x0, int x1, int y, int color) {
    }

    public void verticalLine(int x, int y0, int y1, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth,
            int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth,
            int textureHeight, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth,
            int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth,
            int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, float alpha) {
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {
    }

    // --- items and entities: an item's name stands for its picture --------------------------------

    public void item(ItemStack stack, int x, int y) {
    }

    public void item(ItemStack stack, int x, int y, int seed) {
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    public void fakeItem(ItemStack stack, int x, int y, int seed) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, null);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String countText) {
        if (stack.isEmpty()) return;
        if (countText != null) record(countText);
        else if (stack.getCount() != 1) record(String.valueOf(stack.getCount()));
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation, @Nullable Quaternionf overrideCameraAngle,
            int x0, int y0, int x1, int y1) {
    }

    // --- scissor ----------------------------------------------------------------------------------

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorStack.push(new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose));
    }

    public void disableScissor() {
        scissorStack.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        return scissorStack.containsPoint(x, y);
    }

    // --- tooltips ---------------------------------------------------------------------------------

    public void setTooltipForNextFrame(Component text, int x, int y) {
        setTooltipForNextFrame(minecraft.font, text, x, y);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, List.of(text.getVisualOrderText()), x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(font, lines, DefaultTooltipPositioner.INSTANCE, x, y, false);
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
        setTooltipForNextFrame(minecraft.font, lines, x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, ClientTooltipPositioner positioner, int x, int y,
            boolean replaceExisting) {
        List<ClientTooltipComponent> components = lines.stream().map(ClientTooltipComponent::create).toList();
        setTooltipForNextFrameInternal(font, components, x, y, positioner, null, replaceExisting);
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<? extends TooltipComponent> image, int x, int y) {
        setTooltipForNextFrame(font, lines, image, x, y, null);
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<? extends TooltipComponent> image, int x, int y,
            @Nullable Identifier background) {
        setTooltipForNextFrame(font, lines, image, DefaultTooltipPositioner.INSTANCE, x, y, false, background);
    }

    /** The tooltip lines, then the image (a tooltip component that is also a client one draws itself). */
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<? extends TooltipComponent> image,
            ClientTooltipPositioner positioner, int x, int y, boolean replaceExisting, @Nullable Identifier background) {
        List<ClientTooltipComponent> components = new java.util.ArrayList<>(lines.stream()
                .map(line -> ClientTooltipComponent.create(line.getVisualOrderText())).toList());
        // Here the image goes after the last line and is dropped unless it is already a client
        // tooltip component; the game inserts it after the first line and turns the known kinds,
        // such as bundle contents, into client components.
        image.ifPresent(component -> {
            if (component instanceof ClientTooltipComponent client) components.add(client);
        });
        setTooltipForNextFrameInternal(font, components, x, y, positioner, background, replaceExisting);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        // The item's tooltip style is not passed on, so the background stays null; the game passes
        // the stack's tooltip style as the background.
        setTooltipForNextFrame(font, Screen.getTooltipFromItem(minecraft, stack), stack.getTooltipImage(), x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<? extends Component> lines, int x, int y) {
        setComponentTooltipForNextFrame(font, lines, x, y, null);
    }

    public void setComponentTooltipForNextFrame(Font font, List<? extends Component> lines, int x, int y, @Nullable Identifier background) {
        List<ClientTooltipComponent> components = lines.stream().map(line -> ClientTooltipComponent.create(line.getVisualOrderText())).toList();
        setTooltipForNextFrameInternal(font, components, x, y, DefaultTooltipPositioner.INSTANCE, background, false);
    }

    private void setTooltipForNextFrameInternal(Font font, List<ClientTooltipComponent> components, int x, int y,
            ClientTooltipPositioner positioner, @Nullable Identifier background, boolean replaceExisting) {
        if (components.isEmpty() || (deferredTooltip != null && !replaceExisting)) return;
        deferredTooltip = () -> tooltip(font, components, x, y, positioner, background);
    }

    /** Shows a tooltip where the positioner places it: each of its text lines is recorded. */
    public void tooltip(Font font, List<ClientTooltipComponent> components, int x, int y, ClientTooltipPositioner positioner,
            @Nullable Identifier background) {
        int width = 0;
        int height = components.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent component : components) {
            width = Math.max(width, component.getWidth(font));
            height += component.getHeight(font);
        }
        Vector2ic position = positioner.positionTooltip(guiWidth(), guiHeight(), x, y, width, height);
        pose.pushMatrix();
        int lineY = position.y();
        for (ClientTooltipComponent component : components) {
            // Only each component's text is shown; the game also draws the tooltip background and
            // each component's image.
            component.extractText(this, font, position.x(), lineY);
            lineY += component.getHeight(font);
        }
        pose.popMatrix();
    }

    public enum HoveredTextEffects {
        NONE,
        TOOLTIP_ONLY,
        TOOLTIP_AND_CURSOR
    }

    /** The nested clip areas; a point is inside when the innermost area holds it (or when none is set). */
    public static class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(ScreenRectangle area) {
            ScreenRectangle last = stack.peekLast();
            ScreenRectangle clipped = last == null ? area : last.intersection(area);
            if (clipped == null) clipped = ScreenRectangle.empty();
            stack.addLast(clipped);
            return clipped;
        }

        public @Nullable ScreenRectangle pop() {
            if (stack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
            stack.removeLast();
            return stack.peekLast();
        }

        public @Nullable ScreenRectangle peek() {
            return stack.peekLast();
        }

        public boolean containsPoint(int x, int y) {
            ScreenRectangle last = stack.peekLast();
            return last == null || last.containsPoint(x, y);
        }
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public void skyme$fancyTooltips$setTooltip(Font font, List<ClientTooltipComponent> list, int x, int y,
            ClientTooltipPositioner positioner, @Nullable Identifier background, boolean uniqueTexture) {
        setTooltipForNextFrameInternal(font, list, x, y, positioner, background, uniqueTexture);
    }

    @Override
    public @Nullable Runnable skyme$getDeferredTooltip() {
        return deferredTooltip;
    }

    @Override
    public void skyme$setDeferredTooltip(@Nullable Runnable deferredTooltip) {
        this.deferredTooltip = deferredTooltip;
    }
}
