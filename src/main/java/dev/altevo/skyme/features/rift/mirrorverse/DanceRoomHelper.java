/*
 * Follows the dance room instruction list. onRepoReload loads the list. onPlaySound starts it at
 * index 0 when a note block sound is heard while idle, and onServerTick advances one step every 20
 * server ticks. lines() builds the now/next/later text for the HUD element, and shouldHideTitle
 * reports while a sequence runs. Leaving the Mirrorverse or changing world stops it.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.hud.HudElement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Mirrorverse dance room: the instruction sequence ("DanceRoomInstructions" repo constant, one entry per
 * second) is followed from the note that starts the dance, and the current and next moves are shown.
 */
public final class DanceRoomHelper {
    private static List<String> instructions = List.of();
    /**
     * −1 means idle; otherwise it is the position of the current instruction.
     */
    private static int index = -1;
    /**
     * Counted from the start of the sequence, so every 20th server tick moves index one step.
     */
    private static int serverTicks = 0;

    private DanceRoomHelper() {
    }

    static RiftMirrorverseConfig.DanceRoomHelper config() {
        return RiftMirrorverse.config().danceRoomHelper;
    }

    static boolean inRoom() {
        return RiftApi.inMirrorVerse();
    }

    static void onRepoReload() {
        JsonObject data = RiftMirrorverse.repo("DanceRoomInstructions");
        List<String> loaded = new ArrayList<>();
        if (data != null && data.has("instructions")) {
            for (JsonElement element : data.getAsJsonArray("instructions")) loaded.add(element.getAsString());
        }
        // Missing data or a missing "instructions" key leaves the list empty, which keeps lines()
        // empty.
        instructions = List.copyOf(loaded);
    }

    /** A note sound in the room starts (or restarts) the sequence. */
    static void onPlaySound(String name, float volume, float pitch) {
        if (!config().enabled || !inRoom() || !name.contains("note_block")) return;
        // A note heard while a sequence is already running does not reset it; only an idle helper
        // starts.
        if (index < 0) {
            index = 0;
            serverTicks = 0;
        }
    }

    static void onServerTick() {
        if (index < 0) return;
        // serverTicks 20 gives index 1 and 40 gives index 2; running past the last instruction
        // returns to idle.
        if (++serverTicks % 20 == 0) index++;
        if (index >= instructions.size()) index = -1;
    }

    static void onTick(int ticks) {
        // The tick count is not used; this only stops the sequence once the player is outside the
        // Mirrorverse.
        if (!inRoom()) index = -1;
    }

    static void onWorldChange() {
        index = -1;
    }

    static boolean shouldHide(Entity entity) {
        return config().enabled && config().hidePlayers && inRoom() && entity instanceof Player
                && entity != Minecraft.getInstance().player;
    }

    static boolean shouldHideTitle() {
        return config().enabled && config().hideOriginalTitle && index >= 0;
    }

    static String colour(String instruction) {
        RiftMirrorverseConfig.DanceRoomColors c = config().danceRoomFormatting.color;
        String lower = instruction.toLowerCase(java.util.Locale.ROOT);
        // The first keyword found wins in this order, so "Jump and sneak" gets the sneak colour. A
        // digit chooses the countdown colour only if no keyword matched.
        String code = lower.contains("move") ? c.move : lower.contains("stand") ? c.stand : lower.contains("sneak") ? c.sneak
                : lower.contains("jump") ? c.jump : lower.contains("punch") ? c.punch : lower.matches(".*\\d.*") ? c.countdown : c.fallback;
        // Configured codes use '&', which is turned into the '§' colour prefix.
        return code.replace('&', '§');
    }

    static List<String> lines() {
        if (index < 0 || instructions.isEmpty()) return List.of();
        RiftMirrorverseConfig.DanceRoomFormatting format = config().danceRoomFormatting;
        List<String> lines = new ArrayList<>();
        // At most lineToShow lines, stopping at the end of the list. With lineToShow 3 and index
        // on the second-to-last instruction, only two lines are built.
        for (int i = 0; i < config().lineToShow && index + i < instructions.size(); i++) {
            // The first line gets the now label, the second the next label and every later line
            // the later label.
            String label = i == 0 ? format.now : i == 1 ? format.next : format.later;
            String instruction = instructions.get(index + i);
            // One space plus extraSpace separates the label from the coloured instruction.
            lines.add(label.replace('&', '§') + " ".repeat(1 + config().extraSpace) + colour(instruction) + instruction);
        }
        return lines;
    }

    /** The HUD element listing the moves. */
    public static final class Element extends HudElement {
        public Element() {
            super("rift_dance_room", Component.translatable("skyme.rift.hud.danceRoom"));
        }

        private List<String> current(boolean preview) {
            return preview ? List.of("§7Now: §eMove", "§7Next: §bJump", "§7Later: §5Sneak") : lines();
        }

        @Override
        public boolean isEnabled() {
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            // lines() is rebuilt here and is empty while idle, so the element hides between
            // dances.
            return !lines().isEmpty();
        }

        @Override
        public int width(boolean preview) {
            int width = 1;
            for (String line : current(preview)) width = Math.max(width, Minecraft.getInstance().font.width(line));
            return width;
        }

        @Override
        public int height(boolean preview) {
            // At least 1 px tall so the element keeps a size with no lines; each line is 10 px.
            return Math.max(1, current(preview).size() * 10);
        }

        @Override
        public void render(GuiGraphicsExtractor g, boolean preview, float tickDelta) {
            int y = 0;
            for (String line : current(preview)) {
                g.text(Minecraft.getInstance().font, line, 0, y + 1, 0xFFFFFFFF, true);
                y += 10;
            }
        }

        @Override
        public int defaultX(int screenW, int screenH, int width) {
            return screenW / 2 - width / 2;
        }

        @Override
        public int defaultY(int screenW, int screenH, int height) {
            return screenH / 3;
        }
    }
}
