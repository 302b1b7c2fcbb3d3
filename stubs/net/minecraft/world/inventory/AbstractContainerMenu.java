// Stand-in for Minecraft's AbstractContainerMenu (game not available here): an open container's slots and the carried item.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** A menu of the given number of container slots followed by the player's inventory. */
    static AbstractContainerMenu withSlots(MenuType<?> type, int containerId, Inventory playerInventory, int containerSlots) {
        AbstractContainerMenu menu = new AbstractContainerMenu(type, containerId);
        menu.addContainerSlots(new SimpleContainer(containerSlots));
        menu.addStandardInventorySlots(playerInventory, 8, 84);
        return menu;
    }

    protected void addContainerSlots(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }

    /** Adds the player's 27 storage slots and then the 9 hotbar slots, laid out below the given top-left corner. */
    protected void addStandardInventorySlots(Container playerInventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, left + column * 18, top + 58));
        }
    }

    /** The next state id: the server's way of telling which menu version a click was made on. */
    public int incrementStateId() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /**
     * A click on a slot (slot -999 is outside the window): PICKUP swaps the carried item with the slot's item (or drops it on
     * an outside click), QUICK_MOVE moves the slot's item to the other part of the menu, SWAP exchanges it with the given hotbar
     * slot, THROW discards it. The other kinds change nothing here.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId == -999) {
            // An outside click only clears the carried item here; the game drops it into the world
            // instead: all of it on a left click, one item on a right click.
            if (input == ContainerInput.PICKUP) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = getSlot(slotId);
        switch (input) {
            case PICKUP -> {
                // The button is ignored and equal items never merge here: the two stacks just
                // swap, where the game's right click takes half or places one.
                ItemStack inSlot = slot.getItem();
                slot.set(carried);
                carried = inSlot;
            }
            case QUICK_MOVE -> quickMove(slot);
            case SWAP -> {
                Inventory inventory = player.getInventory();
                ItemStack hotbar = inventory.getItem(button);
                inventory.setItem(button, slot.getItem());
                slot.set(hotbar);
            }
            case THROW -> slot.set(ItemStack.EMPTY);
            default -> {
            }
        }
    }

    /** Moves the item into the first empty slot of the other part of the menu (container slots versus player inventory). */
    private void quickMove(Slot from) {
        if (!from.hasItem()) return;
        boolean fromPlayer = from.container instanceof Inventory;
        for (Slot to : slots) {
            if (to != from && (to.container instanceof Inventory) != fromPlayer && !to.hasItem() && to.mayPlace(from.getItem())) {
                to.set(from.getItem());
                from.set(ItemStack.EMPTY);
                return;
            }
        }
    }

    /** The menu is closed: the carried item goes back to the player. */
    public void removed(Player player) {
        // The carried item is simply discarded here, unlike the game, which puts it back into the
        // player's inventory or drops it.
        carried = ItemStack.EMPTY;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /** Sets the item of every slot from a full content update; extra entries are ignored. */
    public void initializeContents(int stateId, java.util.List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) {
            getSlot(i).set(items.get(i));
        }
        this.carried = carried;
    }

    public void setItem(int slotIndex, int stateId, ItemStack stack) {
        getSlot(slotIndex).set(stack);
    }
}
