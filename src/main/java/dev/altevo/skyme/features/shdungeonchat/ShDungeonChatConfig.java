/*
 * A mutable settings tree for the dungeon and chat features, with every default set in a field
 * initializer. Each nested section is built together with its parent, so a newly constructed
 * config has no null sections. ShDungeonChat reaches it through config(), and its SkyHanni import
 * overwrites only some of these fields, leaving the rest at the defaults shown here.
 * importedFromSkyHanni records whether that import has already run.
 */
package dev.altevo.skyme.features.shdungeonchat;

/**
 * SkyMe-native config for the SkyHanni dungeon and chat section.
 */
public class ShDungeonChatConfig {

    /**
     * Once set true and saved, the tick hook in ShDungeonChat returns before importing on later
     * launches.
     */
    public boolean importedFromSkyHanni = false;

    public Dungeon dungeon = new Dungeon();
    public Chat chat = new Chat();

    /**
     * Of these sections, only fel, partyFinder, trinityHelper and dungeonsRaceGuide receive
     * imported values; the flags declared directly here keep their defaults.
     */
    public static class Dungeon {
        public boolean highlightDeathmites = true;
        public boolean architectNotifier = true;
        public boolean highlightSkeletonSkull = true;
        public boolean hideSkeletonSkull = true;
        public boolean croesusUnopenedChestTracker = true;
        public boolean dungeonSecretCompass = true;
        public boolean damageSplashBoss = true;
        public ObjectHider objectHider = new ObjectHider();
        public CleanEnd cleanEnd = new CleanEnd();
        public LowHealthAlert lowHealthAlert = new LowHealthAlert();
        public Fel fel = new Fel();
        public PartyFinder partyFinder = new PartyFinder();
        public Trinity trinityHelper = new Trinity();
        public Chest chest = new Chest();
        public RaceGuide dungeonsRaceGuide = new RaceGuide();
    }

    public static class ObjectHider {
        public boolean hideSuperboomTNT = true;
        public boolean hideBlessing = false;
        public boolean hideReviveStone = true;
        public boolean hidePremiumFlesh = false;
        public boolean hideJournalEntry = false;
        public boolean hideHealerOrbs = true;
        public boolean hideHealerFairy = false;
    }

    public static class CleanEnd {
        public boolean enabled = true;
        public boolean f3IgnoreGuardians = false;
    }

    public static class LowHealthAlert {
        public boolean enabled = true;
        public boolean onlyWhileHealer = true;
        public float pitch = 1.0f;
        public int repeatSound = 5;
    }

    public static class Fel {
        public boolean highlight = true;
        /** Default off. */
        public boolean line = false;
        /**
         * Also written by ShDungeonChat.chroma during import; this default stays when SkyHanni's
         * string does not match the five-number chroma form.
         */
        public int color = 0xC8FF00FF;
    }

    public static class PartyFinder {
        public boolean coloredClassLevel = true;
        public boolean floorAsStackSize = true;
        public boolean markPaidCarries = true;
        public boolean markNonPugs = true;
        /**
         * Imported as an integer from SkyHanni's partyFinder.markBelowClassLevel; 0 is used when
         * the key is absent.
         */
        public int markBelowClassLevel = 0;
        public boolean markIneligibleGroups = true;
        public boolean markMissingClass = true;
        public boolean showMissingClasses = true;
    }

    public static class Trinity {
        public boolean enabled = true;
        public boolean sendPartyChat = false;
        public boolean foundAlert = true;
    }

    public static class Chest {
        public boolean showUsedKismets = true;
        public boolean kismetStackSize = true;
        public boolean croesusLimit = true;
    }

    public static class RaceGuide {
        public boolean enabled = true;
        /**
         * Imported from dungeonsRaceGuide.lookAhead along with rainbowColor and monochromeColor;
         * enabled is not imported.
         */
        public int lookAhead = 3;
        public boolean rainbowColor = true;
        /**
         * Parsed through chroma during import, with the same fallback rule as fel.color.
         */
        public int monochromeColor = 0x3C0000FF;
    }

    /**
     * Only stashMessages and compactPotionMessages are filled from SkyHanni; the other chat flags
     * keep these defaults.
     */
    public static class Chat {
        public boolean currentChatDisplay = true;
        public boolean compactBestiaryMessage = true;
        public boolean skyBlockXPInChat = true;
        public boolean hideJacob = true;
        public boolean hideSkyMall = true;
        public boolean hideLottery = true;
        public boolean darkAuctionItemDisplay = true;
        public Stash stashMessages = new Stash();
        public RareDrops rareDropMessages = new RareDrops();
        public CompactPotion compactPotionMessages = new CompactPotion();
    }

    public static class Stash {
        /**
         * The only Stash field the import leaves untouched.
         */
        public boolean enabled = true;
        /** SkyHanni's hideDuplicateWarning.enabled. */
        public boolean hideDuplicateWarning = true;
        public boolean worldChangeReset = true;
        public boolean hideAddedMessages = true;
        /**
         * Read with MiscSkyHanniConfig.integer from the stash object, falling back to the value
         * held here.
         */
        public int hideLowWarningsThreshold = 0;
        public boolean useViewStash = false;
        public boolean tabCompleteStashCommand = true;
    }

    public static class RareDrops {
        public boolean petRarity = true;
    }

    public static class CompactPotion {
        public boolean enabled = true;
        /**
         * Imported from compactPotionMessages.clickableChatMessage; enabled is not imported.
         */
        public boolean clickableChatMessage = true;
    }
}
