package dev.altevo.skyme.features.dungeons.f7;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Times each F7 terminal from its window opening to your "activated a terminal!" line and keeps the
 * best time per terminal (simulator runs apart from real ones), and times the terminal sections of
 * Goldor's phase. With real time off, times count server ticks.
 */
public final class TerminalTimes {
    private static final Pattern COMPLETED = Pattern.compile("^(\\w{1,16}) (?:activated|completed) a (\\w+)! \\((\\d)/(\\d)\\)$");
    private static final String GOLDOR_START = "[BOSS] Goldor: Who dares trespass into my domain?";

    private static @Nullable TerminalType openType;
    private static long openedAt;
    private static long openedTick;
    private static int openedWindow;
    private static long serverTicks;
    private static long sectionStart = -1;
    private static long sectionStartTick;
    private static int section;

    private TerminalTimes() {
    }

    private static DungeonsExtraConfig.TerminalTimes config() {
        return DungeonsUtil.config().terminalTimes;
    }

    public static void init() {
        DungeonsWorldEvents.SERVER_TICK.register(() -> serverTicks++);
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!DungeonsUtil.isInDungeons() || !(screen instanceof ContainerScreen container)) return;
            TerminalType type = TerminalType.fromTitle(container.getTitle().getString());
            if (type == null) return;
            if (type == openType && container.getMenu().containerId == openedWindow) return;
            openType = type;
            openedWindow = container.getMenu().containerId;
            openedAt = System.currentTimeMillis();
            openedTick = serverTicks;
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay && DungeonsUtil.isInDungeons()) DungeonsUtil.safe("terminal times", () -> onChat(ChatFormatting.stripFormatting(message.getString())));
        });
    }

    static void onChat(@Nullable String line) {
        if (line == null) return;
        String text = line.strip();
        if (text.equals(GOLDOR_START)) {
            startSection(1);
            return;
        }
        Matcher matcher = COMPLETED.matcher(text);
        if (!matcher.matches()) return;
        if (matcher.group(2).equals("terminal") && openType != null
                && matcher.group(1).equals(Minecraft.getInstance().getUser().getName())) {
            TerminalType type = openType;
            openType = null;
            long elapsed = config().useRealTime ? System.currentTimeMillis() - openedAt : (serverTicks - openedTick) * 50;
            record(type, elapsed / 1000f, false);
        }
        if (matcher.group(3).equals(matcher.group(4)) && sectionStart >= 0 && config().terminalSplits) {
            long elapsed = config().useRealTime ? System.currentTimeMillis() - sectionStart : (serverTicks - sectionStartTick) * 50;
            SkyMe.message(Component.literal(String.format(Locale.ROOT, "Section %d done in %.2fs", section, elapsed / 1000f)).withStyle(ChatFormatting.AQUA));
            startSection(section + 1);
        }
    }

    private static void startSection(int number) {
        section = number;
        sectionStart = System.currentTimeMillis();
        sectionStartTick = serverTicks;
    }

    /** A terminal solved after opening at {@code timeOpened} (ms); simulator solves are kept apart. */
    public static void onSolve(TerminalType type, long timeOpened, boolean simulator) {
        record(type, (System.currentTimeMillis() - timeOpened) / 1000f, simulator);
    }

    private static void record(TerminalType type, float seconds, boolean simulator) {
        if (!config().terminalTimes) return;
        Map<String, Float> pbs = simulator ? DungeonsUtil.config().terminalSimulator.pbs : config().pbs;
        Float best = pbs.get(type.name());
        String name = type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        Component text;
        if (best == null || seconds < best) {
            pbs.put(type.name(), seconds);
            SkyMeConfigManager.save();
            text = Component.literal(String.format(Locale.ROOT, "%s terminal in %.2fs (new best%s)", name, seconds,
                    best == null ? "" : String.format(Locale.ROOT, ", was %.2fs", best))).withStyle(ChatFormatting.GOLD);
        } else {
            text = Component.literal(String.format(Locale.ROOT, "%s terminal in %.2fs (best %.2fs)", name, seconds, best)).withStyle(ChatFormatting.YELLOW);
        }
        SkyMe.message(text);
    }

    /** Sync keys: "t.<TYPE>" and "t.sim.<TYPE>" (the terminal cap's prefix), in milliseconds. */
    public static List<String> recordKeysForSync() {
        List<String> keys = new ArrayList<>();
        for (TerminalType type : TerminalType.values()) {
            keys.add("t." + type.name());
            keys.add("t.sim." + type.name());
        }
        return keys;
    }

    public static Map<String, Long> recordsForSync() {
        Map<String, Long> out = new HashMap<>();
        config().pbs.forEach((type, seconds) -> {
            if (seconds != null) out.put("t." + type, (long) Math.round(seconds * 1000f));
        });
        DungeonsUtil.config().terminalSimulator.pbs.forEach((type, seconds) -> {
            if (seconds != null) out.put("t.sim." + type, (long) Math.round(seconds * 1000f));
        });
        return out;
    }

    public static void mergeRecordsForSync(Map<String, Long> values) {
        boolean changed = false;
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("t.sim.")) {
                DungeonsUtil.config().terminalSimulator.pbs.put(key.substring("t.sim.".length()), entry.getValue() / 1000f);
                changed = true;
            } else if (key.startsWith("t.")) {
                config().pbs.put(key.substring("t.".length()), entry.getValue() / 1000f);
                changed = true;
            }
        }
        if (changed) SkyMeConfigManager.save();
    }
}
