/*
 * Builds the text HUD entries, one nested class per item, each passing its id, key, anchor and
 * offset to the HudKitElement constructor and answering lines(preview) with the rows to draw. When
 * preview is true every class swaps in fixed sample values instead of reading the world,
 * HudKitStats, HudKitStorage or the JVM, so the element can be laid out with no game running.
 * Settings are fetched through config() on each call rather than kept in fields. Live elements
 * return an empty list when their source is missing, such as no level, no player or no combat
 * target. Totems is the exception: it extends HudKitElement directly and supplies its own
 * visible() and an icon-plus-count Body.
 */
package dev.altevo.skyme.features.hudkit;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The text HUD elements, one small subclass per HUD item.
 */
final class HudKitTextElements {
    /**
     * Colours for value-graded rows, ordered from healthy to bad; elements that grade their value
     * pick one of these by threshold.
     */
    private static final int GOOD = 0xFF5BE38A, WARN = 0xFFFFC857, ORANGE = 0xFFFF9F43, BAD = 0xFFFF5C6C;

    private HudKitTextElements() {
    }

    /**
     * Each element resolves its settings through here on every call, so it always reflects
     * whatever HudKit.config() currently returns.
     */
    static HudKitConfig config() {
        return HudKit.config();
    }

    /**
     * Shows only the two largest units, truncating: 5,025,000 ms is 5025 s, so h=1 and m=83%60=23,
     * giving "1h 23m" with seconds dropped. Hours never roll into days, so 412,380,000 ms gives
     * "114h 33m".
     */
    static String duration(long ms) {
        long s = ms / 1000;
        long h = s / 3600, m = s / 60 % 60;
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s % 60 + "s";
        return s % 60 + "s";
    }

    static final class Fps extends HudKitElement.Text {
        Fps() { super("fps", "fps", Anchor.LEFT, 0); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().fps; }

        @Override protected List<Line> lines(boolean preview) {
            int fps = preview ? 144 : HudKitStats.fps();
            // Colouring is opt-in; with colorByValue off, null is passed as the colour. Thresholds
            // are 60 and up GOOD, 30 to 59 WARN, below 30 BAD, so the preview value of 144 is
            // GOOD.
            Integer color = HudKitTextElements.config().fps.colorByValue
                ? (fps >= 60 ? GOOD : fps >= 30 ? WARN : BAD)
                : null;
            return List.of(new Line("FPS", String.valueOf(fps), color));
        }
    }

    static final class Tps extends HudKitElement.Text {
        Tps() { super("tps", "tps", Anchor.LEFT, 16); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().tps; }

        @Override protected List<Line> lines(boolean preview) {
            // HudKitStats.tps() can be null, which shows "..." and skips colouring. Otherwise 19
            // and up is GOOD and 15 to 19 is WARN, so the preview 19.8 is GOOD. Locale.ROOT keeps
            // the decimal separator a dot on every system locale.
            Double tps = preview ? Double.valueOf(19.8) : HudKitStats.tps();
            Integer color = null;
            if (tps != null && HudKitTextElements.config().tps.colorByValue) {
                color = tps >= 19 ? GOOD : tps >= 15 ? WARN : BAD;
            }
            return List.of(new Line("TPS", tps == null ? "..." : String.format(Locale.ROOT, "%.1f", tps), color));
        }
    }

    static final class Ping extends HudKitElement.Text {
        Ping() { super("ping", "ping", Anchor.LEFT, 32); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().ping; }

        @Override protected List<Line> lines(boolean preview) {
            int ping = preview ? 45 : HudKitStats.ping();
            Integer color = null;
            // A negative ping means no measurement: it prints "..." and gets no colour. Bands are
            // under 80 GOOD, under 150 WARN, under 250 ORANGE, otherwise BAD; the preview 45 is
            // GOOD.
            if (ping >= 0 && HudKitTextElements.config().ping.colorByValue) {
                color = ping < 80 ? GOOD : ping < 150 ? WARN : ping < 250 ? ORANGE : BAD;
            }
            return List.of(new Line("Ping", ping < 0 ? "..." : ping + " ms", color));
        }
    }

    static final class Cps extends HudKitElement.Text {
        Cps() { super("cps", "cps", Anchor.LEFT, 48); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().cps; }

        @Override protected List<Line> lines(boolean preview) {
            int left = preview ? 9 : HudKitStats.cps(true);
            int right = preview ? 4 : HudKitStats.cps(false);
            // With showRight the row reads "left | right", for example "9 | 4" in preview;
            // otherwise only the first count is shown.
            String value = HudKitTextElements.config().cps.showRight ? left + " | " + right : String.valueOf(left);
            return List.of(new Line("CPS", value));
        }
    }

    static final class Memory extends HudKitElement.Text {
        Memory() { super("memory", "memory", Anchor.LEFT, 64); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().memory; }

        @Override protected List<Line> lines(boolean preview) {
            Runtime runtime = Runtime.getRuntime();
            // Shifting by 20 converts between bytes and MiB, so the preview is 1843 of 4096 MiB.
            // Live usage is the committed heap minus its free part, measured against the maximum
            // heap.
            long max = preview ? 4096L << 20 : runtime.maxMemory();
            long used = preview ? (1843L << 20) : runtime.totalMemory() - runtime.freeMemory();
            // A non-positive max yields 0% rather than a division result. Preview: 1843*100/4096
            // is about 44.99, which rounds to 45.
            long percent = max <= 0 ? 0 : Math.round(used * 100.0 / max);
            String mb = (used >> 20) + "/" + (max >> 20) + " MB";
            HudKitConfig.MemoryFormat format = HudKitTextElements.config().memory.format;
            // A null format falls back to PERCENT_AND_MB, so the preview reads "45% 1843/4096 MB".
            String value = switch (format == null ? HudKitConfig.MemoryFormat.PERCENT_AND_MB : format) {
                case PERCENT -> percent + "%";
                case MB -> mb;
                case PERCENT_AND_MB -> percent + "% " + mb;
            };
            return List.of(new Line("Memory", value));
        }
    }

    static final class Clock extends HudKitElement.Text {
        /**
         * Last pattern and zone text seen, so the formatter and ZoneId are rebuilt only when the
         * configured text changes; zone starts at the system default.
         */
        private @Nullable String cachedPattern, cachedZone;
        private @Nullable DateTimeFormatter formatter;
        private ZoneId zone = ZoneId.systemDefault();

        Clock() { super("clock", "clock", Anchor.LEFT, 80); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().clock; }

        /**
         * Besides returning the formatter, this refreshes the zone field as a side effect. That is
         * why lines() calls it before reading zone.
         */
        private DateTimeFormatter formatter(HudKitConfig.Clock clock) {
            String pattern = clock.customFormat == null ? "" : clock.customFormat.trim();
            if (pattern.isEmpty()) {
                // With no custom format the pattern is assembled from the flags. For example,
                // 12-hour with seconds and date gives "EEE d MMM h:mm:ss a".
                pattern = (clock.twentyFourHour ? "HH:mm" : "h:mm") + (clock.showSeconds ? ":ss" : "")
                    + (clock.twentyFourHour ? "" : " a");
                if (clock.showDate) pattern = "EEE d MMM " + pattern;
            }
            if (!pattern.equals(cachedPattern) || formatter == null) {
                // The pattern is recorded before parsing. An invalid custom pattern is therefore
                // remembered along with its HH:mm fallback and is not re-parsed on every call.
                cachedPattern = pattern;
                try {
                    formatter = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
                } catch (IllegalArgumentException ignored) {
                    formatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
                }
            }

            // A blank or null zone setting maps to the system default through zone().
            String zoneId = clock.timeZone == null ? "" : clock.timeZone.trim();
            if (!zoneId.equals(cachedZone)) {
                cachedZone = zoneId;
                zone = zone(zoneId);
            }
            return formatter;
        }

        static ZoneId zone(String id) {
            if (id.isEmpty()) return ZoneId.systemDefault();
            try {
                return ZoneId.of(id);
            } catch (Exception ignored) { // unknown/ambiguous id: fail soft rather than break the HUD
                return ZoneId.systemDefault();
            }
        }

        @Override protected List<Line> lines(boolean preview) {
            // Must run first: it may replace zone, which both branches below read.
            DateTimeFormatter formatter = formatter(HudKitTextElements.config().clock);
            // The preview uses a fixed instant with non-zero seconds in the configured zone, so
            // every pattern field has a sample to show.
            ZonedDateTime now = preview
                ? ZonedDateTime.of(2026, 10, 29, 14, 32, 5, 0, zone)
                : ZonedDateTime.now(zone);
            String value;
            try {
                value = formatter.format(now);
            } catch (Exception ignored) { // a pattern field the zone/time can't satisfy
                value = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH).format(now);
            }
            return List.of(new Line("Time", value));
        }
    }

    static final class GameTime extends HudKitElement.Text {
        GameTime() { super("gameTime", "game_time", Anchor.LEFT, 96); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().gameTime; }

        /**
         * The day tick is shifted by 6000 so tick 0 reads 06:00, and floorMod keeps the result in
         * 0 to 23999 even for negative input. Each 1000 ticks is an hour, and the remainder is
         * scaled to minutes. For example 18500 becomes 500, giving "00:30" or "12:30 AM"; the
         * preview 6000 becomes 12000, giving "12:00 PM".
         */
        static String time(long dayTick, boolean twentyFour) {
            long tick = Math.floorMod(dayTick + 6000, 24000); // MC tick 0 is 06:00
            int hours = (int) (tick / 1000), minutes = (int) ((tick % 1000) * 60 / 1000);
            if (twentyFour) return String.format(Locale.ROOT, "%02d:%02d", hours, minutes);
            int hour12 = hours % 12 == 0 ? 12 : hours % 12;
            return String.format(Locale.ROOT, "%d:%02d %s", hour12, minutes, hours < 12 ? "AM" : "PM");
        }

        /**
         * Works on the unshifted tick. 13000 to 22999 is night, which time() shows as 19:00 up to
         * just before 05:00.
         */
        static boolean night(long dayTick) {
            long tick = Math.floorMod(dayTick, 24000);
            return tick >= 13000 && tick < 23000;
        }

        @Override protected List<Line> lines(boolean preview) {
            Minecraft client = Minecraft.getInstance();
            // Only live mode needs a level; the preview path never touches client.level.
            if (!preview && client.level == null) return List.of();
            long dayTick = preview ? 6000 : client.level.getOverworldClockTime();
            HudKitConfig.GameTime gameTime = HudKitTextElements.config().gameTime;
            String value = time(dayTick, gameTime.twentyFourHour);
            if (gameTime.showDayNight) value += night(dayTick) ? " \u263d Night" : " \u2600 Day";
            return List.of(new Line("Game time", value));
        }
    }

    static final class DayCounter extends HudKitElement.Text {
        DayCounter() { super("dayCounter", "day_counter", Anchor.LEFT, 112); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().dayCounter; }

        @Override protected List<Line> lines(boolean preview) {
            Minecraft client = Minecraft.getInstance();
            if (!preview && client.level == null) return List.of();
            // Whole days elapsed on the overworld clock, counting from 0. For example, 50000 ticks
            // is day 2.
            long day = preview ? 42 : client.level.getOverworldClockTime() / 24000;
            return List.of(new Line("Day", String.valueOf(day)));
        }
    }

    static final class Stopwatch extends HudKitElement.Text {
        Stopwatch() { super("stopwatch", "stopwatch", Anchor.LEFT, 128); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().stopwatch; }

        /**
         * Under an hour the format is MM:SS; from 3600 s it is H:MM:SS. Millis add truncated
         * hundredths, so the preview 83,450 ms gives "01:23.45".
         */
        static String format(long ms, boolean withMillis) {
            long s = ms / 1000;
            String value = s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
            if (withMillis) value += String.format(Locale.ROOT, ".%02d", ms % 1000 / 10);
            return value;
        }

        @Override protected List<Line> lines(boolean preview) {
            HudKitConfig.Stopwatch stopwatch = HudKitTextElements.config().stopwatch;
            long ms = preview ? 83_450 : HudKitStats.stopwatchMs();
            // The row is hidden only when all three hold: the option is on, the elapsed time is
            // zero and the stopwatch is stopped. A paused non-zero time or a just-started run
            // still shows.
            if (!preview && stopwatch.hideWhenReset && ms == 0 && !HudKitStats.stopwatchRunning()) {
                return List.of();
            }
            return List.of(new Line("Stopwatch", format(ms, stopwatch.showMillis)));
        }
    }

    static final class Server extends HudKitElement.Text {
        Server() { super("server", "server", Anchor.LEFT, 144); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().server; }

        @Override protected List<Line> lines(boolean preview) {
            if (preview) return List.of(new Line("Server", "mc.hypixel.net"));
            Minecraft client = Minecraft.getInstance();
            ServerData data = client.getCurrentServer();
            // Missing server data and an integrated server are both treated as singleplayer. That
            // case shows a label or nothing, depending on hideInSingleplayer.
            if (data == null || client.hasSingleplayerServer()) {
                return HudKitTextElements.config().server.hideInSingleplayer ? List.of() : List.of(new Line("Server", "Singleplayer"));
            }
            // Shows the address text stored in the server data.
            return List.of(new Line("Server", data.ip));
        }
    }

    static final class Coordinates extends HudKitElement.Text {
        Coordinates() { super("coordinates", "coordinates", Anchor.SECOND, 26); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().coordinates; }

        /**
         * With no decimals the value is floored to its block coordinate, so -142.5 shows -143
         * rather than -142. Otherwise it is fixed-point with a dot separator.
         */
        static String number(double value, int decimals) {
            return decimals <= 0
                ? String.valueOf((long) Math.floor(value))
                : String.format(Locale.ROOT, "%." + decimals + "f", value);
        }

        /**
         * The four horizontal directions gain their axis sign. Any other direction falls back to
         * its own name.
         */
        static String facing(Direction direction) {
            return switch (direction) {
                case NORTH -> "North (-Z)";
                case SOUTH -> "South (+Z)";
                case WEST -> "West (-X)";
                case EAST -> "East (+X)";
                default -> direction.getName();
            };
        }

        /**
         * Turns a snake_case path into capitalised words, so "dark_forest" becomes "Dark Forest".
         * Empty pieces from repeated underscores are skipped, so no double spaces appear.
         */
        static String biome(String id) {
            StringBuilder out = new StringBuilder();
            for (String word : id.split("_")) {
                if (word.isEmpty()) continue;
                if (!out.isEmpty()) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return out.toString();
        }

        @Override protected List<Line> lines(boolean preview) {
            Minecraft client = Minecraft.getInstance();
            LocalPlayer player = client.player;
            if (!preview && (player == null || client.level == null)) return List.of();
            HudKitConfig.Coordinates coordinates = HudKitTextElements.config().coordinates;
            // The configured precision is clamped to 0 to 3, so a stored value of 7 shows three
            // decimals.
            int decimals = Math.clamp(coordinates.decimals, 0, 3);
            double x = preview ? -142.5 : player.getX(), y = preview ? 71 : player.getY(), z = preview ? 38.25 : player.getZ();
            // Capacity 5 is the most rows possible: three axis rows, facing and biome.
            List<Line> out = new ArrayList<>(5);
            if (coordinates.vertical) {
                out.add(new Line("X", number(x, decimals)));
                out.add(new Line("Y", number(y, decimals)));
                out.add(new Line("Z", number(z, decimals)));
            } else {
                out.add(new Line("XYZ", number(x, decimals) + ", " + number(y, decimals) + ", " + number(z, decimals)));
            }
            if (coordinates.showFacing) {
                out.add(new Line("Facing", facing(preview ? Direction.NORTH : player.getDirection())));
            }
            if (coordinates.showBiome) {
                // The biome is looked up at the block containing the player. Only the key path is
                // kept, so the namespace is dropped, and a holder with no key shows "Unknown".
                String biome = preview ? "plains" : client.level.getBiome(BlockPos.containing(x, y, z)).unwrapKey()
                    .map(key -> key.identifier().getPath()).orElse("unknown");
                out.add(new Line("Biome", biome(biome)));
            }
            return out;
        }
    }

    static final class Playtime extends HudKitElement.Text {
        Playtime() { super("playtime", "playtime", Anchor.SECOND, 56); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().playtime; }

        @Override protected List<Line> lines(boolean preview) {
            HudKitConfig.Playtime playtime = HudKitTextElements.config().playtime;
            List<Line> out = new ArrayList<>(2);
            // Each row is toggled independently; with both off the list is empty. Preview values
            // render as "1h 23m" and "114h 33m".
            if (playtime.showSession) out.add(new Line("Session", duration(preview ? 5_025_000 : HudKitStats.sessionMs())));
            if (playtime.showTotal) {
                out.add(new Line("Total", duration(preview ? 412_380_000 : HudKitStorage.totalMs())));
            }
            return out;
        }
    }

    static final class Pvp extends HudKitElement.Text {
        Pvp() { super("pvp", "pvp", Anchor.SECOND, 86); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().pvp; }

        @Override protected List<Line> lines(boolean preview) {
            HudKitConfig.PvpInfo pvp = HudKitTextElements.config().pvp;
            // The timeout is at least one second even if the config holds zero or less. In preview
            // the target stays null, and every branch below uses a sample value instead of
            // dereferencing it.
            LivingEntity target = preview ? null : HudKitStats.target(Math.max(1, pvp.timeoutSeconds));
            if (!preview && target == null) return List.of();
            Minecraft client = Minecraft.getInstance();
            List<Line> out = new ArrayList<>(5);
            if (pvp.showTarget) out.add(new Line("Target", preview ? "Zombie" : target.getName().getString()));
            if (pvp.showHealth) {
                float health = preview ? 14.5f : target.getHealth();
                float max = preview ? 20 : target.getMaxHealth();
                // Health is always graded, regardless of any colorByValue setting. Above half is
                // GOOD, above a quarter WARN, else BAD. The preview 14.5/20=0.725 is GOOD, and a
                // non-positive max forces the ratio to 0, giving BAD.
                float ratio = max <= 0 ? 0 : health / max;
                int color = ratio > 0.5f ? GOOD : ratio > 0.25f ? WARN : BAD;
                out.add(new Line("Health", String.format(Locale.ROOT, "%.1f \u2764", health), color));
            }
            if (pvp.showDistance) {
                // Falls back to 0 when there is no local player.
                double distance = preview ? 2.7 : client.player == null ? 0 : client.player.distanceTo(target);
                out.add(new Line("Distance", String.format(Locale.ROOT, "%.1f m", distance)));
            }
            if (pvp.showCombo) out.add(new Line("Combo", String.valueOf(preview ? 3 : HudKitStats.combo())));
            if (pvp.showReach) {
                double reach = preview ? 2.94 : HudKitStats.lastReach();
                // A negative last reach means none is recorded and prints "-".
                out.add(new Line("Reach", reach < 0 ? "-" : String.format(Locale.ROOT, "%.2f m", reach)));
            }
            return out;
        }
    }

    static final class Totems extends HudKitElement {
        /**
         * The icon stack is created on first draw and then reused for every later draw.
         */
        private @Nullable ItemStack totem;

        Totems() { super("totems", "totems", Anchor.LEFT_OF_HOTBAR, 0); }

        @Override public HudKitConfig.Element config() { return HudKitTextElements.config().totems; }

        /**
         * Sums stack sizes of totems across every slot index the inventory reports, giving 0 with
         * no player.
         */
        static int count() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return 0;
            int count = 0;
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.is(Items.TOTEM_OF_UNDYING)) count += stack.getCount();
            }
            return count;
        }

        /**
         * Hidden with no player, and also at zero totems when hideWhenNone is set.
         */
        @Override protected boolean visible() {
            return Minecraft.getInstance().player != null
                && (!HudKitTextElements.config().totems.hideWhenNone || count() > 0);
        }

        @Override protected Body body(boolean preview) {
            HudKitStyle style = style();
            int count = preview ? 3 : count();
            // The empty label leaves only the count, such as "x3". A count of 0 is drawn in BAD.
            List<HudKitRender.Segment> text = HudKitRender.line(style, "", "x" + count, count == 0 ? BAD : null);
            int textWidth = HudKitRender.width(style, text);
            return new Body() {
                // 18 pixels reserves the item icon plus a gap before the text; the height matches
                // the 16-pixel icon.
                @Override public int width() { return 18 + textWidth; }
                @Override public int height() { return 16; }
                @Override public void draw(GuiGraphicsExtractor graphics, HudKitStyle style, int x, int y, int width) {
                    // Shifts the body within the given width according to the style's alignment
                    // before drawing.
                    x += HudKitRender.align(style, width, width());
                    if (totem == null) totem = new ItemStack(Items.TOTEM_OF_UNDYING);
                    graphics.item(totem, x, y);
                    // Text sits past the icon reservation and 4 pixels down, level with the icon.
                    HudKitRender.draw(graphics, style, text, x + 18, y + 4);
                }
            };
        }
    }
}
