/*
 * Draws the player's active mob effects as rows, each with an icon, a name carrying the level, and
 * the time left, and reports whether vanilla's effect list should be hidden. visible and body both
 * call rows, so the list is rebuilt on each call. body measures the rows once and returns a Body
 * whose draw lays them out, mirrored when the style is right-aligned.
 */
package dev.altevo.skyme.features.hudkit;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringUtil;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Potion Effects: the player's active effects as icon rows in reverse natural order, with the time left
 * and an optional blink when an effect is about to end. Whether vanilla's own effect list should be hidden
 * is answered by {@link #hidesVanilla()}.
 */
public final class HudKitPotions extends HudKitElement {

    private static final int ICON = 18;
    private static final int ROW = 20;

    HudKitPotions() {
        super("potions", "potions", Anchor.TOP_RIGHT, 0);
    }

    @Override
    public HudKitConfig.Element config() {
        return HudKit.config().potions;
    }

    private static HudKitConfig.Potions potions() {
        return HudKit.config().potions;
    }

    /**
     * Whether vanilla's effect list should be hidden: only while this module is enabled, set to hide it
     * and the HUD Kit is active.
     */
    public static boolean hidesVanilla() {
        HudKitConfig.Potions config = potions();
        return config.enabled && config.hideVanilla && HudKit.active();
    }

    private record Row(Holder<MobEffect> effect, String name, String time, boolean ending) {
    }

    /**
     * Takes the level, which is the amplifier plus one: level 1 gets no suffix, 2 to 10 get a
     * numeral, and any other level gets a space and its digits, so 12 becomes " 12".
     */
    private static String roman(int amplifier) {
        return switch (amplifier) {
            case 1 -> "";
            case 2 -> " II";
            case 3 -> " III";
            case 4 -> " IV";
            case 5 -> " V";
            case 6 -> " VI";
            case 7 -> " VII";
            case 8 -> " VIII";
            case 9 -> " IX";
            case 10 -> " X";
            default -> " " + amplifier;
        };
    }

    private static List<Row> rows(boolean sample) {
        List<Row> rows = new ArrayList<>();
        if (sample) {
            rows.add(new Row(MobEffects.SPEED, "Speed II", "1:23", false));
            rows.add(new Row(MobEffects.STRENGTH, "Strength", "0:08", true));
            return rows;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return rows;
        }
        float tickrate = player.level().tickRateManager().tickrate();
        // Guava's sortedCopy sorts a new list; the player's collection is left unordered.
        for (MobEffectInstance instance : Ordering.natural().<MobEffectInstance>reverse()
                .sortedCopy(player.getActiveEffects())) {
            if (!instance.showIcon()) {
                continue;
            }
            String name = instance.getEffect().value().getDisplayName().getString()
                    + roman(instance.getAmplifier() + 1);
            String time = instance.isInfiniteDuration()
                    ? "\u221e"
                    : StringUtil.formatTickDuration(instance.getDuration(), tickrate);
            // ending is true when the effect ends within 200 ticks, which is ten seconds at 20
            // ticks per second.
            rows.add(new Row(instance.getEffect(), name, time, instance.endsWithin(200)));
        }
        return rows;
    }

    @Override
    protected boolean visible() {
        return !rows(false).isEmpty();
    }

    @Override
    protected Body body(boolean sample) {
        HudKitConfig.Potions module = potions();
        HudKitStyle style = style();
        List<Row> rows = rows(sample);

        // Icons take 18 pixels plus a 3-pixel gap, 21 in all, before the text starts.
        int iconEdge = module.showIcons ? ICON + 3 : 0;
        int width = 0;
        for (Row row : rows) {
            int line = HudKitRender.width(style, HudKitRender.line(style, "", row.name, null));
            width = Math.max(width, line);
            if (module.showDuration) {
                width = Math.max(width, HudKitRender.width(style, row.time));
            }
        }
        int bodyWidth = width + iconEdge;

        // A row is 20 pixels when it has an icon or a time line, otherwise 10. The last row's
        // trailing 2 pixels are dropped, so 3 rows of 20 give 58, and an empty list gives 0.
        int stride = module.showDuration || module.showIcons ? ROW : 10;
        int height = Math.max(0, rows.size() * stride - 2);
        return new Body() {
            @Override
            public int width() {
                return bodyWidth;
            }

            @Override
            public int height() {
                return height;
            }

            // Draws with the style s passed in, while bodyWidth and height were fixed from style()
            // when the body was built.
            @Override
            public void draw(GuiGraphicsExtractor graphics, HudKitStyle s, int x, int y, int align) {
                // Flips every 400 units of HudKitRender.now(); while it is on, ending times are
                // hidden if blinking is enabled.
                boolean blinkOn = HudKitRender.now() / 400 % 2 == 1;
                boolean right = s.align == HudKitStyle.Align.RIGHT;
                for (int index = 0; index < rows.size(); index++) {
                    Row row = rows.get(index);
                    int rowY = y + index * stride;
                    // Right-aligned, the icon sits at the right edge of the width given as align,
                    // with text right-aligned just left of the icon gap. Otherwise the icon sits
                    // at x and the text is aligned within the width left after the gap.
                    int iconX = right ? x + align - ICON : x;
                    if (module.showIcons) {
                        Identifier sprite = Hud.getMobEffectSprite(row.effect);
                        graphics.blitSprite(
                                RenderPipelines.GUI_TEXTURED,
                                sprite,
                                iconX,
                                rowY,
                                ICON,
                                ICON
                        );
                    }

                    var lines = HudKitRender.line(s, "", row.name, null);
                    int lineWidth = HudKitRender.width(s, lines);
                    int lineX = right ? x + align - iconEdge - lineWidth
                            : x + iconEdge + HudKitRender.align(s, align - iconEdge, lineWidth);
                    HudKitRender.draw(graphics, s, lines, lineX,
                            module.showDuration ? rowY + 1 : rowY + (stride - 8) / 2);

                    if (module.showDuration && !(row.ending && module.blinkWhenEnding && blinkOn)) {
                        int timeWidth = HudKitRender.width(s, row.time);
                        int timeX = right ? x + align - iconEdge - timeWidth
                                : x + iconEdge + HudKitRender.align(s, align - iconEdge, timeWidth);
                        // The time goes on the second line, at rowY + 10, in a fixed ARGB colour
                        // when ending, otherwise in the style's label colour.
                        HudKitRender.text(graphics, s, row.time, timeX, rowY + 10,
                                row.ending ? 0xFFFF5C6C : s.labelColor);
                    }
                }
            }
        };
    }
}
