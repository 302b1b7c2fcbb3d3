package dev.altevo.skyme.features.kuudra.helper;

import dev.altevo.skyme.util.render.WorldRender;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;

/**
 * The shared info panel: a title, then every line a {@code label → value} row where the
 * values line up in a column. Measurement ({@link #width}/{@link #height}) is split from
 * drawing.
 */
public final class KuudraPanel {
  static final int PADDING = 4;
  static final int LINE_HEIGHT = 11;
  static final int COLUMN_GAP = 6;
  private static final int BACKGROUND = 0xBF000000;

  private KuudraPanel() {
  }

  /** One panel line. */
  public record Row(String label, String value) {
  }

  private static Font font() {
    return Minecraft.getInstance().font;
  }

  /** Width of the widest label (so value columns line up). */
  private static int labelWidth(List<Row> rows) {
    int width = 0;
    for (Row row : rows) {
      // Rows with an empty label span the full width, so they don't widen the label column.
      if (!row.label().isEmpty()) {
        width = Math.max(width, font().width(row.label()));
      }
    }
    return width;
  }

  public static int width(String title, List<Row> rows) {
    int labelWidth = labelWidth(rows);
    int width = font().width(title);
    for (Row row : rows) {
      // A row with an empty label only needs its value width. Other rows use the shared label
      // column, then the gap, then the value.
      int rowWidth = row.label().isEmpty()
          ? font().width(row.value())
          : labelWidth + COLUMN_GAP + font().width(row.value());
      width = Math.max(width, rowWidth);
    }
    // Adds PADDING on both sides.
    return width + PADDING * 2;
  }

  /** Title row + one line per row. */
  public static int height(List<Row> rows) {
    // The title counts as one line. For 3 rows: 4 + 11 × 4 + 4 − 2 = 50.
    return PADDING + LINE_HEIGHT * (rows.size() + 1) + PADDING - 2;
  }

  /** Draws the panel at the origin with the given accent outline. */
  public static void render(GuiGraphicsExtractor context, String title, List<Row> rows, int accent) {
    int width = width(title, rows), height = height(rows);
    context.fill(0, 0, width, height, BACKGROUND);
    // Callers pass colours with a zero alpha byte, so the alpha is forced to full.
    context.outline(0, 0, width, height, ARGB.opaque(accent));

    context.centeredText(font(), Component.literal(title), width / 2, PADDING, 0xFFFFFFFF);
    // Every labelled row's value starts at this x, so the values form one column.
    int valueColumn = PADDING + labelWidth(rows) + COLUMN_GAP;
    int rowY = PADDING + LINE_HEIGHT;
    for (Row row : rows) {
      if (row.label().isEmpty()) {
        // Label-less rows start at the left edge instead of the value column.
        context.text(font(), Component.literal(row.value()), PADDING, rowY, 0xFFFFFFFF);
      } else {
        context.text(font(), Component.literal(row.label()), PADDING, rowY, 0xFFFFFFFF);
        context.text(font(), Component.literal(row.value()), valueColumn, rowY, 0xFFFFFFFF);
      }
      rowY += LINE_HEIGHT;
    }
  }

  /**
   * A waypoint beacon: outlined box, coloured beacon beam and a name label above the block.
   */
  public static void beacon(WorldRender render, String name, BlockPos pos, int colour) {
    float[] rgb = WorldRender.rgb(colour);
    render.submitOutlinedBox(pos, rgb, 3.0F, true);
    render.submitBeaconBeam(pos, rgb);
    // The name sits 1.7 blocks above the block centre, over the outlined box.
    render.submitText(Component.literal(name), Vec3.atCenterOf(pos).add(0, 1.7, 0), 2.0F, true);
  }
}
