package dev.altevo.skyme.features.misc.warpmenu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.InvItemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The warp map island data, and the fast travel menu it is read from. */
public final class WarpMapData {
    /**
     * Every texture and the layout are resolved under this folder. The island path built here must
     * match the one readPixels is given in placements().
     */
    public static final String TEXTURES = "textures/gui/warpmap/";

    /** Matches a {@code /warp command} out of an item's lore. */
    private static final Pattern WARP_COMMAND = Pattern.compile("/warp ([A-Za-z_]+)");
    /** Words which mean an option can't be clicked yet. */
    private static final Pattern LOCKED_LORE = Pattern.compile(
            "(?i)(not (?:yet )?unlocked|haven't unlocked|have not unlocked|\\blocked\\b)");
    /** The label of most islands' main warp. */
    private static final String SPAWN = "skyme.misc.menus.warpMap.spawn";

    /** One {@code /warp} option inside an island. */
    public record Warp(String command, String label) {
        /** Translation keys are translated; any other label is shown as it is. */
        public Component name() {
            return label.startsWith("skyme.") ? Component.translatable(label) : Component.literal(label);
        }
    }

    /** One island: its {@code /warp} options, and the names the fast travel menu calls it by. */
    public record Island(String id, String name, List<Warp> warps, List<String> menuNames) {
    }

    /** Where an island stands in the painted map. */
    public record Placement(Island island, int x, int y, int width, int height, @Nullable NativeImage pixels) {

        /**
         * Whether a point is over the sprite's painted pixels, in map coordinates - not just its bounding
         * box.
         */
        public boolean opaqueAt(double mx, double my) {
            // Floor rather than a plain cast, so a point just left of or above the box stays
            // outside. For mx - x = -0.5, floor gives -1, while a cast gives 0 and would hit the
            // first column.
            int px = (int) Math.floor(mx - x);
            int py = (int) Math.floor(my - y);
            // Outside the box is never a hit. Inside, ">>> 24" leaves only the pixel's alpha byte,
            // and any non-zero alpha counts as painted.
            if (px < 0 || py < 0 || px >= width || py >= height) {
                return false;
            }
            // The whole box counts when the pixels could not be read.
            return pixels != null ? pixels.getPixel(px, py) >>> 24 != 0 : true;
        }

        public Identifier texture() {
            return SkyMe.id(TEXTURES + "islands/" + island.id() + ".png");
        }

        public Identifier lockedTexture() {
            return SkyMe.id(TEXTURES + "islands/" + island.id() + "_locked.png");
        }

        public Identifier glowTexture() {
            return SkyMe.id(TEXTURES + "islands/" + island.id() + "_glow.png");
        }
    }

    /**
     * An island's state from the fast travel menu: {@code locked} for the island itself, {@code warpsLocked}
     * per option.
     */
    public record MenuState(boolean locked, Map<String, Boolean> warpsLocked) {
    }

    private static Warp warp(String command, String label) {
        return new Warp(command, label);
    }

    /** Every island the map knows, with its warps. */
    public static final List<Island> ISLANDS = List.of(
            island("hub", "Hub", List.of("SkyBlock Hub", "Hub", "The Hub"),
                    warp("hub", SPAWN), warp("castle", "Castle"), warp("crypt", "Crypts"),
                    warp("da", "Dark Auction"), warp("wizard", "Wizard Tower"), warp("museum", "Museum"),
                    warp("stonks", "Trade Center"), warp("elizabeth", "Elizabeth"), warp("carnival", "Carnival")),
            island("private", "Private Island", List.of("Private Island", "Your Island", "Home"),
                    warp("home", "skyme.misc.menus.warpMap.home")),
            island("garden", "The Garden", List.of("The Garden", "Garden"),
                    warp("garden", SPAWN)),
            island("dungeon_hub", "Dungeon Hub", List.of("Dungeon Hub", "Dungeons"),
                    warp("dungeon_hub", SPAWN)),
            island("barn", "The Barn", List.of("The Barn", "The Farming Islands", "Farming Islands", "Barn"),
                    warp("barn", SPAWN)),
            island("desert", "Mushroom Desert", List.of("Mushroom Desert"),
                    warp("desert", SPAWN), warp("trapper", "Trapper's Hut"), warp("glowing", "Glowing Mushroom Cave")),
            island("park", "The Park", List.of("The Park", "Park"),
                    warp("park", SPAWN), warp("howl", "Howling Cave"), warp("jungle", "Jungle")),
            island("galatea", "Galatea", List.of("Galatea", "Moonglade Marsh"),
                    warp("galatea", SPAWN), warp("moonglade", "Moonglade Marsh"), warp("murkwater", "Murkwater Loch")),
            island("torrhus", "Torrhus Canyon", List.of("Torrhus Canyon"),
                    warp("torrhus", SPAWN), warp("springs", "Torrhus Springs")),
            island("safari", "Safari", List.of("Safari", "Critter Safari", "The Safari"),
                    warp("safari", "Critter Safari Entrance")),
            island("spider", "Spider's Den", List.of("Spider's Den", "Spiders Den"),
                    warp("spider", SPAWN), warp("nest", "Top of Nest"), warp("arachne", "Arachne's Sanctuary")),
            island("end", "The End", List.of("The End", "End"),
                    warp("end", SPAWN), warp("drag", "Dragon's Nest"), warp("void", "Void Sepulture")),
            island("crimson", "Crimson Isle", List.of("Crimson Isle"),
                    warp("nether", SPAWN), warp("kuudra", "Forgotten Skull"), warp("wasteland", "The Wasteland"),
                    warp("dragontail", "Dragontail"), warp("scarleton", "Scarleton"), warp("smoldering", "Smoldering Tomb")),
            island("gold", "Gold Mine", List.of("Gold Mine", "The Gold Mine"),
                    warp("gold", SPAWN)),
            island("deep", "Deep Caverns", List.of("Deep Caverns"),
                    warp("deep", SPAWN)),
            island("mines", "Dwarven Mines", List.of("Dwarven Mines"),
                    warp("mines", SPAWN), warp("forge", "The Forge")),
            island("glacite", "Dwarven Base Camp", List.of("Dwarven Base Camp", "Base Camp", "Glacite Tunnels", "Glacite Mineshafts"),
                    warp("base", "Base Camp")),
            island("crystals", "Crystal Hollows", List.of("Crystal Hollows"),
                    warp("crystals", "Entrance"), warp("nucleus", "Crystal Nucleus")),
            island("rift", "The Rift", List.of("The Rift", "Rift"),
                    warp("rift", SPAWN)),
            island("bayou", "Backwater Bayou", List.of("Backwater Bayou"),
                    warp("backwater", SPAWN)),
            island("lotus", "Lotus Atoll", List.of("Lotus Atoll"),
                    warp("lotus", SPAWN)),
            island("jerry", "Jerry's Workshop", List.of("Jerry's Workshop", "Jerry's Island", "Winter Island"),
                    warp("workshop", SPAWN))
    );

    /** The loaded placements, null until first read; the map's size comes from the same layout. */
    private static @Nullable List<Placement> placements = null;
    /**
     * Fallback size, kept when the layout is missing or fails before its width and height are
     * read.
     */
    private static int mapWidth = 384;
    private static int mapHeight = 216;

    private WarpMapData() {
    }

    /**
     * Island ids double as texture file names under islands/ and as the keys of readMenu's result.
     */
    private static Island island(String id, String name, List<String> menuNames, Warp... warps) {
        return new Island(id, name, List.of(warps), menuNames);
    }

    /**
     * Linear scan; the first island with the id wins.
     */
    public static @Nullable Island byId(String id) {
        for (Island island : ISLANDS) {
            if (island.id().equals(id)) {
                return island;
            }
        }
        return null;
    }

    public static @Nullable Island byCommand(String command) {
        // Every warp command in ISLANDS is lower case, so "HUB" and "hub" both find the hub.
        String lower = command.toLowerCase(Locale.ROOT);
        for (Island island : ISLANDS) {
            for (Warp warp : island.warps()) {
                if (warp.command().equals(lower)) {
                    return island;
                }
            }
        }
        return null;
    }

    /**
     * The island a fast travel menu item is named for. Anything after {@code " - "} in the name is ignored.
     */
    public static @Nullable Island byMenuName(String menuName) {
        // Example: "  Hub - Castle " becomes "Hub", which matches the hub's menu names in any
        // case. After strip the name cannot start with a space, so the cut is never at 0 and never
        // leaves it empty.
        String name = menuName.strip();
        int refinement = name.indexOf(" - ");
        if (refinement > 0) {
            name = name.substring(0, refinement).strip();
        }
        for (Island island : ISLANDS) {
            for (String candidate : island.menuNames()) {
                if (candidate.equalsIgnoreCase(name)) {
                    return island;
                }
            }
        }
        return null;
    }

    public static int mapWidth() {
        // Reads the layout first, since it may replace the fallback size.
        placements();
        return mapWidth;
    }

    public static int mapHeight() {
        placements();
        return mapHeight;
    }

    /** The islands, in the order they are painted, read once from {@code layout.json}. */
    public static List<Placement> placements() {
        // Cached after the first call, even when the result is empty or partial. Only
        // resetForTesting makes it read again.
        if (placements != null) {
            return placements;
        }
        List<Placement> out = new ArrayList<>();
        Identifier layoutId = SkyMe.id(TEXTURES + "layout.json");
        Optional<Resource> layout = Minecraft.getInstance().getResourceManager().getResource(layoutId);
        if (layout.isEmpty()) {
            SkyMe.LOGGER.error("[SkyMe] Warp map layout {} is missing", layoutId);
            // A missing layout is cached as an empty map, so the error is logged once.
            placements = out;
            return out;
        }

        try (Reader reader = new InputStreamReader(layout.get().open(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Width and height are set before the islands. A failure later in the file keeps the
            // new size and the islands read so far.
            mapWidth = root.get("width").getAsInt();
            mapHeight = root.get("height").getAsInt();
            for (JsonElement element : root.getAsJsonArray("islands")) {
                JsonObject entry = element.getAsJsonObject();
                Island island = byId(entry.get("id").getAsString());
                if (island == null) {
                    // Unknown island ids are skipped.
                    continue;
                }
                out.add(new Placement(island, entry.get("x").getAsInt(), entry.get("y").getAsInt(),
                        entry.get("w").getAsInt(), entry.get("h").getAsInt(),
                        readPixels(SkyMe.id(TEXTURES + "islands/" + island.id() + ".png"))));
            }
        } catch (IOException | RuntimeException e) {
            // A malformed entry, such as a missing key or a wrong type, ends the read here;
            // whatever was already added to out is still used.
            SkyMe.LOGGER.error("[SkyMe] Couldn't read the warp map layout", e);
        }

        // Sorted by bottom edge: islands lower on the map are painted later, over the ones above them.
        out.sort((a, b) -> Integer.compare(a.y() + a.height(), b.y() + b.height()));
        // The sort is stable, so islands with the same bottom edge keep their layout.json order.
        placements = out;
        return out;
    }

    /** An island's own painted pixels, or null when they could not be read (the box is used instead). */
    private static @Nullable NativeImage readPixels(Identifier texture) {
        // Null for a missing texture as well as an unreadable one. The returned image is held by
        // its Placement for hit tests and is not closed here.
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(texture);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream stream = resource.get().open()) {
            return NativeImage.read(stream);
        } catch (IOException e) {
            SkyMe.LOGGER.error("[SkyMe] Couldn't read warp map island {}", texture, e);
            return null;
        }
    }

    /**
     * Reads a loaded fast travel menu into each island's lock state, by island id.
     *
     * <p>An item counts as locked by its lore wording or a red name; an option by a cross mark or a red
     * lore line.
     */
    public static Map<String, MenuState> readMenu(List<ItemStack> items) {
        // Keyed by island id; islands the menu never names have no entry.
        Map<String, MenuState> out = new HashMap<>();
        for (ItemStack stack : items) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            Component title = stack.getHoverName();
            String raw = ChatFormatting.stripFormatting(title.getString());
            // Items with no visible name are skipped.
            if (raw == null || raw.isBlank()) {
                continue;
            }
            List<Component> lore = InvItemUtils.getLore(stack);

            // The item's name is tried first. Failing that, the first lore command that maps to an
            // island decides.
            Island island = byMenuName(raw);
            Map<String, Boolean> warpsLocked = new LinkedHashMap<>();
            boolean loreLocked = false;
            for (Component line : lore) {
                String text = ChatFormatting.stripFormatting(line.getString());
                if (text == null) {
                    continue;
                }
                // One matching line anywhere in the lore locks the whole item. The word bounds
                // keep "unlocked" from counting as "locked".
                if (LOCKED_LORE.matcher(text).find()) {
                    loreLocked = true;
                }
                Matcher matcher = WARP_COMMAND.matcher(text);
                while (matcher.find()) {
                    // Lower-cased to match the commands in ISLANDS, so byCommand can find them.
                    String command = matcher.group(1).toLowerCase(Locale.ROOT);
                    // An option stays locked only if every line naming it says so.
                    warpsLocked.merge(command, text.contains("✖") || text.contains("✗") || isRed(line), Boolean::logicalAnd);
                    if (island == null) {
                        island = byCommand(command);
                    }
                }
            }
            if (island == null) {
                // Items that name no island are skipped.
                continue;
            }
            // A red option line locks only that option; the island itself needs locking lore or a
            // red name.
            boolean locked = loreLocked || isRed(title);

            // Several menu items can name one island: it is locked only if all of them are, and their
            // options are pooled.
            MenuState previous = out.get(island.id());
            if (previous != null) {
                // Example: one locked item and one open item for the same island give an open
                // island.
                locked = locked && previous.locked();
                Map<String, Boolean> pooled = new LinkedHashMap<>(previous.warpsLocked());
                warpsLocked.forEach((name, isLocked) -> pooled.merge(name, isLocked, Boolean::logicalAnd));
                warpsLocked = pooled;
            }
            out.put(island.id(), new MenuState(locked, warpsLocked));
        }
        return out;
    }

    /** Whether the text's first colour is red or dark red. */
    static boolean isRed(Component name) {
        // Leading legacy colour codes are checked first; formatting codes among them are skipped.
        String text = name.getString();
        // "i + 1 < length" so a lone trailing "§" is never read past the end.
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != '§') {
                if (!Character.isWhitespace(text.charAt(i))) {
                    break;
                }
                continue;
            }
            ChatFormatting colour = ChatFormatting.getByCode(text.charAt(i + 1));
            // The colours are the sixteen constants up to WHITE. Later ones (bold, italic, reset
            // and the like) and unknown codes are skipped together with their code character.
            if (colour == null || colour.ordinal() > ChatFormatting.WHITE.ordinal()) {
                i++;
                continue;
            }
            // The first colour code decides. A non-red colour here returns false without looking
            // at styles.
            return colour == ChatFormatting.RED || colour == ChatFormatting.DARK_RED;
        }
        // visit stops at the first non-empty result, so this is the colour of the first non-blank
        // segment that has one. Blank or uncoloured segments are passed over.
        Optional<TextColor> colour = name.visit((style, string) -> string.isBlank()
                ? Optional.empty() : Optional.ofNullable(style.getColor()), Style.EMPTY);
        if (colour.isEmpty()) {
            return false;
        }
        return colour.get().equals(TextColor.fromLegacyFormat(ChatFormatting.RED))
                || colour.get().equals(TextColor.fromLegacyFormat(ChatFormatting.DARK_RED));
    }

    /**
     * Only the cached placements are cleared; mapWidth and mapHeight keep their last values until
     * the next read.
     */
    static void resetForTesting() {
        placements = null;
    }
}
