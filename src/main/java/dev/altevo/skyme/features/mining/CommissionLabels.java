/*
 * Builds labelled world waypoints for the commission areas of the Dwarven Mines and the Glacite
 * area from the tab-list commissions section. Every second client tick, tick() parses that
 * section, and when the names, the done flag or the context string changed it calls update(),
 * which rebuilds activeWaypoints. The render hook and tracerTarget both read that one shared list.
 * The enums hold the fixed positions and colours, and the static helpers expose the same tables to
 * other mining code. init() must run once to register the render and tick hooks.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.config.MiningConfig;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.islandhud.CommissionsWidget;
import dev.altevo.skyme.util.TabListText;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CommissionLabels {

    /**
     * Keyed by each category's display name, so a commission line picks a category when it
     * contains that name as a substring; toMap would throw on a duplicate key.
     */
    private static final Map<String, DwarvenCategory> DWARVEN_LOCATIONS = Arrays.stream(DwarvenCategory.values()).collect(Collectors.toMap(DwarvenCategory::toString, Function.identity()));
    private static final List<DwarvenEmissaries> DWARVEN_EMISSARIES = Arrays.stream(DwarvenEmissaries.values()).toList();
    private static final Map<String, GlaciteCategory> GLACITE_LOCATIONS = Arrays.stream(GlaciteCategory.values()).collect(Collectors.toMap(GlaciteCategory::toString, Function.identity()));
    /**
     * update() clears and refills this list in place, so rendering, tracerTarget and the test hook
     * always read the same object.
     */
    protected static List<LocationWaypoint> activeWaypoints = new ArrayList<>();
    /**
     * Last parsed state; the names compare by order and contents, so the same commissions in a new
     * order still trigger a rebuild.
     */
    private static List<String> commissions = List.of();
    private static boolean commissionDone = false;
    /**
     * Starts empty, while context() always yields a non-empty string with separators, so the first
     * tick that reaches the compare always rebuilds.
     */
    private static String context = "";
    private static int ticks = 0;

    public static void init() {
        WorldRender.init();
        WorldRender.register(CommissionLabels::extractRendering);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs tick() on even counts. If the counter wraps around, the parity still
            // alternates, so the rate stays one call per two ticks.
            if (++ticks % 2 == 0) tick();
        });
    }

    public static boolean enabled() {
        return MiningUtil.config().commissionWaypoints.mode != MiningConfig.CommissionWaypointMode.OFF;
    }

    /** The 2-tick client tick body: parse the tab-list commissions section and re-place waypoints
        only when it (or the waypoint-affecting location/settings) changed. */
    static void tick() {
        // When this returns early the cached state and waypoints stay as they were;
        // extractRendering has its own island and mode check.
        if (!MiningUtil.isInDwarvenMines() || !enabled()) return;
        int state = 0; // 0 looking for the header, 1 reading commission lines
        List<String> names = new ArrayList<>();
        boolean done = false;
        for (PlayerInfo entry : DungeonsTabList.getPlayerList()) {
            String text = TabListText.text(entry);
            if (text == null) continue;
            if (state == 0) {
                if (text.startsWith("Commissions")) state = 1;
                continue;
            }
            // The first line without a leading space after the header ends the section, so lines
            // further down the tab-list are never read.
            if (!text.startsWith(" ")) break;
            String content = text.substring(1);
            Matcher m = CommissionsWidget.COMM_PATTERN.matcher(content);
            if (m.matches()) {
                String name = m.group("name");
                // Becomes true if any commission in the section reads DONE, which later gates the
                // Emissary waypoints.
                done |= "DONE".equals(m.group("progress"));
                names.add(name);
            }
        }
        String ctx = context();
        // Skips the rebuild only when all three parts are unchanged; a change to a setting such as
        // useColor alters the context string and forces a rebuild.
        if (names.equals(commissions) && done == commissionDone && ctx.equals(context)) return;
        commissions = names;
        commissionDone = done;
        context = ctx;
        update(commissions, commissionDone);
    }

    /** Everything {@link #update} derives waypoints from besides the commission names: location,
        glacite-vs-dwarven branch, and the relevant waypoint settings. */
    private static String context() {
        MiningConfig.CommissionWaypoints cw = MiningUtil.config().commissionWaypoints;
        return MiningUtil.location() + "|" + MiningUtil.isInGlaciteArea() + "|" + cw.mode + "|"
                + cw.useColor + "|" + cw.showBaseCamp + "|" + cw.showEmissary + "|" + cw.hideEmissaryOnPigeon;
    }

    public static void update(List<String> commissions, boolean done) {
        // With mode OFF this returns before the clear, so earlier waypoints are kept rather than
        // emptied.
        if (!enabled()) return;
        MiningConfig.CommissionWaypointMode mode = MiningUtil.config().commissionWaypoints.mode;
        // From here on the list is empty, so a mode that excludes the current area leaves no
        // waypoints at all.
        activeWaypoints.clear();
        if (MiningUtil.isInGlaciteArea()) {
            if (mode != MiningConfig.CommissionWaypointMode.BOTH && mode != MiningConfig.CommissionWaypointMode.GLACITE)
                return;
            for(String commission : commissions){
                for(var entry : GLACITE_LOCATIONS.entrySet()){
                    // Every category whose name the commission contains adds all of its positions;
                    // for example a Peridot commission adds six waypoints.
                    if(commission.contains(entry.getKey())) {
                        var category = entry.getValue();
                        for(var pos : category.getLocations())
                            activeWaypoints.add(label(category.getName(), category.getColor(), pos));
                    }
                }
            }
            // Base Camp is added even when no commission matched, as long as the mode allows the
            // Glacite area.
            if (MiningUtil.config().commissionWaypoints.showBaseCamp)
                activeWaypoints.add(label(GlaciteCategory.CAMPFIRE.getName(), GlaciteCategory.CAMPFIRE.getColor(), GlaciteCategory.CAMPFIRE.getLocations()[0]));
            return;
        }
        if (mode != MiningConfig.CommissionWaypointMode.BOTH && mode != MiningConfig.CommissionWaypointMode.DWARVEN)
            return;
        for(String commission : commissions){
            for(var entry : DWARVEN_LOCATIONS.entrySet()){
                if(commission.contains(entry.getKey())){
                    var category = entry.getValue();
                    // Sets shared state on the enum constant. label() reads getColor() straight
                    // away, so each waypoint takes its colour from the commission that matched it.
                    category.isTitanium = commission.contains("Titanium");
                    activeWaypoints.add(label(category.getName(), category.getColor(), category.getLocation()));
                }
            }
        }
        // Emissaries appear only once at least one commission is DONE.
        if (MiningUtil.config().commissionWaypoints.showEmissary && done) {
            if (MiningUtil.config().commissionWaypoints.hideEmissaryOnPigeon && Minecraft.getInstance().player != null) {
                // Returning here keeps the area waypoints already added and skips only the
                // Emissary ones.
                for (ItemStack item : Minecraft.getInstance().player.getInventory().getNonEquipmentItems())
                    if (ItemUtils.getItemId(item).equals("ROYAL_PIGEON")) return;
            }
            // All seven Emissary positions are added, and they are white whether or not useColor
            // is set.
            for (var item : DWARVEN_EMISSARIES)
                activeWaypoints.add(label("Emissary", 0xFFFFFF, item.getLocation()));
        }
    }

    private static LocationWaypoint label(String name, int color, net.minecraft.core.BlockPos pos) {
        // With useColor off every label is white, so category colours only show when it is on.
        return new LocationWaypoint(name, MiningUtil.config().commissionWaypoints.useColor ? color : 0xFFFFFF, pos);
    }

    private static void extractRendering(WorldRender event){
        if (!MiningUtil.isInDwarvenMinesIsland() || !enabled()) return;
        for(LocationWaypoint waypoint : activeWaypoints)
            waypoint.extractRendering(event);

    }

    /// Commission-area target points for one or more commission names — the same location lists
    /// the in-game labels draw from.
    static List<BlockPos> areaLocations(String commissionsText, boolean glacite) {
        // The input may hold several commission names joined together, since matching is by
        // substring; results follow the map's iteration order, not enum order.
        List<BlockPos> result = new ArrayList<>();
        if (glacite) {
            for (var entry : GLACITE_LOCATIONS.entrySet())
                if (commissionsText.contains(entry.getKey())) result.addAll(Arrays.asList(entry.getValue().getLocations()));
        } else {
            for (var entry : DWARVEN_LOCATIONS.entrySet())
                if (commissionsText.contains(entry.getKey())) result.add(entry.getValue().getLocation());
        }
        return result;
    }

    /// All five regular mithril-grinding commissions' label locations, ignoring the active commissions.
    static List<BlockPos> mithrilAreas() {
        // Skips GLACITE_WALKER, which leaves the other five Dwarven categories.
        List<BlockPos> result = new ArrayList<>();
        for (DwarvenCategory category : DwarvenCategory.values())
            if (category != DwarvenCategory.GLACITE_WALKER) result.add(category.getLocation());
        return result;
    }

    /// Base Camp location.
    static BlockPos baseCamp() {
        return GlaciteCategory.CAMPFIRE.getLocations()[0];
    }

    /// Every Glacite Tunnels commission area, ignoring the active commissions.
    static List<BlockPos> glaciteTunnelSpots() {
        // Skips CAMPFIRE and collects 4 + 4 + 6 + 8 = 22 positions.
        List<BlockPos> result = new ArrayList<>();
        for (GlaciteCategory category : GlaciteCategory.values())
            if (category != GlaciteCategory.CAMPFIRE) result.addAll(List.of(category.getLocations()));
        return result;
    }

    /// The tracer colour for a commission's area: its category colour, with near-black Glacite
    /// gemstone colours (Onyx) lifted to light grey so a tracer to them stays visible. Defaults to
    /// aqua for unknown names.
    static int areaColor(String commissionsText, boolean glacite) {
        if (glacite) {
            // Returns the colour of the first matching entry in map iteration order, so text
            // naming two gemstones gets only one colour.
            for (var entry : GLACITE_LOCATIONS.entrySet())
                if (commissionsText.contains(entry.getKey())) return tracerColor(entry.getValue().getColor());
        } else {
            // Computes the Titanium grey or the blue directly, without touching the shared
            // isTitanium flag.
            for (var entry : DWARVEN_LOCATIONS.entrySet())
                if (commissionsText.contains(entry.getKey()))
                    return commissionsText.contains("Titanium") ? 0xD8D6D8 : 0x45BDE0;
        }
        return 0x55FFFF;
    }

    /** The waypoint the tracer should point at from {@code cameraPos} — the closest target by
        squared distance, with the Emissary and base-camp waypoints excluded. {@code null} when
        the option is off or there are no eligible waypoints. */
    public static @Nullable LocationWaypoint tracerTarget(Vec3 cameraPos) {
        // With the option off this returns null before scanning; an empty waypoint list also
        // returns null.
        if (!MiningUtil.config().commissionWaypoints.tracerToClosest) return null;
        LocationWaypoint best = null;
        double bestDist = Double.MAX_VALUE;
        for (LocationWaypoint waypoint : activeWaypoints) {
            String name = waypoint.locationName();
            // Base Camp is excluded by its display name, so any waypoint named "Emissary" or "Base
            // Camp" is never a tracer target.
            if (name.equals("Emissary") || name.equals(GlaciteCategory.CAMPFIRE.getName())) continue;
            double dist = waypoint.centerPos.distanceToSqr(cameraPos);
            // The strict comparison keeps the earlier of two equally distant waypoints.
            if (dist < bestDist) {
                bestDist = dist;
                best = waypoint;
            }
        }
        return best;
    }

    /// Lifts near-black colours to a visible light grey for world-rendered tracers; brighter colours
    /// pass through untouched.
    private static int tracerColor(int color) {
        // Uses the brightest channel. Onyx 0x191919 peaks at 0x19 = 25, which is below 96, so it
        // becomes 0xAAAAAA. Citrine 0x664C33 peaks at 0x66 = 102 and keeps its colour.
        int max = Math.max((color >> 16) & 0xFF, Math.max((color >> 8) & 0xFF, color & 0xFF));
        return max < 96 ? 0xAAAAAA : color;
    }

    /// Test hooks: the currently active waypoints, a forced state reset, and manual tick driving.
    public static List<LocationWaypoint> waypointsForTesting() { return activeWaypoints; }
    /**
     * The tick counter is not reset, and the empty context makes the next tick rebuild no matter
     * what the tab-list shows.
     */
    public static void resetForTesting() {
        activeWaypoints.clear();
        commissions = List.of();
        commissionDone = false;
        context = "";
    }
    public static void tickForTesting() { tick(); }
    /**
     * Mirrors the registered callback and shares its counter, so mixing it with real ticks shifts
     * the parity.
     */
    public static void clientTickForTesting() { if (++ticks % 2 == 0) tick(); }

    /**
     * Commission areas of the Dwarven Mines, one label position each. The display name serves as
     * both the lookup key and the label text.
     */
    enum DwarvenCategory {
        LAVA_SPRINGS("Lava Springs", new BlockPos(60, 197, -15)),
        CLIFFSIDE_VEINS("Cliffside Veins", new BlockPos(40, 128, 40)),
        RAMPARTS_QUARRY("Rampart's Quarry", new BlockPos(-100, 150, -20)),
        UPPER_MINES("Upper Mines", new BlockPos(-130, 174, -50)),
        ROYAL_MINES("Royal Mines", new BlockPos(130, 154, 30)),
        GLACITE_WALKER("Glacite Walker", new BlockPos(0, 128, 150));

        /**
         * Mutable state on a shared enum constant; it keeps its last value across updates until a
         * matching commission sets it again.
         */
        boolean isTitanium;
        private final String name;
        private final BlockPos location;
        DwarvenCategory(String name, BlockPos location){
            this.name = name;
            this.location = location;
        }

        public BlockPos getLocation() {
            return location;
        }
        @Override
        public String toString(){
            return name;
        }
        public String getName(){
            return name;
        }
        public int getColor(){
            // Titanium commissions draw grey (0xD8D6D8), and all others draw blue (0x45BDE0).
            if(isTitanium) return 0xD8D6D8;
            return 0x45BDE0;
        }
    }

    /**
     * Fixed Emissary positions. Every constant's toString returns the same label.
     */
    enum DwarvenEmissaries{
        LAVA_SPRINGS(new BlockPos(58, 198, -8)),
        CLIFFSIDE_VEINS(new BlockPos(42, 134,22)),
        RAMPARTS_QUARRY(new BlockPos(-72,  153,  -10)),
        UPPER_MINES(new BlockPos(-132,  174,   -50)),
        ROYAL_MINES(new BlockPos(171,  150,  31)),
        DWARVEN_VILLAGE(new BlockPos(-37,  200,  -131)),
        DWARVEN_MINES(new BlockPos(89,  198,  -92));
        private final BlockPos location;
        DwarvenEmissaries(BlockPos location){
            this.location = location;
        }
        public BlockPos getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return "Emissary";
        }
    }

    /**
     * Gemstone commission areas of the Glacite Tunnels, each with several candidate positions,
     * plus the single Base Camp spot.
     */
    enum GlaciteCategory {
        AQUAMARINE("Aquamarine", 0x334CB1, new BlockPos[]{new BlockPos(20, 136, 370), new BlockPos(-14, 132, 386), new BlockPos(6, 137, 411), new BlockPos(50, 117, 302)}),
        ONYX("Onyx", 0x191919, new BlockPos[]{new BlockPos(4, 127, 307), new BlockPos(-3, 139, 434), new BlockPos(77, 118, 411), new BlockPos(-68, 130, 404)}),
        PERIDOT("Peridot", 0x667F33, new BlockPos[]{new BlockPos(66, 144, 284), new BlockPos(94, 154, 284), new BlockPos(-62, 147, 303), new BlockPos(-77, 119, 283), new BlockPos(87, 122, 394), new BlockPos(-73, 122, 456)}),
        CITRINE("Citrine", 0x664C33, new BlockPos[]{new BlockPos(-86, 143, 261), new BlockPos(74, 150, 327), new BlockPos(63, 137, 343), new BlockPos(38, 119, 386), new BlockPos(55, 150, 400), new BlockPos(-45, 127, 415), new BlockPos(-60, 144, 424), new BlockPos(-54, 132, 410)}),
        /**
         * Holds exactly one position, which update() and baseCamp() read at index 0.
         */
        CAMPFIRE("Base Camp", 0x983333, new BlockPos[]{new BlockPos(-7, 126, 229)});
        private final String name;
        private final int color;
        private final BlockPos[] location;
        GlaciteCategory(String name, int color, BlockPos[] location){
            this.name = name;
            this.color = color;
            this.location = location;
        }

        /**
         * Returns the stored array itself, so writing to it would change the positions for every
         * caller.
         */
        public BlockPos[] getLocations() {
            return location;
        }
        @Override
        public String toString(){
            return name;
        }
        public String getName(){
            return name;
        }
        public int getColor(){
            return color;
        }
    }
}
