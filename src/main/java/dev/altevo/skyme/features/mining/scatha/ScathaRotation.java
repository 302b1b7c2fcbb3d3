/*
 * Draws the player's yaw, and optionally pitch, in small text beside the crosshair, in a HUD
 * element attached right after the vanilla crosshair. `shown` gates the drawing on the config
 * flags, the overlay being visible, a player existing, no open screen and a first-person camera.
 * `yaw` and `pitch` turn the angles into strings, and `render` places those strings at 0.75 scale
 * around the screen centre.
 */
package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.SkyMe;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/** Shows the player's yaw and pitch near the crosshair while rotation-angles is on. */
public final class ScathaRotation {

    private ScathaRotation() {}

    static void init() {
        HudElementRegistry.attachElementAfter(VanillaHudElements.CROSSHAIR, SkyMe.id("scatha_rotation"),
                (g, r) -> ScathaFarming.safe("rotation", () -> render(g)));
    }

    static boolean shown() {
        ScathaConfig config = ScathaFarming.config();
        Minecraft mc = Minecraft.getInstance();
        return config.rotationAngles && config.overlay && ScathaFarming.overlayVisible()
                && mc.player != null && mc.gui.screen() == null && mc.options.getCameraType().isFirstPerson();
    }

    /** The yaw string: degrees in [0, 360), to the chosen decimals; when minimal, only the last
     *  whole digit is kept before the decimals. */
    static String yaw(float yaw, int decimals, boolean minimal) {
        // Java's % keeps the sign, so -90 % 360 is -90; adding 360 maps it into [0, 360) as 270.
        float value = yaw % 360f;
        if (value < 0) value += 360f;
        // Decimals outside 0..4 are clamped, so a setting of 7 formats with 4 places.
        String text = String.format(Locale.ROOT, "%." + Math.clamp(decimals, 0, 4) + "f", value);
        if (minimal) {
            int dot = text.indexOf('.');
            // Minimal mode keeps the digit before the dot plus the decimals: "273.45" becomes
            // "3.45". With 0 decimals there is no dot, so only the last character is kept: "273"
            // becomes "3".
            text = dot >= 1 ? text.substring(dot - 1) : text.length() > 1 ? text.substring(text.length() - 1) : text;
        }
        return text;
    }

    static String pitch(float pitch, int decimals) {
        return String.format(Locale.ROOT, "%." + Math.clamp(decimals, 0, 4) + "f", pitch);
    }

    private static void render(GuiGraphicsExtractor g) {
        if (!shown()) return;
        ScathaConfig config = ScathaFarming.config();
        LocalPlayer player = Minecraft.getInstance().player;
        // `shown` already checked for a player; this local null check keeps the dereference below
        // guarded.
        if (player == null) return;
        Font font = Minecraft.getInstance().font;
        int color = config.highContrast ? 0xFFFFFFFF : 0xFFAAAAAA;
        float scale = 0.75f;
        String yaw = yaw(player.getYRot(), config.rotationDecimals, config.rotationMinimalYaw);

        g.pose().pushMatrix();
        g.pose().translate(g.guiWidth() / 2f, g.guiHeight() / 2f);
        g.pose().scale(scale, scale);
        // Half a line, rounded up (lineHeight 9 gives 5), so the yaw text sits vertically centred
        // on the crosshair.
        int half = (font.lineHeight + 1) / 2;
        // Yaw is drawn to the right of the crosshair, 13 or 15 units out in the scaled space.
        g.text(font, yaw, config.rotationAltLayout ? 15 : 13, -half, color, true);
        if (!config.rotationYawOnly) {
            String pitch = pitch(player.getXRot(), config.rotationDecimals);
            // The alternate layout puts the pitch a full line above the crosshair; otherwise it
            // goes below. Either way it is centred horizontally.
            int y = config.rotationAltLayout ? -13 - font.lineHeight : 13;
            g.text(font, pitch, -font.width(pitch) / 2, y, color, true);
        }
        g.pose().popMatrix();
    }
}
