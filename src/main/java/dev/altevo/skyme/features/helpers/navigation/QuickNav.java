/*
 * Builds quick-navigation buttons for container screens from the saved config. Each enabled entry
 * becomes a button with an icon parsed from its item text, a visibility flag from its title regex,
 * and a plain or confirmation type. A fixed pair of side buttons links the attribute menu and
 * hunting box screens.
 */
package dev.altevo.skyme.features.helpers.navigation;

import com.mojang.brigadier.StringReader;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class QuickNav {
    /**
     * Whole-title match with an optional page prefix: "Attribute Menu" and "(2/3) Attribute Menu"
     * match, "My Attribute Menu" does not. HUNTING_BOX follows the same rule.
     */
    private static final Pattern ATTRIBUTE_MENU = Pattern.compile("^(?:\\(\\d+/\\d+\\) )?Attribute Menu$");
    private static final Pattern HUNTING_BOX = Pattern.compile("^(?:\\(\\d+/\\d+\\) )?Hunting Box$");
    /**
     * Index given to side buttons; it lies outside 0 to 13, the range configured buttons use.
     */
    private static final int BUTTON_SIDE = 99;
    private static HolderLookup.Provider vanillaLookup;

    private QuickNav() {
    }

    public static boolean shouldShow() {
        LocalPlayer player = Minecraft.getInstance().player;
        return SkyblockState.skyblockFeaturesActive()
                && NavigationFeatures.config().quickNav.enableQuickNav
                && player != null
                && !player.isCreative();
    }

    /**
     * Buttons keep their config position as index, so hidden entries leave gaps: if only entries 0
     * and 2 render, the buttons get indices 0 and 2. Entries past the fourteenth are ignored.
     */
    public static List<QuickNavButton> init(AbstractContainerScreen<?> screen, String title) {
        List<QuickNavButton> buttons = new ArrayList<>();
        List<NavigationConfig.QuickNavItem> renderable = NavigationFeatures.config().quickNav.buttons;
        for (int i = 0; i < renderable.size() && i < 14; i++) {
            if (renderable.get(i).render) {
                buttons.add(parseButton(screen, renderable.get(i), title, i));
            }
        }
        return buttons;
    }

    private static QuickNavButton parseButton(AbstractContainerScreen<?> screen, NavigationConfig.QuickNavItem item, String title, int index) {
        ItemStack stack;
        // A missing id or missing components gives a barrier icon, while a parse failure in
        // fromComponentsString gives an empty stack. The count is clamped, so 0 becomes 1 and 150
        // becomes 99.
        if (item.item == null || item.components == null) {
            stack = new ItemStack(Items.BARRIER);
        } else {
            stack = fromComponentsString(item.item, Math.clamp(item.count, 1, 99), item.components);
        }

        boolean shouldRender = false;
        // String.matches needs the whole title to match, so uiTitle "Bank" does not match "Bank
        // Account". A malformed regex is logged and reported in chat with the 1-based button
        // number, and the button is still returned with shouldRender false.
        try {
            shouldRender = title.matches(item.uiTitle);
        } catch (PatternSyntaxException e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to parse Quick Nav Button with regex: {}", item.uiTitle, e);
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) {
                player.sendSystemMessage(SkyMe.prefix().append(Component.translatable("skyme.helpers.navigation.quickNav.invalidRegex", index + 1).withStyle(ChatFormatting.RED)));
            }
        }
        return button(screen, index, shouldRender, item.clickEvent, stack, item.tooltip, item.doubleClick);
    }

    private static QuickNavButton button(AbstractContainerScreen<?> screen, int index, boolean shouldRender, String clickEvent, ItemStack stack, String tooltip, boolean doubleClick) {
        // The global setting overrides the passed flag, so even side buttons, which pass false,
        // become confirmation buttons when alwaysDoubleClick is on.
        if (doubleClick || NavigationFeatures.config().quickNav.alwaysDoubleClick) {
            return new QuickNavConfirmationButton(screen, index, shouldRender, clickEvent, stack, tooltip);
        }
        return new QuickNavButton(screen, index, shouldRender, clickEvent, stack, tooltip);
    }

    public static List<QuickNavButton> sideButtons(AbstractContainerScreen<?> screen, String title) {
        List<QuickNavButton> buttons = new ArrayList<>();
        if (!NavigationFeatures.config().quickNav.attributeHuntingBoxButtons) {
            return buttons;
        }
        if (ATTRIBUTE_MENU.matcher(title).matches()) {
            buttons.add(button(screen, BUTTON_SIDE, false, "/hb", new ItemStack(Items.BARREL), "Hunting Box", false).onRightSide(0));
        } else if (HUNTING_BOX.matcher(title).matches()) {
            buttons.add(button(screen, BUTTON_SIDE, false, "/am", new ItemStack(Items.PRISMARINE_SHARD), "Attribute Menu", false).onRightSide(0));
        }
        return buttons;
    }

    /**
     * The component text is appended to the id with no separator and parsed as one item argument.
     * Any exception, from bad syntax or an unknown item, yields ItemStack.EMPTY.
     */
    public static ItemStack fromComponentsString(String item, int count, String components) {
        try {
            ItemParser parser = new ItemParser(registryLookup());
            ItemInput itemInput = parser.parse(new StringReader(item + components));
            ItemStack stack = new ItemStack(itemInput.item(), count);
            stack.applyComponents(itemInput.components());
            return stack;
        } catch (Exception ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Uses the current connection's registry access when there is one. Otherwise it builds the
     * vanilla lookup once and reuses it on later calls.
     */
    private static HolderLookup.Provider registryLookup() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getConnection() != null && minecraft.getConnection().registryAccess() != null) {
            return minecraft.getConnection().registryAccess();
        }
        if (vanillaLookup == null) {
            vanillaLookup = VanillaRegistries.createLookup();
        }
        return vanillaLookup;
    }
}
