/*
 * Keeps a static list of titles with their remaining ticks. The list is counted down at the end of
 * every client tick and drawn by one HUD element registered with HudManager. Features pass the
 * same Title instance to add, test and remove, because entries match by reference, so two
 * instances with equal text make two lines. init must run once; without it titles are stored but
 * never drawn or expired. The list has no locking, and the tick and render callbacks both use it
 * on the client thread.
 */
package dev.altevo.skyme.title;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudFade;
import dev.altevo.skyme.hud.HudManager;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * The titles features raise as alerts, drawn as one HUD element ("titles"): one large line per
 * title, newest at the bottom, each until its ticks run out or its feature removes it. The text
 * size is the vanilla title size times the General option titles.scale (a percentage).
 */
public final class TitleContainer {
    /**
     * Identifier under which the HUD element is registered, and so the key for its HUD position.
     */
    public static final String HUD_ID = "titles";

    /** A title added without a duration stays until removed. */
    private static final int FOREVER = -1;
    /** Vanilla titles are drawn four times the chat size. */
    private static final float BASE_SCALE = 4f;
    /**
     * Vertical step between lines in unscaled units. On screen each line takes LINE_HEIGHT *
     * textScale(), for example 10 * 4 = 40 at scale 100.
     */
    private static final int LINE_HEIGHT = 10;

    /**
     * Insertion order is display order, so the newest title is drawn last and lowest in the
     * element.
     */
    private static final List<Entry> TITLES = new ArrayList<>();

    private TitleContainer() {
    }

    /**
     * Pairs a title with its remaining ticks. ticksLeft is either FOREVER or at least 1 when the
     * entry is created.
     */
    private static final class Entry {
        final Title title;
        int ticksLeft;

        Entry(Title title, int ticksLeft) {
            this.title = title;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Call once. A second call would register a second tick listener, which would count timed
     * titles down twice per tick.
     */
    public static void init() {
        HudManager.register(new TitlesHud());
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    /** Counts every timed title down one tick and drops the ones that ran out. */
    static void tick() {
        // Decrement, then compare: a title added for 3 ticks reads 2, 1 and 0 over three ticks and
        // is removed on the third. FOREVER short-circuits before the decrement, so it is never
        // changed.
        TITLES.removeIf(entry -> entry.ticksLeft != FOREVER && --entry.ticksLeft <= 0);
    }

    /**
     * Shows the title until {@link #removeTitle} is called. Returns false when it is already shown
     * (it then stays as it is).
     */
    public static boolean addTitle(Title title) {
        // The duplicate check is by identity. An existing timed entry keeps its remaining ticks
        // and does not become permanent.
        if (find(title) != null) {
            return false;
        }
        TITLES.add(new Entry(title, FOREVER));
        return true;
    }

    /**
     * Shows the title for the given number of ticks. A title already shown gets the new duration
     * and the result is false; a new one is added and the result is true.
     */
    public static boolean addTitle(Title title, int ticks) {
        Entry entry = find(title);
        if (entry != null) {
            // Durations below 1 are raised to 1, so 0 or a passed -1 shows the title for one tick
            // instead of turning into FOREVER. Re-adding restarts the count rather than adding to
            // it, and it also turns a permanent entry into a timed one.
            entry.ticksLeft = Math.max(1, ticks);
            return false;
        }
        TITLES.add(new Entry(title, Math.max(1, ticks)));
        return true;
    }

    /** {@link #addTitle(Title, int)}, then the notification sound when the title is new. */
    public static boolean addTitleAndPlaySound(Title title, int ticks) {
        return addTitleAndPlaySound(title, ticks, 1f);
    }

    /** {@link #addTitle(Title, int)}, then the notification sound at this volume when the title is new. */
    public static boolean addTitleAndPlaySound(Title title, int ticks, float volume) {
        // The sound plays only for a new entry, so refreshing a title that is already shown stays
        // silent.
        if (addTitle(title, ticks)) {
            playNotificationSound(volume);
            return true;
        }
        return false;
    }

    /**
     * True while the instance is listed, whether it is timed or permanent; a timed title turns
     * false once tick() has dropped it.
     */
    public static boolean containsTitle(Title title) {
        return find(title) != null;
    }

    public static void removeTitle(Title title) {
        // Removes every entry holding this instance. Removing a title that is not shown does
        // nothing.
        TITLES.removeIf(entry -> entry.title == title);
    }

    public static void playNotificationSound() {
        playNotificationSound(1f);
    }

    private static void playNotificationSound(float volume) {
        Minecraft client = Minecraft.getInstance();
        // Without a player, for example on the title screen, no sound plays and nothing fails.
        if (client.player != null) {
            // The pling is played through the local player at the given volume and a fixed pitch
            // of 2.
            client.player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), volume, 2f);
        }
    }

    /**
     * A linear scan comparing by reference, not equals, so a fresh Title with the same text is not
     * found.
     */
    private static Entry find(Title title) {
        for (Entry entry : TITLES) {
            if (entry.title == title) {
                return entry;
            }
        }
        return null;
    }

    private static float textScale() {
        // scale is a percentage: 150 gives 4 * 150 / 100 = 6, and 50 gives 2. The config is read
        // on every call, so a changed option applies on the next frame.
        return BASE_SCALE * SkyMeConfigManager.get().titles.scale / 100f;
    }

    /** The HUD element: the shown titles, or one sample line in the editor when none is up. */
    private static final class TitlesHud extends HudElement {
        private static final Minecraft CLIENT = Minecraft.getInstance();

        TitlesHud() {
            super(HUD_ID, Component.translatable("skyme.hud.titles"));
        }

        /**
         * A fresh list is built on each call. width, height and render each call it, so the three
         * always agree within one frame.
         */
        private static List<Component> lines(boolean preview) {
            List<Component> lines = new ArrayList<>();
            for (Entry entry : TITLES) {
                lines.add(entry.title.getText());
            }
            // The placeholder appears only in preview with no real titles. Otherwise the lines are
            // exactly the shown titles.
            if (lines.isEmpty() && preview) {
                lines.add(Component.literal("Title"));
            }
            return lines;
        }

        @Override
        public boolean shouldRender() {
            // Ignores preview. In normal play nothing is drawn while the list is empty.
            return !TITLES.isEmpty();
        }

        @Override
        public int width(boolean preview) {
            int widest = 0;
            for (Component line : lines(preview)) {
                widest = Math.max(widest, CLIENT.font.width(line));
            }
            // The widest unscaled line times the scale, rounded; for example, 50 units at scale 4
            // gives 200. The minimum of 1 keeps the element from having zero width.
            return Math.max(1, Math.round(widest * textScale()));
        }

        @Override
        public int height(boolean preview) {
            // Line count times LINE_HEIGHT times scale, so two titles at scale 4 give 2 * 10 * 4 =
            // 80. An empty list still gives 1.
            return Math.max(1, Math.round(lines(preview).size() * LINE_HEIGHT * textScale()));
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            // width is in screen pixels and is taken before the pose is scaled. The loop divides
            // it by scale to get back into the scaled space.
            float scale = textScale();
            int width = width(preview);
            graphics.pose().pushMatrix();
            // From here on, text coordinates are in unscaled units, so y advances by LINE_HEIGHT
            // and x is measured against width / scale.
            graphics.pose().scale(scale, scale);
            int y = 0;
            for (Component line : lines(preview)) {
                // Each line is centred in the element's width.
                float x = (width / scale - CLIENT.font.width(line)) / 2f;
                // For example, width 200 at scale 4 is 50 units, so a 30-unit line starts at x =
                // 10. Opaque white goes through HudFade, and the final true draws the text with a
                // shadow.
                graphics.text(CLIENT.font, line, Math.round(x), y, HudFade.apply(0xFFFFFFFF), true);
                y += LINE_HEIGHT;
            }
            graphics.pose().popMatrix();
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // Centred horizontally by default.
            return (screenWidth - width) / 2;
        }

        /**
         * For example, a 480 px tall screen and an 80 px element give 240 - 80 - 10 = 150.
         * Math.max keeps the top on screen when the element is taller than half the screen.
         */
        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            // Just above the crosshair, where the game shows its own titles.
            return Math.max(0, screenHeight / 2 - height - 10);
        }
    }
}
