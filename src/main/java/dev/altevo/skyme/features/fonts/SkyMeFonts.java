package dev.altevo.skyme.features.fonts;

import com.mojang.blaze3d.font.GlyphBitmap;
import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.client.gui.font.GlyphStitcher;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;
import net.minecraft.client.gui.font.providers.FreeTypeUtil;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FreeType;

/**
 * Bridges user fonts to the renderers.
 *
 * Faces are addressed as `skyme:face/<font>`; the default font is redirected to the face chosen
 * for the current {@link FontPlace}. Each face is loaded on first use, and any glyph a user font
 * doesn't carry falls through to the stock font source.
 *
 * <h2>Scale</h2>
 * Faces are stitched at the current GUI scale and configured size, and are reloaded when
 * either changes.
 */
public final class SkyMeFonts {
    private static final String FACE_PREFIX = "face/";

    public static final FontDescription MINECRAFT = new FontDescription.Resource(Identifier.fromNamespaceAndPath("skyme", "minecraft"));

    private static final float FAKE_BOLD_OFFSET = 0.5F;
    private static final float SHADOW_OFFSET = 1.0F;

    /** Per-place face-id, written only by {@link #settingsChanged}. */
    private static final String[] PLACE_FACES = new String[FontPlace.values().length];
    // True when any place has a face selected.
    private static volatile boolean active;

    private static final Map<String, LoadedFace> LOADED = new HashMap<>();
    private static final Map<String, Boolean> FAILED = new HashMap<>();
    private static final Map<String, Variant> VARIANTS = new ConcurrentHashMap<>();
    private static final Map<String, Preview> PREVIEWS = new ConcurrentHashMap<>();
    private static final Map<String, FontDescription> DESCRIPTIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger PREVIEW_IDS = new AtomicInteger();
    private static final AtomicInteger TEXTURE_IDS = new AtomicInteger();
    /** Set when a face's file changed; the loaded faces are dropped on the next tick. */
    private static volatile boolean reloadFaces;

    /**
     * -1 never matches a real scale or size, so the first tick always records both.
     */
    private static int loadedScale = -1;
    private static int loadedSize = -1;

    private SkyMeFonts() {
    }

    private record Preview(byte[] data, float capHeight) {
    }

    public static void init() {
        FontLibrary.init();
        settingsChanged();

        /*
         * Faces are stitched for one GUI scale and size; when either moves, or a face's file
         * changed, drop every loaded face so the next draw reloads it.
         */
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            int scale = minecraft.getWindow().getGuiScale();
            int size = config().size;
            if (!reloadFaces && scale == loadedScale && size == loadedSize) {
                return;
            }
            // The flag is cleared before closing, so a forget arriving during closeAll still
            // triggers another pass next tick.
            reloadFaces = false;
            loadedScale = scale;
            loadedSize = size;
            closeAll();
        });
    }

    static FontsConfig config() {
        // Before the config loads, or without a fonts section, a fresh default FontsConfig is used
        // each call.
        SkyMeConfig config = SkyMeConfigManager.isInitialized() ? SkyMeConfigManager.get() : null;
        return config == null || config.fonts == null ? new FontsConfig() : config.fonts;
    }

    public static FontDescription description(String family) {
        // The same family always gets the same description instance.
        return DESCRIPTIONS.computeIfAbsent(family,
                value -> new FontDescription.Resource(Identifier.fromNamespaceAndPath("skyme", FACE_PREFIX + value)));
    }

    /** The style that points at a face, or at the stock font for "minecraft". */
    public static Style style(String family) {
        // "minecraft" maps to the stock description, not to a face/minecraft path.
        return Style.EMPTY.withFont(family.equals("minecraft") ? MINECRAFT : description(family));
    }

    /**
     * Re-reads the face selected for each place from the config.
     */
    public static void settingsChanged() {
        var fonts = config();
        // The old chat face is kept to decide below whether chat needs re-measuring.
        String before = PLACE_FACES[FontPlace.CHAT.ordinal()];
        boolean any = false;
        for (FontPlace place : FontPlace.values()) {
            // A face that is no longer in the library leaves its place to the stock font.
            String face = fonts.effective(place);
            if (face != null && FontLibrary.face(face) == null) {
                face = null;
            }
            PLACE_FACES[place.ordinal()] = face;
            any |= face != null;
        }
        active = any;
        // Chat lines are re-measured only when the chat face actually changed.
        Minecraft minecraft = Minecraft.getInstance();
        if (!Objects.equals(before, PLACE_FACES[FontPlace.CHAT.ordinal()])
                && minecraft != null && minecraft.gui != null) {
            // rescaleChat is queued on the client thread, since settings may change elsewhere.
            minecraft.execute(() -> minecraft.gui.hud.getChat().rescaleChat());
        }
    }

    /**
     * The library changed: drops the cached style variants and re-reads the selection on
     * the client thread.
     */
    static void libraryChanged() {
        VARIANTS.clear();

        Minecraft minecraft = Minecraft.getInstance();
        // Called off the client thread, this re-runs itself there; VARIANTS is cleared again on
        // that run.
        if (minecraft != null && !minecraft.isSameThread()) {
            minecraft.execute(SkyMeFonts::libraryChanged);
            return;
        }
        // Before the config is up there is no selection to re-read.
        if (SkyMeConfigManager.isInitialized()) {
            settingsChanged();
        }
    }

    /**
     * A file's bytes changed or it left, so its stitched atlas must not be served again.
     * The actual closing is deferred to the next client tick.
     */
    static void forget(String id) {
        reloadFaces = true;
    }

    /** Which face is selected for a place, or none. */
    public static @Nullable String faceOf(FontPlace place) {
        return PLACE_FACES[place.ordinal()];
    }

    public static @Nullable String faceFor(FontDescription description) {
        // The identity check is a fast path before equals.
        if (description == FontDescription.DEFAULT || description.equals(FontDescription.DEFAULT)) {
            // The default font takes the face of the current place; off the render thread it stays stock.
            return active && RenderSystem.isOnRenderThread() ? PLACE_FACES[FontPlace.current().ordinal()] : null;
        }
        if (description instanceof FontDescription.Resource resource
                && resource.id().getNamespace().equals("skyme")
                && resource.id().getPath().startsWith(FACE_PREFIX)) {
            // Off the render thread even an explicit face resolves to the stock font.
            return RenderSystem.isOnRenderThread() ? resource.id().getPath().substring(FACE_PREFIX.length()) : null;
        }

        return null;
    }

    public static @Nullable GlyphSource source(String face, Style style, GlyphSource fallback) {
        /*
         * With real styles on, a bold or italic ask is served by a sibling face of the family
         * where one fits; the flags tell which parts of the style that face already carries.
         */
        String target = face;
        boolean realBold = false;
        boolean realItalic = false;
        if ((style.isBold() || style.isItalic()) && config().realStyles) {
            Variant variant = variant(face, style.isBold(), style.isItalic());
            target = variant.id;
            realBold = variant.realBold;
            realItalic = variant.realItalic;
        }

        LoadedFace loaded = loaded(target);
        // Only retried when a sibling was picked, and then the real-style flags are dropped
        // because the chosen face carries neither.
        if (loaded == null && !target.equals(face)) {
            // The picked sibling won't load; fall back to the chosen face itself.
            loaded = loaded(face);
            realBold = false;
            realItalic = false;
        }
        // Style bits: 1 marks real bold and 2 marks real italic, so a bold italic face that
        // carries both uses variant 3.
        return loaded == null ? null : loaded.source(fallback, (realBold ? 1 : 0) | (realItalic ? 2 : 0));
    }

    /**
     * Picks the face of the same family that best carries the asked bold and italic,
     * caching the pick.
     */
    private static Variant variant(String face, boolean bold, boolean italic) {
        // Keys look like "face|bi", "face|b", "face|i" and "face|", so each style ask caches
        // separately.
        String key = face + (bold ? "|b" : "|") + (italic ? "i" : "");
        Variant cached = VARIANTS.get(key);
        if (cached != null) {
            return cached;
        }

        // A face missing from the library keeps itself with no real style. That pick is cached
        // too, which is why libraryChanged clears VARIANTS.
        Variant chosen = new Variant(face, false, false);
        FontLibrary.Face self = FontLibrary.face(face);
        if (self != null) {
            boolean wantItalic = italic && !self.italic();
            // A regular 400 face aims for 700; a face already at 600 or more aims for 900.
            int targetWeight = self.weight() >= 600 ? 900 : 700;
            int best = Integer.MAX_VALUE;
            for (FontLibrary.Face candidate : FontLibrary.family(self.family())) {
                // An italic face only moves to italics; without an italic ask the slant must match.
                if (self.italic() && !candidate.italic() || !wantItalic && candidate.italic() != self.italic()) {
                    continue;
                }
                // Bold needs a face at least two weight steps heavier.
                boolean boldFace = bold && candidate.weight() >= self.weight() + 200;
                boolean italicRung = wantItalic && candidate.italic();

                // A missed italic costs more than a missed bold; the weight gap breaks ties.
                int score = (wantItalic && !italicRung ? 2000 : 0)
                        + (bold && !boldFace ? 1000 : 0)
                        + Math.abs(candidate.weight() - (boldFace ? targetWeight : self.weight()));
                if (score < best) {
                    best = score;
                    chosen = new Variant(candidate.id(), boldFace, italicRung);
                }
            }
        }
        VARIANTS.put(key, chosen);
        return chosen;
    }

    /** A picked face; realBold and realItalic tell whether the face itself carries that style. */
    private record Variant(String id, boolean realBold, boolean realItalic) {
    }

    private static @Nullable LoadedFace loaded(String face) {
        LoadedFace existing = LOADED.get(face);
        // FAILED is a negative cache: a failed face returns null here without rereading its file
        // on every draw, until closeAll clears it.
        if (existing != null || FAILED.containsKey(face)) {
            return existing;
        }

        try {
            byte[] data;
            float capHeight;
            Preview preview = PREVIEWS.get(face);
            // A preview id is served from its in-memory bytes, never from the library.
            if (preview != null) {
                data = preview.data;
                capHeight = preview.capHeight;
            } else {
                FontLibrary.Face file = FontLibrary.face(face);
                if (file == null) {
                    FAILED.put(face, true);
                    return null;
                }
                data = Files.readAllBytes(file.file());
                capHeight = file.capHeight();
            }
            LoadedFace loadedFace = LoadedFace.load(face, data, capHeight);
            LOADED.put(face, loadedFace);
            return loadedFace;
        } catch (IOException | RuntimeException exception) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't load the font {}", face, exception);
            FAILED.put(face, true);
            return null;
        }
    }

    /**
     * Closes every loaded face and forgets past load failures.
     */
    public static void closeAll() {
        // closeAll also clears FAILED, so faces that failed at one scale or size are tried again.
        for (LoadedFace face : LOADED.values()) {
            face.close();
        }
        LOADED.clear();
        FAILED.clear();
    }

    public static String addPreview(byte[] data, float capHeight) {
        String preview = "preview_" + PREVIEW_IDS.incrementAndGet();
        PREVIEWS.put(preview, new Preview(data, capHeight));
        return preview;
    }
    public static void clearPreviews() {
        // Each preview's loaded face, failure mark and description are dropped before the previews
        // themselves.
        for (String id : PREVIEWS.keySet()) {
            LoadedFace loaded = LOADED.remove(id);
            if (loaded != null) {
                loaded.close();
            }
            FAILED.remove(id);
            DESCRIPTIONS.remove(id);
        }
        PREVIEWS.clear();
    }

    /** Whether FreeType can open the bytes as a face with a Unicode charmap and real glyphs. */
    public static boolean canLoad(byte[] data) {
        ByteBuffer buffer = MemoryUtil.memAlloc(data.length);
        try {
            buffer.put(data).flip();
            synchronized (FreeTypeUtil.LIBRARY_LOCK) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer pointer = stack.mallocPointer(1);
                    // If opening fails no face exists, so there is nothing to release.
                    if (FreeType.FT_New_Memory_Face(FreeTypeUtil.getLibrary(), buffer, 0, pointer) != FreeType.FT_Err_Ok)
                        return false;
                    FT_Face face = FT_Face.create(pointer.get());
                    try {
                        return FreeType.FT_Select_Charmap(face, FreeType.FT_ENCODING_UNICODE) == FreeType.FT_Err_Ok
                                && face.num_glyphs() > 1;
                    } finally {
                        FreeType.FT_Done_Face(face);
                    }
                }
            }
        } catch (RuntimeException exception) {
            return false;
        } finally {
            // The native copy is freed whatever happens, after FT_Done_Face has already released
            // the face that read it.
            MemoryUtil.memFree(buffer);
        }
    }

    public static int loadedCountForTesting() {
        return LOADED.size();
    }

    /**
     * One file, stitched at the current scale and size.
     *
     * The provider owns the FreeType face; the stitcher owns the texture pages the
     * glyphs are baked into.
     */
    private static final class LoadedFace implements AutoCloseable {
        /**
         * Sentinel cached for codepoints the face can't serve, so the provider is asked once per
         * codepoint; glyph() turns it into null.
         */
        private static final BakedGlyph NONE = new BakedGlyph() {
            @Override
            public GlyphInfo info() {
                return GlyphInfo.simple(0.0F);
            }

            @Override
            public TextRenderable.@Nullable Styled createGlyph(float left, float right, int red, int green, Style style, float x, float y) {
                return null;
            }
        };

        private final TrueTypeGlyphProvider provider;
        private final GlyphStitcher stitcher;
        /** Indexed by the style bits: 1 for a real bold face, 2 for a real italic face. */
        private final Int2ObjectOpenHashMap<BakedGlyph>[] glyphs;
        private final FaceSource[] sources;
        private final UnbakedGlyph.Stitcher bakeTarget;
        private boolean closed;

        private LoadedFace(TrueTypeGlyphProvider provider, GlyphStitcher stitcher) {
            // Four slots cover every combination of the two style bits, 0 to 3.
            glyphs = new Int2ObjectOpenHashMap[4];
            sources = new FaceSource[4];
            for (int variant = 0; variant < 4; variant++) {
                glyphs[variant] = new Int2ObjectOpenHashMap<>();
                sources[variant] = new FaceSource(this, variant);
            }
            this.provider = provider;
            this.stitcher = stitcher;

            this.bakeTarget = new UnbakedGlyph.Stitcher() {
                @Override
                public BakedGlyph stitch(GlyphInfo glyphInfo, GlyphBitmap bitmap) {
                    // A null from the stitcher is stored as NONE, so that codepoint falls through
                    // to the fallback source.
                    BakedSheetGlyph baked = stitcher.stitch(new Info(glyphInfo.getAdvance(), FAKE_BOLD_OFFSET), bitmap);
                    return baked == null ? NONE : baked;
                }

                @Override
                public BakedGlyph getMissing() {
                    return NONE;
                }
            };
        }

        static LoadedFace load(String family, byte[] data, float capHeight) throws IOException {
            // Size the face so its cap height matches Minecraft's 7-pixel caps, times the configured size.
            float pixels = 7.0f * SkyMeFonts.config().size / 100.0f / capHeight;
            pixels = Math.clamp(pixels, 5.0f, 24.0f);
            
            // Keeps the scale at least 1, so a reported GUI scale of 0 still rasterizes.
            float scale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
            // Freed here only if the face fails to open.
            ByteBuffer feed = MemoryUtil.memAlloc(data.length);
            feed.put(data).flip();

            FT_Face face = null;
            try {
                TrueTypeGlyphProvider provider;
                // FreeType's library handle is shared with the game, so every call on it is made
                // under LIBRARY_LOCK.
                synchronized (FreeTypeUtil.LIBRARY_LOCK) {
                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        PointerBuffer pFace = stack.mallocPointer(1);
                        FreeTypeUtil.assertError(FreeType.FT_New_Memory_Face(FreeTypeUtil.getLibrary(), feed, 0, pFace), "Initializing font face");
                        face = FT_Face.create(pFace.get());
                    }
                    FreeTypeUtil.assertError(FreeType.FT_Select_Charmap(face, FreeType.FT_ENCODING_UNICODE), "Find unicode charmap");
                    provider = new TrueTypeGlyphProvider(feed, face, pixels, scale, 0.0F, 0.0F, "");
                }

                // The counter gives each load its own texture id, so a reloaded face never reuses
                // the id of a closed one.
                Identifier identifier = Identifier.fromNamespaceAndPath("skyme", "font/" + family + "/" + TEXTURE_IDS.incrementAndGet());
                GlyphStitcher stitcher = new GlyphStitcher(Minecraft.getInstance().getTextureManager(), identifier);
                return new LoadedFace(provider, stitcher);
            } catch (RuntimeException exception) {
                synchronized (FreeTypeUtil.LIBRARY_LOCK) {
                    if (face != null) {
                        FreeType.FT_Done_Face(face);
                    }
                }
                MemoryUtil.memFree(feed);
                throw new IOException("Couldn't open the font " + family, exception);
            }
        }

        /**
         * The FaceSource is shared per style, so this overwrites its fallback. A source handed out
         * earlier now falls back to whatever the latest caller passed.
         */
        FaceSource source(GlyphSource fallback, int variant) {
            FaceSource cached = sources[variant];
            cached.fallback = fallback;
            return cached;
        }

        @Nullable BakedGlyph glyph(int codepoint, int variant) {
            // After close every lookup returns null, so sources still held by callers fall through
            // to their fallback.
            if (closed) {
                return null;
            }

            Int2ObjectOpenHashMap<BakedGlyph> cache = glyphs[variant];
            BakedGlyph glyph = cache.get(codepoint);
            if (glyph == null) {
                if (variant == 0) {
                    UnbakedGlyph unbakedGlyph = provider.getGlyph(codepoint);
                    glyph = unbakedGlyph == null ? NONE : unbakedGlyph.bake(bakeTarget);
                } else {
                    // Styled variants wrap the plain glyph of the same face.
                    BakedGlyph base = glyph(codepoint, 0);
                    glyph = base == null ? NONE : new RealStyleGlyph(base, (variant & 1) != 0, (variant & 2) != 0);
                }
                cache.put(codepoint, glyph);
            }
            return glyph == NONE ? null : glyph;
        }

        @Override
        public void close() {
            // Closing twice is harmless; the stitcher and provider are closed once.
            if (closed) {
                return;
            }
            closed = true;
            stitcher.close();
            provider.close();
        }
    }

    /**
     * The glyph source for one (face, style) pair, reused for every draw. Glyphs the face
     * carries are served from it; anything else comes from the wrapped fallback source.
     */
    private static final class FaceSource implements GlyphSource {
        private final LoadedFace face;
        private final int variant;
        private GlyphSource fallback;

        FaceSource(LoadedFace face, int variant) {
            this.face = face;
            this.variant = variant;
        }

        @Override
        public BakedGlyph getGlyph(int codepoint) {
            BakedGlyph glyph = face.glyph(codepoint, variant);
            return glyph != null ? glyph : fallback.getGlyph(codepoint);
        }

        @Override
        public BakedGlyph getRandomGlyph(RandomSource random, int codepoint) {
            // Random glyphs always come from the fallback, never from the face.
            return fallback.getRandomGlyph(random, codepoint);
        }
    }

    private record Info(float advance, float boldOffset) implements GlyphInfo {
        @Override
        public float getAdvance() {
            return advance;
        }

        @Override
        public float getBoldOffset() {
            return boldOffset;
        }

        @Override
        public float getShadowOffset() {
            return SHADOW_OFFSET;
        }
    }

    /**
     * A glyph from a face that already carries bold and/or italic. The style parts the face
     * carries are taken off the style before drawing, so they aren't applied a second time.
     */
    private static final class RealStyleGlyph implements BakedGlyph {
        private final BakedGlyph glyph;
        private final boolean bold;
        private final boolean italic;
        private final GlyphInfo info;

        RealStyleGlyph(BakedGlyph glyph, boolean bold, boolean italic) {
            this.glyph = glyph;
            this.bold = bold;
            this.italic = italic;
            // A real bold face needs no fake-bold offset.
            this.info = bold ? new Info(glyph.info().getAdvance(), 0.0F) : glyph.info();
        }

        @Override
        public GlyphInfo info() {
            return info;
        }

        @Override
        public TextRenderable.@Nullable Styled createGlyph(float left, float right, int red, int green, Style style, float x, float y) {
            Style upright = style;
            // Only the parts this face carries are removed. An italic ask on a bold-only face
            // keeps italic, so it is still slanted.
            if (bold && upright.isBold()) {
                upright = upright.withBold(false);
            }
            if (italic && upright.isItalic()) {
                upright = upright.withItalic(false);
            }
            return glyph.createGlyph(left, right, red, green, upright, bold ? 0.0F : x, y);
        }
    }
}
