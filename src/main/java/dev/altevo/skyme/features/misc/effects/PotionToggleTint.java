package dev.altevo.skyme.features.misc.effects;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Tints the "Toggle Potion Effects" container slots:
 * slots whose lore shows DISABLED are tinted {@code misc.effects.toggleTint.disabledColor},
 * ENABLED slots {@code enabledColor}, both at {@code alpha}. Matched by container title.
 * The classifier strips section-sign colour codes then checks disabled-before-enabled,
 * pure for tests.
 */
public final class PotionToggleTint extends SimpleContainerSolver {
    private static final String DISABLED = "DISABLED";
    private static final String ENABLED = "ENABLED";

    private PotionToggleTint() {
        // Regex matches the phrase anywhere in the title, so prefixes or suffixes around it still
        // match.
        super(".*Toggle Potion Effects.*");
    }

    public static void init() {
        ContainerSolverManager.registerSolver(new PotionToggleTint());
    }

    static EffectsConfig.ToggleTint config() {
        return SkyMeConfigManager.get().misc.effects.toggleTint;
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> containerItems) {
        List<ColorHighlight> out = new ArrayList<>();
        EffectsConfig.ToggleTint cfg = config();
        // Clamped to one byte, then moved to the alpha position. Example: alpha 128 gives
        // 0x80000000. With disabledColor 0xFF0000 the tint is 0x80FF0000.
        int alphaBase = Math.clamp(cfg.alpha, 0, 255) << 24;
        for (Int2ObjectMap.Entry<ItemStack> entry : containerItems.int2ObjectEntrySet()) {
            State state = classify(entry.getValue());
            if (state == State.DISABLED) {
                // Masking drops any alpha stored in the colour so that only alphaBase sets it.
                out.add(new ColorHighlight(entry.getIntKey(),
                        alphaBase | (cfg.disabledColor & 0xFFFFFF)));
            } else if (state == State.ENABLED) {
                out.add(new ColorHighlight(entry.getIntKey(),
                        alphaBase | (cfg.enabledColor & 0xFFFFFF)));
            }
        }
        return out;
    }

    /** The DISABLED/ENABLED state classified from a slot's lore. */
    enum State {
        /** Slot is not one of the tinted effect toggles. */
        NONE,
        /** First matching lore line contains DISABLED (checked first on each line). */
        DISABLED,
        /** First matching lore line contains ENABLED. */
        ENABLED
    }

    /** Pure lore classification: DISABLED before ENABLED, colour codes stripped. */
    static State classify(ItemStack stack) {
        // Empty or null slots are never tinted.
        if (stack == null || stack.isEmpty()) {
            return State.NONE;
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null || lore.lines().isEmpty()) {
            return State.NONE;
        }
        for (Component line : lore.lines()) {
            // Removes each section sign together with the one character after it, e.g.
            // "§cDISABLED" becomes "DISABLED".
            String text = line.getString().replaceAll("§.", "");
            // DISABLED must be tested first, because "ENABLED" is a substring of "DISABLED" and
            // would otherwise match. The first line containing either word decides, and later
            // lines are ignored.
            if (text.contains(DISABLED)) {
                return State.DISABLED;
            }
            if (text.contains(ENABLED)) {
                return State.ENABLED;
            }
        }
        return State.NONE;
    }

    /** Test hook: the enum name, independent of {@link State}'s visibility. */
    public static String classifyForTesting(ItemStack stack) {
        return classify(stack).name();
    }
}
