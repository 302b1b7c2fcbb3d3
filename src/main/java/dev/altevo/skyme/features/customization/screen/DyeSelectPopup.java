/*
 * Builds a scrollable popup of dye buttons and writes the chosen dye into the customization config
 * for one armour piece. The static button factory opens the popup for the stack supplied at press
 * time, keyed by that stack's uuid from ArmorCustomization. The popup's callback either clears
 * both the colour map and the dye-id map for that key or fills them, then relabels the button
 * through label. The dye list is a sorted snapshot of the repo's static dyes followed by the
 * vanilla colours, and every colour shown on the dark background first passes through readable.
 */
package dev.altevo.skyme.features.customization.screen;

import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.features.customization.RepoDyeColors;
import dev.altevo.skyme.util.render.gui.AbstractPopupScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Picks a dye for the held piece: default, a SkyBlock dye, or a vanilla dye colour. */
public class DyeSelectPopup extends AbstractPopupScreen {
    /** A dye choice: its id (null for vanilla colours) and colour. */
    public record Dye(@Nullable String id, String name, int color) {
    }

    /**
     * Receives null for the "default" choice, which the button's callback turns into removing the
     * stored colour and id.
     */
    private final Consumer<@Nullable Dye> onPick;
    /**
     * Both layouts are set only in init, and extractBackground and repositionElements dereference
     * them, so those must not run before init.
     */
    private ScrollableLayout scrollableLayout;
    private LinearLayout footer;

    public DyeSelectPopup(Screen parent, Consumer<@Nullable Dye> onPick) {
        super(Component.translatable("skyme.customization.dye.pick"), parent);
        this.onPick = onPick;
    }

    /** The colour lightened until it reads on the dark popup background. */
    public static int readable(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Weighted luminance on 0–255 channels; 80 is the threshold below which a colour gets
        // lightened.
        double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        if (luminance >= 80) {
            // The alpha byte is dropped so this branch returns the same 24-bit form as the
            // lightened one.
            return color & 0xFFFFFF;
        }
        // Each channel is moved towards 255 by t, which grows as the colour gets darker. For
        // black, L = 0, t = 80/255 + 0.2 ≈ 0.514, and each channel becomes round(255 · 0.514) =
        // 131, giving 0x838383.
        double t = (80 - luminance) / 255.0 + 0.2;
        r = (int) Math.round(r + (255 - r) * t);
        g = (int) Math.round(g + (255 - g) * t);
        b = (int) Math.round(b + (255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Builds a new list on each call: repo dyes first, named and identified by their key, then
     * vanilla colours with a null id, each group sorted by key. Each map is streamed while holding
     * its own monitor, so a writer that synchronizes on the same map cannot change it
     * mid-iteration.
     */
    static List<Dye> dyes() {
        List<Dye> dyes = new ArrayList<>();
        synchronized (RepoDyeColors.STATIC_DYES) {
            RepoDyeColors.STATIC_DYES.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> dyes.add(new Dye(entry.getKey(), entry.getKey(), entry.getValue())));
        }
        synchronized (RepoDyeColors.VANILLA_DYES) {
            RepoDyeColors.VANILLA_DYES.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> dyes.add(new Dye(null, entry.getKey(), entry.getValue())));
        }
        return dyes;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // The popup panel is drawn over the scroll area's current bounds, which repositionElements
        // sets.
        super.extractBackground(graphics, mouseX, mouseY, a);
        CustomizeStyle.popupBackground(graphics, scrollableLayout.getX(), scrollableLayout.getY(),
                scrollableLayout.getWidth(), scrollableLayout.getHeight());
    }

    @Override
    protected void init() {
        // A centred column of 150-wide buttons: "default" comes first and passes null, then every
        // dye, labelled in its readable colour, passes its own Dye.
        LinearLayout rows = LinearLayout.vertical().spacing(2);
        rows.defaultCellSetting().alignHorizontallyCenter();
        rows.addChild(Button.builder(Component.translatable("skyme.customization.dye.default"), button -> pick(null)).width(150).build());
        for (Dye dye : dyes()) {
            rows.addChild(Button.builder(Component.literal(dye.name()).withColor(readable(dye.color())), button -> pick(dye)).width(150).build());
        }
        // Registering the widgets with the screen lets them receive input and drawing. The
        // footer's cancel button closes without ever calling onPick.
        scrollableLayout = new ScrollableLayout(minecraft, rows, 0);
        scrollableLayout.visitWidgets(this::addRenderableWidget);
        footer = LinearLayout.horizontal();
        footer.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).width(75).build());
        footer.visitWidgets(this::addRenderableWidget);
        // Layout runs last, once both layouts hold all their children.
        super.init();
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        // The scroll area is capped at 270 pixels or 62% of the screen height, whichever is
        // smaller. For example, a height of 360 gives min(270, 223) = 223. It is arranged before
        // centring because centring reads its final width and height.
        scrollableLayout.setMaxHeight(Math.min(270, (int) (height * 0.62)));
        scrollableLayout.arrangeElements();
        scrollableLayout.setPosition((width - scrollableLayout.getWidth()) / 2, (height - scrollableLayout.getHeight()) / 2);
        footer.arrangeElements();
        // The footer is centred horizontally and placed 20 pixels below the bottom of the scroll
        // area.
        footer.setPosition((width - footer.getWidth()) / 2, scrollableLayout.getY() + scrollableLayout.getHeight() + 20);
    }

    /**
     * The choice reaches the caller before the popup closes.
     */
    private void pick(@Nullable Dye dye) {
        onPick.accept(dye);
        onClose();
    }

    /**
     * Shows "default" when no colour is stored for the stack's uuid. Otherwise it shows the stored
     * dye id, or, when only a vanilla colour was picked, the colour as six hex digits, so 0x3F76E4
     * becomes "#3F76E4". The text is tinted through readable.
     */
    static Component label(ItemStack stack) {
        String id = ArmorCustomization.uuid(stack);
        Integer color = CustomizeScreen.config().customDyeColors.get(id);
        String dyeId = CustomizeScreen.config().customDyeIds.get(id);
        return Component.translatable("skyme.customization.dye.button", color == null
                ? Component.translatable("skyme.customization.dye.default")
                : Component.literal(dyeId != null ? dyeId : String.format("#%06X", color & 0xFFFFFF)).withColor(readable(color)));
    }

    /** The dye button: opens the popup and stores the pick for the live stack. */
    static Button button(Screen parent, Supplier<ItemStack> live, int width) {
        return Button.builder(Component.empty(), pressed -> {
            // The stack is read at press time, so the pick applies to whichever piece is live
            // then. A stack whose uuid is empty does nothing.
            ItemStack stack = live.get();
            String id = ArmorCustomization.uuid(stack);
            if (id.isEmpty()) {
                return;
            }
            Minecraft.getInstance().gui.setScreen(new DyeSelectPopup(parent, dye -> {
                // Null removes both entries. A dye stores its colour without alpha, and its id
                // only for repo dyes, so a vanilla pick clears any earlier repo id and label falls
                // back to hex.
                if (dye == null) {
                    CustomizeScreen.config().customDyeColors.remove(id);
                    CustomizeScreen.config().customDyeIds.remove(id);
                } else {
                    CustomizeScreen.config().customDyeColors.put(id, dye.color() & 0xFFFFFF);
                    if (dye.id() != null) {
                        CustomizeScreen.config().customDyeIds.put(id, dye.id());
                    } else {
                        CustomizeScreen.config().customDyeIds.remove(id);
                    }
                }
                // Refreshes the button text from the config for the same stack that was captured
                // at press time.
                pressed.setMessage(label(stack));
            }));
        }).width(width).tooltip(Tooltip.create(Component.translatable("skyme.customization.dye.@Tooltip"))).build();
    }
}
