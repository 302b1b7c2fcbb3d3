/*
 * Holds one replaceable text component. The title container keeps a reference to the instance and
 * reads getText every frame, so a change made with setText shows without adding the title again.
 */
package dev.altevo.skyme.title;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * One on-screen alert title. The container compares titles by instance, so a feature keeps the
 * instance it added to change its text, test for it or take it down again.
 */
public class Title {
    /**
     * Not final, so setText can swap the component while the instance stays the same.
     */
    private Component text;

    public Title(Component text) {
        this.text = text;
    }

    /** A translatable title in one colour, for example ("skyme.slayer.rift.healNow", DARK_RED). */
    public Title(String translationKey, ChatFormatting formatting) {
        // withStyle applies the formatting to the whole translatable component; with DARK_RED, for
        // example, the entire line is that colour.
        this(Component.translatable(translationKey).withStyle(formatting));
    }

    public Component getText() {
        return text;
    }

    /** Replaces the text in place; a title already on screen shows the new text on the next frame. */
    public void setText(Component text) {
        this.text = text;
    }
}
