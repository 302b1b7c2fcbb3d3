/*
 * Chat lines are stripped of formatting and passed to onChat, which needs the option on and
 * SkyBlock features active. It reduces a drop line to the bare item name and looks it up with
 * SpecialEffectItems.findByName. A found stack plays with firework particles.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;

/** Rare drops ("RARE DROP! Item (+N% ✯ Magic Find)" and the crazier kinds) of a bundled special item play the special effect. */
public final class RareDropSpecialEffects {
    /**
     * The optional "(Nx) " count and Magic Find suffix are kept out of the lazy item group. "RARE
     * DROP! (2x) Foo (+123% ✯ Magic Find)" gives item "Foo".
     */
    static final Pattern DROP = Pattern.compile("^(?:RARE|VERY RARE|CRAZY RARE|INSANE|PRAY RNGESUS|PET) DROP! (?:\\(\\d+x\\) )?(?<item>.+?)(?: \\(\\+[\\d,]+% ✯ Magic Find\\))?$");

    private RareDropSpecialEffects() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChat(ChatFormatting.stripFormatting(message.getString()));
        });
    }

    static void onChat(String text) {
        if (!EffectsFeatures.config().specialEffects.rareDropEffects || !SkyblockState.skyblockFeaturesActive()) return;
        Matcher matcher = DROP.matcher(text.strip());
        if (!matcher.matches()) return;
        ItemStack stack = SpecialEffectItems.findByName(matcher.group("item"));
        // An empty stack means no special item has that name, so nothing plays.
        if (!stack.isEmpty()) SpecialEffects.displaySpecialEffect(stack, ParticleTypes.FIREWORK);
    }
}
