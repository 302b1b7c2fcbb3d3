/*
 * Shows a centred panel that asks twice before turning off the Safety Switch. The first confirm
 * only advances step to 2 and rebuilds the widgets, which lays out the text and buttons again for
 * that step. The second confirm turns the switch off, returns to the parent screen and then runs
 * the turnedOff callback. Keep, like closing the screen, returns to the parent without changing
 * anything.
 */
package dev.altevo.skyme.ui;

import dev.altevo.skyme.config.RiskMarker;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.ui.home.FlatButton;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Two-step confirmation before the Safety Switch is turned off.
 */
public final class SafetySwitchScreen extends Screen {

    private static final int WIDTH = 300;
    private static final int PAD = 12;
    private static final int LINE = 11;
    private static final int BUTTON_HEIGHT = 20;
    private static final String KEY = "skyme.safetySwitch.confirm.";

    private final @Nullable Screen parent;
    private final Runnable turnedOff;
    /**
     * 1 or 2; selects the translation keys for the body, heading and confirm label, and the button
     * order.
     */
    private int step = 1;
    private @Nullable FlatButton confirmButton;
    private @Nullable FlatButton keepButton;
    private List<FormattedCharSequence> lines = List.of();
    private int panelX;
    private int panelY;
    private int panelH;

    public SafetySwitchScreen(final @Nullable Screen parent, final Runnable turnedOff) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
        this.turnedOff = turnedOff;
    }

    @Override
    protected void init() {
        // Leaves at least 8 pixels of margin on each side on narrow windows.
        final int panelW = Math.min(WIDTH, this.width - 16);
        this.lines = this.font.split(Component.translatable(KEY + "step" + this.step),
                panelW - 2 * PAD);
        // Height adds padding, a 14 pixel heading, one LINE per wrapped line, the gap above the
        // buttons and the button row; three lines give 12+14+33+10+20+12 = 101.
        this.panelH = PAD + 14 + this.lines.size() * LINE + PAD - 2 + BUTTON_HEIGHT + PAD;
        this.panelX = (this.width - panelW) / 2;
        this.panelY = (this.height - this.panelH) / 2;

        // Two equal buttons with an 8 pixel gap fill the inner width.
        final int half = (panelW - 2 * PAD - 8) / 2;
        final int buttonY = this.panelY + this.panelH - PAD - BUTTON_HEIGHT;
        final int keepX = this.panelX + PAD;
        final int confirmX = keepX + half + 8;

        // Step 1 puts keep on the left; step 2 swaps the buttons.
        this.keepButton = new FlatButton(this.step == 1 ? keepX : confirmX, buttonY, half, BUTTON_HEIGHT,
                Component.translatable(KEY + "keep"), this::onClose);
        // Because of the swap, a second click at the same spot after step 1 lands on keep instead
        // of confirming again.
        this.confirmButton = new FlatButton(this.step == 1 ? confirmX : keepX, buttonY, half, BUTTON_HEIGHT,
                Component.translatable(KEY + "confirm" + this.step), this::confirm);
        addRenderableWidget(this.keepButton);
        addRenderableWidget(this.confirmButton);
    }

    /**
     * Left empty so that neither button starts focused.
     */
    @Override
    protected void setInitialFocus() {
    }

    private void confirm() {
        if (this.step == 1) {
            this.step = 2;
            rebuildWidgets();
            return;
        }
        SafetySwitch.turnOff();
        // The parent screen is restored before the callback runs.
        this.minecraft.gui.setScreen(this.parent);
        this.turnedOff.run();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
                                   final float partialTick) {
        // The width is recovered from the centring offset, so it equals panelW or is one pixel
        // more when the remaining space is odd.
        SkyMeUi.panel(graphics, this.panelX, this.panelY, this.width - 2 * this.panelX, this.panelH);
        final MutableComponent heading = RiskMarker.name("skyme.config.general.safetySwitch")
                .append(Component.translatable(KEY + "heading" + this.step));
        graphics.text(this.font, heading, this.panelX + PAD, this.panelY + PAD, SkyMeUi.TEXT, false);
        int y = this.panelY + PAD + 14;
        for (final var line : this.lines) {
            graphics.text(this.font, line, this.panelX + PAD, y, SkyMeUi.TEXT_MUTED, false);
            y += LINE;
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public int stepForTesting() {
        return this.step;
    }

    public void confirmForTesting() {
        confirm();
    }

    /**
     * Advances only from step 1, so it never turns the switch off.
     */
    public void confirmStepForTesting() {
        if (this.step == 1) {
            confirm();
        }
    }

    /**
     * Returns confirm centre x, keep centre x and the shared centre y; init must have run or the
     * buttons are null.
     */
    public int[] buttonsForTesting() {
        return new int[]{
                this.confirmButton.getX() + this.confirmButton.getWidth() / 2,
                this.keepButton.getX() + this.keepButton.getWidth() / 2,
                this.confirmButton.getY() + BUTTON_HEIGHT / 2
        };
    }
}
