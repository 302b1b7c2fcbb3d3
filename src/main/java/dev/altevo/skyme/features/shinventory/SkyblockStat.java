package dev.altevo.skyme.features.shinventory;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** The stats SkyBlock items can carry, each with its color code and the glyph Hypixel uses for it.
 *  Some stats also carry a second identifier that {@link #byName(String)} accepts. */
public enum SkyblockStat {
  /**
   * Several stats below share one color and glyph (all mining fortunes, all farming fortunes, all
   * wisdoms), and RIFT_SPEED shares SPEED's pair, so icon() cannot tell them apart; identify stats
   * by name.
   */
  DAMAGE('c', '\ue050'),
  HEALTH('c', '\ue010'),
  DEFENSE('a', '\ue008'),
  TRUE_DEFENSE('f', '\ue027'),
  STRENGTH('c', '\ue00d'),
  CRIT_CHANCE('1', '\ue02c', "CRITICAL_CHANCE"),
  CRIT_DAMAGE('1', '\ue007', "CRITICAL_DAMAGE"),
  BONUS_ATTACK_SPEED('e', '\ue001', "ATTACK_SPEED"),
  FEROCITY('c', '\ue00b'),
  SWING_RANGE('e', '\ue024'),
  INTELLIGENCE('b', '\ue003'),
  ABILITY_DAMAGE('c', '\ue002', "ABILITY_DAMAGE_PERCENT"),
  HEALTH_REGEN('c', '\ue011', "HEALTH_REGENERATION"),
  VITALITY('4', '\ue028'),
  MENDING('a', '\ue014'),

  // Mining
  BREAKING_POWER('2', '\ue005'),
  MINING_SPEED('6', '\ue015'),
  MINING_SPREAD('e', '\ue016'),
  GEMSTONE_SPREAD('e', '\ue00f'),
  PRISTINE('5', '\ue01c'),
  MINING_FORTUNE('6', '\ue053'),
  ORE_FORTUNE('6', '\ue053'),
  BLOCK_FORTUNE('6', '\ue053'),
  DWARVEN_METAL_FORTUNE('6', '\ue053'),
  GEMSTONE_FORTUNE('6', '\ue053'),

  // Farming
  BONUS_PEST_CHANCE('2', '\ue019'),
  OVERBLOOM('e', '\ue02b'),
  FARMING_FORTUNE('6', '\ue051'),
  WHEAT_FORTUNE('6', '\ue051'),
  CARROT_FORTUNE('6', '\ue051'),
  POTATO_FORTUNE('6', '\ue051'),
  PUMPKIN_FORTUNE('6', '\ue051'),
  SUGAR_CANE_FORTUNE('6', '\ue051'),
  MELON_FORTUNE('6', '\ue051'),
  CACTUS_FORTUNE('6', '\ue051'),
  COCOA_BEANS_FORTUNE('6', '\ue051'),
  MUSHROOM_FORTUNE('6', '\ue051'),
  NETHER_STALK_FORTUNE('6', '\ue051'),
  SUNFLOWER_FORTUNE('6', '\ue051'),
  MOONFLOWER_FORTUNE('6', '\ue051'),
  WILD_ROSE_FORTUNE('6', '\ue051'),

  // Foraging
  SWEEP('2', '\ue023'),
  FORAGING_FORTUNE('6', '\ue054'),
  FIG_FORTUNE('6', '\ue054'),
  MANGROVE_FORTUNE('6', '\ue054'),
  HELIX_FORTUNE('6', '\ue054'),
  TIMBER('4', '\ue02e'),

  // Fishing
  FISHING_SPEED('b', '\ue00c'),
  SEA_CREATURE_CHANCE('3', '\ue021'),
  DOUBLE_HOOK_CHANCE('9', '\ue009'),
  TROPHY_CHANCE('6', '\ue02a', "TROPHY_FISH_CHANCE"),
  TREASURE_CHANCE('6', '\ue025'),

  // Misc / mobility
  SPEED('f', '\ue022', "WALK_SPEED"),
  MAGIC_FIND('b', '\ue01a'),
  PET_LUCK('d', '\ue013'),
  HEAT_RESISTANCE('c', '\ue012'),
  COLD_RESISTANCE('b', '\ue006'),
  RESPIRATION('3', '\ue01d'),
  PRESSURE_RESISTANCE('9', '\ue01b'),
  FEAR('5', '\ue00a'),

  // Hunting
  TRACKING('d', '\ue077'),
  PULL('b', '\ue02d'),
  HUNTING_FORTUNE('d', '\ue05b'),
  CHARM_CHANCE('b', '\u2763'),

  // Wisdom
  COMBAT_WISDOM('3', '\u262f'),
  FARMING_WISDOM('3', '\u262f'),
  FISHING_WISDOM('3', '\u262f'),
  MINING_WISDOM('3', '\u262f'),
  FORAGING_WISDOM('3', '\u262f'),
  ENCHANTING_WISDOM('3', '\u262f'),
  ALCHEMY_WISDOM('3', '\u262f'),
  CARPENTRY_WISDOM('3', '\u262f'),
  RUNECRAFTING_WISDOM('3', '\u262f'),
  TAMING_WISDOM('3', '\u262f'),
  SOCIAL_WISDOM('3', '\u262f'),
  HUNTING_WISDOM('3', '\u262f'),

  // Rift
  RIFT_TIME('a', '\ue020'),
  RIFT_DAMAGE('5', '\ue01e'),
  RIFT_SPEED('f', '\ue022', "RIFT_WALK_SPEED"),
  RIFT_INTELLIGENCE('b', '\ue003'),

  MANA_REGEN('b', '\ue004'),
  HEARTS('c', '\ue01f');

  private final char color;
  private final char hypixelIcon;

  /** Alternative identifier for the stat, when it differs from {@link #name()}. */
  private final @Nullable String hypixelId;

  SkyblockStat(char color, char hypixelIcon) {
    // Stats built here have a null hypixelId, so byName matches them only by their enum name.
    this(color, hypixelIcon, null);
  }

  SkyblockStat(char color, char hypixelIcon, @Nullable String hypixelId) {
    this.color = color;
    this.hypixelIcon = hypixelIcon;
    this.hypixelId = hypixelId;
  }

  /** The stat's in-game icon: its color code followed by the font glyph. */
  public String icon() {
    // Always three characters: the section sign, the one-character color code, then the glyph.
    // DEFENSE gives "§a" followed by its glyph.
    return "§" + color + hypixelIcon;
  }

  /** The stat name in friendly "Title Case" form. */
  public String capitalizedName() {
    StringBuilder name = new StringBuilder();
    // Locale.ROOT keeps the lowercasing independent of the user's locale. SEA_CREATURE_CHANCE
    // becomes "Sea Creature Chance".
    for (String word : name().toLowerCase(Locale.ROOT).split("_")) {
      if (!name.isEmpty()) {
        name.append(' ');
      }
      // Guards charAt(0) against an empty piece from split.
      if (!word.isEmpty()) {
        name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
    }
    return name.toString();
  }

  /** Icon followed by a space and the capitalized name. */
  public String iconWithName() {
    return icon() + " " + capitalizedName();
  }

  /** Resolves an enum name or alternative identifier (e.g. {@code TROPHY_FISH_CHANCE}) to a stat,
   *  or null when it isn't one we know. */
  public static @Nullable SkyblockStat byName(String name) {
    for (SkyblockStat stat : values()) {
      // name goes on the left because hypixelId is null for most stats. A null name argument would
      // throw. The first match in declaration order wins, and unknown names give null.
      if (stat.name().equals(name) || name.equals(stat.hypixelId)) {
        return stat;
      }
    }
    return null;
  }
}
