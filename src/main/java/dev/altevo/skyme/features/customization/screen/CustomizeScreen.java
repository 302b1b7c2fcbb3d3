/*
 * Lays out a player preview beside buttons for model, dye, rune, rarity and glint. Every button
 * acts on whatever item is held at that moment, keyed by ArmorCustomization.uuid of that item.
 * Edits go straight into the shared config maps and are saved when the screen is removed. A static
 * hook adds an edit button to the player inventory on SkyBlock, and moves it when the recipe book
 * shifts the inventory.
 */
package dev.altevo.skyme.features.customization.screen;

import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.mixin.containers.ContainerScreenPositionAccessor;
import dev.altevo.skyme.util.SkyblockState;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Customizes the held SkyBlock item: its model ("Item As"), dye, rune, rarity and glint, with the
 * player shown beside the choices. Opened by "/skyme custom" or the button on the inventory.
 */
public class CustomizeScreen extends Screen {
    private static final Component BUTTON_LABEL = Component.literal("✎");
    /**
     * One static slot: each inventory init builds a new button and overwrites this one.
     * onRecipeBookToggled moves it only if the given screen still holds that button.
     */
    private static @Nullable Button inventoryButton;

    private final @Nullable Screen parent;
    /** Opened by a command: closing returns to the game rather than to a parent screen. */
    private final boolean fromCommand;

    public CustomizeScreen(@Nullable Screen parent, boolean fromCommand) {
        super(Component.translatable("skyme.customization.title"));
        this.parent = parent;
        this.fromCommand = fromCommand;
    }

    public static ArmorCustomizationConfig config() {
        return ArmorCustomization.config();
    }

    /** Adds the customize button to the inventory on SkyBlock. */
    public static void initThings() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof InventoryScreen inventory) || !config().showCustomizeButton || !SkyblockState.skyblockFeaturesActive()) {
                return;
            }
            // Opens with the inventory as parent and fromCommand false, so Done returns to the
            // inventory.
            inventoryButton = Button.builder(BUTTON_LABEL, button -> client.gui.setScreen(new CustomizeScreen(inventory, false)))
                    .size(20, 20).tooltip(Tooltip.create(Component.translatable("skyme.customization.title"))).build();
            place(inventory);
            Screens.getWidgets(screen).add(inventoryButton);
        });
    }

    /** Moves the inventory button along after the recipe book opened or closed (the inventory shifted). */
    public static void onRecipeBookToggled(InventoryScreen screen) {
        if (inventoryButton != null && Screens.getWidgets(screen).contains(inventoryButton)) {
            place(screen);
        }
    }

    private static void place(InventoryScreen screen) {
        ContainerScreenPositionAccessor position = (ContainerScreenPositionAccessor) screen;
        // With left 100 and top 50, the button goes to (100 + 176 - 22, 50 - 22) = (254, 28).
        inventoryButton.setPosition(position.skyme$museum$getLeftPos() + 176 - 22, position.skyme$museum$getTopPos() - 22);
    }

    private static ItemStack held() {
        var player = Minecraft.getInstance().player;
        // Read again on each call, so every button and label follows the item in hand at that
        // moment; with no player it is the empty stack.
        return player == null ? ItemStack.EMPTY : player.getMainHandItem();
    }

    @Override
    protected void init() {
        // Controls start 10 pixels right of centre and 70 above it, stacked in 24-pixel steps. The
        // player preview takes a 100 by 140 box to the left.
        int x = width / 2 + 10;
        int y = height / 2 - 70;
        int buttonWidth = 150;
        if (minecraft.player != null) {
            addRenderableWidget(new PlayerWidget(width / 2 - 110, height / 2 - 70, 100, 140, minecraft.player));
        }
        // The popup gets this screen to return to, and a callback that stores the pick for the
        // item held when the pick is made.
        Button model = addRenderableWidget(Button.builder(Component.translatable("skyme.customization.item.selectModel"),
                button -> minecraft.gui.setScreen(new ModelSelectionPopup(this, pick -> store(pick)))).bounds(x, y, buttonWidth, 20).build());
        // An item without a uuid cannot be keyed in the config, so the model button is disabled
        // for it.
        model.active = !ArmorCustomization.uuid(held()).isEmpty();
        Button dye = addRenderableWidget(DyeSelectPopup.button(this, CustomizeScreen::held, buttonWidth));
        // Labels are taken from the held item when init runs, and change only when init runs
        // again.
        dye.setMessage(DyeSelectPopup.label(held()));
        dye.setPosition(x, y + 24);
        Button rune = addRenderableWidget(RuneSelectPopup.button(this, CustomizeScreen::held, buttonWidth));
        rune.setMessage(RuneSelectPopup.label(held()));
        rune.setPosition(x, y + 48);
        Button rarity = addRenderableWidget(RaritySelectPopup.button(this, CustomizeScreen::held, buttonWidth));
        rarity.setMessage(RaritySelectPopup.label(held()));
        rarity.setPosition(x, y + 72);
        addRenderableWidget(Button.builder(glintLabel(), button -> {
            String id = ArmorCustomization.uuid(held());
            if (id.isEmpty()) return;
            Boolean glint = config().customGlint.get(id);
            // Default -> on -> off -> default.
            if (glint == null) config().customGlint.put(id, true);
            else if (glint) config().customGlint.put(id, false);
            else config().customGlint.remove(id);
            // The label is rebuilt from the config after the change, so it shows the stored state.
            button.setMessage(glintLabel());
        }).bounds(x, y + 96, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).bounds(width / 2 - 75, height - 28, 150, 20).build());
    }

    private void store(ModelSelectionPopup.Pick pick) {
        String id = ArmorCustomization.uuid(held());
        if (id.isEmpty()) return;
        // Both overrides are cleared first, so a pick replaces whichever kind was stored before; a
        // pick with neither a model nor an item just resets the item.
        config().customItemModel.remove(id);
        config().customItemAs.remove(id);
        if (pick.model() != null) config().customItemModel.put(id, pick.model().toString());
        if (pick.item() != null) config().customItemAs.put(id, pick.item());
    }

    private static Component glintLabel() {
        Boolean glint = config().customGlint.get(ArmorCustomization.uuid(held()));
        // A missing entry reads as Default, the state the glint button's cycle starts and ends in.
        return Component.literal("Glint: " + (glint == null ? "Default" : glint ? "On" : "Off"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        ItemStack stack = held();
        // The held item and its name are drawn every frame, so they follow a change of held item
        // while the screen is open.
        graphics.item(stack, width / 2 + 10, height / 2 - 92);
        graphics.text(font, stack.getHoverName(), width / 2 + 30, height / 2 - 88, 0xFFFFFFFF);
        if (ArmorCustomization.uuid(stack).isEmpty()) {
            // Shown for the same condition that disables the model button and makes the glint
            // button do nothing.
            graphics.centeredText(font, Component.translatable("skyme.custom.noItemUuid"), width / 2, height - 44, 0xFFFF5555);
        }
    }

    @Override
    public void removed() {
        // All edits stay in memory until here. removed runs whenever the screen is replaced,
        // including by one of its popups, so opening a popup also saves.
        SkyMeConfigManager.save();
    }

    @Override
    public void onClose() {
        // A null screen closes the GUI and returns to the game; otherwise the parent is shown, and
        // it may itself be null.
        minecraft.gui.setScreen(fromCommand ? null : parent);
    }
}
