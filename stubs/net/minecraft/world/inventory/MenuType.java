// Stand-in for Minecraft's MenuType (game not available here): a menu type, named by its registry path, that builds its menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> ANVIL = new MenuType<>("anvil", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.ANVIL, id, inventory, 3));
    public static final MenuType<BeaconMenu> BEACON = new MenuType<>("beacon", (id, inventory) -> new BeaconMenu(MenuType.BEACON, id, inventory));
    public static final MenuType<AbstractContainerMenu> BLAST_FURNACE = new MenuType<>("blast_furnace", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.BLAST_FURNACE, id, inventory, 3));
    public static final MenuType<AbstractContainerMenu> BREWING_STAND = new MenuType<>("brewing_stand", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.BREWING_STAND, id, inventory, 5));
    public static final MenuType<AbstractContainerMenu> CARTOGRAPHY_TABLE = new MenuType<>("cartography_table", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.CARTOGRAPHY_TABLE, id, inventory, 2));
    public static final MenuType<AbstractContainerMenu> CRAFTER_3x3 = new MenuType<>("crafter_3x3", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.CRAFTER_3x3, id, inventory, 9));
    /**
     * Nine plain slots here, while the game's crafting menu has ten: the result slot, then the 3x3
     * grid.
     */
    public static final MenuType<AbstractContainerMenu> CRAFTING = new MenuType<>("crafting", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.CRAFTING, id, inventory, 9));
    public static final MenuType<AbstractContainerMenu> ENCHANTMENT = new MenuType<>("enchantment", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.ENCHANTMENT, id, inventory, 2));
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>("furnace", (id, inventory) -> new FurnaceMenu(MenuType.FURNACE, id, inventory));
    public static final MenuType<AbstractContainerMenu> GENERIC_3x3 = new MenuType<>("generic_3x3", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.GENERIC_3x3, id, inventory, 9));
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>("generic_9x1", (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x1, id, inventory, 1));
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>("generic_9x2", (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x2, id, inventory, 2));
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3", (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x3, id, inventory, 3));
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>("generic_9x4", (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x4, id, inventory, 4));
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>("generic_9x5", (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x5, id, inventory, 5));
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("generic_9x6", (id, inventory) -> new ChestMenu(MenuType.GENERIC_9x6, id, inventory, 6));
    public static final MenuType<AbstractContainerMenu> GRINDSTONE = new MenuType<>("grindstone", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.GRINDSTONE, id, inventory, 3));
    public static final MenuType<HopperMenu> HOPPER = new MenuType<>("hopper", (id, inventory) -> new HopperMenu(MenuType.HOPPER, id, inventory));
    /**
     * The game's lectern menu has only its book slot, with no player inventory slots after it.
     */
    public static final MenuType<AbstractContainerMenu> LECTERN = new MenuType<>("lectern", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.LECTERN, id, inventory, 1));
    /**
     * Three slots here; the game's loom menu has four: banner, dye, pattern and result.
     */
    public static final MenuType<AbstractContainerMenu> LOOM = new MenuType<>("loom", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.LOOM, id, inventory, 3));
    public static final MenuType<AbstractContainerMenu> MERCHANT = new MenuType<>("merchant", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.MERCHANT, id, inventory, 3));
    public static final MenuType<AbstractContainerMenu> SHULKER_BOX = new MenuType<>("shulker_box", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.SHULKER_BOX, id, inventory, 27));
    /**
     * Three slots here; the game's smithing menu has four: template, base, addition and result.
     */
    public static final MenuType<AbstractContainerMenu> SMITHING = new MenuType<>("smithing", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.SMITHING, id, inventory, 3));
    public static final MenuType<AbstractContainerMenu> SMOKER = new MenuType<>("smoker", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.SMOKER, id, inventory, 3));
    /**
     * One slot here; the game's stonecutter menu has an input and a result slot.
     */
    public static final MenuType<AbstractContainerMenu> STONECUTTER = new MenuType<>("stonecutter", (id, inventory) -> AbstractContainerMenu.withSlots(MenuType.STONECUTTER, id, inventory, 1));

    private final String name;
    private final MenuSupplier<T> constructor;

    public MenuType(String name, MenuSupplier<T> constructor) {
        this.name = name;
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
