/*
 * Hooks two points of every container screen for item features. Before the tooltip is extracted,
 * the salvage helper draws using the screen's left and top offsets. When a slot is clicked on
 * Skyblock inside a chest menu titled "Confirm Donation", the clicked slot index and the menu's
 * slots are passed to museum donation tracking. Both hooks run at HEAD, so they see state before
 * vanilla handles the event. Both log their exceptions through ItemsErrors instead of letting them
 * reach the screen.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.salvage.SalvageHelper;
import dev.altevo.skyme.features.items.tooltip.MuseumDonations;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class ItemsContainerScreenMixin extends Screen {

    /**
     * The shadowed fields mirror AbstractContainerScreen's own, so they always hold the live
     * screen's values.
     */
    @Shadow
    @Final
    protected AbstractContainerMenu menu;
    @Shadow
    protected int leftPos;
    @Shadow
    protected int topPos;

    protected ItemsContainerScreenMixin(Component title) {
        super(title);
    }

    /**
     * Placed before the tooltip so the salvage drawing happens underneath it on the frame.
     */
    @Inject(method = "extractTooltip", at = @At("HEAD"))
    private void skyme$items$beforeTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
        try {
            // The double cast through Object lets the mixin pass itself as the target screen type.
            SalvageHelper.extract(graphics, (AbstractContainerScreen<?>) (Object) this, this.leftPos, this.topPos);
        } catch (Exception error) {
            ItemsErrors.log("Salvage helper", error);
        }
    }

    /**
     * Runs before vanilla sends the click, so the donation is recorded even though the click
     * itself is not altered.
     */
    @Inject(method = "slotClicked", at = @At("HEAD"))
    private void skyme$items$museumDonation(
        @Nullable Slot slot,
        int slotId,
        int button,
        ContainerInput input,
        CallbackInfo ci
    ) {
        try {
            // The null check comes first because clicks outside any slot pass a null slot. The
            // title must match exactly, including case.
            if (
                slot != null
                    && SkyblockState.isOnSkyblock()
                    && this.menu instanceof ChestMenu
                    && this.getTitle().getString().equals("Confirm Donation")
            ) {
                // Uses the slot's index within the menu, not the slotId argument.
                MuseumDonations.handleClick(slot.index, this.menu.slots);
            }
        } catch (Exception error) {
            ItemsErrors.log("Museum donation tracking", error);
        }
    }

}
