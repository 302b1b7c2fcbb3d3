package dev.altevo.skyme.features.shinventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.CommandLinks;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.jspecify.annotations.Nullable;

/**
 * Recognises Supercraft chat output and offers the matching get-from-sacks command when the
 * crafted item is one that sacks can hold. The sack item list comes from the repo's
 * {@code neu/sacks} constant.
 */
public final class SuperCraftFeatures {
    private SuperCraftFeatures() {
    }

    static final String SACKS_CONSTANT = "sacks";

    /**
     * Example: "§eYou Supercrafted §r§r§r§a" + item + "§r§8x1,234§r§e!". The item name stops at
     * the next "§", and the amount part, digits and commas, may be absent.
     */
    private static final Pattern CRAFTED = Pattern.compile(
        "§eYou Supercrafted §r§r§r§.(?<item>[^§]+)(?:§r§8x(?<amount>[\\d,]+))?§r§e!");

    /**
     * Empty until the first repo reload, so nothing is offered before then. It is always replaced
     * as a whole, never changed in place.
     */
    private static Set<String> sackListInternalNames = Set.of();

    /** The command text last offered to the player, for tests; null until one has been sent. */
    private static @Nullable String lastOfferedCommand = null;

    /** Reads every sack's {@code contents} array from the {@code neu/sacks} constant into the
     *  internal-name set the Supercraft detection checks against. Keeps the previous set when the
     *  constant or its {@code sacks} object is missing. */
    static void onRepoReload() {
        JsonObject sacksMeta = MiscRepo.getConstant("neu/sacks");
        if (sacksMeta == null) return;
        // If "sacks" is absent or not an object, the previous set is kept as well.
        if (!(sacksMeta.get("sacks") instanceof JsonObject sacks)) {
            return;
        }
        Set<String> names = new HashSet<>();
        for (Map.Entry<String, JsonElement> entry : sacks.entrySet()) {
            // Entries that are not objects, or whose contents isn't an array, are skipped.
            if (!(entry.getValue() instanceof JsonObject sack)) continue;
            if (!sack.get("contents").isJsonArray()) continue;

            for (JsonElement itemName : sack.getAsJsonArray("contents")) {
                names.add(itemName.getAsString());
            }
        }
        // Names listed in several sacks end up once in the set.
        sackListInternalNames = Set.copyOf(names);
    }

    static void onChat(String msg) {
        if (!ShInventory.config().superCraftGfs) {
            return;
        }
        Matcher m = CRAFTED.matcher(msg);
        if (!m.matches()) {
            return;
        }
        String internalName = ShInvUtil.internalNameFromItemName(m.group("item"));
        // Items whose name can't be resolved to an internal name get no offer.
        if (internalName == null) {
            return;
        }
        // No "x<amount>" suffix means a single craft.
        int amount = m.group("amount") != null ? MiscText.formatInt(m.group("amount")) : 1;
        if (!sackListInternalNames.contains(internalName)) {
            return;
        }
        // Send from the client thread.
        Minecraft.getInstance().execute(() -> sendGetFromSackLine(internalName, amount));
    }

    /** Shows a clickable chat line that runs the get-from-sacks command for the crafted item. */
    private static void sendGetFromSackLine(String internalName, int amount) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        // Without a player nothing is shown, and lastOfferedCommand keeps its old value.
        if (player == null) return;

        // Internal names use '-' where the command expects ':'
        String command = "/gfs " + internalName.replace('-', ':') + " " + amount;
        // Recorded before the message is sent, so tests see the exact command text.
        lastOfferedCommand = command;
        String text = "§e[SkyMe] §l" + "CLICK HERE" + "§r§e to grab §ax" + amount + " §9" + ShInvUtil.repoItemName(internalName) + "§e from sacks!";
        player.sendSystemMessage(Component.literal(text).withStyle(style -> style
            .withClickEvent(CommandLinks.click(command))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal("Click to get from sacks!")
                .withStyle(ChatFormatting.YELLOW)))));
    }

    /* Test-only accessors for the sack detection state. */

    public static boolean isSackItemForTesting(String internalName) {
        return sackListInternalNames.contains(internalName);
    }

    /** The command text last offered to the player (null until a Supercraft line was matched). */
    public static @Nullable String lastOfferedCommandForTesting() {
        return lastOfferedCommand;
    }

}
