package dev.altevo.skyme.features.garden.greenhouse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.jspecify.annotations.Nullable;

/**
 * Decodes a SkyShards greenhouse-layout share code into a crop-id grid.
 *
 * <p>The share code covers a fixed {@value #GRID_SIZE}x{@value #GRID_SIZE} (100-cell) field:
 *
 * <pre>{@code compressed = palette1 '|' palette2 '|' body}</pre>
 *
 * <ul>
 *   <li><b>Palettes</b>: comma-separated tokens, each a base-36 number. A token below the length of
 *       {@link #PALETTE_CROPS} is a crop index into it; larger tokens are mutation ids.
 *   <li><b>Body</b>: {@value #TOTAL_CELLS} keys of one or two letters each. A key encodes a palette index
 *       in base 26, as lowercase (from the first palette) or uppercase (from the second).
 * </ul>
 */
public final class SkyShardsLayout {
    private static final int GRID_SIZE = 10;
    private static final int TOTAL_CELLS = GRID_SIZE * GRID_SIZE;
    private static final int LETTERS = 26;
    private static final int MAX_DECOMPRESSED_BYTES = 4096; // caps the decompressed size against inflate bombs

    /** Crop names; index = base-36 token value. */
    private static final String[] PALETTE_CROPS = {
            "Wheat Seeds", "Potato", "Carrot", "Pumpkin Seeds", "Melon Seeds", "Cocoa Beans",
            "Sugar Cane", "Cactus", "Nether Wart", "Red Mushroom", "Brown Mushroom",
            "Moonflower", "Sunflower", "Wild Rose", "Fire", "Dead Plants", "Fermento",
    };
    private static final int MUTATION_COUNT = 40;

    private SkyShardsLayout() {
    }

    /**
     * Decodes a share code into a crop-id grid, or {@code null} if malformed.
     * Cells not covered by any entry decode as empty ({@code -1}).
     */
    public static int @Nullable [][] decode(String encoded) {
        try {
            String decompressed = decompress(encoded);
            if (decompressed == null) return null;
            // The limit of -1 keeps trailing empty parts, so "a|b|" yields three parts with an
            // empty body, which the length check then rejects.
            String[] parts = decompressed.split("\\|", -1);
            if (parts.length != 3) return null;

            int[] seedPalette = parsePalette(parts[0]);
            int[] mutationPalette = parsePalette(parts[1]);
            if (seedPalette == null || mutationPalette == null) return null;
            String body = parts[2];

            // The body length decides whether each key has one or two letters.
            int letters = body.length() == TOTAL_CELLS ? 1 : body.length() == TOTAL_CELLS * 2 ? 2 : 0;
            if (letters == 0) return null;

            int[][] cells = new int[GRID_SIZE][GRID_SIZE];
            for (int[] row : cells) Arrays.fill(row, -1);
            for (int i = 0; i < TOTAL_CELLS; i++) {
                String key = body.substring(i * letters, (i + 1) * letters);
                int v = paletteIndexOf(key);
                // An invalid key leaves its cell unchanged, including cells already filled by an
                // earlier footprint.
                if (v < 0) continue;

                // Uppercase keys index the second palette and are placed as 0 over their footprint;
                // lowercase keys index the first palette and keep their id.
                boolean upperSingle = key.equals(key.toUpperCase(Locale.ENGLISH));
                int[] palette = upperSingle ? mutationPalette : seedPalette;
                // Indices past the palette end are skipped rather than rejecting the whole code.
                if (v >= palette.length) continue;
                int sabId = palette[v];
                int sabValue = upperSingle ? 0 : sabId;

                // Each entry sits at its top-left cell and fills its footprint.
                int row = i / GRID_SIZE;
                int col = i % GRID_SIZE;
                // The footprint uses the palette id even for mutations, which are placed as 0. For
                // example, token "12" (base 36 = 38) becomes id 38-17+1=22, which spans 2x2.
                int span = sizeOf(sabId);
                // Footprints are clipped at the grid edge, and later keys overwrite overlapping
                // cells.
                for (int dr = 0; dr < span && row + dr < GRID_SIZE; dr++) {
                    for (int dc = 0; dc < span && col + dc < GRID_SIZE; dc++) {
                        cells[row + dr][col + dc] = sabValue;
                    }
                }
            }
            // Transpose the decoded cells into the returned grid's orientation.
            int[][] oriented = new int[GRID_SIZE][GRID_SIZE];
            for (int row = 0; row < GRID_SIZE; row++) {
                // The returned grid is indexed [col][row] relative to the body's order.
                for (int col = 0; col < GRID_SIZE; col++) oriented[col][row] = cells[row][col];
            }
            return oriented;
        } catch (Exception e) {
            // Bad base64, corrupt deflate data, and a crop name missing from the id map all end
            // here as null.
            return null;
        }
    }

    /** Decompresses the raw-deflate, base64url-encoded share string, or {@code null}. Output is capped. */
    private static @Nullable String decompress(String encoded) throws Exception {
        byte[] compressed = Base64.getUrlDecoder().decode(encoded);
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed), new Inflater(true))) {
            byte[] out = in.readNBytes(MAX_DECOMPRESSED_BYTES);
            // Exactly 4096 bytes is accepted. Any further byte means the output was truncated, so
            // the code is rejected.
            return in.read() == -1 ? new String(out, StandardCharsets.UTF_8) : null; // reject inflate bombs
        }
    }

    /** Parses a base-36 comma token list into internal ids (crop ids, or 1+ for mutations). */
    private static int @Nullable [] parsePalette(String raw) {
        // An empty palette is valid, and every key that refers to it is then skipped.
        if (raw.isEmpty()) return new int[0];
        // An empty token such as the one in "a,,b" fails parseInt and rejects the palette.
        String[] tokens = raw.split(",", -1);
        int[] palette = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            int token;
            try {
                token = Integer.parseInt(tokens[i], 36);
            } catch (NumberFormatException e) {
                return null;
            }
            // With 17 crop names, valid tokens are 0-56: 0-16 are crops and 17-56 are mutations.
            if (token < 0 || token >= PALETTE_CROPS.length + MUTATION_COUNT) return null;
            if (token < PALETTE_CROPS.length) {
                String name = PALETTE_CROPS[token];
                // A name missing from CROP_ID_MAP throws here, and decode turns that into null.
                palette[i] = Objects.requireNonNull(GreenhouseCrops.CROP_ID_MAP.get(name), name).id();
            } else {
                // Mutation ids start at 1; for example, token 17 gives id 1.
                palette[i] = token - PALETTE_CROPS.length + 1;
            }
        }
        return palette;
    }

    /** Reads a 1-2 letter body key as a base-26 palette index, or -1 if not in the expected case. */
    private static int paletteIndexOf(String key) {
        int v = 0;
        for (int i = 0; i < key.length(); i++) {
            // Both cases map to 0-25. For example, "ba" or "BA" gives 1*26+0=26.
            char c = Character.toLowerCase(key.charAt(i));
            if (c < 'a' || c > 'z') return -1;
            v = v * LETTERS + (c - 'a');
        }
        // keys are all-upper or all-lower; reject mixed case
        if (!key.equals(key.toUpperCase(Locale.ENGLISH)) && !key.equals(key.toLowerCase(Locale.ENGLISH))) return -1;
        return v;
    }

    /** Footprint size of a crop id. */
    private static int sizeOf(int cropId) {
        return switch (cropId) {
            case 36, 26 -> 2;
            case 37, 23 -> 3;
            case 22 -> 2;
            default -> 1;
        };
    }
}
