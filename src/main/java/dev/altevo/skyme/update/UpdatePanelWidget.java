/*
 * Shows the update panel whose content comes from SelfUpdater.panelContent() and hides itself
 * whenever that content is null. refresh() re-reads the content and calls layout(), which wraps
 * the title and body text to the panel width. layout() also places the action buttons in rows and
 * sets the height. The button positions are stored relative to the widget's corner, and both
 * draw() and mouseClicked() read them, so layout() must run again after any move, resize or
 * content change. In title-screen mode the normal render pass draws nothing and extractOnTop()
 * paints the panel on a fresh stratum instead.
 */
package dev.altevo.skyme.update;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The update panel: a border, a title, gray text lines and action buttons (see {@link SelfUpdater#panelContent()}).
 * On the vanilla title screen it is drawn on top of everything else via {@link #extractOnTop}.
 */
public final class UpdatePanelWidget extends AbstractWidget {

    private static final Identifier TOAST_SPRITE = Identifier.withDefaultNamespace("toast/system");
    private static final Identifier BUTTON = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier BUTTON_HOVERED = Identifier.withDefaultNamespace("widget/button_highlighted");

    /**
     * Padding in pixels above the title, right of the text and (minus one) below the buttons; LINE
     * is the vertical step per text line.
     */
    private static final int PAD = 7;
    private static final int LINE = 10;
    private static final int BUTTON_HEIGHT = 16;
    private static final int BUTTON_GAP = 4;
    private static final int MAX_WIDTH = 250;

    /**
     * Non-null selects title-screen mode: refresh() positions the panel itself, body lines are
     * never dropped, and only extractOnTop() draws it.
     */
    private final @Nullable Screen titleScreen;
    private final boolean alwaysSkyMe;
    private SelfUpdater.@Nullable PanelContent content;
    private List<FormattedCharSequence> titleLines = List.of();
    private List<FormattedCharSequence> bodyLines = List.of();
    /**
     * Rebuilt by every layout() call; each entry's y is the top of its button row, measured from
     * the widget's top edge.
     */
    private final List<Placed> buttons = new ArrayList<>();

    private record Placed(SelfUpdater.Action action, int x, int y, int width) {
    }

    private UpdatePanelWidget(@Nullable Screen titleScreen, boolean alwaysSkyMe) {
        super(0, 0, MAX_WIDTH, 0, Component.translatable("skyme.update.panel"));
        this.titleScreen = titleScreen;
        this.alwaysSkyMe = alwaysSkyMe;
        // Runs once at construction so visibility, position and height are valid before the first
        // frame.
        refresh();
    }

    /** For the vanilla title screen: the widget positions itself in the top right and follows the screen size. */
    static UpdatePanelWidget forTitleScreen(Screen title) {
        return new UpdatePanelWidget(title, false);
    }

    /** For SkyMe's own screens: always in the SkyMe look; the caller positions it with {@link #layout}. */
    public static UpdatePanelWidget forHome() {
        return new UpdatePanelWidget(null, true);
    }

    private boolean skymeLook() {
        return alwaysSkyMe || SkyMeUi.custom();
    }

    /**
     * Horizontal inset of text and buttons; in the SkyMe look this leaves room for the accent bar
     * drawn 4 to 6 pixels from the left edge.
     */
    private int left() {
        return skymeLook() ? 11 : 18;
    }

    /** Re-reads the panel content and re-wraps all lines for the available width. */
    public void refresh() {
        content = SelfUpdater.panelContent();
        visible = content != null;
        if (titleScreen != null) {
            // For example, a screen 200 wide gives width min(250, 192) = 192 at x = 4, and a
            // screen 600 wide gives width 250 at x = 346, 4 pixels from the right edge.
            int width = Math.min(MAX_WIDTH, titleScreen.width - 8);
            layout(titleScreen.width - width - 4, 4, width);
        } else {
            // Keeps the last position and width and only re-wraps for the new content.
            layout(getX(), getY(), width);
        }
    }

    /** Sets the position and wraps the texts. Returns the panel height. */
    public int layout(int x, int y, int width) {
        setX(x);
        setY(y);
        this.width = width;
        // Cleared before the null check, so a hidden panel keeps no stale click targets.
        buttons.clear();
        if (content == null) {
            titleLines = List.of();
            bodyLines = List.of();
            height = 0;
            return 0;
        }
        Font font = Minecraft.getInstance().font;
        int left = left();
        // For example, width 250 in the SkyMe look leaves 250 - 11 - 7 = 232 pixels for text.
        int textWidth = width - left - PAD;
        titleLines = font.split(content.title(), textWidth);
        List<FormattedCharSequence> body = new ArrayList<>();
        // Outside the title screen, short windows (below 300 scaled pixels) drop the body lines when there are
        // buttons, so the panel stays small.
        boolean showLines = titleScreen != null
                || Minecraft.getInstance().getWindow().getGuiScaledHeight() >= 300
                || content.actions().isEmpty();
        if (showLines) {
            for (Component line : content.lines()) {
                body.addAll(font.split(line, textWidth));
            }
        }
        bodyLines = body;
        // For example, one title line and two body lines give 7 + 10 + (2 + 20) = 39.
        int contentHeight = PAD + titleLines.size() * LINE
                + (bodyLines.isEmpty() ? 0 : 2 + bodyLines.size() * LINE);
        if (!content.actions().isEmpty()) {
            contentHeight += BUTTON_GAP;
            int buttonX = left;
            for (SelfUpdater.Action action : content.actions()) {
                int buttonWidth = font.width(action.label()) + 14;
                // A button starts a new row only if it is not already first in its row and would
                // cross the right padding. A first button that is too wide stays in place and is
                // clamped when it is added.
                if (buttonX > left && buttonX + buttonWidth > width - PAD) {
                    buttonX = left;
                    contentHeight += BUTTON_HEIGHT + BUTTON_GAP;
                }
                // The stored y is the running height, i.e. the top of the current row; buttonX
                // then advances by the unclamped width.
                buttons.add(new Placed(action, buttonX, contentHeight, Math.min(buttonWidth, width - left - PAD)));
                buttonX += buttonWidth + BUTTON_GAP;
            }
            contentHeight += BUTTON_HEIGHT;
        }
        // Continuing the example, one button row gives 39 + 4 + 16 = 59, so the height is 59 + 7 -
        // 1 = 65.
        height = contentHeight + PAD - 1;
        return height;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (titleScreen == null) {
            draw(graphics, mouseX, mouseY);
        }
        // On the title screen the panel is drawn by extractOnTop instead.
    }

    /**
     * Draws the panel on a new stratum above the rest of the title screen.
     */
    void extractOnTop(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!visible || content == null) {
            return;
        }
        // A new stratum before drawing is what layers the panel above the title screen's other
        // elements.
        graphics.nextStratum();
        draw(graphics, mouseX, mouseY);
    }

    private void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (content == null) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        boolean skymeLook = skymeLook();
        int left = getX();
        int top = getY();
        if (skymeLook) {
            SkyMeUi.panel(graphics, left, top, width, height);
            // Accent bar 2 pixels wide, inset 4 pixels from the top and bottom.
            graphics.fill(left + 4, top + 4, left + 6, top + height - 4, SkyMeUi.ACCENT_WARM);
        } else {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, TOAST_SPRITE, left, top, width, height);
        }
        int x = left + left();
        int y = top + PAD;
        for (FormattedCharSequence line : titleLines) {
            graphics.text(font, line, x, y, skymeLook ? SkyMeUi.ACCENT : 0xFFFFFF00, !skymeLook);
            y += LINE;
        }
        if (!bodyLines.isEmpty()) {
            y += 2;
            for (FormattedCharSequence line : bodyLines) {
                graphics.text(font, line, x, y, skymeLook ? SkyMeUi.TEXT_MUTED : 0xFFDDDDDD, !skymeLook);
                y += LINE;
            }
        }
        for (Placed button : buttons) {
            int bx = left + button.x();
            int by = top + button.y();
            // Half-open bounds, the same test mouseClicked() uses, so a hover always matches what
            // a click would hit.
            boolean hovered = mouseX >= bx && mouseX < bx + button.width()
                    && mouseY >= by && mouseY < by + BUTTON_HEIGHT;
            Component label = button.action().label();
            int labelX = bx + (button.width() - font.width(label)) / 2;
            // Places the label (16 - 9) / 2 + 1 = 4 pixels below the button's top.
            int labelY = by + (BUTTON_HEIGHT - 9) / 2 + 1;
            if (skymeLook) {
                SkyMeUi.control(graphics, bx, by, button.width(), BUTTON_HEIGHT, hovered, true);
                graphics.text(font, label, labelX, labelY,
                        button.action().primary() ? SkyMeUi.ACCENT : SkyMeUi.TEXT, false);
            } else {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, hovered ? BUTTON_HOVERED : BUTTON,
                        bx, by, button.width(), BUTTON_HEIGHT);
                graphics.text(font, label, labelX, labelY,
                        button.action().primary() ? 0xFF80FF80 : 0xFFFFFFFF, true);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Reacts only to button 0 inside the panel's bounds; anything else passes to other
        // widgets.
        if (!visible || content == null || event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        for (Placed button : buttons) {
            int bx = getX() + button.x();
            int by = getY() + button.y();
            if (event.x() >= bx && event.x() < bx + button.width()
                    && event.y() >= by && event.y() < by + BUTTON_HEIGHT) {
                playDownSound(Minecraft.getInstance().getSoundManager());
                // The action's run() yields a Runnable that is invoked here, then refresh()
                // re-reads the content so the panel shows the state the action left behind.
                button.action().run().run();
                refresh();
                return true;
            }
        }
        // Clicks inside the panel that miss every button are still consumed, so they don't reach
        // elements underneath.
        return true;
    }

    /** Test support: the center of a button with the given label (null if not present). */
    public int @Nullable [] buttonCenterForTesting(String label) {
        for (Placed button : buttons) {
            if (button.action().label().getString().equals(label)) {
                // Returns screen coordinates, combining the widget position with the button's
                // stored offsets.
                return new int[] {getX() + button.x() + button.width() / 2, getY() + button.y() + BUTTON_HEIGHT / 2};
            }
        }
        return null;
    }

    public List<String> buttonLabelsForTesting() {
        List<String> labels = new ArrayList<>();
        for (Placed button : buttons) {
            labels.add(button.action().label().getString());
        }
        return labels;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Only the title is narrated; body lines and buttons add nothing to the narration.
        if (content != null) {
            output.add(NarratedElementType.TITLE, content.title());
        }
    }
}
