/*
 * Tracks Enigma Soul locations and draws waypoints for them. init registers the repo constant, and
 * loadRepo refills the name-to-position map on each reload. Opening the matching menu sets inMenu,
 * collects souls whose lore says "Not found" and counts all the other items as found. onSlotClick
 * toggles tracking for those unfound souls, onBackgroundDrawn shades the tracked slots, and the
 * unlock chat message moves a soul from tracked to found. onRenderWorld draws found souls in
 * green, other untracked souls plainly, and tracked ones with a label.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.util.render.WorldRender;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Enigma Soul waypoints: clicking an unfound soul in the Rift Guide's "Enigma Souls" menu tracks it
 * and shows a waypoint at its location (from the "EnigmaSouls" repo constant); finding it stops tracking.
 * Souls known to be found (from the menu or the unlock message) are marked green when highlighted.
 */
public final class EnigmaSoulWaypoints {
    static final String REPO = "EnigmaSouls";
    /**
     * matches() needs the whole title; the "(n/m)" count is optional.
     */
    static final Pattern MENU = Pattern.compile("Enigma Souls(?: \\(\\d+/\\d+\\))?");
    static final Pattern FOUND = Pattern.compile("^SOUL! You unlocked an Enigma Soul: (?<name>.+)!$");
    /**
     * find() lets text surround the numbers. Example: "-12.5:70, 3" gives (-12.5, 70, 3).
     */
    static final Pattern POSITION = Pattern.compile("(-?[\\d.]+)[:, ]+(-?[\\d.]+)[:, ]+(-?[\\d.]+)");

    private static final Map<String, Vec3> locations = new HashMap<>();
    /**
     * Insertion order keeps tracked souls in click order.
     */
    private static final Set<String> tracked = new LinkedHashSet<>();
    /**
     * Only meaningful while the menu is open; it is cleared on every open and close.
     */
    private static final Set<String> missingInMenu = new HashSet<>();
    /**
     * Filled from the menu and from chat. This class only ever adds to it.
     */
    private static final Set<String> found = new HashSet<>();
    private static boolean inMenu = false;

    private EnigmaSoulWaypoints() {
    }

    static RiftEverywhereConfig.EnigmaSoulWaypoints config() {
        return RiftEverywhere.config().enigmaSoulWaypoints;
    }

    static void init() {
        MiscRepo.registerSkyHanniConstant(REPO);
        MiscRepo.onReload(EnigmaSoulWaypoints::loadRepo);
        loadRepo();
    }

    /** Reads every object holding a "name" and a "position" anywhere in the constant. */
    static void loadRepo() {
        JsonObject json = MiscRepo.getConstant(REPO);
        // Returning before clear keeps the previous locations when the constant is unavailable.
        if (json == null) return;
        locations.clear();
        collect(json);
    }

    private static void collect(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) collect(child);
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // An object with both keys is treated as a leaf, and its other fields aren't searched.
            // Objects without them are searched value by value.
            if (object.has("name") && object.has("position")) {
                Matcher matcher = POSITION.matcher(object.get("position").getAsString());
                // A position without three numbers is skipped. A repeated name keeps the last
                // position read.
                if (matcher.find()) {
                    locations.put(object.get("name").getAsString(), new Vec3(Double.parseDouble(matcher.group(1)),
                            Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3))));
                }
                return;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) collect(entry.getValue());
        }
    }

    static void onChat(ShChatEvents.AllowEvent event) {
        Matcher matcher = FOUND.matcher(event.cleanMessage.strip());
        if (matcher.matches()) {
            tracked.remove(matcher.group("name"));
            found.add(matcher.group("name"));
        }
    }

    static void onFullyOpened(MiscInventory.Inventory inventory) {
        // A disabled feature leaves inMenu false, which also turns off click handling and slot
        // shading.
        inMenu = config().enabled && MENU.matcher(inventory.title).matches();
        missingInMenu.clear();
        if (!inMenu) return;
        for (var stack : inventory.items().values()) {
            for (String line : MiscItems.cleanLore(stack)) {
                if (MiscText.removeColor(line).contains("Not found")) {
                    missingInMenu.add(MiscItems.cleanName(stack));
                    break;
                }
            }
            // Every item not marked "Not found" is added, menu buttons included. found is only
            // drawn for names with a known location, so extra names draw nothing.
            if (!missingInMenu.contains(MiscItems.cleanName(stack))) found.add(MiscItems.cleanName(stack));
        }
    }

    static void onClose() {
        inMenu = false;
        missingInMenu.clear();
    }

    static void onBackgroundDrawn(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!inMenu) return;
        for (Slot slot : screen.getMenu().slots) {
            // Player inventory slots are skipped, so only the menu's own items are shaded.
            if (slot.container instanceof net.minecraft.world.entity.player.Inventory) continue;
            String name = MiscItems.cleanName(slot.getItem());
            if (tracked.contains(name)) {
                graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, config().color);
            }
        }
    }

    static void onSlotClick(AbstractContainerScreen<?> screen, @Nullable Slot slot) {
        if (!inMenu || slot == null || !slot.hasItem()) return;
        String name = MiscItems.cleanName(slot.getItem());
        // Clicks on souls already found, or on other items, do nothing.
        if (!missingInMenu.contains(name)) return;
        // remove returns true when the soul was already tracked, so a second click stops tracking.
        if (tracked.remove(name)) {
            SkyMe.message(Component.literal("§5Stopped tracking the §d" + name + " §5Enigma Soul."));
        } else if (locations.containsKey(name)) {
            tracked.add(name);
            SkyMe.message(Component.literal("§5Tracking the §d" + name + " §5Enigma Soul."));
        } else {
            SkyMe.message(Component.literal("§cNo location known for the " + name + " Enigma Soul."));
        }
    }

    static void onRenderWorld(WorldRender render) {
        if (!config().enabled || !RiftApi.inRift()) return;
        if (LocationsFeatures.config().rift.highlightFoundEnigmaSouls) {
            for (String name : found) {
                // Opaque green marks every found soul that has a location.
                if (locations.containsKey(name)) RiftRender.drawWaypointFilled(render, locations.get(name), 0xFF55FF55, true, false, 1.0);
            }
        }
        // Every soul not yet found (locations.rift.enigmaSoulWaypoints); found ones are highlighted above.
        if (LocationsFeatures.config().rift.enigmaSoulWaypoints) {
            locations.forEach((name, position) -> {
                // Tracked souls are skipped here because the loop below draws them with the path
                // option and a label.
                if (!found.contains(name) && !tracked.contains(name)) RiftRender.drawWaypointFilled(render, position, config().color, true, false, 1.0);
            });
        }
        for (String name : tracked) {
            Vec3 position = locations.get(name);
            if (position == null) continue;
            RiftRender.drawWaypointFilled(render, position, config().color, true, config().showPathFinder, 1.0);
            // The label sits half a block in from the stored position on x and z, and 1.5 blocks
            // up.
            RiftRender.drawDynamicText(render, position.add(0.5, 1.5, 0.5), "§5" + name + " Soul", 1.5, true);
        }
    }
}
