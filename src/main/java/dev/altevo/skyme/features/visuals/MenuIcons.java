package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.ChatHeads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

/**
 * Draws a small icon next to well-known vanilla and modded menu entries.
 *
 * <p>Matching is by translatable key rather than by displayed label, so the
 * icons follow the game language. Several keys may share one icon.
 */
public final class MenuIcons {

    /**
     * Horizontal room an icon needs, including the gap to the label.
     */
    public static final int ICON_SPACE = 18;

    private static final int SIZE = 17;
    /** Dark border that sets the front face apart in the multiplayer icon. */
    private static final int FACE_GAP = 0xFF141418;

    /**
     * Maps a translatable key to an icon name; many keys may share one name.
     */
    private static final Map<String, String> ICONS = new HashMap<>();

    /**
     * A key registered twice keeps the last name given.
     */
    private static void icon(String name, String... keys) {
        for (String key : keys) {
            ICONS.put(key, name);
        }
    }

    static {
        // top level
        icon("singleplayer", "menu.singleplayer", "soundCategory.player");
        icon("multiplayer", "menu.multiplayer");
        icon("realms", "menu.online");
        icon("options", "menu.options", "options.title");
        icon("quit", "menu.quit", "menu.returnToMenu", "menu.disconnect");
        icon("mods", "modmenu.title");
        // play actions shared by pause / servers / worlds
        icon("play", "menu.returnToGame", "selectWorld.select", "selectServer.select");
        icon("advancements", "gui.advancements");
        icon("stats", "gui.stats");
        icon("lan", "menu.shareToLan");
        icon("feedback", "menu.sendFeedback", "menu.feedback", "telemetry_info.button.give_feedback");
        icon("bug", "menu.reportBugs");
        // main options categories
        icon("skin", "options.skinCustomisation");
        icon("sounds", "options.sounds", "soundCategory.master");
        icon("video", "options.video");
        icon("controls", "options.controls");
        icon("language", "options.language");
        icon("chat", "options.chat");
        icon("resourcepack", "options.resourcepack");
        icon("accessibility", "options.accessibility");
        icon("telemetry", "options.telemetry");
        icon("credits", "options.credits_and_attribution");
        icon("online", "options.online");
        // single options
        icon("eye", "options.fov");
        icon("sword", "options.difficulty");
        icon("mouse", "options.mouse_settings", "options.sensitivity");
        icon("keyboard", "controls.keybinds");
        icon("reset", "controls.reset", "controls.resetAll", "selectWorld.recreate", "selectServer.refresh");
        icon("map", "options.renderDistance");
        icon("hourglass", "options.simulationDistance");
        icon("brightness", "options.gamma");
        icon("scale", "options.guiScale");
        icon("fullscreen", "options.fullscreen");
        icon("particles", "options.particles");
        icon("graphics", "options.graphics", "options.graphics.preset");
        icon("cloud", "options.renderClouds");
        icon("clock", "options.framerateLimit");
        // the sound dialog, one mark per category
        icon("note", "soundCategory.music");
        icon("disc", "soundCategory.record");
        icon("rain", "soundCategory.weather");
        icon("block", "soundCategory.block");
        icon("creeper", "soundCategory.hostile");
        icon("pig", "soundCategory.neutral");
        icon("leaf", "soundCategory.ambient");
        icon("mic", "soundCategory.voice");
        icon("cursor", "soundCategory.ui");
        // entry management
        icon("plus", "selectWorld.create", "selectServer.add");
        icon("edit", "selectWorld.edit", "selectServer.edit");
        icon("delete", "selectWorld.delete", "selectServer.delete", "selectServer.deleteButton");
        icon("chest", "selectWorld.dataPacks", "selectWorld.experiments");
        icon("rules", "selectWorld.gameRules", "editGamerule.title");
        icon("plug", "selectServer.direct");
        // file operations and confirmations
        icon("folder", "pack.openFolder", "selectWorld.edit.openFolder", "selectWorld.edit.backupFolder");
        icon("done", "gui.done", "gui.yes", "gui.proceed");
        icon("cancel", "gui.cancel", "gui.no");
        icon("back", "gui.back");
    }

    private MenuIcons() {
    }

    /** Whether the toggle is on — the one gate every drawing reads. */
    public static boolean enabled() {
        SkyMeConfig config = SkyMeConfigManager.get();
        return config != null && config.visuals.menuIcons;
    }

    /**
     * The registered key a component matches, if any. A direct key wins; keys
     * under {@code options.*} are also tried one level in, on their first
     * argument when that is a translatable component.
     *
     * <p>{@code null} when disabled, for any non-translatable component or for
     * an unmatched key.
     */
    public static @Nullable String keyFor(Component label) {
        // Anything but a translatable component, including literal text, never gets an icon.
        if (!enabled() || !(label.getContents() instanceof TranslatableContents key)) {
            return null;
        }
        if (ICONS.containsKey(key.getKey())) {
            return key.getKey();
        }
        // Only the first argument is checked, and only one level deep. The direct key is tried
        // first, so it wins over a nested match.
        if (key.getKey().startsWith("options.") && key.getArgs().length > 0
                && key.getArgs()[0] instanceof Component nested
                && nested.getContents() instanceof TranslatableContents nestedKey
                && ICONS.containsKey(nestedKey.getKey())) {
            return nestedKey.getKey();
        }
        return null;
    }

    public static @Nullable String iconFor(Component label) {
        String key = keyFor(label);
        // Every registered key maps to a name, so this is null exactly when keyFor is.
        return key == null ? null : ICONS.get(key);
    }

    /**
     * Draw the icon for a label at {@code x}, centred in the button's {@code size}.
     * Singleplayer and multiplayer draw the local player's face on top of their
     * glyph; without a real skin they fall back to the plain player figure.
     */
    public static void draw(GuiGraphicsExtractor graphics, Component label, int x, int y, int size) {
        String name = iconFor(label);
        if (name == null) {
            return;
        }
        // Centres a 16-high icon in the button: a size of 20 puts it 2 below y.
        int iconY = y + (size - 16) / 2;
        // Only singleplayer and multiplayer need the skin. Without a real one, both fall back to
        // the "player" texture and skip the faces.
        PlayerSkin skin = (name.equals("singleplayer") || name.equals("multiplayer")) ? ownSkin() : null;
        if (skin == null && (name.equals("singleplayer") || name.equals("multiplayer"))) {
            name = "player";
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, SkyMe.id("textures/gui/menu_icons/" + name + ".png"),
                x, iconY, 0.0F, 0.0F, SIZE, SIZE, SIZE, SIZE, 0xFFFFFFFF);
        if (skin == null) {
            return;
        }
        if (name.equals("singleplayer")) {
            // One 12-pixel face, inset 2 from the icon's top-left corner.
            PlayerFaceExtractor.extractRenderState(graphics, skin, x + 2, iconY + 2, 12);
            return;
        }
        // two faces: a dimmed one behind at the top right, and one in front at
        // the bottom left, set off by a dark border
        PlayerFaceExtractor.extractRenderState(graphics, skin, x + 7, iconY + 1, 8);
        // Darkens the back face with 25% black so the front one reads as nearer.
        graphics.fill(x + 7, iconY + 1, x + 15, iconY + 9, 0x40000000);
        // A 9×9 dark square from (x+1, iconY+6). The 8×8 front face drawn at (x+1, iconY+7) leaves
        // the square's top row and right column showing as a border.
        graphics.fill(x + 1, iconY + 6, x + 10, iconY + 15, FACE_GAP);
        PlayerFaceExtractor.extractRenderState(graphics, skin, x + 1, iconY + 7, 8);
    }

    /**
     * The local player's skin, or {@code null} while only a default skin is known.
     */
    private static @Nullable PlayerSkin ownSkin() {
        Minecraft client = Minecraft.getInstance();
        PlayerSkin skin = client.playerSkinRenderCache()
                .getOrDefault(ResolvableProfile.createUnresolved(client.getUser().getName())).playerSkin();
        return ChatHeads.isRealSkin(skin) ? skin : null;
    }

    /** The distinct icons in play, for the coverage test. */
    public static Set<String> iconsForTesting() {
        // "player" is added because draw substitutes it at runtime and no key names it.
        Set<String> names = new HashSet<>(ICONS.values());
        names.add("player");
        return names;
    }

    public static int keysForTesting() {
        // Counts registered keys, not distinct icons.
        return ICONS.size();
    }
}
