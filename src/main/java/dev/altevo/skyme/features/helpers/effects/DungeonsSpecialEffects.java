/*
 * Each chat line is stripped of formatting and passed to onChat. onChat needs the option on and
 * the player in a dungeon, takes the item name after "RARE REWARD! " and looks it up with
 * SpecialEffectItems.findByName. A found stack plays with end-rod particles.
 */
package dev.altevo.skyme.features.helpers.effects;

import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;

/** Rare dungeon rewards ("RARE REWARD! Item" from a chest) of a bundled special item play the special effect. */
public final class DungeonsSpecialEffects {
    /**
     * Everything after the prefix, including any trailing text, becomes the item name.
     */
    static final Pattern DROP = Pattern.compile("^RARE REWARD! (?<item>.+)$");

    private DungeonsSpecialEffects() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar (overlay) messages are ignored.
            if (!overlay) onChat(ChatFormatting.stripFormatting(message.getString()));
        });
    }

    static void onChat(String text) {
        if (!EffectsFeatures.config().specialEffects.rareDungeonDropEffects || !SkyblockState.isInDungeon()) return;
        Matcher matcher = DROP.matcher(text.strip());
        if (!matcher.matches()) return;
        ItemStack stack = SpecialEffectItems.findByName(matcher.group("item"));
        // An empty stack means the name matched no special item, so nothing plays.
        if (!stack.isEmpty()) SpecialEffects.displaySpecialEffect(stack, ParticleTypes.END_ROD);
    }
}
