/*
 * Shows how far each worn Living Metal armour piece has progressed. Once a second, onSecondPassed
 * reads the four armour slots and turns each piece into a fraction through livingMetalProgress. It
 * then rebuilds the shared display list with drawDisplay, and the HUD registered in init only
 * reads that list. The list is emptied when the feature is off, there is no player, the player is
 * outside the Rift or no worn piece qualifies.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Living Metal suit: each worn piece's "Living Metal Progress" from its lore, in a HUD (compact once all are maxed). */
final class LivingMetalSuitProgress {
    static final Pattern PROGRESS = Pattern.compile("^Living Metal Progress: (?<percent>[\\d.]+)%.*$");
    static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    record Piece(ItemStack stack, @Nullable Double progress) {}

    private static List<CombatHud.Line> display = List.of();

    private LivingMetalSuitProgress() {
    }

    static RiftMountainConfig.LivingMetalSuitProgress config() {
        return RiftMountain.config().livingCave.livingMetalSuitProgress;
    }

    static void init() {
        new RiftMountainHud("rift_living_metal_suit", "skyme.rift.hud.livingMetalSuit", () -> display,
                () -> List.of(CombatHud.Line.of("§7Living Metal Suit Progress"), CombatHud.Line.of("§a45%")),
                () -> config().enabled, RiftApi::inRift, true, 10, 260);
    }

    /** The piece's progress (1.0 = maxed), null when it is not a Living Metal piece. */
    static @Nullable Double livingMetalProgress(ItemStack stack) {
        for (String line : MiscItems.cleanLore(stack)) {
            Matcher matcher = PROGRESS.matcher(MiscText.removeColor(line).strip());
            // A line such as "Living Metal Progress: 45%" gives 0.45, and the first matching lore
            // line wins.
            if (matcher.matches()) return Double.parseDouble(matcher.group("percent")) / 100.0;
        }
        String id = MiscItems.internalName(stack);
        // With no progress line, an internal name starting with LIVING_METAL counts as maxed
        // (1.0). Any other item gives null and is left out of the HUD.
        return id != null && id.startsWith("LIVING_METAL") ? 1.0 : null;
    }

    static void onSecondPassed() {
        var player = Minecraft.getInstance().player;
        if (!config().enabled || player == null || !RiftApi.inRift()) {
            display = List.of();
            return;
        }
        List<Piece> pieces = new ArrayList<>();
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            Double progress = livingMetalProgress(stack);
            if (progress != null) pieces.add(new Piece(stack, progress));
        }
        display = pieces.isEmpty() ? List.of() : drawDisplay(pieces, config().compactWhenMaxed);
    }

    static List<CombatHud.Line> drawDisplay(List<Piece> pieces, boolean compact) {
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§7Living Metal Suit Progress"));
        boolean allMaxed = true;
        double total = 0;
        for (Piece piece : pieces) {
            // A null progress counts as 0, so it keeps allMaxed false and lowers the average.
            double value = piece.progress() == null ? 0 : piece.progress();
            if (value < 1) allMaxed = false;
            total += value;
        }
        if (compact && allMaxed) {
            lines.add(CombatHud.Line.of("§aAll pieces maxed!"));
            return lines;
        }
        for (Piece piece : pieces) {
            String text = piece.progress() == null ? "§7?" : percent(piece.progress());
            lines.add(new CombatHud.Line(piece.stack().getHoverName().getString() + ": " + text, piece.stack(), List.of(), null));
        }
        // The total is the plain average over the listed pieces: 1.0 and 0.5 give 0.75, shown as
        // 75.0%. onSecondPassed only calls this method with at least one piece, so the division
        // has a non-zero count.
        lines.add(CombatHud.Line.of("§7Total: " + percent(total / pieces.size())));
        return lines;
    }

    static String percent(double value) {
        // Rounds to one decimal through tenths of a percent: 0.4567 becomes round(456.7) = 457,
        // then 45.7, printed yellow. A value of 1.0 or more prints green.
        return (value >= 1 ? "§a" : "§e") + Math.round(value * 1000) / 10.0 + "%";
    }

    static List<CombatHud.Line> displayForTesting() {
        return display;
    }
}
