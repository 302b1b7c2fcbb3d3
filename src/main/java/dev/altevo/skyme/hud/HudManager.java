package dev.altevo.skyme.hud;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.Mth;

import org.joml.Vector2f;

/**
 * Owns the registered HUD elements and renders them each frame.
 */
public final class HudManager {
	/** Allowed HUD scale range. */
	public static final float MIN_SCALE = 0.3f;
	/**
	 * Stored scales outside this range are not rewritten; bounds clamps them each time it reads
	 * them.
	 */
	public static final float MAX_SCALE = 4.0f;

	/**
	 * Registration order feeds HudLayers, and the layout maps are keyed by positionKey.
	 */
	private static final List<HudElement> ELEMENTS = new ArrayList<>();

	private HudManager() {
	}

	/** Attaches the HUD render before the crosshair. */
	public static void init() {
		HudElementRegistry.attachElementBefore(VanillaHudElements.CROSSHAIR,
			SkyMe.id("hud"), HudManager::render);
	}

	public static void register(HudElement element) {
		ELEMENTS.add(element);
		// The cached draw order must be rebuilt, otherwise the new element never renders.
		HudLayers.invalidate();
	}

	/** The per-element hide toggle. */
	public static boolean hiddenByPlayer(HudElement element) {
		return HudLayouts.hidden(element);
	}

	public static List<HudElement> elements() {
		return Collections.unmodifiableList(ELEMENTS);
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		// The editor draws elements itself through renderAt, so this skip prevents a second copy.
		if (Minecraft.getInstance().gui.screen() instanceof HudEditorScreen) {
			return;
		}
		float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
		// The slayer focus fade steps once per frame; each element then reads
		// its own alpha via HudFade while it draws
		SlayerFocus.update();
		for (HudElement element : HudLayers.drawOrder()) {
			if (element.isEnabled() && !HudLayouts.hidden(element) && element.shouldRender()) {
				// Elements faded out almost completely are skipped
				float focusAlpha = SlayerFocus.alphaFor(element);
				// An alpha of 0.02 or less is treated as fully faded out.
				if (focusAlpha <= 0.02f) {
					continue;
				}
				HudFade.alpha = focusAlpha;
				try {
					renderAt(graphics, element, false, partialTick);
				} catch (Exception exception) {
					SkyMe.LOGGER.error("[SkyMe] Failed to render HUD element {}", element.id, exception);
				} finally {
					// The reset runs even when rendering throws, so one element's fade never
					// carries into the next.
					HudFade.alpha = 1.0f;
				}
			}
		}
	}

	/** Renders one element at its resolved position/scale, pushing the compact
	 * draw state first and restoring it after. Shared by the in-game HUD and the
	 * editor. */
	static void renderAt(GuiGraphicsExtractor graphics, HudElement element, boolean editing, float partialTick) {
		HudElement.beginDraw();
		try {
			Bounds bounds = bounds(element, editing);
			graphics.pose().pushMatrix();
			graphics.pose().translate(bounds.x, bounds.y);
			graphics.pose().scale(bounds.scale, bounds.scale);
			try {
				element.render(graphics, editing, partialTick);
			} finally {
				graphics.pose().popMatrix();
			}
		} finally {
			HudElement.endDraw();
		}
	}

	/** Position with global fallback. x < 0 / y < 0 mean "never placed"
	 * and resolve to the element default in {@link #bounds}. */
	public static SkyMeConfig.HudPosition position(HudElement element) {
		SkyMeConfig.HudLayout activeLayout = HudLayouts.activeLayout();
		if (activeLayout != null) {
			// A layer position overrides only when the layer has an entry for this key; otherwise
			// the global position applies.
			SkyMeConfig.HudPosition override = activeLayout.positions.get(element.positionKey());
			if (override != null) {
				return override;
			}
		}
		return mainPosition(element);
	}

	/** The global-layout position, inserting the per-element default scale on
	 * first access. */
	public static SkyMeConfig.HudPosition mainPosition(HudElement element) {
		// This read writes to the config: the first access stores a position with the element's
		// default scale.
		return SkyMeConfigManager.get().hud.computeIfAbsent(element.positionKey(), key -> {
			SkyMeConfig.HudPosition position = new SkyMeConfig.HudPosition();
			position.scale = HudDefaults.scale(element);
			return position;
		});
	}

	/** The position the editor drags: seeds the active layer from the global
	 * position on first edit. */
	static SkyMeConfig.HudPosition editablePosition(HudElement element) {
		HudLayouts.Activity activity = HudLayouts.active();
		if (activity == null) {
			return mainPosition(element);
		}
		// The first drag in a layer copies the global position into it, so later drags leave the
		// global layout untouched.
		return HudLayouts.layout(activity, true).positions
			.computeIfAbsent(element.positionKey(), key -> HudLayouts.copy(mainPosition(element)));
	}

	/** Resolved placement: top-left in screen pixels plus the scaled size used
	 * for layout and hit-testing. */
	public static Bounds bounds(HudElement element, boolean editing) {
		Minecraft client = Minecraft.getInstance();
		int screenWidth = client.getWindow().getGuiScaledWidth();
		int screenHeight = client.getWindow().getGuiScaledHeight();
		SkyMeConfig.HudPosition position = position(element);

		float scale = Mth.clamp(position.scale, MIN_SCALE, MAX_SCALE);
		int width = scaledSize(element.width(editing), scale);
		int height = scaledSize(element.height(editing), scale);

		// x/y < 0 = "never placed": use the per-element default table when it
		// declares one, the element's own default otherwise
		SkyMeConfig.HudPosition declaredDefault =
			(position.x >= 0 && position.y >= 0) ? null : HudDefaults.get(element.positionKey());
		float anchoredX = position.x >= 0 ? position.x : (declaredDefault != null ? declaredDefault.x : -1);
		float anchoredY = position.y >= 0 ? position.y : (declaredDefault != null ? declaredDefault.y : -1);
		// Saved coordinates are screen fractions: 0.25 on a 480-wide screen gives 120.
		int x = anchoredX >= 0 ? Math.round(anchoredX * screenWidth)
			: element.defaultX(screenWidth, screenHeight, width);
		int y = anchoredY >= 0 ? Math.round(anchoredY * screenHeight)
			: element.defaultY(screenWidth, screenHeight, height);
		if (!editing) {
			// Elements may adjust their runtime position; the editor always
			// shows the raw saved spot
			int[] adjusted = element.adjustPosition(x, y, width, height, screenWidth, screenHeight);
			x = adjusted[0];
			y = adjusted[1];
		}

		// keep on screen (a shrunken window must not lose an element forever)
		x = Mth.clamp(x, 0, Math.max(0, screenWidth - width));
		y = Mth.clamp(y, 0, Math.max(0, screenHeight - height));
		return new Bounds(x, y, width, height, scale);
	}

	/** The scaled-size rounding {@link #bounds} applies. */
	static int scaledSize(int base, float scale) {
		// Subtracting 0.01 absorbs float error: 100 × 0.3f is slightly above 30, so a plain ceil
		// would give 31 instead of 30.
		return Mth.ceil(base * scale - 0.01f);
	}

	/** Pushes a scissor rect given in the current pose's coordinates,
	 * transformed into screen space. */
	public static void enableScissor(GuiGraphicsExtractor graphics, float x1, float y1, float x2, float y2) {
		Vector2f topLeft = graphics.pose().transformPosition(x1, y1, new Vector2f());
		Vector2f bottomRight = graphics.pose().transformPosition(x2, y2, new Vector2f());
		// Min and max reorder corners that the pose may flip; negative sizes are clamped to 0.
		int left = Math.round(Math.min(topLeft.x, bottomRight.x));
		int top = Math.round(Math.min(topLeft.y, bottomRight.y));
		int right = Math.round(Math.max(topLeft.x, bottomRight.x));
		int bottom = Math.round(Math.max(topLeft.y, bottomRight.y));
		graphics.scissorStack.push(new ScreenRectangle(left, top,
			Math.max(0, right - left), Math.max(0, bottom - top)));
	}

	public record Bounds(int x, int y, int width, int height, float scale) {
		public boolean contains(double mouseX, double mouseY) {
			// Edges are inclusive, so the pixel at x + width still counts as a hit.
			return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
		}
	}
}
