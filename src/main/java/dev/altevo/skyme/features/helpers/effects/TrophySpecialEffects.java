/*
 * Chat lines are stripped of formatting and passed to onChat, which needs the option on and
 * SkyBlock features active. It takes the fish name from a DIAMOND catch line and looks it up with
 * SpecialEffectItems.findByName, and a found stack plays with flame particles.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;

/** A DIAMOND trophy fish ("TROPHY FISH! You caught a Golden Fish DIAMOND.") plays the special effect with that fish. */
public final class TrophySpecialEffects {
    /**
     * Only the DIAMOND tier matches, and the final period is optional. "TROPHY FISH! You caught a
     * Golden Fish DIAMOND." gives "Golden Fish", which is looked up without the tier.
     */
    static final Pattern TROPHY = Pattern.compile("^TROPHY FISH! You caught an? (?<fish>.+) DIAMOND\\.?$");

    private TrophySpecialEffects() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChat(ChatFormatting.stripFormatting(message.getString()));
        });
    }

    static void onChat(String text) {
        if (!EffectsFeatures.config().specialEffects.trophyDropEffects || !SkyblockState.skyblockFeaturesActive()) return;
        Matcher matcher = TROPHY.matcher(text.strip());
        if (!matcher.matches()) return;
        ItemStack stack = SpecialEffectItems.findByName(matcher.group("fish"));
        if (!stack.isEmpty()) SpecialEffects.displaySpecialEffect(stack, ParticleTypes.FLAME);
    }
}
