package dev.altevo.skyme.features.misc.menus;

import dev.altevo.skyme.features.misc.LegacyText;

import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ChestMenu;

import org.jspecify.annotations.Nullable;

/**
 * Identifies which SBA menu a screen is. Matched against the chest title's
 * colour-stripped text.
 */
public enum SbaMenuType {
    /**
     * Patterns are applied with matches(), so the whole stripped title must match; a title that
     * only contains the text does not count.
     */
    BASIC_REFORGING(Pattern.compile("Reforge Item")),
    HEX_REFORGING(Pattern.compile("The Hex ➜ Reforges")),
    ULTRASEQUENCER(Pattern.compile("Ultrasequencer \\((?<type>[a-zA-Z]+)\\)"));

    private final Pattern pattern;

    SbaMenuType(Pattern pattern) {
        this.pattern = pattern;
    }

    /** The menu type for a screen, or null when it is not a known SBA chest menu. */
    @Nullable
    public static SbaMenuType of(@Nullable Screen screen) {
        // Only container screens backed by a ChestMenu can match. Null, non-container screens and
        // other menu kinds give null.
        if (!(screen instanceof AbstractContainerScreen<?> container)
                || !(container.getMenu() instanceof ChestMenu)) {
            return null;
        }
        String title = container.getTitle().getString();
        if (title.isBlank()) {
            return null;
        }
        // Legacy colour codes are removed before matching, since the patterns hold plain text
        // only.
        String stripped = LegacyText.stripColor(title);
        // Constants are tried in declaration order, and the first match wins.
        for (SbaMenuType type : values()) {
            if (type.pattern.matcher(stripped).matches()) {
                return type;
            }
        }
        return null;
    }

    /** The menu type of the currently open screen. */
    @Nullable
    public static SbaMenuType current() {
        return of(Minecraft.getInstance().gui.screen());
    }

    public static boolean isReforging(@Nullable SbaMenuType type) {
        return type == BASIC_REFORGING || type == HEX_REFORGING;
    }
}
