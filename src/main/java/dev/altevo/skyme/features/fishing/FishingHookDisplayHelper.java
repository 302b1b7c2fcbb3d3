/*
 * Finds the countdown name tag that hangs over the player's own bobber. Each client tick it clears
 * fishingHookArmorStand, then scans rendered entities for a named armour stand close to the hook
 * whose name is a number or "!!!". The HUD reads that field. In crosshair mode a single shared
 * title is given the stand's text and queued again on every tick.
 */
package dev.altevo.skyme.features.fishing;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.FishingHook;

import org.jspecify.annotations.Nullable;

/**
 * The reel timer: the name-tag armour stand over the player's bobber ("1.5" counting down, then
 * "!!!") is found each tick; the HUD shows it, or in crosshair mode it is shown as a title.
 */
public final class FishingHookDisplayHelper {
    /**
     * Null whenever the display is off, there is no live bobber, or no matching stand was found on
     * the last tick.
     */
    public static @Nullable Entity fishingHookArmorStand = null;

    private static final Title TITLE = new Title(Component.empty());
    private static boolean initialized = false;

    private FishingHookDisplayHelper() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(FishingHookDisplayHelper::onTick);
    }

    private static void onTick(Minecraft client) {
        // Cleared first, so a stand from an earlier tick never survives a tick in which nothing
        // matches.
        fishingHookArmorStand = null;
        SkyMeConfig.Fishing config = SkyMeConfigManager.get().fishing;
        if (config.fishingHookDisplay == SkyMeConfig.Fishing.FishingHookDisplay.OFF || client.player == null || client.level == null) return;
        FishingHook hook = client.player.fishing;
        if (hook == null || hook.isRemoved()) return;
        for (Entity entity : client.level.entitiesForRendering()) {
            // The squared distance below 4 means within 2 blocks of the hook. The pattern accepts
            // "!!!", whole numbers such as "3", and one decimal such as "1.5", but not "1.25". The
            // first match in entity order wins.
            if (entity instanceof ArmorStand && entity.hasCustomName()
                    && entity.position().distanceToSqr(hook.position()) < 4
                    && entity.getName().getString().matches("!!!|\\d+(?:\\.\\d)?")) {
                fishingHookArmorStand = entity;
                break;
            }
        }
        if (fishingHookArmorStand != null && config.fishingHookDisplay == SkyMeConfig.Fishing.FishingHookDisplay.CROSSHAIR) {
            String name = fishingHookArmorStand.getName().getString();
            // "!!!" is shown bold red and the countdown yellow.
            TITLE.setText(Component.literal((name.equals("!!!") ? "§c§l" : "§e") + name));
            // Uses a short duration and queues again on every tick, so the title lasts only while
            // the stand keeps being found.
            TitleContainer.addTitle(TITLE, 2);
        }
    }
}
