/*
 * Raises a title and a repeated sound when a teammate becomes low. One tick handler drives both:
 * every 4th tick it plays one queued sound, and every 5th tick it checks teammates. check records
 * alerted names in ALERTED, so each drop to low alerts once, and removes a name when its teammate
 * recovers. Everything is cleared when the feature is off, outside a dungeon, or without a player.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonPlayer;
import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.secrets.DungeonPlayerManager;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * A teammate dropping to low health (the sidebar writes it yellow or red) raises a title and a sound
 * repeated the configured number of times, once per drop; optionally only while you play Healer.
 */
public final class LowHealthAlert {
    /**
     * Names of teammates already alerted for their current drop; a name is removed once that
     * teammate is no longer low.
     */
    private static final Set<String> ALERTED = new HashSet<>();
    /**
     * The number of sounds still queued, one played per 4 ticks; a new alert replaces this count
     * rather than adding to it.
     */
    private static int soundsLeft;
    /**
     * A running tick counter, used here only for the modulo schedules.
     */
    private static int ticks;

    private LowHealthAlert() {
    }

    private static ShDungeonChatConfig.LowHealthAlert config() {
        return ShDungeonChat.config().dungeon.lowHealthAlert;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            if (soundsLeft > 0 && ticks % 4 == 0) {
                soundsLeft--;
                // The action passed in plays an anvil sound as a UI sound at the configured pitch.
                SkyMeSounds.play(SkyMeSound.TEAMMATE_LOW_HEALTH, () -> client.getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.ANVIL_LAND, config().pitch, 1.0F)));
            }
            if (ticks % 5 == 0) check(client);
        });
    }

    private static void check(Minecraft client) {
        if (!config().enabled || !ShDungeonApi.inDungeon() || client.player == null) {
            ALERTED.clear();
            return;
        }
        // This return does not clear ALERTED, so names already alerted are not alerted again when
        // the player is Healer once more.
        if (config().onlyWhileHealer && DungeonPlayerManager.getClassFromPlayer(client.player) != DungeonClass.HEALER) return;
        for (SbaDungeonPlayer player : SbaDungeonManager.getTeammates().values()) {
            // Ghosts never count as low, so a dead teammate leaves ALERTED and can alert again
            // after coming back.
            boolean low = !player.isGhost() && (player.isLow() || player.isCritical());
            if (!low) {
                ALERTED.remove(player.getName());
            } else if (ALERTED.add(player.getName())) {
                TitleContainer.addTitle(new Title(Component.literal(player.getName() + " is low!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)), 30);
                // At least one sound, even when repeatSound is 0 or below; repeatSound 3 plays
                // three sounds, one every fourth tick.
                soundsLeft = Math.max(1, config().repeatSound);
            }
        }
    }
}
