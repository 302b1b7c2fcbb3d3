/*
 * Holds the quiver settings: a nested group for the HUD display, the slot-shortcut flag, and when
 * the display shows.
 */
package dev.altevo.skyme.features.misc.quiver;

import net.minecraft.client.resources.language.I18n;

public class QuiverConfig {

    public QuiverDisplayConfig quiverDisplay = new QuiverDisplayConfig();

    public enum ShowWhen {
        ALWAYS,
        ONLY_BOW_INVENTORY,
        ONLY_BOW_HAND;

        @Override
        public String toString() {
            // Each constant's label is looked up by its name, so every constant needs a matching
            // translation key.
            return I18n.get("skyme.misc.quiver.whenToShow." + this.name());
        }
    }

    public static class QuiverDisplayConfig {
        public boolean enabled = true;
        public boolean showIcon = true;
        public ShowWhen whenToShow = ShowWhen.ONLY_BOW_HAND;
    }

    public boolean quiverShortcut = true;
}
