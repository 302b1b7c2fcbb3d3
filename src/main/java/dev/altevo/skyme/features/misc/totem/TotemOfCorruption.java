/*
 * Tracks the nearest Totem of Corruption each client tick and drives a HUD overlay, a world
 * outline, title warnings and a particle filter from that one reading. onTick calls find, which
 * scans named armour stands for a "Remaining" line, pairs each with an "Owner" stand close by, and
 * keeps the closest within the configured distance. The result is stored in the static current
 * field, which the world renderer, Overlay and shouldHideParticle all read. warned holds the
 * second marks already announced, so each warning fires once per totem. Settings live in
 * TotemOfCorruptionConfig and can be imported from an external JSON config through
 * MiscSkyHanniConfig.
 */
package dev.altevo.skyme.features.misc.totem;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Totem of Corruption helper. The totem is a stack of named armour stands ("Totem of
 * Corruption", "Remaining: 1m 20s", "Owner: Name"); this reads the nearest one every tick and
 * shows its time in a HUD element, outlines its area, warns at the configured seconds left and
 * when it expires, and can hide its particles.
 */
public final class TotemOfCorruption {
    public static final String HUD_ID = "misc_totem_of_corruption";
    /** Radius of the totem's effect, in blocks. */
    static final float EFFECT_RADIUS = 16f;
    /**
     * Minutes are optional: "Remaining: 1m 20s" gives min 1 and sec 20, while "Remaining: 45s"
     * leaves min null.
     */
    private static final Pattern REMAINING = Pattern.compile("Remaining: (?:(?<min>\\d+)m )?(?<sec>\\d+)s");
    private static final Pattern OWNER = Pattern.compile("Owner: (?<owner>.+)");
    /**
     * Five colon-separated integers, of which only the first may be negative; matches() needs all
     * five.
     */
    private static final Pattern CHROMA = Pattern.compile("(-?\\d+):(\\d+):(\\d+):(\\d+):(\\d+)");

    /** The totem being shown: its position, seconds left and owner. */
    record Totem(Vec3 position, int secondsLeft, String owner) {}

    /**
     * Rewritten every tick by onTick. Readers copy it to a local first, so one frame works from a
     * single value.
     */
    private static @Nullable Totem current = null;
    /**
     * Second marks already warned for the current totem; Set.add returning false is what blocks a
     * repeat title.
     */
    private static final Set<Integer> warned = new HashSet<>();

    private TotemOfCorruption() {}

    static TotemOfCorruptionConfig config() {
        return SkyMeConfigManager.get().misc.totemOfCorruption;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                onTick(client);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Totem of Corruption tick failed", exception);
            }
        });
        HudManager.register(new Overlay());
        // The shape is centred on the stand's position and uses the fixed EFFECT_RADIUS, not the
        // config distance threshold.
        WorldRender.register(render -> {
            Totem totem = current;
            var type = config().outlineType;
            if (totem == null || type == TotemOfCorruptionConfig.OutlineType.NONE) return;
            // The colour is parsed from the config string every frame, so edits show at once; a
            // malformed string yields 0.
            int colour = parseChromaColour(config().color);
            if (type == TotemOfCorruptionConfig.OutlineType.FILLED) {
                // EMPTY falls through to the else branch and draws a ring instead of a sphere.
                render.submitSphere(totem.position(), EFFECT_RADIUS, 32, 16, colour, false);
            } else {
                render.submitOutlinedCircle(totem.position(), EFFECT_RADIUS, 2f, 64, colour, false);
            }
        });
    }

    private static void onTick(Minecraft client) {
        // Leaving the world or SkyBlock drops the totem without clearing warned and without an
        // expiry title.
        if (client.level == null || client.player == null || !SkyblockState.isOnSkyblock()) {
            current = null;
            return;
        }
        // The last tick's reading, needed to detect a fresh totem and an expiry.
        Totem previous = current;
        current = find(client);
        if (current != null) {
            for (int seconds : warnTimes(config().warnTimes)) {
                // Warnings fire only on the exact second. With warnTimes "10,5", a reading of 10
                // shows the title once, because the next add(10) returns false.
                if (current.secondsLeft() == seconds && warned.add(seconds)) {
                    warn(Component.translatable("skyme.misc.totem.warnTitle", seconds));
                }
            }
            // A fresh totem (more time than the last reading) re-arms the warnings.
            if (previous != null && current.secondsLeft() > previous.secondsLeft()) warned.clear();
        } else if (previous != null) {
            // Losing the totem re-arms every warning.
            warned.clear();
            // Gone at its last second: it ran out rather than the player walking away.
            if (previous.secondsLeft() <= 1 && config().warnWhenExpired) {
                // Expiry is inferred, not read. A last reading of 1s followed by no totem counts
                // as expired; a last reading of 30s counts as moving out of range.
                warn(Component.translatable("skyme.misc.totem.expiredTitle"));
            }
        }
    }

    private static void warn(Component text) {
        SkyMeSounds.play(SkyMeSound.TOTEM_OF_CORRUPTION,
                () -> TitleContainer.addTitleAndPlaySound(new Title(text), 40, 1f));
    }

    /** The nearest totem within the distance threshold, honouring "own totem only". */
    static @Nullable Totem find(Minecraft client) {
        // The first pass splits named stands into time stands and owner stands; a name that
        // matches the time pattern is never tested as an owner.
        List<ArmorStand> remaining = new ArrayList<>();
        List<ArmorStand> owners = new ArrayList<>();
        for (Entity entity : client.level.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand stand) || stand.getCustomName() == null) continue;
            String name = MiscText.removeColor(stand.getCustomName().getString());
            if (REMAINING.matcher(name).find()) remaining.add(stand);
            else if (OWNER.matcher(name).find()) owners.add(stand);
        }
        Totem best = null;
        double bestDistance = Double.MAX_VALUE;
        // Owner names are compared with the profile name exactly, including case.
        String self = client.player.getGameProfile().name();
        for (ArmorStand stand : remaining) {
            double distance = stand.position().distanceTo(client.player.position());
            // Stands beyond the threshold, or not strictly closer than the best so far, are
            // skipped; on a tie the first stand seen wins.
            if (distance > config().distanceThreshold || distance >= bestDistance) continue;
            Matcher time = REMAINING.matcher(MiscText.removeColor(stand.getCustomName().getString()));
            if (!time.find()) continue;
            // Total seconds: "1m 20s" gives 60 + 20 = 80, and "45s" gives 45.
            int seconds = (time.group("min") == null ? 0 : Integer.parseInt(time.group("min")) * 60)
                    + Integer.parseInt(time.group("sec"));
            // With no owner stand within 1.5 blocks the owner is "", which fails the comparison
            // with a non-empty player name, so that totem is skipped when ownTotemOnly is on.
            String owner = ownerNear(stand, owners);
            if (config().ownTotemOnly && !self.equals(owner)) continue;
            bestDistance = distance;
            best = new Totem(new Vec3(stand.getX(), stand.getY(), stand.getZ()), seconds, owner);
        }
        return best;
    }

    /**
     * Returns the first owner stand within 1.5 blocks in scan order, which is not necessarily the
     * nearest.
     */
    private static String ownerNear(ArmorStand stand, List<ArmorStand> owners) {
        for (ArmorStand owner : owners) {
            if (owner.position().distanceTo(stand.position()) < 1.5) {
                Matcher matcher = OWNER.matcher(MiscText.removeColor(owner.getCustomName().getString()));
                if (matcher.find()) return matcher.group("owner").trim();
            }
        }
        return "";
    }

    static List<Integer> warnTimes(String text) {
        List<Integer> times = new ArrayList<>();
        // "10, 5,x" gives [10, 5]; a blank setting splits to one empty part, parses nothing, and
        // leaves no warnings.
        for (String part : text.split(",")) {
            try {
                times.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
                // a blank or mistyped entry is skipped
            }
        }
        return times;
    }

    /** Particle packet hook: true when the particle sits inside a shown totem's area and hiding is on. */
    public static boolean shouldHideParticle(ClientboundLevelParticlesPacket packet) {
        Totem totem = current;
        if (totem == null || !config().hideParticles) return false;
        // Uses the same 16-block radius as the outline, measured from the stand to the particle,
        // boundary included.
        return totem.position().distanceTo(new Vec3(packet.getX(), packet.getY(), packet.getZ())) <= EFFECT_RADIUS;
    }

    /** "speed:alpha:red:green:blue" → ARGB; 0 for a string of another shape. */
    public static int parseChromaColour(String chroma) {
        // A null string also ends here and returns 0, which is fully transparent.
        Matcher matcher = chroma == null ? null : CHROMA.matcher(chroma.trim());
        if (matcher == null || !matcher.matches()) return 0;
        // Group 1, the speed, is ignored and each channel is masked to 8 bits. For example,
        // "0:77:104:255:255" gives 0x4D68FFFF.
        int alpha = Integer.parseInt(matcher.group(2)) & 0xFF;
        int red = Integer.parseInt(matcher.group(3)) & 0xFF;
        int green = Integer.parseInt(matcher.group(4)) & 0xFF;
        int blue = Integer.parseInt(matcher.group(5)) & 0xFF;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /** ARGB → "0:alpha:red:green:blue" (no chroma speed). */
    public static String toChromaColour(int argb) {
        // For example, 0x4D68FFFF gives "0:77:104:255:255", which parseChromaColour turns back
        // into the same value.
        return "0:" + (argb >>> 24 & 0xFF) + ":" + (argb >> 16 & 0xFF) + ":" + (argb >> 8 & 0xFF) + ":" + (argb & 0xFF);
    }

    /** Copies the totem settings from SkyHanni's config under {@code root}. */
    public static void importFromOriginals(Path root) {
        try {
            // Any exception aborts the rest of the import with a warning; fields already assigned
            // before it stay changed.
            JsonObject data = MiscSkyHanniConfig.read(root);
            JsonObject totem = MiscSkyHanniConfig.object(data, "fishing", "totemOfCorruption");
            if (totem == null) return;
            TotemOfCorruptionConfig config = config();
            // Each helper is given the current setting as its fallback.
            config.showOverlay = MiscSkyHanniConfig.bool(totem, "showOverlay", config.showOverlay);
            config.hideParticles = MiscSkyHanniConfig.bool(totem, "hideParticles", config.hideParticles);
            config.distanceThreshold = MiscSkyHanniConfig.integer(totem, "distanceThreshold", config.distanceThreshold);
            // warnWhenExpired is taken from the showNotificationBeforeExpiring key.
            config.warnWhenExpired = MiscSkyHanniConfig.bool(totem, "showNotificationBeforeExpiring", config.warnWhenExpired);
            String colour = MiscSkyHanniConfig.string(totem, "color");
            // A colour is adopted only when it has the five-number shape that parseChromaColour
            // needs.
            if (colour != null && CHROMA.matcher(colour).matches()) config.color = colour;
            String outline = MiscSkyHanniConfig.string(totem, "outlineType");
            if (outline != null) {
                try {
                    // The name is upper-cased with the root locale, so "filled" maps to FILLED
                    // whatever the system language.
                    config.outlineType = TotemOfCorruptionConfig.OutlineType.valueOf(outline.toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    // unknown name: keep the current type
                }
            }
            SkyMe.LOGGER.info("[SkyMe] Imported Totem of Corruption settings from SkyHanni");
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import Totem of Corruption settings", exception);
        }
    }

    /** The HUD element: remaining time and owner of the shown totem. */
    private static final class Overlay extends HudElement {
        private static final String PREVIEW = "§5§lTotem of Corruption §7Remaining: §e1m 20s";

        Overlay() {
            super(HUD_ID, Component.translatable("skyme.misc.hud.totemOfCorruption"));
        }

        @Override
        public boolean isEnabled() {
            return config().showOverlay;
        }

        @Override
        public boolean shouldRender() {
            // Drawing needs a current totem and active SkyBlock features; isEnabled reflects only
            // the config toggle.
            return current != null && SkyblockState.skyblockFeaturesActive();
        }

        private static List<String> lines(boolean preview) {
            Totem totem = current;
            // With no totem, preview mode shows sample lines so the element can be placed; outside
            // preview there are no lines and the size is zero.
            if (totem == null) return preview ? List.of(PREVIEW, "§7Owner: §eYou") : List.of();
            int minutes = totem.secondsLeft() / 60;
            int seconds = totem.secondsLeft() % 60;
            // Minutes are left out when zero: 80 seconds reads "1m 20s" and 45 reads "45s".
            String time = (minutes > 0 ? minutes + "m " : "") + seconds + "s";
            return List.of("§5§lTotem of Corruption §7Remaining: §e" + time, "§7Owner: §e" + totem.owner());
        }

        @Override
        public int width(boolean preview) {
            int width = 0;
            for (String line : lines(preview)) width = Math.max(width, Minecraft.getInstance().font.width(line));
            return width;
        }

        @Override
        public int height(boolean preview) {
            // Each line takes the font height plus 1 px, the same step that render advances by.
            return lines(preview).size() * (Minecraft.getInstance().font.lineHeight + 1);
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean preview, float partialTick) {
            int y = 0;
            for (String line : lines(preview)) {
                graphics.text(Minecraft.getInstance().font, line, 0, y, 0xFFFFFFFF, true);
                y += Minecraft.getInstance().font.lineHeight + 1;
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            return 10;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return screenHeight / 2;
        }
    }
}
