// Stand-in for the game's screen base (game not available here): keeps its title, size and widgets; init(width, height) sets the size and runs init(); input goes to the widgets; drawing draws the widgets; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.jspecify.annotations.Nullable;

public abstract class Screen implements GuiEventListener, Renderable, dev.altevo.skyme.mixin.helpers.HelpersNavScreenInvoker {
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final List<GuiEventListener> otherChildren = new ArrayList<>();
    private final List<Renderable> otherRenderables = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens (or resizes) the screen at this size: the widgets are built anew by init(). */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        if (!initialized) {
            initialized = true;
            added();
        }
        clearWidgets();
        init();
        setInitialFocus();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
        setInitialFocus();
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        repositionElements();
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** The widgets added with addRenderableWidget, in order (the list is the screen's own; Fabric's Screens hands it out). */
    public List<AbstractWidget> widgetList() {
        return widgets;
    }

    public List<? extends GuiEventListener> children() {
        // AbstractWidgets always come before other children here, whatever order they were added
        // in; the game keeps one list in the order added, so which child takes a click first can
        // differ.
        List<GuiEventListener> all = new ArrayList<>(widgets);
        all.addAll(otherChildren);
        return all;
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        if (widget instanceof AbstractWidget abstractWidget) {
            widgets.add(abstractWidget);
        } else {
            otherChildren.add(widget);
            otherRenderables.add(widget);
        }
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        otherRenderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        otherChildren.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        widgets.remove(listener);
        otherChildren.remove(listener);
        if (listener instanceof Renderable renderable) otherRenderables.remove(renderable);
        if (focused == listener) focused = null;
    }

    protected void clearWidgets() {
        widgets.clear();
        otherChildren.clear();
        otherRenderables.clear();
    }

    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Other keys go only to the focused child here; the game's Screen also moves focus with
        // Tab and the arrow keys.
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return focused != null && focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : children()) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        setDragging(false);
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : children()) {
            // Every hovered child is offered the scroll here until one takes it; the game offers
            // it only to the first child under the mouse.
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return true;
    }

    /** What the game calls each frame: the screen, then its tooltip. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        // No tooltip or subtitles are drawn here, despite the name; the game also draws the
        // tooltip set during the frame.
        extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // All AbstractWidgets draw before the other renderables here; the game draws every
        // renderable in the order added.
        for (AbstractWidget widget : new ArrayList<>(widgets)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : new ArrayList<>(otherRenderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing here; the game's Screen draws a default background.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** The dimmed background behind an in-game screen. */
    protected void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.of(minecraft.level), minecraft.player,
                minecraft.options.advancedItemTooltips ? TooltipFlag.Default.ADVANCED : TooltipFlag.Default.NORMAL);
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    /** Adds the widget for input only, as addWidget does. */
    @Override
    public <T extends GuiEventListener> T skyme$navAddWidget(T widget) {
        otherChildren.add(widget);
        return widget;
    }
}
