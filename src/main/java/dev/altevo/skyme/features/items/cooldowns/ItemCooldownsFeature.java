/*
 * Connects item cooldown tracking to client events. init loads the cooldown table first, then
 * registers a use-item handler and two game-message handlers that forward to SkyblockerCooldowns
 * and SbaCooldowns. Each handler catches exceptions and logs them through ItemsErrors, so an error
 * in a tracker does not propagate into the event.
 */
package dev.altevo.skyme.features.items.cooldowns;

import dev.altevo.skyme.features.items.ItemsErrors;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;

public final class ItemCooldownsFeature {
    private ItemCooldownsFeature() {
    }

    public static void init() {
        // This runs before the handlers are registered, because every cooldown duration comes from
        // the table it loads.
        SbaCooldowns.load();

        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Only the client-side call is tracked, so one use is not counted twice.
            if (!level.isClientSide()) {
                return InteractionResult.PASS;
            }
            try {
                SkyblockerCooldowns.onItemInteract(player);
                SbaCooldowns.onUseItem(player);
            } catch (Exception e) {
                ItemsErrors.log("Item cooldowns (use item)", e);
            }
            // PASS is returned in every case, so the item is still used normally and later
            // callbacks still run.
            return InteractionResult.PASS;
        });

        ClientReceiveMessageEvents.GAME.register((message, overlay) -> onChat(message, overlay));
        // Messages that another listener cancelled are also fed to onChat, so cooldowns still
        // start when the message is hidden.
        ClientReceiveMessageEvents.GAME_CANCELED.register((message, overlay) -> onChat(message, overlay));
    }

    private static void onChat(Component message, boolean overlay) {
        if (overlay) {
            // The overlay is not chat
            return;
        }
        try {
            SbaCooldowns.onChat(message);
        } catch (Exception e) {
            ItemsErrors.log("Item cooldowns (chat)", e);
        }
    }
}
