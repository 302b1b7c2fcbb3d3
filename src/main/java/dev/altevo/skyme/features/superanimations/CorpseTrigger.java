package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.config.SuperAnimationsConfig;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.mining.skyhanni.CorpseLoot;
import dev.altevo.skyme.features.mining.skyhanni.ShCorpseType;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/// Plays the thaw when a mineshaft corpse is looted.
///
/// The loot arrives already parsed from `CorpseLoot`, so all that's left here is naming and
/// pricing the drops.
public final class CorpseTrigger {

    /// Corpse drops that have their own icon texture.
    private static final Map<String, String> ICONS = Map.of(
            "Glacite Powder", "drop_glacite_powder",
            "Mithril Plate", "drop_mithril_plate",
            "Flawless Peridot Gemstone", "drop_flawless_peridot",
            "Flawless Aquamarine Gemstone", "drop_flawless_aquamarine",
            "Flawless Onyx Gemstone", "drop_flawless_onyx",
            "Shattered Locket", "drop_shattered_locket",
            "Frostbitten Dye", "drop_frostbitten_dye",
            "Skeleton Key", "drop_skeleton_key");

    private CorpseTrigger() {
    }

    public static void init() {
        CorpseLoot.onLooted(CorpseTrigger::onLooted);
    }

    /// The named drop's own icon texture, or null when it has none.
    static @Nullable Identifier icon(String name) {
        String icon = ICONS.get(name);
        return icon == null ? null : SceneArt.tex("corpse", icon);
    }

    /// One reported drop as a card: a leading non-ASCII symbol and its space are dropped from the
    /// name, the repo name resolves the id with `Drops` as the fallback, and the rarity reads off
    /// the colored name.
    static SceneArt.SceneDrop drop(String name, int amount) {
        var plain = Drops.stripSymbols(MiscText.removeColor(name));
        // Only a non-ASCII first character followed by a space is removed, so "✦ Glacite Powder"
        // becomes "Glacite Powder". The length check leaves a name behind.
        if (plain.length() > 2 && plain.charAt(1) == ' ' && plain.charAt(0) > 127) {
            plain = plain.substring(2);
        }
        String id = CombatUtils.internalNameFromItemName(plain);
        // Falls back to `Drops` when the repo can't resolve the name.
        if (id == null) id = Drops.idOf(plain);
        // The color is read from the raw colored name, not from `plain`.
        return SceneArt.drop(id, plain, Drops.legacyColor(name, 0xFFFFFF), 0, amount, icon(plain));
    }

    static void onLooted(ShCorpseType type, List<CorpseLoot.Loot> loots, boolean won) {
        try {
            List<SceneArt.SceneDrop> drops = new ArrayList<>();
            for (CorpseLoot.Loot loot : loots) {
                drops.add(drop(loot.name(), loot.amount()));
            }
            // With no loot, nothing is recorded and nothing plays.
            if (drops.isEmpty()) {
                return;
            }
            // The prize is a drop priced at or over the configured minimum; without one it's a bust.
            SuperAnimationsConfig config = SuperAnimations.config();
            SceneArt.SceneDrop big = CorpseThaw.findPrize(drops, config.minDropValue.coins);
            // The ledger records the priciest drop.
            SceneArt.SceneDrop best = big;
            for (var drop : drops) {
                if (best == null || drop.price() > best.price()) {
                    best = drop;
                }
            }
            // Recorded before the enabled checks, so the ledger counts corpses even when the
            // animation is off.
            Ledger.record("corpse", big != null, best.name(), best.price());
            // Skip when disabled, or on a bust when only wins play.
            if (!config.enabled || !config.corpse.enabled || (big == null && config.corpse.playOn == SuperAnimationsConfig.PlayOn.WINS_ONLY)) {
                return;
            }
            // The hammer card: the repo's name and price for the corpse's key.
            @Nullable
            String hammerName = null;
            double hammerPrice = 0;
            // The hammer card appears only on a win for a corpse type that has a key.
            if (won && type.key != null) {
                hammerName = MiscText.removeColor(CombatUtils.repoItemName(type.key));
                // Bazaar instant-buy price, falling back to the drop price.
                hammerPrice = CombatUtils.price(type.key, CombatConfig.PriceSource.BAZAAR_INSTANT_BUY);
                // A price of zero or less counts as no bazaar price.
                if (hammerPrice <= 0) hammerPrice = Drops.price(type.key);
            }
            SuperAnimations.play(new CorpseThaw(type.type, Drops.legacyColor(type.displayName, 0xFFFFFF),
                    drops, big, hammerName, hammerPrice), false);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Super Animations corpse trigger failed", e);
        }
    }
}
