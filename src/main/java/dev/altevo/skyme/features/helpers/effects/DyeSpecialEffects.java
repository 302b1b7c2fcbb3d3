/*
 * Chat lines are stripped of formatting and passed to onChat, which reacts only when the finder
 * named in the line is the local player. The dye name is looked up with
 * SpecialEffectItems.findByName, and a found stack plays with happy-villager particles.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;

/** "WOW! Player found a Something Dye!" for the player themself plays the special effect with the dye. */
public final class DyeSpecialEffects {
    /**
     * Allows an optional bracketed rank before the name, an optional "a" or "an", and an optional
     * "#number" after the dye. "WOW! [MVP] Player found a Sky Dye #12!" gives player "Player" and
     * dye "Sky Dye".
     */
    static final Pattern DYE = Pattern.compile("^WOW! (?:\\[[^]]+] )?(?<player>\\w+) found (?:an? )?(?<dye>.+ Dye)(?: #\\d+)?!.*$");

    private DyeSpecialEffects() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChat(ChatFormatting.stripFormatting(message.getString()));
        });
    }

    static void onChat(String text) {
        if (!EffectsFeatures.config().specialEffects.rareDyeDropEffects || !SkyblockState.skyblockFeaturesActive()) return;
        Matcher matcher = DYE.matcher(text.strip());
        var player = Minecraft.getInstance().player;
        // player is null until a world is joined. The name must match exactly, case included, so
        // other players' finds are ignored.
        if (!matcher.matches() || player == null || !matcher.group("player").equals(player.getName().getString())) return;
        ItemStack stack = SpecialEffectItems.findByName(matcher.group("dye"));
        if (!stack.isEmpty()) SpecialEffects.displaySpecialEffect(stack, ParticleTypes.HAPPY_VILLAGER);
    }
}
