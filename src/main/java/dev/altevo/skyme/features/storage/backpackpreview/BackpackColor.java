/*
 * Maps each dye colour to a packed 0xRRGGBB value, splits it into channels from 0 to 1, and
 * derives a readable label colour from their weighted brightness. fromName turns stored colour
 * names into constants and falls back to white.
 */
package dev.altevo.skyme.features.storage.backpackpreview;

/**
 * The colour a backpack is dyed, used to tint its preview and its opened page. Light colours get
 * dark labels and dark colours light ones.
 */
public enum BackpackColor {
	WHITE(0xFFFFFF),
	ORANGE(0xF9801D),
	MAGENTA(0xC74EBD),
	LIGHT_BLUE(0x3AB3DA),
	YELLOW(0xFED83D),
	LIME(0x80C71F),
	PINK(0xF38BAA),
	GRAY(0x474F52),
	LIGHT_GRAY(0x9D9D97),
	CYAN(0x169C9C),
	PURPLE(0x8932B8),
	BLUE(0x3C44AA),
	BROWN(0x835432),
	GREEN(0x5E7C16),
	RED(0xB02E26),
	BLACK(0x1D1D21);

	private final int rgb;

	BackpackColor(int rgb) {
		this.rgb = rgb;
	}

	public float getR() {
		// Shifts the red byte down and scales it to 0–1: ORANGE 0xF9801D gives 249/255 ≈ 0.976.
		return (rgb >> 16 & 0xFF) / 255f;
	}

	public float getG() {
		return (rgb >> 8 & 0xFF) / 255f;
	}

	public float getB() {
		return (rgb & 0xFF) / 255f;
	}

	public int getRgb() {
		return rgb;
	}

	/** The label colour on this background: the usual dark grey, or white on dark colours. */
	public int getInventoryTextColor() {
		// Uses the common luma weights: BLACK comes to about 0.12 and gets white labels, while
		// YELLOW comes to about 0.82 and gets dark grey.
		double luminance = 0.299 * getR() + 0.587 * getG() + 0.114 * getB();
		return luminance < 0.45 ? 0xFFFFFFFF : 0xFF404040;
	}

	/** The colour named by {@code name} ("light blue", "LIGHT_BLUE"), or white. */
	public static BackpackColor fromName(String name) {
		// " light blue " becomes LIGHT_BLUE; an unknown or empty name gives WHITE rather than an
		// exception.
		String key = name.trim().toUpperCase(java.util.Locale.ROOT).replace(' ', '_');
		for (BackpackColor color : values()) {
			if (color.name().equals(key)) return color;
		}
		return WHITE;
	}
}
