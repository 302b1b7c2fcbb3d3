/*
 * Adds SkyBlock lines to item tooltips through Fabric's ItemTooltipCallback, editing the line list
 * in place. A listener in the default phase adds the player's XP level under XP costs, the "Earned
 * by" line on the wizard portal memento and the limbo playtime lines; a second listener, in a
 * phase ordered after the default one, inserts a pet XP progress block placed relative to an
 * existing "MAX LEVEL" or "Progress to Level" line. Both listeners return early off the client
 * thread, and each feature runs through HanniMisc.safe under its own label. Every feature first
 * checks SkyBlock and its config flag.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Hanni: item tooltip mutations. The player's own XP below XP level costs, the "Earned by" line on the Piece of Wizard Portal
 * memento, the limbo playtime tooltip, and a pet XP progress block on pets. The pet block is registered in a phase after the
 * default one so it runs after the other listeners.
 */
public final class HanniTooltips {
    /**
     * Phase id that addPhaseOrdering places after the default phase.
     */
    private static final Identifier LAST = SkyMe.id("hanni_misc_last");

    // tooltip lines carrying an XP level cost, group xp
    private static final List<Pattern> XP_LEVELS = List.of(
            Pattern.compile("(?<xp>\\d+) (Exp|XP) Levels"),
            Pattern.compile("Starting cost: (?<xp>\\d+) XP Levels")
    );
    private static final Pattern EARNED_BY = Pattern.compile("Earned by:.*");
    private static final String WIZARD_PORTAL = "WIZARD_PORTAL_MEMENTO";

    // total pet exp needed for level 100 (common and legendary) and level 200 (legendary)
    private static final int LEVEL_100_COMMON = 5624785;
    private static final int LEVEL_100_LEGENDARY = 25353230;
    private static final int LEVEL_200_LEGENDARY = 210255385;
    /**
     * Rarities whose progress line gets a gold "Level" prefix.
     */
    private static final List<String> BELOW_LEGENDARY = List.of("COMMON", "UNCOMMON", "RARE", "EPIC");
    // test override of the shift state
    static @Nullable Boolean shiftForTesting = null;

    private HanniTooltips() {
    }

    static void init() {
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            // Tooltip callbacks off the client's main thread are ignored.
            if (!Minecraft.getInstance().isSameThread()) return;
            HanniMisc.safe("xp in inventory", () -> xpInInventory(lines));
            HanniMisc.safe("wizard portal lore", () -> wizardPortal(stack, lines));
            HanniMisc.safe("limbo playtime tooltip", () -> LimboPlaytime.onTooltip(lines));
        });
        // Ordering is declared before the late listener is registered, so the pet block runs after
        // every default-phase listener.
        ItemTooltipCallback.EVENT.addPhaseOrdering(Event.DEFAULT_PHASE, LAST);
        ItemTooltipCallback.EVENT.register(LAST, (stack, context, flag, lines) -> {
            if (!Minecraft.getInstance().isSameThread()) return;
            HanniMisc.safe("pet exp tooltip", () -> petExp(stack, lines));
        });
    }

    static void xpInInventory(List<Component> lines) {
        if (!HanniMisc.onSkyblock() || !HanniMisc.config().xpInInventory) return;

        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // find the xp levels tooltip line
        int lineIndex = -1;
        int xpLevels = 0;
        // Stops at the first matching line; the break ends the pattern loop and lineIndex ends the
        // outer loop.
        for (int i = 0; i < lines.size() && lineIndex == -1; i++) {
            String line = lines.get(i).getString();

            for (Pattern regex : XP_LEVELS) {
                Matcher matcher = regex.matcher(line);
                if (matcher.matches()) {
                    xpLevels = Integer.parseInt(matcher.group("xp"));
                    lineIndex = i;
                    break;
                }
            }
        }
        if (lineIndex == -1) return; // no xp levels tooltip

        int playersXpLevels = client.player.experienceLevel;
        // Inserted right below the cost line; green when the player's level meets the cost, else
        // red, so a cost of 30 at level 25 gives "§7Your XP: §c25".
        lines.add(lineIndex + 1, Component.literal("§7Your XP: " + (playersXpLevels >= xpLevels ? "§a" : "§c") + playersXpLevels));
    }

    static void wizardPortal(ItemStack stack, List<Component> lines) {
        if (!HanniMisc.onSkyblock() || !HanniMisc.config().restorePieceOfWizardPortalLore) return;

        if (!WIZARD_PORTAL.equals(MiscItems.internalName(stack))) return;

        // the lore already has an "Earned by" line, don't duplicate it
        for (Component line : MiscItems.loreComponents(stack)) {
            // An existing line that matches in full suppresses the added one.
            if (EARNED_BY.matcher(line.getString()).matches()) return;
        }

        String landCraftedBy = MiscItems.customData(stack).getStringOr("recipient_name", "");
        // With no stored recipient name, no line is added.
        if (landCraftedBy.isEmpty()) return;

        // Inserted at index 5, or appended when the tooltip has fewer lines.
        lines.add(Math.min(5, lines.size()), Component.literal("§7Earned by: " + landCraftedBy));
    }

    static void petExp(ItemStack stack, List<Component> lines) {
        HanniMiscConfig.PetExpTooltip config = HanniMisc.config().petExpTooltip;
        if (!HanniMisc.onSkyblock() || !config.enabled) return;

        boolean hasShiftDown = shiftForTesting != null ? shiftForTesting : Minecraft.getInstance().hasShiftDown();
        if (!hasShiftDown && !config.showAlways) return;

        JsonObject petInfo = petInfo(stack);
        if (petInfo == null || !petInfo.has("exp")) return;

        // Rounds to one decimal: 1234.56 becomes 12345.6, rounds to 12346, then 1234.6.
        double petExp = Math.round(petInfo.get("exp").getAsDouble() * 10) / 10.;

        String petName = MiscText.formatted(stack.getHoverName(), true, true);

        Integer targetIndex = findIndex(lines);
        if (targetIndex == null) return;
        // Clamped because the anchor offset of 2 or 3 can pass the end; 10 lines with "Progress to
        // Level" at index 8 gives 11, clamped to 10.
        targetIndex = Math.min(targetIndex, lines.size());

        boolean is200Pet = false;
        // Counts as a level-200 pet when its type is in the repo's level-200 set and either the
        // dragon-egg option is off or the exp already reaches the level-100 legendary total.
        if (HanniNeuData.isLevel200Pet(petInfo.has("type") ? petInfo.get("type").getAsString() : "")
                && (!config.showDragonEgg || petExp >= LEVEL_100_LEGENDARY)) {
            is200Pet = true;
        }
        int maxLevel = is200Pet ? 200 : 100;

        // Bingo pets measure against the common level-100 total, other level-100 pets against the
        // legendary one.
        int maxPetExp = is200Pet ? LEVEL_200_LEGENDARY : petName.contains("Bingo") ? LEVEL_100_COMMON : LEVEL_100_LEGENDARY;
        double progress = petExp / maxPetExp;
        // A pet at or past the target gets no block.
        if (progress >= 1) return;

        String rarity = MiscItems.rarity(stack);
        String prefix = rarity != null && BELOW_LEGENDARY.contains(rarity) ? "§6" : "";

        String topLine = "§7Progress to " + prefix + "Level " + maxLevel + ": §e" + formatPercentage(progress);
        String bottomLine = progressBar(progress) + " §e" + MiscText.addSeparators(petExp) + "§6/§e" + MiscText.shortFormat(maxPetExp);
        // Two progress lines plus a blank spacer line, inserted as a block at the target index.
        lines.addAll(targetIndex,
                List.of(Component.literal(topLine), Component.literal(bottomLine), Component.literal(" "))
        );
    }

    private static @Nullable JsonObject petInfo(ItemStack stack) {
        String petInfo = MiscItems.customData(stack).getStringOr("petInfo", "");
        if (petInfo.isEmpty()) return null;

        try {
            // Malformed or non-object JSON throws and is caught, so the pet is treated as having
            // no info.
            return JsonParser.parseString(petInfo).getAsJsonObject();
        } catch (Exception exception) {
            return null;
        }
    }

    private static @Nullable Integer findIndex(List<Component> lines) {
        // A "MAX LEVEL" line takes precedence and anchors two lines below; otherwise "Progress to
        // Level" anchors three below.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).getString().contains("MAX LEVEL")) return i + 2;
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).getString().contains("Progress to Level")) return i + 3;
        return null;
    }

    static String formatPercentage(double fraction) {
        // Locale.ROOT keeps a dot as the decimal separator; 0.5 gives "50.00%".
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(fraction * 100) + "%";
    }

    // strikethrough bar of 25 segments: dark green up to the progress, white after it
    static String progressBar(double progress) {
        // The loop runs 0 through 24 inclusive, so the bar has 25 segments over 24 steps.
        final int length = 24;

        StringBuilder bar = new StringBuilder("§5§o§2");
        boolean addedGreen = false;
        for (int i = 0; i <= length; i++) {
            // White starts at the first i where i/24 reaches the progress: 0.5 switches at i = 12,
            // leaving 12 green and 13 white segments; progress 0 makes the whole bar white.
            if ((double) i / length >= progress && !addedGreen) {
                bar.append("§f");
                addedGreen = true;
            }
            bar.append("§l§m ");
        }
        // Resets formatting so the text after the bar is not bold or struck through.
        bar.append("§r");

        return bar.toString();
    }
}
