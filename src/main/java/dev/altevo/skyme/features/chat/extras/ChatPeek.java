/*
 * Registers the chat peek key mapping and decides on each call whether peek mode is on. It polls
 * the live state of the bound key or mouse button through GLFW, so nothing has to track press and
 * release events.
 */
package dev.altevo.skyme.features.chat.extras;

import com.mojang.blaze3d.platform.InputConstants;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudEditorScreen;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;

import org.lwjgl.glfw.GLFW;

/**
 * Chat peeking: active while the bound key (or mouse button) is held.
 */
public final class ChatPeek {

    /**
     * Null until init runs; peek treats null as not held.
     */
    private static KeyMapping key;

    /** Tests may enable peeking without holding the key. */
    static boolean forceForTesting = false;

    private ChatPeek() {
    }

    static void init() {
        // Defaults to Z on the keyboard and is placed in the mod's key binding category.
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.chatPeek",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_Z,
                SkyMe.KEYBINDING_CATEGORY));
    }

    /** Whether chat should currently be rendered in peek mode. */
    public static boolean peek() {
        Minecraft mc = Minecraft.getInstance();
        // These checks come before the test flag, so even forced peeking needs a player in the
        // world and the option enabled.
        if (mc.player == null || !SkyMeConfigManager.get().chatExtras.chatPeek.enabled) {
            return false;
        }
        if (forceForTesting) {
            return true;
        }
        if (key == null) {
            return false;
        }
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(key);
        if (bound.equals(InputConstants.UNKNOWN)) {
            return false;
        }
        Screen screen = mc.gui.screen();
        if (screen instanceof AbstractSignEditScreen
                || screen instanceof YACLScreen
                || screen instanceof HudEditorScreen) {
            // No peeking on sign, config or HUD editor screens.
            return false;
        }
        // isKeyDown only reads keyboard keys, so a mouse-button binding is polled through GLFW by
        // its button number.
        if (bound.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(mc.getWindow().handle(), bound.getValue()) == GLFW.GLFW_PRESS;
        }
        return InputConstants.isKeyDown(mc.getWindow(), bound.getValue());
    }
}
