/*
 * Holds the inventory feature settings as public mutable fields with defaults, grouped into nested
 * section objects, plus enums whose toString gives a localized label. SearchState also decides at
 * call time whether search is active. fillNulls repairs null sections and null nested references
 * in place.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.SkyblockState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

public class InventoryConfig {

    public boolean importedFromSkyblocker = false;
    public SlotTextConfig slotText = new SlotTextConfig();
    public ItemBackgrounds itemBackgrounds = new ItemBackgrounds();
    public Search search = new Search();
    public ChestValue chestValue = new ChestValue();
    public SignCalculator signCalculator = new SignCalculator();
    public Bazaar bazaar = new Bazaar();
    public boolean trueQuiverCount = true;
    public boolean hideRecipeBook = true;
    public boolean hideEmptyTooltips = true;
    public boolean cancelComponentUpdateAnimation = true;
    public boolean dontStripSkinAlphaValues = true;
    public boolean newYearCakesHelper = true;
    public boolean bitsHelper = true;
    public boolean dateCalculator = true;
    public boolean accessoriesHelperWidget = true;
    public boolean accessoryBagCheck = true;
    public boolean raffleTaskHighlight = true;
    public boolean raffleRewardHighlight = true;
    public boolean sellableItemsHighlighter = true;
    public boolean loadoutKeybinds = false;

    public static class SlotTextConfig {
        public SlotTextMode mode = SlotTextMode.ENABLED;
        public boolean slotTextToggled = true;
        /**
         * Keyed by slot-text adder id. InventoryCategory reads a missing key as enabled, so the
         * map starts empty and only records ids whose switch has been written.
         */
        public Map<String, Boolean> textEnabled = new HashMap<>();
    }

    public enum SlotTextMode {
        ENABLED, HOLD_TO_SHOW, PRESS_TO_TOGGLE, HOLD_TO_HIDE, DISABLED;

        @Override
        public String toString() {
            // Builds the key from the constant name, so HOLD_TO_SHOW looks up
            // "skyme.config.inventory.slotText.mode.HOLD_TO_SHOW". I18n.get resolves it on every
            // call, so the text follows the language loaded at that moment.
            return I18n.get("skyme.config.inventory.slotText.mode." + name());
        }
    }

    public static class ItemBackgrounds {
        public BackgroundStyle style = BackgroundStyle.SQUARE;
        /**
         * InventoryCategory's slider limits this to 0 to 1 in steps of 0.05, and the default of
         * 0.5 sits on that grid.
         */
        public float opacity = 0.5F;
        public boolean rarityBackgrounds = true;
        public boolean rarityLegacyColors = false;
        public boolean jacobMedalBackgrounds = true;
        public boolean legacyAttributeBackgrounds = true;
    }

    public enum BackgroundStyle {
        CIRCULAR(SkyMe.id("item_background_circular")),
        SQUARE(SkyMe.id("item_background_square"));

        /**
         * The texture id built by SkyMe.id from the path given to the constant; it is fixed for
         * each style.
         */
        public final Identifier tex;

        BackgroundStyle(Identifier tex) {
            this.tex = tex;
        }

        @Override
        public String toString() {
            return I18n.get("skyme.config.inventory.itemBackgrounds.style." + name());
        }
    }

    public static class Search {
        public SearchState enabled = SearchState.SKYBLOCK;
        public boolean ctrlK = false;
        public boolean clickableText = false;
    }

    public enum SearchState {
        OFF, SKYBLOCK, EVERYWHERE;

        @Override
        public String toString() {
            return I18n.get("skyme.config.inventory.search.state." + name());
        }

        /**
         * OFF and EVERYWHERE give fixed answers. SKYBLOCK asks SkyblockState on each call, so the
         * same setting can return true now and false later. The switch expression names all three
         * constants, so adding a constant without a case fails to compile.
         */
        public boolean isEnabled() {
            return switch (this) {
                case OFF -> false;
                case SKYBLOCK -> SkyblockState.skyblockFeaturesActive();
                case EVERYWHERE -> true;
            };
        }
    }

    public static class ChestValue {
        public boolean enabled = true;
        public boolean useNpcPriceOnly = false;
        public ChatFormatting color = ChatFormatting.DARK_GREEN;
        public ChatFormatting incompleteColor = ChatFormatting.BLUE;
    }

    public static class SignCalculator {
        public boolean enabled = true;
        public boolean requiresEquals = true;
        public boolean closeSignsWithEnter = true;
    }

    public static class Bazaar {
        public boolean bazaarHelper = true;
        public boolean reorderHelper = true;
        public boolean orderTracker = true;
    }

    /**
     * A null argument yields a fresh default config; any other argument is repaired in place and
     * returned. Each section check runs before the checks on that section's fields, which would
     * otherwise throw on a null section. Only reference fields are checked: SignCalculator and
     * Bazaar hold only booleans, so for them just the section itself is restored.
     */
    public static InventoryConfig fillNulls(InventoryConfig config) {
        InventoryConfig defaults = new InventoryConfig();
        if (config == null) return defaults;
        if (config.slotText == null) config.slotText = defaults.slotText;
        if (config.slotText.mode == null) config.slotText.mode = defaults.slotText.mode;
        // A restored map comes from the default config built for this call, so it is an empty
        // HashMap that no other config shares.
        if (config.slotText.textEnabled == null) config.slotText.textEnabled = defaults.slotText.textEnabled;
        if (config.itemBackgrounds == null) config.itemBackgrounds = defaults.itemBackgrounds;
        if (config.itemBackgrounds.style == null) config.itemBackgrounds.style = defaults.itemBackgrounds.style;
        if (config.search == null) config.search = defaults.search;
        if (config.search.enabled == null) config.search.enabled = defaults.search.enabled;
        if (config.chestValue == null) config.chestValue = defaults.chestValue;
        if (config.chestValue.color == null) config.chestValue.color = defaults.chestValue.color;
        if (config.chestValue.incompleteColor == null) config.chestValue.incompleteColor = defaults.chestValue.incompleteColor;
        if (config.signCalculator == null) config.signCalculator = defaults.signCalculator;
        if (config.bazaar == null) config.bazaar = defaults.bazaar;
        return config;
    }
}
