// Stand-in for the game's language manager (game not available here): the selected language (en_us) and the languages packs offer.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.packs.PackResources;

public class LanguageManager {
    private static final LanguageInfo DEFAULT_LANGUAGE = new LanguageInfo("US", "English", false);
    private String currentCode = "en_us";

    /**
     * Ignores the packs and offers only en_us here, while the game reads the languages each pack
     * declares.
     */
    private static Map<String, LanguageInfo> extractLanguages(Stream<PackResources> packs) {
        Map<String, LanguageInfo> languages = new HashMap<>();
        packs.forEach(pack -> { });
        languages.put("en_us", DEFAULT_LANGUAGE);
        return languages;
    }

    public String getSelected() {
        return currentCode;
    }

    public void setSelected(String code) {
        this.currentCode = code;
    }
}
