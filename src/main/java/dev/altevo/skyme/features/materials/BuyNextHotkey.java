package dev.altevo.skyme.features.materials;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The "buy next" hotkey: buys the next material of the pinned list. Unbound by default.
 * <p>Outside screens it fires from the key mapping; over screens key and mouse events are matched through
 * {@link #matches} and {@link #matchesMouse}. The main mouse buttons (0–2) are left to the game.</p>
 */
public final class BuyNextHotkey
{
    /**
     * Key code -1 leaves the mapping unbound until the player sets it.
     */
    private static final KeyMapping KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.skyme.materials.buyNext", InputConstants.Type.KEYSYM, -1,
            SkyMe.KEYBINDING_CATEGORY));

    private BuyNextHotkey()
    {
    }

    static void init()
    {
        ClientTickEvents.END_CLIENT_TICK.register(client ->
        {
            // Every queued click is drained. Clicks made while a screen is open, or on a main
            // mouse button, are consumed and dropped, not kept for later.
            while (KEY.consumeClick())
            {
                // Only without a screen, and never for a binding on a main mouse button.
                if (client.gui.screen() == null && !onMainMouseButton())
                {
                    press();
                }
            }
        });
    }

    /** Whether this key event is the hotkey. */
    static boolean matches(KeyEvent event)
    {
        return !KEY.isUnbound() && KEY.matches(event);
    }

    /** Whether this mouse press is the hotkey; the main buttons (0–2) never are. */
    static boolean matchesMouse(MouseButtonEvent event)
    {
        // Buttons 0 to 2 are excluded, so left, middle and right clicks over screens keep their
        // normal use.
        return !KEY.isUnbound() && event.button() > 2 && KEY.matchesMouse(event);
    }

    /** Whether the hotkey is bound to one of the main mouse buttons (0–2). */
    private static boolean onMainMouseButton()
    {
        InputConstants.Key key = KeyMappingHelper.getBoundKeyOf(KEY);
        // A keyboard binding is never treated as a main mouse button, even with a low key code.
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() <= 2;
    }

    /** Buy the next material of the pinned list, or say in the action bar why there is none. */
    public static void press()
    {
        if (!MaterialsFeatures.active() || !PinnedMaterials.enabled())
        {
            return;
        }
        PinnedMaterials.Pinned pinned = PinnedMaterials.pinned();
        if (pinned == null)
        {
            actionBar(Component.translatable("skyme.materials.buyNext.nothing").withStyle(ChatFormatting.YELLOW));
            return;
        }
        PinnedMaterials.wantListings();
        PinnedMaterials.Row row = PinnedMaterials.nextToBuy();
        if (row == null)
        {
            // A complete pinned list reports that everything is bought; otherwise no market offers
            // the next material.
            actionBar(Component.translatable(
                    pinned.complete() ? "skyme.materials.buyNext.allBought" : "skyme.materials.buyNext.noMarket",
                    pinned.name).withStyle(ChatFormatting.GREEN));
            return;
        }
        PinnedMaterials.typeBuy(row);
    }

    private static void actionBar(Component text)
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null)
        {
            minecraft.gui.hud.setOverlayMessage(text, false);
        }
    }

}
