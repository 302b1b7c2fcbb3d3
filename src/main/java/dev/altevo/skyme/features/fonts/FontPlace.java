package dev.altevo.skyme.features.fonts;

import dev.isxander.yacl3.gui.controllers.PopupControllerScreen;
import dev.altevo.skyme.mixin.ui.SettingsPopupScreenAccessor;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Which place (rather than which widget) is drawing text right now.
 *
 * <p>An explicitly pushed place wins. Otherwise the open screen decides: a chat screen is
 * {@link #CHAT}, a SkyMe screen is {@link #SKYME}, anything else is {@link #MENUS}. With no
 * screen open, text is {@link #HUD} while a world is loaded and {@link #MENUS} otherwise.
 *
 * <p>The screen classification is cached per screen instance.
 */
public enum FontPlace {
	MENUS,
	SKYME,
	TOOLTIPS,
	CHAT,
	HUD,
	WORLD;

	/**
	 * Holds 32 places. Deeper pushes are counted but not stored, so pops stay balanced.
	 */
	private static final FontPlace[] STACK = new FontPlace[32];
	private static int depth;
	private static @Nullable Screen lastScreen;
	private static FontPlace lastPlace = MENUS;

	public static void push(FontPlace place) {
		if (depth < STACK.length) STACK[depth] = place;
		depth++;
	}

	public static void pop() {
		if (depth > 0) depth--;
	}

	public static FontPlace current() {
		// Beyond the stack's capacity, the deepest stored place is returned.
		if (depth > 0) return STACK[Math.min(depth, STACK.length) - 1];
		Minecraft mc = Minecraft.getInstance();
		Screen screen = mc.gui == null ? null : mc.gui.screen();
		if (screen != null) {
			// Compared by identity. of() runs only when a different screen instance opens.
			if (screen != lastScreen) {
				lastPlace = of(screen);
				lastScreen = screen;
			}
			return lastPlace;
		}
		// No screen: HUD when a world is loaded, menus otherwise.
		return mc.level != null ? HUD : MENUS;
	}

	public static FontPlace of(@Nullable Screen screen) {
		if (screen == null) return MENUS;
		if (screen instanceof ChatScreen) return CHAT;
		// A popup is classified by the screen behind it.
		Screen core = screen instanceof PopupControllerScreen popup
			? ((SettingsPopupScreenAccessor) popup).skyme$background() : screen;
		// Any screen class in the SkyMe package counts, as does the settings skin.
		if (core.getClass().getName().startsWith("dev.altevo.skyme.") || SkyMeSettingsSkin.isSkyMeSettings(core)) {
			return SKYME;
		}
		return MENUS;
	}

	/** Test hook: the current push depth. */
	public static int depthForTesting() {
		return depth;
	}
}
