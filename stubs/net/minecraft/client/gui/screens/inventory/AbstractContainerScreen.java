// Stand-in for the game's container screen base (game not available here): keeps its menu, position and hovered slot; clicking a slot sends the click through the game mode, as the game does; draws the slots' item counts and labels; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T>, dev.altevo.skyme.mixin.containers.ContainerScreenPositionAccessor, dev.altevo.skyme.mixin.customization.CustomizationContainerScreenAccessor, dev.altevo.skyme.mixin.helpers.HelpersNavContainerScreenAccessor, dev.altevo.skyme.mixin.inventory.InvContainerScreenAccessor, dev.altevo.skyme.mixin.items.ItemsDungeonProfitScreenAccessor, dev.altevo.skyme.mixin.kuudra.KuudraContainerScreenAccessor, dev.altevo.skyme.mixin.misc.equipment.EquipmentSlotInvoker {
    private static final Identifier SLOT_HIGHLIGHT_FRONT_SPRITE = Identifier.withDefaultNamespace("container/slot_highlight_front");
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected @Nullable Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = playerInventory.getDisplayName();
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    public final void tick() {
        super.tick();
        if (minecraft.player != null && minecraft.player.isAlive()) containerTick();
        else onClose();
    }

    protected void containerTick() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
        extractCarriedItem(graphics, mouseX, mouseY);
        extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        extractSlots(graphics, mouseX, mouseY);
        // Only the front highlight is drawn here; the game also draws a back highlight under the
        // hovered slot's item.
        extractSlotHighlightFront(graphics);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive()) extractSlot(graphics, slot, mouseX, mouseY);
        }
    }

    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        ItemStack stack = slot.getItem();
        graphics.item(stack, slot.x, slot.y, slot.x + slot.y * imageWidth);
        graphics.itemDecorations(font, stack, slot.x, slot.y);
    }

    protected void extractSlotHighlightFront(GuiGraphicsExtractor graphics) {
        if (hoveredSlot != null && hoveredSlot.isActive()) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_FRONT_SPRITE, hoveredSlot.x - 4, hoveredSlot.y - 4, 24, 24);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            ItemStack item = hoveredSlot.getItem();
            graphics.setTooltipForNextFrame(font, getTooltipFromContainerItem(item), item.getTooltipImage(), mouseX, mouseY,
                    item.get(DataComponents.TOOLTIP_STYLE));
        }
    }

    protected java.util.List<Component> getTooltipFromContainerItem(ItemStack stack) {
        return getTooltipFromItem(minecraft, stack);
    }

    public void extractCarriedItem(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ItemStack carried = menu.getCarried();
        // No count or other decorations are drawn on the carried item here, unlike the game.
        if (!carried.isEmpty()) graphics.item(carried, mouseX - 8, mouseY - 8);
    }

    protected @Nullable Slot getHoveredSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) return slot;
        }
        return null;
    }

    /** Stand-in only: where a slot's centre is on screen (the launcher clicks there). */
    public int slotScreenX(Slot slot) {
        return leftPos + slot.x + 8;
    }

    /** Stand-in only: where a slot's centre is on screen (the launcher clicks there). */
    public int slotScreenY(Slot slot) {
        return topPos + slot.y + 8;
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relX = mouseX - leftPos;
        double relY = mouseY - topPos;
        return relX >= x - 1 && relX < x + width + 1 && relY >= y - 1 && relY < y + height + 1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = getHoveredSlot(event.x(), event.y());
        if (slot == null) return false;
        // Only a hovered slot takes a click here, as PICKUP or shift QUICK_MOVE; the game also
        // handles clicks outside the window, double-click collecting, middle-click cloning and
        // drag-splitting.
        slotClicked(slot, slot.index, event.button(), event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Passes straight to Screen here; the game ends a drag-split across slots on release.
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // No drag-splitting across slots here, unlike the game.
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        // Number keys and the drop and pick-block keys do nothing here; the game swaps with the
        // hotbar, throws the hovered item or clones it in creative.
        return false;
    }

    /** A click on a slot (or outside the slots with a null slot and slot id -999): the game mode sends it to the server. */
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ContainerInput containerInput) {
        if (slot != null) slotId = slot.index;
        if (minecraft.gameMode != null && minecraft.player != null) {
            minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, containerInput, minecraft.player);
        }
    }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    // The mod's accessor mixins, which the game's mixin loader would apply.

    @Override
    public int skyme$museum$getLeftPos() {
        return leftPos;
    }

    @Override
    public void skyme$museum$setLeftPos(int leftPos) {
        this.leftPos = leftPos;
    }

    @Override
    public int skyme$museum$getTopPos() {
        return topPos;
    }

    @Override
    public int skyme$museum$getImageWidth() {
        return imageWidth;
    }

    @Override
    public int skyme$customize$getLeftPos() {
        return leftPos;
    }

    @Override
    public int skyme$customize$getTopPos() {
        return topPos;
    }

    @Override
    public int skyme$navGetLeftPos() {
        return leftPos;
    }

    @Override
    public int skyme$navGetTopPos() {
        return topPos;
    }

    @Override
    public int skyme$navGetImageWidth() {
        return imageWidth;
    }

    @Override
    public int skyme$navGetImageHeight() {
        return imageHeight;
    }

    @Override
    public int skyme$inventory$getX() {
        return leftPos;
    }

    @Override
    public int skyme$inventory$getY() {
        return topPos;
    }

    @Override
    public int skyme$inventory$getImageWidth() {
        return imageWidth;
    }

    @Override
    public @Nullable Slot skyme$inventory$getHoveredSlot() {
        return hoveredSlot;
    }

    @Override
    public int skyme$items$dp$getLeftPos() {
        return leftPos;
    }

    @Override
    public int skyme$items$dp$getTopPos() {
        return topPos;
    }

    @Override
    public int skyme$items$dp$getImageWidth() {
        return imageWidth;
    }

    @Override
    public int skyme$items$dp$getImageHeight() {
        return imageHeight;
    }

    @Override
    public @Nullable Slot skyme$items$dp$getHoveredSlot() {
        return hoveredSlot;
    }

    @Override
    public int skyme$getLeftPos() {
        return leftPos;
    }

    @Override
    public int skyme$getTopPos() {
        return topPos;
    }

    @Override
    public int skyme$getImageWidth() {
        return imageWidth;
    }

    @Override
    public void skyme$extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        extractSlot(graphics, slot, mouseX, mouseY);
    }
}
