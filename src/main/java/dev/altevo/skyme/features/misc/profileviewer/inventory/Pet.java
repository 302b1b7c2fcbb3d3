/*
 * Builds a pet's display once, in the constructor, from parsed PetInfo. level(info) walks the
 * repo's pet leveling cost table from the rarity's start offset, after applying any per-type
 * override. The icon is then copied from the repo item keyed "type;tierOrdinal", with "{LVL}"
 * replaced by the level. When the repo lacks that item, the icon is a bone named from the type.
 * Every field is final, so a pet built before the repo knew it stays unresolved; isResolved tells
 * callers that a rebuild could draw it better.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEUConstants;
import io.github.moulberry.repo.constants.PetLevelingBehaviourOverride;
import io.github.moulberry.repo.constants.PetLevelingData;
import io.github.moulberry.repo.data.Rarity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A pet from the profile's pets data: its level worked out from its XP over the repo's pet leveling
 * table, and an icon from the repo item "TYPE;rarity" named "[Lvl N] Name".
 */
public class Pet {
    private final PetInfo info;
    private final int level;
    private final ItemStack icon;
    /** Whether the repo knew this pet when it was built; a later build can do better otherwise. */
    private final boolean resolved;

    public Pet(PetInfo info) {
        this.info = info;
        this.level = level(info);
        // The key uses the rarity's ordinal: a TIGER whose tier has ordinal 4 looks up "TIGER;4".
        ItemStack repo = NeuItemStacks.getItemStack(info.type() + ";" + info.tier().ordinal());
        this.resolved = repo != null && !repo.isEmpty();
        // The repo stack is copied so that the rename below touches only this pet's stack, not the
        // one the repo returned.
        ItemStack stack = resolved ? repo.copy() : new ItemStack(Items.BONE);
        // Every "{LVL}" in the repo name is filled in. The fallback for type "BLACK_CAT" at level
        // 37 is "[Lvl 37] Black Cat".
        String name = resolved ? repo.getHoverName().getString().replace("{LVL}", String.valueOf(level))
                : "[Lvl " + level + "] " + pretty(info.type());
        // Both name sources are coloured with the tier's colour.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withColor(info.tier().color));
        this.icon = stack;
    }

    public ItemStack getIcon() {
        return icon;
    }

    public int getLevel() {
        return level;
    }

    public SkyblockItemRarity getRarity() {
        return info.tier();
    }

    /** The rarity's rank, COMMON being 0. */
    public int getTier() {
        return info.tier().ordinal();
    }

    public boolean isResolved() {
        return resolved;
    }

    public String textForTesting() {
        return "[Lvl " + level + "] " + info.type() + " " + info.tier().name()
                + info.item().map(item -> " holding " + item).orElse("");
    }

    private static int level(PetInfo info) {
        NEUConstants constants = NeuRepoManager.getConstants();
        PetLevelingData data = constants != null ? constants.getPetLevelingData() : null;
        // Without the constants, the cost list or the start offsets, every pet shows as level 1.
        if (data == null || data.getPetExpCostForLevel() == null || data.getPetLevelStartOffset() == null) return 1;
        Rarity rarity;
        try {
            // Maps the mod's rarity to the repo library's rarity by enum name; a tier with no
            // counterpart there also gives level 1.
            rarity = Rarity.valueOf(info.tier().name());
        } catch (IllegalArgumentException e) {
            return 1;
        }
        Integer offset = data.getPetLevelStartOffset().get(rarity);
        // Copied because APPEND adds to the list, which would otherwise alter the repo's own
        // table.
        List<Integer> costs = new ArrayList<>(data.getPetExpCostForLevel());
        int maxLevel = 100;
        PetLevelingBehaviourOverride override = data.getPetLevelingBehaviourOverrides() != null
                ? data.getPetLevelingBehaviourOverrides().get(info.type()) : null;
        if (override != null) {
            if (override.getMaxLevel() != null) maxLevel = override.getMaxLevel();
            if (override.getPetExpCostModifierType() != null && override.getPetExpCostModifier() != null) {
                switch (override.getPetExpCostModifierType()) {
                    // APPEND extends the shared table past its end; REPLACE swaps in the pet's own
                    // table entirely.
                    case APPEND -> costs.addAll(override.getPetExpCostModifier());
                    case REPLACE -> costs = new ArrayList<>(override.getPetExpCostModifier());
                }
            }
            // A per-type offset for this rarity wins over the general one.
            if (override.getPetLevelStartOffset() != null && override.getPetLevelStartOffset().containsKey(rarity)) {
                offset = override.getPetLevelStartOffset().get(rarity);
            }
        }
        // No offset for this rarity in either place means level 1.
        if (offset == null) return 1;
        // Each level's cost is paid in full before it counts.
        long remaining = (long) info.exp();
        int level = 1;
        // Starts at the rarity's offset, so higher tiers skip the cheap early costs, and stops at
        // maxLevel or the table's end. With offset 0, costs 100, 110, 120 and 250 XP: paying 100
        // gives level 2 with 150 left, paying 110 gives level 3 with 40 left, and 40 < 120 stops
        // the loop at level 3.
        for (int i = offset; i < costs.size() && level < maxLevel; i++) {
            if (remaining < costs.get(i)) break;
            remaining -= costs.get(i);
            level++;
        }
        return level;
    }

    private static String pretty(String type) {
        StringBuilder out = new StringBuilder();
        // Splits on runs of underscores; empty pieces from leading underscores are skipped.
        for (String word : type.toLowerCase(Locale.ROOT).split("_+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
