package dev.altevo.skyme.features.misc.profileviewer.modern.accessories;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.features.misc.profileviewer.modern.storage.StorageKit;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The highest-rarity accessory per family in the bag, plus the abiphone (half its active contacts)
 * and the rift prism, with balloon hats and party hats counted once. The rest all falls out of this
 * one table: which rows to show, the total, and the per-item numbers quoted on cells.
 */
public final class MagicalPower {

    /**
     * One line of the build.
     *
     * @param family what the item is counted as — its family, or the id itself when it has none
     * @param mp     what it is actually worth, which can differ from its rarity's MP (doubled for Hegemony)
     */
    record Counted(String family, String id, ItemStack stack, SkyblockItemRarity rarity, int mp) {
    }

    public final int total;
    /** Whether the rift prism was consumed, which adds 11 to {@link #total}. */
    final boolean riftPrism;
    /** MP from abiphone contacts, included in {@link #total}. */
    final int abiphoneMp;
    /** Active abiphone contacts, 0 when unknown. */
    final int abiphoneContacts;
    /** Rarity to {@code [count, total MP]}, highest rarity first. */
    final Map<SkyblockItemRarity, int[]> byRarity;
    /** Lines in the order the screen lists them, MP descending then id. */
    final List<Counted> counted;
    /** MP per counted stack, keyed by identity. */
    final Map<ItemStack, Integer> perStack;

    /** Counted lines not yet recombobulated whose recombobulation would add MP. */
    final List<Counted> recombable;
    /** What recombing {@link #recombable} would add to {@link #total}. */
    final int recombMp;

    private MagicalPower(int total, boolean riftPrism, int abiphoneMp, int abiphoneContacts,
                         Map<SkyblockItemRarity, int[]> byRarity, List<Counted> counted,
                         Map<ItemStack, Integer> perStack, List<Counted> recombable, int recombMp) {
        this.total = total;
        this.riftPrism = riftPrism;
        this.abiphoneMp = abiphoneMp;
        this.abiphoneContacts = abiphoneContacts;
        this.byRarity = byRarity;
        this.counted = counted;
        this.perStack = perStack;
        this.recombable = recombable;
        this.recombMp = recombMp;
    }

    /**
     * Stacks with no item id are skipped. An id with no repo data is its own family.
     */
    public static MagicalPower compute(JsonObject profile, List<ItemStack> stacks) {
        Map<String, AccessoriesHelper.Accessory> data = AccessoriesHelper.ACCESSORY_DATA;

        JsonObject access = StorageKit.object(StorageKit.object(profile, "rift"), "access");
        JsonElement prism = access == null ? null : access.get("consumed_prism");
        // Anything present except an explicit boolean false counts as consumed.
        boolean riftPrism = prism != null && (!prism.isJsonPrimitive() || !prism.getAsJsonPrimitive().isBoolean() || prism.getAsBoolean());

        JsonObject abiphone = StorageKit.object(StorageKit.object(profile, "nether_island_player_data"), "abiphone");
        // -1 marks an unknown contact count, so no abiphone MP is added; it is reported as 0.
        int contacts = abiphone == null || abiphone.get("active_contacts") == null || !abiphone.get("active_contacts").isJsonArray() ? -1
                : abiphone.getAsJsonArray("active_contacts").size();

        int total = riftPrism ? 11 : 0;
        int abiphoneMp = 0;
        boolean hatTaken = false;
        boolean abiTaken = false;

        // Highest-rarity accessory per family
        Map<String, Counted> winners = new HashMap<>();
        for (ItemStack stack : stacks) {
            String id = ItemUtils.getItemId(stack);
            if (id.isEmpty()) continue;

            AccessoriesHelper.Accessory meta = data.get(id);
            String family = meta != null ? meta.family().orElse(meta.id()) : id;
            SkyblockItemRarity rarity = SkyblockItemRarity.of(stack);

            Counted best = winners.get(family);
            // Compared against the winner's counted MP, which is already doubled for Hegemony; on
            // a tie the stack seen first stays.
            if (best != null && best.mp >= rarity.getMP()) continue;

            int mp = rarity.getMP();
            // The case itself still counts with its rarity's MP below; the contact MP is separate.
            if (id.startsWith("ABICASE") && !abiTaken) {
                // The abiphone contact MP is added once, for the first case seen with a known
                // contact count. Half the active contacts, floored.
                if (contacts >= 0) {
                    // Example: 7 active contacts give 3 MP.
                    abiphoneMp = contacts / 2;
                    total += abiphoneMp;
                    abiTaken = true;
                }
            } else if (id.startsWith("BALLOON_HAT") || id.startsWith("PARTY_HAT")) {
                // Only the first hat counts.
                if (hatTaken) continue;
                hatTaken = true;
            } else if (id.equals("HEGEMONY_ARTIFACT")) {
                mp *= 2;
            }
            winners.put(family, new Counted(family, id, stack, rarity, mp));
        }
        // Without accessory data nothing is counted.
        if (data.isEmpty()) {
            return new MagicalPower(0, riftPrism, 0, Math.max(0, contacts), new EnumMap<>(SkyblockItemRarity.class), List.of(), Map.of(), List.of(), 0);
        }

        Map<SkyblockItemRarity, int[]> byRarity = new EnumMap<>(SkyblockItemRarity.class);
        // Keyed by identity, so two equal stacks still get separate entries.
        Map<ItemStack, Integer> perStack = new IdentityHashMap<>();
        List<Counted> counted = new ArrayList<>(winners.values());
        List<Counted> recombable = new ArrayList<>();
        int recombMp = 0;
        for (Counted line : counted) {
            total += line.mp;
            int[] stats = byRarity.computeIfAbsent(line.rarity, r -> new int[2]);
            stats[0]++;
            stats[1] += line.mp;
            perStack.put(line.stack, line.mp);

            AccessoriesHelper.Accessory meta = data.get(line.id);
            // Only accessories without rarity upgrades that the repo marks as recombobulatable.
            boolean recombed = ItemUtils.getCustomData(line.stack).getIntOr("rarity_upgrades", 0) > 0;
            if (!recombed && meta != null && meta.recombobulatable()) {
                SkyblockItemRarity before = line.rarity;
                // Goes through AccessoryCatalog.magicalPower, so Hegemony's gain is doubled like
                // its value.
                int gain = AccessoryCatalog.magicalPower(line.id, before.recombobulate()) - AccessoryCatalog.magicalPower(line.id, before);
                // magicalPower returns 0 for UNKNOWN, so without this check an unknown rarity
                // would look like a gain.
                if (gain > 0 && before != SkyblockItemRarity.UNKNOWN) {
                    recombable.add(line);
                    recombMp += gain;
                }
            }
        }
        // The winners come from a HashMap in no fixed order; sorting by MP then id gives the
        // screen a stable order.
        counted.sort((a, b) -> b.mp != a.mp ? Integer.compare(b.mp, a.mp) : a.id.compareTo(b.id));
        // Highest rarity first.
        Map<SkyblockItemRarity, int[]> ordered = new LinkedHashMap<>();
        SkyblockItemRarity[] rarities = SkyblockItemRarity.values();
        // Walking the constants backwards gives highest first only while the enum is declared
        // lowest rarity first.
        for (int i = rarities.length - 1; i >= 0; i--) {
            if (byRarity.containsKey(rarities[i])) ordered.put(rarities[i], byRarity.get(rarities[i]));
        }

        return new MagicalPower(total, riftPrism, abiphoneMp, Math.max(0, contacts),
                ordered, List.copyOf(counted), perStack, List.copyOf(recombable), recombMp);
    }

    /** The counted line for this family, or {@code null} when none is counted. */
    @Nullable Counted countedIn(String family) {
        // Families are unique among counted lines, so at most one matches.
        for (Counted line : counted) {
            if (line.family.equals(family)) return line;
        }
        return null;
    }
}
