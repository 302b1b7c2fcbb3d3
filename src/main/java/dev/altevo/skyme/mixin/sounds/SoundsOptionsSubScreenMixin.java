/*
 * Replaces the footer of the sound options screen with two buttons, one opening a screen listing
 * all sound options and one returning to the previous screen. Every other options sub-screen keeps
 * its original footer. The wrapped addFooter checks the screen's runtime type, builds a horizontal
 * row in the shadowed layout's footer, and adds each button through a small helper that switches
 * screens on click.
 */
package dev.altevo.skyme.mixin.sounds;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.sounds.Translations;
import dev.altevo.skyme.features.sounds.gui.AllSoundOptionsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(OptionsSubScreen.class)
public class SoundsOptionsSubScreenMixin {
    @Shadow
    @Final
    public HeaderAndFooterLayout layout;
    @Shadow
    @Final
    protected Screen lastScreen;
    @Shadow
    @Final
    protected Options options;

    @WrapMethod(method = "addFooter")
    private void skyme$replaceDoneButton(Operation<Void> original) {
        // OptionsSubScreen is shared by many option screens, so only the sound screen takes the
        // replaced path; the others run the original footer code.
        if (!((Object) this instanceof SoundOptionsScreen)) {
            original.call();
            return;
        }

        var minecraft = Minecraft.getInstance();
        // Buttons sit in one horizontal row with 8 pixels between them, in the order they are
        // added below.
        LinearLayout grid = this.layout.addToFooter(LinearLayout.horizontal().spacing(8));
        // This screen is passed to the all-sounds screen, and that instance is built once per
        // footer build and reused by every click of its button.
        Screen allSounds = new AllSoundOptionsScreen((SoundOptionsScreen) (Object) this, this.options);
        this.skyme$addLayoutButton(minecraft, grid, Translations.OPEN_BUTTON, allSounds);
        // Done switches to the shadowed lastScreen.
        this.skyme$addLayoutButton(minecraft, grid, CommonComponents.GUI_DONE, this.lastScreen);
    }

    @Unique
    private void skyme$addLayoutButton(
            Minecraft minecraft,
            LinearLayout container,
            Component message,
            Screen targetScreen
    ) {
        // The lambda captures the target screen when the button is built, so each click opens that
        // same screen object.
        container.addChild(Button.builder(message, button -> minecraft.setScreenAndShow(targetScreen)).build());
    }
}
