/*
 * Each test either runs script lines through LauncherRun.run and reads the printed render text, or
 * drives the settings screen that SkyMeConfigScreen builds through its YACL options. The hurt-cam
 * toggle and the saved config carry over from one run call to the next and into later tests. For
 * that reason the settings test records the values it changes and saves them back in its finally
 * block.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SkyMeConfigScreen;
import dev.altevo.skyme.ui.SkyMeUiPack;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.gui.YACLScreen;

import org.junit.jupiter.api.Test;

/**
 * Options of the visuals, camera, bars and chat areas, driven from the launcher. The hurt-cam tilt,
 * heart blink, chat shift, full bright and clear underwater act only through mixins, which the
 * launcher doesn't apply; the toggle key that sets the hurt cam on or off is what can be driven.
 */
class VisualsOptionsTest {
    @Test
    void hurtCamToggleKeyTurnsTheHurtCamOffAndOn() {
        String out = run("location SKYBLOCK hub", "key hurtcam.toggle", "render");
        assertTrue(out.contains("Hurt Cam OFF"), out);
        // This second press shows ON only because the OFF set by the press in the earlier run call
        // is still in force.
        out = run("key hurtcam.toggle", "render");
        assertTrue(out.contains("Hurt Cam ON"), out);
    }

    @Test
    void manaMissingFromTheActionBarIsShownAsEstimated() {
        String out = run("location SKYBLOCK hub", "actionbar &c1234/1500❤     &b456/600✎ Mana", "tick", "render");
        assertTrue(out.contains("[render]   456"), out);
        // This action bar carries only a mana cost and no current/max pair, so the value last
        // read, 456, is drawn again with a leading ~.
        out = run("actionbar &c1234/1500❤     &b-50 Mana (&6Speed Boost&b)", "tick", "render");
        assertTrue(out.contains("[render]   ~456"), out);
    }

    @Test
    void savingClassicWithDarkModeOffDeselectsTheUiPackAndItsToggleStillWorks() {
        run("location SKYBLOCK hub");
        var general = SkyMeConfigManager.get().general;
        // before uses the same alternating name, value shape that save takes, so save(before)
        // restores all three settings.
        Object[] before = {"Ui Style", general.uiStyle, "Dark Mode", general.darkMode, "Ui Pack", SkyMeUiPack.isEnabled()};
        try {
            save("Ui Style", SkyMeConfig.UiStyle.SKYME, "Dark Mode", true, "Ui Pack", true);
            save("Ui Style", SkyMeConfig.UiStyle.CLASSIC, "Dark Mode", false);
            assertFalse(SkyMeUiPack.isEnabled());
            save("Ui Pack", true);
            assertTrue(SkyMeUiPack.isEnabled());
        } finally {
            save(before);
        }
    }

    /** Sets the named options on a new settings screen, then saves it as its Save button does. */
    @SuppressWarnings("unchecked")
    private static void save(Object... namesAndValues) {
        // create(null) gives the screen no parent. Each option in every group is matched by its
        // display name against every even index of namesAndValues. A name that matches no option
        // is passed over without an error.
        YACLScreen screen = (YACLScreen) SkyMeConfigScreen.create(null);
        for (ConfigCategory category : screen.config.categories()) {
            for (OptionGroup group : category.groups()) {
                for (Option<?> option : group.options()) {
                    for (int i = 0; i < namesAndValues.length; i += 2) {
                        if (option.name().getString().equals(namesAndValues[i])) ((Option<Object>) option).requestSet(namesAndValues[i + 1]);
                    }
                }
            }
        }
        screen.finishOrSave();
    }
}
