package dev.altevo.skyme.ui;

import com.mojang.blaze3d.platform.NativeImage;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jspecify.annotations.Nullable;

/**
 * The SkyMe UI: a built-in client resource pack that reads vanilla GUI sprites from the
 * vanilla pack and recolors their near-grey pixels at load time, either with a slight
 * light-mode shift or onto a dark palette for {@link SkyMeUi Dark Mode}.
 */
public final class SkyMeUiPack {
  public static final String ID = "skyme:ui";
	public static final String NAME = "ui";

  /** Only vanilla widget, screen-panel and recipe-book sprites, ones that are mostly greys.
   * Everything else is left alone. */
  private static final List<String> TINTED =
      List.of(
          "textures/gui/container/",
          "textures/gui/sprites/container/",
          "textures/gui/sprites/recipe_book/",
          "textures/gui/sprites/widget/",
          "textures/gui/recipe_book.png");
  /** The per-channel shift applied to near-grey pixels in the light look. */
  private static final int SHIFT_R = -2,
      SHIFT_G = 1,
      SHIFT_B = 6;

  /** Recolored sprites, keyed by look (dark or light) and source identifier. */
  private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

  /** The vanilla button-label color. */
  public static final int VANILLA_LABEL = 0xFF404040;

  // --- Dark Mode palette: grey levels and the dark colors they map to.
  private static final int[] DARK_GREYS = {0, 55, 85, 139, 198, 255};
  private static final int[] DARK_COLORS = {
    0x000000, 0x07090C, 0x0A0C10, 0x14181E, 0x1E232B, 0x3D4552
  };
  /** The light-blue color near-white pixels of highlighted sprites get in Dark Mode. */
  private static final int DARK_ACCENT = 0x55CDFC;

  /** The Dark-Mode state the cached sprites were drawn for, and the open reload (for testing). */
  private static volatile @Nullable Boolean madeDark;

  private static volatile @Nullable CompletableFuture<Void> reload;
  /** Throttles the periodic enabled-state check to once per about 5 seconds. */
  private static int ticks;
  /** The one-shot title-screen style check done once per run. */
  private static boolean checkedOnTitle;

  private SkyMeUiPack() {}

  public static Pack create(VanillaPackResources vanilla) {
    return Pack.readMetaAndCreate(
        new PackLocationInfo(ID, Component.literal("SkyMe UI"), PackSource.BUILT_IN,
            Optional.empty()),
        new Pack.ResourcesSupplier() {
          @Override
          public PackResources openPrimary(PackLocationInfo info) {
            return new Resources(info, vanilla);
          }

          @Override
          public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
            return new Resources(info, vanilla);
          }
        },
        PackType.CLIENT_RESOURCES,
        new PackSelectionConfig(false, Pack.Position.BOTTOM, false));
  }

  /** True for the sprite paths SkyMe's UI pack recolors. */
  static boolean covers(String path) {
    for (String prefix : TINTED) if (path.startsWith(prefix)) return true;
    return false;
  }

  // --- Enable / disable ----------------------------------------------------

  /** True when the UI should be the SkyMe look, the SkyMe UI style or Dark Mode. */
  public static boolean wanted() {
    SkyMeConfig config = SkyMeConfigManager.get();
    return config != null
        && (config.general.uiStyle == SkyMeConfig.UiStyle.SKYME || config.general.darkMode);
  }

  /**
   * Marks the default selection as applied and, when the SkyMe look is wanted but the pack
   * is missing from the given selection, inserts it right after vanilla.
   */
  public static void applyDefault(List<String> list) {
    SkyMeConfig config = SkyMeConfigManager.get();
    if (!SkyMeConfigManager.isInitialized() || config == null) return;
    if (!config.general.uiPackDefaultApplied) {
      config.general.uiPackDefaultApplied = true;
      SkyMeConfigManager.save();
    }
    if (wanted() && !list.contains(ID)) {
      SkyMe.LOGGER.info(
          "[SkyMe] The SkyMe UI style or Dark Mode is on but its texture pack wasn't selected,"
              + " selecting it again");
      // As in setEnabled, a missing vanilla entry puts the pack first.
      list.add(list.indexOf("vanilla") + 1, ID);
    }
  }

  /**
   * The first time the title screen opens, selects the SkyMe UI pack when the SkyMe UI
   * style or Dark Mode is on and the pack is available but not selected.
   */
  private static void forceOnTitleScreen() {
    ScreenEvents.AFTER_INIT.register(
        (client, screen, width, height) -> {
          if (checkedOnTitle || !(screen instanceof TitleScreen)) return;
          if (!SkyMeConfigManager.isInitialized()) return;
          // Set only once the config is initialized, so an early title screen is checked again
          // later; after that the check runs once per run even if the pack is unavailable.
          checkedOnTitle = true;
          SkyMeConfig config = SkyMeConfigManager.get();
          if (config == null) return;
          if (!wanted() || isEnabled()) return;
          if (!client.getResourcePackRepository().isAvailable(ID)) return;
          SkyMe.LOGGER.info(
              "[SkyMe] The SkyMe UI pack wasn't selected on the title screen, selecting it");
          setEnabled(true);
        });
  }

  public static void init() {
    forceOnTitleScreen();
    // periodic check; does nothing until the pack repository knows the pack
    ClientTickEvents.END_CLIENT_TICK.register(
        client -> {
          ticks++;
          // At 20 ticks per second this runs about every 5 seconds.
          if (ticks % 100 != 0) return;
          if (!SkyMeConfigManager.isInitialized()) return;
          if (!client.getResourcePackRepository().isAvailable(ID)) return;
          var active = isEnabled();
          SkyMeConfig config = SkyMeConfigManager.get();
          if (config == null) return;
          // put the SkyMe UI pack back once it was turned off while the style is still on,
          // skipping while a loading overlay is up or the pack selection screen is open
          if (!active
              && wanted()
              && client.gui.overlay() == null
              && !(client.gui.screen() instanceof PackSelectionScreen)) {
            SkyMe.LOGGER.info(
                "[SkyMe] The SkyMe UI style or Dark Mode is on but its texture pack was turned"
                    + " off, selecting it again");
            setEnabled(true);
            // The config is not updated on this round; the next check records the new state.
            return;
          }
          // Saves only when the selected state changed, not on every check.
          if (Boolean.valueOf(active).equals(config.general.uiPackEnabled)) return;
          config.general.uiPackEnabled = active;
          SkyMeConfigManager.save();
        });
  }

  /** Selects or deselects the pack to match the UI style and Dark Mode settings. */
  public static void followStyle() {
    setEnabled(wanted());
  }

  /** Whether the SkyMe UI pack is currently selected. */
  public static boolean isEnabled() {
    return Minecraft.getInstance().getResourcePackRepository().getSelectedIds().contains(ID);
  }

  /** Selects or deselects the SkyMe UI pack, placing it right after vanilla when selected. */
  public static void setEnabled(boolean enabled) {
    Minecraft client = Minecraft.getInstance();
    PackRepository repo = client.getResourcePackRepository();
    if (!repo.isAvailable(ID)) return;
    List<String> wantedIds = new ArrayList<>(repo.getSelectedIds());
    // Skipping the no-op case avoids a needless resource reload.
    if (enabled == wantedIds.contains(ID)) return;
    // If vanilla is absent, indexOf gives -1 and the pack goes to the front.
    if (enabled) wantedIds.add(wantedIds.indexOf("vanilla") + 1, ID);
    else wantedIds.remove(ID);
    repo.setSelected(wantedIds);
    client.options.updateResourcePacks(repo);
  }

  // --- Dark Mode ----------------------------------------------------------

  /** Whether Dark Mode is on, as resolved by SkyMeUi. */
  public static boolean darkLook() {
    return SkyMeUi.dark();
  }

  /** Whether the SkyMe UI pack is selected and its sprites were last drawn for Dark Mode. */
  public static boolean darkActive() {
    return Boolean.TRUE.equals(madeDark) && isEnabled();
  }

  /**
   * With Dark Mode on and the textures reloaded, vanilla buttons use a light label
   * color so the text stays readable on the dark sprites.
   */
  public static int labelColor() {
    // Tied to darkActive rather than the setting, so the light label appears only once dark
    // sprites are actually loaded.
    return darkActive() ? 0xFFE6EAF0 : VANILLA_LABEL;
  }

  /**
   * Reloads the resource packs when the Dark Mode setting no longer matches the look the
   * sprites were drawn for, so they are recolored again.
   */
  public static void followDarkMode() {
    Boolean made = madeDark;
    Minecraft client = Minecraft.getInstance();
    // Nothing is reloaded until some sprite has been drawn (madeDark set) and only while the pack
    // is selected.
    if (made == null || made == darkLook() || client == null || !isEnabled()) return;
    client.execute(
        () -> {
          // Checked again on the client thread because the setting or selection may have changed
          // before this task ran.
          Boolean state = madeDark;
          if (state == null || state == darkLook() || !isEnabled()) return;
          reload = client.reloadResourcePacks();
        });
  }

  /** The currently in flight reload from Dark Mode toggles, exposed only for tests. */
  public static @Nullable CompletableFuture<Void> reloadForTesting() {
    return reload;
  }

  /**
   * Maps one near-grey pixel onto the dark palette, alpha kept. With {@code highlighted},
   * near-white pixels become {@link #DARK_ACCENT}. Transparent and colored pixels are
   * returned unchanged.
   */
  public static int tintDark(int argb, boolean highlighted) {
    // Unsigned shift, so alpha comes out as 0..255 even when the top bit makes argb negative.
    int alpha = argb >>> 24;
    if (alpha == 0) return argb;
    int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
    int chroma = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    // Pixels whose channels differ by more than 8 count as colored and keep their color; only
    // greys are remapped.
    if (chroma > 8) return argb;
    int grey = (r + g + b) / 3;
    // The accent check comes before the palette, so near-white pixels of highlighted sprites never
    // get a palette grey.
    if (highlighted && grey >= 240) return (alpha << 24) | DARK_ACCENT;
    // The grey falls in the band between DARK_GREYS[i-1] and DARK_GREYS[i] and is blended linearly
    // between the matching DARK_COLORS. For grey 100 (band 85..139), t = 15/54 ≈ 0.28, so 0x0A0C10
    // to 0x14181E gives r 13, g 15, b 20. Grey 198 lands exactly on 0x1E232B.
    for (int i = 1; i < DARK_GREYS.length; i++) {
      if (grey <= DARK_GREYS[i] || i >= DARK_GREYS.length - 1) {
        float t =
            Math.clamp(
                (grey - DARK_GREYS[i - 1]) / (float) (DARK_GREYS[i] - DARK_GREYS[i - 1]),
                0f,
                1f);
        int c0 = DARK_COLORS[i - 1], c1 = DARK_COLORS[i];
        int nr = Math.round(((c0 >> 16) & 0xFF) + (((c1 >> 16) & 0xFF) - ((c0 >> 16) & 0xFF)) * t);
        int ng = Math.round(((c0 >> 8) & 0xFF) + (((c1 >> 8) & 0xFF) - ((c0 >> 8) & 0xFF)) * t);
        int nb = Math.round((c0 & 0xFF) + ((c1 & 0xFF) - (c0 & 0xFF)) * t);
        return (alpha << 24) | (nr << 16) | (ng << 8) | nb;
      }
    }
    return argb;
  }

  /**
   * Shifts one pixel's color channels, alpha kept. Only near-grey pixels (chroma up to a
   * small threshold) are changed, with the shift weighted by brightness so dark pixels
   * stay near neutral. Transparent and colored pixels are returned unchanged.
   */
  public static int tint(int argb) {
    int alpha = argb >>> 24;
    if (alpha == 0) return argb;
    int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
    int hi = Math.max(r, Math.max(g, b));
    int chroma = hi - Math.min(r, Math.min(g, b));
    if (chroma > 8) return argb;
    // The shift scales with the brightest channel up to 40. At hi 20 the factor is 0.5, giving
    // shifts -1, +1 (round half up) and +3. At hi 40 or more the full -2, +1, +6 applies, so
    // 200,200,200 becomes 198,201,206.
    float factor = Math.min(1f, hi / 40f);
    // Clamping keeps bright pixels in range; blue 252 + 6 stops at 255.
    r = clamp(r + Math.round(SHIFT_R * factor));
    g = clamp(g + Math.round(SHIFT_G * factor));
    b = clamp(b + Math.round(SHIFT_B * factor));
    return (alpha << 24) | (r << 16) | (g << 8) | b;
  }

  private static int clamp(int v) {
    return Math.clamp(v, 0, 255);
  }

  /**
   * Recolors one sprite for the current look and caches the encoded PNG. Also records the
   * look the sprites were drawn for.
   */
  static byte[] tintedPng(Identifier location, IoSupplier<InputStream> source)
      throws IOException {
    boolean dark = darkLook();
    // Recorded before the pass-through and before the cache lookup, so every sprite served, cached
    // or not, updates the look that followDarkMode and darkActive compare against.
    madeDark = dark;
    String path = location.getPath();
    // in Dark Mode the slot highlight sprites are passed through unchanged
    if (dark && path.contains("slot_highlight")) {
      try (InputStream in = source.get()) {
        return in.readAllBytes();
      }
    }
    // The look is part of the key, so dark and light encodings of one sprite live side by side.
    // Entries are only ever added here, so toggling back reuses an earlier encoding without
    // decoding again.
    String key = (dark ? "dark:" : "light:") + location;
    byte[] hit = CACHE.get(key);
    if (hit != null) return hit;
    boolean highlighted = path.contains("highlighted");
    byte[] encoded;
    try (InputStream in = source.get();
        NativeImage img = NativeImage.read(in)) {
      int w = img.getWidth(), h = img.getHeight();
      int[] pixels = new int[w * h];
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
          int c = img.getPixel(x, y);
          pixels[y * w + x] = dark ? tintDark(c, highlighted) : tint(c);
        }
      encoded = encodePng(w, h, pixels);
    }
    CACHE.put(key, encoded);
    return encoded;
  }

  /**
   * Encode ARGB pixels as a PNG byte array (truecolor with alpha, no filtering).
   */
  static byte[] encodePng(int width, int height, int[] pixels) throws IOException {
    // Each scanline is one filter byte plus 4 bytes per pixel; a 16x16 sprite needs 16 * 65 = 1040
    // bytes.
    ByteArrayOutputStream raw = new ByteArrayOutputStream(height * (width * 4 + 1));
    for (int y = 0; y < height; y++) {
      raw.write(0); // scanline filter byte: none
      for (int x = 0; x < width; x++) {
        int c = pixels[y * width + x];
        // PNG color type 6 stores R, G, B, A in that order, so alpha moves from the top byte to
        // the end.
        raw.write((c >> 16) & 0xFF);
        raw.write((c >> 8) & 0xFF);
        raw.write(c & 0xFF);
        raw.write(c >>> 24);
      }
    }
    ByteArrayOutputStream idat = new ByteArrayOutputStream();
    // Closing the deflater finishes the zlib stream, which PNG expects in IDAT, before idat is
    // read below.
    try (DeflaterOutputStream def = new DeflaterOutputStream(idat)) {
      raw.writeTo(def);
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(out);
    d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    DataOutputStream hd = new DataOutputStream(ihdr);
    hd.writeInt(width);
    hd.writeInt(height);
    // The trailing three zeros are compression method, filter method and interlace (none), which
    // are the only values the raw data above matches.
    hd.write(new byte[] {8, 6, 0, 0, 0}); // 8-bit depth, color type 6 (RGBA)
    chunk(d, "IHDR", ihdr.toByteArray());
    chunk(d, "IDAT", idat.toByteArray());
    chunk(d, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
    byte[] name = type.getBytes(StandardCharsets.US_ASCII);
    d.writeInt(data.length);
    d.write(name);
    d.write(data);
    CRC32 crc = new CRC32();
    // The CRC covers the chunk type and data but not the length field.
    crc.update(name);
    crc.update(data);
    // writeInt keeps the low 32 bits, so the unsigned CRC value is written unchanged.
    d.writeInt((int) crc.getValue());
  }

  /**
   * Serves the recolored vanilla sprites from the given vanilla pack, its own metadata and
   * pack icon from the bundled resource folder inside this mod, and nothing else.
   */
  private static final class Resources extends AbstractPackResources {
    private final VanillaPackResources vanilla;

    private Resources(PackLocationInfo info, VanillaPackResources vanilla) {
      super(info);
      this.vanilla = vanilla;
    }

    @Override
    public @Nullable IoSupplier<InputStream> getRootResource(String... segments) {
      String path = String.join("/", segments);
      if (!path.equals("pack.mcmeta") && !path.equals("pack.png")) return null;
      if (SkyMeUiPack.class.getResource("/skyme_ui_pack/" + path) == null) return null;
      return () -> SkyMeUiPack.class.getResourceAsStream("/skyme_ui_pack/" + path);
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(
        PackType type, Identifier location) {
      // Anything outside the vanilla client namespace or the tinted prefixes is left to lower
      // packs.
      if (type != PackType.CLIENT_RESOURCES
          || !location.getNamespace().equals("minecraft")
          || !covers(location.getPath())) return null;
      IoSupplier<InputStream> src = vanilla.getResource(type, location);
      return src == null ? null : wrap(location, src);
    }

    @Override
    public void listResources(
        PackType type,
        String namespace,
        String path,
        PackResources.ResourceOutput output) {
      if (type != PackType.CLIENT_RESOURCES || !namespace.equals("minecraft")) return;
      vanilla.listResources(
          type,
          namespace,
          path,
          (location, supplier) -> {
            if (covers(location.getPath())) output.accept(location, wrap(location, supplier));
          });
    }

    private static IoSupplier<InputStream> wrap(
        Identifier location, IoSupplier<InputStream> source) {
      // Non-PNG files such as .mcmeta are passed through so animation and scaling data stay
      // vanilla.
      if (!location.getPath().endsWith(".png")) return source;
      // Lazy: recoloring and the madeDark update happen when the resource is opened during a
      // reload, not when it is listed.
      return () ->
          new ByteArrayInputStream(tintedPng(location, source));
    }

    @Override
    public Set<String> getNamespaces(
        PackType type) {
      return type == PackType.CLIENT_RESOURCES ? Set.of("minecraft") : Set.of();
    }

    @Override
    public void close() {}
  }
}
