/*
 * Holds a route folder's name, canonical zone id, 24-bit colour, collapsed and runtime-only flags,
 * and its ordered list of route ids, free of nulls and duplicates. Membership can only be changed
 * from within the package, so ActiveGroupManager can keep its folderOfGroup index in step.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.ArrayList;
import java.util.List;

/** A named, coloured folder of routes within one zone. Holds route ids in display order. */
public final class RouteFolder {
    private final String id;
    private String name;
    private final String zoneId;
    private int color;
    private boolean collapsed;
    private boolean runtimeOnly;
    private final List<String> groups = new ArrayList<>();

    public RouteFolder(String id, String name, String zoneId, int color, List<String> groups) {
        this.id = id;
        this.name = name == null ? "" : name.strip();
        this.zoneId = Zone.canonicalId(zoneId);
        // Only the low 24 bits of the colour are kept; higher bits are dropped.
        this.color = color & 0xFFFFFF;
        // Ids pass through addGroup, which drops nulls and repeats: ["a", "a", null] is stored as
        // ["a"].
        if (groups != null) groups.forEach(this::addGroup);
    }

    public String id() { return id; }
    public String name() { return name; }
    public String zoneId() { return zoneId; }
    public int color() { return color; }
    public boolean collapsed() { return collapsed; }
    public boolean runtimeOnly() { return runtimeOnly; }
    /** Route ids in display order. */
    public List<String> groups() { return List.copyOf(groups); }

    public void setName(String name) { this.name = name == null ? "" : name.strip(); }
    public void setColor(int color) { this.color = color & 0xFFFFFF; }
    public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }
    public void setRuntimeOnly(boolean runtimeOnly) { this.runtimeOnly = runtimeOnly; }

    boolean addGroup(String groupId) {
        // Returns false for null or for an id already listed, so the list keeps each id once in
        // the order it was first added.
        if (groupId == null || groups.contains(groupId)) return false;
        return groups.add(groupId);
    }

    boolean removeGroup(String groupId) {
        return groups.remove(groupId);
    }
}
