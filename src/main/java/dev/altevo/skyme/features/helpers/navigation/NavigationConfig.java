/*
 * Holds the navigation settings as plain mutable objects: three groups of toggles for shortcuts,
 * speed presets and a fixed row of quick-nav buttons. Field initializers give every new instance
 * its defaults, and defaultButtons builds a fresh list of the fourteen buttons on each call.
 * fillNulls repairs a deserialized instance in place by replacing missing groups, buttons and
 * string fields and forcing the list to exactly BUTTON_COUNT entries. importFromSkyblocker
 * overwrites fields from a JSON tree in another layout, passing the current value as the fallback
 * for each read. List position links all three: index i is default button i and JSON key
 * button(i+1).
 */
package dev.altevo.skyme.features.helpers.navigation;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.helpers.HelpersJson;

import java.util.ArrayList;
import java.util.List;

/**
 * SkyMe-native schema for navigation/shortcut data.
 */
public class NavigationConfig {
    /**
     * Each group starts as its own new object, so a fresh NavigationConfig shares no group state
     * with another instance; fillNulls relies on this when it hands a throwaway instance's groups
     * to a config that lacks them.
     */
    public Shortcuts shortcuts = new Shortcuts();
    public SpeedPresets speedPresets = new SpeedPresets();
    public QuickNav quickNav = new QuickNav();

    public static class Shortcuts {
        public boolean enableShortcuts = true;
        public boolean enableCommandShortcuts = true;
        public boolean enableCommandArgShortcuts = true;
        public boolean enableKeyBindingShortcuts = false;
        public int addedDefaults = 0;
    }

    public static class SpeedPresets {
        public boolean enableSpeedPresets = true;
    }

    public static class QuickNav {
        /**
         * Fixed size of the button row; defaultButtons supplies exactly this many entries, which
         * fillNulls needs because it reads default index i for every i below this count.
         */
        public static final int BUTTON_COUNT = 14;
        public boolean enableQuickNav = true;
        public boolean alwaysDoubleClick = true;
        public boolean attributeHuntingBoxButtons = true;
        /**
         * Filled from a fresh call, so each QuickNav owns a separate mutable ArrayList of 14 items
         * that fillNulls and the import can edit in place.
         */
        public List<QuickNavItem> buttons = defaultButtons();
    }

    /**
     * One button: item is a namespaced item id and components a bracketed component string where
     * "[]" means none. The string defaults here match the fallbacks fillNulls writes for nulls,
     * except item, which fillNulls takes from the default button at the same index.
     */
    public static class QuickNavItem {
        public boolean render = true;
        public boolean doubleClick = false;
        public String item = "minecraft:barrier";
        public int count = 1;
        public String components = "[]";
        public String uiTitle = "none";
        public String tooltip = "";
        public String clickEvent = "";

        /**
         * Keeps every field initializer, giving a rendered single barrier with uiTitle "none" and
         * empty tooltip and clickEvent.
         */
        public QuickNavItem() {}

        /**
         * Leaves render at true and count at 1; the argument order puts components before uiTitle
         * and clickEvent before tooltip, unlike the field order.
         */
        QuickNavItem(boolean doubleClick, String item, String components, String uiTitle, String clickEvent, String tooltip) {
            this.doubleClick = doubleClick;
            this.item = item;
            this.components = components;
            this.uiTitle = uiTitle;
            this.clickEvent = clickEvent;
            this.tooltip = tooltip;
        }
    }

    /** The 14 default quick-nav buttons. */
    public static List<QuickNavItem> defaultButtons() {
        // Order matters: position i is the fallback fillNulls uses for index i and the slot that
        // key button(i+1) overwrites on import. The uiTitle values use regular-expression syntax
        // such as optional groups and \\d, and the four double-click entries, indices 7 to 10, all
        // use "none". Player-head entries carry a minecraft:profile component with a four-int id
        // and a textures property.
        List<QuickNavItem> defaults = new ArrayList<>();
        defaults.add(new QuickNavItem(false, "minecraft:diamond_sword", "[]", "Your Skills", "/skills", "Skills"));
        defaults.add(new QuickNavItem(false, "minecraft:painting", "[]", "Collections", "/collection", "Collections"));
        defaults.add(new QuickNavItem(false, "minecraft:bone", "[]", "(?:\\(\\d+/\\d+\\) )?Pets", "/pets", "Pets"));
        defaults.add(new QuickNavItem(false, "minecraft:leather_chestplate", "[minecraft:dyed_color=8991416]", "\\(\\d+/\\d+\\) Armor Sets", "/armor", "Armor Sets"));
        defaults.add(new QuickNavItem(false, "minecraft:player_head", "[minecraft:profile={id:[I;-2081424676,-57521078,-2073572414,158072763],name:\"\",properties:[{name:\"textures\",value:\"ewogICJ0aW1lc3RhbXAiIDogMTU5MTMxMDU4NTYwOSwKICAicHJvZmlsZUlkIiA6ICI0MWQzYWJjMmQ3NDk0MDBjOTA5MGQ1NDM0ZDAzODMxYiIsCiAgInByb2ZpbGVOYW1lIiA6ICJNZWdha2xvb24iLAogICJzaWduYXR1cmVSZXF1aXJlZCIgOiB0cnVlLAogICJ0ZXh0dXJlcyIgOiB7CiAgICAiU0tJTiIgOiB7CiAgICAgICJ1cmwiIDogImh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvODBhMDc3ZTI0OGQxNDI3NzJlYTgwMDg2NGY4YzU3OGI5ZDM2ODg1YjI5ZGFmODM2YjY0YTcwNjg4MmI2ZWMxMCIKICAgIH0KICB9Cn0=\"}]}]", "Sack of Sacks", "/sacks", "Sacks"));
        defaults.add(new QuickNavItem(false, "minecraft:player_head", "[minecraft:profile={name:\"5da6bec64bd942bc\",id:[I;1571208902,1272529596,-1566400349,-679283814],properties:[{name:\"textures\",value:\"eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvOTYxYTkxOGMwYzQ5YmE4ZDA1M2U1MjJjYjkxYWJjNzQ2ODkzNjdiNGQ4YWEwNmJmYzFiYTkxNTQ3MzA5ODVmZiJ9fX0=\"}]}]", "Accessory Bag(?: \\(\\d/\\d\\))?", "/accessories", "Accessories"));
        defaults.add(new QuickNavItem(false, "minecraft:ender_chest", "[]", "(?:Rift )?Storage(?: \\(\\d/\\d\\))?", "/storage", "Storage"));
        defaults.add(new QuickNavItem(true, "minecraft:player_head", "[minecraft:profile={name:\"421a8ef40eff47f4\",id:[I;1109036788,251611124,-2126904485,-130621758],properties:[{name:\"textures\",value:\"eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYzljODg4MWU0MjkxNWE5ZDI5YmI2MWExNmZiMjZkMDU5OTEzMjA0ZDI2NWRmNWI0MzliM2Q3OTJhY2Q1NiJ9fX0=\"}]}]", "none", "/is", "Home"));
        defaults.add(new QuickNavItem(true, "minecraft:player_head", "[minecraft:profile={name:\"e30e30d02878417c\",id:[I;-485609264,678969724,-1929747597,-718202427],properties:[{name:\"textures\",value:\"eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjQ4ODBkMmMxZTdiODZlODc1MjJlMjA4ODI2NTZmNDViYWZkNDJmOTQ5MzJiMmM1ZTBkNmVjYWE0OTBjYjRjIn19fQ==\"}]}]", "none", "/warp garden", "Garden"));
        defaults.add(new QuickNavItem(true, "minecraft:player_head", "[minecraft:profile={id:[I;-300151517,-631415889,-1193921967,-1821784279],name:\"\",properties:[{name:\"textures\",value:\"e3RleHR1cmVzOntTS0lOOnt1cmw6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZDdjYzY2ODc0MjNkMDU3MGQ1NTZhYzUzZTA2NzZjYjU2M2JiZGQ5NzE3Y2Q4MjY5YmRlYmVkNmY2ZDRlN2JmOCJ9fX0=\"}]}]", "none", "/hub", "Skyblock Hub"));
        defaults.add(new QuickNavItem(true, "minecraft:player_head", "[minecraft:profile={id:[I;1605800870,415127827,-1236127084,15358548],name:\"\",properties:[{name:\"textures\",value:\"e3RleHR1cmVzOntTS0lOOnt1cmw6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvNzg5MWQ1YjI3M2ZmMGJjNTBjOTYwYjJjZDg2ZWVmMWM0MGExYjk0MDMyYWU3MWU3NTQ3NWE1NjhhODI1NzQyMSJ9fX0=\"}]}]", "none", "/warp dungeon_hub", "Dungeons Hub"));
        defaults.add(new QuickNavItem(false, "minecraft:gold_block", "[]", "^(?:Auctions Browser|Co-op Auction House|Auction House|Manage Auctions|Your Bids|BIN Auction View|Auction View|Auctions:.*)$", "/ah", "Auction House"));
        defaults.add(new QuickNavItem(false, "minecraft:player_head", "[minecraft:profile={id:[I;-562285948,532499670,-1705302742,775653035],name:\"\",properties:[{name:\"textures\",value:\"e3RleHR1cmVzOntTS0lOOnt1cmw6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZmZlMmRjZGE0MWVjM2FmZjhhZjUwZjI3MmVjMmUwNmE4ZjUwOWUwZjgwN2YyMzU1YTFmNWEzM2MxYjY2ZTliNCJ9fX0=\"}]}]", "(?:Co-op )?Bazaar .*", "/bz", "Bazaar"));
        defaults.add(new QuickNavItem(false, "minecraft:crafting_table", "[]", "Craft Item", "/craft", "Crafting Table"));
        return defaults;
    }

    /** Fills missing fields with defaults and pads or trims the button list to {@link QuickNav#BUTTON_COUNT}. */
    public static NavigationConfig fillNulls(NavigationConfig config) {
        // A null config gets a complete fresh instance; otherwise the same object is repaired in
        // place and returned. Only groups, the button list, buttons and button string fields are
        // filled; booleans and count of an existing button stay as read.
        if (config == null) return new NavigationConfig();
        // Throwaway instance whose groups are handed over whole when the config lacks them.
        NavigationConfig defaults = new NavigationConfig();
        if (config.shortcuts == null) config.shortcuts = defaults.shortcuts;
        if (config.speedPresets == null) config.speedPresets = defaults.speedPresets;
        if (config.quickNav == null) config.quickNav = defaults.quickNav;
        if (config.quickNav.buttons == null) config.quickNav.buttons = defaults.quickNav.buttons;
        // Second fresh list used as the per-index source, so any item added or set below is a new
        // object owned only by this config.
        List<QuickNavItem> defaultButtons = defaultButtons();
        // Pads and patches up to BUTTON_COUNT: a saved list of 10 gets default buttons 10 to 13
        // appended, and a null at index 3 becomes default button 3. A short list grows by one per
        // step, so get(i) below is always in range.
        for (int i = 0; i < QuickNav.BUTTON_COUNT; i++) {
            if (i >= config.quickNav.buttons.size()) config.quickNav.buttons.add(defaultButtons.get(i));
            else if (config.quickNav.buttons.get(i) == null) config.quickNav.buttons.set(i, defaultButtons.get(i));
            QuickNavItem item = config.quickNav.buttons.get(i);
            // A missing item id falls back to the default button's id at the same index, not to
            // the barrier from the field initializer.
            if (item.item == null) item.item = defaultButtons.get(i).item;
            if (item.components == null) item.components = "[]";
            if (item.uiTitle == null) item.uiTitle = "none";
            if (item.tooltip == null) item.tooltip = "";
            if (item.clickEvent == null) item.clickEvent = "";
        }
        while (config.quickNav.buttons.size() > QuickNav.BUTTON_COUNT) config.quickNav.buttons.removeLast();
        return config;
    }

    /** Reads Skyblocker's config layout into the native schema. */
    public void importFromSkyblocker(JsonObject skyblockerConfig) {
        // Shortcut and speed-preset toggles sit under general in the source layout, while quickNav
        // is top-level. Each read passes the current field as its fallback argument.
        JsonObject general = HelpersJson.object(skyblockerConfig, "general");
        JsonObject shortcuts = HelpersJson.object(general, "shortcuts");
        this.shortcuts.enableShortcuts = HelpersJson.bool(shortcuts, "enableShortcuts", this.shortcuts.enableShortcuts);
        this.shortcuts.enableCommandShortcuts = HelpersJson.bool(shortcuts, "enableCommandShortcuts", this.shortcuts.enableCommandShortcuts);
        this.shortcuts.enableCommandArgShortcuts = HelpersJson.bool(shortcuts, "enableCommandArgShortcuts", this.shortcuts.enableCommandArgShortcuts);
        this.shortcuts.enableKeyBindingShortcuts = HelpersJson.bool(shortcuts, "enableKeyBindingShortcuts", this.shortcuts.enableKeyBindingShortcuts);
        speedPresets.enableSpeedPresets = HelpersJson.bool(HelpersJson.object(general, "speedPresets"), "enableSpeedPresets", speedPresets.enableSpeedPresets);

        JsonObject quickNav = HelpersJson.object(skyblockerConfig, "quickNav");
        // Without a quickNav object the import stops here, leaving enableQuickNav and every button
        // unchanged; the toggles above are already written.
        if (quickNav == null) return;
        this.quickNav.enableQuickNav = HelpersJson.bool(quickNav, "enableQuickNav", this.quickNav.enableQuickNav);
        // Stops at the shorter of BUTTON_COUNT and the current list, so the import never adds
        // buttons. Source keys are one-based: index 0 reads button1 and index 13 reads button14.
        for (int i = 0; i < QuickNav.BUTTON_COUNT && i < this.quickNav.buttons.size(); i++) {
            JsonObject button = HelpersJson.object(quickNav, "button" + (i + 1));
            // A missing button object leaves that slot as it was.
            if (button == null) continue;
            QuickNavItem item = this.quickNav.buttons.get(i);
            item.render = HelpersJson.bool(button, "render", item.render);
            item.doubleClick = HelpersJson.bool(button, "doubleClick", item.doubleClick);
            // item, count and components come from a nested itemData object; the remaining fields
            // are read from the button object itself.
            JsonObject itemData = HelpersJson.object(button, "itemData");
            item.item = HelpersJson.string(itemData, "item", item.item);
            item.count = HelpersJson.integer(itemData, "count", item.count);
            item.components = HelpersJson.string(itemData, "components", item.components);
            item.uiTitle = HelpersJson.string(button, "uiTitle", item.uiTitle);
            item.tooltip = HelpersJson.string(button, "tooltip", item.tooltip);
            item.clickEvent = HelpersJson.string(button, "clickEvent", item.clickEvent);
        }
    }
}
