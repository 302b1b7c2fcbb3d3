/*
 * Counts server ticks from DungeonsWorldEvents.SERVER_TICK into one shared counter, and each timer
 * records that counter when its start line arrives in chat. The HUD rebuilds its lines on every
 * shouldRender, width, height and render call, working out the ticks left from the counter, and
 * hides when no enabled timer runs. A timer stops on its end line or on a level change, and a
 * one-shot timer also stops itself once its period has passed.
 */
package dev.altevo.skyme.features.dungeons.f7;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Server-tick timers of the F7 boss, counted on the server's own ticks: the boss start countdown,
 * Storm's pad crush (every 20 ticks), Goldor's death tick (every 60 ticks through the terminals) and
 * Necron's opening. Each starts and stops on the boss lines that mark its phase.
 */
public final class TickTimers extends HudElement {
    public static final String HUD_ID = "dungeon_tick_timers";
    private static final Minecraft CLIENT = Minecraft.getInstance();

    /** One timer: shown while running, with the ticks to its next event. */
    private static final class Timer {
        final String label;
        final String startLine;
        final String endLine;
        /** Ticks between events; a one-shot timer stops after its first. */
        final int period;
        final boolean repeating;
        final Predicate<DungeonsExtraConfig.TickTimers> enabled;
        /**
         * -1 means stopped; otherwise this is the serverTicks value at which the start line was
         * seen.
         */
        long startedTick = -1;

        Timer(String label, String startLine, String endLine, int period, boolean repeating,
              Predicate<DungeonsExtraConfig.TickTimers> enabled) {
            this.label = label;
            this.startLine = startLine;
            this.endLine = endLine;
            this.period = period;
            this.repeating = repeating;
            this.enabled = enabled;
        }

        /**
         * Counts down from period to 1 and wraps. With period 20, a start at tick 100 and
         * serverTicks at 125, elapsed is 25, floorMod gives 5, and 15 ticks are left. At elapsed 0
         * it returns the full 20, never 0. A one-shot timer clears startedTick on the call where
         * elapsed reaches its period, so later calls to lines skip it.
         */
        long remaining() {
            long elapsed = serverTicks - startedTick;
            if (!repeating && elapsed >= period) startedTick = -1;
            return period - Math.floorMod(elapsed, period);
        }
    }

    /**
     * List order is the line order on the HUD. An empty end line means only one-shot expiry or a
     * level change stops that timer.
     */
    private static final List<Timer> TIMERS = List.of(
            new Timer("Start", "[BOSS] Maxor: WELL! WELL! WELL! LOOK WHO'S HERE!", "", 104, false, c -> c.startTimer),
            new Timer("Pad", "[BOSS] Storm: Pathetic Maxor, just like expected.", "[BOSS] Storm: I should have known that I stood no chance.", 20, true, c -> c.stormPadHud),
            new Timer("Goldor", "[BOSS] Goldor: Who dares trespass into my domain?", "The Core entrance is opening!", 60, true, c -> c.goldorHud),
            new Timer("Necron", "[BOSS] Necron: Finally, I heard so much about you. The Eye likes you very much.", "", 60, false, c -> c.necronHud));

    /**
     * Shared clock for all timers, advanced once per server tick and never reset; only its
     * difference from startedTick is used.
     */
    private static long serverTicks;

    private TickTimers() {
        super(HUD_ID, Component.translatable("skyme.hud.tickTimers"));
    }

    private static DungeonsExtraConfig.TickTimers config() {
        return DungeonsUtil.config().tickTimers;
    }

    public static void init() {
        HudManager.register(new TickTimers());
        DungeonsWorldEvents.SERVER_TICK.register(() -> serverTicks++);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar (overlay) messages and chat outside dungeons are ignored. Formatting
            // codes and surrounding whitespace are removed so the text can equal the boss lines
            // exactly.
            if (overlay || !DungeonsUtil.isInDungeons()) return;
            String text = ChatFormatting.stripFormatting(message.getString());
            if (text != null) onChat(text.strip());
        });
        // A level change stops every timer, so none carries into the next run.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> TIMERS.forEach(timer -> timer.startedTick = -1));
    }

    /**
     * A matching start line restarts the timer from the current tick even if it is already
     * running. End lines are compared only when non-empty, so an empty string never stops
     * anything.
     */
    static void onChat(String text) {
        for (Timer timer : TIMERS) {
            if (text.equals(timer.startLine)) timer.startedTick = serverTicks;
            else if (!timer.endLine.isEmpty() && text.equals(timer.endLine)) timer.startedTick = -1;
        }
    }

    /**
     * In preview every enabled timer shows half its period, for example Start at 52 ticks, so the
     * editor has something to size. Outside preview only running timers appear. The colour is red
     * at a third of the period or less, yellow up to two thirds and green above; with period 60
     * that is red at 20 and below and yellow from 21 to 40.
     */
    private static List<String> lines(boolean preview) {
        List<String> lines = new ArrayList<>();
        for (Timer timer : TIMERS) {
            if (!timer.enabled.test(config())) continue;
            long ticks;
            if (preview) ticks = timer.period / 2;
            else if (timer.startedTick < 0) continue;
            else ticks = timer.remaining();
            if (!preview && timer.startedTick < 0) continue;
            // Ticks are shown as they are, or divided by 20 for seconds: 15 ticks read 0.75s with
            // symbols on.
            String value = config().displayInTicks ? ticks + (config().symbolDisplay ? "t" : " ticks")
                    : String.format(Locale.ROOT, "%.2f" + (config().symbolDisplay ? "s" : " seconds"), ticks / 20.0);
            String colour = ticks <= timer.period / 3 ? "§c" : ticks <= timer.period * 2 / 3 ? "§e" : "§a";
            lines.add((config().showPrefix ? "§7" + timer.label + ": " : "") + colour + value);
        }
        return lines;
    }

    @Override
    public boolean shouldRender() {
        // Building lines(false) here also runs remaining(), which may stop expired one-shot timers
        // before anything is drawn.
        return DungeonsUtil.isInDungeons() && !lines(false).isEmpty();
    }

    @Override
    public int width(boolean preview) {
        int width = 0;
        for (String line : lines(preview)) width = Math.max(width, CLIENT.font.width(line));
        // Adds a 3-pixel margin on each side of the widest line.
        return width + 6;
    }

    @Override
    public int height(boolean preview) {
        // At least one row is reserved so the box keeps a height when empty: 10 pixels per row
        // plus 3 at the top and 3 at the bottom.
        return Math.max(1, lines(preview).size()) * 10 + 6;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, boolean preview, float tickDelta) {
        int y = 3;
        for (String line : lines(preview)) {
            graphics.text(CLIENT.font, Component.literal(line), 3, y, 0xFFFFFFFF);
            y += 10;
        }
    }

    @Override
    public int defaultX(int screenW, int screenH, int width) {
        // Centred horizontally, with defaultY placing it 20 pixels below screen middle.
        return screenW / 2 - width / 2;
    }

    @Override
    public int defaultY(int screenW, int screenH, int height) {
        return screenH / 2 + 20;
    }
}
