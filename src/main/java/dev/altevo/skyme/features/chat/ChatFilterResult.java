package dev.altevo.skyme.features.chat;

import net.minecraft.client.resources.language.I18n;

/**
 * A configured handling for a chat category: {@code PASS} lets the message through
 * untouched; {@code FILTER} drops it outright; {@code ACTION_BAR} moves it to the action
 * bar; {@code TOAST} replaces it with a toast notification.
 */
public enum ChatFilterResult {
    PASS,
    FILTER,
    ACTION_BAR,
    TOAST;

    /**
     * Shows the translation for skyme.config.chat.filterResult. plus the constant name, so
     * renaming a constant needs a matching language key.
     */
    @Override
    public String toString() {
        return I18n.get("skyme.config.chat.filterResult." + name());
    }
}
