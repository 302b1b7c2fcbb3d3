package dev.altevo.skyme.util;

/**
 * Hypixel SkyBlock's custom stat symbols.
 */
public final class SkyBlockIcons {
  /**
   * These are private use area characters, so they only show as icons with a font that maps them.
   */
  public static final char HEALTH = '\ue010';
  public static final char DEFENSE = '\ue008';
  public static final char INTELLIGENCE = '\ue003';
  // Mana is drawn with the same icon as intelligence.
  public static final char MANA = '\ue003';
  public static final char OVERFLOW_MANA = '\ue017';
  public static final char VITALITY = '\ue028';
  public static final char RIFT_TIME = '\ue020';
  public static final char CRIT_DAMAGE = '\ue007';
  public static final char FISHING_SPEED = '\ue00c';
  public static final char SWEEP = '\ue023';
  public static final char FARMING_FORTUNE = '\ue051';
  public static final char FORAGING_FORTUNE = '\ue054';
  public static final char AREA = '\ue067';
  // Same icon as rift time.
  public static final char RIFT_AREA = RIFT_TIME;

  private SkyBlockIcons() {
  }
}
