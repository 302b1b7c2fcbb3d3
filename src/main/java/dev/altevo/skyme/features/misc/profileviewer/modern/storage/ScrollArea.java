/*
 * Keeps a clamped vertical scroll offset for one viewport. update() must be called each frame
 * before the input and drawing methods, since wheel, key, scrollable and drawBar all work from the
 * stored bounds and max. Before the first update, max is 0, so nothing scrolls and no bar is
 * drawn.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.storage;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** Clamped vertical scrolling with wheel, keyboard and a minimal scrollbar. */
public final class ScrollArea
{
  public static final int BAR_SPACE = 5;

  private final int step;

  private int offset;
  private int max;
  private int x;
  private int y;
  private int width;
  private int height;

  public ScrollArea(int step)
  {
    this.step = step;
  }

  /** Publishes this frame's viewport and content extent, returning the current offset. */
  public int update(int x, int y, int width, int height, int contentHeight)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    // Content 300 tall in a 100 high viewport gives max 200; shorter content gives 0 and pulls the
    // offset back to the top.
    max = Math.max(0, contentHeight - height);
    offset = Math.clamp(offset, 0, max);
    return offset;
  }

  public boolean scrollable()
  {
    return max > 0;
  }

  public void reset()
  {
    offset = 0;
  }

  public boolean inView(int mouseX, int mouseY)
  {
    return PvKit.hovered(mouseX, mouseY, x, y, width, height);
  }

  public boolean wheel(double mouseX, double mouseY, double vertical)
  {
    if (max <= 0 || !inView((int) mouseX, (int) mouseY))
    {
      return false;
    }
    // Positive wheel values scroll up: with step 10, vertical 1.0 lowers the offset by 10.
    offset = Math.clamp(offset - Math.round(vertical * step), 0, max);
    return true;
  }

  public boolean key(int keyCode)
  {
    if (max <= 0)
    {
      return false;
    }
    int next = switch (keyCode)
    {
      case GLFW.GLFW_KEY_UP -> offset - step;
      case GLFW.GLFW_KEY_DOWN -> offset + step;
      // A page is the viewport height minus 20, but never less than one step.
      case GLFW.GLFW_KEY_PAGE_UP -> offset - Math.max(step, height - 20);
      case GLFW.GLFW_KEY_PAGE_DOWN -> offset + Math.max(step, height - 20);
      case GLFW.GLFW_KEY_HOME -> 0;
      case GLFW.GLFW_KEY_END -> max;
      // Sentinel for keys not handled here, so the method returns false and the key can go
      // elsewhere.
      default -> Integer.MIN_VALUE;
    };
    if (next == Integer.MIN_VALUE)
    {
      return false;
    }
    offset = Math.clamp(next, 0, max);
    return true;
  }

  /** A 3px track and thumb, drawn only while content actually overflows. */
  public void drawBar(GuiGraphicsExtractor ctx)
  {
    if (max <= 0)
    {
      return;
    }
    int trackX = x + width - 3;
    SkyMeUi.roundedFill(ctx, trackX, y, 3, height, 0xFF2A303A);
    // Thumb size is proportional to the visible share: height 100 with max 200 gives 100 × 100 /
    // 300 = 33, never under 12.
    int thumb = Math.max(12, height * height / (height + max));
    int travel = height - thumb;
    // The long product keeps travel × offset from overflowing; offset 0 puts the thumb at the top
    // and offset max puts it at the bottom.
    SkyMeUi.roundedFill(ctx, trackX, y + (int) ((long) travel * offset / max), 3, thumb,
        SkyMeUi.ACCENT);
  }
}
