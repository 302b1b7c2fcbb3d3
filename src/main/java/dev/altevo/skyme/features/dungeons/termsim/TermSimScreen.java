package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.features.dungeons.f7.TerminalTimes;
import dev.altevo.skyme.features.dungeons.f7.TerminalType;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.Scheduler;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerEquipment;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// Base class for terminal simulator screens. Slot clicks are forwarded to the
// simulator, delayed by the configured ping; the player inventory is only needed
// to build the menu.
public abstract class TermSimScreen extends ContainerScreen {

    protected final int size;
    private final SimpleContainer inv;
    // Constant delay (ms) applied to every interaction, simulating server latency.
    protected long ping = 0;
    // When this screen instance was opened; used to record completion time.
    private long timeOpened = 0;

    /**
     * Builds a fresh container of exactly size slots and a player inventory view for the chest
     * menu.
     */
    protected TermSimScreen(String title, int size) {
        this(title, size, new SimpleContainer(size), new Inventory(Minecraft.getInstance().player, new PlayerEquipment(Minecraft.getInstance().player)));
    }

    private TermSimScreen(String title, int size, SimpleContainer inv, Inventory playerInventory) {
        // Row count is size / 9, so size should be a multiple of 9. For example, 45 gives 5 rows
        // and the GENERIC_9x5 layout.
        super(new ChestMenu(menuType(size), 0, playerInventory, inv, size / 9), playerInventory, Component.literal(title));
        this.size = size;
        this.inv = inv;
    }

    /**
     * Picks the smallest chest layout that holds size slots. Anything above 45 gets the 6-row
     * layout.
     */
    private static MenuType<ChestMenu> menuType(int size) {
        if (size <= 9) return MenuType.GENERIC_9x1;
        if (size <= 18) return MenuType.GENERIC_9x2;
        if (size <= 27) return MenuType.GENERIC_9x3;
        if (size <= 36) return MenuType.GENERIC_9x4;
        if (size <= 45) return MenuType.GENERIC_9x5;
        return MenuType.GENERIC_9x6;
    }

    static ItemStack pane(DyeColor color) {
        ItemStack s = new ItemStack(Items.STAINED_GLASS_PANE.pick(color));
        // The empty custom name replaces the pane's default item name.
        s.set(DataComponents.CUSTOM_NAME, Component.literal(""));
        return s;
    }

    static ItemStack blackPane() {
        return pane(DyeColor.BLACK);
    }

    protected List<Slot> guiInventorySlots() {
        // The first size slots belong to the simulator container; the player inventory slots
        // follow them in the menu.
        return this.menu.slots.subList(0, this.size);
    }

    protected void create() {
        setSlots(s -> blackPane());
    }

    public void open(long ping) {
        Minecraft.getInstance().gui.setScreen(this);
        // create() runs after the screen is set, so it fills the slots of the menu now on screen.
        this.create();
        this.ping = ping;
        // Record when we opened so we can time-to-complete the simulator.
        this.timeOpened = System.currentTimeMillis();
    }

    protected void slotClick(Slot slot, int button) {
        playTermSimSound();
    }

    /**
     * Called when a terminal is completed. Records the completion time to
     * {@link TerminalTimes} and then transitions to a fresh {@link StartScreen}
     * so the player can drill again without an extra click.
     */
    protected void onComplete(TerminalType type) {
        TerminalTimes.onSolve(type, this.timeOpened, true);
        new StartScreen().open(this.ping);
    }

    // Every interaction is delayed by the configured ping (constant ms).
    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ContainerInput containerInput) {
        if (slot != null) {
            this.delaySlotClick(slot, mouseButton);
        }
    }

    // Clicks the i-th GUI slot (by GUI index == container slot index).
    // No-op when the slot is out of range.
    public void clickIndex(int index, int button) {
        if (index >= 0 && index < this.size) {
            this.delaySlotClick(this.guiInventorySlots().get(index), button);
        }
    }

    // StartScreen clicks fire instantly; simulator clicks only count on the screen's
    // own slots that aren't black panes, and are delayed by the ping.
    private void delaySlotClick(Slot slot, int button) {
        if (this instanceof StartScreen) {
            this.slotClick(slot, button);
            return;
        }
        // Clicks on player inventory slots and on black panes are dropped before any delay or
        // sound.
        if (slot.container != this.inv || slot.getItem().is(Items.STAINED_GLASS_PANE.pick(DyeColor.BLACK))) return;
        if (this.ping <= 0) {
            this.slotClick(slot, button);
            return;
        }
        // Ping is converted to ticks at 50 ms each, with the remainder dropped: 120 ms gives 2
        // ticks, and anything under 50 gives 0.
        Scheduler.schedule(
                () -> {
                    // A delayed click is dropped if this screen was closed or replaced while it
                    // waited, for example by the StartScreen opened on completion.
                    if (Minecraft.getInstance().gui.screen() == this) {
                        this.slotClick(slot, button);
                    }
                },
                (int) Math.max(0, this.ping / 50));
    }

    protected void setSlots(Function<Slot, ItemStack> stack) {
        for (Slot s : this.guiInventorySlots()) {
            this.setSlot(s, stack.apply(s));
        }
    }

    protected void setSlot(Slot slot, ItemStack s) {
        // Every write bumps the menu state id.
        this.menu.setItem(slot.index, this.menu.incrementStateId(), s);
    }

    protected void playTermSimSound() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        SkyMeSounds.play(
                SkyMeSound.TERMINAL_SIMULATOR,
                () -> client.player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.0F)
        );
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while a simulator is open.
        return false;
    }
}
