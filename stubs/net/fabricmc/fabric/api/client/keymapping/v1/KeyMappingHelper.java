// Stand-in for Fabric API's key mapping helper (library not available here): keeps the mod's key mappings so the options list them and the launcher can press them.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : MAPPINGS) {
            if (existing == mapping) throw new IllegalArgumentException("Key mapping registered twice: " + mapping.getName());
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The key the mapping is bound to now (after the player rebinds it). */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.key;
    }

    /** The mappings registered so far, in order. */
    public static List<KeyMapping> registered() {
        return Collections.unmodifiableList(MAPPINGS);
    }
}
