/*
 * Checks the bundled fonts: that the first start installs them and the fonts screen lists every
 * default family, that deleting a family's faces removes its files and Restore brings them back,
 * and that bundled faces open through `SkyMeFonts.source`. The screen only renders the families in
 * view, so the first test scrolls and collects each render's output. The last test passes a
 * vanilla glyph source that returns null for every glyph, and closes every opened face in
 * `finally`.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.features.fonts.FontLibrary;
import dev.altevo.skyme.features.fonts.FontsScreen;
import dev.altevo.skyme.features.fonts.SkyMeFonts;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.network.chat.Style;
import net.minecraft.util.RandomSource;

import org.junit.jupiter.api.Test;

/** The bundled fonts: installed on the first start, listed on the fonts screen, opened by FreeType. */
class FontsJobsTest {
    @Test
    void firstStartListsTheSixBundledFamilies() {
        // The screen opens after a tick, and the first render shows the families at the top of the
        // list.
        String shown = run("/skyme fonts", "tick", "render");
        // The list shows a few families at a time: scrolled down as a player would.
        for (int y = 100; y <= 2000; y += 100) {
            ((FontsScreen) Minecraft.getInstance().gui.screen()).scrollForTesting(y);
            shown += run("render");
        }
        run("close");
        // Whole lines are compared, so a family must appear as its own render line and not only
        // inside another name.
        List<String> lines = shown.lines().toList();
        for (String family : FontLibrary.DEFAULT_FAMILIES) assertTrue(lines.contains("[render]   " + family), family + "\n" + shown);
    }

    @Test
    void deletedFamilyComesBackOnRestore() throws Exception {
        run("/skyme fonts", "tick");
        FontsScreen screen = (FontsScreen) Minecraft.getInstance().gui.screen();
        // Every face of the family is deleted through the screen, which also removes its license
        // file.
        for (FontLibrary.Face face : FontLibrary.family("Assistant")) screen.deleteForTesting(face);
        assertTrue(FontLibrary.family("Assistant").isEmpty());
        assertFalse(Files.exists(FontLibrary.dir().resolve("Assistant-LICENSE.txt")));
        run("press Restore", "close");
        // Restore brings back both faces of the family along with the license.
        assertEquals(2, FontLibrary.family("Assistant").size());
        assertTrue(Files.exists(FontLibrary.dir().resolve("Assistant-LICENSE.txt")));
    }

    @Test
    void bundledFaceOpensInFreeType() {
        // What the font mixin calls when a style names a SkyMe face.
        run("tick");
        // This source returns null for every glyph, so the source built for each face can draw
        // nothing from the game's own font.
        GlyphSource vanilla = new GlyphSource() {
            @Override
            public BakedGlyph getGlyph(int codePoint) {
                return null;
            }

            @Override
            public BakedGlyph getRandomGlyph(RandomSource random, int codePoint) {
                return null;
            }
        };
        try {
            for (String face : List.of("inter-regular", "lato-regular", "dmsans-regular")) {
                // A non-null source means the face was found and opened.
                assertNotNull(SkyMeFonts.source(face, Style.EMPTY, vanilla), face);
            }
        } finally {
            // Faces opened here are all closed even when an assertion fails.
            SkyMeFonts.closeAll();
        }
    }
}
