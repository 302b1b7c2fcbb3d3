/*
 * Draws waypoints at the Rift's Bloodfiend effigies that the sidebar still shows as standing.
 * Fixed positions are read once from a bundled JSON array. On a configurable tick interval,
 * STANDING is rebuilt from the sidebar's "Effigies:" line. Every world render draws a marker at
 * each entry in STANDING. Marks are matched to positions by order, so the i-th mark belongs to the
 * i-th position in the file.
 */
package dev.altevo.skyme.features.slayer.vampire;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.render.WorldRender;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * The six Bloodfiend effigies of the Rift: the sidebar's "Effigies:" line shows one mark per effigy,
 * red while it still stands. A waypoint is drawn at each standing effigy (positions in
 * {@code assets/skyme/slayer/effigies.json}); the compact style draws only a box and the name.
 */
public final class EffigyWaypoints {
    private static final String EFFIGIES_PATH = "/assets/skyme/slayer/effigies.json";
    /**
     * Red, green and blue parts of the waypoint colour, each from 0 to 1.
     */
    private static final float[] COLOR = {1.0F, 0.2F, 0.2F};
    private static final List<BlockPos> POSITIONS = new ArrayList<>();
    private static final List<BlockPos> STANDING = new ArrayList<>();
    /**
     * Counts client ticks so an update runs only every effigyUpdateFrequency ticks.
     */
    private static int ticks;

    private EffigyWaypoints() {
    }

    public static void init() {
        load();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Clamped to at least 1, so a zero or negative setting cannot cause a modulo by zero.
            int every = Math.max(1, Slayers.config().vampireSlayer.effigyUpdateFrequency);
            if (++ticks % every == 0) Slayers.safe("effigy waypoints", () -> update(client));
        });
        WorldRender.register(EffigyWaypoints::render);
    }

    private static void load() {
        try (InputStream in = EffigyWaypoints.class.getResourceAsStream(EFFIGIES_PATH)) {
            // A missing resource leaves POSITIONS empty, so no waypoint is ever drawn.
            if (in == null) return;
            JsonArray array = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement element : array) {
                JsonArray pos = element.getAsJsonArray();
                // Each element must be an [x, y, z] array; a bad element ends loading, and the
                // positions read before it are kept.
                POSITIONS.add(new BlockPos(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()));
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the effigy positions", e);
        }
    }

    private static void update(Minecraft client) {
        // Cleared first, so leaving the Rift, turning the feature off or losing the line removes
        // every waypoint on the next update.
        STANDING.clear();
        if (!Slayers.isInTheRift() || client.level == null || !Slayers.config().vampireSlayer.enableEffigyWaypoints) return;
        List<String> lines = SbaDungeonManager.formattedScoreboardLines(client.level.getScoreboard());
        if (lines == null) return;
        for (String line : lines) {
            String plain = ChatFormatting.stripFormatting(line);
            if (plain == null || !plain.strip().startsWith("Effigies:")) continue;
            // The raw text after the first colon is passed on, because the colour codes carry the
            // standing state; only the first matching line is read.
            standing(line.substring(line.indexOf(':') + 1));
            return;
        }
    }

    /** Reads the marks of the effigies line: a mark coloured red (§c) is an effigy still standing. */
    static void standing(String marks) {
        int index = 0;
        // Starts as 'f', so marks that come before any colour code count as fallen.
        char colour = 'f';
        for (int i = 0; i < marks.length(); i++) {
            char c = marks.charAt(i);
            if (c == '§' && i + 1 < marks.length()) {
                // The character after § is taken as the colour and skipped, so it is never read as
                // a mark; a trailing § with nothing after it is ignored. For "§c⧯§7⧯", mark 0 is
                // standing and mark 1 is not.
                colour = marks.charAt(++i);
            } else if (c == '⧯') {
                // index advances for every mark, standing or not, which keeps marks aligned with
                // positions; marks beyond the known positions are ignored.
                if (colour == 'c' && index < POSITIONS.size()) STANDING.add(POSITIONS.get(index));
                index++;
            }
        }
    }

    private static void render(WorldRender render) {
        boolean compact = Slayers.config().vampireSlayer.compactEffigyWaypoints;
        for (BlockPos pos : STANDING) {
            if (compact) render.submitOutlinedBox(pos, COLOR, 1.0F, true);
            else render.submitFilledBoxWithBeaconBeam(pos, COLOR, 0.5F, true);
            // The label sits 1.5 blocks above the block's centre.
            render.submitText(Component.literal("Effigy").withStyle(ChatFormatting.RED), Vec3.atCenterOf(pos).add(0, 1.5, 0), true);
        }
    }
}
