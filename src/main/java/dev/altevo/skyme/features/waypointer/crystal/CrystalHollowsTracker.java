/*
 * Keeps, for each Crystal Hollows lobby, a list of structure sightings and merges new evidence
 * into it. Once installed it is driven by client ticks, chat and game messages, and compass
 * particles. Ticks handle lobby switches by server id, close finished compass uses, run periodic
 * name-tag scans and feed sidebar walk-through estimates. Every source funnels into merge, which
 * keeps one sighting per structure or per multi-instance spot, never lets weaker evidence replace
 * stronger, may announce the find with a share action, and runs the detection listeners. Queries
 * such as the navigation target read the same list.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.chat.WaypointerChatFeedback;
import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;
import dev.altevo.skyme.features.waypointer.core.ActiveGroupManager;
import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.features.waypointer.location.SidebarTexts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * What is known about the Crystal Hollows lobby the player is in: where each structure was seen,
 * from the sidebar while walking through it, from the name tags of the characters standing at it,
 * from coordinates shared in chat, from another mod's share service, or from where a wishing
 * compass points.
 */
public final class CrystalHollowsTracker {
    /** Two sightings of a multi-instance structure this close are the same instance. */
    private static final double SAME_INSTANCE_SQUARED = 96 * 96;
    /** Ticks between scans of the name tags around the player. */
    private static final int ENTITY_SCAN_TICKS = 20;
    /** Name tags that stand at a structure (the part of the tag that names it). */
    private static final java.util.Map<String, CrystalHollowsStructure> NAME_TAGS = java.util.Map.of(
            "Kalhuiki Door Guardian", CrystalHollowsStructure.JUNGLE_TEMPLE,
            "Keeper of ", CrystalHollowsStructure.MINES_OF_DIVAN,
            "Professor Robot", CrystalHollowsStructure.LOST_PRECURSOR_CITY,
            "Golden Dragon", CrystalHollowsStructure.DRAGONS_LAIR,
            "Boss Corleone", CrystalHollowsStructure.CORLEONE,
            "King Yolkar", CrystalHollowsStructure.KING_YOLKAR,
            "Odawa", CrystalHollowsStructure.ODAWA,
            "Key Guardian", CrystalHollowsStructure.KEY_GUARDIAN,
            "Xalx", CrystalHollowsStructure.XALX);
    /** Compass particles further apart in time than this start a new compass use. */
    private static final long COMPASS_GAP_MILLIS = 1_500L;

    /** One lobby: its server id and the sightings made in it, in the order first seen. */
    public static final class Lobby {
        private final String serverId;
        /**
         * Owned by the tracker, which adds and replaces entries only through merge; outside
         * callers get a copy from sightings().
         */
        private final List<StructureSighting> sightings = new ArrayList<>();

        Lobby(String serverId) {
            this.serverId = serverId;
        }

        public String serverId() {
            return serverId;
        }

        public List<StructureSighting> sightings() {
            // Returns a fresh immutable copy, so callers can hold it while later merges change the
            // lobby.
            return List.copyOf(sightings);
        }
    }

    private final ActiveGroupManager manager;
    private final WaypointerConfig config;
    /**
     * Run after every change that listeners should show and after a lobby switch. The
     * copy-on-write list lets a listener be added while others are being run.
     */
    private final List<Runnable> detectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Kept while the player is away from the Hollows, so returning to the same server id restores
     * its sightings. It is replaced only when a different server id is seen.
     */
    private Lobby lobby;
    /**
     * Parsed afresh on every navigation query, so a stale or unknown id simply falls back to the
     * compass target.
     */
    private String focusedId;
    /**
     * The walk-through estimate for the structure the sidebar currently names. It is dropped
     * whenever the player is inactive, outside any named structure, or in a new lobby.
     */
    private CrystalHollowsAreaSession area;
    /** Particles of the current compass use, and the line of the previous use. */
    private final List<double[]> compassPoints = new ArrayList<>();
    /**
     * Wall-clock time of the latest compass particle. Both tick and onCompassParticle compare it
     * with COMPASS_GAP_MILLIS to decide that a use has ended.
     */
    private long lastCompassParticle;
    /**
     * Point (first three values) and direction (last three) of the previous completed compass use;
     * closestPoint pairs it with the next use.
     */
    private double[] previousLine;
    /**
     * Counted down on every active tick; each scan resets it to ENTITY_SCAN_TICKS.
     */
    private int entityScanCooldown;

    public CrystalHollowsTracker(ActiveGroupManager manager, WaypointerConfig config) {
        this.manager = manager;
        this.config = config;
    }

    public void install() {
        // Game messages (except action-bar overlays) and player chat are fed to the same handler.
        // Compass particles arrive through CrystalHollowsParticleHook.
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) onChat(message);
        });
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, time) -> onChat(message));
        CrystalHollowsParticleHook.setListener(this::onCompassParticle);
    }

    /** Whether the player is in the Crystal Hollows with tracking on. */
    public boolean active() {
        Zone zone = manager.currentZone();
        // The config switch and the current zone must both agree; every query and event handler
        // checks this first.
        return config.crystalHollowsEnabled() && zone != null && zone.id().equals("crystal_hollows");
    }

    /** The current lobby, or null until its server is known. */
    public Lobby lobby() {
        // Gives null outside the Hollows even though the field still holds the last lobby.
        return active() ? lobby : null;
    }

    public void addDetectionListener(Runnable listener) {
        detectionListeners.add(listener);
    }

    /** Whether a sighting may be shown, by its kind of evidence and the per-structure switches. */
    public boolean detectionEnabled(StructureSighting sighting) {
        return CrystalHollowsDetectionPolicy.allows(config, sighting);
    }

    /** Where the last two wishing compass uses meet, or null. */
    public StructureSighting compassTargetSighting() {
        // A lobby holds at most one compass target, because WISHING_TARGET is not multi-instance
        // and merge replaces the old one instead of adding another.
        if (lobby() == null) return null;
        for (StructureSighting sighting : lobby.sightings) {
            if (sighting.structure() == CrystalHollowsStructure.WISHING_TARGET) return sighting;
        }
        return null;
    }

    /** The focused sighting, else the compass target: what the minimap navigates to. */
    public StructureSighting compassNavigationTarget() {
        if (lobby() == null) return null;
        CrystalHollowsSightingSelector.Selection selection = CrystalHollowsSightingSelector.parse(focusedId);
        StructureSighting focused = CrystalHollowsSightingSelector.find(lobby.sightings, selection);
        return focused != null ? focused : compassTargetSighting();
    }

    /** Navigates to one sighting (see {@link CrystalHollowsSightingSelector}). */
    public void focus(String sightingId) {
        focusedId = sightingId;
    }

    public void defocus() {
        focusedId = null;
    }

    /**
     * Records a sighting. It replaces the earlier one of the same structure (or, for a
     * multi-instance structure, of the same instance) unless that one rests on stronger evidence.
     * An announced sighting is reported in chat with a share link.
     */
    public void merge(StructureSighting sighting, boolean announce) {
        // Nothing is recorded outside the Hollows or before the lobby's server id is known.
        if (sighting == null || lobby() == null) return;
        int existing = -1;
        for (int i = 0; i < lobby.sightings.size(); i++) {
            StructureSighting other = lobby.sightings.get(i);
            if (other.structure() != sighting.structure()) continue;
            // Only for multi-instance structures does a squared distance above 96 * 96 mean a
            // different instance, so the search moves on. A grotto 50 blocks from a known one
            // replaces it, while one 200 blocks away becomes a new entry.
            if (sighting.structure().multiInstance() && other.position().distanceSquared(sighting.position()) > SAME_INSTANCE_SQUARED) continue;
            existing = i;
            break;
        }
        if (existing >= 0) {
            StructureSighting previous = lobby.sightings.get(existing);
            // The two confidences are compared in SightingConfidence's order. A sighting ranked
            // below the stored one is dropped, and an equal or higher one replaces it.
            if (previous.confidence().compareTo(sighting.confidence()) > 0) return;
            lobby.sightings.set(existing, sighting);
            // The same place seen again changes nothing the listeners show.
            if (previous.confidence() == sighting.confidence() && previous.position().equals(sighting.position())) return;
        } else {
            lobby.sightings.add(sighting);
        }
        // A new or changed sighting is announced first when asked, and then every listener runs.
        if (announce) announce(sighting);
        for (Runnable listener : detectionListeners) listener.run();
    }

    private void announce(StructureSighting sighting) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is posted without a player, or when the detection policy hides this sighting,
        // which still stays recorded.
        if (client.player == null || !detectionEnabled(sighting)) return;
        MutableComponent line = Component.translatableWithFallback("waypointer.crystal.found", "Found %s at %s",
                sighting.structure().displayName(), sighting.x() + ", " + sighting.y() + ", " + sighting.z())
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        line.append(Component.literal(" ")).append(Component.translatableWithFallback("waypointer.crystal.action.share", "[Share]")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA).withClickEvent(CrystalHollowsShare.share(sighting))));
        // The line goes through WaypointerChatFeedback.suppress, and onChat returns on suppressed
        // messages. This keeps the coordinates in the line from being parsed back as a shared
        // sighting.
        client.gui.hud.getChat().addMessage(WaypointerChatFeedback.suppress(line));
    }

    private void tick(Minecraft client) {
        // Leaving the Hollows or having no player drops only the area session; the lobby, focus
        // and compass state survive.
        if (!active() || client.player == null) {
            area = null;
            return;
        }
        String sidebar = SidebarTexts.collectColorStripped(client);
        String server = CrystalHollowsLobbyIdentity.currentServerId(client);
        // A new server id starts a fresh lobby and clears all lobby-bound state: the focus, the
        // area session, and the partial and previous compass lines. Listeners then run so views
        // drop the old sightings.
        if (server != null && (lobby == null || !server.equals(lobby.serverId))) {
            lobby = new Lobby(server);
            focusedId = null;
            area = null;
            compassPoints.clear();
            previousLine = null;
            for (Runnable listener : detectionListeners) listener.run();
        }
        // Until some server id has been read, nothing below runs.
        if (lobby == null) return;
        // Closes a compass use once its particles have stopped for longer than the gap, without
        // waiting for a later particle to arrive.
        if (!compassPoints.isEmpty() && System.currentTimeMillis() - lastCompassParticle > COMPASS_GAP_MILLIS) finishCompassUse();
        // The cooldown value is handed over and then decremented; after a scan it is reset to
        // ENTITY_SCAN_TICKS.
        if (CrystalHollowsDetectionPolicy.shouldScanEntities(true, entityScanCooldown--)) {
            entityScanCooldown = ENTITY_SCAN_TICKS;
            scanNameTags(client);
        }
        // While the sidebar names a structure, the player's walk through it narrows down where it is.
        CrystalHollowsStructure inside = CrystalHollowsSidebar.area(sidebar);
        if (inside == null) {
            area = null;
            return;
        }
        double x = client.player.getX();
        double y = client.player.getY();
        double z = client.player.getZ();
        // A new session, seeded at the player's position, starts whenever the named structure
        // changes. Otherwise the same session receives each tick's position through sample.
        if (area == null || area.structure() != inside) area = new CrystalHollowsAreaSession(inside, x, y, z);
        CrystalHollowsPosition centre = area.sample(x, y, z);
        // Merged on every tick without an announcement; merge stays quiet when the estimate has
        // not moved.
        merge(new StructureSighting(inside, centre.x(), centre.y(), centre.z(), SightingConfidence.ROUGH_AREA,
                "sidebar", System.currentTimeMillis()), false);
    }

    /** A known character's name tag in range places its structure exactly. */
    private void scanNameTags(Minecraft client) {
        if (client.level == null) return;
        for (net.minecraft.world.entity.Entity entity : client.level.entitiesForRendering()) {
            if (!entity.hasCustomName() || !EntityVisibility.nameTagInRange(entity.distanceToSqr(client.player))) continue;
            String name = ChatFormatting.stripFormatting(entity.getCustomName().getString());
            for (var tag : NAME_TAGS.entrySet()) {
                // Tags match by substring of the colour-stripped name, so "Keeper of " matches any
                // keeper and places Mines of Divan. One name that contains several tags gives a
                // sighting for each.
                if (name == null || !name.contains(tag.getKey())) continue;
                var pos = entity.blockPosition();
                if (CrystalHollowsGeometry.insideHollows(pos.getX(), pos.getY(), pos.getZ())) {
                    // Announces only when no name-tag sighting of this structure exists yet, so
                    // the repeated scans do not post it again.
                    boolean known = lobby.sightings.stream().anyMatch(sighting -> sighting.structure() == tag.getValue()
                            && sighting.confidence() == SightingConfidence.ENTITY);
                    merge(new StructureSighting(tag.getValue(), pos.getX(), pos.getY(), pos.getZ(), SightingConfidence.ENTITY,
                            "entity", System.currentTimeMillis()), !known);
                }
            }
        }
    }

    private void onChat(Component message) {
        if (!active() || WaypointerChatFeedback.isSuppressed(message)) return;
        // Colour codes are stripped before parsing. The sender is always the fixed label "chat",
        // and chat sightings are never announced.
        StructureSighting sighting = CrystalHollowsChatParser.parse(ChatFormatting.stripFormatting(message.getString()), "chat",
                System.currentTimeMillis());
        if (sighting != null) merge(sighting, false);
    }

    /**
     * A wishing compass sends a line of happy-villager particles toward its target. Two uses from
     * different spots give two lines; where they pass closest is the target.
     */
    private void onCompassParticle(double x, double y, double z, int count) {
        Minecraft client = Minecraft.getInstance();
        if (!active() || client.player == null) return;
        long now = System.currentTimeMillis();
        // A particle arriving after a gap first closes the previous use, so its points are never
        // mixed into the new one.
        if (now - lastCompassParticle > COMPASS_GAP_MILLIS) finishCompassUse();
        lastCompassParticle = now;
        compassPoints.add(new double[] {x, y, z});
    }

    private void finishCompassUse() {
        // Fewer than three particles are discarded and leave previousLine untouched.
        if (compassPoints.size() < 3) {
            compassPoints.clear();
            return;
        }
        double[] first = compassPoints.getFirst();
        double[] last = compassPoints.getLast();
        // The use becomes a line from its first particle along the vector to its last. The middle
        // particles only count toward the minimum of three.
        double[] line = {first[0], first[1], first[2], last[0] - first[0], last[1] - first[1], last[2] - first[2]};
        compassPoints.clear();
        // Each completed use is paired with the one before it, so a third use pairs with the
        // second one.
        if (previousLine != null) {
            double[] target = closestPoint(previousLine, line);
            // A target is kept only when it falls inside the Hollows; it is merged with COMPASS
            // confidence and announced.
            if (target != null && CrystalHollowsGeometry.insideHollows((int) target[0], (int) target[1], (int) target[2])) {
                merge(new StructureSighting(CrystalHollowsStructure.WISHING_TARGET, (int) Math.floor(target[0]),
                        (int) Math.floor(target[1]), (int) Math.floor(target[2]), SightingConfidence.COMPASS, "compass",
                        System.currentTimeMillis()), true);
            }
        }
        // Stored even when no target was found, so the next use is paired with this one.
        previousLine = line;
    }

    /** The midpoint of the shortest segment between two lines (point, direction), or null for parallel lines. */
    static double[] closestPoint(double[] a, double[] b) {
        // Solves for the s and t that bring a-point + s·a-direction and b-point + t·b-direction
        // closest together. For example, line a runs along x from the origin and line b along z
        // through (0,1,5). That gives w = (0,-1,-5), aa = bb = 1, ab = 0, aw = 0 and bw = -5, so s
        // = 0 and t = -5. The closest points are (0,0,0) and (0,1,0), and the result is their
        // midpoint (0,0.5,0).
        double[] w = {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
        double aa = dot(a, 3, a, 3), ab = dot(a, 3, b, 3), bb = dot(b, 3, b, 3);
        double aw = a[3] * w[0] + a[4] * w[1] + a[5] * w[2];
        double bw = b[3] * w[0] + b[4] * w[1] + b[5] * w[2];
        double denominator = aa * bb - ab * ab;
        // A near-zero determinant means the directions are parallel or one is zero, and no single
        // closest pair exists.
        if (Math.abs(denominator) < 1.0E-9) return null;
        double s = (ab * bw - bb * aw) / denominator;
        double t = (aa * bw - ab * aw) / denominator;
        return new double[] {
            (a[0] + s * a[3] + b[0] + t * b[3]) / 2,
            (a[1] + s * a[4] + b[1] + t * b[4]) / 2,
            (a[2] + s * a[5] + b[2] + t * b[5]) / 2
        };
    }

    /**
     * A three-component dot product starting at the given offsets; offset 3 reads a line's
     * direction.
     */
    private static double dot(double[] a, int ai, double[] b, int bi) {
        return a[ai] * b[bi] + a[ai + 1] * b[bi + 1] + a[ai + 2] * b[bi + 2];
    }
}
