// Stand-in for the game's key mapping (game not available here): a named binding to a key with its category; presses are counted so consumeClick() reports them, as the game does.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, KeyMapping> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    public InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        MAP.put(this.key, this);
    }

    /** A press of the key: counts a click on the mapping bound to it. */
    public static void click(InputConstants.Key key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) ++mapping.clickCount;
    }

    /** Stand-in only: one press of this mapping (many mappings share the unbound key, so the launcher presses them by name). */
    public void click() {
        ++clickCount;
    }

    /** The key went down or up: the mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.setDown(down);
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) MAP.put(mapping.key, mapping);
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL.values()) mapping.release();
    }

    /** Stand-in only: the mappings made so far by name, so the launcher can press one. */
    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        --clickCount;
        return true;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(KeyEvent event) {
        return event.key() == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == event.scancode()
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Mappings sort only by name here. The game sorts by category first and then compares the
        // translated names.
        return name.compareTo(other.name);
    }

    /** A group of key mappings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }

        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}
