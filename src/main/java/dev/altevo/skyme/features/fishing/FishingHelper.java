/*
 * Keeps two pieces of fishing state. On each client tick, startTime records when the player's
 * current bobber entity appeared, and goes back to 0 while there is none. Catches from
 * SeaCreatureDetection arrive through a fish listener, which turns the creature's rarity text into
 * a Rarity and shows a coloured title if that rarity meets the configured minimum. isHiddenRod is
 * a separate predicate for deciding whether another player's bobber should be hidden.
 */
package dev.altevo.skyme.features.fishing;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.skyhanni.SeaCreatureDetection;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;

/**
 * Fishing helper: the time of the current cast (0 while no bobber is out) for the bobber timer, and a
 * title for each caught sea creature at or above the configured rarity.
 */
public final class FishingHelper {
    /** When the current bobber was cast, 0 with none out. */
    public static long startTime = 0L;

    private static FishingHook bobber = null;
    private static boolean initialized = false;

    private FishingHelper() {
    }

    public static void init() {
        // Guards against registering the tick handler and the fish listener a second time.
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(FishingHelper::onTick);
        SeaCreatureDetection.init();
        SeaCreatureDetection.addFishListener((creature, doubleHook) -> onCatch(creature.name(), creature.rarity(), doubleHook));
    }

    private static void onTick(Minecraft client) {
        FishingHook current = client.player == null ? null : client.player.fishing;
        if (current == null || current.isRemoved()) {
            bobber = null;
            startTime = 0L;
        } else if (current != bobber) {
            bobber = current;
            startTime = System.currentTimeMillis();
        }
    }

    /** Another player's bobber, hidden while the hide-other-players'-rods option is on. */
    public static boolean isHiddenRod(Entity entity) {
        // The owner check means the local player's own bobber is never hidden, whatever the option
        // says.
        return entity instanceof FishingHook hook && SkyMeConfigManager.get().fishing.hideOtherPlayersRods
                && SkyblockState.skyblockFeaturesActive() && hook.getPlayerOwner() != Minecraft.getInstance().player;
    }

    static void onCatch(String name, String rarityName, boolean doubleHook) {
        var config = SkyMeConfigManager.get().fishing;
        if (!config.enableFishingHelper || !SkyblockState.skyblockFeaturesActive()) return;
        Rarity rarity;
        try {
            // Upper-cases the rarity text and turns spaces into underscores so it matches a
            // constant name; text with no matching constant becomes UNKNOWN.
            rarity = Rarity.valueOf(rarityName.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            rarity = Rarity.UNKNOWN;
        }
        // Relies on Rarity constants being declared from lowest to highest, so the ordinal
        // comparison means "at least the configured minimum". UNKNOWN is never announced.
        if (rarity == Rarity.UNKNOWN || rarity.ordinal() < config.minimumNotificationRarity.ordinal()) return;
        Component text = Component.literal((doubleHook ? "Double " : "") + name).withColor(rarity.color);
        TitleContainer.addTitle(new Title(text), 60);
    }
}
