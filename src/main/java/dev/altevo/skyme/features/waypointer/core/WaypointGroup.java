/*
 * Keeps one route's waypoints together with two side records that must stay aligned by index: a
 * locked colour slot per waypoint and a set of reached indices. Every structural edit (insert,
 * remove, move, replace) rewrites both so that progress and locked colours stay with their
 * waypoint, and clears the resolved style cache. Progress works two ways: in SEQUENCE mode
 * currentIndex points at the next target and can reach size, which means complete, while in STATIC
 * mode only the reached set counts. Colours are resolved per waypoint from paint, then a locked
 * colour, then the gradient mode, and sub-waypoints share the gradient step of their main
 * waypoint.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A route: an ordered list of waypoints in one zone, with its progress, colouring and display
 * settings. A waypoint flagged {@link Waypoint#FLAG_SUBWAYPOINT} belongs to the nearest main
 * waypoint before it.
 */
public final class WaypointGroup {
    /** How the waypoints of a route are shown. */
    public enum LoadMode {
        /** Every waypoint at once; each one counts as reached when the player walks into it. */
        STATIC,
        /** One target at a time, advancing as each is reached. */
        SEQUENCE
    }

    /** How waypoint colours are chosen. */
    public enum GradientMode {
        /** A gradient from the start to the end colour over the main waypoints. */
        AUTO,
        /** Each waypoint keeps its own colour. */
        MANUAL,
        /** Every waypoint shows the static colour. */
        STATIC
    }

    /** Where the route's arrival radius comes from. */
    public enum RadiusSource {
        /** The default radius. */
        DEFAULT,
        /** A radius set for this route. */
        CUSTOM
    }

    /**
     * Only DUNGEON changes behaviour here, through usesDungeonSteps, and only together with
     * SEQUENCE mode.
     */
    public enum RouteKind {
        REGULAR,
        DUNGEON
    }

    /**
     * Fallback radius: setDefaultRadius falls back to it for any non-finite or non-positive value.
     */
    public static final double DEFAULT_RADIUS = 3.0D;
    /**
     * Colour defaults are 24-bit RGB with no alpha, the same range the 0xFFFFFF mask in the colour
     * setters keeps.
     */
    public static final int DEFAULT_STATIC_COLOR = 0x4FE05A;
    public static final int DEFAULT_GRADIENT_START = 0x00BFFF;
    public static final int DEFAULT_GRADIENT_END = 0xFF3040;
    /** A manual colour slot that holds no locked colour. */
    public static final int UNLOCKED = -1;

    private final String id;
    private String name;
    private String zoneId;
    /**
     * Route order; index 0 is never treated as a sub-waypoint, and remove and move clear a
     * sub-waypoint flag that lands there.
     */
    private final List<Waypoint> waypoints = new ArrayList<>();
    /** Locked colours aligned with {@link #waypoints}; {@link #UNLOCKED} where none is locked. */
    private final List<Integer> manualColors = new ArrayList<>();
    /**
     * Indices of reached waypoints. In STATIC mode this set alone is the progress; in SEQUENCE
     * mode advance and setCurrentTargetIndex fill it behind currentIndex. Insert, remove and move
     * rewrite the indices so they stay on their waypoint.
     */
    private final Set<Integer> reached = new HashSet<>();
    /**
     * Next target in SEQUENCE mode, kept between 0 and size inclusive; size means the route is
     * complete.
     */
    private int currentIndex;
    private boolean enabled = true;
    private LoadMode loadMode = LoadMode.SEQUENCE;
    private GradientMode gradientMode = GradientMode.AUTO;
    private int staticColor = DEFAULT_STATIC_COLOR;
    private int gradientStartColor = DEFAULT_GRADIENT_START;
    private int gradientEndColor = DEFAULT_GRADIENT_END;
    private double defaultRadius = DEFAULT_RADIUS;
    private RadiusSource radiusSource = RadiusSource.DEFAULT;
    private boolean skipAheadEnabled;
    private WaypointPaint paint;
    private boolean paintEnabled;
    private WaypointStyle styleOverride = WaypointStyle.EMPTY;
    private String stylePresetId = "";
    private String icon = "";
    private boolean runtimeOnly;
    private boolean temp;
    private boolean showAllWaypoints;
    private RouteKind routeKind = RouteKind.REGULAR;
    private RoutePack routePack;
    private String runtimeSourceGroupId = "";
    /**
     * Opaque cache that is set from outside; waypoint edits and colour locks clear it through
     * dropResolvedStyle.
     */
    private Object resolvedStyleCache;

    /**
     * A null or blank id gets a random UUID, a null name becomes empty and others are stripped,
     * and the zone id is canonicalised, e.g. "Spider's Den" becomes "spiders_den".
     */
    public WaypointGroup(String id, String name, String zoneId) {
        this.id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
        this.name = name == null ? "" : name.strip();
        this.zoneId = Zone.canonicalId(zoneId);
    }

    /**
     * Always uses a fresh random id, unlike the constructor, which keeps a given non-blank id.
     */
    public static WaypointGroup create(String name, String zoneId) {
        return new WaypointGroup(UUID.randomUUID().toString(), name, zoneId);
    }

    /**
     * Same as the two-argument form, with skip-ahead set before the group is returned.
     */
    public static WaypointGroup create(String name, String zoneId, boolean skipAhead) {
        WaypointGroup group = create(name, zoneId);
        group.setSkipAheadEnabled(skipAhead);
        return group;
    }

    // ---- identity and settings

    public String id() { return id; }
    public String name() { return name; }
    public void setName(String name) { this.name = name == null ? "" : name.strip(); }
    public String zoneId() { return zoneId; }
    public void setZoneId(String zoneId) { this.zoneId = Zone.canonicalId(zoneId); }
    public boolean enabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public LoadMode loadMode() { return loadMode; }
    /**
     * A null mode falls back to the field's initial value, as in the other enum setters here.
     */
    public void setLoadMode(LoadMode loadMode) { this.loadMode = loadMode == null ? LoadMode.SEQUENCE : loadMode; }
    public GradientMode gradientMode() { return gradientMode; }
    public void setGradientMode(GradientMode mode) { this.gradientMode = mode == null ? GradientMode.AUTO : mode; }
    public int staticColor() { return staticColor; }
    /**
     * The mask drops any bits above 24, so 0xFF00FF00 is stored as 0x00FF00.
     */
    public void setStaticColor(int color) { this.staticColor = color & 0xFFFFFF; }
    public int gradientStartColor() { return gradientStartColor; }
    public void setGradientStartColor(int color) { this.gradientStartColor = color & 0xFFFFFF; }
    public int gradientEndColor() { return gradientEndColor; }
    public void setGradientEndColor(int color) { this.gradientEndColor = color & 0xFFFFFF; }
    public double defaultRadius() { return defaultRadius; }
    public void setDefaultRadius(double radius) {
        // Zero, negatives, NaN and infinities all store 3.0, e.g. -2 gives 3.0; radiusSource is
        // left unchanged.
        this.defaultRadius = Double.isFinite(radius) && radius > 0 ? radius : DEFAULT_RADIUS;
    }
    public RadiusSource radiusSource() { return radiusSource; }
    public void setRadiusSource(RadiusSource source) { this.radiusSource = source == null ? RadiusSource.DEFAULT : source; }
    /** Sets the route's own arrival radius. */
    public void setCustomRadius(double radius) {
        // The value passes the same check, so an invalid radius still ends up CUSTOM, but at 3.0.
        setDefaultRadius(radius);
        this.radiusSource = RadiusSource.CUSTOM;
    }
    public boolean skipAheadEnabled() { return skipAheadEnabled; }
    public void setSkipAheadEnabled(boolean enabled) { this.skipAheadEnabled = enabled; }
    public WaypointPaint paint() { return paint; }
    public void setPaint(WaypointPaint paint) { this.paint = paint; }
    public boolean paintEnabled() { return paintEnabled; }
    public void setPaintEnabled(boolean enabled) { this.paintEnabled = enabled; }
    public WaypointStyle styleOverride() { return styleOverride; }
    /**
     * Null becomes WaypointStyle.EMPTY, so styleOverride never returns null.
     */
    public void setStyleOverride(WaypointStyle style) { this.styleOverride = style == null ? WaypointStyle.EMPTY : style; }
    public String stylePresetId() { return stylePresetId; }
    public void setStylePresetId(String id) { this.stylePresetId = id == null ? "" : id; }
    /** The route icon spec (see {@link RouteIcon}); empty for none. */
    public String icon() { return icon; }
    public void setIcon(String icon) { this.icon = icon == null ? "" : icon; }
    public boolean runtimeOnly() { return runtimeOnly; }
    public void setRuntimeOnly(boolean runtimeOnly) { this.runtimeOnly = runtimeOnly; }
    /** A temporary route: shown this session, never listed or saved. */
    public boolean temp() { return temp; }
    public void setTemp(boolean temp) { this.temp = temp; }
    /** Whether every waypoint of a sequence is shown at once instead of one step at a time. */
    public boolean showAllWaypoints() { return showAllWaypoints; }
    public void setShowAllWaypoints(boolean showAll) { this.showAllWaypoints = showAll; }
    public RouteKind routeKind() { return routeKind; }
    public void setRouteKind(RouteKind kind) { this.routeKind = kind == null ? RouteKind.REGULAR : kind; }
    public RoutePack routePack() { return routePack; }
    public void setRoutePack(RoutePack pack) { this.routePack = pack; }
    /** For a generated runtime route, the id of the stored route it was made from. */
    public String runtimeSourceGroupId() { return runtimeSourceGroupId; }
    public void setRuntimeSourceGroupId(String id) { this.runtimeSourceGroupId = id == null ? "" : id; }
    /** Whether this dungeon route advances step by step through a room. */
    public boolean usesDungeonSteps() { return routeKind == RouteKind.DUNGEON && loadMode == LoadMode.SEQUENCE; }
    public Object resolvedStyleCache() { return resolvedStyleCache; }
    public void setResolvedStyleCache(Object cache) { this.resolvedStyleCache = cache; }

    // ---- waypoints

    public int size() { return waypoints.size(); }
    public boolean isEmpty() { return waypoints.isEmpty(); }
    public Waypoint get(int index) { return waypoints.get(index); }
    /**
     * Returns an unmodifiable copy, so changes must go through the methods below to keep the
     * colour slots and reached set aligned.
     */
    public List<Waypoint> waypoints() { return List.copyOf(waypoints); }

    public void add(Waypoint waypoint) {
        // If the route was complete (currentIndex == size), the appended waypoint becomes the new
        // target.
        insert(waypoints.size(), waypoint);
    }

    public void addAll(List<Waypoint> points) {
        // Adds one at a time, so a null element throws after the earlier ones are already in.
        for (Waypoint waypoint : points) add(waypoint);
    }

    /** Inserts at {@code index}; progress past that point moves along with its waypoint. */
    public void insert(int index, Waypoint waypoint) {
        if (waypoint == null) throw new IllegalArgumentException("waypoint");
        waypoints.add(index, waypoint);
        // A new slot starts unlocked, so manualColors stays the same length as waypoints.
        manualColors.add(index, UNLOCKED);
        // Reached indices at or after the insertion point move up by one, e.g. {2, 3} becomes {3,
        // 4} for an insert at 2.
        shiftReached(index, 1);
        // Only a target strictly after the insertion point shifts; inserting at currentIndex makes
        // the new waypoint the next target.
        if (index < currentIndex) currentIndex++;
        dropResolvedStyle();
    }

    public void set(int index, Waypoint waypoint) {
        if (waypoint == null) throw new IllegalArgumentException("waypoint");
        // The locked colour and reach state at this index are kept, since the slot keeps its
        // position.
        waypoints.set(index, waypoint);
        dropResolvedStyle();
    }

    public Waypoint remove(int index) {
        Waypoint removed = waypoints.remove(index);
        manualColors.remove(index);
        // The removed index is dropped before the later ones shift down, e.g. reached {1, 3} with
        // index 1 removed becomes {2}.
        reached.remove(index);
        shiftReached(index + 1, -1);
        // A target after the removed waypoint moves down with it; removing the target itself makes
        // the following waypoint the target.
        if (index < currentIndex) currentIndex--;
        // The clamp to 0..size keeps currentIndex valid after the route shrinks.
        currentIndex = Math.max(0, Math.min(currentIndex, waypoints.size()));
        // A sub-waypoint left at the start has no main waypoint any more.
        if (!waypoints.isEmpty() && waypoints.getFirst().isSubwaypointFlagged()) {
            waypoints.set(0, waypoints.getFirst().withSubwaypoint(false));
        }
        dropResolvedStyle();
        return removed;
    }

    /** Replaces every waypoint, clearing locked colours and reach state. */
    public void replaceWaypoints(List<Waypoint> points) {
        waypoints.clear();
        manualColors.clear();
        reached.clear();
        for (Waypoint waypoint : points) {
            waypoints.add(waypoint);
            manualColors.add(UNLOCKED);
        }
        // currentIndex is only clamped, not reset, so the sequence position carries over while
        // reached starts empty.
        currentIndex = Math.min(currentIndex, waypoints.size());
        dropResolvedStyle();
    }

    /** Moves the waypoint at {@code from} to {@code to}, keeping the current target on its waypoint. */
    public void move(int from, int to) {
        if (from == to) return;
        // The target is remembered by reference so it can be found again after reordering; it is
        // null when the route is complete, and then currentIndex stays at size.
        Waypoint current = currentIndex < waypoints.size() ? waypoints.get(currentIndex) : null;
        // Reached indices become one flag per position so they can be moved like list elements.
        // Example: reached {0, 1} on three waypoints, move 0 to 2: flags [T, T, F] become [T, F,
        // T], giving reached {0, 2}.
        boolean[] reachedFlags = new boolean[waypoints.size()];
        // Reached indices at or past size are dropped in this rebuild.
        for (int index : reached) if (index < reachedFlags.length) reachedFlags[index] = true;
        List<Boolean> reachedList = new ArrayList<>();
        for (boolean flag : reachedFlags) reachedList.add(flag);
        Waypoint waypoint = waypoints.remove(from);
        Integer color = manualColors.remove(from);
        Boolean wasReached = reachedList.remove(from);
        // `to` indexes the list after removal, so move(0, 2) on three waypoints puts the moved
        // waypoint last.
        waypoints.add(to, waypoint);
        manualColors.add(to, color);
        reachedList.add(to, wasReached);
        reached.clear();
        for (int i = 0; i < reachedList.size(); i++) if (reachedList.get(i)) reached.add(i);
        if (current != null) {
            int index = indexOfIdentity(current);
            if (index >= 0) currentIndex = index;
        }
        // Moving a sub-waypoint to the front, or moving the first main away from it, leaves a
        // sub-waypoint first with no main, so its flag is cleared.
        if (!waypoints.isEmpty() && waypoints.getFirst().isSubwaypointFlagged()) {
            waypoints.set(0, waypoints.getFirst().withSubwaypoint(false));
        }
        dropResolvedStyle();
    }

    /** Moves a waypoint one step up (negative) or down; returns its new index, or the same index at an edge. */
    public int moveBy(int index, int delta) {
        // Only the sign of delta counts, so moveBy(2, 5) moves one step to 3; an out-of-range
        // index or target returns the index unchanged.
        int target = index + Integer.signum(delta);
        if (delta == 0 || index < 0 || index >= waypoints.size() || target < 0 || target >= waypoints.size()) {
            return index;
        }
        move(index, target);
        return target;
    }

    /**
     * Stores a changed copy through set, which also clears the style cache.
     */
    public void setWaypointDisabled(int index, boolean disabled) {
        set(index, get(index).withDisabled(disabled));
    }

    public void setWaypointStyle(int index, WaypointStyle style) {
        set(index, get(index).withStyleOverride(style));
    }

    /**
     * Makes a main waypoint a sub-waypoint of the main before it, or a sub-waypoint a main one.
     * Returns false when the first waypoint would become a sub-waypoint.
     */
    public boolean toggleSubwaypoint(int index) {
        if (index < 0 || index >= waypoints.size()) return false;
        boolean sub = isSubwaypoint(index);
        // A main waypoint can become a sub-waypoint only if there is an earlier main to attach to;
        // index 0 never has one.
        if (!sub && (index == 0 || parentMainIndexBefore(index) < 0)) return false;
        set(index, get(index).withSubwaypoint(!sub));
        return true;
    }

    // ---- sub-waypoints and labels

    public boolean isSubwaypoint(int index) {
        // Index 0 never counts as a sub-waypoint, even when flagged, so every sub-waypoint has a
        // main before it.
        return index > 0 && index < waypoints.size() && waypoints.get(index).isSubwaypointFlagged();
    }

    /** The main waypoint a sub-waypoint belongs to; a main waypoint is its own parent; -1 when none. */
    public int parentMainIndex(int index) {
        if (index < 0 || index >= waypoints.size()) return -1;
        return isSubwaypoint(index) ? parentMainIndexBefore(index) : index;
    }

    private int parentMainIndexBefore(int index) {
        // Walks back to the closest index that is not a sub-waypoint.
        for (int i = index - 1; i >= 0; i--) {
            if (!isSubwaypoint(i)) return i;
        }
        return -1;
    }

    /** The index after the last sub-waypoint of the main waypoint at {@code mainIndex}. */
    public int childEndExclusive(int mainIndex) {
        // Example: for [main, sub, sub, main], childEndExclusive(0) is 3 and childEndExclusive(3)
        // is 4.
        int end = mainIndex + 1;
        while (end < waypoints.size() && isSubwaypoint(end)) end++;
        return end;
    }

    /**
     * Index 0 always counts, so a non-empty route has at least one main waypoint.
     */
    public int mainWaypointCount() {
        int count = 0;
        for (int i = 0; i < waypoints.size(); i++) if (!isSubwaypoint(i)) count++;
        return count;
    }

    /** "#3" for the third main waypoint, "#3.2" for its second sub-waypoint. */
    public String displayIndexLabel(int index) {
        // Out-of-range indices still get a plain one-based label.
        if (index < 0 || index >= waypoints.size()) return "#" + (index + 1);
        int parent = parentMainIndex(index);
        int main = 0;
        // Counts the main waypoints up to and including the parent, which gives its one-based
        // number. Example: for [main, sub, sub, main, sub], index 2 has parent 0 and gives "#1.2";
        // index 4 has parent 3, the second main, and gives "#2.1".
        for (int i = 0; i <= parent; i++) if (!isSubwaypoint(i)) main++;
        return isSubwaypoint(index) ? "#" + main + "." + (index - parent) : "#" + main;
    }

    /** The main waypoint whose group of sub-waypoints is the current target, or -1. */
    public int activeSubwaypointParentIndex() {
        // STATIC routes and complete sequences have no active group.
        if (loadMode != LoadMode.SEQUENCE || currentIndex >= waypoints.size()) return -1;
        return parentMainIndex(currentIndex);
    }

    // ---- progress

    public int currentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) {
        // Clamps to 0..size; passing size marks a sequence as complete.
        currentIndex = Math.max(0, Math.min(index, waypoints.size()));
    }

    /** Makes {@code index} the next target; earlier waypoints count as reached. */
    public void setCurrentTargetIndex(int index) {
        setCurrentIndex(index);
        reached.clear();
        // Rebuilds reached so that exactly the waypoints before the clamped target count as
        // reached.
        for (int i = 0; i < currentIndex; i++) reached.add(i);
    }

    /**
     * Moves the target past the current waypoint and any disabled ones after it. Returns false
     * when the route was already complete.
     */
    public boolean advance() {
        // An empty route is never complete, so the empty check is what stops advance there.
        if (isComplete() || waypoints.isEmpty()) return false;
        if (loadMode == LoadMode.STATIC) {
            // STATIC routes mark the lowest-index enabled waypoint not yet reached; currentIndex
            // is left as it is.
            int next = firstUnreachedEnabled();
            if (next < 0) return false;
            reached.add(next);
            return true;
        }
        // The current waypoint is marked reached even if it is disabled, then disabled waypoints
        // after it are skipped. Example: at target 1 with 2 and 3 disabled, the target moves
        // straight to 4.
        reached.add(currentIndex);
        currentIndex++;
        while (currentIndex < waypoints.size() && waypoints.get(currentIndex).isDisabled()) currentIndex++;
        return true;
    }

    /** Steps the target back to the previous enabled waypoint. Returns false at the start. */
    public boolean rewind() {
        if (loadMode == LoadMode.STATIC) {
            int last = -1;
            // The STATIC step back removes the highest reached index, not the one reached most
            // recently.
            for (int index : reached) last = Math.max(last, index);
            if (last < 0) return false;
            reached.remove(last);
            return true;
        }
        int index = currentIndex - 1;
        while (index >= 0 && waypoints.get(index).isDisabled()) index--;
        if (index < 0) return false;
        currentIndex = index;
        // Clears reached from the new target onward so the reached set matches the position.
        for (int i = index; i < waypoints.size(); i++) reached.remove(i);
        return true;
    }

    public boolean isComplete() {
        if (waypoints.isEmpty()) return false;
        if (loadMode == LoadMode.SEQUENCE) return currentIndex >= waypoints.size();
        // STATIC is complete once every enabled waypoint is reached; disabled ones never hold it
        // back.
        return firstUnreachedEnabled() < 0;
    }

    private int firstUnreachedEnabled() {
        for (int i = 0; i < waypoints.size(); i++) {
            if (!waypoints.get(i).isDisabled() && !reached.contains(i)) return i;
        }
        return -1;
    }

    public void resetProgress() {
        // Clears both kinds of progress: the sequence target and the reached set.
        currentIndex = 0;
        reached.clear();
    }

    /**
     * Reads the shared reached set, so it also reports waypoints passed in a sequence.
     */
    public boolean isStaticWaypointReached(int index) { return reached.contains(index); }
    public void markStaticWaypointReached(int index) {
        // Out-of-range indices are ignored.
        if (index >= 0 && index < waypoints.size()) reached.add(index);
    }
    /**
     * Leaves currentIndex as it is, unlike resetProgress.
     */
    public void resetStaticReachState() { reached.clear(); }

    private void shiftReached(int from, int delta) {
        // Builds a new set instead of editing in place, because an index shifted in place could
        // collide with one not yet processed.
        Set<Integer> shifted = new HashSet<>();
        for (int index : reached) shifted.add(index >= from ? index + delta : index);
        reached.clear();
        reached.addAll(shifted);
    }

    // ---- colours

    /** The colour waypoint {@code index} shows: paint, a locked colour, then the gradient mode. */
    public int colorAt(int index) {
        // An enabled paint overrides locked colours and the gradient mode, spreading its stops
        // over all waypoints, sub-waypoints included.
        if (paintEnabled && paint != null) return paint.colorAt(index, waypoints.size());
        int locked = manualColors.get(index);
        // A locked colour wins whatever the gradient mode; the index must be valid, since get
        // throws otherwise.
        if (locked != UNLOCKED) return locked;
        return switch (gradientMode) {
            case STATIC -> staticColor;
            // MANUAL reads the waypoint's own colour, which lockWaypointColor and
            // unlockWaypointColor update.
            case MANUAL -> waypoints.get(index).color();
            case AUTO -> gradientColor(index);
        };
    }

    private int gradientColor(int index) {
        // Sub-waypoints take the step of their main waypoint, so a main and its subs show one
        // colour.
        int count = mainWaypointCount();
        int main = 0;
        int parent = parentMainIndex(index);
        // Counts the main waypoints before the parent, giving a zero-based step. Example: three
        // mains and a waypoint under the second give t = 1 / 2 = 0.5, halfway between the start
        // and end colours; a route with one main always gets the start colour.
        for (int i = 0; i < parent; i++) if (!isSubwaypoint(i)) main++;
        return WaypointPaint.blend(gradientStartColor, gradientEndColor, count <= 1 ? 0 : main / (double) (count - 1));
    }

    /** Locks a waypoint to a colour; the other waypoints keep the colours they show now. */
    public void lockWaypointColor(int index, Integer color) {
        if (color == null) {
            unlockWaypointColor(index);
            return;
        }
        if (gradientMode != GradientMode.MANUAL) {
            // Before switching to MANUAL, each waypoint's own colour is set to what colorAt shows
            // now, so the other waypoints look the same afterwards.
            for (int i = 0; i < waypoints.size(); i++) waypoints.set(i, waypoints.get(i).withColor(colorAt(i)));
            gradientMode = GradientMode.MANUAL;
        }
        // The locked slot holds the masked colour.
        manualColors.set(index, color & 0xFFFFFF);
        waypoints.set(index, waypoints.get(index).withColor(color));
        dropResolvedStyle();
    }

    /** Releases a locked colour; the waypoint takes the colour of the route's gradient again. */
    public void unlockWaypointColor(int index) {
        manualColors.set(index, UNLOCKED);
        // The gradient colour also becomes the waypoint's own colour, so it shows that colour in
        // MANUAL mode.
        waypoints.set(index, waypoints.get(index).withColor(gradientColor(index)));
        dropResolvedStyle();
    }

    /** Locked colours aligned with the waypoints, {@link #UNLOCKED} where none is locked. */
    public List<Integer> manualColorSnapshot() {
        return List.copyOf(manualColors);
    }

    public void setManualColorSnapshot(List<Integer> colors) {
        // Only existing slots are written, and the list length never changes; missing, null or
        // negative entries become UNLOCKED.
        for (int i = 0; i < manualColors.size(); i++) {
            Integer color = colors == null || i >= colors.size() ? null : colors.get(i);
            manualColors.set(i, color == null || color < 0 ? UNLOCKED : color & 0xFFFFFF);
        }
    }

    private int indexOfIdentity(Waypoint waypoint) {
        // Matches by reference, not equals, so equal but distinct waypoints are told apart.
        for (int i = 0; i < waypoints.size(); i++) if (waypoints.get(i) == waypoint) return i;
        return -1;
    }

    private void dropResolvedStyle() {
        resolvedStyleCache = null;
    }

    @Override
    public String toString() {
        return "WaypointGroup[" + id + ", " + name + ", " + zoneId + ", " + waypoints.size() + " waypoints]";
    }
}
