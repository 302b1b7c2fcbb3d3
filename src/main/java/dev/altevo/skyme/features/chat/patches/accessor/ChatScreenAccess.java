package dev.altevo.skyme.features.chat.patches.accessor;

import dev.altevo.skyme.features.chat.patches.gui.ContextMenu;

import java.util.List;

import net.minecraft.client.multiplayer.chat.GuiMessage;

/**
 * Duck interface attached to {@link net.minecraft.client.gui.screens.ChatScreen}.
 */
public interface ChatScreenAccess {
    /** The screen's context-menu overlay. */
    ContextMenu skyme$getContextMenu();

    /** Programmatically search for {@code query}; for tests. */
    void skyme$searchForTesting(String query);

    /** Whether the search bar is open on this screen. */
    boolean skyme$isSearching();

    /** Exit search mode if active; returns whether anything changed. */
    boolean skyme$clearSearch();

    /** Search results currently shown. */
    List<GuiMessage> skyme$getSearchResults();

    /** Whether the given mouse position is over the settings menu of this screen. */
    boolean skyme$isMouseOverSettingsMenu(double mouseX, double mouseY);
}
