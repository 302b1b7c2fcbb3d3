package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        out = run("key hurtcam.toggle", "render");
        assertTrue(out.contains("Hurt Cam ON"), out);
    }

    @Test
    void manaMissingFromTheActionBarIsShownAsEstimated() {
        String out = run("location SKYBLOCK hub", "actionbar &c1234/1500❤     &b456/600✎ Mana", "tick", "render");
        assertTrue(out.contains("[render]   456"), out);
        out = run("actionbar &c1234/1500❤     &b-50 Mana (&6Speed Boost&b)", "tick", "render");
        assertTrue(out.contains("[render]   ~456"), out);
    }
}
