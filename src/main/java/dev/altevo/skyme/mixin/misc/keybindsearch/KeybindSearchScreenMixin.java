/*
 * Replaces the key binds screen's title and footer with a search box, a filter-by-key button, a
 * sort cycle and two display-mode toggles. The header is built first and the footer second, and
 * the footer ends with a filter pass. Each control updates the shared query, mode, sort or
 * bound-key state and then calls skyme$filter, which passes the predicate and comparator from
 * KeybindSearch to the list mixin. Head injections on mouse and key input capture a key to filter
 * by, and handle Ctrl+F and Escape for the search box.
 */
package dev.altevo.skyme.mixin.misc.keybindsearch;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.features.misc.keybindsearch.KeybindSearch;
import dev.altevo.skyme.features.misc.keybindsearch.KeybindSearchList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.layouts.LayoutSettings;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsList;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyBindsScreen.class)
public abstract class KeybindSearchScreenMixin extends OptionsSubScreen {

    @Shadow
    private KeyBindsList keyBindsList;

    @Shadow
    private Button resetButton;

    @Shadow
    public @Nullable KeyMapping selectedKey;

    /**
     * Static, so the last query survives closing and reopening the screen during the same run.
     * Mode and sort are per-instance and reset each time.
     */
    @Unique
    private static String skyme$query = "";

    @Unique
    private @Nullable EditBox skyme$search;

    @Unique
    private KeybindSearch.DisplayMode skyme$mode = KeybindSearch.DisplayMode.ALL;

    @Unique
    private KeybindSearch.SortOrder skyme$sort = KeybindSearch.SortOrder.NONE;

    @Unique
    private Button skyme$noneButton;

    @Unique
    private Button skyme$conflictsButton;

    @Unique
    private @Nullable Button skyme$keyButton;

    /**
     * True while the key button is waiting for the next key or mouse button, which then becomes
     * the filter.
     */
    @Unique
    private boolean skyme$listening = false;

    /**
     * When non-null, the key that listed bindings must match. Clicking the key button clears it.
     */
    @Unique
    private InputConstants.@Nullable Key skyme$boundTo = null;

    protected KeybindSearchScreenMixin(Screen lastScreen, Options options, Component title) {
        super(lastScreen, options, title);
    }

    @Override
    protected void addTitle() {
        // With the feature off, the vanilla title is used and skyme$search stays null. The key
        // handler checks that null to do nothing.
        if (!KeybindSearch.enabled()) {
            super.addTitle();
            return;
        }

        this.layout.setHeaderHeight(48);

        EditBox search = new EditBox(this.font, 0, 0, Math.min(340, this.width - 20), 20, Component.translatable("selectWorld.search"));
        search.setHint(Component.translatable("selectWorld.search"));
        // The saved query is restored before the responder is attached, so restoring it does not
        // trigger a filter pass on its own.
        search.setValue(skyme$query);
        search.setResponder(value -> {
            skyme$query = value;
            skyme$filter();
        });
        skyme$search = search;

        skyme$keyButton = Button.builder(skyme$keyLabel(), button -> {
            // A click while a key filter is set clears it. Otherwise it starts listening for a key
            // or button to filter by.
            if (skyme$boundTo != null) {
                skyme$boundTo = null;
                skyme$listening = false;
                skyme$filter();
            } else {
                skyme$listening = true;
            }
            skyme$updateKeyButton();
        }).size(60, 20).tooltip(Tooltip.create(Component.translatable("skyme.keybindSearch.byKey.@Tooltip"))).build();
        // Shrinks the box so that the box, the 60-pixel key button and the 4-pixel gap together
        // fit in min(340, width - 20). For example, width 300 gives 280 - 60 - 4 = 216.
        search.setWidth(Math.min(340, this.width - 20) - skyme$keyButton.getWidth() - 4);

        LinearLayout header = this.layout.addToHeader(LinearLayout.vertical().spacing(4), settings -> settings.paddingVertical(4));
        header.addChild(new StringWidget(this.title, this.font), LayoutSettings::alignHorizontallyCenter);
        LinearLayout row = header.addChild(LinearLayout.horizontal().spacing(4));
        row.addChild(search);
        row.addChild(skyme$keyButton);
        this.setInitialFocus(search);
    }

    @Inject(method = "addFooter", at = @At("HEAD"), cancellable = true)
    private void skyme$footer(CallbackInfo ci) {
        if (!KeybindSearch.enabled()) {
            return;
        }
        // Cancelling at the head replaces the vanilla footer entirely, so its reset and done
        // buttons are rebuilt below.
        ci.cancel();

        // The footer holds two rows of 20-pixel buttons with 4 pixels between them.
        this.layout.setFooterHeight(56);
        // Assigned to the shadowed field rather than a local, so the screen's own resetButton
        // refers to this button.
        this.resetButton = Button.builder(Component.translatable("controls.resetAll"), button -> {
            // Every mapping is set back to its default, then the list refreshes its bindings and
            // buttons.
            for (KeyMapping key : this.options.keyMappings) {
                key.setKey(key.getDefaultKey());
            }
            this.keyBindsList.resetMappingAndUpdateButtons();
        }).build();

        int modeButtonWidth = 74;
        Button sort = Button.builder(skyme$sort.display(), button -> {
            skyme$sort = skyme$sort.cycle();
            button.setMessage(skyme$sort.display());
            skyme$filter();
        }).size(150, 20).build();
        skyme$noneButton = Button.builder(skyme$modeLabel(KeybindSearch.DisplayMode.NONE), button -> skyme$toggle(KeybindSearch.DisplayMode.NONE)).size(modeButtonWidth, 20).build();
        skyme$conflictsButton = Button.builder(skyme$modeLabel(KeybindSearch.DisplayMode.CONFLICTING), button -> skyme$toggle(KeybindSearch.DisplayMode.CONFLICTING)).size(modeButtonWidth, 20).build();

        GridLayout grid = this.layout.addToFooter(new GridLayout());
        grid.rowSpacing(4);
        grid.columnSpacing(8);
        // The two-column row helper gives a sort button beside the mode toggles on the first row,
        // and reset beside done on the second.
        GridLayout.RowHelper helper = grid.createRowHelper(2);
        helper.addChild(sort);
        LinearLayout modes = helper.addChild(LinearLayout.horizontal().spacing(4));
        modes.addChild(skyme$noneButton);
        modes.addChild(skyme$conflictsButton);
        helper.addChild(resetButton);
        helper.addChild(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose()).build());

        // Applies the restored query together with the current mode and sort as soon as the
        // controls exist.
        skyme$filter();
    }

    @Unique
    private Component skyme$modeLabel(KeybindSearch.DisplayMode mode) {
        // The button for the active mode reads "show all", because pressing it again returns to
        // ALL.
        if (skyme$mode == mode) {
            return Component.translatable("skyme.keybindSearch.showAll");
        }
        return Component.translatable(mode == KeybindSearch.DisplayMode.NONE ? "skyme.keybindSearch.showNone" : "skyme.keybindSearch.showConflicts");
    }

    @Unique
    private void skyme$toggle(KeybindSearch.DisplayMode mode) {
        // Pressing the active mode goes back to ALL. Pressing the other mode switches straight to
        // it. Both labels are refreshed because either may have changed.
        skyme$mode = skyme$mode == mode ? KeybindSearch.DisplayMode.ALL : mode;
        skyme$noneButton.setMessage(skyme$modeLabel(KeybindSearch.DisplayMode.NONE));
        skyme$conflictsButton.setMessage(skyme$modeLabel(KeybindSearch.DisplayMode.CONFLICTING));
        skyme$filter();
    }

    @Unique
    private void skyme$filter() {
        // Returns early while the list field is still null, so the responder and buttons can fire
        // without a list to filter.
        if (this.keyBindsList == null) {
            return;
        }
        // Reads the box's current text. When the box was never built, it falls back to an empty
        // query.
        String query = skyme$search == null ? "" : skyme$search.getValue();
        KeybindSearchList list = (KeybindSearchList) this.keyBindsList;
        // When showsAll is true, the list restores every original entry and ignores the predicate
        // and comparator.
        list.skyme$filter(KeybindSearch.showsAll(query, skyme$mode, skyme$sort, skyme$boundTo), KeybindSearch.filter(query, skyme$mode, skyme$boundTo), skyme$sort.comparator());
    }

    @Unique
    private Component skyme$keyLabel() {
        if (skyme$listening) {
            return Component.literal("> ? <").withStyle(ChatFormatting.YELLOW);
        }
        if (skyme$boundTo != null) {
            return skyme$boundTo.getDisplayName().copy().withStyle(ChatFormatting.AQUA);
        }
        return Component.translatable("skyme.keybindSearch.byKey");
    }

    @Unique
    private void skyme$updateKeyButton() {
        if (skyme$keyButton != null) {
            skyme$keyButton.setMessage(skyme$keyLabel());
        }
    }

    @Unique
    private void skyme$searchBy(InputConstants.Key key) {
        skyme$listening = false;
        skyme$boundTo = key;
        skyme$updateKeyButton();
        skyme$filter();
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$searchByMouse(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        // Only acts while listening and while no mapping is selected for rebinding. Returning true
        // consumes the click so the screen's own handling does not see it.
        if (skyme$listening && this.selectedKey == null) {
            skyme$searchBy(InputConstants.Type.MOUSE.getOrCreate(event.button()));
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void skyme$searchKeys(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (skyme$search == null || !KeybindSearch.enabled()) {
            return;
        }
        // While listening, Escape stops listening without setting a key, and any other key becomes
        // the key filter.
        if (skyme$listening && this.selectedKey == null) {
            if (event.isEscape()) {
                skyme$listening = false;
                skyme$updateKeyButton();
            } else {
                skyme$searchBy(InputConstants.getKey(event));
            }
            cir.setReturnValue(true);
        } else if (this.selectedKey == null && !skyme$search.isFocused() && event.hasControlDown() && event.key() == GLFW.GLFW_KEY_F) {
            this.setFocused(skyme$search);
            cir.setReturnValue(true);
        } else if (this.selectedKey == null && skyme$search.isFocused() && event.isEscape()) {
            this.setFocused(null);
            cir.setReturnValue(true);
        }
    }
}
