/*
 * Keeps the four equipment stacks and the pet stack that the inventory panel shows, and turns a
 * panel click into a menu command. Stacks come from two sources: reading menu slots 10, 19, 28 and
 * 37 whenever the equipment menu fully opens or updates, which also saves them to EquipmentCache
 * under the player/profile key, and loading that cache in shown() when the key changes. With slot
 * click ON, a click stores pendingClick before sending the command. The next full open of the
 * equipment menu consumes it by clicking the piece's menu slot, so the two steps must run in that
 * order.
 */
package dev.altevo.skyme.features.misc.equipment;

import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.pet.Pet;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * SkyBlock equipment beside the player's inventory: the four equipment pieces read from the
 * "Your Equipment and Stats" menu (cached per player and profile in {@link EquipmentCache}) and the
 * current pet from the pet cache. A click on a slot opens the menu it comes from.
 */
public final class SkyblockEquipment {
    /** Title of the menu holding the equipment. */
    static final String EQUIPMENT_MENU = "Your Equipment and Stats";
    /** Where that menu shows necklace, cloak, belt and gloves. */
    private static final int[] MENU_SLOTS = {10, 19, 28, 37};

    /** One virtual slot of the panel: the piece it shows and what a click opens. */
    public enum Equipment {
        /**
         * The index selects both the equipment array entry and the MENU_SLOTS entry. PET uses -1
         * and never indexes either.
         */
        NECKLACE(0), CLOAK(1), BELT(2), GLOVES(3), PET(-1);

        private final int index;

        Equipment(int index) {
            this.index = index;
        }

        public ItemStack stack() {
            if (this == PET) return pet;
            ItemStack stack = equipment[index];
            // Entries stay null until read or loaded, so a null entry shows as an empty stack.
            return stack == null ? ItemStack.EMPTY : stack;
        }

        /** Opens the equipment or pets menu; with slot click ON the piece's menu slot is clicked once it opens. */
        public void onClick(int button) {
            var player = Minecraft.getInstance().player;
            MiscConfig.SlotClick mode = config().slotClick;
            if (player == null || mode == MiscConfig.SlotClick.OFF) return;
            // PET never gets a pending click, and any mode other than ON clears an older one, so a
            // stale target is not clicked later.
            pendingClick = this != PET && mode == MiscConfig.SlotClick.ON ? this : null;
            // The pet slot opens the pets menu; every other slot opens the equipment menu.
            player.connection.sendCommand(this == PET ? "pets" : "equipment");
        }
    }

    /**
     * Holds necklace, cloak, belt and gloves in MENU_SLOTS order; readMenu, loadForProfile and
     * stack() all share it.
     */
    private static final ItemStack[] equipment = new ItemStack[4];
    private static ItemStack pet = ItemStack.EMPTY;
    /**
     * Key of the profile whose cache was last loaded, so the cache is read only when the key
     * changes.
     */
    private static @Nullable String loadedKey = null;
    private static @Nullable Equipment pendingClick = null;

    private SkyblockEquipment() {}

    static MiscConfig.EquipmentsInInventory config() {
        return SkyMeConfigManager.get().misc.equipmentsInInventory;
    }

    public static void init() {
        EquipmentCache.load();
        MiscInventory.onFullyOpened(inventory -> {
            // Exact title match; every other menu is ignored.
            if (!inventory.title.equals(EQUIPMENT_MENU)) return;
            readMenu(inventory.items());
            // Reading comes first, so the stored pieces are current before any pending click is
            // sent.
            clickPending(inventory.windowId);
        });
        MiscInventory.onUpdated(inventory -> {
            // Updates only refresh the pieces; a pending click is consumed only on a full open.
            if (inventory.title.equals(EQUIPMENT_MENU)) readMenu(inventory.items());
        });
    }

    /** Whether the panel is shown: on, on SkyBlock, with the player inventory open. */
    public static boolean equipmentsInInventory() {
        return config().enabled && SkyblockState.skyblockFeaturesActive()
                && Minecraft.getInstance().gui.screen() instanceof InventoryScreen;
    }

    /** The pet cache's current pet changed; its item shows in the pet slot. */
    public static void onCurrentPetSet(int index, @Nullable Pet current) {
        // A null pet and a pet with no item both show as empty.
        ItemStack stack = current == null ? null : current.getItemStack();
        pet = stack == null ? ItemStack.EMPTY : stack;
    }

    /** The slots the panel shows, the pet last when the pet panel is on. */
    static List<Equipment> shown() {
        // Every call checks the key, so switching profile reloads the cached pieces before the
        // panel draws.
        loadForProfile();
        return config().petPanel
                ? List.of(Equipment.NECKLACE, Equipment.CLOAK, Equipment.BELT, Equipment.GLOVES, Equipment.PET)
                : List.of(Equipment.NECKLACE, Equipment.CLOAK, Equipment.BELT, Equipment.GLOVES);
    }

    private static void readMenu(java.util.Map<Integer, ItemStack> items) {
        for (int i = 0; i < MENU_SLOTS.length; i++) {
            // Missing slots become empty stacks, and copy() keeps the stored stack separate from
            // the menu's own.
            equipment[i] = items.getOrDefault(MENU_SLOTS[i], ItemStack.EMPTY).copy();
        }
        EquipmentCache.saveEquipments(key(), equipment);
    }

    private static void clickPending(int windowId) {
        Equipment target = pendingClick;
        // Cleared before the checks, so a pending click is tried at most once.
        pendingClick = null;
        var minecraft = Minecraft.getInstance();
        if (target == null || minecraft.gameMode == null || minecraft.player == null) return;
        // A left-button (button 0) pickup on the piece's menu slot in that window; for BELT that
        // slot is 28.
        minecraft.gameMode.handleContainerInput(windowId, MENU_SLOTS[target.index], 0, ContainerInput.PICKUP, minecraft.player);
    }

    /** Loads the cached equipment when the player or profile changed. */
    private static void loadForProfile() {
        String key = key();
        // With no player or profile yet, or the same key as already loaded, the current stacks are
        // kept.
        if (key == null || key.equals(loadedKey)) return;
        loadedKey = key;
        List<ItemStack> cached = EquipmentCache.loadDecompressedEquipments(key);
        for (int i = 0; i < equipment.length; i++) {
            // A short or missing cached list fills the remaining pieces with empty stacks; a
            // two-item list, for example, leaves belt and gloves empty.
            ItemStack stack = cached != null && i < cached.size() ? cached.get(i) : null;
            equipment[i] = stack == null ? ItemStack.EMPTY : stack;
        }
        // The pet is pulled from PetCache only when none is set yet, with -1 passed as the index.
        if (pet.isEmpty()) {
            onCurrentPetSet(-1, dev.altevo.skyme.features.misc.pet.PetCache.getCurrentPet());
        }
    }

    /** Cache key: player UUID and profile name, or null before both are known. */
    private static @Nullable String key() {
        var player = Minecraft.getInstance().player;
        String profile = MiscProfileStorage.profileName();
        if (player == null || profile.isEmpty()) return null;
        // The key is the UUID, a slash, then the profile name.
        return player.getUUID() + "/" + profile;
    }
}
