package dev.altevo.skyme.features.dungeons.core;

import dev.altevo.skyme.config.SafetySwitch;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The shared predicate for blocking accidental clicks; sneaking means "I mean it", so the
 * sneaking case stays fully vanilla. */
public final class WrongClicks {

    private WrongClicks() {}

    /**
     * Whether a click may be blocked: client side AND not sneaking AND the supplied rule check
     * passes the {@link SafetySwitch}. A fault reads as not blocked.
     *
     * @param stackSupplier whether the rule applies to this click
     */
    public static boolean mayBlock(Player player, Level level, BooleanSupplier stackSupplier) {
        try {
            // The side and sneak checks come first, so the supplier never runs on the server or
            // while sneaking.
            return level.isClientSide()
                    && !player.isShiftKeyDown()
                    && SafetySwitch.allowed(stackSupplier.getAsBoolean());
        } catch (Exception e) {
            return false;
        }
    }
}
