/*
 * Tracks the player's health from action bar text, or from the player entity on the rift, and
 * shows how much it changed over each second as a HUD number. Both received and cancelled game
 * messages reach onMessage, which splits the overlay text into sections and parses the one
 * carrying the health marker into health and maxHealth. A start-of-tick handler samples health
 * every 20 ticks into lastSecondHealth and records the difference in healthUpdate, which expires
 * three seconds after it was set. The Hud reads that shared static state to draw a signed green or
 * red number.
 */
package dev.altevo.skyme.features.misc.pickuplog;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Configuration option to show a HUD with the change in health every second.
 */
public final class HealthUpdates {

    public static final String HUD_ID = "misc_health_updates";

    private static final Minecraft CLIENT = Minecraft.getInstance();

    /**
     * Must match a whole section once colour codes are gone. It holds health/maxHealth, the marker
     * character, an optional wand heal and an optional tether part after two spaces. The numbers
     * may contain commas and dots.
     */
    static final Pattern HEALTH_PATTERN_S = Pattern.compile("(?<health>[0-9,.]+)/(?<maxHealth>[0-9,.]+)\uE010(?<wand>\\+(?<wandHeal>[0-9,.]+)[▆▅▄▃▂▁])?(?: {2}(?<tether>T[0-9,.]+!?))?");
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)§[0-9A-FK-ORZ]");
    /**
     * Splits where three or more spaces appear, each optionally preceded by colour codes, so that
     * action bar sections are parsed one at a time. Two spaces, as before a tether, do not split.
     */
    private static final Pattern SECTION_SPLIT = Pattern.compile("(?:§.)* (?:(?:§.)* ){2,}");
    private static final String[] CRIMSON_STACK_SYMBOLS = {
            "ᝐ",
            "⁑",
            "Ѫ",
            "҉",
            "⚶"
    };

    /**
     * The US locale gives comma grouping and a dot decimal, so "1,234.5" parses to 1234.5. The
     * same instance serves parsing and the HUD text.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

    private static final String PREVIEW_TEXT = "+123";
    private static final int GREEN = 0xff55ff55;
    private static final int RED = 0xffff5555;

    private static final int UPDATE_PERIOD = 20;

    /**
     * NaN means no reading yet; updateLastSecondHealth computes no difference while either value
     * is NaN.
     */
    private static float health = Float.NaN;
    private static float maxHealth = Float.NaN;

    private static float lastSecondHealth = Float.NaN;
    /**
     * Null means there is nothing to show, and the HUD then hides.
     */
    private static @Nullable Float healthUpdate = null;
    private static long lastHealthUpdate = 0;
    private static int ticksUntilUpdate = 0;

    /**
     * Limits tick failures to one log entry, so an error that repeats does not flood the log every
     * tick.
     */
    private static boolean loggedTickError = false;

    static {
        NUMBER_FORMAT.setMaximumFractionDigits(2);
    }

    private HealthUpdates() {
    }

    public static void init() {
        // Returning true lets the message through. The GAME_CANCELED hook below still sees
        // messages that an ALLOW_GAME listener cancelled, so health keeps updating either way.
        ClientReceiveMessageEvents.ALLOW_GAME.register((component, overlay) -> {
            onMessage(component, overlay);
            return true;
        });
        ClientReceiveMessageEvents.GAME_CANCELED.register(HealthUpdates::onMessage);
        ClientTickEvents.START_CLIENT_TICK.register(minecraft -> {
            try {
                onTick();
            } catch (Exception e) {
                if (!loggedTickError) {
                    loggedTickError = true;
                    SkyMe.LOGGER.error("[SkyMe] Health Change Number tick failed", e);
                }
            }
        });

        HudManager.register(new Hud());
    }

    private static void onMessage(Component component, boolean overlay) {
        // Only overlay messages, which show on the action bar, are parsed.
        if (overlay && active()) {
            try {
                parseActionBar(component.getString());
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Health Change Number: failed to parse the action bar", e);
            }
        }
    }

    private static boolean active() {
        return PickupLog.config().healthUpdates && SkyblockState.skyblockFeaturesActive();
    }

    private static boolean onRift() {
        return SkyblockState.mode().equals("rift");
    }

    private static void onTick() {
        // Clears the shown change 3000 ms after it was last set, whether or not the feature is
        // still active.
        if (healthUpdate != null && System.currentTimeMillis() - lastHealthUpdate > 3000) {
            healthUpdate = null;
        }

        if (!active()) {
            // Resetting to 0 makes the first active tick sample at once, because the decrement
            // takes the counter below zero.
            ticksUntilUpdate = 0;
            return;
        }

        LocalPlayer player = CLIENT.player;
        // On the rift, health is read from the player entity on every tick instead of from the
        // action bar.
        if (player != null && onRift()) {
            health = player.getHealth();
        }

        --ticksUntilUpdate;
        if (ticksUntilUpdate <= 0) {
            ticksUntilUpdate = UPDATE_PERIOD;
            updateLastSecondHealth();
        }
    }

    /**
     * Compares current health with the previous sample. For example, 100 then 85 gives a
     * healthUpdate of -15 and restarts its 3-second expiry. An unchanged value leaves healthUpdate
     * as it was, and the first sample after NaN only sets the baseline.
     */
    public static void updateLastSecondHealth() {
        if (!Float.isNaN(health) && !Float.isNaN(lastSecondHealth) && lastSecondHealth != health) {
            healthUpdate = health - lastSecondHealth;
            lastHealthUpdate = System.currentTimeMillis();
        }

        lastSecondHealth = health;
    }

    public static void parseActionBar(String s) {
        for (String section : SECTION_SPLIT.split(s)) {
            try {
                // Only sections with the marker character are health sections. An exception in one
                // section is swallowed, so the remaining sections are still tried.
                if (section.contains("\ue010")) {
                    section = stripCrimsonArmorAbilityStack(section);

                    if (section.endsWith("\u0ca0") && section.contains("Glare Damage")) {
                        section = section.split(Pattern.quote("§6 "))[0]; // Remove trailing §6 or §r§6 ⁑
                    }

                    // Colour codes are removed only after the stack and glare trimming, because
                    // those steps cut at §6.
                    parseHealth(STRIP_COLOR_PATTERN.matcher(section).replaceAll(""));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes a trailing stack count, such as §6§l3 followed by one of the stack symbols, keeping
     * the trimmed text before that §6. It runs at most four passes while a double space remains.
     * If the part between §6 and the symbol is not an integer, parseInt throws and parseActionBar
     * drops the whole section.
     */
    private static String stripCrimsonArmorAbilityStack(String text) {
        int loops = 0;
        while (text.contains("  ")) {
            if (++loops == 5) {
                break;
            }
            // A trailing §r reset would keep endsWith from seeing the symbol.
            if (text.endsWith("§r")) {
                text = text.substring(0, text.length() - 2);
            }
            for (String symbol : CRIMSON_STACK_SYMBOLS) {
                if (text.endsWith(symbol)) {
                    int index = text.lastIndexOf("§6");
                    // With no §6 to cut at, the text is returned as it stands.
                    if (index == -1) {
                        return text;
                    }
                    String stackCountStr = text.substring(index + "§6".length());
                    if (stackCountStr.startsWith("§l")) {
                        stackCountStr = stackCountStr.substring("§l".length());
                    }
                    stackCountStr = stackCountStr.substring(0, stackCountStr.length() - symbol.length());
                    text = text.substring(0, index).trim();
                    // Throws if the stripped part is not a stack count
                    Integer.parseInt(stackCountStr);
                    break;
                }
            }
        }
        return text;
    }

    private static void parseHealth(String text) {
        Matcher matcher = HEALTH_PATTERN_S.matcher(text);

        // The whole string must fit. On a miss, health and maxHealth keep their last values, and
        // only the two health groups are read.
        if (matcher.matches()) {
            float parsedHealth = parseFloat(matcher.group("health"));
            float parsedMaxHealth = parseFloat(matcher.group("maxHealth"));
            health = parsedHealth;
            maxHealth = parsedMaxHealth;
        }
    }

    private static float parseFloat(String value) {
        try {
            return NUMBER_FORMAT.parse(value).floatValue();
        } catch (ParseException ex) {
            // Unparseable text yields -1, which parseHealth stores like any other reading.
            return -1f;
        }
    }

    public static float health() {
        return health;
    }

    public static float maxHealth() {
        return maxHealth;
    }

    public static @Nullable Float healthUpdate() {
        return healthUpdate;
    }

    public static String textForTesting(float value) {
        return text(value);
    }

    private static String text(float value) {
        // The sign is added by hand and the magnitude formatted with grouping and at most two
        // decimals: -3.456 gives "-3.46" and 1234.5 gives "+1,234.5". Zero would show as "-0", but
        // healthUpdate is only set for a non-zero change.
        return (value > 0 ? "+" : "-") + NUMBER_FORMAT.format(Math.abs(value));
    }

    private static class Hud extends HudElement {

        Hud() {
            super(HUD_ID, Component.translatable("skyme.misc.pickuplog.hud.healthUpdates"));
        }

        @Override
        public boolean isEnabled() {
            return PickupLog.config().healthUpdates;
        }

        @Override
        public boolean shouldRender() {
            return SkyblockState.skyblockFeaturesActive()
                    && healthUpdate != null
                    && !(PickupLog.config().hideHealthUpdatesOnRift && onRift());
        }

        @Override
        public int width(boolean editing) {
            // Fixed to the preview text's width, so the element's box does not resize as the
            // number changes.
            return CLIENT.font.width(PREVIEW_TEXT);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // The default position is 116 pixels left of the screen centre, and defaultY places it
            // 15 pixels above the bottom edge.
            return screenWidth / 2 - 116;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return screenHeight - 15;
        }

        @Override
        public int height(boolean editing) {
            return CLIENT.font.lineHeight;
        }

        @Override
        public void render(GuiGraphicsExtractor context, boolean editing, float tickProgress) {
            String text;
            int color;

            // Read once into a local, so the null check and the later use see the same value.
            Float update = healthUpdate;
            if (editing) {
                text = PREVIEW_TEXT;
                color = GREEN;
            } else {
                if (update == null) {
                    return;
                }
                text = text(update);
                color = update > 0 ? GREEN : RED;
            }

            // The option set left-aligns the text at 0. Otherwise the text is centred in the fixed
            // width: a width of 20 and text of 12 gives an offset of 4.
            int rightX = PickupLog.config().healthUpdatesXAlignment
                    ? 0
                    : Math.round((width(editing) - CLIENT.font.width(text)) / 2f);

            context.text(CLIENT.font, text, rightX, 0, color, true);
        }
    }
}
