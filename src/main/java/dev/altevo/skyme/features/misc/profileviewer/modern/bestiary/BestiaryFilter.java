package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * The shared family filter bar: a borderless EditBox drawn in a caller-supplied slot and focused on the current screen.
 * While the bar has not been rendered recently ({@link #shown()} gates on recent renders) it drops its focus and passes
 * typed characters on to the screen, so it never swallows another screen's typing.
 */
final class BestiaryFilter {

    /**
     * Time after the last render during which the bar still counts as shown. It must exceed a
     * frame interval, or typing would be dropped mid-frame.
     */
    private static final long SHOWN_FOR_MS = 250;

    private final EditBox box;
    private long lastShown;

    BestiaryFilter(Runnable onChanged) {
        this.box = new EditBox(PvKit.font(), 0, 0, 40, 9, Component.literal("Filter the bestiary")) {
            @Override
            public boolean charTyped(CharacterEvent event) {
                if (!shown()) {
                    release();
                    // While hidden, the bar gives up focus and forwards the character, so the
                    // screen still receives the typing.
                    return Minecraft.getInstance().gui.screen() instanceof Screen screen && screen.charTyped(event);
                }
                // '/' is never inserted into the text; the hint names it as the bar's key.
                return event.codepoint() != '/' && super.charTyped(event);
            }

            @Override
            public boolean keyPressed(KeyEvent event) {
                if (!shown()) {
                    release();
                    // Returning false lets the screen handle the key itself.
                    return false;
                }
                return super.keyPressed(event);
            }
        };
        box.setBordered(false);
        box.setMaxLength(32);
        box.setTextColor(0xFFE6EAF0);
        box.setHint(Component.literal("Filter… (/)").withColor(0xA3ACB9));
        // Every text change fires onChanged, including clear().
        box.setResponder(text -> onChanged.run());
    }

    /** Draws the bar in the slot and arms the shown-gate. */
    void render(GuiGraphicsExtractor graphics, int x, int y, int width, int mouseX, int mouseY, float partialTick) {
        // Rendering is what arms shown(). A bar not drawn for SHOWN_FOR_MS releases focus on the
        // next input.
        lastShown = Util.getMillis();
        box.setX(x);
        box.setY(y);
        box.setWidth(width);
        box.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** The trimmed, lowercase query. */
    String query() {
        return box.getValue().trim().toLowerCase(Locale.ROOT);
    }

    boolean focused() {
        return Minecraft.getInstance().gui.screen() instanceof Screen screen && screen.getFocused() == box;
    }

    void focus() {
        if (Minecraft.getInstance().gui.screen() instanceof Screen screen) {
            screen.setFocused(box);
            box.moveCursorToEnd(false);
        }
    }

    void release() {
        if (Minecraft.getInstance().gui.screen() instanceof Screen screen && screen.getFocused() == box) {
            screen.setFocused(null);
        }
    }

    void clear() {
        box.setValue("");
    }

    private boolean shown() {
        return Util.getMillis() - lastShown < SHOWN_FOR_MS;
    }
}
