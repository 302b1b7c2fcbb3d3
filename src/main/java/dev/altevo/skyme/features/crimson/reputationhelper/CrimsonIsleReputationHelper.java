/*
 * init starts the profile storage, tab widget reading, reputation API and the daily quest,
 * miniboss and Kuudra helpers, then registers the hotkey and this panel with the HUD manager. The
 * panel's text comes from lines, which reads those helpers' shared lists on every call. width,
 * height and render each call it, so within a frame all three work from the same data. The static
 * drawing helpers and inCrimsonIsle are used by other features to draw in the world and to limit
 * themselves to the isle.
 */
package dev.altevo.skyme.features.crimson.reputationhelper;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CrimsonStorageConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.DailyQuestHelper;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest.Quest;
import dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest.QuestState;
import dev.altevo.skyme.features.crimson.reputationhelper.kuudra.DailyKuudraBossHelper;
import dev.altevo.skyme.features.crimson.reputationhelper.kuudra.KuudraTier;
import dev.altevo.skyme.features.crimson.reputationhelper.miniboss.CrimsonMiniBoss;
import dev.altevo.skyme.features.crimson.reputationhelper.miniboss.DailyMiniBossHelper;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Crimson Isle reputation helper: a panel of today's faction quests, minibosses and Kuudra tiers
 * (completed entries can be hidden, and the panel can be kept to a held hotkey), plus the world-drawing
 * helpers other Crimson Isle features share and the trophy fish catch line.
 */
public final class CrimsonIsleReputationHelper extends HudElement {
    public static final String HUD_ID = "crimson_reputation_helper";
    /** "TROPHY FISH! You caught a <name> <RARITY>." with its colours (groups displayName, displayRarity). */
    public static final Pattern TROPHY_FISH_PATTERN = Pattern.compile(
            "^(?:§.)*(?:\ue02a )?(?:§.)*TROPHY FISH! (?:§.)*You caught an? (?<displayName>(?:§.)*[\\w §'-]+?) (?<displayRarity>(?:§.)*(?:BRONZE|SILVER|GOLD|DIAMOND))(?:§.)*[.!]$");
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Null until init runs; importHotkey and shouldRender check for that.
     */
    private static KeyMapping hotkey;

    private CrimsonIsleReputationHelper() {
        super(HUD_ID, Component.translatable("skyme.hud.crimsonReputationHelper"));
    }

    private static CrimsonStorageConfig.ReputationHelper config() {
        return SkyMeConfigManager.get().crimsonStorage.reputationHelper;
    }

    public static void init() {
        CrimsonProfileStorage.init();
        CrimsonTabWidgets.init();
        CrimsonIsleReputationApi.init();
        DailyQuestHelper.init();
        DailyMiniBossHelper.init();
        DailyKuudraBossHelper.init();
        // Registered with no key bound; the player or importHotkey binds it.
        hotkey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.skyme.crimsonReputationHelper",
                InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), SkyMe.KEYBINDING_CATEGORY));
        HudManager.register(new CrimsonIsleReputationHelper());
    }

    /** Takes over another mod's hotkey for the panel (a key code, -1 for none). */
    public static void importHotkey(int keyCode) {
        if (keyCode < 0 || hotkey == null) return;
        hotkey.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        KeyMapping.resetMapping();
        // Importing a key also switches the panel to hotkey mode and saves the config at once.
        config().useHotkey = true;
        SkyMeConfigManager.save();
    }

    public static boolean inCrimsonIsle() {
        // True only when isOnSkyblock holds and the reported mode is exactly "crimson_isle".
        return SkyblockState.isOnSkyblock() && SkyblockState.mode().equals("crimson_isle");
    }

    /** A size-steady text label at a world position, raised by {@code locationAboveEntity} blocks. */
    public static void drawDynamicText(WorldRender render, Vec3 position, String text, double locationAboveEntity) {
        // The text scale passed on is always 1.0.
        CombatUtils.drawDynamicText(render, position.add(0, locationAboveEntity, 0), text, 1.0);
    }

    /** A translucent box on the block at {@code position} with a beacon beam when far. */
    public static void drawWaypointFilled(WorldRender render, Vec3 position, int color) {
        // The box spans one block with position as its minimum corner, so callers pass block
        // corner coordinates.
        AABB box = new AABB(position.x, position.y, position.z, position.x + 1, position.y + 1, position.z + 1);
        double distanceSqr = WorldRender.camera().position().distanceToSqr(position);
        render.submitFilledBox(box, WorldRender.rgb(color), 0.4F, true);
        // A beam is added only more than 5 blocks from the camera (25 squared), placed on the
        // block above the box.
        if (distanceSqr > 25.0) render.submitBeaconBeam(BlockPos.containing(position.x, position.y + 1, position.z), WorldRender.rgb(color));
    }

    static List<String> lines(boolean preview) {
        List<String> lines = new ArrayList<>();
        // The preview shows fixed sample lines, so the panel can be sized and placed without live
        // data.
        if (preview) {
            lines.add("§e§lReputation Helper");
            lines.add("§7Quests: §a2§7/§e5");
            lines.add(" §eCook 3 Magma Fish");
            lines.add("§7Minibosses: §e3§7/§e5");
            return lines;
        }
        boolean hide = config().hideComplete;
        lines.add("§e§lReputation Helper");
        List<Quest> quests = DailyQuestHelper.quests;
        long done = quests.stream().filter(quest -> quest.state == QuestState.COLLECTED).count();
        // The quest count never shows fewer than five, e.g. two quests known with one collected
        // gives 1/5.
        lines.add("§7Quests: §a" + done + "§7/§e" + Math.max(5, quests.size()));
        for (Quest quest : quests) {
            if (hide && quest.state == QuestState.COLLECTED) continue;
            // Collected quests are green, ready ones aqua, and the rest yellow.
            String colour = switch (quest.state) {
                case COLLECTED -> "§a";
                case READY_TO_COLLECT -> "§b";
                default -> "§e";
            };
            lines.add(" " + colour + quest.displayName);
        }
        // Runs on every build of the lines, before doneToday is read.
        DailyMiniBossHelper.refresh();
        long bosses = DailyMiniBossHelper.miniBosses.stream().filter(boss -> boss.doneToday).count();
        lines.add("§7Minibosses: §e" + bosses + "§7/§e" + DailyMiniBossHelper.miniBosses.size());
        for (CrimsonMiniBoss boss : DailyMiniBossHelper.miniBosses) {
            // With hideComplete on, bosses done today are left out of the list, but the count line
            // above still includes them.
            if (!(hide && boss.doneToday)) lines.add(" " + (boss.doneToday ? "§a" : "§5") + boss.displayName);
        }
        List<KuudraTier> tiers = DailyKuudraBossHelper.kuudraTiers();
        // Kuudra tiers get only the count line, with no line for each tier.
        lines.add("§7Kuudra: §e" + tiers.stream().filter(tier -> tier.doneToday).count() + "§7/§e" + tiers.size());
        return lines;
    }

    @Override
    public boolean isEnabled() {
        return config().enabled;
    }

    @Override
    public boolean shouldRender() {
        // With useHotkey off the panel shows whenever the player is on the isle; with it on, only
        // while the key is held.
        return SkyblockState.skyblockFeaturesActive() && inCrimsonIsle() && (!config().useHotkey || hotkey != null && hotkey.isDown());
    }

    @Override
    public int width(boolean preview) {
        int width = 0;
        for (String line : lines(preview)) width = Math.max(width, CLIENT.font.width(line));
        // Adds 3 pixels of padding on each side.
        return width + 6;
    }

    @Override
    public int height(boolean preview) {
        // Each line takes 10 pixels, plus 3 pixels of padding at the top and bottom.
        return lines(preview).size() * 10 + 6;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        // Fills the panel's full size with translucent black before the text is drawn.
        graphics.fill(0, 0, width(preview), height(preview), 0x90000000);
        int y = 3;
        for (String line : lines(preview)) {
            graphics.text(CLIENT.font, Component.literal(line), 3, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    @Override
    public int defaultX(int screenW, int screenH, int width) {
        return 4;
    }

    @Override
    public int defaultY(int screenW, int screenH, int height) {
        return screenH / 4;
    }
}
