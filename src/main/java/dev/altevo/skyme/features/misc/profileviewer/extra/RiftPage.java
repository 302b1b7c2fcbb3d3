/*
 * Builds the Rift tiles from one member object, reading motes, gallery trophies, burger stacks,
 * vampire slayer XP, enigma souls and found cats through PvJson. Missing data falls back to zeros
 * or empty arrays. Boxes are appended to the inherited list in constructor order, and the page
 * fixes its box rows at three.
 */
package dev.altevo.skyme.features.misc.profileviewer.extra;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Rift — motes, {@code player_stats.rift}, and the {@code rift} block, rendered as
 * at-a-glance item tiles. */
public class RiftPage extends InfoBoxPage {

    public RiftPage(JsonObject member) {
        // ── Motes ──
        long motes = PvJson.getLong(member, "currencies.motes_purse", 0);
        // Lifetime motes appear only in the hover lore; the tile face shows the current purse.
        long lifetime = PvJson.getLong(member, "player_stats.rift.lifetime_motes_earned", 0);
        boxes.add(Box.text(new ItemStack(Items.DYE.pink()), "\u00a7dMotes",
                ProfileViewerUtils.numLetterFormat(motes),
                List.of(title("Motes"),
                        line("\u00a77Motes: \u00a7d" + ProfileViewerUtils.INTEGER_NUMBERS.format(motes)),
                        line("\u00a77Lifetime Motes: \u00a7d" + ProfileViewerUtils.INTEGER_NUMBERS.format(lifetime)))));

        // ── Timecharms (secured trophy types) ──
        JsonArray trophies = PvJson.array(member, "rift.gallery.secured_trophies");
        List<Component> charmLore = new ArrayList<>();
        charmLore.add(title("Timecharms"));
        // Only object elements with a string "type" get a lore line; the face count uses the array
        // size directly.
        for (JsonElement trophy : trophies) {
            String type = trophy.isJsonObject() ? PvJson.getString(trophy.getAsJsonObject(), "type") : null;
            if (type != null) {
                charmLore.add(line("\u00a7a\u2714 \u00a77" + MiningPage.capitalize(type.toLowerCase(Locale.ENGLISH).replace('_', ' ')) + " Timecharm"));
            }
        }
        // The denominator 8 is fixed and is not derived from the data.
        boxes.add(Box.text(new ItemStack(Items.CLOCK), "\u00a7aTimecharms", trophies.size() + "/8", charmLore));

        // ── McGrubber's burger ──
        long grubber = PvJson.getLong(member, "rift.castle.grubber_stacks", 0);
        boxes.add(Box.text(new ItemStack(Items.COOKED_BEEF), "\u00a76Burger", grubber + "/5",
                List.of(title("McGrubber's Burger"), line("\u00a77Eaten: \u00a7e" + grubber + "\u00a77/5"))));

        // ── Vampire slayer ──
        long vampXp = PvJson.getLong(member, "slayer.slayer_bosses.vampire.xp", 0);
        LevelFinder.LevelInfo vamp = LevelFinder.getLevelInfo("Vampire", vampXp);
        // The bar counts as full only when the fill is exactly 1; the lore shows the level against
        // a fixed 5.
        boxes.add(Box.bar(new ItemStack(Items.REDSTONE), "\u00a74Vampire " + vamp.level, vamp.fill, vamp.fill == 1,
                List.of(title("Vampire Slayer"),
                        line("\u00a77Level: \u00a7e" + vamp.level + "\u00a77/5"),
                        line("\u00a77XP: \u00a76" + ProfileViewerUtils.INTEGER_NUMBERS.format(vampXp)))));

        // ── Enigma souls ──
        int enigma = PvJson.array(member, "rift.enigma.found_souls").size();
        // The found-souls count is the array's length; a missing array counts 0.
        boxes.add(Box.text(new ItemStack(Items.ENDER_EYE), "\u00a75Enigma Souls", enigma + "/52",
                List.of(title("Enigma Souls"), line("\u00a77Found: \u00a7e" + enigma + "\u00a77/52"))));

        // ── Montezuma soul pieces ──
        int montezuma = PvJson.array(member, "rift.dead_cats.found_cats").size();
        boxes.add(Box.text(new ItemStack(Items.BONE), "\u00a76Montezuma", montezuma + "/9 \u00a77pieces",
                List.of(title("Montezuma"),
                        line("\u00a77Found: \u00a7e" + montezuma + "\u00a77/9 Soul Pieces"),
                        line("\u00a77Rift Time: \u00a7a+" + (10 + (15 * montezuma)) + "s"),
                        line("\u00a77Mana Regen: \u00a7a+" + (2 * montezuma) + "% \u00a78(Epic)"))));
    }

    @Override
    protected int boxRows() {
        // Overrides the inherited row count with a fixed three rows of boxes for this page.
        return 3;
    }
}
