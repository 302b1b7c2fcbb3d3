// Stand-in for the game's widget tooltip (game not available here): keeps the tooltip text and its narration.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;

public class Tooltip {
    private final Component message;
    private final @Nullable Component narration;

    private Tooltip(Component message, @Nullable Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip create(Component message, @Nullable Component narration) {
        return new Tooltip(message, narration);
    }

    public Component getMessage() {
        return message;
    }

    /**
     * Splits the message anew on each call; the game's Tooltip caches the lines until the language
     * changes.
     */
    public List<FormattedCharSequence> toCharSequence(Minecraft minecraft) {
        return minecraft.font.split(message, 170);
    }
}
