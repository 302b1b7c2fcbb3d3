/*
 * Every tenth client tick, while the player is on a mining island and either this HUD or the
 * tracer is on, the unfinished commissions from the tab list become entries with a target. An ore
 * block of the commission's type that is in line of sight within 40 blocks wins over named area
 * locations or ore spawn areas. Entries are sorted nearest first, and the first one with a target
 * becomes the route target. A path to it comes from direct block pathfinding when it is close, or
 * from the island graph plus a pathfinder tail, and is drawn as a chain graph. Rewards parsed from
 * the Commissions menu feed the HUD list. All state is static and shared by the tick handler, the
 * render callback and the HUD, so init must run once before any of it does anything.
 */
package dev.altevo.skyme.features.mining;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiningConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.graph.BlockPathfinder;
import dev.altevo.skyme.util.graph.Graph;
import dev.altevo.skyme.util.graph.GraphNode;
import dev.altevo.skyme.util.graph.GraphUtils;
import dev.altevo.skyme.util.graph.IslandGraphs;
import dev.altevo.skyme.util.graph.PathRenderer;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Turns the unfinished commissions read from the tab list ({@link CommissionKillGlow#tabCommissions()})
 * into real positions (a visible ore block when one is in sight, a known area otherwise) and traces a
 * path to the nearest one. Rewards are read from the commissions menu.
 */
public final class CommissionRoute {
    /**
     * Not instantiable; every member is static.
     */
    private CommissionRoute() {
    }

    /**
     * Passed to the HudElement constructor by the Hud instance below.
     */
    public static final String HUD_ID = "skyme_commission_route";

    /** The region around the player whose loaded blocks an ore can be found in. */
    static final int ORE_RADIUS = 40;
    /** Within this distance of the target block counts as arrived. */
    public static final int ARRIVED_RADIUS = 10;
    /** Below this range the trace aims straight at the target instead of the island path. */
    static final double DIRECT_RANGE = 120.0;
    /** Reach passed to the block pathfinder. */
    static final double REACH = 2.5;
    /** Caps a single pathfinder search. */
    static final int MAX_PATH_NODES = 25_000;
    /**
     * Planning and route rebuilds run only on ticks where the counter is a multiple of this. The
     * path's near segment is still refreshed on every tick.
     */
    private static final int SCAN_TICKS = 10;
    /**
     * ARGB colour handed to every PathRenderer built here.
     */
    private static final int PATH_COLOR = 0xFF55FFFF;
    /**
     * Must match the whole stripped lore line. Commas are kept in the amount group and removed
     * before parsing, so "- 182,144 Mithril Powder" yields amount 182144 and type "Mithril". Only
     * these three powder types are recognised.
     */
    private static final Pattern REWARD = Pattern.compile("- (?<amount>[\\d,]+) (?<type>Mithril|Gemstone|Glacite) Powder");

    /**
     * A null target means no location is known, and then distance is -1 and targetName is empty.
     * visibleOre is true only when the target is an ore block that was actually seen. color comes
     * from CommissionLabels.areaColor, and the HUD masks its alpha off.
     */
    public record Entry(String name, @Nullable Vec3 target, String targetName, int color, double distance,
            boolean visibleOre) {
    }

    /** Reward side of the commissions menu: "- 182,144 Mithril Powder", "- 1 Gemstone Powder". */
    public record Reward(long amount, String type) {
    }

    /** Rewards keyed by the lowercased commission name. */
    private static final Map<String, Reward> REWARDS = new HashMap<>();

    /**
     * Replaced as a whole on each scan and never mutated afterwards, so the HUD and updateRoute
     * read one consistent list.
     */
    private static List<Entry> entries = List.of();
    /**
     * The first entry in entries that has a target, set by updateRoute and read only by the test
     * accessor.
     */
    private static @Nullable Entry routeTarget;
    /**
     * The drawn trace. It is null whenever there is no target, the tracer is off, graph navigation
     * is active or the player has arrived.
     */
    private static @Nullable PathRenderer path;
    /**
     * Lower corner of the target block the current path was built for. updateRoute compares it to
     * skip rebuilds.
     */
    private static @Nullable Vec3 pathTarget;
    /**
     * Island graph node the current path started from, compared in the same way.
     */
    private static @Nullable GraphNode pathStart;
    /**
     * After integer overflow the counter goes negative, and the remainder test still fires on
     * every tenth value.
     */
    private static int ticks;

    /**
     * Graphs are initialised before anything that reads them. Then the HUD, the tick handler, the
     * menu listeners and the world render hook are registered.
     */
    public static void init() {
        IslandGraphs.init();
        HudManager.register(HUD);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Any exception is logged and all route state cleared, so a stale path is not drawn.
            // The next tick tries again from scratch.
            try {
                onTick(client);
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Commission route failed", e);
                clear();
            }
        });

        // Rewards are parsed both when the menu finishes opening and whenever its contents update.
        MiscInventory.onFullyOpened(view -> onInventory(view.title, view.items()));
        MiscInventory.onUpdated(view -> onInventory(view.title, view.items()));

        WorldRender.init();
        WorldRender.register(CommissionRoute::extractRendering);
    }

    /**
     * Settings for this HUD; the tracer toggle lives under the separate commissionWaypoints
     * section.
     */
    private static MiningConfig.CommissionRoute config() {
        return MiningUtil.config().commissionRoute;
    }

    /**
     * The path is built and drawn only when this is true, regardless of whether the HUD is
     * enabled.
     */
    private static boolean pathEnabled() {
        return MiningUtil.config().commissionWaypoints.tracerToClosest;
    }

    private static boolean inMiningIsland() {
        return MiningUtil.isInDwarvenMines() || MiningUtil.isInCrystalHollows();
    }

    /**
     * Resets route state only. REWARDS survives leaving the island, and only resetForTesting
     * empties it.
     */
    private static void clear() {
        entries = List.of();
        routeTarget = null;
        path = null;
        pathTarget = null;
        pathStart = null;
    }

    /**
     * Only items whose clean name starts with "Commission #" and that have lore are read. The
     * first lore line is the commission name. The first matching reward line is stored, and a
     * later scan of the same name overwrites it.
     */
    static void onInventory(String title, Map<Integer, ItemStack> slots) {
        if (!title.equals("Commissions")) {
            return;
        }
        for (ItemStack item : slots.values()) {
            List<String> lore = MiscItems.cleanLore(item);
            if (lore.isEmpty() || !MiscItems.cleanName(item).startsWith("Commission #")) {
                continue;
            }
            String name = lore.getFirst().strip();
            for (String line : lore) {
                Matcher matcher = REWARD.matcher(line.strip());
                if (matcher.matches()) {
                    // Keyed lowercased so reward() can match tab-list names regardless of case.
                    REWARDS.put(name.toLowerCase(Locale.ROOT), new Reward(
                            Long.parseLong(matcher.group("amount").replace(",", "")), matcher.group("type")));
                    break;
                }
            }
        }
    }

    /**
     * Colour codes and surrounding spaces are removed before the lowercase lookup. Returns null
     * until the menu has been seen with that commission.
     */
    public static @Nullable Reward reward(String name) {
        return REWARDS.get(MiscText.removeColor(name).strip().toLowerCase(Locale.ROOT));
    }

    static void onTick(Minecraft client) {
        LocalPlayer player = client.player;
        ClientLevel world = client.level;
        // Any of these conditions drops all route state every tick until they stop holding.
        if (player == null || world == null || !inMiningIsland() || (!config().enabled && !pathEnabled())) {
            clear();
            return;
        }

        // Pre-increment, so the first scan happens on the tenth qualifying tick.
        if (++ticks % SCAN_TICKS == 0) {
            entries = plan(world, player, CommissionKillGlow.tabCommissions());
            updateRoute();
        }

        // Read once into a local so the null check and the update use the same renderer.
        PathRenderer current = path;
        if (current != null) {
            // Keeps the renderer's near segment following the player between rebuilds.
            GraphUtils.updatePlayerPosition();
            current.updateNearSegment();
        }
    }

    /**
     * One entry per unfinished commission, nearest target first. A visible ore block of the
     * commission's type beats its area locations or the ore's spawn areas.
     */
    static List<Entry> plan(ClientLevel world, LocalPlayer player, List<String[]> commissions) {
        // Index 0 of each commission array is the name and index 1 its status; entries whose
        // status is "DONE" are dropped.
        MiningOres.Area area = MiningOres.area();
        Vec3 playerPos = player.position();
        Vec3 eyes = player.getEyePosition();

        List<String> names = new ArrayList<>();
        for (String[] commission : commissions) {
            if (!"DONE".equals(commission[1])) {
                names.add(commission[0].strip());
            }
        }

        // Ores with an actual block close to the player beat every guess.
        Set<MiningOres.Ore> wanted = EnumSet.noneOf(MiningOres.Ore.class);
        // Only ores of commissions without a named area, or gemstone collectors in the glacite
        // area, are worth scanning for.
        for (String name : names) {
            MiningOres.Ore ore = oreOf(name);
            if (ore != null && areaLess(name, area)) {
                wanted.add(ore);
            }
        }
        // The scan is skipped entirely when nothing is wanted or the player is in the base camp,
        // and every entry then falls back to area spots.
        Map<MiningOres.Ore, BlockPos> visible = wanted.isEmpty() || MiningUtil.isInBaseCamp()
                ? Map.of() : nearestVisibleOres(world, player, eyes, wanted, area);

        List<Entry> result = new ArrayList<>();
        for (String name : names) {
            result.add(entry(name, playerPos, area, visible));
        }
        // Entries without a target sort last through MAX_VALUE. List.sort is stable, so those keep
        // their tab-list order.
        result.sort(Comparator.comparingDouble(e -> e.target() == null ? Double.MAX_VALUE : e.distance()));
        return result;
    }

    private static boolean inGlaciteArea() {
        return MiningUtil.isInGlaciteArea() || MiningUtil.isInGlaciteMineshaft();
    }

    /** Whether the commission names no area, or is a gemstone collector inside the glacite area. */
    private static boolean areaLess(String name, MiningOres.Area area) {
        // For example, a "Gemstone Collector" commission inside the glacite area counts as
        // area-less even when CommissionLabels knows locations for it.
        boolean glacite = inGlaciteArea();
        return CommissionLabels.areaLocations(name, glacite).isEmpty()
                || glacite && name.contains("Gemstone Collector");
    }

    private static Entry entry(String name, Vec3 playerPos, MiningOres.Area area,
            Map<MiningOres.Ore, BlockPos> visible) {
        boolean glacite = inGlaciteArea();
        MiningOres.Ore ore = oreOf(name);
        int dwarvenColor = CommissionLabels.areaColor(name, glacite);
        // A visible ore of the right type becomes the target at its block's bottom centre,
        // measured from the player's feet.
        if (ore != null && areaLess(name, area)) {
            BlockPos block = visible.get(ore);
            if (block != null) {
                Vec3 spot = Vec3.atBottomCenterOf(block);
                return new Entry(name, spot, oreName(ore), dwarvenColor, spot.distanceTo(playerPos), true);
            }
        }
        // Otherwise the named area locations are used. Spawn areas of the ore are used only when
        // there are no named locations.
        List<BlockPos> spots = new ArrayList<>(CommissionLabels.areaLocations(name, glacite));
        if (spots.isEmpty() && ore != null) {
            spots.addAll(spawnAreas(ore, area));
        }
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Picks the candidate whose bottom centre is closest in straight-line distance to the
        // player's feet.
        for (BlockPos spot : spots) {
            double distance = Vec3.atBottomCenterOf(spot).distanceTo(playerPos);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = spot;
            }
        }
        // With no candidates the entry still appears in the HUD, without a distance, and sorts
        // last.
        if (nearest == null) {
            return new Entry(name, null, "", dwarvenColor, -1.0, false);
        }
        return new Entry(name, Vec3.atBottomCenterOf(nearest), areaName(name, ore, area),
                dwarvenColor, nearestDistance, false);
    }

    /** The ore a commission digs — gemstones by name, metals by the word. */
    static MiningOres.@Nullable Ore oreOf(String commission) {
        // For a gemstone, the prefix before "Gemstone Collector" is uppercased and must equal the
        // name of an Ore constant that reports isGemstone; otherwise the result is null.
        String name = commission.strip();
        if (name.endsWith("Gemstone Collector")) {
            String gem = name.substring(0, name.length() - "Gemstone Collector".length())
                    .strip().toUpperCase(Locale.ROOT);
            for (MiningOres.Ore ore : MiningOres.Ore.values()) {
                if (ore.isGemstone() && ore.name().equals(gem)) {
                    return ore;
                }
            }
            return null;
        }
        // Only the exact name maps to glacite. The metal checks that follow are substring tests
        // tried in order, so a name containing both "Umber" and "Mithril" maps to UMBER.
        if (name.equals("Glacite Collector")) {
            return MiningOres.Ore.GLACITE;
        }
        if (name.contains("Umber")) {
            return MiningOres.Ore.UMBER;
        }
        if (name.contains("Tungsten")) {
            return MiningOres.Ore.TUNGSTEN;
        }
        if (name.contains("Titanium")) {
            return MiningOres.Ore.TITANIUM;
        }
        if (name.contains("Mithril")) {
            return MiningOres.Ore.MITHRIL;
        }
        return null;
    }

    /** Fallback spots for an ore when no block is in sight; empty outside the Dwarven Mines. */
    static List<BlockPos> spawnAreas(MiningOres.Ore ore, MiningOres.Area area) {
        // Outside the Dwarven Mines every ore gets an empty list, and so do the gemstones
        // everywhere.
        return switch (ore) {
            case MITHRIL, TITANIUM -> area.dwarven()
                    ? CommissionLabels.mithrilAreas() : List.of();
            case UMBER, TUNGSTEN, GLACITE -> area.dwarven()
                    ? CommissionLabels.glaciteTunnelSpots() : List.of();
            default -> List.of();
        };
    }

    private static String oreName(MiningOres.Ore ore) {
        // For example, TUNGSTEN becomes "Tungsten", and underscores turn into spaces before the
        // first letter is capitalised.
        String name = ore.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static String areaName(String commission, MiningOres.@Nullable Ore ore,
            MiningOres.Area area) {
        // A known ore with no named locations gets a generic label, "Glacite Tunnels" for the
        // tunnel ores and "<Ore> area" for the rest. Otherwise the commission name itself is
        // shown.
        if (ore != null && CommissionLabels.areaLocations(commission, inGlaciteArea()).isEmpty()) {
            return switch (ore) {
                case UMBER, TUNGSTEN, GLACITE -> "Glacite Tunnels";
                default -> oreName(ore) + " area";
            };
        }
        return commission;
    }

    /**
     * One pass over the ore scan area, collecting every wanted ore's positions; then the
     * nearest visible one of each, closest first and capped — line of sight is the expensive
     * part, runs every half second.
     */
    static Map<MiningOres.Ore, BlockPos> nearestVisibleOres(ClientLevel world, LocalPlayer player,
            Vec3 eyes, Set<MiningOres.Ore> wanted, MiningOres.Area area) {
        Map<MiningOres.Ore, List<BlockPos>> found = new HashMap<>();
        // Centred on the eye block. limit is the squared radius, 1600, compared against squared
        // block distances.
        BlockPos center = BlockPos.containing(eyes);
        int limit = ORE_RADIUS * ORE_RADIUS;
        // Section coordinates covering the radius. For example, an eye x of 100 spans blocks 60 to
        // 140, which is sections 3 to 8.
        int minX = SectionPos.blockToSectionCoord(center.getX() - ORE_RADIUS);
        int maxX = SectionPos.blockToSectionCoord(center.getX() + ORE_RADIUS);
        int minZ = SectionPos.blockToSectionCoord(center.getZ() - ORE_RADIUS);
        int maxZ = SectionPos.blockToSectionCoord(center.getZ() + ORE_RADIUS);
        // Clamped to the world's section range so the getSection index below stays valid.
        int minY = Math.max(world.getMinSectionY(), SectionPos.blockToSectionCoord(center.getY() - ORE_RADIUS));
        int maxY = Math.min(world.getMaxSectionY(), SectionPos.blockToSectionCoord(center.getY() + ORE_RADIUS));
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int chunkX = minX; chunkX <= maxX; chunkX++) {
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                // Unloaded chunks are skipped, so only blocks the client holds can become targets.
                if (!world.getChunkSource().hasChunk(chunkX, chunkZ)) {
                    continue;
                }
                LevelChunk chunk = world.getChunk(chunkX, chunkZ);
                for (int sectionY = minY; sectionY <= maxY; sectionY++) {
                    LevelChunkSection section = chunk.getSection(world.getSectionIndexFromSectionY(sectionY));
                    // Air-only sections, and sections whose palette cannot hold any wanted state,
                    // skip the 4096-block inner loop.
                    if (section.hasOnlyAir() || !section.maybeHas(state -> isWanted(state, wanted, area))) {
                        continue;
                    }
                    for (int localX = 0; localX < 16; localX++) {
                        for (int localY = 0; localY < 16; localY++) {
                            for (int localZ = 0; localZ < 16; localZ++) {
                                MiningOres.Ore ore = MiningOres.oreAt(
                                        section.getBlockState(localX, localY, localZ), area);
                                if (ore == null || !wanted.contains(ore)) {
                                    continue;
                                }
                                // World coordinates are rebuilt from the chunk, section and local
                                // indices into one reused mutable position, which is copied with
                                // immutable() before being stored.
                                position.set(chunkX * 16 + localX, sectionY * 16 + localY, chunkZ * 16 + localZ);
                                // This drops blocks in the corners of the scanned box, so only
                                // blocks inside the sphere are kept.
                                if (position.distSqr(center) > limit) {
                                    continue;
                                }
                                found.computeIfAbsent(ore, ignored -> new ArrayList<>()).add(position.immutable());
                            }
                        }
                    }
                }
            }
        }
        Map<MiningOres.Ore, BlockPos> result = new HashMap<>();
        for (var entry : found.entrySet()) {
            List<BlockPos> positions = entry.getValue();
            // Sorting by distance to the eyes lets the first visible block found be the nearest
            // visible one.
            positions.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(eyes)));
            int checked = 0;
            for (BlockPos pos : positions) {
                // At most 64 raycasts per ore. An ore whose nearest 64 blocks are all hidden is
                // left out of the result.
                if (++checked > 64) {
                    break;
                }
                if (canSee(world, player, eyes, pos)) {
                    result.put(entry.getKey(), pos);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The same test as the inner loop, used as the palette predicate for maybeHas.
     */
    private static boolean isWanted(BlockState state, Set<MiningOres.Ore> wanted, MiningOres.Area area) {
        MiningOres.Ore ore = MiningOres.oreAt(state, area);
        return ore != null && wanted.contains(ore);
    }

    static boolean arrived(Entry entry) {
        // The -1 distance of an entry without a target is excluded here, so such entries can
        // arrive only through the ore check.
        if (entry.distance() >= 0 && entry.distance() < ARRIVED_RADIUS) {
            return true;
        }
        // Standing near a block of the commission's ore also counts as arrived.
        MiningOres.Ore wanted = oreOf(entry.name());
        // Outside the base camp, standing within 10 blocks of any block of the commission's ore
        // counts as arrived.
        Minecraft client = Minecraft.getInstance();
        return wanted != null && client.level != null && client.player != null
                && !MiningUtil.isInBaseCamp()
                && oreWithin(client.level, client.player.position(), wanted, MiningOres.area(), ARRIVED_RADIUS);
    }

    /**
     * Scans the cube around the centre, keeping only offsets inside the sphere, and returns on the
     * first match. A radius of 10 means up to 9261 positions.
     */
    public static boolean oreWithin(ClientLevel world, Vec3 place, MiningOres.Ore wanted,
            MiningOres.Area area, int radius) {
        BlockPos center = BlockPos.containing(place);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        double limit = radius * radius;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + y * y + z * z > limit) {
                        continue;
                    }
                    position.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    if (MiningOres.oreAt(world.getBlockState(position), area) == wanted) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Casts from the eyes to the block centre against block outlines, ignoring fluids. The block
     * counts as visible only when it is the first block the ray hits.
     */
    static boolean canSee(ClientLevel world, LocalPlayer player, Vec3 eyes, BlockPos block) {
        BlockHitResult hit = world.clip(new ClipContext(eyes, Vec3.atCenterOf(block),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(block);
    }

    /** Rebuilds the trace to the current route target when the target or start node changed. */
    static void updateRoute() {
        // entries are sorted with targetless ones last, so the first entry that has a target is
        // the nearest.
        Entry nearest = null;
        for (Entry entry : entries) {
            if (entry.target() != null) {
                nearest = entry;
                break;
            }
        }
        routeTarget = nearest;
        // These cases drop the path, along with the stored target and start, so the next build
        // starts fresh.
        if (nearest == null || !pathEnabled() || IslandGraphs.isNavigating() || arrived(nearest)) {
            path = null;
            pathTarget = null;
            pathStart = null;
            return;
        }

        GraphUtils.updatePlayerPosition();
        Vec3 from = GraphUtils.playerPosition();
        Graph graph = IslandGraphs.currentIslandGraph();
        // The start node is null when the island has no graph or the graph is empty.
        GraphNode start = graph == null || graph.isEmpty() ? null : graph.getNearestNode(from);
        // Keep the existing trace while the target and start node are unchanged and the player is near it.
        Vec3 wanted = Vec3.atLowerCornerOf(BlockPos.containing(nearest.target()));
        // 64.0 is 8 squared: the player must be within 8 blocks of the existing trace for it to be
        // kept.
        if (path != null && wanted.equals(pathTarget) && (start == null || start.equals(pathStart))
                && path.nearestPathDistanceSq() < 64.0) {
            return;
        }
        pathTarget = wanted;
        pathStart = start;
        // A null result leaves no trace drawn until a later scan builds one.
        path = buildPath(graph, start, from, wanted);
        if (path != null) {
            path.updateNearSegment();
        }
    }

    private static @Nullable PathRenderer buildPath(@Nullable Graph graph, @Nullable GraphNode start,
            Vec3 from, Vec3 target) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) {
            return null;
        }
        BlockPos goal = BlockPos.containing(target);
        // Near enough, aim straight at it.
        if (from.distanceTo(target) < DIRECT_RANGE) {
            List<BlockPos> direct = BlockPathfinder.find(world, BlockPos.containing(from), goal, REACH, MAX_PATH_NODES);
            if (direct != null && direct.size() > 1) {
                return new PathRenderer(chain(direct), PATH_COLOR, target);
            }
        }
        // Otherwise ride the island graph to the node nearest the target, finished off by a
        // small pathfinder hop from the last graph node.
        if (graph != null && start != null) {
            GraphNode last = graph.getNearestNode(target);
            // The graph route is used only if some graph node lies within 24 blocks of the target;
            // otherwise no path is drawn.
            if (last.position.distanceTo(target) < 24.0) {
                GraphUtils.PathResult route = GraphUtils.findShortestPathAsGraphWithDistance(start, last);
                if (!route.path().isEmpty()) {
                    List<BlockPos> full = new ArrayList<>();
                    for (GraphNode node : route.path().nodes()) {
                        full.add(BlockPos.containing(node.position));
                    }
                    // The tail starts at the last graph node's block, whose first element is
                    // dropped as a duplicate. If the tail search fails, the trace ends at that
                    // graph node.
                    List<BlockPos> tail = BlockPathfinder.find(world, full.getLast(), goal, REACH, MAX_PATH_NODES);
                    if (tail != null) {
                        full.addAll(tail.subList(1, tail.size()));
                    }
                    return new PathRenderer(chain(full), PATH_COLOR, target);
                }
            }
        }
        return null;
    }

    /** Hand-built chain graph linking each block to its neighbours in the list, so the graph renderer can draw it. */
    private static Graph chain(List<BlockPos> blocks) {
        // Nodes are keyed "0" to "n-1" with a position of "x:y:z". Each neighbour weight is the
        // Euclidean distance, so (0,64,0) to (3,64,4) weighs 5.
        JsonObject json = new JsonObject();
        for (int i = 0; i < blocks.size(); i++) {
            BlockPos block = blocks.get(i);
            JsonObject node = new JsonObject();
            node.addProperty("Position", block.getX() + ":" + block.getY() + ":" + block.getZ());
            JsonObject neighbours = new JsonObject();
            if (i > 0) {
                neighbours.addProperty(String.valueOf(i - 1), Math.sqrt(block.distSqr(blocks.get(i - 1))));
            }
            if (i + 1 < blocks.size()) {
                neighbours.addProperty(String.valueOf(i + 1), Math.sqrt(block.distSqr(blocks.get(i + 1))));
            }
            node.add("Neighbours", neighbours);
            json.add(String.valueOf(i), node);
        }
        return Graph.fromJson(json);
    }

    private static void extractRendering(WorldRender context) {
        PathRenderer current = path;
        // Nothing is drawn while IslandGraphs reports it is navigating, matching updateRoute
        // dropping the path in that case.
        if (current == null || !pathEnabled() || !inMiningIsland() || IslandGraphs.isNavigating()) {
            return;
        }
        current.render(context);
    }

    /**
     * Created during class initialisation, so it already exists when init registers it.
     */
    private static final Hud HUD = new Hud();

    private static final class Hud extends HudElement {
        Hud() {
            super(HUD_ID, Component.translatable("skyme.mining.commissionRoute.hud"));
        }

        @Override
        public boolean isEnabled() {
            // Follows only the HUD toggle. shouldRender also needs a mining island and at least
            // one entry.
            return config().enabled;
        }

        @Override
        public boolean shouldRender() {
            return config().enabled && inMiningIsland() && !entries.isEmpty();
        }

        @Override
        public boolean placedHere() {
            return inMiningIsland();
        }

        private static int padding() {
            // Four pixels of padding per side with the custom UI style, none otherwise.
            return SkyMeUi.custom() ? 4 : 0;
        }

        @Override
        public int width(boolean demo) {
            Font font = Minecraft.getInstance().font;
            int width = 0;
            for (Component line : lines(demo)) {
                width = Math.max(width, font.width(line));
            }
            // The widest line plus 2 plus padding on both sides. For example, a widest line of 120
            // with padding 4 gives 130.
            return width + 2 + padding() * 2;
        }

        @Override
        public int height(boolean demo) {
            // Ten pixels per line. For example, a title and three entries with padding 4 give 48.
            return lines(demo).size() * 10 + padding() * 2;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean demo, float delta) {
            Font font = Minecraft.getInstance().font;
            int padding = padding();
            if (padding > 0) {
                // The background panel is drawn only with the custom style, sized by the same
                // width and height calculations.
                SkyMeUi.hudPanel(graphics, 0, 0, width(demo), height(demo));
            }
            // The text is inset one pixel plus the padding, matching the +2 added to the width.
            int line = 1 + padding;
            for (Component text : lines(demo)) {
                graphics.text(font, text, 1 + padding, line, 0xFFFFFFFF, true);
                line += 10;
            }
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // By default the HUD sits 4 pixels from the right edge and 60 pixels above the
            // vertical centre.
            return screenWidth - width - 4;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int height) {
            return screenHeight / 2 - 60;
        }
    }

    private static List<Component> lines(boolean demo) {
        List<Entry> shown = entries;
        // Demo mode shows two sample entries only when there are no real ones: one with a distance
        // and one without a target.
        if (demo && shown.isEmpty()) {
            shown = List.of(
                    new Entry("Lava Springs Mithril", Vec3.ZERO, "", 0x45BDE0, 42, false),
                    new Entry("Goblin Slayer", null, "", 0x55FFFF, -1, false));
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("skyme.mining.commissionRoute.title")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        // The highest reward gets flagged with a star.
        long richest = 0;
        // The largest known reward among the shown entries. It stays 0 when no entry has one.
        for (Entry entry : shown) {
            Reward reward = reward(entry.name());
            if (reward != null) {
                richest = Math.max(richest, reward.amount());
            }
        }
        int index = 1;
        for (Entry entry : shown) {
            var line = Component.literal(index++ + ". ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(entry.name()).withColor(entry.color() & 0xFFFFFF));
            if (entry.target() != null) {
                // The distance is rounded to whole metres and shown only for entries with a
                // target. The green mark flags a seen ore block.
                line.append(Component.literal(" " + Math.round(entry.distance()) + "m").withStyle(ChatFormatting.YELLOW));
                if (entry.visibleOre()) {
                    line.append(Component.literal(" ◉").withStyle(ChatFormatting.GREEN));
                }
            }
            Reward reward = reward(entry.name());
            if (reward != null) {
                // The powder type picks the colour, and any type other than Mithril or Gemstone is
                // shown in aqua.
                ChatFormatting type = switch (reward.type()) {
                    case "Mithril" -> ChatFormatting.DARK_GREEN;
                    case "Gemstone" -> ChatFormatting.LIGHT_PURPLE;
                    default -> ChatFormatting.AQUA;
                };
                line.append(Component.literal(" +" + MiscText.addSeparators(reward.amount()) + " " + reward.type())
                        .withStyle(type));
                // Every entry tied at the maximum gets a star. None does when no reward is known
                // or the largest reward is 0.
                if (reward.amount() == richest && richest > 0) {
                    line.append(Component.literal(" ★").withStyle(ChatFormatting.GOLD));
                }
            }
            lines.add(line);
        }

        return lines;
    }

    // ----------------------------------------------------------------------------------- test

    public static void planForTesting() {
        // Plans and routes immediately, bypassing the tick counter and the island and config
        // checks of onTick.
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.level != null) {
            entries = plan(client.level, client.player, CommissionKillGlow.tabCommissions());
            updateRoute();
        }
    }

    public static List<Entry> entriesForTesting() {
        return entries;
    }

    public static @Nullable Entry routeTargetForTesting() {
        return routeTarget;
    }

    public static @Nullable PathRenderer pathForTesting() {
        return path;
    }

    /**
     * Feeds the slots as if they came from a menu titled "Commissions".
     */
    public static void inventoryForTesting(Map<Integer, ItemStack> slots) {
        onInventory("Commissions", slots);
    }

    /** Exactly what the HUD draws outside demo mode. */
    public static List<String> hudLinesForTesting() {
        return lines(false).stream().map(Component::getString).toList();
    }

    public static void resetForTesting() {
        // Unlike clear alone, this also forgets parsed rewards.
        clear();
        REWARDS.clear();
    }
}
