// Stand-in for the game's options (game not available here): the settings and the vanilla key mappings, kept in memory.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.repository.PackRepository;
import org.lwjgl.glfw.GLFW;

public class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(Identifier.withDefaultNamespace("movement"));
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.withDefaultNamespace("inventory"));
    private static final KeyMapping.Category MULTIPLAYER = KeyMapping.Category.register(Identifier.withDefaultNamespace("multiplayer"));
    private static final KeyMapping.Category MISC = KeyMapping.Category.register(Identifier.withDefaultNamespace("misc"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, MOVEMENT);
    /**
     * The toggle supplier always gives false, so sneak and sprint (next line) always act as held
     * keys here; in the game it reads the toggle-sneak and toggle-sprint settings.
     */
    public final KeyMapping keyShift = new ToggleKeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT, () -> false, true);
    public final KeyMapping keySprint = new ToggleKeyMapping("key.sprint", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT, () -> false, true);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, INVENTORY);
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Q, INVENTORY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_T, MULTIPLAYER);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_TAB, MULTIPLAYER);
    public final KeyMapping keyAdvancements = new KeyMapping("key.advancements", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L, MISC);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;

    public List<String> resourcePacks = new ArrayList<>();
    public boolean advancedItemTooltips;
    public boolean smoothCamera;
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private final OptionInstance<Double> chatScale = new OptionInstance<>("options.chat.scale", 1.0);
    private final OptionInstance<Double> chatWidth = new OptionInstance<>("options.chat.width", 1.0);
    private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>("options.chat.height.focused", 1.0);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>("options.ao", true);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>("options.fullscreen", false);
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>("options.attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("options.renderClouds", CloudStatus.FANCY);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_1 + i, INVENTORY);
        }
        // The list holds only these 23 mappings (the 14 named here plus 9 hotbar slots); the
        // game's list also carries its other keys, such as screenshot, pick item and swap hands,
        // so code walking keyMappings sees fewer here.
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
                keyDrop, keyInventory, keyChat, keyPlayerList, keyAdvancements));
        all.addAll(List.of(keyHotbarSlots));
        keyMappings = all.toArray(KeyMapping[]::new);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public CloudStatus getCloudStatus() {
        return cloudStatus.get();
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }

    public OptionInstance<Double> chatWidth() {
        return chatWidth;
    }

    public OptionInstance<Double> chatHeightFocused() {
        return chatHeightFocused;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    /** Black at the text-background opacity setting. */
    public int getBackgroundColor(float defaultOpacity) {
        // The argument is ignored and the setting always decides, e.g. 0.5 gives round(127.5) =
        // 128, so 0x80000000; the game uses the argument instead when the text background is set
        // for chat only.
        return Math.round(textBackgroundOpacity.get().floatValue() * 255.0F) << 24;
    }

    public int getBackgroundColor(int defaultColor) {
        // The default color is ignored here too; the game returns it unchanged when the text
        // background is set for chat only.
        return Math.round(textBackgroundOpacity.get().floatValue() * 255.0F) << 24;
    }

    public void loadSelectedResourcePacks(PackRepository repository) {
        repository.setSelected(resourcePacks);
    }

    public void updateResourcePacks(PackRepository repository) {
        // Only the ids are copied; the game also leaves out fixed-position packs, saves the
        // options and reloads resources when the selection changed.
        resourcePacks = new ArrayList<>(repository.getSelectedIds());
    }

    /** Options are kept in memory only. */
    public void save() {
    }
}
