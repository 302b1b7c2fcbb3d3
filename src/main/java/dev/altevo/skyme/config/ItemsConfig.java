/*
 * Holds the item-related settings as mutable public fields. They are grouped into nested classes,
 * and ItemsConfig keeps one instance of each as a field. The initializers serve as the defaults
 * whenever a new instance is built. Four enums here override toString to return a translated label
 * from I18n.get, using a fixed key prefix plus the constant's name as written. Anything that shows
 * these values through toString therefore gets text in the current language.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.fishing.Rarity;

import net.minecraft.client.resources.language.I18n;

/**
 * Each group is created eagerly, so a new ItemsConfig never has a null group.
 */
public class ItemsConfig {
    public Protection protection = new Protection();
    public Tooltips tooltips = new Tooltips();
    public DungeonProfit dungeonProfit = new DungeonProfit();
    public Enchants enchants = new Enchants();
    public Cooldowns cooldowns = new Cooldowns();
    public Qol qol = new Qol();
    public TooltipScroll tooltipScroll = new TooltipScroll();
    public FancyTooltips fancyTooltips = new FancyTooltips();

    public static class Protection {
        public boolean enabled = true;
        public boolean notifyOnToggle = true;
        public boolean notifyOnBlocked = true;
        public boolean protectSkyblockId = true;
        public boolean protectStarred = true;
        public boolean protectRecombobulated = true;
        public boolean showProtectedIcon = true;
        public boolean showOtherProtected = false;
        public boolean allowDroppingInDungeons = false;
        public boolean protectValuableConsumables = true;
        public boolean preventWeaponPlacement = true;
        public boolean lockSlots = true;
        public boolean unlockInSafari = true;
        public boolean drawLockOnlyWhenHovered = true;
        public boolean dropConfirmation = true;
        /**
         * The threshold uses the Rarity enum from the fishing package; it defaults to RARE.
         */
        public Rarity dropConfirmationMinimumRarity = Rarity.RARE;
        public boolean whitelistCompactorItems = true;
        public boolean dropConfirmationInOtherGames = false;
    }

    /**
     * Price and info toggles for item tooltips; avg picks which average is used, and
     * stackingEnchants is a nested group with its own settings.
     */
    public static class Tooltips {
        public boolean npcPrice = true;
        public boolean bazaarPrice = true;
        public boolean lowestBin = true;
        public boolean avgBin = true;
        public Average avg = Average.THREE_DAY;
        public boolean essenceCost = true;
        public boolean estimatedValue = true;
        public boolean motesPrice = true;
        public boolean museumInfo = true;
        public boolean accessoriesHelper = true;
        public boolean autoDetectMcGrubber = true;
        /**
         * Defaults to 0; this int is stored next to the autoDetectMcGrubber flag.
         */
        public int mcGrubberStacks = 0;
        public boolean georgePrice = true;
        public boolean obtainedDate = true;
        public boolean exoticTooltip = true;
        public boolean dungeonQuality = true;
        public StackingEnchants stackingEnchants = new StackingEnchants();
        public boolean evolvingItemProgress = true;
        public boolean sbaBaseStatBoost = false;
        public boolean sbaBaseStatColorByRarity = true;
        /**
         * Colours are stored as plain ints; this group and StackingEnchants use the same default
         * value for each colour field.
         */
        public int sbaBaseStatBoostColor = -43691;
        public boolean sbaSwordKills = true;
        public int sbaSwordKillsColor = -43691;
        public boolean sbaItemDungeonFloor = false;
        public int sbaItemDungeonFloorColor = -43691;
    }

    /**
     * Settings for the stacking-enchant line: style picks the format, position picks where it
     * goes, and showMaxed defaults to off.
     */
    public static class StackingEnchants {
        public boolean enabled = true;
        public StackingStyle style = StackingStyle.NEXT_LEVEL;
        public StackingPosition position = StackingPosition.INFO_LINES;
        public boolean showMaxed = false;
        public int color = -43691;
    }

    /**
     * Both constants share one key prefix for their labels.
     */
    public enum StackingStyle {
        NEXT_LEVEL,
        SHORT;

        @Override
        public String toString() {
            // Resolved at each call, so the label follows the language that is active at that
            // moment. toString no longer returns the constant's name, so code that needs the name
            // must call name(); for example, NEXT_LEVEL looks up
            // "skyme.items.tooltips.stackingEnchants.style.NEXT_LEVEL".
            return I18n.get("skyme.items.tooltips.stackingEnchants.style." + name());
        }
    }

    public enum StackingPosition {
        ABOVE_RARITY,
        INFO_LINES;

        @Override
        public String toString() {
            // Same pattern as StackingStyle, with its own key prefix; for example, INFO_LINES
            // looks up "skyme.items.tooltips.stackingEnchants.position.INFO_LINES".
            return I18n.get("skyme.items.tooltips.stackingEnchants.position." + name());
        }
    }

    /**
     * Selects the average shown by the tooltips; BOTH is a third choice alongside the two single
     * periods.
     */
    public enum Average {
        ONE_DAY,
        THREE_DAY,
        BOTH;

        @Override
        public String toString() {
            // For example, THREE_DAY looks up "skyme.items.tooltips.avg.THREE_DAY".
            return I18n.get("skyme.items.tooltips.avg." + name());
        }
    }

    /**
     * Unlike the int colour fields elsewhere, these colours are ChatFormatting constants.
     * neutralThreshold is an int that defaults to 1000.
     */
    public static class DungeonProfit {
        public boolean enableProfitCalculator = true;
        public boolean includeKismet = true;
        public boolean includeEssence = true;
        public boolean croesusProfit = true;
        public int neutralThreshold = 1000;
        public net.minecraft.ChatFormatting neutralColor = net.minecraft.ChatFormatting.DARK_GRAY;
        public net.minecraft.ChatFormatting profitColor = net.minecraft.ChatFormatting.DARK_GREEN;
        public net.minecraft.ChatFormatting lossColor = net.minecraft.ChatFormatting.RED;
        public net.minecraft.ChatFormatting incompleteColor = net.minecraft.ChatFormatting.BLUE;
        public boolean sbaDungeonProfitOverlay = true;
        public boolean showKismetFeatherLoss = true;
    }

    /**
     * Five tiers (ultimate, perfect, great, good, poor) and the comma each get a colour and four
     * style flags; defaultCommaStyle is a separate toggle.
     */
    public static class Enchants {
        public boolean enabled = true;
        public boolean showMissingEnchants = true;
        public boolean showMissingEnchantLevels = true;
        public boolean showMissingUpgrades = true;
        public boolean hideEnchantmentLore = true;
        public boolean hideVanillaEnchants = true;
        public Layout layout = Layout.NORMAL;

        public boolean highlightEnchantments = true;
        public int ultimateColor = -43521;
        public boolean ultimateBold = true;
        public boolean ultimateItalic = false;
        public boolean ultimateUnderlined = false;
        public boolean ultimateStrikethrough = false;
        public int perfectColor = -2;
        public boolean perfectBold = true;
        public boolean perfectItalic = false;
        public boolean perfectUnderlined = false;
        public boolean perfectStrikethrough = false;
        public int greatColor = -22016;
        public boolean greatBold = true;
        public boolean greatItalic = false;
        public boolean greatUnderlined = false;
        public boolean greatStrikethrough = false;
        public int goodColor = -11184641;
        public boolean goodBold = false;
        public boolean goodItalic = false;
        public boolean goodUnderlined = false;
        public boolean goodStrikethrough = false;
        public int poorColor = -5592406;
        public boolean poorBold = false;
        public boolean poorItalic = false;
        public boolean poorUnderlined = false;
        public boolean poorStrikethrough = false;
        public int commaColor = -11184641;
        public boolean commaBold = false;
        public boolean commaItalic = false;
        public boolean commaUnderlined = false;
        public boolean commaStrikethrough = false;
        public boolean defaultCommaStyle = true;

        /**
         * Nested inside Enchants, so its label prefix is "skyme.items.enchants.layout." rather
         * than a tooltips prefix.
         */
        public enum Layout {
            NORMAL,
            COMPRESS,
            EXPAND;

            @Override
            public String toString() {
                // For example, COMPRESS looks up "skyme.items.enchants.layout.COMPRESS".
                return I18n.get("skyme.items.enchants.layout." + name());
            }
        }

    }

    /**
     * A single on/off flag for cooldowns.
     */
    public static class Cooldowns {
        public boolean enabled = true;
    }

    /**
     * Assorted toggles; dontReplaceRomanNumeralsInItemName is stored next to replaceRomanNumerals.
     */
    public static class Qol {
        public boolean showSkyblockItemId = true;
        public boolean replaceRomanNumerals = true;
        public boolean dontReplaceRomanNumeralsInItemName = true;
        public boolean salvageHelper = true;
        public boolean onlyHighlightDonatedItems = true;
        public boolean hideSoulweaverSkulls = true;
    }

    /**
     * Scroll settings for tooltips. Wheel and keyboard have separate int speeds, 10 and 5 by
     * default, and smoothness is a double that defaults to 0.25.
     */
    public static class TooltipScroll {
        public boolean enabled = true;
        public boolean scrollWheel = true;
        public boolean useWasd = false;
        public boolean startOnTop = false;
        public boolean resetWhenHidden = true;
        public boolean useLeftShift = true;
        public boolean invertHorizontal = false;
        public boolean invertVertical = false;
        public int scrollSpeed = 10;
        public int keyboardScrollSpeed = 5;
        public double smoothness = 0.25;
        public boolean matrixMode = false;
    }

    /**
     * enabled defaults to off, while most of the per-part flags below default to on; spinningItem
     * is the one part flag that starts off.
     */
    public static class FancyTooltips {
        public boolean enabled = false;
        public boolean outsideSkyblock = true;
        public boolean headerIcon = true;
        public boolean spinningItem = false;
        public boolean rarityFrame = true;
        public boolean statLines = true;
        public boolean pixelStatIcons = true;
        public boolean statBonuses = true;
        public boolean rarityTag = true;
        public boolean categoryTag = true;
        public boolean recombTag = true;
        public boolean enrichmentTag = true;
        public boolean starsTag = true;
        public boolean breakingPowerTag = true;
        public boolean petCandyTag = true;
        public boolean furnitureTag = true;
        public boolean gemstones = true;
        public boolean drillParts = true;
        public boolean drillFuel = true;
        public boolean progressBars = true;
        public boolean petAbilities = true;
        public boolean heldItem = true;
        public boolean favouriteStar = true;
        public boolean rodParts = true;
        public boolean boosters = true;
        public boolean enchantedBooks = true;
        public boolean itemAbilities = true;
    }

}
