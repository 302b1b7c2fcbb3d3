/*
 * Draws an icon button as a filled square with a sprite stretched over it, both chosen by pressed
 * and hovered state. Subclasses share id, which names the sprite, and isPressed, which this class
 * only reads.
 */
package dev.altevo.skyme.features.sounds.gui.buttons;

import dev.altevo.skyme.SkyMe;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A square icon button of the sound screens. Its look follows its state: the sprite
 * skyme:textures/gui/sounds/&lt;id&gt;[_hovered|_pressed].png, over a tinted square.
 */
public class HoverableButtonWidget extends Button {
    protected final String id;
    /** Whether the button shows as held (a toggle that is on, or a trigger while held). */
    protected boolean isPressed;

    public HoverableButtonWidget(String id, int x, int y, int width, int height, Button.OnPress buttonAction) {
        super(x, y, width, height, Component.empty(), buttonAction, DEFAULT_NARRATION);
        this.id = id;
    }

    public boolean isPressed() {
        return isPressed;
    }

    protected Identifier texture() {
        // Pressed wins over hovered, so a held button keeps its pressed sprite under the mouse.
        // Example: id "mute" while hovered gives textures/gui/sounds/mute_hovered.png.
        String state = isPressed ? "_pressed" : isHovered ? "_hovered" : "";
        return SkyMe.id("textures/gui/sounds/" + id + state + ".png");
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int tint = isPressed ? 0xFF3A6EA5 : isHovered ? 0xFF5A5A5A : 0xFF3A3A3A;
        // The fill is drawn first so that it shows through transparent parts of the sprite.
        graphics.fill(getX(), getY(), getRight(), getBottom(), tint);
        // UV 0 to 1 maps the whole texture onto the button bounds.
        graphics.blit(texture(), getX(), getY(), getRight(), getBottom(), 0F, 1F, 0F, 1F);
    }
}
