/*
 * Each mob health update passes through a chain of checks. The feature must be on, the entity not
 * a player or armor stand, the mob dead, no quest running, you in a slayer area, the mob within 6
 * blocks of you, and the cooldown over. Only then does it send the chat line and, if chosen, a
 * title with sound.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.title.Title;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Killing mobs in a slayer area with no slayer quest on wastes the kills: the first such kill near you
 * warns in chat (and with a title), at most once a minute.
 */
public final class SlayerQuestWarning {
    private static final long COOLDOWN_MILLIS = 60_000;
    private static final double RANGE = 6.0;
    /**
     * Starts at 0, so the first qualifying kill always warns.
     */
    private static long lastWarning;

    private SlayerQuestWarning() {
    }

    public static void init() {
    }

    private static boolean inSlayerArea() {
        return Slayers.isInSpidersDen() || Slayers.isInTheEnd() || Slayers.isInCrimson() || Slayers.isInPark()
                || Slayers.isInTheRift() || Slayers.isInHub() && Slayers.area().contains("Graveyard");
    }

    /** A mob's health changed: one that just died next to you counts as your kill. */
    public static void onEntityHealthUpdate(LivingEntity entity) {
        if (!Slayers.config().skyhanni.questWarning || entity instanceof Player || entity instanceof ArmorStand) return;
        // Health at or below 0 is taken as the death.
        if (entity.getHealth() > 0 || SlayerManager.isInSlayerQuest() || !inSlayerArea()) return;
        Player player = Minecraft.getInstance().player;
        if (player == null || entity.distanceTo(player) > RANGE) return;
        long now = System.currentTimeMillis();
        // Example: a warning at time t blocks the next one until t + 60,000 ms, so a kill at t +
        // 30 s stays silent.
        if (now - lastWarning < COOLDOWN_MILLIS) return;
        lastWarning = now;
        SkyMe.message(Component.literal("You have no slayer quest active!").withStyle(ChatFormatting.RED));
        if (Slayers.config().skyhanni.questWarningTitle) {
            Slayers.addTitleAndPlaySound(new Title(Component.literal("No slayer quest!").withStyle(ChatFormatting.RED)));
        }
    }
}
