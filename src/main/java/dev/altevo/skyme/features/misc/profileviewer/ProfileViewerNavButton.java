/*
 * Draws one page tab of the classic viewer and forwards clicks to the owning ProfileViewerScreen,
 * which decides what the click shows. The screen creates one button per page with a page index and
 * places it. The screen also flips the highlighted state through setToggled. Drawing combines
 * PvStyle's tab background with an item icon chosen by the page index.
 */
package dev.altevo.skyme.features.misc.profileviewer;

import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** One tab above the classic viewer window; a click shows its page. */
public class ProfileViewerNavButton extends AbstractButton {
    /** Icons in {@link ProfileViewerScreen#PAGE_NAMES} order. */
    private static final ItemStack[] ICONS = {
            new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.ROTTEN_FLESH), new ItemStack(Items.WITHER_SKELETON_SKULL),
            PvIcons.CHEST, PvIcons.PAINTING, new ItemStack(Items.IRON_PICKAXE), new ItemStack(Items.NETHERRACK),
            new ItemStack(Items.TROPICAL_FISH), PvIcons.MYCELIUM, new ItemStack(Items.WHEAT), new ItemStack(Items.BOOK)};

    private final ProfileViewerScreen screen;
    private final int index;
    /**
     * Drawn as the highlighted tab; only the screen changes it, through setToggled.
     */
    private boolean toggled;

    public ProfileViewerNavButton(ProfileViewerScreen screen, String name, int index, boolean toggled) {
        // Created far off-screen at (-1000, -1000), 26 by 32 pixels, so nothing shows until the
        // screen moves it into place.
        super(-1000, -1000, 26, 32, Component.literal(name));
        this.screen = screen;
        this.index = index;
        this.toggled = toggled;
        setTooltip(Tooltip.create(Component.literal(name)));
    }

    public int getIndex() {
        return index;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        screen.onNavButtonClick(this);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        PvStyle.navTab(graphics, getX(), getY(), width, height, toggled, isHoveredOrFocused());
        // An index past the icon table draws a barrier instead of failing.
        ItemStack icon = index < ICONS.length ? ICONS[index] : PvIcons.BARRIER;
        // Centres the 16-pixel icon: (26 - 16) / 2 = 5 pixels in from the left and 9 pixels down.
        graphics.item(icon, getX() + (width - 16) / 2, getY() + 9);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

}
