/*
 * Posts a chat notice while the player is fishing if any carried item's cleaned name shows a
 * charged bottle. onTick stamps lastFishing whenever the player has a bobber out, and isFishing
 * stays true for a minute after that. onSecond then scans the non-equipment inventory, builds the
 * message and sends it only when it differs from the last one. Both hooks depend on HanniMisc
 * calling them.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Charge bottle notice: while fishing, a Thunder / Storm / Hurricane bottle that has finished
 * charging ("... in a Bottle") is pointed out once, so an empty bottle can take its place.
 */
public final class ChargeBottleNotification {
    private static final Pattern CHARGED = Pattern.compile("(?<kind>Thunder|Storm|Hurricane) in a Bottle");
    /** Fishing counts for this long after the last cast or hooked line. */
    private static final long FISHING_MILLIS = 60_000L;

    private static long lastFishing = 0;
    /**
     * The message built on the last scan, or null when there was none; sending only on a change
     * keeps the notice from repeating every second.
     */
    private static @Nullable String lastMessage = null;

    private ChargeBottleNotification() {}

    static void init() {
        // Driven by HanniMisc's tick and second.
    }

    /** Fishing detection: a bobber of the player's out in the world. */
    static void onTick() {
        var player = Minecraft.getInstance().player;
        if (player != null && player.fishing != null) lastFishing = System.currentTimeMillis();
    }

    static void onSecond() {
        if (!HanniMisc.config().chargeBottleNotification || !HanniMisc.onSkyblock() || !isFishing()) return;
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        List<String> names = new ArrayList<>();
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (!stack.isEmpty()) names.add(MiscItems.cleanName(stack));
        }
        String message = message(names);
        if (message != null && !message.equals(lastMessage)) HanniMisc.chat(message);
        // lastMessage becomes null when no bottle is found, so a bottle that charges again later
        // is announced again.
        lastMessage = message;
    }

    /** The notice for the item names carried, or null when no bottle is charged. */
    static @Nullable String message(List<String> hands) {
        for (String name : hands) {
            Matcher matcher = CHARGED.matcher(name);
            // find rather than matches lets the name carry extra words; the first matching item in
            // inventory order decides which kind is named.
            if (matcher.find()) {
                return "Your " + matcher.group("kind") + " Bottle is fully charged! Swap in an empty bottle to keep charging.";
            }
        }
        return null;
    }

    static boolean isFishing() {
        // lastFishing starts at 0, which makes the difference huge, so fishing stays false until a
        // cast is seen.
        return System.currentTimeMillis() - lastFishing < FISHING_MILLIS;
    }

    static void castForTesting() {
        lastFishing = System.currentTimeMillis();
    }
}
