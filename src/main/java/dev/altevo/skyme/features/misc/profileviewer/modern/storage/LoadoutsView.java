/*
 * Builds a read-only view of a profile member's saved loadout templates from the member JSON, and
 * shows them as a 27-slot grid with a detail panel for the selected template. The constructor
 * reads four sources into maps: loadout templates keyed by zero-based index, the armour and
 * equipment wardrobes, pets keyed by normalised UUID, and accessory tuning points keyed by slot.
 * Each render pass draws from those maps and records the hovered template, hovered item and card
 * bounds. mouseClicked and mouseScrolled then act on whatever the last render recorded. When no
 * loadout object was sent, a notice is shown instead and every input handler returns false.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PetInfo;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Wardrobe;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

import static net.minecraft.ChatFormatting.AQUA;
import static net.minecraft.ChatFormatting.BLUE;
import static net.minecraft.ChatFormatting.DARK_GRAY;
import static net.minecraft.ChatFormatting.DARK_GREEN;
import static net.minecraft.ChatFormatting.GRAY;
import static net.minecraft.ChatFormatting.GREEN;
import static net.minecraft.ChatFormatting.RED;
import static net.minecraft.ChatFormatting.WHITE;
import static net.minecraft.ChatFormatting.YELLOW;

final class LoadoutsView implements StorageView {

    /**
     * One template as read from JSON. A null number or an empty string means that part of the
     * template is not set.
     */
    private record Loadout(int id, String name, @Nullable Integer armorSet, @Nullable Integer equipmentSet,
                           @Nullable Integer hotm, @Nullable Integer hotf, String power,
                           @Nullable Integer tuningSlot, String petUuid, String bait) {

        /**
         * Only the configured parts are checked, so a template that has just a name and id still
         * counts as empty.
         */
        boolean empty() {
            return armorSet == null && equipmentSet == null && hotm == null && hotf == null
                    && power.isEmpty() && tuningSlot == null && petUuid.isEmpty() && bait.isEmpty();
        }
    }

    /**
     * The grid is three rows of COLUMNS, and template indices run from 0 to TEMPLATES - 1.
     */
    private static final int TEMPLATES = 27;
    private static final int COLUMNS = 9;

    /**
     * TUNING_STATS, TUNING_NAMES and TUNING_COLORS are parallel arrays matched by index. The order
     * of TUNING_STATS sets the order of tuning lines in tooltips.
     */
    private static final String[] TUNING_STATS = {"health", "defense", "walk_speed", "strength", "critical_damage",
            "critical_chance", "attack_speed", "intelligence"};
    private static final String[] TUNING_NAMES = {"Health", "Defense", "Speed", "Strength", "Crit Damage",
            "Crit Chance", "Attack Speed", "Intelligence"};
    private static final ChatFormatting[] TUNING_COLORS = {RED, GREEN, WHITE, RED, BLUE, BLUE, YELLOW, AQUA};

    private final ItemValuePanel panel;
    private final @Nullable String note;
    /**
     * Keyed by zero-based template index; a missing key means the template is locked. The
     * LinkedHashMap keeps the order in which entries were read.
     */
    private final Map<Integer, Loadout> loadouts = new LinkedHashMap<>();
    private final @Nullable Wardrobe armor;
    private final @Nullable Wardrobe equipment;
    /**
     * Raw pet JSON, stored under each normalised id found on it, so one pet may appear under two
     * keys.
     */
    private final Map<String, JsonObject> pets = new HashMap<>();
    /**
     * Tuning points per slot number, holding only the stats whose value is non-zero.
     */
    private final Map<Integer, Map<String, Integer>> tunings = new HashMap<>();
    /**
     * Pets built from pets, cached by UUID until NeuItemStacks.generation() changes. The MIN_VALUE
     * start makes the first lookup adopt the current generation.
     */
    private final Map<String, Pet> builtPets = new HashMap<>();
    private int petGeneration = Integer.MIN_VALUE;
    /**
     * Zero-based index of the template shown in the detail panel.
     */
    private int selected;
    /**
     * Off-screen placeholders until the first render computes the grid origin.
     */
    private int gridX = -1000;
    private int gridY = -1000;
    /**
     * Card bounds saved by render so that mouseScrolled can hit-test against the most recently
     * drawn card.
     */
    private int cardX;
    private int cardY;
    private int cardWidth;
    private int cardHeight;
    /**
     * Both are cleared at the start of each render and refilled while drawing, so clicks act on
     * what the last frame showed.
     */
    private int hoveredTemplate = -1;
    private ItemStack hoveredItem = ItemStack.EMPTY;

    LoadoutsView(JsonObject member, ItemValuePanel panel) {
        this.panel = panel;
        JsonObject rawLoadouts = StorageKit.object(StorageKit.object(member, "loadout"), "loadouts");
        Wardrobe wardrobe = null;
        Wardrobe eqWardrobe = null;
        // A failure here leaves whichever wardrobe was not read as null; set() then yields empty
        // pieces for it.
        try {
            wardrobe = Wardrobe.armor(member);
            eqWardrobe = Wardrobe.equipment(member);
        } catch (Exception exception) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the wardrobe for the loadouts", exception);
        }
        this.armor = wardrobe;
        this.equipment = eqWardrobe;

        if (rawLoadouts != null) {
            // Template keys may start at 0 or 1, so detect the base
            int base = rawLoadouts.has("0") ? 0 : 1;
            for (Map.Entry<String, JsonElement> entry : rawLoadouts.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject raw)) {
                    continue;
                }
                int key;
                try {
                    key = Integer.parseInt(entry.getKey());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                // For example, with base 1 the key "1" maps to index 0, and the key "28" gives
                // index 27, which is out of range and skipped.
                int index = key - base;
                if (index < 0 || index >= TEMPLATES) {
                    continue;
                }
                // The id falls back to the raw key, not to the index, so it matches the numbering
                // the JSON uses.
                int id = StorageKit.integer(raw, "id", key);
                String name = StorageKit.string(raw, "name");
                // The bait is looked up under two key spellings, trying the camel-case one first.
                String bait = StorageKit.string(raw, "favoredBait");
                if (bait.isEmpty()) {
                    bait = StorageKit.string(raw, "favored_bait");
                }
                // Unnamed templates get a label built from the id, for example "Loadout 3".
                loadouts.put(index, new Loadout(id, name.isEmpty() ? "Loadout " + id : name,
                        number(raw, "armor_set_id"), number(raw, "equipment_set_id"),
                        preset(raw, "mining_core_selected_slot"), preset(raw, "foraging_core_selected_slot"),
                        StorageKit.string(raw, "power_stone"), number(raw, "tuning_points_slot"),
                        uuid(StorageKit.string(raw, "pet")), bait));
            }
        }

        // Each pet is indexed under both of its id fields after normalising, so a loadout's pet
        // reference matches either form.
        if (StorageKit.object(member, "pets_data") instanceof JsonObject petsData
                && petsData.get("pets") instanceof JsonArray rawPets) {
            for (JsonElement element : rawPets) {
                if (element instanceof JsonObject pet) {
                    for (String key : new String[]{"uuid", "uniqueId"}) {
                        String found = uuid(StorageKit.string(pet, key));
                        if (!found.isEmpty()) {
                            this.pets.put(found, pet);
                        }
                    }
                }
            }
        }

        JsonObject tuning = StorageKit.object(StorageKit.object(member, "accessory_bag_storage"), "tuning");
        if (tuning != null) {
            for (String key : tuning.keySet()) {
                if (!key.startsWith("slot_")) {
                    continue;
                }
                try {
                    // The substring drops the "slot_" prefix, so "slot_2" becomes slot 2. A key
                    // such as "slot_x" throws and is skipped by the catch.
                    int slot = Integer.parseInt(key.substring(5));
                    Map<String, Integer> points = new LinkedHashMap<>();
                    JsonObject raw = StorageKit.object(tuning, key);
                    for (String stat : TUNING_STATS) {
                        int value = StorageKit.integer(raw, stat, 0);
                        if (value != 0) {
                            points.put(stat, value);
                        }
                    }
                    // A slot is stored even when all its stats are zero, as an empty map.
                    tunings.put(slot, points);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // The notice appears only when the loadouts object is absent. An object that is present
        // but empty leaves every template locked instead.
        this.note = rawLoadouts == null ? "No loadout data – Hypixel didn't send any saved loadouts for this profile" : null;

        // Start on the first used template instead of an empty one
        for (int i = 0; i < TEMPLATES; i++) {
            // If no template is in use, selected stays at 0.
            Loadout loadout = loadouts.get(i);
            if (loadout != null && !loadout.empty()) {
                selected = i;
                break;
            }
        }
    }

    /**
     * Returns null for a missing key, a non-primitive value, or a primitive that getAsInt cannot
     * convert, such as a non-numeric string.
     */
    private static @Nullable Integer number(JsonObject object, String key) {
        JsonElement element = object.get(key);
        try {
            return element == null || !element.isJsonPrimitive() ? null : element.getAsInt();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only presets 1 to 5 are accepted. For example, 0 or 6 becomes null (shown as "None"), while
     * 3 is kept.
     */
    private static @Nullable Integer preset(JsonObject object, String key) {
        Integer value = number(object, key);
        return value == null || value < 1 || value > 5 ? null : value;
    }

    /**
     * Removes hyphens and lower-cases the text, so "AB-CD" and "abcd" compare equal between
     * loadout and pet data.
     */
    private static String uuid(String raw) {
        return raw.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Set ids are 1-based, so id 1 reads sets().get(0). A missing wardrobe, a null id or an
     * out-of-range id gives four empty stacks.
     */
    private static List<ItemStack> set(@Nullable Wardrobe wardrobe, @Nullable Integer id) {
        if (wardrobe == null || id == null || id < 1 || id > wardrobe.sets().size()) {
            return List.of(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);
        }
        return wardrobe.sets().get(id - 1);
    }

    /**
     * Returns null when the loadout has no pet, the UUID is not among the profile's pets, or
     * parsing throws. Because computeIfAbsent stores nothing when the function returns null, a pet
     * that fails to parse is tried again on each call.
     */
    private @Nullable Pet pet(Loadout loadout) {
        if (loadout.petUuid().isEmpty()) {
            return null;
        }
        // A change in the repo generation clears the cache, so pets are rebuilt against fresh item
        // data.
        int generation = NeuItemStacks.generation();
        if (generation != petGeneration) {
            builtPets.clear();
            petGeneration = generation;
        }
        JsonObject raw = pets.get(loadout.petUuid());
        if (raw == null) {
            return null;
        }
        return builtPets.computeIfAbsent(loadout.petUuid(), uuid -> {
            try {
                return new Pet(PetInfo.parse(raw));
            } catch (Exception exception) {
                return null;
            }
        });
    }

    /**
     * Picks the grid icon by priority: locked templates get red dye, then the first non-empty
     * armour piece, then the first equipment piece, then a pickaxe for a HOTM preset, a sapling
     * for a HOTF preset, and the pet icon. Otherwise it uses gray dye when the template is empty
     * and green when only power, tuning, bait or an unfound pet is set.
     */
    private ItemStack icon(int template) {
        Loadout loadout = loadouts.get(template);
        if (loadout == null) {
            return new ItemStack(Items.DYE.red());
        }
        for (ItemStack piece : set(armor, loadout.armorSet())) {
            if (!piece.isEmpty()) {
                return piece;
            }
        }
        for (ItemStack piece : set(equipment, loadout.equipmentSet())) {
            if (!piece.isEmpty()) {
                return piece;
            }
        }
        if (loadout.hotm() != null) {
            return new ItemStack(Items.IRON_PICKAXE);
        }
        if (loadout.hotf() != null) {
            return new ItemStack(Items.JUNGLE_SAPLING);
        }
        Pet pet = pet(loadout);
        if (pet != null) {
            return pet.getIcon();
        }
        return new ItemStack(loadout.empty() ? Items.DYE.gray() : Items.DYE.green());
    }

    /**
     * Locked templates have no name, so the title uses the 1-based template number instead.
     */
    private Component title(int template) {
        Loadout loadout = loadouts.get(template);
        if (loadout == null) {
            return Component.literal("Template " + (template + 1)).withStyle(GRAY)
                    .append(Component.literal(" (Locked)").withStyle(RED));
        }
        if (loadout.empty()) {
            return Component.literal(loadout.name()).withStyle(GRAY)
                    .append(Component.literal(" (Empty)").withStyle(DARK_GRAY));
        }
        return Component.literal(loadout.name()).withStyle(WHITE);
    }

    /**
     * Slot numbers are shown 1-based, and the point count is added only when it is positive. For
     * example, slot 0 with 5 health and 3 strength gives "Slot 1 · 8 pts".
     */
    private String tuningText(@Nullable Integer slot) {
        if (slot == null) {
            return "None";
        }
        Map<String, Integer> points = tunings.get(slot);
        int total = points == null ? 0 : points.values().stream().mapToInt(Integer::intValue).sum();
        return "Slot " + (slot + 1) + (total > 0 ? " · " + total + " pts" : "");
    }

    /**
     * Appends one indented, coloured line per non-zero stat in TUNING_STATS order. Nothing is
     * added for a null slot or a slot with no points.
     */
    private void tuningLines(List<Component> lines, @Nullable Integer slot) {
        Map<String, Integer> points = slot == null ? null : tunings.get(slot);
        if (points == null || points.isEmpty()) {
            return;
        }
        for (int i = 0; i < TUNING_STATS.length; i++) {
            Integer value = points.get(TUNING_STATS[i]);
            if (value != null) {
                lines.add(Component.literal("  " + TUNING_NAMES[i] + ": ").withStyle(TUNING_COLORS[i])
                        .append(Component.literal(String.valueOf(value)).withStyle(WHITE)));
            }
        }
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int width, int height) {
        // Hover state is reset before anything is drawn, so a click after the mouse leaves the
        // grid does not reuse an old hover.
        hoveredTemplate = -1;
        hoveredItem = ItemStack.EMPTY;
        if (note != null) {
            StorageKit.header(g, "Loadouts", "", x, y + 2, width);
            StorageKit.notice(g, note, x, y + 14, width, height - 14);
            return;
        }

        Font font = PvKit.font();
        // For example, 20 unlocked templates of which 5 are in use give "5 saved · 20 unlocked · 7
        // locked".
        int saved = (int) loadouts.values().stream().filter(loadout -> !loadout.empty()).count();
        StorageKit.header(g, "Loadouts", saved + " saved · " + loadouts.size() + " unlocked · "
                + (TEMPLATES - loadouts.size()) + " locked", x, y + 2, width);

        cardX = x;
        cardY = y + 14;
        cardWidth = width;
        cardHeight = height - 14;
        PvKit.card(g, x, cardY, cardWidth, cardHeight);

        // Centres the 162-pixel-wide grid. For example, a width of 200 puts it 19 pixels in from
        // x.
        gridX = x + (width - COLUMNS * 18) / 2;
        gridY = cardY + 4;
        List<Component> templateHover = null;
        for (int i = 0; i < TEMPLATES; i++) {
            // Index 10 lands in column 1 of row 1, because 10 % 9 is 1 and 10 / 9 is 1.
            int slotX = gridX + (i % COLUMNS) * 18 + 1;
            int slotY = gridY + (i / COLUMNS) * 18 + 1;
            StorageKit.slot(g, slotX, slotY);
            StorageKit.item(g, icon(i), slotX, slotY, "", i);

            Loadout loadout = loadouts.get(i);
            if (loadout == null || loadout.empty()) {
                StorageKit.dim(g, slotX, slotY);
            }
            if (i == selected) {
                g.outline(slotX - 1, slotY - 1, 18, 18, SkyMeUi.ACCENT);
            }
            // The hover box is 18 by 18 and starts one pixel up and left of the slot, matching the
            // outline drawn for the selected template.
            if (PvKit.hovered(mouseX, mouseY, slotX - 1, slotY - 1, 18, 18)) {
                StorageKit.hover(g, slotX, slotY);
                hoveredTemplate = i;
                // This tooltip can be overridden later in the same frame by a detail row's
                // tooltip, since those assignments come after.
                templateHover = templateTooltip(i);
            }
        }
        // The title sits below the three grid rows, with a 5-pixel gap.
        int titleY = gridY + 3 * 18 + 5;

        Loadout loadout = loadouts.get(selected);
        StorageKit.fitted(g, title(selected), x + 6, titleY, width - 12, 0xFFE6EAF0, true);
        int bodyY = titleY + 12;

        int col = x + 6;
        if (loadout != null) {
            // The two loadout columns: armour set on the left, equipment set on the right
            List<ItemStack> armorSet = set(armor, loadout.armorSet());
            List<ItemStack> equipmentSet = set(equipment, loadout.equipmentSet());
            // Each of the four rows draws the armour piece on the left and the equipment piece 20
            // pixels to its right.
            for (int row = 0; row < 4; row++) {
                int rowY = bodyY + row * 18 + 1;
                StorageKit.slot(g, col + 1, rowY);
                StorageKit.item(g, armorSet.get(row), col + 1, rowY, null, row);
                StorageKit.slot(g, col + 1 + 18 + 2, rowY);
                StorageKit.item(g, equipmentSet.get(row), col + 1 + 18 + 2, rowY, null, row + 4);

                if (PvKit.hovered(mouseX, mouseY, col, rowY - 1, 18, 18)) {
                    hoveredItem = armorSet.get(row);
                }
                // The equipment check runs after the armour check, so the equipment piece wins if
                // the two hover boxes ever overlap.
                if (PvKit.hovered(mouseX, mouseY, col + 18 + 2, rowY - 1, 18, 18)) {
                    hoveredItem = equipmentSet.get(row);
                }
            }
        } else {
            PvKit.text(g, PvKit.fit("Locked: buy more templates from Hypixel's Loadouts menu", width - 12),
                    x + 6, bodyY + 4, 0xFFA3ACB9);
        }

        // Detail rows on the right, next to the sets
        int statsX = col + 2 * 18 + 10;
        // The detail column fills the space from past the two set columns to 6 pixels short of the
        // right edge.
        int statsWidth = x + width - 6 - statsX;
        int rowY = bodyY + 2;
        if (loadout != null) {
            Pet pet = pet(loadout);
            // The pet row shows "Not found" when a UUID is set but no pet resolved. The rarity
            // colour is OR-ed with 0xFF000000 to make it opaque, and only a resolved pet becomes
            // the hovered item.
            if (row(g, pet != null ? pet.getIcon() : new ItemStack(Items.BONE), "Pet",
                    pet != null ? ChatFormatting.stripFormatting(pet.getIcon().getHoverName().getString())
                            : loadout.petUuid().isEmpty() ? "None" : "Not found",
                    pet != null ? pet.getRarity().color | 0xFF000000 : 0xFFA3ACB9, statsX, rowY, statsWidth,
                    mouseX, mouseY) && pet != null) {
                hoveredItem = pet.getIcon();
            }
            rowY += 12;

            // A bait that is set takes its icon from the repo, falling back to a fishing rod.
            ItemStack baitStack = loadout.bait().isEmpty() ? new ItemStack(Items.FISHING_ROD)
                    : StorageKit.repoIcon(loadout.bait(), new ItemStack(Items.FISHING_ROD));
            if (row(g, baitStack, "Bait", loadout.bait().isEmpty() ? "None" : StorageKit.name(loadout.bait()),
                    0xFFE6EAF0, statsX, rowY, statsWidth, mouseX, mouseY) && !loadout.bait().isEmpty()) {
                hoveredItem = baitStack;
            }
            rowY += 12;

            row(g, new ItemStack(Items.NETHER_STAR), "Power",
                    loadout.power().isEmpty() ? "None" : StorageKit.titleCase(loadout.power()),
                    0xFFE6EAF0, statsX, rowY, statsWidth, mouseX, mouseY);
            rowY += 12;

            // The tooltip always has a header line. When the slot has no stored points, only the
            // header is present, so a placeholder line is added.
            if (row(g, new ItemStack(Items.REDSTONE), "Tuning", tuningText(loadout.tuningSlot()),
                    0xFFE6EAF0, statsX, rowY, statsWidth, mouseX, mouseY) && loadout.tuningSlot() != null) {
                List<Component> tuningTooltip = new ArrayList<>();
                tuningTooltip.add(Component.literal("Tuning points · slot " + (loadout.tuningSlot() + 1)).withStyle(WHITE));
                tuningLines(tuningTooltip, loadout.tuningSlot());
                if (tuningTooltip.size() == 1) {
                    tuningTooltip.add(Component.literal("No points saved in this slot").withStyle(DARK_GRAY));
                }
                templateHover = tuningTooltip;
            }
            rowY += 12;

            // The HOTM and HOTF rows show their tooltip even when no preset is set, reading "Not
            // set".
            if (row(g, new ItemStack(Items.IRON_PICKAXE), "HOTM preset",
                    loadout.hotm() == null ? "None" : "#" + loadout.hotm(), 0xFFE6EAF0, statsX, rowY, statsWidth,
                    mouseX, mouseY)) {
                templateHover = List.of(Component.literal("Heart of the Mountain preset").withStyle(DARK_GREEN),
                        Component.literal(loadout.hotm() == null ? "Not set" : "Tree preset #" + loadout.hotm())
                                .withStyle(GRAY));
            }
            rowY += 12;

            if (row(g, new ItemStack(Items.JUNGLE_SAPLING), "HOTF preset",
                    loadout.hotf() == null ? "None" : "#" + loadout.hotf(), 0xFFE6EAF0, statsX, rowY, statsWidth,
                    mouseX, mouseY)) {
                templateHover = List.of(Component.literal("Heart of the Forest preset").withStyle(DARK_GREEN),
                        Component.literal(loadout.hotf() == null ? "Not set" : "Tree preset #" + loadout.hotf())
                                .withStyle(GRAY));
            }
        }

        // The hint text is drawn along the bottom of the card.
        PvKit.text(g, PvKit.fit("Click a template · wheel / PgUp / PgDn to step", width - 8), x + 4,
                cardY + cardHeight - 11, 0xFFA3ACB9);

        // Tooltip precedence: an item tooltip first, then a template or row tooltip, then the full
        // title when it is truncated. The title tooltip is skipped while a grid slot is hovered.
        if (!hoveredItem.isEmpty()) {
            ItemValuePanel.tooltip(g, hoveredItem, mouseX, mouseY);
        } else if (templateHover != null) {
            PvKit.tooltip(g, templateHover, mouseX, mouseY);
        } else if (hoveredTemplate < 0 && PvKit.hovered(mouseX, mouseY, x + 6, titleY, width - 12, 10)
                && font.width(title(selected)) > width - 12) {
            PvKit.tooltip(g, List.of(title(selected)), mouseX, mouseY);
        }
    }

    /**
     * The value is trimmed to the row width minus 70, never below 20. Callers treat the returned
     * boolean as whether the row is hovered.
     */
    private static boolean row(GuiGraphicsExtractor g, ItemStack icon, String label, String value, int color,
                               int x, int y, int width, int mouseX, int mouseY) {
        return PvKit.statRow(g, icon, label, PvKit.fit(value, Math.max(20, width - 70)), color, x, y, width, mouseX, mouseY);
    }

    /**
     * A locked template gets only its title and "Not unlocked". Otherwise the tooltip lists every
     * part, with tuning stats inserted right after the tuning summary.
     */
    private List<Component> templateTooltip(int template) {
        List<Component> lines = new ArrayList<>();
        lines.add(title(template));
        Loadout loadout = loadouts.get(template);
        if (loadout == null) {
            lines.add(Component.literal("Not unlocked").withStyle(GRAY));
            return lines;
        }
        lines.add(pair("Template ", "#" + (template + 1)));
        lines.add(pair("Armour set ", loadout.armorSet() == null ? "None" : "#" + loadout.armorSet()));
        lines.add(pair("Equipment set ", loadout.equipmentSet() == null ? "None" : "#" + loadout.equipmentSet()));
        Pet pet = pet(loadout);
        lines.add(pair("Pet ", pet != null ? ChatFormatting.stripFormatting(pet.getIcon().getHoverName().getString())
                : loadout.petUuid().isEmpty() ? "None" : "Not found"));
        lines.add(pair("Favoured bait ", loadout.bait().isEmpty() ? "None" : StorageKit.name(loadout.bait())));
        lines.add(pair("Power ", loadout.power().isEmpty() ? "None" : StorageKit.titleCase(loadout.power())));
        lines.add(pair("Tuning ", tuningText(loadout.tuningSlot())));
        tuningLines(lines, loadout.tuningSlot());
        lines.add(pair("HOTM preset ", loadout.hotm() == null ? "None" : "#" + loadout.hotm()));
        lines.add(pair("HOTF preset ", loadout.hotf() == null ? "None" : "#" + loadout.hotf()));
        // The final line hints whether clicking would change the detail panel.
        lines.add(Component.literal(template == selected ? "Shown below" : "Click to show").withStyle(DARK_GRAY));
        return lines;
    }

    /**
     * Builds a gray label followed by a white value, the format shared by all template tooltip
     * lines.
     */
    private static MutableComponent pair(String label, String value) {
        return Component.literal(label).withStyle(GRAY).append(Component.literal(value).withStyle(WHITE));
    }

    /**
     * Only button 0 is handled. A hovered template takes precedence over a hovered item, and both
     * come from the most recent render.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (note != null || button != 0) {
            return false;
        }
        if (hoveredTemplate >= 0) {
            selected = hoveredTemplate;
            return true;
        }
        if (!hoveredItem.isEmpty()) {
            panel.open(hoveredItem);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        // Scrolling only counts inside the card bounds saved by render. Scrolling up moves to the
        // previous template and scrolling down to the next.
        if (note != null || scrollY == 0 || !PvKit.hovered((int) mouseX, (int) mouseY, cardX, cardY, cardWidth, cardHeight)) {
            return false;
        }
        step(scrollY > 0 ? -1 : 1);
        return true;
    }

    /** Moves the selection to the next unlocked template in the given direction, wrapping around. */
    private void step(int direction) {
        // Trying up to TEMPLATES offsets covers every template, including selected itself when it
        // is the only unlocked one. If none is unlocked, selected stays unchanged.
        for (int i = 1; i <= TEMPLATES; i++) {
            // floorMod wraps negative positions. For example, selected 0 with direction -1 and i =
            // 1 gives 26.
            int template = Math.floorMod(selected + direction * i, TEMPLATES);
            if (loadouts.containsKey(template)) {
                selected = template;
                return;
            }
        }
    }

    @Override
    public boolean keyPressed(int key, boolean cross, boolean forward) {
        if (note != null) {
            return false;
        }
        // These two key codes step backward and the next two step forward, all through the same
        // wrapping step().
        if (key == 266 || key == 265) {
            step(-1);
            return true;
        }
        if (key == 267 || key == 264) {
            step(1);
            return true;
        }
        return false;
    }

    /**
     * Produces one plain-text line per template, in grid order, with locked templates listed by
     * number.
     */
    @Override
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        out.add("Loadouts");
        if (note != null) {
            out.add(note);
            return out;
        }
        for (int i = 0; i < TEMPLATES; i++) {
            Loadout loadout = loadouts.get(i);
            if (loadout == null) {
                out.add("Template " + (i + 1) + " (Locked)");
                continue;
            }
            Pet pet = pet(loadout);
            out.add(loadout.name() + (loadout.empty() ? " (Empty)" : "")
                    + " · armour " + loadout.armorSet() + " · equipment " + loadout.equipmentSet()
                    + " · pet " + (pet != null ? ChatFormatting.stripFormatting(pet.getIcon().getHoverName().getString())
                    : loadout.petUuid().isEmpty() ? "none" : "not found")
                    + " · power " + (loadout.power().isEmpty() ? "none" : StorageKit.titleCase(loadout.power()))
                    + " · tuning " + tuningText(loadout.tuningSlot())
                    + " · HOTM " + loadout.hotm() + " · HOTF " + loadout.hotf()
                    + " · bait " + (loadout.bait().isEmpty() ? "none" : loadout.bait()));
        }
        return out;
    }

    @Override
    public @Nullable String summary() {
        if (note != null) {
            return null;
        }
        return loadouts.values().stream().filter(loadout -> !loadout.empty()).count() + " loadouts";
    }
}
