package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.IslandHudConfig;
import dev.altevo.skyme.config.IslandHudConfig.Rule;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.hud.HudEditorScreen;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/**
 * Base for the per-island HUD widgets. An {@link IslandWidget} is two things at once:
 * <ul>
 *   <li>a {@link HudElement}: a registered, draggable HUD entry whose default position comes from
 *       the current island's anchor {@link Rule}.</li>
 *   <li>a framed panel whose interior is a list of {@link WidgetElements.Element}s it rebuilds from live
 *       game state, drawn with a border and title. In the HUD editor it shows a separately built
 *       preview list instead.</li>
 * </ul>
 *
 * <p>{@code updateContent} derives a fresh element list from live state, and
 * {@code updateBeforeRendering} controls whether that pass runs immediately before the size is
 * measured for drawing. Editor preview builds into separate state and leaves live content alone.
 *
 * <p>Visibility is two-gated: the widget shows only when SkyMe features are active
 * ({@link SkyblockState#skyblockFeaturesActive}) AND the current {@link SkyblockState#mode() mode}
 * is one of the widget's {@link #islands() islands}.
 */
public abstract class IslandWidget extends HudElement {
	protected static final Minecraft CLIENT = Minecraft.getInstance();

	/** Top (title) inset of the panel frame, in GUI px. */
	public static final int BORDER_SZE_N = 11;
	/** Bottom inset of the panel frame, in GUI px. */
	public static final int BORDER_SZE_S = 4;
	/** Left inset of the panel frame, in GUI px. */
	public static final int BORDER_SZE_W = 4;
	/** Right inset of the panel frame, in GUI px. */
	public static final int BORDER_SZE_E = 4;

	/** Recursion guard for parent-anchored position resolution. */
	private static int resolveDepth = 0;

	private final Supplier<IslandHudConfig.Widget> config;
	private final Component title;
	/** Drawn color: the vanilla color mapped through {@link #fromVanilla} and made opaque. */
	private final int color;

	private List<WidgetElements.Element> elements = List.of();
	private List<WidgetElements.Element> previewElements = List.of();
	/** The last update failure message, logged once so a repeated error stays quiet. */
	@Nullable private String lastError = null;
	/** Cached measured size of the last packed element list (border included). */
	private int w, h;

	/**
	 * @param id          the HUD element id
	 * @param description the HUD element description
	 * @param title       shown in the panel header
	 * @param color       the vanilla text color (e.g. {@code 0x55FF55}), mapped through
	 *                    {@link #fromVanilla}; {@code null} draws black.
	 * @param config      supplies this widget's {@link IslandHudConfig.Widget} slice
	 */
	protected IslandWidget(String id, Component description, Component title, @Nullable Integer color,
			Supplier<IslandHudConfig.Widget> config) {
		super(id, description);
		this.title = title;
		// opaque: the widget owns its translucent background, so the text is drawn solid
		this.color = 0xff000000 | (color == null ? 0 : fromVanilla(color));
		this.config = config;
	}

	/** This widget's own slice of the island-widget config. */
	public IslandHudConfig.Widget config() {
		return config.get();
	}

	/**
	 * Map a 24-bit vanilla text color to a softer replacement. Colors outside the fixed table pass
	 * through unchanged.
	 */
	public static int fromVanilla(int rgb) {
		// Alpha is masked off first, so an ARGB input still matches the table. Unmatched colors
		// also come back without alpha, e.g. 0xFF123456 gives 0x123456.
		return switch(rgb & 0xFFFFFF) {
			case 0xAA        /* dark blue */     -> 0x353FCE;
			case 0x555555    /* dark gray */     -> 0x707592;
			case 0x5555FF    /* blue */          -> 0x459BFF;
			case 0xAA0000    /* dark red */      -> 0xD13228;
			case 0xAA00AA    /* dark purple */   -> 0xA335EE;
			case 0xAAAAAA    /* gray */          -> 0xA8BFD2;
			case 0xFFAA00    /* gold */          -> 0xFF9000;
			case 0xFFFF55    /* yellow */        -> 0xFFDE2F;
			default                             -> rgb & 0xFFFFFF;
		};
	}

	/** The islands this widget shows on. Empty means it never shows. */
	protected List<FishingHudLocation> islands() {
		return config().islands;
	}

	/**
	 * Whether the widget is enabled, SkyMe features are active, and the current mode is one of its
	 * {@link #islands() islands}.
	 */
	public boolean isActiveHere() {
		return isEnabled() && SkyblockState.skyblockFeaturesActive()
				&& islands().contains(FishingHudLocation.from(SkyblockState.mode()));
	}

	/**
	 * The {@code @<island>} key segment for this widget's position: the current mode when it is one
	 * of the widget's islands, else the first configured island, else empty.
	 */
	private String positionIsland() {
		String mode = SkyblockState.mode();
		for (FishingHudLocation island : islands()) {
			if (island.id.equals(mode)) return mode;
		}
		// Empty only when no island is configured; positionKey then falls back to the bare id.
		return islands().isEmpty() ? "" : islands().getFirst().id;
	}

	@Override
	public String positionKey() {
		String island = positionIsland();
		return island.isEmpty() ? id : id + "@" + island;
	}

	/** Enabled in the config and configured for at least one island. */
	@Override
	public boolean isEnabled() {
		return config().enabled && !islands().isEmpty();
	}

	/** Placed only where the widget is active. */
	@Override
	public boolean placedHere() {
		return isActiveHere();
	}

	/** Drawn only while active; {@code shouldRenderHere} lets a subclass gate it further. */
	@Override
	public final boolean shouldRender() {
		return isActiveHere() && shouldRenderHere();
	}

	/** An additional render gate beyond {@link #isActiveHere} for subclasses that gate on live state. */
	protected boolean shouldRenderHere() {
		return true;
	}

	/**
	 * The default placement is the Rule's computed position, or a 5/5 inset from the top-left when
	 * the island has no Rule.
	 */
	@Override
	public int defaultX(int screenW, int screenH, int designW) {
		// Only x is used, so passing 0 for designH makes the unused vertical anchor term vanish.
		return resolve(screenW, screenH, designW, 0)[0];
	}

	@Override
	public int defaultY(int screenW, int screenH, int designH) {
		return resolve(screenW, screenH, 0, designH)[1];
	}

	/**
	 * Where the Rule places this widget's top-left corner. Resolves through the Rule's parent
	 * widget when configured, otherwise through the screen-fraction anchor.
	 */
	private int[] resolve(int screenW, int screenH, int designW, int designH) {
		String position = positionIsland();
		@Nullable Rule rule = config().rules.get(position);
		int[] base = startPosition(rule, position, screenW, screenH);
		// With no rule the base is the screen origin, so the widget lands at (5, 5).
		if (rule == null) return new int[] { base[0] + 5, base[1] + 5 }; // unconfigured: sane inset
		// Offset by the widget's own anchor fraction of its size.
		return new int[] { base[0] + rule.relativeX - (int) (rule.thisH.percentage * designW),
				base[1] + rule.relativeY - (int) (rule.thisV.percentage * designH) };
	}

	/** The Rule start point. Parented Rules resolve against the parent widget's live bounds. */
	private static int[] startPosition(@Nullable Rule rule, String position, int screenW, int screenH) {
		if (rule == null || rule.parent == null) {
			IslandHudConfig.Anchor horizontal = rule == null ? IslandHudConfig.Anchor.START : rule.parentH;
			IslandHudConfig.Anchor vertical = rule == null ? IslandHudConfig.Anchor.START : rule.parentV;
			return new int[] { (int) (horizontal.percentage * screenW), (int) (vertical.percentage * screenH) };
		}
		// Bounds parent chains, including cycles reached through the bridge recursion below. The
		// counter is static, so the limit covers all widgets combined. The finally block keeps it
		// balanced when a lookup throws.
		if (resolveDepth > 8) return new int[] { 0, 0 }; // defensive recursion guard
		resolveDepth++;
		try {
			IslandWidget parent = IslandHuds.widget(rule.parent);
			// The parent counts only when it is enabled and configured for this same island.
			// Otherwise resolution falls through to a bridge rule.
			if (parent != null && parent.islands().contains(FishingHudLocation.from(position)) && parent.isEnabled()) {
				boolean editing = CLIENT.gui.screen() instanceof HudEditorScreen;
				HudManager.Bounds parentBounds = HudManager.bounds(parent, editing);
				// Outside the editor a hidden parent anchors at its top-left corner, with no
				// scaling by its size.
				if (!editing && !parent.shouldRender()) {
					return new int[] { parentBounds.x(), parentBounds.y() };
				}
				return new int[] {
						parentBounds.x() + (int) (rule.parentH.percentage * parentBounds.width()),
						parentBounds.y() + (int) (rule.parentV.percentage * parentBounds.height())
				};
			}
			// A bridge is a rule stored under this island for the parent's id. It is resolved like
			// a rule of its own, and its relative offset is added without a this-anchor term.
			Map<String, Rule> otherRules = IslandHuds.config().otherWidgetRules.get(position);
			@Nullable Rule bridge = otherRules != null ? otherRules.get(rule.parent) : null;
			if (bridge != null) {
				int[] bridgeStart = startPosition(bridge, position, screenW, screenH);
				return new int[] { bridgeStart[0] + bridge.relativeX, bridgeStart[1] + bridge.relativeY };
			}
			// With neither a usable parent nor a bridge, the start point is the screen origin.
			return new int[] { 0, 0 };
		} finally {
			resolveDepth--;
		}
	}

	// --- Interior contract ---------------------------------------------------

	/**
	 * Whether {@link #updateContent(List)} should run before the element list is measured for a
	 * draw. Return false when something else already keeps the content fresh.
	 */
	protected boolean updateBeforeRendering() { return true; }

	/** Rebuild the live element list by appending to the given empty {@code display} list. */
	protected abstract void updateContent(List<WidgetElements.Element> display);

	/**
	 * The sample shown in the HUD editor. Defaults to {@link #updateContent}; an exception from it
	 * replaces the preview with an error line.
	 */
	protected void previewContent(List<WidgetElements.Element> display) { updateContent(display); }

	/**
	 * (Re)build the element list from live state. An exception replaces the content with an error
	 * line instead of aborting the frame.
	 */
	public final void update() {
		elements = build(this::updateContent);
	}

	/**
	 * Run {@code builder} over a fresh element list. Any exception is logged once per distinct message
	 * and replaces the interior with a one-line red status.
	 */
	private List<WidgetElements.Element> build(Consumer<List<WidgetElements.Element>> builder) {
		List<WidgetElements.Element> display = new ArrayList<>();
		try {
			builder.accept(display);
			return display;
		} catch (Exception e) {
			// A null message is logged every time. A successful build does not clear lastError, so
			// the same message recurring later stays silent.
			if (e.getMessage() == null || !e.getMessage().equals(lastError)) {
				lastError = e.getMessage();
				SkyMe.LOGGER.error("[SkyMe] Failed to update the contents of {}", id, e);
			}
			return List.of(new WidgetElements.PlainText(Component.literal("An error occurred! Please check logs.")
					.withColor(0xFFFF0000)));
		}
	}

	/**
	 * The element list this frame should draw. Preview paths rebuild the preview content; normal
	 * HUD draws delegate freshness to {@link #updateBeforeRendering()}.
	 */
	private List<WidgetElements.Element> current(boolean preview) {
		// Rebuilt on every call and stored so that height and render reuse the same list.
		if (preview) return previewElements = build(this::previewContent);
		// When this is false, elements keeps whatever the last update() built, e.g. from a
		// tab-list refresh.
		if (updateBeforeRendering()) update();
		return elements;
	}

	private void pack(List<WidgetElements.Element> elements) {
		IslandHudConfig.Widget config = config();
		Font font = CLIENT.font;

		h = 0;
		w = 0;
		for (WidgetElements.Element e : elements) {
			// Each row adds a 2 px gap below it and 2 px of horizontal padding.
			h += e.getHeight() + 2;
			w = Math.max(w, e.getWidth() + 2);
		}
		// Example: two 9 px rows give 22. Bordered with a title that becomes 21 + 11 + 4 - 2 = 34;
		// unbordered with a title it is 22 + 11 + 4 - 2 - 4 = 31.
		if (config.drawBorder) h--;
		h += borderSizeNorth() + BORDER_SZE_S - 2 + (config.drawBorder ? 0 : -BORDER_SZE_S);

		// Without a border the side insets are swapped for 2 px, so a widest row of 50 gives 60
		// bordered and 54 unbordered.
		w += BORDER_SZE_W + BORDER_SZE_E + (config.drawBorder ? 0 : (-BORDER_SZE_W - BORDER_SZE_E + 2));
		// Keep the header on one line: measure the title together with both frame insets and the
		// gaps around it.
		w = Math.max(w, BORDER_SZE_W + BORDER_SZE_E
				+ (config.drawBorder ? 0 : (-BORDER_SZE_W - BORDER_SZE_E + 2)) + font.width(title) + 4 + 4 + 1);
	}

	private int borderSizeNorth() {
		return config().drawTitle ? BORDER_SZE_N : 2;
	}

	// --- Size model ----------------------------------------------------------

	@Override
	public int width(boolean previewSize) {
		// Only this call builds content. height and render reuse the list it stores, so width has
		// to run first each frame for them to see fresh rows.
		pack(current(previewSize));
		return w;
	}

	@Override
	public int height(boolean previewSize) {
		pack(previewSize ? previewElements : elements);
		return h;
	}

	// --- Renderer ------------------------------------------------------------

	/**
	 * Draw the framed panel: an optional background fill, the title row with rules, then the elements.
	 */
	@Override
	public void render(GuiGraphicsExtractor g, boolean previewSize, float a) {
		List<WidgetElements.Element> elements = previewSize ? previewElements : this.elements;
		pack(elements);
		if (SkyMeUi.custom()) renderSkyMe(g, elements);
		else renderClassic(g, elements);
	}

	/**
	 * The classic panel: translucent background, the title row with rules on either side of the
	 * title, and vertical side rules.
	 */
	private void renderClassic(GuiGraphicsExtractor g, List<WidgetElements.Element> elements) {
		IslandHudConfig.Widget config = config();
		Font font = CLIENT.font;

		if (config.backgroundOpacity > 0) {
			int background = CLIENT.options.getBackgroundColor(ARGB.black(config.backgroundOpacity));
			if (config.roundedCorners) {
				// Three fills leave the four corner pixels empty, which gives the rounded look.
				g.fill(1, 0, w - 1, h, background);
				g.fill(0, 1, 1, h - 1, background);
				g.fill(w - 1, 1, w, h - 1, background);
			} else {
				g.fill(0, 0, w, h, background);
			}
		}

		int titleHalfHeight = config.drawTitle ? Objects.requireNonNull(font).lineHeight / 2 : 0;
		int titleOffset = titleHalfHeight;
		int titleWidth = font.width(title);
		int extraTitleWidth = titleWidth + 2 * 1 + 1 + 1;
		if (config.drawTitle) {
			if (config.drawBorder) {
				g.text(font, title, BORDER_SZE_W + 4, 2, color, false);
			} else {
				g.text(font, title, (w - titleWidth) / 2, 2, color, false);
			}
		}
		if (config.drawBorder) {
			if (config.drawTitle) {
				// Drawn at half a line height, so the rules sit level with the middle of the title
				// text.
				horizontalLine(g, 2, 1 + titleOffset, 4);
				horizontalLine(g, 2 + extraTitleWidth + 4, 1 + titleOffset, w - BORDER_SZE_W - BORDER_SZE_E - extraTitleWidth);
			} else {
				horizontalLine(g, 2, 1 + titleOffset, w - 4);
			}
			horizontalLine(g, 2, h - 2, w - 4);

			int verticalTop = 2 + titleOffset + (config.roundedCorners ? 0 : -1);
			int verticalBottom = h - 4 - titleOffset + (config.roundedCorners ? 0 : 2);
			verticalLine(g, 1, verticalTop, verticalBottom);
			verticalLine(g, w - 2, verticalTop, verticalBottom);
		}

		renderElements(g, elements);
	}

	/**
	 * The SkyMe-styled panel: a rounded fill (with a colored frame when bordered), the title with a
	 * one-pixel accent rule below it, then the elements.
	 */
	private void renderSkyMe(GuiGraphicsExtractor g, List<WidgetElements.Element> elements) {
		IslandHudConfig.Widget config = config();
		Font font = CLIENT.font;

		int background = SkyMeUi.withAlpha(0x80091519,
				Math.round(Math.clamp(config.backgroundOpacity + 0.10f, 0f, 1f) * 224f));
		if (config.drawBorder) {
			SkyMeUi.hudPanel(g, 0, 0, w, h, background, SkyMeUi.withAlpha(color, 0xB0));
		} else {
			SkyMeUi.roundedFill(g, 0, 0, w, h, background);
		}
		if (config.drawTitle) {
			int titleX = config.drawBorder ? BORDER_SZE_W + 2 : (w - font.width(title)) / 2;
			g.text(font, title, titleX, 2, color, false);
			SkyMeUi.accentLine(g, 2, Objects.requireNonNull(font).lineHeight + 1, w - 4, 0xFF55CDFC);
		}

		renderElements(g, elements);
	}

	private void renderElements(GuiGraphicsExtractor g, List<WidgetElements.Element> elements) {
		// Rows start below the top inset, which is the title height when a title is drawn, else 2.
		// The x start is the left border inset, or 1 without a border.
		int rowY = borderSizeNorth();
		int rowX = config().drawBorder ? BORDER_SZE_W : 1;
		for (WidgetElements.Element e : elements) {
			e.render(g, rowX, rowY);
			rowY += e.getHeight() + 2;
		}
	}

	private void horizontalLine(GuiGraphicsExtractor g, int x, int y, int length) {
		g.fill(x, y, x + length, y + 1, color);
	}

	private void verticalLine(GuiGraphicsExtractor g, int x, int y, int length) {
		g.fill(x, y, x + 1, y + length, color);
	}
}
