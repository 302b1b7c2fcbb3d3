package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.inventory.background.ItemBackgroundManager;
import dev.altevo.skyme.features.inventory.slottext.SlotTextManager;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Shared drawing and formatting primitives for the storage panels. */
public final class StorageKit
{
  public static final int SLOT = 18;

  private static final int SLOT_FILL = 0xFF14181E;
  private static final int SLOT_DARK = 0xFF07090C;
  private static final int SLOT_LIGHT = 0xFF3D4552;
  private static final int DIM = 0xA0101018;

  /** Repo-rendered item icons, cleared on repository generation change. */
  private static final Map<String, ItemStack> ICONS = new ConcurrentHashMap<>();
  /**
   * MIN_VALUE ensures the first call records the generation and starts from an empty cache.
   */
  private static int iconGeneration = Integer.MIN_VALUE;

  private StorageKit() {}

  /** An 18px sunken slot: 1px border plus the standard 16px interior. */
  public static void slot(GuiGraphicsExtractor ctx, int x, int y)
  {
    // The border sits 1px outside the 16px interior. Dark top and left edges with light bottom and
    // right edges give a sunken look.
    int left = x - 1;
    int top = y - 1;
    int right = x + 17;
    int bottom = y + 17;
    ctx.fill(left, top, right, bottom, SLOT_FILL);
    ctx.fill(left, top, right, y, SLOT_DARK);
    ctx.fill(left, y, x, bottom, SLOT_DARK);
    ctx.fill(x, bottom - 1, right, bottom, SLOT_LIGHT);
    ctx.fill(right - 1, y, right, bottom - 1, SLOT_LIGHT);
  }

  /** Draws an item with its background, protection icon, decorations and slot text. */
  public static void item(GuiGraphicsExtractor ctx, ItemStack stack, int x, int y,
                          @Nullable String amount, int diagnosticSlot)
  {
    // A null or empty stack draws nothing, not even its background.
    if (stack == null || stack.isEmpty())
    {
      return;
    }
    Font font = PvKit.font();
    ItemBackgroundManager.drawBackgrounds(stack, ctx, x, y);
    ItemProtection.drawSlotIcon(ctx, stack, x, y);
    ctx.item(PvKit.renderable(stack), x, y);
    if (amount != null)
    {
      ctx.itemDecorations(font, stack, x, y, amount);
    } else
    {
      ctx.itemDecorations(font, stack, x, y);
    }
    SlotTextManager.extractSlotText(ctx, font, null, stack, diagnosticSlot, x, y);
  }

  /** Dark wash over a slot's 16px interior. */
  public static void dim(GuiGraphicsExtractor ctx, int x, int y)
  {
    ctx.fill(x, y, x + 16, y + 16, DIM);
  }

  public static void hover(GuiGraphicsExtractor ctx, int x, int y)
  {
    ctx.fill(x, y, x + 16, y + 16, 0x30FFFFFF);
  }

  /**
   * Draws {@code visibleSlots} slots over {@code items} starting at offset {@code first};
   * {@code sizes}, if not null, supplies each slot's count text. Returns the absolute index of
   * the hovered slot or -1.
   */
  public static int grid(GuiGraphicsExtractor ctx, List<ItemStack> items, int first, int visibleSlots,
                         int x, int y, int columns, int mouseX, int mouseY,
                         @Nullable IntFunction<String> sizes)
  {
    int hovered = -1;
    for (int slot = 0; slot < visibleSlots; slot++)
    {
      // The +1 leaves room for the slot border. Column c starts at x + 18c + 1.
      int sx = x + (slot % columns) * SLOT + 1;
      int sy = y + (slot / columns) * SLOT + 1;
      slot(ctx, sx, sy);
      int absolute = first + slot;
      // Slots past the end of the list are drawn empty, but they can still be hovered.
      ItemStack stack = absolute < items.size() ? items.get(absolute) : ItemStack.EMPTY;
      item(ctx, stack, sx, sy, sizes != null ? sizes.apply(absolute) : null, slot);
      // The hover test covers the full 18px cell, border included.
      if (PvKit.hovered(mouseX, mouseY, sx - 1, sy - 1, SLOT, SLOT))
      {
        hover(ctx, sx, sy);
        hovered = absolute;
      }
    }
    return hovered;
  }

  /** Centered, wrapped message on a card. */
  public static void notice(GuiGraphicsExtractor ctx, String message, int x, int y, int width, int height)
  {
    Font font = PvKit.font();
    PvKit.card(ctx, x, y, width, height);
    List<FormattedCharSequence> lines = font.split(Component.literal(message),
        Math.max(40, width - 16));
    // Assumes 10px per line to centre the block vertically.
    int lineY = y + (height - lines.size() * 10) / 2;
    for (FormattedCharSequence line : lines)
    {
      ctx.text(font, line, x + (width - font.width(line)) / 2, lineY, 0xFFA3ACB9, true);
      lineY += 10;
    }
  }

  /** Section label with a muted value right-aligned on the same line. */
  public static void header(GuiGraphicsExtractor ctx, String label, String value, int x, int y,
                            int width)
  {
    Font font = PvKit.font();
    String shown = PvKit.fit(value,
        Math.max(10, width - font.width(label.toUpperCase(Locale.ROOT)) - 10));
    PvKit.label(ctx, label, x, y, false);
    ctx.text(font, shown, x + width - font.width(shown), y, SkyMeUi.TEXT_MUTED, false);
  }

  /** Draws the text, cut with an ellipsis when it is wider than {@code width}. */
  public static void fitted(GuiGraphicsExtractor ctx, Component text, int x, int y, int width,
                            int color, boolean shadow)
  {
    Font font = PvKit.font();
    if (font.width(text) <= width)
    {
      ctx.text(font, text, x, y, color, shadow);
      return;
    }
    // Reserves the ellipsis width so the cut text plus the ellipsis stays within width.
    FormattedText clipped = font.substrByWidth(text, Math.max(0, width - font.width("\u2026")));
    ctx.text(font, Language.getInstance().getVisualOrder(clipped), x, y, color, shadow);
    ctx.text(font, "\u2026", x + font.width(clipped), y, shadow ? 0xFFA3ACB9 : SkyMeUi.TEXT_MUTED, shadow);
  }

  /** Plain quantity below 1000, compact form above. */
  public static String count(long amount)
  {
    // 999 stays "999". From 1000 up, the compact form is used.
    return amount < 1_000 ? String.valueOf(amount) : PvKit.compact(amount);
  }

  /** "adventurer bag" -> "Adventurer Bag"; underscores count as spaces. */
  public static String titleCase(String raw)
  {
    StringBuilder out = new StringBuilder();
    // Runs of separators produce empty words, which are skipped, so "A__B" becomes "A B".
    for (String word : raw.toLowerCase(Locale.ROOT).split("[_ ]"))
    {
      if (word.isEmpty())
      {
        continue;
      }
      if (!out.isEmpty())
      {
        out.append(' ');
      }
      out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return out.toString();
  }

  /**
   * The repo stack for an item id, cached until the repo generation changes; {@code fallback}
   * when no stack is found.
   */
  public static ItemStack repoIcon(String id, ItemStack fallback)
  {
    int generation = NeuItemStacks.generation();
    // A new repo generation drops every cached icon.
    if (generation != iconGeneration)
    {
      iconGeneration = generation;
      ICONS.clear();
    }
    ItemStack hit = ICONS.get(id);
    if (hit != null)
    {
      return hit;
    }
    // Lookup order: repo stack in dash form, then index icon in colon form, then index icon in
    // dash form.
    String neu = id.replace(':', '-');
    ItemStack stack = NeuItemStacks.getItemStack(neu);
    if (stack == null || stack.isEmpty())
    {
      stack = SkyblockItemIndex.icon(id.replace('-', ':'));
    }
    if (stack == null || stack.isEmpty())
    {
      stack = SkyblockItemIndex.icon(neu);
    }
    if (stack == null || stack.isEmpty())
    {
      // Misses are not cached, so they are looked up again on every call.
      return fallback;
    }
    // Cached under the id as given, so "X:Y" and "X-Y" are separate entries.
    ICONS.put(id, stack);
    return stack;
  }

  /** Display name of an item id from the repo or item index, else a name derived from the id. */
  public static String name(String id)
  {
    ItemStack stack = NeuItemStacks.getItemStack(id.replace(':', '-'));
    if (stack == null || stack.isEmpty())
    {
      String known = SkyblockItemIndex.nameOf(id.replace('-', ':'));
      if (known == null)
      {
        known = SkyblockItemIndex.nameOf(id);
      }
      // The fallback name uses the id with both separators turned into underscores.
      return known != null ? known : SkyblockItemIndex.fallbackName(id.replace(':', '_').replace('-', '_'));
    }
    return ChatFormatting.stripFormatting(stack.getHoverName().getString());
  }

  public static @Nullable JsonObject object(@Nullable JsonObject parent, String key)
  {
    if (parent == null)
    {
      return null;
    }
    JsonElement element = parent.get(key);
    return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
  }

  public static String string(@Nullable JsonObject parent, String key)
  {
    if (parent == null)
    {
      return "";
    }
    JsonElement element = parent.get(key);
    try
    {
      // A missing or non-primitive element gives "". JSON null is not a primitive.
      return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    } catch (Exception malformed)
    {
      return "";
    }
  }

  public static int integer(@Nullable JsonObject parent, String key, int fallback)
  {
    if (parent == null)
    {
      return fallback;
    }
    JsonElement element = parent.get(key);
    try
    {
      // A non-numeric value throws during parsing and falls back.
      return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    } catch (Exception malformed)
    {
      return fallback;
    }
  }

  /** True when the section exists and has a non-empty data string. */
  public static boolean hasItems(@Nullable JsonObject parent, String key)
  {
    JsonObject holder = object(parent, key);
    return holder != null && !string(holder, "data").isEmpty();
  }
}
