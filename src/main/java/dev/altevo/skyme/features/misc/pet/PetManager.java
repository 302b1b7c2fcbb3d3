/*
 * Keeps track of which pet the player has equipped. Opening the Pets menu is the only way pets
 * enter PetCache: each pet item is parsed from its petInfo JSON and stored under page-offset slot
 * indices, and the one marked active becomes current. Chat lines then move the current index. A
 * despawn clears it, autopet and summon search the cache by plain name, and a level-up rewrites
 * the current pet's level in place. Every change goes through PetCache, which the display getters
 * read back.
 */
package dev.altevo.skyme.features.misc.pet;

import com.google.gson.Gson;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Tracks the equipped pet. The Pets menu fills {@link PetCache} with every pet seen (keyed by page
 * and slot) and marks the summoned one; summon, despawn, autopet and level-up chat lines keep the
 * current pet in step.
 */
public final class PetManager {
    private static final Gson GSON = new Gson();
    /**
     * Matches "Pets", "(2/3) Pets" or "Pets (2/3)"; the page number may sit in either group
     * depending on where the counter is.
     */
    private static final Pattern PETS_MENU = Pattern.compile("(?:\\((?<page>\\d+)/\\d+\\) )?Pets(?: \\((?<page2>\\d+)/\\d+\\))?");
    private static final Pattern PET_NAME = Pattern.compile("\\[Lvl (?<level>\\d+)] (?<name>.+)");
    private static final Pattern SUMMONED = Pattern.compile("You summoned your (?<name>.+?)!");
    private static final Pattern DESPAWNED = Pattern.compile("You despawned your (?<name>.+?)!");
    private static final Pattern AUTOPET = Pattern.compile("Autopet equipped your \\[Lvl (?<level>\\d+)] (?<name>.+?)! VIEW RULE");
    private static final Pattern LEVEL_UP = Pattern.compile("Your (?<name>.+?) leveled up to level (?<level>\\d+)!");
    /** Slots per menu page, so indices of different pages never meet. */
    private static final int PAGE_SIZE = 54;

    /**
     * Guards against registering the menu and chat listeners twice if init is called again.
     */
    private static boolean initialized = false;

    private PetManager() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        PetCache.load();
        MiscInventory.onFullyOpened(inventory -> onPetsMenu(inventory.title, inventory.items()));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar (overlay) messages are ignored; only chat lines are parsed.
            if (overlay) return;
            try {
                // Colour codes are stripped and the text trimmed first, so the patterns match
                // plain text; any exception is logged and not passed back to the event.
                onChat(MiscText.removeColor(message.getString()).trim());
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Pet tracking (chat) failed", exception);
            }
        });
    }

    /** The pet to show: the current pet from the cache, or null. */
    public static @Nullable Pet displayedPet() {
        return PetCache.getCurrentPet();
    }

    /** The current pet's plain name ("Golden Dragon"), or null. */
    public static @Nullable String activePetName() {
        Pet pet = displayedPet();
        return pet == null ? null : plainName(pet.displayName);
    }

    /** The current pet's level, or 0 when there is none. */
    public static int activePetLevel() {
        Pet pet = displayedPet();
        return pet == null ? 0 : pet.petLevel;
    }

    /** The current pet's type id ("GOLDEN_DRAGON"), or null. */
    public static @Nullable String activePetType() {
        Pet pet = displayedPet();
        return pet == null || pet.petInfo == null ? null : pet.petInfo.type;
    }

    /** Slot click in a chest menu: in the Pets menu a click on the summoned pet despawns it. */
    public static void onSlotClicked(@Nullable Slot slot, int slotId, int button) {
        // Only clicks in a menu whose title matches the Pets pattern count; a pet whose lore
        // offers "Click to despawn" was the summoned one, so the current index is set to -1, as a
        // despawn chat line does.
        if (slot == null || !slot.hasItem() || !PETS_MENU.matcher(MiscInventory.openInventoryName()).matches()) return;
        for (String line : MiscItems.cleanLore(slot.getItem())) {
            if (line.contains("Click to despawn")) {
                PetCache.setCurrentPetIndex(-1);
                return;
            }
        }
    }

    static void onPetsMenu(String title, Map<Integer, ItemStack> items) {
        Matcher menu = PETS_MENU.matcher(title);
        if (!menu.matches()) return;
        String pageText = menu.group("page") != null ? menu.group("page") : menu.group("page2");
        // Pages are offset by 54 so indices never collide: page 2, slot 10 gives (2 - 1) * 54 + 10
        // = 64. No page number counts as page 1.
        int base = ((pageText == null ? 1 : Integer.parseInt(pageText)) - 1) * PAGE_SIZE;
        // -2 marks "no active pet on this page", so the current pet is left alone; -1 is already
        // used for "despawned".
        int current = -2;
        for (var entry : items.entrySet()) {
            ItemStack stack = entry.getValue();
            String petInfo = MiscItems.customData(stack).getStringOr("petInfo", "");
            // Items without a petInfo string in their custom data are not pets and are skipped.
            if (petInfo.isEmpty()) continue;
            Pet pet = fromItem(stack, petInfo);
            if (pet == null) continue;
            int index = base + entry.getKey();
            pet.compressItem();
            PetCache.putPet(index, pet);
            // If several items claim to be active, the last one visited in the map's order wins.
            if (pet.petInfo.active) current = index;
        }
        if (current != -2) PetCache.setCurrentPetIndex(current);
        // The cache is saved on every Pets menu open, even if nothing was found.
        PetCache.save();
    }

    private static @Nullable Pet fromItem(ItemStack stack, String petInfoJson) {
        PetInfoData info;
        try {
            // Unparseable JSON makes the item count as no pet; the caller skips it.
            info = GSON.fromJson(petInfoJson, PetInfoData.class);
        } catch (Exception exception) {
            return null;
        }
        if (info == null) return null;
        String displayName = LegacyText.getFormattedText(stack.getHoverName());
        Matcher name = PET_NAME.matcher(MiscText.removeColor(displayName));
        // The level comes from the "[Lvl N] name" display name and falls back to 1 when the name
        // does not have that shape.
        int level = name.matches() ? Integer.parseInt(name.group("level")) : 1;
        // The stack is copied so the cached pet does not share the menu's live item.
        return new Pet(stack.copy(), displayName, level, info);
    }

    static void onChat(String message) {
        Matcher matcher;
        // Despawn clears the current pet; autopet is tried before summon, and only autopet lines
        // carry a level to match on.
        if ((matcher = DESPAWNED.matcher(message)).matches()) {
            PetCache.setCurrentPetIndex(-1);
        } else if ((matcher = AUTOPET.matcher(message)).matches()) {
            select(matcher.group("name"), Integer.parseInt(matcher.group("level")));
        } else if ((matcher = SUMMONED.matcher(message)).matches()) {
            // -1 tells select to accept any level.
            select(matcher.group("name"), -1);
        } else if ((matcher = LEVEL_UP.matcher(message)).matches()) {
            Pet pet = displayedPet();
            // Only the current pet is updated, and only when the chat name equals its plain name.
            if (pet != null && matcher.group("name").equals(plainName(pet.displayName))) {
                int level = Integer.parseInt(matcher.group("level"));
                // Rewrites the level in the stored name, e.g. "[Lvl 99] X" becomes "[Lvl 100] X",
                // so the name and petLevel stay in step.
                pet.displayName = pet.displayName.replaceFirst("\\[Lvl \\d+]", "[Lvl " + level + "]");
                pet.petLevel = level;
                PetCache.save();
            }
        }
    }

    /** Makes the cached pet with this name (and level, when known) current. */
    private static void select(String name, int level) {
        // The star is dropped from the chat name, as plainName drops it from cached names, so both
        // sides compare equal.
        String wanted = name.replace("✦", "").trim();
        // The first matching entry in the map's iteration order wins; if none matches, the current
        // pet is left unchanged.
        for (var entry : PetCache.petMap().entrySet()) {
            Pet pet = entry.getValue();
            if (wanted.equals(plainName(pet.displayName)) && (level < 0 || pet.petLevel == level)) {
                PetCache.setCurrentPetIndex(entry.getKey());
                return;
            }
        }
    }

    /** "§7[Lvl 100] §6Golden Dragon ✦" → "Golden Dragon". */
    static String plainName(String displayName) {
        // Colour codes and the star are removed before matching; a name without the "[Lvl N]"
        // prefix is returned as is, trimmed.
        String plain = MiscText.removeColor(displayName).replace("✦", "").trim();
        Matcher matcher = PET_NAME.matcher(plain);
        return matcher.matches() ? matcher.group("name").trim() : plain;
    }
}
