/*
 * Tracks which mayor's perks the Perkpocalypse perk currently grants, and reminds the player to
 * look it up when that is unknown. A Calendar inventory opened on SkyBlock is scanned for the
 * Jerry mayor head. The perk named two lore lines below its Perkpocalypse header is mapped to a
 * mayor name and stored with an expiry from expireTime. While the Perkpocalypse perk is active,
 * onSecond clears the stored mayor once its expiry passes, and posts a clickable /calendar
 * reminder at most once per REMINDER_INTERVAL while the mayor stays unknown. Both paths share the
 * static state.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import dev.altevo.skyme.features.dungeons.score.DungeonsMayor;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// Warns when the temporary Perkpocalypse Mayor is unknown or has expired.
///
/// Every fully opened inventory is observed; the strict Calendar matcher is
/// checked before reading any item.
public final class PerkpocalypseWarning {
  /**
   * Used with matches(), so the whole inventory title must be this text, not just contain it.
   */
  static final Pattern CALENDAR_GUI = Pattern.compile("Calendar and Events");
  /**
   * Applied to the hover name with formatting codes kept, so exactly one code must come before
   * "Mayor".
   */
  static final Pattern MAYOR_HEAD = Pattern.compile("§.Mayor (?<name>.*)");
  static final Pattern PERKPOCALYPSE_PERKS = Pattern.compile("§9Perkpocalypse Perks:");

  private static final long SKYBLOCK_EPOCH = 1_560_275_700_000L;
  /**
   * The calendar math treats time as repeating cycles of this length counted from SKYBLOCK_EPOCH,
   * with each election ELECTION_OFFSET_MILLIS into a cycle.
   */
  private static final long YEAR_MILLIS = 446_400_000L;
  private static final long ELECTION_OFFSET_MILLIS = 105_600_000L;
  private static final long SIX_HOURS = 6 * 60 * 60 * 1000L;
  private static final long REMINDER_INTERVAL = 60 * 60 * 1000L;
  /**
   * Keys are perk names with color codes stripped, as read from lore. Map.ofEntries rejects
   * duplicate keys at class initialization, so each perk may appear only once.
   */
  private static final Map<String, String> PERK_TO_MAYOR = Map.ofEntries(
      Map.entry("SLASHED Pricing", "Aatrox"),
      Map.entry("Slayer XP Buff", "Aatrox"),
      Map.entry("Pathfinder", "Aatrox"),
      Map.entry("Prospection", "Cole"),
      Map.entry("Mining XP Buff", "Cole"),
      Map.entry("Mining Fiesta", "Cole"),
      Map.entry("Molten Forge", "Cole"),
      Map.entry("Huntress' Intuition", "Diana"),
      Map.entry("Mythological Ritual", "Diana"),
      Map.entry("Pet XP Buff", "Diana"),
      Map.entry("Sharing is Caring", "Diana"),
      Map.entry("Volume Trading", "Diaz"),
      Map.entry("Shopping Spree", "Diaz"),
      Map.entry("Stock Exchange", "Diaz"),
      Map.entry("Long Term Investment", "Diaz"),
      Map.entry("Pelt-pocalypse", "Finnegan"),
      Map.entry("Grand Feast", "Finnegan"),
      Map.entry("GOATed", "Finnegan"),
      Map.entry("Blooming Business", "Finnegan"),
      Map.entry("Pest Eradicator", "Finnegan"),
      Map.entry("Sweet Benevolence", "Foxy"),
      Map.entry("A Time for Giving", "Foxy"),
      Map.entry("Chivalrous Carnival", "Foxy"),
      Map.entry("Extra Event (Mining)", "Foxy"),
      Map.entry("Extra Event (Fishing)", "Foxy"),
      Map.entry("Extra Event (Spooky)", "Foxy"),
      Map.entry("Fishing XP Buff", "Marina"),
      Map.entry("Luck of the Sea 2.0", "Marina"),
      Map.entry("Fishing Festival", "Marina"),
      Map.entry("Double Trouble", "Marina"),
      Map.entry("Marauder", "Paul"),
      Map.entry("EZPZ", "Paul"),
      Map.entry("Benediction", "Paul"),
      Map.entry("Bribe", "Scorpius"),
      Map.entry("Darker Auctions", "Scorpius"),
      Map.entry("Perkpocalypse", "Jerry"),
      Map.entry("Statspocalypse", "Jerry"),
      Map.entry("Jerrypocalypse", "Jerry"),
      Map.entry("TURBO MINIONS!!!", "Derpy"),
      Map.entry("QUAD TAXES!!!", "Derpy"),
      Map.entry("DOUBLE MOBS HP!!!", "Derpy"),
      Map.entry("MOAR SKILLZ!!!", "Derpy"),
      Map.entry("Fundraising", "Aura"),
      Map.entry("Minion Union", "Aura"),
      Map.entry("Universal Income", "Aura"),
      Map.entry("Work Better", "Aura"),
      Map.entry("Work Harder", "Aura"),
      Map.entry("Work Smarter", "Aura"));

  /**
   * Null means the temporary mayor is unknown, which is the state that triggers reminders.
   */
  private static @Nullable String jerryExtraMayor = null;
  private static long jerryExtraMayorExpires = 0;
  /**
   * Starting at 0 lets the first unknown-mayor reminder fire as soon as the other checks pass.
   */
  private static long lastJerryExtraMayorReminder = 0;
  @Nullable
  static Boolean jerryActiveForTesting = null;

  private PerkpocalypseWarning() {}

  static void init() {
    MiscInventory.onFullyOpened(
        inventory -> HanniMisc.safe("perkpocalypse calendar",
            () -> onInventoryFullyOpened(inventory.title, inventory.items())));
  }

  private static boolean jerryActive() {
    return jerryActiveForTesting != null
        ? jerryActiveForTesting
        : DungeonsMayor.getActivePerks().contains("Perkpocalypse");
  }

  static void onSecond() {
    if (!HanniMisc.onSkyblock() || !HanniMisc.config().unknownPerkpocalypseMayorWarning) {
      return;
    }
    if (!jerryActive()) {
      return;
    }

    // Setting the reminder time when an expiry is announced holds back the "not known" message for
    // a full interval, so both messages never appear in the same second.
    long now = System.currentTimeMillis();
    if (jerryExtraMayor != null && jerryExtraMayorExpires <= now) {
      jerryExtraMayor = null;
      lastJerryExtraMayorReminder = now;
      HanniMisc.clickableChat(
          "The Perkpocalypse Mayor has expired! Click here to update the new temporary Mayor.",
          "/calendar", "§eClick here!");
    }
    if (jerryExtraMayor != null) {
      return;
    }
    if (now - lastJerryExtraMayorReminder < REMINDER_INTERVAL) {
      return;
    }
    // Deferring here leaves the timestamp untouched, so the reminder is retried on the next
    // second.
    if (UpgradeReminder.isBusy()) {
      return;
    }
    lastJerryExtraMayorReminder = now;
    HanniMisc.clickableChat(
        "The Perkpocalypse Mayor is not known! Click here to update the temporary Mayor.",
        "/calendar", "§eClick here!", true);
  }

  static void onInventoryFullyOpened(String title, Map<Integer, ItemStack> items) {
    if (!HanniMisc.onSkyblock() || !CALENDAR_GUI.matcher(title).matches()) {
      return;
    }

    // Only the first item named Mayor Jerry is examined, and the method returns after it whether
    // or not a mayor was stored.
    for (ItemStack stack : items.values()) {
      Matcher mayor = MAYOR_HEAD.matcher(
          MiscText.formatted(stack.getHoverName(), true, true));
      if (!mayor.matches() || !mayor.group("name").equals("Jerry")) {
        continue;
      }
      List<String> lore = MiscItems.lore(stack);
      for (int i = 0; i < lore.size(); i++) {
        if (!PERKPOCALYPSE_PERKS.matcher(lore.get(i)).matches()) {
          continue;
        }
        // The perk name sits two lines below the header, so a header within the last two lore
        // lines ends the scan without a result.
        if (i + 2 >= lore.size()) {
          return;
        }
        // Holds the mapped mayor name; an unmapped perk leaves the stored state unchanged.
        String perk = PERK_TO_MAYOR
            .get(MiscText.removeColor(lore.get(i + 2)));
        if (perk == null) {
          return;
        }
        Long expiry = expireTime(System.currentTimeMillis());
        if (expiry == null) {
          return;
        }
        jerryExtraMayor = perk;
        jerryExtraMayorExpires = expiry;
        return;
      }
      return;
    }
  }

  /**
   * Slot boundaries fall every SIX_HOURS after the previous election, and the first boundary after
   * now is returned, capped at nextElection. For example, with now 7 hours after electionStart,
   * i=1 gives 6 hours, which is not after now, and i=2 gives 12 hours. Returns null when none of
   * the 21 boundaries is after now.
   */
  static @Nullable Long expireTime(long now) {
    long nextElection = now + millisUntilNextElection(now);
    long electionStart = nextElection - YEAR_MILLIS;
    for (int i = 1; i <= 21; i++) {
      long candidate = electionStart + SIX_HOURS * i;
      if (candidate > now) {
        return Math.min(candidate, nextElection);
      }
    }
    return null;
  }

  private static long millisUntilNextElection(long time) {
    // offset is the position of time within its cycle. Past the election point, the next election
    // falls in the following cycle; otherwise it comes later in this cycle, giving 0 exactly at
    // the election.
    long offset = (time - SKYBLOCK_EPOCH) % YEAR_MILLIS;
    return offset > ELECTION_OFFSET_MILLIS
        ? YEAR_MILLIS - offset + ELECTION_OFFSET_MILLIS
        : ELECTION_OFFSET_MILLIS - offset;
  }

  static @Nullable String knownMayorForTesting() {
    return jerryExtraMayor;
  }

  /**
   * Restores the initial static state; jerryActiveForTesting is left as it is.
   */
  static void resetForTesting() {
    jerryExtraMayor = null;
    jerryExtraMayorExpires = 0;
    lastJerryExtraMayorReminder = 0;
  }
}
