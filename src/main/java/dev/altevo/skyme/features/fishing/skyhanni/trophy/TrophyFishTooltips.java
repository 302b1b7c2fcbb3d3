/*
 * Adds two client tooltip lines for trophy fish, using the data and parsed counts kept by
 * TrophyFishData. The fillet line derives fish and rarity from the item's internal id, looks up
 * the fillet value, scales it by the stack size while left shift is held, and prices it at the
 * bazaar instant-buy price of magmafish. The total line appears only in the Odger menu on
 * discovered fish: it sums the counts recorded when that menu opened and inserts them after the
 * first Bronze line. init registers the data hooks, the bazaar demand and the tooltip callback.
 */
package dev.altevo.skyme.features.fishing.skyhanni.trophy;

import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.skyhanni.trophy.TrophyFishData.TrophyRarity;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Trophy fish tooltip hooks (see {@link TrophyFishData}): the magmafish-fillet worth under a
 * trophy fish (shift: whole stack) and the total caught line under the bronze rank of the
 * Odger inventory — gated by the {@code shFishingCrimson.filletTooltip} /
 * {@code totalFishCaught} configs and SB-active.
 *
 * <p>The magma price comes from the {@code PriceService} bazaar demand; when it is absent the
 * price shown is zero.
 */
public final class TrophyFishTooltips {

    private TrophyFishTooltips() {}

    private static ShFishingCrimsonConfig config() {
        return SkyMeConfigManager.get().shFishingCrimson;
    }

    private static final String MAGMA_FISH = "MAGMA_FISH";

    static final Pattern DISCOVERED = Pattern.compile("Discovered");
    /**
     * Anchored to the line start so only a rank line that begins with Bronze is found, not other
     * lines that mention it.
     */
    static final Pattern BRONZE = Pattern.compile("^Bronze.*");

    public static void init() {
        TrophyFishData.init();
        // bazaar prices are only needed while the fillet tooltip is enabled
        PriceService.addDemand(PriceService.Source.BAZAAR,
            () -> SkyblockState.skyblockFeaturesActive() && config().filletTooltip);
        // Errors from either hook are logged and swallowed here, so they are not thrown out of the
        // tooltip event.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            if (!SkyblockState.skyblockFeaturesActive()) return;
            try {
                onTooltip(stack, lines, MiscInventory.openInventoryName(), InputConstants.isKeyDown(
                        Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT));
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Trophy fish tooltip failed", e);
            }
        });
    }

    /** Full hook minus the shift key probe, usable from tests. */
    public static void onTooltip(ItemStack stack, List<Component> lines, String inventoryName, boolean shiftDown) {
        fillet(stack, lines, inventoryName, shiftDown);
        totalCaught(stack, lines, inventoryName);
    }

    private static void fillet(ItemStack stack, List<Component> lines, String inventoryName, boolean shiftDown) {
        if (!config().filletTooltip) return;
        // Items shown inside a sack menu get no fillet line.
        if (inventoryName.contains("Sack")) return;
        String fishId = MiscItems.internalName(stack);
        if (fishId == null) return;

        // The rarity is whatever follows the last underscore, for example an id
        // STEAMING_HOT_FLOUNDER_GOLD gives fish name steaminghotflounder and rarity name GOLD; an
        // id with no underscore uses the whole id for both.
        int separator = fishId.lastIndexOf('_');
        String fishName = (separator >= 0 ? fishId.substring(0, separator) : fishId)
            .replace("_", "").toLowerCase(Locale.ROOT);
        String rarityName = separator >= 0 ? fishId.substring(separator + 1) : fishId;

        // the constant must already know the fish
        if (!TrophyFishData.isKnown(fishName)) return;
        TrophyRarity rarity = TrophyRarity.getByName(rarityName);
        if (rarity == null) return;

        // Without shift one fish is valued; with shift the whole stack, so a fillet value of 5 on
        // a stack of 3 gives 15 magmafish.
        int amount = shiftDown ? stack.getCount() : 1;
        int filletCount = TrophyFishData.filletValue(fishName, rarity) * amount;
        OptionalDouble pet = PriceService.instantBuyPrice(MAGMA_FISH);
        double price = pet.isPresent() ? pet.getAsDouble() : 0.0;
        lines.add(Component.literal("§7Fillet: §8" + MiscText.addSeparators(filletCount)
            + " Magmafish §7(§6" + MiscText.shortFormat(filletCount * price) + "§7)"));
    }

    private static void totalCaught(ItemStack stack, List<Component> lines, String inventoryName) {
        // matches() needs the whole open inventory name to be exactly Trophy Fish.
        if (!TrophyFishData.ODGER_INVENTORY.matcher(inventoryName).matches()) return;
        if (!config().totalFishCaught) return;
        boolean discovered = false;
        for (Component line : lines) {
            if (DISCOVERED.matcher(line.getString()).find()) {
                discovered = true;
                break;
            }
        }
        if (!discovered) return;

        // The key is normalized by the same internalName the Odger parser used when it stored the
        // counts, so both sides build the same key from one display name.
        Map<TrophyRarity, Integer> fish = TrophyFishData.counts(TrophyFishData.internalName(MiscItems.cleanName(stack)));
        if (fish == null) return;

        TrophyRarity maxRarity = null;
        int total = 0;
        // Every rarity's count adds to the total, but only rarities with a positive count can set
        // the colour; with counts BRONZE 10, SILVER 2, GOLD 0 the total is 12, shown in the silver
        // colour.
        for (Map.Entry<TrophyRarity, Integer> entry : fish.entrySet()) {
            total += entry.getValue();
            if (entry.getValue() > 0 && (maxRarity == null || entry.getKey().compareTo(maxRarity) > 0)) {
                maxRarity = entry.getKey();
            }
        }
        // An empty or all-zero map falls back to the bronze colour.
        if (maxRarity == null) maxRarity = TrophyRarity.BRONZE;

        // enum compareTo follows declaration order BRONZE < SILVER < GOLD < DIAMOND

        int bronzeIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (BRONZE.matcher(lines.get(i).getString()).find()) {
                bronzeIndex = i;
                break;
            }
        }
        // Index 0 is excluded as well as -1, so a Bronze match on the first line adds nothing;
        // otherwise a blank line and the total go directly below the rank.
        if (bronzeIndex > 0) {
            lines.add(bronzeIndex + 1, Component.empty());
            lines.add(bronzeIndex + 2, Component.literal(
                "§7Total: " + maxRarity.formatCode + MiscText.addSeparators(total)));
        }
    }
}
