package dev.altevo.skyme.features.fonts;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Reads a font file's own name tables -- family, style, weight -- so the library can show
 * what a file actually is before anyone has named it. TTF/OTF only, and an unreadable file
 * returns null rather than throwing: the library has to survive a bad file sitting in its
 * folder.
 */
public record FontFileInfo(
    String family,
    String style,
    int weight,
    boolean italic,
    float capHeight,
    boolean openType
) {

	/** Largest font file that is accepted. */
	public static final int MAX_SIZE = 16 * 1024 * 1024;

    public String styleName() {
        return style.isBlank() ? (italic ? "Italic" : "Regular") : style;
    }

    /**
     * Accepts only the three sfnt signatures this parser understands; the last of them is the one
     * that marks the file as openType. Needs the full 12-byte header, which also holds the table
     * count.
     */
    public static boolean hasFontMagic(byte[] data) {
		if (data.length < 12) return false;
		int magic = readInt(data, 0);
		return magic == 0x00010000 || magic == 0x74727565 || magic == 0x4F54544F;
	}

	/**
	 * Parses the font file, or returns null when it isn't usable as a font. Never throws
	 * (one bad file must not stop the library scanning the rest of its folder), and never
	 * touches the disk, so installing can check the name before writing the file.
	 */
	public static @Nullable FontFileInfo parse(byte[] data) {
		// Malformed offsets make the byte reads go out of bounds. Catching RuntimeException here
		// turns every such case into null.
		try {
			return parseOrThrow(data);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static @Nullable FontFileInfo parseOrThrow(byte[] data) {
		if (data.length > MAX_SIZE || !hasFontMagic(data)) return null;
		boolean openType = readInt(data, 0) == 0x4F54544F;

		int numTables = readShort(data, 4);
		// The 12-byte header plus 16 bytes per table record must fit. For example, 10 tables need
		// 172 bytes.
		if (numTables < 4 || numTables > 128 || 12 + numTables * 16 > data.length) return null;
		int headOffset = -1, headLength = 0, nameOffset = -1, nameLength = 0;
		int os2Offset = -1, os2Length = 0;
		boolean hasCmap = false, hasOutlines = false;
		for (int i = 0; i < numTables; i++) {
			int record = 12 + i * 16;
			String tag = new String(data, record, 4, StandardCharsets.ISO_8859_1);
			// Masked to unsigned so large values cannot turn negative. The sum is done in long,
			// and a passing offset and length fit in int because data is at most MAX_SIZE.
			long offset = readInt(data, record + 8) & 0xFFFFFFFFL;
			long length = readInt(data, record + 12) & 0xFFFFFFFFL;
			if (offset + length > data.length) return null;
			switch (tag) {
				case "head" -> { headOffset = (int) offset; headLength = (int) length; }
				case "name" -> { nameOffset = (int) offset; nameLength = (int) length; }
				case "OS/2" -> { os2Offset = (int) offset; os2Length = (int) length; }
				case "cmap" -> hasCmap = true;
				case "glyf", "CFF ", "CFF2" -> hasOutlines = true;
				default -> { }
			}
		}
		// 54 bytes of head cover the reads at +18 and +44.
		if (headOffset < 0 || headLength < 54 || nameOffset < 0 || !hasCmap || !hasOutlines) return null;

		int unitsPerEm = readShort(data, headOffset + 18);
		if (unitsPerEm < 16 || unitsPerEm > 16384) return null;
		int macStyle = readShort(data, headOffset + 44);

		String winFamily = null, winStyle = null, typoFamily = null, typoStyle = null;
		// Name IDs 1/2 are family/subfamily and 16/17 the typographic pair. Later matching records
		// overwrite earlier ones, except where a record only fills an empty slot.
		if (nameLength >= 6) {
			int count = readShort(data, nameOffset + 2);
			int stringDataOffset = nameOffset + readShort(data, nameOffset + 4);
			for (int i = 0; i < count; i++) {
				// Stops at the first record that would run past the name table's declared length.
				if (6 + i * 12 + 12 > nameLength) break;
				int rec = nameOffset + 6 + i * 12;
				int platformId = readShort(data, rec);
				int encodingId = readShort(data, rec + 2);
				int languageId = readShort(data, rec + 4);
				int nameId = readShort(data, rec + 6);
				int length = readShort(data, rec + 8);
				int offset = stringDataOffset + readShort(data, rec + 10);
				if (nameId != 1 && nameId != 2 && nameId != 16 && nameId != 17) continue;
				// Strings longer than 512 bytes, or past the end of the file, are skipped rather
				// than failing the whole parse.
				if (offset + length > data.length || length > 512) continue;
				String value;
				if (platformId == 3 && (encodingId == 1 || encodingId == 10)) {
					// US-English Windows names always overwrite. Other languages only fill a slot
					// that is still empty.
					if (languageId != 0x0409 && hasName(nameId, winFamily, winStyle, typoFamily, typoStyle)) continue;
					// Drops an odd trailing byte so UTF-16 decoding sees whole code units.
					value = new String(data, offset, length & ~1, StandardCharsets.UTF_16BE);
				} else if (platformId == 0) {
					value = new String(data, offset, length & ~1, StandardCharsets.UTF_16BE);
				} else if (platformId == 1 && encodingId == 0) {
					// Mac Roman names are only a fallback and never replace a name already found.
					if (hasName(nameId, winFamily, winStyle, typoFamily, typoStyle)) continue;
					value = new String(data, offset, length, StandardCharsets.ISO_8859_1);
				} else {
					continue;
				}
				value = clean(value);
				if (value.isEmpty()) continue;
				switch (nameId) {
					case 1 -> winFamily = value;
					case 2 -> winStyle = value;
					case 16 -> typoFamily = value;
					case 17 -> typoStyle = value;
					default -> { }
				}
			}
		}
		String family = typoFamily != null ? typoFamily : winFamily;
		// The typographic style is used only alongside a typographic family, so family and style
		// come from the same pair.
		String style = typoFamily != null && typoStyle != null ? typoStyle : winStyle;
		if (family == null) return null;
		// Drop an optical-size suffix such as " 14pt" from the family name.
		family = family.replaceAll("\\s+\\d+pt$", "");

		// Fallback from the head bold bit, used when OS/2 is missing or short.
		int weight = (macStyle & 0x0001) != 0 ? 700 : 400;
		boolean italic = (macStyle & 0x0002) != 0;
		float capHeight = 0.7f;
		// 64 bytes cover the weight at +4 and the selection flags at +62.
		if (os2Offset >= 0 && os2Length >= 64) {
			int os2Weight = readShort(data, os2Offset + 4);
			if (os2Weight >= 1 && os2Weight <= 1000) weight = os2Weight;
			int selection = readShort(data, os2Offset + 62);
			// The italic or oblique bit can add italic but never clears the head flag.
			italic = (selection & 0x0001) != 0 || (selection & 0x0200) != 0 || italic;
			// The cap height field exists from version 2 on, at +88, so it needs 90 bytes.
			if (readShort(data, os2Offset) >= 2 && os2Length >= 90) {
				short capHeightUnits = (short) readShort(data, os2Offset + 88);
				// For example, 1434 units at 2048 per em gives 0.70. A non-positive value keeps
				// the 0.7 default.
				if (capHeightUnits > 0) capHeight = Math.clamp(capHeightUnits / (float) unitsPerEm, 0.4f, 1.0f);
			}
		}

		if (style == null || style.isBlank()) style = styleFor(weight, italic);
		return new FontFileInfo(family, style, weight, italic, capHeight, openType);
	}

	private static boolean hasName(int nameId, @Nullable String family, @Nullable String style,
		@Nullable String typoFamily, @Nullable String typoStyle) {
		return switch (nameId) {
			case 1 -> family != null;
			case 2 -> style != null;
			case 16 -> typoFamily != null;
			default -> typoStyle != null;
		};
	}

	/** Names come from font files anyone can author: strip control and format characters. */
	static String clean(String value) {
		StringBuilder sb = new StringBuilder();
		value.codePoints()
			.filter(cp -> cp >= 0x20 && cp != 0x7F && !Character.isISOControl(cp)
				&& Character.getType(cp) != Character.FORMAT)
			.limit(64)
			.forEach(sb::appendCodePoint);
		return sb.toString().trim();
	}

	/**
	 * Rounds to the nearest hundred and clamps to 100..900. For example, 450 gives Medium, 449
	 * gives Regular, 0 gives Thin and 1000 gives Black.
	 */
	public static String styleFor(int weight, boolean italic) {
        String base = switch (Math.clamp(((weight + 50) / 100) * 100, 100, 900)) {
            case 100 -> "Thin";
            case 200 -> "ExtraLight";
            case 300 -> "Light";
            case 400 -> "Regular";
            case 500 -> "Medium";
            case 600 -> "SemiBold";
            case 700 -> "Bold";
            case 800 -> "ExtraBold";
            case 900 -> "Black";
            default -> "Regular";
        };
        if (!italic) return base;
        return base.equals("Regular") ? "Italic" : base + " Italic";
    }

    /** Folder-safe identity: ASCII letters and digits only, so no font name escapes the folder. */
    public static String fileSafe(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c < 0x80 && Character.isLetterOrDigit(c)) sb.append(c);
            if (sb.length() >= 48) break;
        }
        return sb.isEmpty() ? "Font" : sb.toString();
    }

    /** Id from a file name: the lowercased stem, with anything but a-z, 0-9, '-' and '_' as '_'. */
    public static String idFor(String fileName) {
        String stem = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        StringBuilder sb = new StringBuilder();
        for (char c : stem.toLowerCase(Locale.ROOT).toCharArray()) {
            sb.append(((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') ? c : '_');
        }
        return sb.isEmpty() ? "font" : sb.toString();
    }

    /**
     * Unsigned big-endian, 0..65535.
     */
    private static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
