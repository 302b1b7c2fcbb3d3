/*
 * Builds translatable components by putting the "skyme.sounds." prefix before a short key, so
 * SOUND_SCREEN_TITLE uses the key "skyme.sounds.title". The constants are built once when the
 * class loads and shared by the screens.
 */
package dev.altevo.skyme.features.sounds;

import net.minecraft.network.chat.Component;

/** Translation keys of the sound manager, all under "skyme.sounds.". */
public final class Translations {
    public static final String PREFIX = "skyme.sounds.";

    public static final Component SOUND_SCREEN_TITLE = translatableOf("title");
    public static final Component SEARCH_FIELD_TITLE = translatableOf("search.title");
    public static final Component SEARCH_FIELD_PLACEHOLDER = translatableOf("search.placeholder");
    public static final Component PLAY_BUTTON_TOOLTIP = translatableOf("button.play");
    public static final Component MUTE_BUTTON_TOOLTIP = translatableOf("button.mute");
    public static final Component UNMUTE_BUTTON_TOOLTIP = translatableOf("button.unmute");
    public static final Component RESET_BUTTON_TOOLTIP = translatableOf("button.reset");
    public static final Component OPEN_BUTTON = translatableOf("button.open");

    private Translations() {
    }

    public static String getTranslationKey(String key) {
        // Plain joining: "button.play" becomes "skyme.sounds.button.play".
        return PREFIX + key;
    }

    public static Component translatableOf(String key) {
        return Component.translatable(getTranslationKey(key));
    }
}
