/*
 * Registers two unbound key mappings that flip the saved sprint-toggle and sneak-toggle settings,
 * and a HUD indicator. init must run before tick, because tick skips null keys. Each tick consumes
 * every queued click, flips the matching setting once per click and announces the new state in the
 * action bar. Both flags live in the shared config object, which is saved on every change. Turning
 * a toggle off releases the vanilla sprint or sneak mapping unless its bound key is still
 * physically pressed. The Hud element reads the same config and the vanilla key states through
 * hudText to decide whether to draw and which label to show.
 */
package dev.altevo.skyme.features.clientvisuals;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Toggle sprint / sneak.
 *
 * <p>One key per toggle flips the setting and announces the new state in the action bar. A small
 * HUD element shows while a toggle is active and its movement key is down.
 */
public final class ToggleMovement {

    /**
     * Null until init runs. Both mappings are registered with no default binding
     * (InputConstants.UNKNOWN), so they do nothing until the player binds them.
     */
    private static KeyMapping sprintKey;
    private static KeyMapping sneakKey;

    private ToggleMovement() {}

    /**
     * Reads the live config through the manager on every call instead of keeping a reference to
     * it.
     */
    private static ClientVisualsConfig.ToggleMovement config() {
        return SkyMeConfigManager.get().clientVisuals.toggleMovement;
    }

    /**
     * Must run once before tick. Registration also adds the indicator to HudManager, so calling
     * this twice would register a second HUD element.
     */
    static void init() {
        sprintKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.toggleSprint", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
                SkyMe.KEYBINDING_CATEGORY));
        sneakKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.toggleSneak", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
                SkyMe.KEYBINDING_CATEGORY));
        HudManager.register(new Hud());
    }

    /** Whether the sprint key currently toggles. */
    public static boolean sprintToggles() {
        return config().toggleSprint;
    }

    /** Whether sneak currently toggles. */
    public static boolean sneakToggles() {
        return config().toggleSneak;
    }

    static void tick(Minecraft minecraft) {
        // The loop consumes every click queued since the last tick. Two presses within one tick
        // flip the setting twice, ending where it started, and show two announcements.
        while (sprintKey != null && sprintKey.consumeClick()) {
            setSprint(!config().toggleSprint);
            // Reads the config after setSprint, so the message reports the value that was just
            // saved.
            announce(minecraft, "skyme.toggleMovement.sprint", config().toggleSprint);
        }

        while (sneakKey != null && sneakKey.consumeClick()) {
            setSneak(!config().toggleSneak);
            announce(minecraft, "skyme.toggleMovement.sneak", config().toggleSneak);
        }
    }

    /** Turns sprint toggling on or off, persisting it. Turning it off lets go of sprint unless it is physically held. */
    public static void setSprint(boolean on) {
        config().toggleSprint = on;
        SkyMeConfigManager.save();
        // Only switching off touches the key state; switching on leaves the vanilla mapping as it
        // is.
        if (!on) {
            letGoUnlessHeld(Minecraft.getInstance().options.keySprint);
        }
    }

    /** Turns sneak toggling on or off, persisting it. Turning it off lets go of sneak unless it is physically held. */
    public static void setSneak(boolean on) {
        config().toggleSneak = on;
        SkyMeConfigManager.save();
        if (!on) {
            letGoUnlessHeld(Minecraft.getInstance().options.keyShift);
        }
    }

    private static void letGoUnlessHeld(KeyMapping key) {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns early if the mapping isn't down. It also returns early while a screen is open,
        // in which case the mapping is left down.
        if (!key.isDown() || minecraft.gui.screen() != null) {
            return;
        }

        // Only release the mapping when its bound key isn't physically down.
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(key);
        // Only keyboard bindings are checked physically. If sneak is bound to a mouse button, the
        // type isn't KEYSYM, so stillHeld is false and the mapping is released even if that button
        // is held.
        boolean stillHeld = bound.getType() == InputConstants.Type.KEYSYM
                && !bound.equals(InputConstants.UNKNOWN)
                && InputConstants.isKeyDown(minecraft.getWindow(), bound.getValue());
        if (!stillHeld) {
            key.setDown(false);
        }
    }

    private static void announce(Minecraft minecraft, String key, boolean on) {
        // With no player, for example on the title screen, the message is skipped, but the setting
        // has already been flipped and saved.
        if (minecraft.player == null) {
            return;
        }
        // The translation gets one argument: a green "on" or a red "off" component.
        minecraft.player.sendOverlayMessage(Component.translatable(key,
                on ? Component.translatable("skyme.toggleMovement.on").withStyle(ChatFormatting.GREEN)
                        : Component.translatable("skyme.toggleMovement.off").withStyle(ChatFormatting.RED)));
    }

    /** The label the HUD shows, or null when the element should hide. */
    static Component hudText(boolean editor) {
        Minecraft minecraft = Minecraft.getInstance();

        // The editor needs a preview even from a menu.
        if (editor) {
            return Component.translatable("skyme.toggleMovement.hud.sprinting");
        }
        // Sneak is checked first. With both toggles on and both keys down, the label reads
        // sneaking.
        if (config().toggleSneak && minecraft.options.keyShift.isDown()) {
            return Component.translatable("skyme.toggleMovement.hud.sneaking");
        }
        if (config().toggleSprint && minecraft.options.keySprint.isDown()) {
            return Component.translatable("skyme.toggleMovement.hud.sprinting");
        }
        return null;
    }

    /** Whether both keys read as unbound. For automated testing. */
    public static boolean keysUnboundForTesting() {
        // False before init, because both fields are still null; true only when both mappings are
        // unbound.
        return sprintKey != null && sprintKey.isUnbound() && sneakKey != null && sneakKey.isUnbound();
    }

    /** The sprint key mapping for tests to drive. */
    public static KeyMapping sprintKeyForTesting() {
        return sprintKey;
    }

    /** The little indicator that only shows while a toggle is holding a key down. */
    static final class Hud extends HudElement {

        static final String ID = "toggle_movement";

        Hud() {
            super(ID, Component.translatable("skyme.toggleMovement.hud.name"));
        }

        /**
         * Hidden unless the HUD option is on and at least one of the two toggles is enabled.
         */
        @Override
        public boolean isEnabled() {
            ClientVisualsConfig.ToggleMovement c = config();
            return c.hud && (c.toggleSprint || c.toggleSneak);
        }

        @Override
        public boolean shouldRender() {
            // Adds the live check on top of isEnabled: a player must exist and a toggled movement
            // key must be down.
            return Minecraft.getInstance().player != null && hudText(false) != null;
        }

        /**
         * Falls back to the sprinting label, so width and render never receive null even if
         * hudText returns null.
         */
        private Component text(boolean editor) {
            Component preview = hudText(editor);
            return preview != null ? preview : Component.translatable("skyme.toggleMovement.hud.sprinting");
        }

        @Override
        public int width(boolean editor) {
            return Minecraft.getInstance().font.width(text(editor));
        }

        @Override
        public int height(boolean editor) {
            return 9;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean editor, float partialTick) {
            graphics.text(Minecraft.getInstance().font, text(editor), 0, 0, 0xFFFFFFFF, true);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
            // By default the indicator sits 4 pixels in from the top-left corner.
            return 4;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
            return 4;
        }
    }
}
