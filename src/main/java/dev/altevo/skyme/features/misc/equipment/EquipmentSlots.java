/*
 * Builds and draws the virtual equipment column beside the inventory. slots() rebuilds the slot
 * list on every call from SkyblockEquipment.shown(), filling a fresh container with each piece's
 * stack. Both render and hoveredSlotAt call it, so drawing and hit-testing always agree on
 * positions. Slot coordinates are relative to the inventory's top-left corner; the mouse methods
 * subtract leftPos and topPos to convert screen coordinates into that space.
 */
package dev.altevo.skyme.features.misc.equipment;

import dev.altevo.skyme.mixin.misc.equipment.EquipmentSlotInvoker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.SimpleContainer;

import org.jspecify.annotations.Nullable;

/**
 * The equipment panel left of the inventory: a column of virtual slots, one per
 * {@link SkyblockEquipment.Equipment}, drawn through the screen's own slot drawing and hit-tested
 * in the same screen-relative coordinates.
 */
public final class EquipmentSlots {
    /** Panel column, relative to the inventory's left edge. */
    static final int SLOT_X = -19;
    static final int FIRST_Y = 8;
    static final int SLOT_SIZE = 18;
    /**
     * Margin of the background fill around the column on every side.
     */
    private static final int PADDING = 4;

    /** A panel slot; it shows its piece and never takes or gives items. */
    public static final class EquipmentSlot extends VirtualSlot {
        private final SkyblockEquipment.Equipment equipment;

        EquipmentSlot(SimpleContainer container, int index, SkyblockEquipment.Equipment equipment) {
            // Slot i sits at x -19 and y 8 + i * 18, so the pet slot (index 4) starts at y 80.
            super(container, index, SLOT_X, FIRST_Y + index * SLOT_SIZE);
            this.equipment = equipment;
        }

        public SkyblockEquipment.Equipment getEquipment() {
            return equipment;
        }
    }

    private EquipmentSlots() {}

    /** The panel's slots with their current items. */
    static List<EquipmentSlot> slots() {
        List<SkyblockEquipment.Equipment> shown = SkyblockEquipment.shown();
        // One container per call, sized to the shown list, so its indexes line up with the slot
        // indexes.
        SimpleContainer container = new SimpleContainer(shown.size());
        List<EquipmentSlot> slots = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            container.setItem(i, shown.get(i).stack());
            slots.add(new EquipmentSlot(container, i, shown.get(i)));
        }
        return slots;
    }

    /** Draws the panel background and its slots (and their items) through the screen. */
    public static void render(AbstractContainerScreen<?> screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, int leftPos, int topPos) {
        List<EquipmentSlot> slots = slots();
        int height = slots.size() * SLOT_SIZE;
        // The background spans from 4 px above the first slot to 4 px below the last. With four
        // slots the height is 72, so the fill runs from y 4 to 82 and from x -23 to 1.
        graphics.fill(SLOT_X - PADDING, FIRST_Y - PADDING, SLOT_X + 16 + PADDING, FIRST_Y + height - 2 + PADDING, 0xFFC6C6C6);
        for (EquipmentSlot slot : slots) {
            // Each slot gets an 18 by 18 frame, one pixel wider than the 16 px item on every side;
            // hoveredSlotAt tests the same box.
            graphics.fill(slot.x - 1, slot.y - 1, slot.x + 17, slot.y + 17, 0xFF8B8B8B);
            ((EquipmentSlotInvoker) screen).skyme$extractSlot(graphics, slot, mouseX, mouseY);
        }
    }

    /** The panel slot under the mouse, or null. */
    public static @Nullable EquipmentSlot hoveredSlotAt(int leftPos, int topPos, double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        for (EquipmentSlot slot : slots()) {
            // Half-open bounds match the frame drawn in render: x runs from slot.x - 1 up to, but
            // not including, slot.x + 17.
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) return slot;
        }
        return null;
    }

    /** Whether the mouse is anywhere over the panel background. */
    public static boolean isOverPanel(int leftPos, int topPos, double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        // Uses shown() rather than slots() because only the count is needed; the bounds repeat
        // render's fill rectangle.
        int height = SkyblockEquipment.shown().size() * SLOT_SIZE;
        return x >= SLOT_X - PADDING && x < SLOT_X + 16 + PADDING && y >= FIRST_Y - PADDING && y < FIRST_Y + height - 2 + PADDING;
    }
}
