/*
 * Remembers which players were punched for the Punchcard and which are still nearby. onPunch
 * stores the last player hit and the time. A matching chat message within two seconds confirms
 * that name into punched. Every 10 ticks onTick lists nearby players not yet punched. lines builds
 * the HUD text, and Glow colours players by that state. Changing island drops the pending target
 * and the nearby list; punched is emptied only by the reset command.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.glow.MobGlowAdder;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.hud.HudElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Punchcard Artifact: remembers the players punched for Rift time and lists the ones left nearby. */
public final class PunchcardHighlight {
    static final Pattern PUNCHED = Pattern.compile("^PUNCH! You obtained \\+.*ф.*$");
    /**
     * A message saying the player was already punched also confirms the name, since that player
     * already counts.
     */
    static final Pattern ALREADY = Pattern.compile("^PUNCH! You've already punched .*$");

    private static final Set<String> punched = new LinkedHashSet<>();
    private static List<String> nearbyLeft = List.of();
    /**
     * Empty means no punch is waiting for confirmation.
     */
    private static String lastTarget = "";
    private static long lastPunch = 0;
    private static int ticks = 0;

    private PunchcardHighlight() {
    }

    static RiftEverywhereConfig.Punchcard config() {
        return RiftEverywhere.config().punchcard;
    }

    static void init() {
        new Glow();
    }

    /** Players still to punch glow in the configured colour (with "reverse", the punched ones do). */
    static final class Glow extends MobGlowAdder {
        @Override
        public int computeColour(Entity entity) {
            // 0 means no glow. The local player never glows.
            if (!(entity instanceof Player player) || player == Minecraft.getInstance().player) return 0;
            boolean done = punched.contains(player.getName().getString());
            // With reverse off, unpunched players glow; with it on, punched players glow. The mask
            // drops the alpha byte: 0xFFFF0000 becomes 0xFF0000.
            return done == config().reverse ? config().color & 0xFFFFFF : 0;
        }

        @Override
        public boolean isEnabled() {
            return config().highlight && RiftApi.inRift();
        }
    }

    static HudElement createHud() {
        return new RiftLinesHud("rift_punchcard", "skyme.rift.hud.punchcard", () -> config().gui,
                RiftApi::inRift, PunchcardHighlight::lines, List.of("§dPunchcard: §a12 §7punched", "§7Left nearby: §c3"), 10, 100);
    }

    static List<String> lines() {
        if (!RiftApi.inRift()) return List.of();
        List<String> result = new ArrayList<>();
        result.add("§dPunchcard: §a" + punched.size() + " §7punched");
        if (config().compact) {
            result.add("§7Left nearby: §c" + nearbyLeft.size());
        } else {
            result.add("§7Left nearby:");
            // A copy is made before reversing, so the shared nearbyLeft list is left as it is.
            List<String> names = new ArrayList<>(nearbyLeft);
            if (config().reverseGUI) names = names.reversed();
            for (String name : names) result.add(" §c" + name);
        }
        return result;
    }

    static void onChat(ShChatEvents.AllowEvent event) {
        if (!RiftApi.inRift()) return;
        String text = event.cleanMessage.strip();
        if ((PUNCHED.matcher(text).matches() || ALREADY.matcher(text).matches())
                && !lastTarget.isEmpty() && System.currentTimeMillis() - lastPunch < 2000) {
            punched.add(lastTarget);
            lastTarget = "";
        }
    }

    static void onPunch(Entity target) {
        if (!RiftApi.inRift() || !(target instanceof Player player)) return;
        if (player == Minecraft.getInstance().player) return;
        // Only the latest hit is kept, so two quick punches before a message confirm only the
        // second.
        lastTarget = player.getName().getString();
        lastPunch = System.currentTimeMillis();
    }

    static void onResetCommand() {
        punched.clear();
        SkyMe.message(Component.literal("§aPunchcard list reset."));
    }

    static void onIslandChange(String mode) {
        lastTarget = "";
        nearbyLeft = List.of();
    }

    static void onTick(Minecraft client) {
        if (++ticks % 10 != 0 || client.level == null || !RiftApi.inRift()) return;
        List<String> left = new ArrayList<>();
        for (Player player : client.level.players()) {
            if (player == client.player) continue;
            String name = player.getName().getString();
            // Players the server lists without a real name (NPCs) carry spaces or colour codes.
            if (name.isEmpty() || name.contains(" ") || name.contains("§")) continue;
            // Names keep the order of the level's player list.
            if (!punched.contains(name)) left.add(name);
        }
        nearbyLeft = left;
    }

}
