package dev.altevo.skyme.features.misc.pickuplog;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Util;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Item Pickup Log: tracks changes of the player's inventory and shows the gained and lost
 * items as a HUD list that expires after a few seconds.
 */
public final class ItemPickupLog {

  public static final String HUD_ID = "misc_item_pickup_log";

  private static final Minecraft CLIENT = Minecraft.getInstance();

  public static final Pattern DEATH_MESSAGE_PATTERN =
      Pattern.compile(" \u2620 (?<username>\\w+) (?<causeOfDeath>.+)\\.");
  public static final Pattern REVIVE_MESSAGE_PATTERN =
      Pattern.compile(" \u2763 (?<revivedPlayer>\\w+) was revived(?: by (?<reviver>\\w+))*!");

  /**
   * Widest preview entry, used to size the panel.
   */
  private static final String WIDTH_SAMPLE = "+ 1x Forceful Ember Chestplate";
  private static final int PREVIEW_LINES = 3;
  private static final int GREEN = 0xFF55FF55;
  private static final int RED = 0xFFFF5555;

  /**
   * Dummy entries shown in the HUD preview. Memoized so they are only created once.
   */
  private static final Supplier<List<ItemDiff>> DUMMY_PICKUP_LOG = Suppliers.memoize(() -> List.of(
      new ItemDiff(Component.literal("Forceful Ember Chestplate").withStyle(ChatFormatting.DARK_PURPLE), 1, new ItemStack(Items.CHAINMAIL_CHESTPLATE)),
      new ItemDiff(Component.literal("Oak Boat").withStyle(ChatFormatting.WHITE), -1, new ItemStack(Items.OAK_BOAT)),
      new ItemDiff(Component.literal("Aspect of the End").withStyle(ChatFormatting.BLUE), 1, new ItemStack(Items.DIAMOND_SWORD))));

  private static @Nullable List<ItemStack> previousInventory;
  private static final Multimap<String, ItemDiff> ITEM_PICKUP_LOG = ArrayListMultimap.create();
  private static List<ItemDiff> pickupLogSnapshot = List.of();
  /**
   * Cycles through 2..21 and wraps to 1. The inventory is diffed at 5, 10 and 15, tick 20 is
   * skipped, so that is three scans per 20 ticks.
   */
  private static int timerTick = 1;
  /**
   * Starts at -1, so the three second join guard only applies after the player entity has loaded
   * once.
   */
  private static long lastWorldJoin = -1;
  private static long lastDeath = 0;
  private static long lastRevive = 0;
  private static boolean previousAllowFlyingState = false;
  private static boolean loggedTickError = false;

  private ItemPickupLog() {
  }

  /**
   * Registers the tick + chat listeners and the Item Pickup Log HUD. The tick hook is wrapped
   * in a try/catch so a single bad stack can't throw out of the client tick; only the first
   * failure is logged.
   */
  public static void init() {
    ClientTickEvents.START_CLIENT_TICK.register((Minecraft client) -> {
      try {
        onTickStart();
      } catch (Exception e) {
        if (!loggedTickError) {
          loggedTickError = true;
          SkyMe.LOGGER.error("[SkyMe] Item Pickup Log tick failed", e);
        }
      }
    });

    ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> {
      // Only the local player's entity counts as a world join. Dropping the baseline keeps the new
      // world's inventory from being diffed against the old one.
      if (entity == CLIENT.player) {
        lastWorldJoin = Util.getMillis();
        timerTick = 1;
        resetPreviousInventory();
      }
    });

    // ALLOW_GAME sees messages that pass and GAME_CANCELED sees ones another listener cancelled,
    // so both routes are tracked. Returning true means this listener never cancels a message.
    ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
      onMessage(message, overlay);
      return true;
    });
    ClientReceiveMessageEvents.GAME_CANCELED.register(ItemPickupLog::onMessage);

    HudManager.register(new Hud());
  }

  /**
   * Contains the shared try/catch for both chat hooks.
   */
  private static void onMessage(Component message, boolean overlay) {
    // Action bar (overlay) messages are ignored.
    if (overlay) {
      return;
    }
    try {
      onChat(message.getString());
    } catch (Exception e) {
      SkyMe.LOGGER.error("[SkyMe] Item Pickup Log chat handling failed", e);
    }
  }

  private static boolean active() {
    return PickupLog.config().itemPickupLog && SkyblockState.skyblockFeaturesActive();
  }

  private static void onTickStart() {
    timerTick++;

    // The baseline is dropped every inactive tick, so re-enabling starts fresh instead of logging
    // everything changed meanwhile. The log is cleared only while the snapshot still holds
    // entries.
    if (!active()) {
      resetPreviousInventory();
      if (!pickupLogSnapshot.isEmpty()) {
        ITEM_PICKUP_LOG.clear();
        updatePickupLogSnapshot();
      }

      if (timerTick > 20) {
        timerTick = 1;
      }
      return;
    }

    flyingCheck();

    if (timerTick == 20) {
      return;
    } else if (timerTick % 5 == 0) {
      LocalPlayer player = CLIENT.player;
      if (player != null) {
        long now = Util.getMillis();
        // && binds tighter than ||. Outside dungeons only the screen and join checks apply;
        // inside, both the last death and the last revive must be over one second old.
        if (CLIENT.gui.screen() == null && didntRecentlyJoinWorld() && (!SkyblockState.isInDungeon()
            || now - lastDeath > 1000 && now - lastRevive > 1000)) {
          calculateInventoryDifference(player.getInventory().getNonEquipmentItems());
        }
      }
      // Runs every fifth tick even without a player, so entries still expire.
      cleanUpPickupLog();
    } else if (timerTick > 20) {
      timerTick = 1;
    }
  }

  private static boolean didntRecentlyJoinWorld() {
    return Util.getMillis() - lastWorldJoin > 3000;
  }

  /**
   * In Kuudra, a change of the player's ability to fly resets the inventory baseline.
   */
  private static void flyingCheck() {
    LocalPlayer player = CLIENT.player;
    if (player != null) {
      // The stored flying state only changes in Kuudra, so the first Kuudra tick after leaving
      // with a different state also resets.
      if (SkyblockState.mode().equals("kuudra") && previousAllowFlyingState != player.getAbilities().mayfly) {
        resetPreviousInventory();
        previousAllowFlyingState = player.getAbilities().mayfly;
      }
    }
  }

  private static void onChat(String message) {
    if (!active() || CLIENT.level == null) {
      return;
    }

    // Check the death match first, so the revive match is skipped when it's a death message.
    Matcher deathMatcher = DEATH_MESSAGE_PATTERN.matcher(message);
    if (deathMatcher.matches()) {
      // Deaths whose cause is "reconnected" are ignored.
      if (!deathMatcher.group("causeOfDeath").equals("reconnected")) {
        String deadPlayer = deathMatcher.group("username");
        boolean wasLocalPlayer = deadPlayer.equals("You") || CLIENT.player != null && CLIENT.player.getName().getString().equals(deadPlayer);

        if (wasLocalPlayer && SkyblockState.isInDungeon()) {
          lastDeath = Util.getMillis();
          resetPreviousInventory();
        }
      }
    } else if (SkyblockState.isInDungeon()) {
      Matcher reviveMatcher = REVIVE_MESSAGE_PATTERN.matcher(message);
      if (reviveMatcher.matches()) {
        String revivedPlayer = reviveMatcher.group("revivedPlayer");
        // lastRevive is set only when the revived player is loaded in this level, but any revive
        // message still resets the baseline below.
        for (AbstractClientPlayer player : CLIENT.level.players()) {
          if (player.getName().getString().equals(revivedPlayer)) {
            lastRevive = Util.getMillis();
            break;
          }
        }

        resetPreviousInventory();
      }
    }
  }

  /**
   * Deep-copies an inventory so later changes to the live stacks don't alter the snapshot.
   */
  private static List<ItemStack> copyInventory(List<ItemStack> items) {
    List<ItemStack> copy = new ArrayList<>(items.size());
    for (ItemStack item : items) {
      copy.add(item.copy());
    }
    return copy;
  }

  /**
   * The first call after a reset only records the baseline and logs nothing. The stored copy is
   * what computeDifference rewrites names on, so the live inventory stacks are never modified.
   */
  public static void calculateInventoryDifference(List<ItemStack> inventory) {
    // Skip the computeDifference calculation if inventory is unchanged
    if (previousInventory != null && unchanged(previousInventory, inventory)) {
      return;
    }

    List<ItemStack> currentInventory = copyInventory(inventory);
    if (previousInventory != null) {
      List<ItemDiff> difference = computeDifference(previousInventory, currentInventory);
      addToLog(difference);
    } else {
      // The baseline gets the same suffix-free names that computeDifference gives later scans.
      for (ItemStack stack : currentInventory) {
        Component name = stack.getCustomName();
        if (name != null) {
          stack.set(DataComponents.CUSTOM_NAME, PickupLogItems.stripQuantitySuffix(name));
        }
      }
    }

    previousInventory = currentInventory;
  }

  /**
   * Fast equality pre-check to skip computeDifference work.
   * Items whose custom name carries a quantity suffix always make this return false.
   *
   * @return True if the inventories are unchanged, otherwise false.
   */
  private static boolean unchanged(List<ItemStack> previous, List<ItemStack> current) {
    // A size change always counts as changed, so computeDifference runs.
    if (previous.size() != current.size()) {
      return false;
    }

    for (int i = 0; i < current.size(); i++) {
      ItemStack now = current.get(i);
      if (!ItemStack.matches(previous.get(i), now)) {
        return false;
      }

      // Names with a quantity suffix need the full computation to be stripped.
      Component name = now.getCustomName();
      // Relies on stripQuantitySuffix returning the same instance when there is nothing to strip.
      if (name != null && PickupLogItems.stripQuantitySuffix(name) != name) {
        return false;
      }
    }

    return true;
  }

  public static List<ItemDiff> computeDifference(List<ItemStack> before, List<ItemStack> after) {
    DiffHashMap previous = new DiffHashMap();
    DiffHashMap current = new DiffHashMap();

    // Slot 8 (the last hotbar slot) isn't counted
    for (int i = 0; i < after.size(); i++) {
      if (i == 8) {
        continue;
      }

      // The loop is bounded by the shorter of the two lists.
      if (i >= before.size()) {
        break;
      }

      ItemStack beforeStack = before.get(i);
      ItemStack afterStack = after.get(i);

      // Before stacks were stripped when they were the previous after list, so both maps use
      // suffix-free names.
      if (beforeStack != null) {
        previous.updateWithItem(beforeStack);
      }

      if (afterStack != null) {
        // Overwrite the custom name with the stripped one to remove item quantity suffixes.
        Component name = afterStack.getCustomName();
        if (name != null) {
          Component strippedName = PickupLogItems.stripQuantitySuffix(name);
          if (strippedName != name) {
            afterStack.set(DataComponents.CUSTOM_NAME, strippedName);
          }
          current.updateWithItem(afterStack);
        }
      }
    }

    // Calculate list of differences
    List<ItemDiff> difference = new LinkedList<>();
    Set<String> unionKeys = new HashSet<>(previous.keySet());
    unionKeys.addAll(current.keySet());

    for (String key : unionKeys) {
      // A name missing on one side counts as 0. For example, 3 before and 5 after gives +2, and a
      // name present only before gives a negative amount.
      int previousCount = previous.containsKey(key) ? previous.get(key).amount : 0;
      int currentCount = current.containsKey(key) ? current.get(key).amount : 0;
      int difference1 = currentCount - previousCount;

      if (difference1 != 0) {
        // Prefers the current stack. Items that are fully gone fall back to the previous stack for
        // their name and icon.
        ItemStack itemStack = current.getOrDefault(key, previous.get(key)).itemStack;
        if (itemStack != null && !itemStack.isEmpty()) {
          Component name = itemStack.getCustomName();

          if ("ENCHANTED_BOOK".equals(PickupLogItems.getSkyblockItemID(itemStack))) {
            // Use the corrected enchanted book name
            Component correctedEnchantedBookName = PickupLogItems.getEnchantedBookName(itemStack);

            if (correctedEnchantedBookName != null) {
              name = correctedEnchantedBookName;
            }
          }

          if (name != null) {
            difference.add(new ItemDiff(name, difference1, itemStack));
          }
        }
      }
    }

    return difference;
  }

  public static void addToLog(List<ItemDiff> difference) {
    boolean changed = false;

    for (ItemDiff diff : difference) {
      String key = diff.getDisplayString();
      Collection<ItemDiff> diffs = ITEM_PICKUP_LOG.get(key);

      // Insert new entry
      if (diffs.isEmpty()) {
        ITEM_PICKUP_LOG.put(key, diff);
        changed = true;
        continue;
      }

      // Try to merge into an existing entry
      boolean merged = false;
      // Same-sign amounts merge and opposite signs get their own entry, so each key holds at most
      // one gain and one loss entry.
      for (ItemDiff curr : diffs) {
        // Check both entries are either positive or negative
        if ((diff.getAmount() < 0 && curr.getAmount() < 0) || (diff.getAmount() > 0 && curr.getAmount() > 0)) {
          curr.add(diff.getAmount());
          merged = true;
        }
      }

      // Fallback insertion
      if (!merged) {
        ITEM_PICKUP_LOG.put(key, diff);
        changed = true;
      }
    }

    // Merges change amounts in place without setting changed, so any non-empty difference
    // refreshes the snapshot.
    if (changed || !difference.isEmpty()) {
      updatePickupLogSnapshot();
    }
  }

  // Invalidates previousInventory.
  public static void resetPreviousInventory() {
    previousInventory = null;
  }

  /**
   * Removes entries whose lifetime exceeds 5000.
   */
  private static void cleanUpPickupLog() {
    // Checked only every fifth tick, so an entry can outlive the limit by up to five ticks.
    if (ITEM_PICKUP_LOG.entries().removeIf(entry -> entry.getValue().getLifetime() > 5000)) {
      updatePickupLogSnapshot();
    }
  }

  private static void updatePickupLogSnapshot() {
    // Immutable copy for the HUD. Its order follows the multimap's hash-ordered keys, not arrival
    // order.
    pickupLogSnapshot = List.copyOf(ITEM_PICKUP_LOG.values());
  }

  public static List<ItemDiff> getItemPickupLog() {
    return pickupLogSnapshot;
  }

  /** Sums item counts by display name, keeping the first stack seen for each name. */
  private static class DiffHashMap extends HashMap<String, ItemEntry> {

    void updateWithItem(ItemStack itemStack) {
      Component rawName = itemStack.getCustomName();
      if (rawName == null || itemStack.isEmpty()) { return; } // Do not track items without a custom name or empty stacks
      String itemId = PickupLogItems.getSkyblockItemID(itemStack);
      String itemName = rawName.getString();

      if ("ENCHANTED_BOOK".equals(itemId)) {
        Component correctedEnchantedBookName = PickupLogItems.getEnchantedBookName(itemStack);

        if (correctedEnchantedBookName != null) {
          itemName = correctedEnchantedBookName.getString();
        }
      } else if ("INFINITE_SUPERBOOM_TNT".equals(itemId) || "LESSER_ORB_OF_HEALING".equals(itemId)) {
        // Not tracked
        return;
      }

      if (itemStack.getItem() instanceof DyeItem) {
        // Dye items with blank names in dungeons are not tracked
        if (SkyblockState.isInDungeon() && itemName.isBlank()) {
          return;
        }

        // Kuudra revive status items are not tracked
        if (SkyblockState.mode().equals("kuudra") && (itemName.contains("You will be revived in") || itemName.contains("Purchasable revive is on cooldown!"))) {
          return;
        }
      } else if (PickupLogItems.isQuiverArrow(itemStack)) {
        return;
      }

      // Counts from every slot with the same name are summed, and the first stack seen for a name
      // is the one kept for display.
      computeIfAbsent(itemName, k -> new ItemEntry(itemStack)).amount += itemStack.getCount();

    }
  }

  private static class ItemEntry {
    private int amount = 0;
    private final ItemStack itemStack;

    ItemEntry(ItemStack itemStack) {
      this.itemStack = itemStack;
    }
  }

  /**
   * The Item Pickup Log panel. Entries stack downwards or upwards depending on where the
   * panel sits on the screen.
   */
  private static class Hud extends HudElement {

    Hud() {
      super(ItemPickupLog.HUD_ID, Component.translatable("skyme.misc.pickuplog.hud.itemPickupLog"));
    }

    @Override
    public boolean isEnabled() {
      return PickupLog.config().itemPickupLog;
    }

    @Override
    public boolean shouldRender() {
      return SkyblockState.skyblockFeaturesActive() && !pickupLogSnapshot.isEmpty();
    }

    private static int heightSpacer() {
      return PickupLog.config().renderItemOnLog ? 6 : 1;
    }

    @Override
    public int width(boolean preview) {
      return previewWidth(PickupLog.config().renderItemOnLog);
    }

    @Override
    public int height(boolean preview) {
      // Always three lines tall whatever the entry count. With lineHeight 9 and icons on, that is
      // 3 * (9 + 6) = 45.
      return PREVIEW_LINES * (CLIENT.font.lineHeight + heightSpacer());
    }

    /**
     * Width of the widest preview entry, plus the 16 px item slot + 2 px gap when items are drawn.
     */
    static int previewWidth(boolean renderItemOnLog) {
      return CLIENT.font.width(WIDTH_SAMPLE) + (renderItemOnLog ? 16 + 2 : 0);
    }

    /**
     * Stacking direction: imported panels keep their saved direction while their position still
     * equals the imported one; otherwise the panel grows downwards when its center is in the
     * upper half of the screen.
     */
    private boolean growsDownwards(boolean preview) {
      PickupLogConfig config = PickupLog.config();
      SkyMeConfig.HudPosition position = HudManager.position(this);
      // Exact float comparison, so any move of the panel drops the imported direction.
      if (config.importedAnchorOnTop != null
          && position.x == config.importedX
          && position.y == config.importedY) {
        return config.importedAnchorOnTop;
      }
      HudManager.Bounds bounds = HudManager.bounds(this, preview);
      return bounds.y() + bounds.height() / 2.0F <= CLIENT.getWindow().getGuiScaledHeight() / 2.0F;
    }

    @Override
    public void render(GuiGraphicsExtractor context, boolean preview, float tickDelta) {
      Font font = CLIENT.font;
      boolean renderItemOnLog = PickupLog.config().renderItemOnLog;
      int heightSpacer = heightSpacer();
      int lineHeight = font.lineHeight + heightSpacer;
      int boxHeight = height(preview);
      boolean growsDownwards = growsDownwards(preview);

      int line = 0;
      for (ItemDiff diff : preview ? DUMMY_PICKUP_LOG.get() : pickupLogSnapshot) {
        // Offset by heightSpacer / 2 so it renders centered.
        int y = growsDownwards
            ? line * lineHeight + heightSpacer / 2
            : boxHeight - line * lineHeight - font.lineHeight - heightSpacer / 2;

        int amount = diff.getAmount();
        int absAmount = Math.abs(amount);
        MutableComponent numberComponent = amount > 0
            ? Component.literal("+ " + absAmount + "x").withColor(0x55FF55)
            : Component.literal("- " + absAmount + "x").withColor(0xFF5555);

        // Draw the number
        context.text(font, numberComponent, 0, y, 0xFFFFFFFF, true);

        // Keep the name's own color, defaulting to white when it has none.
        Component displayName = diff.getDisplayName();
        TextColor originalColor = displayName.getStyle().getColor();
        MutableComponent forcedColorDisplayName = displayName.copy().withColor(originalColor == null ? 0xFFFFFF : originalColor.getValue());

        // Draw the item display name
        int extraX = (renderItemOnLog ? 16 + 4 : 4);
        context.text(font, forcedColorDisplayName, font.width(numberComponent) + extraX, y, 0xFFFFFFFF, true);

        // Draw the item icon
        if (renderItemOnLog && !diff.getItemStack().isEmpty()) {
          // The icon sits 2 px after the number inside the 16 px slot that the name skips with its
          // +16+4 offset. With spacer 6 it is lifted 4 px to center on the text line.
          context.item(diff.getItemStack(), font.width(numberComponent) + 2, y - heightSpacer / 2 - 1);
        }

        line++;
      }
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
      return 10;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementWidth) {
      // By default the panel's top sits at 40% of the screen height.
      return Math.round(screenHeight * 0.4f);
    }
  }
}
