package dev.altevo.skyme.features.superanimations.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SuperAnimationsConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/** 2D drawing facade the effects paint through.
 *  <p>
 *  The effect code works in the stage's fixed {@value #W}x{@value #H} units; a frame
 *  is opened with {@link #begin(ScreenRectangle, float, float)} (which centres that
 *  space on the screen, scales it to fit, applies the shake offset and the size
 *  multiplier) and closed with {@link #end()}.
 *  <p>
 *  Colours are passed as packed RGB ints; {@link #alpha} is a global multiplier
 *  folded into {@link #argb}. Items are collected and extracted together by
 *  {@link #flushItems()}, which {@link #end()} calls. */
public final class Canvas {

	// Additive blending for glows and rays: overlapping light keeps brightening.
	public static final RenderPipeline ADDITIVE = RenderPipelines.register(
		RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
			.withLocation(SkyMe.id("pipeline/super_animations_additive"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.build()
	);

	/** Stage width in stage units. */
	public static final float W = 640;
	/** Stage height in stage units. */
	public static final float H = 360;

	private static Identifier tex(String n) {
		return SkyMe.id("textures/superanimations/" + n + ".png");
	}

	/** A soft radial blob, used by {@link #glow} and {@link #shadow}. */
	private static final Identifier GLOW = tex("glow");

	/** The God-ray texture used by {@link #rays} and {@link #ray}. */
	private static final Identifier RAY = tex("ray");
	/** The wedge texture drawn by {@link #wedge45}. */
	private static final Identifier WEDGE = tex("wedge");
	/** A ring texture and the vignette drawn by {@link #backdrop}. */
	private static final Identifier RIM = tex("rim"),
		VIGNETTE = tex("vignette");

	static final Identifier STAR = tex("star");
	static final Identifier SPARK = tex("spark");
	static final Identifier COIN = tex("coin");

	/** The angular width the ray texture is drawn at unscaled; the ray primitives
	 *  scale its height by {@code arc / RAY_ANGLE}. */
	private static final float RAY_ANGLE = (float) Math.toRadians(9.0);

	private final GuiGraphicsExtractor graphics;
	private final Font font;
	private final SuperAnimationsConfig config;
	private final int guiWidth, guiHeight;
	private final List<CutsceneItemsRenderer.Item> items = new ArrayList<>();
	private final long token;
	private @Nullable ScreenRectangle scissor;
	private int depth = 0;

	/** Global alpha multiplier applied to every draw. */
	public float alpha = 1;

	public Canvas(GuiGraphicsExtractor graphics, SuperAnimationsConfig config, long token) {
		this.graphics = graphics;
		this.font = Minecraft.getInstance().font;
		this.config = config;
		this.guiWidth = graphics.guiWidth();
		this.guiHeight = graphics.guiHeight();
		this.token = token;
	}

	public SuperAnimationsConfig config() {
		return config;
	}

	public int guiWidth() {
		return guiWidth;
	}

	public int guiHeight() {
		return guiHeight;
	}

	/** the raw extractor, for the rare direct blit a primitive does not cover */
	public GuiGraphicsExtractor graphics() {
		return graphics;
	}

	/** the token passed on to the item picture-in-picture state */
	public long token() {
		return token;
	}

	public @Nullable ScreenRectangle scissor() {
		return scissor;
	}

	/** The screen scale that fits the {@value #W}x{@value #H} stage into the GUI,
	 *  the size multiplier excluded. */
	public float stageScale() {
		// Example: a 480x300 GUI gives min(0.75, 0.833) = 0.75, so the stage is 480x270, offset 15
		// down.
		return Math.min(guiWidth / W, guiHeight / H);
	}

	/** Opens the frame: centres the stage space on the screen, scales it to fit,
	 *  applies the shake offset and scales by config.size about the stage centre. */
	public void begin(@Nullable ScreenRectangle scissor, float shakeX, float shakeY) {
		this.scissor = scissor;
		if (scissor != null)
			graphics.enableScissor(scissor.left(), scissor.top(), scissor.right(), scissor.bottom());
		float s = stageScale();
		graphics.pose().pushMatrix();
		graphics.pose().translate((guiWidth - W * s) / 2, (guiHeight - H * s) / 2);
		graphics.pose().scale(s, s);
		// The size multiplier scales every effect about the centre of the stage.
		float sz = config.size / 100f;
		// The shake is added to the pivot before the size scale. It therefore moves the stage in
		// stage units and is not multiplied by config.size.
		graphics.pose().translate(W / 2 + shakeX, H / 2 + shakeY);
		graphics.pose().scale(sz, sz);
		graphics.pose().translate(-W / 2, -H / 2);
		// Pushes are counted from here so that end can unwind any left open.
		depth = 0;
	}

	/** flushes deferred items and closes the frame (and any {@link #push()} left open) */
	public void end() {
		// This must run before scissor is cleared below, since the flushed entry carries the
		// scissor.
		flushItems();
		// Unbalanced pushes are popped so the popMatrix below removes the matrix begin pushed.
		while (depth > 0)
			pop();
		graphics.pose().popMatrix();
		if (scissor != null)
			graphics.disableScissor();
		scissor = null;
	}

	// ---- transform stack -----------------------------------------------------

	public void push() {
		graphics.pose().pushMatrix();
		depth++;
	}

	public void pop() {
		graphics.pose().popMatrix();
		depth--;
	}

	public void translate(float x, float y) {
		graphics.pose().translate(x, y);
	}

	public void rotate(float radians) {
		graphics.pose().rotate(radians);
	}

	public void scale(float x, float y) {
		graphics.pose().scale(x, y);
	}

	// ---- colour --------------------------------------------------------------

	/** packs @param rgb with @param a and the global alpha into an ARGB colour */
	public int argb(int rgb, float a) {
		// Any alpha bits in rgb are masked off. The combined alpha is clamped before packing.
		// Example: a 0.5 with global alpha 0.5 gives 63.75, which rounds to 64.
		return ARGB.color(Math.round(Mth.clamp(a * alpha, 0, 1) * 255), rgb & 0xFFFFFF);
	}

	/** a packed RGB colour from HSL (@param h degrees; @param s, @param l 0-1) */
	public static int hsl(float h, float s, float l) {
		// Java's % keeps the sign, so negative hues are wrapped first. Example: -30 becomes 330,
		// then 0.9167.
		float hh = (h % 360 + 360) % 360 / 360;
		float q = l < .5f ? l * (1 + s) : l + s - l * s;
		float p = 2 * l - q;
		float r = hue2rgb(p, q, hh + 1 / 3f);
		float g = hue2rgb(p, q, hh);
		float b = hue2rgb(p, q, hh - 1 / 3f);
		return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}

	private static float hue2rgb(float p, float q, float t) {
		// hh plus or minus one third can leave 0..1, so t is wrapped back in.
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1 / 6f) return p + (q - p) * 6 * t;
		if (t < 1 / 2f) return q;
		if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
		return p;
	}

	/** a packed RGB colour lightened ({@code amount > 0}) or darkened
	 *  ({@code amount < 0}): each channel is moved towards white or black by
	 *  {@code amount} */
	public static int shade(int rgb, float amount) {
		return (shadeChannel(rgb >> 16 & 0xFF, amount) << 16)
			| (shadeChannel(rgb >> 8 & 0xFF, amount) << 8)
			| shadeChannel(rgb & 0xFF, amount);
	}

	private static int shadeChannel(int v, float amount) {
		// Example: amount -0.5 turns 200 into 100; amount 0.5 turns 100 into 177.5, which rounds
		// to 178.
		return Math.round(amount < 0 ? v * (1 + amount) : v + (255 - v) * amount);
	}

	// ---- primitives ----------------------------------------------------------

	/** a full-screen dim plus vignette at @p a scaled by the darkness setting;
	 *  drawn with an identity pose so it ignores the stage transform */
	public void backdrop(float a, int rgb) {
		// Darkness is a percentage. Example: a 0.6 at darkness 50 gives 0.3.
		a = Mth.clamp(a * config.darkness / 100, 0, 1);
		if (a <= .003f)
			return;
		graphics.pose().pushMatrix();
		// Identity makes the dim cover the whole GUI whatever the stage transform is.
		graphics.pose().identity();
		graphics.fill(0, 0, guiWidth, guiHeight, argb(rgb, a));
		// The 128x72 vignette is stretched to the GUI size. It is drawn at 80% of the dim's alpha.
		graphics.pose().scale(guiWidth / 128f, guiHeight / 72f);
		graphics.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0, 128, 72, 128, 72,
			argb(0xFFFFFF, Math.min(1, a * .8f)));
		graphics.pose().popMatrix();
	}

	/** a filled stage rect */
	public void rect(float x, float y, float w, float h, int rgb, float a) {
		if (a * alpha <= .003f || w <= 0 || h <= 0)
			return;
		graphics.pose().pushMatrix();
		graphics.pose().translate(x, y);
		// fill takes ints, so a unit square is scaled to allow fractional stage rects.
		graphics.pose().scale(w, h);
		graphics.fill(0, 0, 1, 1, argb(rgb, a));
		graphics.pose().popMatrix();
	}

	/** a hollow rect outline of @p t stage units */
	public void outline(float x, float y, float w, float h, int rgb, float a, float t) {
		rect(x, y, w, t, rgb, a);
		rect(x, y + h - t, w, t, rgb, a);
		// The side bars skip the top and bottom bands so corners are not drawn twice at double
		// alpha.
		rect(x, y + t, t, h - 2 * t, rgb, a);
		rect(x + w - t, y + t, t, h - 2 * t, rgb, a);
	}

	/** a thick segment from (@p x1, @p y1) to (@p x2, @p y2), drawn as a rotated rect */
	public void line(float x1, float y1, float x2, float y2, float t, int rgb, float a) {
		float len = (float) Math.hypot(x2 - x1, y2 - y1);
		push();
		translate(x1, y1);
		rotate((float) Math.atan2(y2 - y1, x2 - x1));
		rect(0, -t / 2, len, t, rgb, a);
		pop();
	}

	/** a soft radial blob (additive); large ones are skipped unless white flashes are enabled */
	public void glow(float cx, float cy, float r, int rgb, float a) {
		// && binds tighter than ||, so the radius cap of 400 only applies when white flashes are
		// off.
		if (a * alpha <= .003f || r <= 0 || r >= 400 && !config.whiteFlashes)
			return;
		sprite(GLOW, 64, cx, cy, r * 2, 0, rgb, a, true);
	}

	/** @p n additive God rays of length @p len about (@p cx, @p cy), evenly spaced
	 *  from @p rot; each spoke's angular width is {@code PI / n * 0.7} */
	public void rays(float cx, float cy, float len, int n, float rot, int rgb, float a) {
		if (!config.lightRays || a * alpha <= .003f)
			return;
		// Example: n 8 gives 0.275 rad, about 15.75 degrees, so widthScale is 1.75. When n is 0 or
		// less, no spokes are drawn.
		float oa = (float) (Math.PI / n * .7);
		float widthScale = oa / RAY_ANGLE;
		for (int i = 0; i < n; i++) {
			push();
			translate(cx, cy);
			// Each spoke is shifted by half its width.
			rotate(rot + (float) (i * Math.PI * 2 / n) + oa / 2);
			scale(len / 256, widthScale * len / 256);
			// The 48-high texture is drawn from -24 so it is centred on the spoke axis.
			graphics.blit(ADDITIVE, RAY, 0, -24, 0, 0, 256, 48, 256, 48, argb(rgb, a));
			pop();
		}
	}

	/** the wedge texture at (@p x, @p y), rotated by @p rot and scaled to @p size */
	public void wedge45(float x, float y, float size, float rot, int rgb, float a) {
		push();
		translate(x, y);
		rotate(rot);
		// The wedge hangs from its top-left corner at the pivot; it is not centred.
		scale(size / 256, size / 256);
		graphics.blit(RenderPipelines.GUI_TEXTURED, WEDGE, 0, 0, 0, 0, 256, 256, 256, 256, argb(rgb, a));
		pop();
	}

	/** the ring texture centred on (@p cx, @p cy) with radius @p r */
	public void rim(float cx, float cy, float r, int rgb, float a) {
		push();
		translate(cx - r, cy - r);
		// The 512 texture at r/256 spans 2r, with its corner placed at cx-r, cy-r.
		scale(r / 256, r / 256);
		graphics.blit(RenderPipelines.GUI_TEXTURED, RIM, 0, 0, 0, 0, 512, 512, 512, 512, argb(rgb, a));
		pop();
	}

	/** a solid wedge tapering downwards from (@p x, @p y), built from 12 rows */
	public void pointer(float x, float y, float h, float w, int rgb, float a) {
		int rows = 12;
		float rh = h / rows;
		for (int i = 0; i < rows; i++) {
			// w is a half-width: row 0 spans 2w and the last row spans 2w/12. The extra 0.3 height
			// overlaps rows to hide seams.
			float tw = w * (1 - (float) i / rows);
			rect(x - tw, y + i * rh, tw * 2, rh + .3f, rgb, a);
		}
	}

	/** one square sprite of @p size texels, drawn about centre (@p cx, @p cy) and
	 *  scaled to @p box stage units */
	public void sprite(Identifier tex, int size, float cx, float cy,
						  float box, float rot, int rgb, float a, boolean additive) {
		if (a * alpha <= .003f)
			return;
		push();
		translate(cx, cy);
		if (rot != 0) rotate(rot);
		// Integer halving: size 64 draws from -32. An odd size sits half a texel off centre.
		scale(box / size, box / size);
		graphics.blit(additive ? ADDITIVE : RenderPipelines.GUI_TEXTURED, tex,
			-size / 2, -size / 2, 0, 0, size, size, size, size, argb(rgb, a));
		pop();
	}

	/** one uv-rect of a texture drawn at (@p cx, @p cy) with top-left origin,
	 *  scaled to @p w x @p h stage units */
	public void image(Identifier tex, int texW, int texH, float u, float v, int srcW, int srcH,
						 float cx, float cy, float w, float h, int rgb, float a, boolean additive) {
		// Only zero is rejected here, so a negative w or h mirrors the image. region rejects
		// negatives instead.
		if (a * alpha <= .003f || w == 0 || h == 0 || srcW <= 0 || srcH <= 0)
			return;
		push();
		translate(cx, cy);
		scale(w / srcW, h / srcH);
		graphics.blit(additive ? ADDITIVE : RenderPipelines.GUI_TEXTURED, tex,
			0, 0, u, v, srcW, srcH, texW, texH, argb(rgb, a));
		pop();
	}

	/** a sprite squashed horizontally by @p sx about its centre (@p cx, @p cy) */
	public void sprite(Identifier tex, int size, float cx, float cy,
						  float box, float sx, float rot, int rgb, float a) {
		push();
		translate(cx, cy);
		// The squash is floored at 0.05 so the pose never collapses or mirrors.
		scale(Math.max(.05f, sx), 1);
		sprite(tex, size, 0, 0, box, rot, rgb, a, false);
		pop();
	}

	/** a texture by name under the stage texture root */
	public static Identifier texture(String name) {
		return tex(name);
	}

	/** one cell of a sheet drawn at @p w x @p h stage units */
	public void region(Identifier tex, int texW, int texH, int u, int v, int cellW, int cellH,
						  float cx, float cy, float w, float h, int rgb, float a, boolean additive) {
		if (a * alpha <= .003f || w <= 0 || h <= 0 || cellW <= 0 || cellH <= 0)
			return;
		push();
		translate(cx, cy);
		scale(w / cellW, h / cellH);
		graphics.blit(additive ? ADDITIVE : RenderPipelines.GUI_TEXTURED, tex,
			0, 0, u, v, cellW, cellH, cellW, cellH, texW, texH, argb(rgb, a));
		pop();
	}

	/** one additive God ray of length @p len from (@p cx, @p cy) at @p rot, with
	 *  angular width @p oa radians */
	public void ray(float cx, float cy, float len, float rot, float oa, int rgb, float a) {
		if (!config.lightRays || a * alpha <= .003f || len <= 0)
			return;
		push();
		translate(cx, cy);
		rotate(rot);
		scale(len / 256, oa / RAY_ANGLE * len / 256);
		graphics.blit(ADDITIVE, RAY, 0, -24, 0, 0, 256, 48, 256, 48, argb(rgb, a));
		pop();
	}

	/** a soft black blob centred on (@p cx, @p cy), stretched to @p w by @p h */
	public void shadow(float cx, float cy, float w, float h, float a) {
		if (a * alpha <= .003f || w <= 0 || h <= 0)
			return;
		push();
		translate(cx, cy);
		// A glow of diameter 2h stretched by w/h spans 2w by 2h. rgb 0 makes it black.
		scale(w / h, 1);
		sprite(GLOW, 64, 0, 0, h * 2, 0, 0, a, false);
		pop();
	}

	/** a stroked arc from @p a1 to @p a2 as a chain of rotated rects */
	public void arc(float cx, float cy, float r, float a1, float a2, float t, int rgb, float a) {
		// There is one segment per roughly 6 stage units of arc, with at least 2. Example: r 60
		// over a full turn is 377/6, so 63 segments.
		int n = Math.max(2, (int) Math.ceil(Math.abs(a2 - a1) * r / 6));
		float da = (a2 - a1) / n;
		for (int i = 0; i < n; i++) {
			float seg = a1 + i * da, am = (seg + (seg + da)) / 2;
			// Each segment is half a chord plus t/2 on each side, so neighbours overlap at the
			// joints.
			float hl = (float) (Math.sin(Math.abs(da) / 2) * r) + t / 2;
			float x = cx + (float) Math.cos(am) * r, y = cy + (float) Math.sin(am) * r;
			push();
			translate(x, y);
			// A quarter turn lines the rect up with the tangent.
			rotate(am + (float) Math.PI / 2);
			rect(-hl, -t / 2, hl * 2, t, rgb, a);
			pop();
		}
	}

	/** a small panel with clipped corners, a top sheen line and a 1px border */
	public void panel(float x, float y, float w, float h, int fillRgb, float aFill,
							int borderRgb, float aBorder) {
		// The fill has its corners cut by one unit. The border sits one unit outside it, with
		// single-unit dots at the inner corners.
		rect(x + 1, y, w - 2, h, fillRgb, aFill);
		rect(x, y + 1, 1, h - 2, fillRgb, aFill);
		rect(x + w - 1, y + 1, 1, h - 2, fillRgb, aFill);
		rect(x + 2, y + 1, w - 4, 1, 0xFFFFFF, .12f * aFill);
		rect(x + 1, y - 1, w - 2, 1, borderRgb, aBorder);
		rect(x + 1, y + h, w - 2, 1, borderRgb, aBorder);
		rect(x - 1, y + 1, 1, h - 2, borderRgb, aBorder);
		rect(x + w, y + 1, 1, h - 2, borderRgb, aBorder);
		rect(x, y, 1, 1, borderRgb, aBorder);
		rect(x + w - 1, y, 1, 1, borderRgb, aBorder);
		rect(x, y + h - 1, 1, 1, borderRgb, aBorder);
		rect(x + w - 1, y + h - 1, 1, 1, borderRgb, aBorder);
	}

	/** alignment of {@link #text} about its x anchor */
	public enum Align {LEFT, CENTER, RIGHT}

	/** text at (@p x, @p y) with glyph height @p size stage units (the game font
	 *  at scale size/10), with a drop shadow */
	public void text(String s, float x, float y, float size, int rgb, Align align, float a, boolean bold) {
		// Text uses a higher cutoff (0.02) than shapes.
		if (a * alpha <= .02f || s.isEmpty() || size <= 0)
			return;
		MutableComponent c = bold ? Component.literal(s).withStyle(ChatFormatting.BOLD) : Component.literal(s);
		float sc = size / 10f;
		int w = font.width(c);
		float ox = switch (align) {
			case LEFT -> 0;
			case CENTER -> w / 2f;
			case RIGHT -> w;
		};
		push();
		translate(x, y);
		scale(sc, sc);
		// Text takes int offsets, so centring an odd width loses half a font unit. The -4 lifts
		// the line so y lands near the glyph middle.
		graphics.text(font, c, Math.round(-ox), -4, argb(rgb, a), true);
		pop();
	}

	/** like {@link #text} but without a drop shadow */
	public void ink(String s, float x, float y, float size, int rgb, Align align, float a, boolean bold) {
		if (a * alpha <= .02f || s.isEmpty() || size <= 0)
			return;
		MutableComponent c = bold ? Component.literal(s).withStyle(ChatFormatting.BOLD) : Component.literal(s);
		float sc = size / 10f;
		int w = font.width(c);
		float ox = switch (align) {
			case LEFT -> 0;
			case CENTER -> w / 2f;
			case RIGHT -> w;
		};
		push();
		translate(x, y);
		scale(sc, sc);
		graphics.text(font, c, Math.round(-ox), -4, argb(rgb, a), false);
		pop();
	}

	/** the width of text set at @p size stage units */
	public float textWidth(String s, float size, boolean bold) {
		MutableComponent c = bold ? Component.literal(s).withStyle(ChatFormatting.BOLD) : Component.literal(s);
		return font.width(c) * size / 10;
	}

	/** centred plain text - the common case */
	public void text(String s, float x, float y, float size, int rgb, float a) {
		text(s, x, y, size, rgb, Align.CENTER, a, false);
	}

	/** bold text centred on @p cx with one hue per letter, each letter bobbing on a
	 *  sine wave driven by @p phase */
	public void rainbow(String s, float cx, float y, float size, float phase, float a) {
		if (a * alpha <= .02f || size <= 0)
			return;
		float sc = size / 10f;
		// The total width is taken on the whole bold string, while letters advance by their own
		// widths.
		float totalw = font.width(Component.literal(s).withStyle(ChatFormatting.BOLD)) * sc;
		float cx0 = cx - totalw / 2, x = cx0;
		for (int i = 0; i < s.length(); i++) {
			MutableComponent c = Component.literal(String.valueOf(s.charAt(i))).withStyle(ChatFormatting.BOLD);
			// The letters bob 2 stage units, each one radian out of phase with the last. Hues step
			// 28 degrees per letter.
			float yy = y + (float) Math.sin(phase * 8 + i) * 2;
			int rgb = hsl(i * 28 + phase * 220, .95f, .62f);
			push();
			translate(x, yy);
			scale(sc, sc);
			graphics.text(font, c, 0, -4, argb(rgb, a), true);
			pop();
			x += font.width(c) * sc;
		}
	}

	/** queues an item model centred at (@p x, @p y) at @p size stage units. The
	 *  position, screen size and rotation are taken from the current pose, so the
	 *  item is drawn later by {@link #flushItems()} in screen space. */
	public void item(ItemStack stack, float x, float y, float size,
						float tilt, float kx, float ky) {
		// Here a is the item's scaled size, not an opacity: item models are not faded, so the
		// global alpha shrinks them instead. Example: size 32 at alpha 0.25 gives 8. Alpha above 1
		// never enlarges, and at 0.5 units or less the item is dropped.
		float a = size * Math.min(1, alpha);
		if (stack == null || stack.isEmpty() || a <= .5f)
			return;
		if (stack.is(Items.PLAYER_HEAD))
			// player heads are turned half a turn
			tilt += (float) Math.PI;
		// The pose is copied now because the item is only extracted at flush time, after the
		// effect has popped this transform.
		Matrix3x2f m = new Matrix3x2f(graphics.pose());
		var pos = m.transformPosition(x, y, new Vector2f());
		// The screen scale comes from the first column's length, so under a non-uniform scale only
		// the x factor is used.
		float sx = a * (float) Math.hypot(m.m00(), m.m01());
		// The pose's rotation is folded into ky so the item turns with the stage.
		float rot = (float) Math.atan2(m.m01(), m.m00());
		ItemStackRenderState state = new ItemStackRenderState();
		Minecraft mc = Minecraft.getInstance();
		mc.getItemModelResolver().updateForTopItem(state, stack,
			ItemDisplayContext.FIXED,
			mc.level, mc.player, 0);
		// Stacks that resolve to no model are dropped.
		if (state.isEmpty())
			return;
		items.add(new CutsceneItemsRenderer.Item(state, pos.x, pos.y, sx, tilt, kx, ky + rot));
	}

	/** extracts the queued items as one picture-in-picture entry, then clears them */
	public void flushItems() {
		if (items.isEmpty())
			return;
		// All items queued since the last flush become one full-GUI entry, clipped by the scissor
		// active at flush time.
		graphics.guiRenderState.addPicturesInPictureState(new CutsceneItemsRenderer.State(
			List.copyOf(items), token, 0, 0, guiWidth, guiHeight, scissor));
		items.clear();
	}

	/** a texture region (@p tx0,@p ty0)-(@p tx1,@p ty1) mapped onto the
	 *  parallelogram with origin (@p ox, @p oy) and edge vectors (@p ac1x, @p ac1y)
	 *  and (@p ac2x, @p ac2y); a mirrored (negative determinant) quad is flipped
	 *  along its first edge with the u range swapped */
	public void quad(Identifier tex, int texW, int texH, float tx0, float ty0, float tx1, float ty1,
							 float ox, float oy, float ac1x, float ac1y, float ac2x, float ac2y,
							 int rgb, float alpha, boolean additive) {
		if (alpha * this.alpha <= .003f)
			return;
		float det = ac1x * ac2y - ac1y * ac2x;
		if (Math.abs(det) < 1e-4f)
			return;            // degenerate quad; skip it
		if (det < 0) {
			// Moving the origin to the far end of edge 1 and negating that edge keeps the same
			// parallelogram but makes the determinant positive. Swapping u keeps the texture
			// facing the same way. Example: ac1 (10,0) and ac2 (0,-5) give det -50; afterwards ac1
			// is (-10,0) and det is 50.
			ox += ac1x; oy += ac1y;
			ac1x = -ac1x; ac1y = -ac1y;
			float t = tx0; tx0 = tx1; tx1 = t;
		}
		// After a swap, sw is negative. The blit is drawn one unit square, which the pose
		// multiplied below maps onto the parallelogram.
		int sw = Math.round(tx1 - tx0), sh = Math.round(ty1 - ty0);
		if (sw == 0 || sh == 0)
			return;
		push();
		// The columns are ac1, ac2 and the origin, so unit x runs along edge 1 and unit y along
		// edge 2.
		graphics.pose().mul(new Matrix3x2f(ac1x, ac1y, ac2x, ac2y, ox, oy));
		graphics.blit(additive ? ADDITIVE : RenderPipelines.GUI_TEXTURED, tex,
			0, 0, tx0, ty0, 1, 1, sw, sh, texW, texH, argb(rgb, alpha));
		pop();
	}

}
