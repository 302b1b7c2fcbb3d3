/*
 * Turns the repository's sack definitions and a profile's item counts into the sacks to show, plus
 * a value for each. sacks() builds the list lazily and rebuilds it when the repository generation
 * changes, which also invalidates the cached values. values() then prices the built sacks,
 * recomputing when the price state changes. Item ids are matched in upper case in both hyphen and
 * colon spellings through amount, claim and claimed. Counted runes that no sack lists go to the
 * Rune sack, and other unlisted items go to a trailing Other sack.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Builds sack definitions and values from NEU sack data and the profile's sack counts. */
final class SackData
{
  /**
   * Combined with GEM_TIERS in gemstoneContents, giving 12 × 5 = 60 ids of the form TIER_GEM_GEM,
   * e.g. ROUGH_RUBY_GEM.
   */
  static final String[] GEMS = {"RUBY", "AMBER", "TOPAZ", "JADE", "SAPPHIRE", "AMETHYST", "JASPER",
      "OPAL", "AQUAMARINE", "CITRINE", "ONYX", "PERIDOT"};
  static final String[] GEM_TIERS = {"ROUGH", "FLAWED", "FINE", "FLAWLESS", "PERFECT"};

  /** Name of the catch-all sack for counted items that no sack definition lists. */
  static final String OTHER = "Other";

  /**
   * Item id to count as given; amount tries the upper-cased id in its plain, colon and hyphen
   * forms.
   */
  private final Map<String, Long> counts;
  /** Owned sacks keyed by sack type (size prefix stripped) to the sack item id; null when unknown. */
  private final @Nullable Map<String, String> owned;

  /**
   * Together with a null sacks list, -1 means nothing has been built yet.
   */
  private int sacksGeneration = -1;
  private @Nullable List<Sack> sacks;

  private List<Value> values = List.of();
  /**
   * sacks() sets this to Integer.MIN_VALUE after a rebuild, so the next values() call recomputes
   * whatever the price state is.
   */
  private int valueState = -1;

  SackData(Map<String, Long> counts, @Nullable Map<String, String> owned)
  {
    this.counts = counts;
    this.owned = owned;
  }

  record Item(String id, long count) {}

  /**
   * gemstone is true only for the sack named Gemstone, ignoring case; itemId is empty for the
   * Other sack.
   */
  record Sack(String name, String itemId, List<Item> items, boolean gemstone)
  {
    long total()
    {
      long sum = 0;
      for (Item item : items)
      {
        sum += item.count();
      }
      return sum;
    }

    /**
     * Number of listed items with a positive count; counts 5, 0 and 2 give 2.
     */
    int held()
    {
      int n = 0;
      for (Item item : items)
      {
        if (item.count() > 0)
        {
          n++;
        }
      }
      return n;
    }
  }

  /**
   * computeValues only builds this with a unit price above zero.
   */
  record Priced(Item item, double unit)
  {
    double subtotal()
    {
      return unit * item.count();
    }
  }

  /**
   * total covers only priced items first counted in this sack; shared holds "name: counted in
   * sack" notes for items already valued in an earlier sack.
   */
  record Value(double total, List<Priced> priced, List<Item> unpriced, List<String> shared) {}

  boolean hasCounts()
  {
    return !counts.isEmpty();
  }

  /**
   * Returns null until the repository has loaded once; if the generation changes while the
   * repository is not loaded, the older list is returned as is.
   */
  @Nullable List<Sack> sacks()
  {
    if (sacks == null || sacksGeneration != NeuRepoManager.generation())
    {
      if (NeuRepoManager.isLoaded())
      {
        sacksGeneration = NeuRepoManager.generation();
        valueState = Integer.MIN_VALUE;
        // A failure while reading or building definitions leaves an empty list, and no rebuild is
        // tried until the generation changes again.
        try
        {
          sacks = build(definitions());
        } catch (Exception e)
        {
          sacks = List.of();
        }
      }
    }
    return sacks;
  }

  List<Value> values()
  {
    List<Sack> built = sacks();
    if (built == null)
    {
      return List.of();
    }
    // Values are recomputed when prices change, or when a rebuild changed the number of sacks.
    int state = ItemValuePanel.priceState();
    if (state != valueState || values.size() != built.size())
    {
      valueState = state;
      values = computeValues(built);
    }
    return values;
  }

  /** Sack name to (sack item id, contents) from the NEU repo's sacks.json. */
  private static Map<String, Map.Entry<String, List<String>>> definitions() throws Exception
  {
    // Insertion order follows the file, and that order decides which sack counts a shared item
    // first in computeValues.
    Map<String, Map.Entry<String, List<String>>> defs = new LinkedHashMap<>();
    NEURepoFile file = NeuRepoManager.file("constants/sacks.json");
    if (file == null)
    {
      return defs;
    }
    JsonObject root = file.json(JsonObject.class);
    if (root == null || !(root.get("sacks") instanceof JsonObject all))
    {
      return defs;
    }
    for (Map.Entry<String, JsonElement> entry : all.entrySet())
    {
      if (!(entry.getValue() instanceof JsonObject sack))
      {
        continue;
      }
      List<String> contents = new ArrayList<>();
      if (sack.get("contents") instanceof JsonArray array)
      {
        for (JsonElement element : array)
        {
          // Upper-cased so the ids match the upper-cased lookups in amount and claim.
          contents.add(element.getAsString().toUpperCase(Locale.ROOT));
        }
      }
      String material = StorageKit.string(sack, "item");
      if (material.isEmpty())
      {
        // Without an item field, the id comes from the key: "Mining" becomes MINING_SACK.
        material = entry.getKey().toUpperCase(Locale.ROOT).replace(' ', '_') + "_SACK";
      }
      defs.put(entry.getKey(), Map.entry(material, contents));
    }
    return defs;
  }

  private List<Sack> build(Map<String, Map.Entry<String, List<String>>> defs)
  {
    Map<String, List<String>> sackContents = new LinkedHashMap<>();
    Map<String, String> sackItemId = new HashMap<>();
    for (Map.Entry<String, Map.Entry<String, List<String>>> definition : defs.entrySet())
    {
      String name = definition.getKey();
      // A Gemstone definition always gets the generated 60-id list in place of its own contents.
      sackContents.put(name, name.equalsIgnoreCase("Gemstone") ? gemstoneContents()
          : definition.getValue().getValue());
      sackItemId.put(name, definition.getValue().getKey());
    }
    // Gemstone and Rune sacks are added when the repository lacks them; Rune keeps empty contents
    // and is filled from the counted runes instead.
    if (sackContents.keySet().stream().noneMatch("Gemstone"::equalsIgnoreCase))
    {
      sackContents.put("Gemstone", gemstoneContents());
      sackItemId.put("Gemstone", "LARGE_GEMSTONE_SACK");
    }
    if (sackContents.keySet().stream().noneMatch("Rune"::equalsIgnoreCase))
    {
      sackContents.put("Rune", List.of());
      sackItemId.put("Rune", "LARGE_RUNE_SACK");
    }
    Set<String> regular = new HashSet<>();
    sackContents.values().forEach(list -> list.forEach(id -> claim(regular, id)));
    List<String> allRunes = new ArrayList<>();
    List<String> less = new ArrayList<>();
    for (Map.Entry<String, Long> entry : counts.entrySet())
    {
      String id = entry.getKey();
      // Non-positive counts and ids that any sack lists are skipped; what remains is sorted into
      // runes and leftovers by name.
      if (entry.getValue() <= 0 || claimed(regular, id))
      {
        continue;
      }
      if (id.startsWith("RUNE_") || id.contains("_RUNE"))
      {
        allRunes.add(id);
      } else
      {
        less.add(id);
      }
    }

    // Sacks the player owns per the owned keys; without them, sacks holding any counted item.
    Set<String> selected = new LinkedHashSet<>();
    // Contents of the sacks already selected, in all three spellings, so later sacks do not get
    // selected for the same items.
    Set<String> allocated = new HashSet<>();
    for (Map.Entry<String, List<String>> definition : sackContents.entrySet())
    {
      String name = definition.getKey();
      boolean owns;
      if (owned != null)
      {
        // sackKey strips the size prefix on both sides, so LARGE_GEMSTONE_SACK matches an owned
        // GEMSTONE_SACK key.
        owns = owned.containsKey(sackKey(sackItemId.get(name)));
      } else
      {
        // Without ownership data, a sack is selected when any listed item has a positive count,
        // or, for Rune, when any unlisted rune was counted.
        owns = holds(name, definition.getValue(), allRunes, Set.of());
      }
      if (owns)
      {
        selected.add(name);
        definition.getValue().forEach(id -> claim(allocated, id));
      }
    }
    // Second pass adds unowned sacks holding counted items that no selected sack lists, so those
    // counts still appear; it must run after the owned pass has filled allocated.
    if (owned != null)
    {
      for (Map.Entry<String, List<String>> definition : sackContents.entrySet())
      {
        if (!selected.contains(definition.getKey())
            && holds(definition.getKey(), definition.getValue(), allRunes, allocated))
        {
          selected.add(definition.getKey());
          definition.getValue().forEach(id -> claim(allocated, id));
        }
      }
    }
    Set<String> selectedRegular = new HashSet<>();
    for (String name : sackContents.keySet())
    {
      // Events is left out so that, below, Events hides items that another selected sack already
      // lists.
      if (selected.contains(name) && !name.equalsIgnoreCase("Events"))
      {
        sackContents.get(name).forEach(id -> claim(selectedRegular, id));
      }
    }
    List<Sack> result = new ArrayList<>();
    for (Map.Entry<String, List<String>> sack : sackContents.entrySet())
    {
      String name = sack.getKey();
      if (!selected.contains(name))
      {
        continue;
      }
      List<Item> items = new ArrayList<>();
      if (name.equalsIgnoreCase("Rune"))
      {
        for (String id : allRunes)
        {
          // Rune ids are shown in hyphen form; amount still finds the count under either spelling.
          items.add(new Item(id.replace(':', '-'), amount(id)));
        }
      } else
      {
        boolean events = name.equalsIgnoreCase("Events");
        for (String id : sack.getValue())
        {
          if (events && claimed(selectedRegular, id))
          {
            continue;
          }
          items.add(new Item(id, amount(id)));
        }
      }
      String displayedSackId = sackKey(sackItemId.get(name));
      // Prefers the item id stored for the owned sack over the definition's id.
      String displayedItemId = owned == null || owned.get(displayedSackId) == null
          ? sackItemId.get(name) : owned.get(displayedSackId);
      result.add(new Sack(name, displayedItemId, List.copyOf(items),
          name.equalsIgnoreCase("Gemstone")));
    }
    if (!less.isEmpty())
    {
      // Natural string order, so the Other sack lists ids alphabetically.
      less.sort(null);
      List<Item> items = new ArrayList<>();
      for (String id : less)
      {
        items.add(new Item(id.replace(':', '-'), amount(id)));
      }
      result.add(new Sack(OTHER, "", List.copyOf(items), false));
    }
    return List.copyOf(result);
  }

  private boolean holds(String name, List<String> contents, List<String> allRunes,
                        Set<String> allocated)
  {
    // The Rune sack holds something whenever an unlisted rune was counted, whatever allocated
    // contains.
    if (name.equalsIgnoreCase("Rune") && !allRunes.isEmpty())
    {
      return true;
    }
    for (String id : contents)
    {
      if (amount(id) > 0 && !claimed(allocated, id))
      {
        return true;
      }
    }
    return false;
  }

  /** Every tier of every gem, used as the gemstone sack's contents. */
  static List<String> gemstoneContents()
  {
    List<String> gems = new ArrayList<>();
    for (String gem : GEMS)
    {
      for (String tier : GEM_TIERS)
      {
        gems.add(tier + "_" + gem + "_GEM");
      }
    }
    return gems;
  }

  /**
   * Upper-cases and strips the first matching size prefix: "medium_mining_sack" gives MINING_SACK,
   * and null gives "".
   */
  static String sackKey(@Nullable String value)
  {
    if (value == null)
    {
      return "";
    }
    String key = value.toUpperCase(Locale.ROOT);
    for (String prefix : new String[] {"SMALL_", "MEDIUM_", "LARGE_"})
    {
      if (key.startsWith(prefix))
      {
        return key.substring(prefix.length());
      }
    }
    return key;
  }

  /** NEU repo ids use "X-Y"; the counts may use "X:Y" - try both on the upper-cased id. */
  long amount(String id)
  {
    // Tries the id as given, then with '-' turned to ':', then ':' to '-'; "x-1" finds a count
    // stored under "X:1", and a missing id gives 0.
    String upper = id.toUpperCase(Locale.ROOT);
    Long value = counts.get(upper);
    if (value == null)
    {
      value = counts.get(upper.replace('-', ':'));
    }
    if (value == null)
    {
      value = counts.get(upper.replace(':', '-'));
    }
    return value == null ? 0 : value;
  }

  private static void claim(Set<String> ids, String id)
  {
    // Adds all three spellings so claimed matches either separator.
    String upper = id.toUpperCase(Locale.ROOT);
    ids.add(upper);
    ids.add(upper.replace('-', ':'));
    ids.add(upper.replace(':', '-'));
  }

  private static boolean claimed(Set<String> ids, String id)
  {
    String upper = id.toUpperCase(Locale.ROOT);
    return ids.contains(upper) || ids.contains(upper.replace('-', ':'))
        || ids.contains(upper.replace(':', '-'));
  }

  /** Values each sack, counting every item only in the first sack that lists it. */
  private static List<Value> computeValues(List<Sack> sacks)
  {
    List<Value> values = new ArrayList<>();
    // Hyphen-form id to the name of the first sack that valued it.
    Map<String, String> first = new HashMap<>();
    for (Sack sack : sacks)
    {
      List<Priced> priced = new ArrayList<>();
      List<Item> unpriced = new ArrayList<>();
      List<String> shared = new ArrayList<>();
      double total = 0;
      for (Item item : sack.items())
      {
        if (item.count() <= 0)
        {
          continue;
        }
        String firstSack = first.putIfAbsent(item.id().replace(':', '-'), sack.name());
        if (firstSack != null)
        {
          // A repeat inside the same sack is skipped without a note.
          if (!firstSack.equals(sack.name()))
          {
            shared.add(StorageKit.name(item.id()) + ": counted in " + firstSack);
          }
          continue;
        }
        double unit = unitPrice(item.id());
        if (unit > 0)
        {
          priced.add(new Priced(item, unit));
          total += unit * item.count();
        } else
        {
          unpriced.add(item);
        }
      }
      // Highest subtotal first.
      priced.sort((a, b) -> Double.compare(b.subtotal(), a.subtotal()));
      values.add(new Value(total, List.copyOf(priced), List.copyOf(unpriced), List.copyOf(shared)));
    }
    return values;
  }

  /** Market price first, NPC price as fallback; 0 when neither applies. */
  static double unitPrice(String id)
  {
    // Market price is looked up in colon form, then as given; a missing or non-positive result
    // falls back to the NPC price, clamped at 0.
    String colon = id.replace('-', ':');
    OptionalDouble price = PriceService.getItemPrice(colon, false, true);
    if (price.isEmpty() && !colon.equals(id))
    {
      price = PriceService.getItemPrice(id, false, true);
    }
    if (price.isPresent() && price.getAsDouble() > 0)
    {
      return price.getAsDouble();
    }
    OptionalDouble npc = PriceService.npcPrice(colon);
    return npc.isPresent() ? Math.max(0, npc.getAsDouble()) : 0;
  }
}
