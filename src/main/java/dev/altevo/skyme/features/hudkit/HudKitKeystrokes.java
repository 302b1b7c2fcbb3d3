package dev.altevo.skyme.features.hudkit;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * Keystrokes: WASD in a D-pad with an optional LMB/RMB row (CPS) and a Space bar, each key
 * lighting up on press. Keys fade in and out over the configured {@code fadeMs}, so even a
 * one-frame tap is visible.
 *
 * <p>Unlike the other bodies, this one owns its boxes: each key is its own plate, so the shared
 * outer box is off ({@link #ownBoxes()}) and the fill colours lerp on press.
 */
final class HudKitKeystrokes extends HudKitElement {

    // Pressed state per key, in draw order.
    private static final int FORWARD = 0;
    private static final int LEFT = 1;
    private static final int BACK = 2;
    private static final int RIGHT = 3;
    private static final int ATTACK = 4;
    private static final int USE = 5;
    private static final int JUMP = 6;

    /**
     * Fade level per key, from 0 (off) to 1 (fully lit), indexed by the constants above. It must
     * stay in the same order as down().
     */
    private final float[] lit = new float[7];
    /**
     * -1 means no frame has been built yet, so the first build snaps straight to the pressed
     * state.
     */
    private long lastFrame = -1;

    HudKitKeystrokes() {
        super("keystrokes", "keystrokes", Anchor.BOTTOM_RIGHT, 0);
    }

    @Override
    public HudKitConfig.Element config() {
        return HudKit.config().keystrokes;
    }

    @Override
    protected boolean ownBoxes() {
        return true;
    }

    private static HudKitConfig.Keystrokes keys() {
        return HudKit.config().keystrokes;
    }

    private static int size() {
        return Math.clamp(keys().keySize, 10, 40);
    }

    private static int gap() {
        return Math.clamp(keys().gap, 0, 6);
    }

    private static int spaceHeight() {
        // Half the key height, but at least 6px: size 10 gives 6, and size 40 gives 20.
        return Math.max(6, size() / 2);
    }

    private static String label(KeyMapping key) {
        String text = key.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        return text.length() > 3 ? text.substring(0, 3) : text; // long key names would overflow the cap
    }

    private static boolean[] down(boolean preview) {
        if (preview)
            return new boolean[]{true, false, false, false, true, false, false}; // W and LMB lit
        Options o = Minecraft.getInstance().options;
        return new boolean[]{
                o.keyUp.isDown(), o.keyLeft.isDown(), o.keyDown.isDown(), o.keyRight.isDown(),
                o.keyAttack.isDown(), o.keyUse.isDown(), o.keyJump.isDown()
        };
    }

    @Override
    protected Body body(boolean preview) {
        HudKitConfig.Keystrokes k = keys();
        int size = size();
        int gap = gap();
        int wide = 3 * size + 2 * gap; // three keys across
        // For size 20 and gap 2: 40 + 2 = 42 for the D-pad, + 22 for the mouse row, + 12 for the
        // space bar = 76.
        int height = 2 * size + gap + (k.showMouse ? gap + size : 0) + (k.showSpace ? gap + spaceHeight() : 0);

        boolean[] pressed = down(preview);
        long now = HudKitRender.now();
        // Filling and draining each take fadeMs.
        float rate = lastFrame < 0 || k.fadeMs <= 0 ? 1f : (now - lastFrame) / (float) k.fadeMs;
        lastFrame = now;
        for (int i = 0; i < lit.length; i++) {
            // Preview skips the fade so placement shows a steady W and LMB.
            if (preview) lit[i] = pressed[i] ? 1f : 0f;
            else lit[i] = Math.clamp(lit[i] + (pressed[i] ? rate : -rate), 0f, 1f);
        }

        Options o = Minecraft.getInstance().options;
        // Labels come from the current key bindings, so rebound keys show their own names.
        String[] wasd = {label(o.keyUp), label(o.keyLeft), label(o.keyDown), label(o.keyRight)};
        int leftCps = preview ? 9 : HudKitStats.cps(true);
        int rightCps = preview ? 4 : HudKitStats.cps(false);

        return new Body() {
            @Override
            public int width() {
                return wide;
            }

            @Override
            public int height() {
                return height;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, HudKitStyle style, int x, int y, int availableWidth) {
                int cell = size + gap;
                // D-pad, anchored at the block's left edge (stable while the cap labels change).
                key(g, style, x + cell, y, size, size, wasd[0], null, lit[FORWARD]);
                key(g, style, x, y + cell, size, size, wasd[1], null, lit[LEFT]);
                key(g, style, x + cell, y + cell, size, size, wasd[2], null, lit[BACK]);
                key(g, style, x + 2 * cell, y + cell, size, size, wasd[3], null, lit[RIGHT]);

                int row = y + 2 * cell;
                if (k.showMouse) {
                    // For size 20 and gap 2, wide is 64 and each mouse key is 31 wide. Placing RMB
                    // at wide - keyWidth lines its right edge up with the D-pad.
                    int keyWidth = (wide - gap) / 2;
                    key(g, style, x, row, keyWidth, size, "LMB", k.showCps ? leftCps + " CPS" : null, lit[ATTACK]);
                    key(g, style, x + wide - keyWidth, row, keyWidth, size, "RMB", k.showCps ? rightCps + " CPS" : null, lit[USE]);
                    row += cell;
                }
                if (k.showSpace) {
                    int sneakHeight = spaceHeight();
                    // The label is empty so key() draws only the plate. The 1px bar below stands
                    // in for the text.
                    key(g, style, x, row, wide, sneakHeight, "", null, lit[JUMP]);
                    int barWidth = wide / 3; // the Space key shows as a wide bar
                    int textColor = HudKitRender.lerp(style.valueColor, k.pressedTextColor, lit[JUMP]);
                    g.fill(x + (wide - barWidth) / 2, row + sneakHeight / 2,
                            x + (wide + barWidth) / 2, row + sneakHeight / 2 + 1, textColor);
                }
            }
        };
    }

    /**
     * One key cap: its own plate (lerped between the normal and pressed colours), an optional
     * centred label, and a smaller suffix line for the mouse keys' CPS.
     */
    private static void key(GuiGraphicsExtractor g, HudKitStyle style, int x, int y, int w, int h,
                            String label, @Nullable String suffix, float lit) {
        HudKitConfig.Keystrokes k = keys();
        HudKitRender.box(g, style, x, y, w, h,
                HudKitRender.lerp(style.backgroundColor, k.pressedColor, lit),
                HudKitRender.lerp(style.backgroundColor2, k.pressedColor, lit));
        // NONE draws no backplate, so tint the cap itself to show it pressed.
        if (style.background == HudKitStyle.Background.NONE && lit > 0f) {
            int base = k.pressedColor;
            // The pressed colour's alpha is scaled by the fade level. Alpha 0xFF at lit 0.5 gives
            // 128.
            int a = Math.round((base >>> 24) * lit);
            int fill = (a << 24) | (base & 0xFFFFFF);
            HudKitRender.fillRounded(g, x, y, w, h, fill,
                    style.corners == HudKitStyle.Corners.ROUNDED && w > 2 && h > 2);
        }
        if (label.isEmpty()) return;

        // The shadow is dropped once the key is more than half lit.
        boolean shadow = lit < 0.5f;
        int labelColor = HudKitRender.lerp(style.valueColor, k.pressedTextColor, lit);
        List<HudKitRender.Segment> line = List.of(new HudKitRender.Segment(label, labelColor, shadow));
        int labelWidth = HudKitRender.width(style, line);
        // With no suffix, the 8px glyph is centred vertically. With a suffix, the label moves up
        // to make room. For h 20 that puts it at y + 3.
        int labelY = suffix == null ? y + (h - 8) / 2
                : y + Math.max(1, h / 2 - 7);
        HudKitRender.draw(g, style, line, x + (w - labelWidth) / 2, labelY);
        if (suffix != null) {
            // The CPS line runs at half scale.
            g.pose().pushMatrix();
            // The origin is the key's horizontal centre, 10px under the label. Offsets after
            // scale(0.5) are in half-size units, so -width/2 centres the suffix.
            g.pose().translate(x + w / 2f, labelY + 10);
            g.pose().scale(0.5f, 0.5f);
            HudKitRender.text(g, style, suffix, -HudKitRender.width(style, suffix) / 2, 0, labelColor);
            g.pose().popMatrix();
        }
    }
}
