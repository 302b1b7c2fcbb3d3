package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.chat.CopyBigDrops;
import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Debris;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Shared scene pieces: item cards, captions, panels and the rarity palette. */
public final class SceneArt {

	private SceneArt() {}

	public static final int COMMON = 0xFFFFFF;
	public static final int UNCOMMON = 0x55FF55;
	public static final int RARE = 0x5555FF;
	public static final int EPIC = 0xAA00AA;
	public static final int LEGENDARY = 0xFFAA00;
	public static final int MYTHIC = 0xFF55FF;
	public static final int DIVINE = 0x55FFFF;
	public static final int SPECIAL = 0xFF5555;

	public static final Debris.Sheet SHARDS = new Debris.Sheet(tex("shared", "fx_shard_ice"), 32, 8, 4);
	public static final Debris.Sheet DUST = new Debris.Sheet(tex("shared", "fx_dust"), 32, 8, 4);
	public static final Debris.Sheet EMBERS = new Debris.Sheet(tex("shared", "fx_ember"), 32, 8, 4);
	public static final Debris.Sheet SMOKE = new Debris.Sheet(tex("shared", "fx_smoke"), 128, 16, 8);
	public static final Debris.Sheet SLASH = new Debris.Sheet(tex("shared", "fx_slash"), 192, 32, 6);
	public static final Debris.Sheet SHOCKWAVE = new Debris.Sheet(tex("shared", "fx_shockwave"), 384, 64, 6);

	/** A texture under {@code textures/superanimations/<folder>/<name>.png}. */
	public static Identifier tex(String folder, String name) {
		return SkyMe.id("textures/superanimations/" + folder + "/" + name + ".png");
	}

	/** A drop shown in a scene: its id, the item card and an optional stand-in icon. */
	public record SceneDrop(String id, DropItem item, @Nullable Identifier icon) {

		/**
		 * Empty stacks and paper count as not real, so draw() and finale() use the icon instead
		 * whenever one is set.
		 */
		public boolean real() {
			ItemStack stack = item.stack();
			return !stack.isEmpty() && !stack.is(Items.PAPER);
		}

		public String name() {
			return item.name();
		}

		public double price() {
			return item.price();
		}

		public int color() {
			return item.rarityColor();
		}

		public SceneDrop withBanner(String bannerText, int bannerColor, @Nullable String odds) {
			DropItem i = item;
			return new SceneDrop(id, new DropItem(i.name(), i.rarityColor(), i.stack(), i.price(),
					bannerText, bannerColor, odds, i.first()), icon);
		}
	}

	/**
	 * Unit price comes from Drops.price, and fallbackPrice is used only when that is zero or less.
	 * The total is unit * count, e.g. 1500 at 2,000 each gives "Name x1,500" worth 3,000,000.
	 */
	public static SceneDrop drop(String id, String name, int rarityColor, double fallbackPrice, int count, @Nullable Identifier icon) {
		double unit = Drops.price(id);
		if (unit <= 0) unit = fallbackPrice;
		String display = count > 1 ? name + " x" + String.format(Locale.ROOT, "%,d", count) : name;
		return new SceneDrop(id, new DropItem(display, rarityColor, Drops.stack(id, name), unit * count), icon);
	}

	/**
	 * Indexed directly by the rare-drop tier, so only tiers 0 to 3 are valid here; tier 3 gives a
	 * banner colour of -1.
	 */
	private static final int[] TIER_COLORS = {0x5555FF, 0xAA00AA, 0xFF55FF, -1};

	/** Rebuilds a drop from a chat drop line (text plus its component). */
	public static @Nullable SceneDrop fromDropLine(Component component, String rawLine,
			Set<String> known, Function<String, @Nullable Identifier> icons) {
		// Unparsed lines and pet drops yield null. Candidate order matters because the first id
		// found in known wins.
		CopyBigDrops.Drop drop = CopyBigDrops.parse(rawLine);
		if (drop == null || drop.pet()) return null;
		String id = null;
		for (String candidate : CopyBigDrops.candidateIds(component, drop)) {
			if (known.contains(candidate)) {
				id = candidate;
				break;
			}
		}
		if (id == null) return null;
		int tier = Triggers.rareDropTier(rawLine);
		// The count is printed without digit grouping here, unlike drop(String, ...).
		String display = drop.count() > 1 ? drop.name() + " x" + drop.count() : drop.name();
		ItemStack stack = Drops.stack(id, drop.name());
		int color = nameColor(component, drop.name());
		// There is no fallback price here, so the value is whatever Drops.price returns times the
		// count.
		DropItem item = new DropItem(display, color, stack, Drops.price(id) * drop.count(),
				tier >= 0 ? RareDropFinale.bannerText(tier) : null, tier >= 0 ? TIER_COLORS[tier] : 0, null, null);
		return new SceneDrop(id, item, icons.apply(id));
	}

	/** Colour of the first styled segment containing the name, white if none has one. */
	public static int nameColor(Component component, String name) {
		// Single-slot array so the visitor lambda can write it. -1 marks "nothing found yet", and
		// the guard keeps the first match while Optional.empty() lets the visit run to the end.
		final int[] color = {-1};
		component.visit((style, text) -> {
			if (color[0] == -1 && text.contains(name) && style.getColor() != null)
				color[0] = style.getColor().getValue();
			return Optional.empty();
		}, Style.EMPTY);
		return color[0] == -1 ? 0xFFFFFF : color[0];
	}

	/** The item, or its icon when the drop has no real stack. */
	public static void drop(Canvas c, SceneDrop d, float cx, float cy, float size, float rot, float alpha) {
		// The icon path always draws at full alpha, whatever alpha is passed.
		if (!d.real() && d.icon() != null) icon(c, d.icon(), cx, cy, size, rot, 0xFFFFFF, 1f);
		else c.item(d.item().stack(), cx, cy, size, rot, alpha, 0f);
	}

	/**
	 * An icon texture drawn as a flat billboard turned by {@code rot}, with darkened
	 * copies stacked behind it to fake some thickness.
	 */
	public static void icon(Canvas c, Identifier tex, float cx, float cy, float size, float rot, int color, float alpha) {
		// cos(rot) is the visible width fraction. The 0.08 floor keeps an edge-on billboard as a
		// sliver, and a negative width mirrors the back face. Edge-on (exactly 0) counts as front.
		float edge = (float) Math.cos(rot);
		float s = Math.max(0.08f, Math.abs(edge)) * size * Math.signum(edge == 0f ? 1 : edge);
		// The thickness offset grows with sin(rot), e.g. size 72 at rot π/2 gives depth 4.5, so
		// the farthest copy sits 7.2 px off.
		float depth = (float) Math.sin(rot) * size / 16f;
		// Copies are drawn farthest first so nearer ones overlap them, with the real face last on
		// top.
		for (int i = 4; i >= 1; i--) {
			float off = depth * i / 4f * 1.6f;
			c.quad(tex, 32, 32, 0, 0, 32, 32, cx - s / 2f + off, cy - size / 2f, s, 0, 0, size,
					Canvas.shade(color, -0.55f), alpha, false);
		}
		c.quad(tex, 32, 32, 0, 0, 32, 32, cx - s / 2f, cy - size / 2f, s, 0, 0, size, color, alpha, false);
	}

	/**
	 * The finale card for whatever dropped. A real item renders as usual; a drop with
	 * only an icon gets the card without a stack, and its icon tumbles in and settles.
	 */
	public static void finale(Canvas c, float t, float startAt, SceneDrop d, float y) {
		if (d.real() || d.icon() == null) {
			Pieces.finale(c, t, startAt, d.item(), y);
			return;
		}
		DropItem i = d.item();
		// The card is drawn with an empty stack so it shows no item, and the icon is then drawn
		// over it.
		Pieces.finale(c, t, startAt, new DropItem(i.name(), i.rarityColor(), ItemStack.EMPTY,
				i.price(), i.bannerText(), i.bannerColor(), i.odds(), i.first()), y);
		float lt = t - startAt;
		if (lt < 0f) return;
		float iy = y + (float) Math.sin(lt * 2f) * 4f;                 // idle bob
		// Spin falls from 6 rad at lt 0 to 0 at lt 1.2.
		float spin = Math.max(0f, 1.2f - lt) * 5f;                     // forward tumble early on
		// The sway only comes in over the 1.2 to 2.0 window, after the tumble ends.
		float settle = (float) Math.sin(lt * 1.1f) * 0.35f * Cutscene.prog(lt, 1.2f, 2.0f);
		// The pop-in scale runs over the first 0.5 s after startAt.
		icon(c, d.icon(), 320f, iy, 72f * Cutscene.easeBack(Cutscene.prog(t, startAt, startAt + 0.5f)), spin + settle, 0xFFFFFF, 1f);
	}

	/** Localised fumble caption text. */
	public static String fumble(String key, Object... args) {
		return I18n.get("skyme.superAnimations.fumble." + key, args);
	}

	/**
	 * The caption on a floating plate. Pops in with a wobble that dies down, with an
	 * optional subtitle fading in below.
	 */
	public static void fumbleCaption(Canvas c, float t, float startAt, String title, String sub, float baseY, int color) {
		float lt = t - startAt;
		if (lt < 0f) return;
		float a = Cutscene.prog(lt, 0f, 0.2f);
		float s = Cutscene.prog(lt, 0.3f, 0.55f);
		// Shrinks the subtitle so it is at most 570 wide, capped at size 11. For example, 1140
		// wide at size 11 gives 5.5. The max(1) guards zero-width text.
		float supScale = sub.isEmpty() ? 0f : Math.min(11f, 11f * 570f / Math.max(1f, c.textWidth(sub, 11f, false)));
		// The plate fits the wider of the two lines plus 36 of padding.
		float width = Math.max(c.textWidth(title, 18f, true), sub.isEmpty() ? 0f : c.textWidth(sub, supScale, false)) + 36f;
		float height = sub.isEmpty() ? 30f : 48f;
		c.shadow(320f, baseY + height / 2f - 8f, width * 0.6f, height, 0.4f * a);
		c.panel(320f - width / 2f, baseY - 15f, width, height, 0x0C0A12, 0.8f * a, Canvas.shade(color, -0.3f), 0.9f * a);
		float pop = Cutscene.easeBack(Cutscene.prog(lt, 0f, 0.35f));
		// Damped wobble: 0.09 rad amplitude decaying by e^(-3.5·lt), about 0.003 rad by lt 1.
		float settle = (float) (Math.sin(lt * 16f) * 0.09f * Math.exp(-lt * 3.5f));
		c.push();
		// Translate first so rotation and scale pivot on the caption anchor. push/pop keeps them
		// off the subtitle.
		c.translate(320f, baseY);
		c.rotate(settle);
		c.scale(pop, pop);
		c.text(title, 0f, 0f, 18f, color, Canvas.Align.CENTER, a, true);
		c.pop();
		if (!sub.isEmpty())
			c.text(sub, 320f, baseY + 20f, supScale, 0xD8D8E0, Canvas.Align.CENTER, s, false);
	}

	/** A small nameplate chip above an actor. */
	public static void nameTag(Canvas c, String name, float x, float y, int color, float a) {
		// Skips tags that are all but invisible.
		if (a <= 0.02f) return;
		float w = c.textWidth(name, 12f, true) + 14f;
		c.panel(x - w / 2f, y - 9f, w, 18f, 0x0C0A12, 0.78f * a, Canvas.shade(color, -0.35f), 0.8f * a);
		c.text(name, x, y + 0.5f, 12f, color, Canvas.Align.CENTER, a, true);
	}

	/** A comic word, popped big and drifting up before it fades out. */
	public static void comicWord(Canvas c, float t, float startAt, String text, float x, float y, float size, int color) {
		float lt = t - startAt;
		// A word lives 1.1 s and fades over its last 0.4 s.
		if (lt < 0f || lt > 1.1f) return;
		float pop = Cutscene.easeBack(Cutscene.prog(lt, 0f, 0.18f));
		float drift = lt * 16f;
		float jitter = (float) (Math.sin(lt * 22f) * 0.07f * Math.exp(-lt * 4f));
		c.push();
		c.translate(x, y - drift);
		c.rotate(-0.14f + jitter);                                     // fixed comic tilt
		c.scale(pop, pop);
		c.text(text, 0f, 0f, size, color, Canvas.Align.CENTER, 1f - Cutscene.prog(lt, 0.7f, 1.1f), true);
		c.pop();
	}

	public static final Identifier SLOT = tex("shared", "ui_slot");
	public static final Identifier SLOT_RARE = tex("shared", "ui_slot_rare");

	/** An inventory slot tile, the rare variant when asked. */
	public static void slot(Canvas c, float cx, float cy, float size, boolean rare, float a) {
		c.quad(rare ? SLOT_RARE : SLOT, 18, 18, 0, 0, 18, 18, cx - size / 2f, cy - size / 2f,
				size, 0, 0, size, 0xFFFFFF, a, false);
	}

	/** A dark panel with an outer border and an inner accent line. */
	public static void panel(Canvas c, float x, float y, float w, float h, float a, int border, int accent) {
		c.rect(x, y, w, h, 0x0E1420, 0.94f * a);
		c.outline(x, y, w, h, border, a, 2f);
		c.outline(x + 2f, y + 2f, w - 4f, h - 4f, accent, a * 0.6f, 1f);
	}

	/** "UNCOMMON" etc. from a colour, for subtitles and captions. */
	public static String rarity(int color) {
		// The alpha byte is masked off so ARGB colours match too. Unknown colours give an empty
		// string.
		return switch (color & 0xFFFFFF) {
			case LEGENDARY -> "LEGENDARY";
			case EPIC -> "EPIC";
			case MYTHIC -> "MYTHIC";
			case RARE -> "RARE";
			case UNCOMMON -> "UNCOMMON";
			case COMMON -> "COMMON";
			case DIVINE -> "DIVINE";
			case SPECIAL -> "SPECIAL";
			default -> "";
		};
	}

	/** Numeric rarity level from a colour, -1 if unknown. */
	public static int rarityLevel(int color) {
		return switch (color & 0xFFFFFF) {
			case COMMON -> 0;
			case UNCOMMON -> 1;
			case RARE -> 2;
			case EPIC -> 3;
			case LEGENDARY -> 4;
			case MYTHIC -> 5;
			// DIVINE and SPECIAL share the top level.
			case DIVINE, SPECIAL -> 6;
			default -> -1;
		};
	}

	/** 155000000000 -> "155.00B". */
	public static String shortCoins(double coins) {
		// Formatting works on the magnitude and the sign is prefixed. For example, -2,340,000
		// gives "-2.3M" and 950 gives "950".
		double a = Math.abs(coins);
		String sign = coins < 0 ? "-" : "";
		if (a >= 1_000_000_000) return sign + String.format(Locale.ROOT, "%.2fB", a / 1_000_000_000);
		if (a >= 1_000_000) return sign + String.format(Locale.ROOT, "%.1fM", a / 1_000_000);
		if (a >= 1_000) return sign + String.format(Locale.ROOT, "%.1fK", a / 1_000);
		return sign + Math.round(a);
	}

	// ---- small deterministic noise and easing helpers ----

	public static float hash(int x, int y) {
		// Deterministic: the same inputs always give the same value in [0, 1).
		double v = Math.sin(x * 12.9898 + y * 78.233 + 0.5) * 43758.5453;
		return (float) (v - Math.floor(v));
	}

	public static float hash(int s) {
		return hash(s, 0);
	}

	public static float smooth(float f) {
		// Smoothstep for f in 0..1, e.g. 0.25 gives 0.15625.
		return f * f * (3f - 2f * f);
	}

	public static float easeInOut(float t) {
		// Cubic ease in/out, e.g. 0.25 gives 0.0625 and 0.75 gives 0.9375.
		return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
	}

	/**
	 * Four parabolic arcs that end at exactly 1 at t = 1.
	 */
	public static float bounce(float t) {
		float n = 7.5625f, d = 2.75f;
		if (t < 1 / d) return n * t * t;
		// Java evaluates left to right, so t is shifted before the second t is read.
		if (t < 2 / d) return n * (t -= 1.5f / d) * t + 0.75f;
		if (t < 2.5f / d) return n * (t -= 2.25f / d) * t + 0.9375f;
		return n * (t -= 2.625f / d) * t + 0.984375f;
	}
}
