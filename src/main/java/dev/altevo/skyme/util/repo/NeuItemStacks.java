/*
 * Keeps an immutable map from SkyBlock id to display stack, which importFiles replaces whole on
 * each repository load. The first call to any public getter registers importFiles with
 * NeuRepoManager to run asynchronously after loads. Until the first import finishes, the map is
 * empty. Readers go through a volatile field, so they see either the old map or the new one, never
 * a half-filled one, and generation lets them notice a swap. A stack is decoded from the game
 * version's overlay SNBT when that parses, otherwise built from the item's legacy fields through
 * fromItem and fromLegacy.
 */
package dev.altevo.skyme.util.repo;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;
import dev.altevo.skyme.util.item.ItemUtils;

import io.github.moulberry.repo.NEUConstants;
import io.github.moulberry.repo.constants.PetNumbers;
import io.github.moulberry.repo.data.ItemOverlays;
import io.github.moulberry.repo.data.NEUItem;
import io.github.moulberry.repo.data.Rarity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import com.mojang.serialization.DynamicOps;

import org.jspecify.annotations.Nullable;

/**
 * The item repository's items as display stacks, keyed by their SkyBlock id. Each load of the
 * repository imports them again: an item with an overlay file for this game version (the modern
 * stack as SNBT) is read from it, any other is built from its name, lore and legacy item id.
 */
public final class NeuItemStacks {
    /** The base64 skin of a legacy head's nbttag. */
    private static final Pattern TEXTURE = Pattern.compile("Value:\\\\?\"([A-Za-z0-9+/=]+)\\\\?\"");

    /**
     * Replaced, never changed in place: each import builds a fresh HashMap and publishes it
     * unmodifiable.
     */
    private static volatile Map<String, ItemStack> items = Map.of();
    /**
     * Incremented after the new map is published, so a reader that sees the new number also sees
     * the new map.
     */
    private static volatile int generation = 0;
    /**
     * Set after the first import and stays true across later imports.
     */
    private static volatile boolean filesImported = false;
    /**
     * Only read and written inside the synchronized register, so the after-load hook is added
     * once.
     */
    private static boolean registered = false;

    private NeuItemStacks() {
    }

    /** Has the stacks imported after every repository load. */
    private static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Only queues the import with the manager; nothing is built on this call.
        NeuRepoManager.runAsyncAfterLoad(NeuItemStacks::importFiles);
    }

    private static void importFiles() {
        // Overlays are looked up for the running game's data version, so only stacks saved for
        // this version are decoded.
        Map<String, ItemOverlays.ItemOverlayFile> overlays =
                NeuRepoManager.getStackOverlays(SharedConstants.getCurrentVersion().dataVersion().version());
        Map<String, ItemStack> imported = new HashMap<>();
        NeuRepoManager.forEachItem(item -> {
            String id = item.getSkyblockItemId();
            // Items without a SkyBlock id are left out of the map.
            if (id == null) {
                return;
            }
            try {
                ItemOverlays.ItemOverlayFile overlay = overlays.get(id);
                // A missing overlay, or one that fails to read or decode, gives null here and
                // falls back to fromItem.
                ItemStack stack = overlay != null ? fromOverlay(overlay) : null;
                imported.put(id, stack != null ? stack : fromItem(item));
            } catch (RuntimeException e) {
                SkyMe.LOGGER.warn("[SkyMe NEU Repo] Could not build the item {}", id, e);
            }
        });
        // Published in a single write after every item is built.
        items = Collections.unmodifiableMap(imported);
        generation++;
        filesImported = true;
    }

    private static @Nullable ItemStack fromOverlay(ItemOverlays.ItemOverlayFile overlay) {
        try {
            CompoundTag tag = TagParser.parseCompoundFully(Files.readString(overlay.path(), StandardCharsets.UTF_8));
            // With a connection, the codec parses through registry-aware ops; without one, plain
            // NbtOps is used.
            var connection = Minecraft.getInstance().getConnection();
            DynamicOps<Tag> ops = connection != null
                    ? connection.registryAccess().createSerializationContext(NbtOps.INSTANCE) : NbtOps.INSTANCE;
            // A decode error becomes null instead of throwing.
            return ItemStack.CODEC.parse(ops, tag).result().orElse(null);
        } catch (Exception e) {
            // Any read or parse error also means no overlay stack.
            return null;
        }
    }

    /** A stack from the item file itself: its legacy item, name, lore and SkyBlock id. */
    private static ItemStack fromItem(NEUItem item) {
        String legacyId = item.getMinecraftItemId() == null ? "" : item.getMinecraftItemId();
        Item base;
        // The legacy skull id maps to a player head; every other id is looked up in the item
        // registry.
        if (legacyId.equals("minecraft:skull")) {
            base = Items.PLAYER_HEAD;
        } else {
            Identifier key = Identifier.tryParse(legacyId);
            // An id that does not parse, or is not registered, shows as a barrier.
            base = key == null ? Items.BARRIER : BuiltInRegistries.ITEM.getOptional(key).orElse(Items.BARRIER);
        }
        ItemStack stack = new ItemStack(base);
        if (item.getDisplayName() != null) {
            // The display name's § codes become component styles.
            stack.set(DataComponents.CUSTOM_NAME, fromLegacy(item.getDisplayName()));
        }
        List<Component> lore = new ArrayList<>();
        for (String line : item.getLore()) {
            lore.add(fromLegacy(line));
        }
        stack.set(DataComponents.LORE, new ItemLore(lore));
        CompoundTag data = new CompoundTag();
        // Stores the SkyBlock id under ItemUtils.ID, the key ItemUtils uses for item ids.
        data.putString(ItemUtils.ID, item.getSkyblockItemId());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // Only heads get a skin, taken from the first base64 Value in the legacy nbttag, whether
        // or not its quotes are escaped.
        if (base == Items.PLAYER_HEAD && item.getNbttag() != null) {
            Matcher texture = TEXTURE.matcher(item.getNbttag());
            if (texture.find()) {
                stack.set(DataComponents.PROFILE, RepoStacks.skinProfile(texture.group(1)));
            }
        }
        return stack;
    }

    /** The display stack of a repository item (a fresh copy), or null when it is unknown or not imported yet. */
    public static @Nullable ItemStack getItemStack(String neuId) {
        register();
        ItemStack stack = items.get(neuId);
        // Returns a copy, so callers can change their stack without touching the shared one.
        return stack == null ? null : stack.copy();
    }

    /** Every imported stack by SkyBlock id; empty until the first import. Do not change the stacks. */
    public static Map<String, ItemStack> allItems() {
        register();
        // The live unmodifiable map; the stacks inside are shared, not copied.
        return items;
    }

    /** Bumped by every import, so caches built from the stacks can tell they are stale. */
    public static int generation() {
        register();
        return generation;
    }

    /** Whether the stacks have been imported at least once. */
    public static boolean filesImported() {
        register();
        return filesImported;
    }

    /** The repository's pet numbers (pet type → rarity → stats), empty while it is not loaded. */
    public static Map<String, Map<Rarity, PetNumbers>> petNumbers() {
        NEUConstants constants = NeuRepoManager.getConstants();
        // Empty until the repository constants are available.
        return constants == null ? Map.of() : constants.getPetNumbers();
    }

    /**
     * Text with legacy § formatting codes as a styled component: a colour code starts a new
     * colour and clears the formats, a format code adds to the style and §r resets it.
     */
    public static MutableComponent fromLegacy(String text) {
        MutableComponent result = Component.empty();
        Style style = Style.EMPTY;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A § as the last character has no code after it and is kept as text, as is a §
            // followed by an unknown code.
            if (c == '§' && i + 1 < text.length()) {
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i + 1));
                if (format != null) {
                    // The text so far is flushed with the old style before the style changes. For
                    // example, "§aGreen §lBold" gives "Green " in green and "Bold" in green bold.
                    if (!run.isEmpty()) {
                        result.append(Component.literal(run.toString()).withStyle(style));
                        run.setLength(0);
                    }
                    style = apply(style, format);
                    // Skips the code character just consumed.
                    i++;
                    continue;
                }
            }
            run.append(c);
        }
        // Flushes the text after the last code.
        if (!run.isEmpty()) {
            result.append(Component.literal(run.toString()).withStyle(style));
        }
        return result;
    }

    private static Style apply(Style style, ChatFormatting format) {
        return switch (format) {
            // §r clears both colour and formats.
            case RESET -> Style.EMPTY;
            case BOLD -> style.withBold(true);
            case ITALIC -> style.withItalic(true);
            case UNDERLINE -> style.withUnderlined(true);
            case STRIKETHROUGH -> style.withStrikethrough(true);
            case OBFUSCATED -> style.withObfuscated(true);
            // A colour starts from an empty style, so "§l§a" drops the bold; formats only stick
            // when they follow the colour.
            default -> Style.EMPTY.withColor(format);
        };
    }
}
