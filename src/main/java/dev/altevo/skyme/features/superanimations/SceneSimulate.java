/*
 * Builds sample chat lines for four scene types and then plays the matching sample scene, so each
 * preview pairs a drop message with its animation. run maps a string key to diana, fishfest,
 * titanoboa or tiki along with their flags. Each of these gets a sample object from SceneSamples
 * and assembles its lines from rareDrop, dye or fixed caught text. It hands the lines to
 * Simulate.show and only then calls SuperAnimations.play with the sample and true.
 */
package dev.altevo.skyme.features.superanimations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Chat previews + direct play for the sample scenes; unknown keys preview the ledger. */
public final class SceneSimulate {

    private SceneSimulate() {}

    /**
     * Keys are matched exactly. Any other string skips chat entirely and plays whatever
     * DropLedger.open() returns, also with true.
     */
    static void run(String key) {
        switch (key) {
            case "diana" -> diana("chimera");
            case "diana_wool" -> diana("wool");
            case "diana_dye" -> diana("dye");
            case "diana_bust" -> diana("bust");
            case "fishfest" -> fishfest(false, true);
            case "fishfest_mega" -> fishfest(true, true);
            case "fishfest_bust" -> fishfest(false, false);
            case "titanoboa" -> titanoboa(false, true);
            case "titanoboa_dye" -> titanoboa(true, true);
            case "titanoboa_bust" -> titanoboa(false, false);
            case "tiki" -> tiki(true);
            case "tiki_bust" -> tiki(false);
            default -> SuperAnimations.play(DropLedger.open(), true);
        }
    }

    /**
     * The mask keeps the low 24 bits of rarityColor and drops its top byte before withColor, so
     * 0xFFAA00AA becomes 0xAA00AA. The title is always styled gold, and false is always passed as
     * the last flag.
     */
    private static MutableComponent rareDrop(String title, DropItem drop) {
        return Simulate.dropLine(title, ChatFormatting.GOLD,
                Component.literal(drop.name()).withColor(drop.rarityColor() & 0xFFFFFF), false);
    }

    /** Dye-drop line: purple WOW, MVP rank prefix, the player's name, the drop and a sample number. */
    private static MutableComponent dye(DropItem drop, String article) {
        // Uses the signed-in user's name, so the line reads as if this player found the drop; the
        // rank prefix and the number #1,234 are fixed text.
        String me = Minecraft.getInstance().getUser().getName();
        return Component.empty()
                .append(Component.literal("WOW!").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal(" "))
                .append(Component.literal("[MVP").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("+").withStyle(ChatFormatting.RED))
                .append(Component.literal("] " + me).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" found " + article + " ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(drop.name()).withColor(drop.rarityColor() & 0xFFFFFF))
                .append(Component.literal(" #1,234").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("!").withStyle(ChatFormatting.WHITE));
    }

    private static net.minecraft.network.chat.Component caught(String text, ChatFormatting color) {
        return Component.literal(text).withStyle(color);
    }

    /**
     * Only "bust" and "dye" get their own lines. "chimera", "wool" and any other variant fall to
     * the default case and show a rare-drop line for block.drop(). The bust line names a fixed
     * item and colour rather than the block's drop.
     */
    static void diana(String variant) {
        ChoppingBlock block = SceneSamples.diana(variant);
        List<Component> lines = new ArrayList<>();
        switch (variant) {
            case "bust" -> lines.add(Component.empty()
                    .append(Component.literal("RARE DROP!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                    .append(Component.literal(" You dug out a ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("Griffin Feather").withColor(0x5555FF))
                    .append(Component.literal("!").withStyle(ChatFormatting.WHITE)));
            case "dye" -> lines.add(dye(block.drop(), "a"));
            default -> lines.add(rareDrop("RARE DROP!", block.drop()));
        }
        // The lines are shown before the scene is started, so the chat call always comes ahead of
        // play.
        Simulate.show(lines);
        SuperAnimations.play(block, true);
    }

    static void fishfest(boolean mega, boolean drop) {
        SharkFin fin = SceneSamples.fishfest(mega, drop);
        List<Component> lines = new ArrayList<>();
        lines.add(caught("Hide no longer, a Great White Shark has tracked your scent and thirsts for your blood!",
                ChatFormatting.DARK_AQUA));
        // Only a mega catch with a drop adds the pet line; fishfest(false, true) shows just the
        // caught message, the same as the bust key.
        if (drop && mega) {
            lines.add(Simulate.dropLine("PET DROP!", ChatFormatting.GOLD,
                    Component.literal("Megalodon").withColor(0xFFAA00), false));
        }
        Simulate.show(lines);
        SuperAnimations.play(fin, true);
    }

    static void titanoboa(boolean dye, boolean drop) {
        Sharpshooter hunt = SceneSamples.titanoboa(dye, drop);
        List<Component> lines = new ArrayList<>();
        lines.add(caught("A massive Titanoboa surfaces. Its body stretches as far as the eye can see.",
                ChatFormatting.DARK_GREEN));
        if (drop) {
            // dye selects the dye line with the article "an", and otherwise the ordinary rare-drop
            // line is used; when drop is false, neither line is added.
            lines.add(dye ? dye(hunt.drop(), "an") : rareDrop("RARE DROP!", hunt.drop()));
        }
        Simulate.show(lines);
        SuperAnimations.play(hunt, true);
    }

    static void tiki(boolean drop) {
        TikiTotem tiki = SceneSamples.tiki(drop);
        List<Component> lines = new ArrayList<>();
        lines.add(caught("The water bubbles and froths. A massive form emerges- you have disturbed the Wiki Tiki! "
                + "You shall pay the price.", ChatFormatting.LIGHT_PURPLE));
        if (drop) {
            lines.add(rareDrop("RARE DROP!", tiki.drop()));
        }
        Simulate.show(lines);
        SuperAnimations.play(tiki, true);
    }
}
