package dev.altevo.skyme.features.capes;

import com.mojang.blaze3d.platform.NativeImage;

import dev.altevo.skyme.SkyMe;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jspecify.annotations.Nullable;

/**
 * Registers and keeps capes as raw-pixel textures, one per animation frame.
 *
 * <p>
 * Images are loaded in the background and uploaded on the client thread.
 * Animated capes advance with a shared clock using each image's own frametime.
 * Textures unused for a few minutes are released, and a failed load backs off
 * rather than retrying every few frames.
 */
public final class CapeTextures {
	/** Release when unused this long. */
	private static final long UNUSED_MILLIS = 180_000L;

	/** Back off after a failed load this long before trying again. */
	private static final long RETRY_MILLIS = 300_000L;

	private static final Map<String, Slot> SLOTS = new HashMap<>();

	private static final AtomicInteger IDS = new AtomicInteger();

	/**
	 * Loads and decodes run here rather than on the client thread. Only the
	 * texture upload happens back on the client thread.
	 */
	private static final ExecutorService LOADERS = Executors.newFixedThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "SkyMe Capes loader");
		thread.setDaemon(true);
		return thread;
	});

	private static long lastSweep;

	private CapeTextures() {
	}

	/** Produces a decoded animation, or null when there is none. */
	@FunctionalInterface
	public interface Loader {
		CapeImages.Animation load() throws Exception;
	}

	private static final class Slot {
		/** Null while loading or after a failure. */
		@Nullable
		Loaded loaded;
		/** True while a background load is in flight, so it is not repeated. */
		boolean loading;
		/** When the last load failed, or 0 when it did not. */
		long failedAt;
		long lastUsed;
	}

	/** One registered texture per image frame. */
	public static final class Loaded {
		private final Identifier[] ids;

		private final ClientAsset.ResourceTexture[] assets;

		/** Minecraft ticks each frame is shown for. */
		private final int frametime;

		private final int width;

		private final int height;

		/** True when the whole image is one cape, not a strip of frames. */
		private final boolean wholeImage;

		/**
		 * One patched skin per (base skin, frame), built once so the same skin is
		 * handed out each time.
		 */
		private final Map<PlayerSkin, PlayerSkin[]> skins = new HashMap<>();

		private boolean released;

		@Nullable
		private Slot slot;

		Loaded(Identifier[] ids, int frametime, int width, int height, boolean wholeImage) {
			this.ids = ids;
			// Clamped to at least 1 so frame() never divides by zero.
			this.frametime = Math.max(1, frametime);
			this.width = width;
			this.height = height;
			this.wholeImage = wholeImage;
			assets = new ClientAsset.ResourceTexture[ids.length];
			for (int i = 0; i < ids.length; i++) {
				assets[i] = new ClientAsset.ResourceTexture(ids[i], ids[i]);
			}
		}

		/** Frames in the image, for checking without advancing the animation. */
		public int frames() {
			return ids.length;
		}

		/** Pixels across every frame, for accounting for GPU memory. */
		long pixels() {
			// Widened to long before multiplying so large frame counts cannot overflow int.
			return (long) width * height * ids.length;
		}

		/** The authored frametime, for reasoning about an animation's cycle. */
		public int frametime() {
			return frametime;
		}

		/** Frame width in pixels. */
		public int width() {
			return width;
		}

		/** Frame height in pixels. */
		public int height() {
			return height;
		}

		/** True when the entire image is a single cape, not a strip of frames. */
		public boolean wholeImage() {
			return wholeImage;
		}

		/** Records that this is still in use, so it is not swept away. */
		public void touch() {
			if (slot != null) {
				slot.lastUsed = Util.getMillis();
			}
		}

		/**
		 * True once it has been released and must not be used. A component holding a
		 * {@link Loaded} checks this to drop its hold, so a swept or replaced cape
		 * is not painted from released textures.
		 */
		public boolean released() {
			return released;
		}

		/** The current frame, advanced with the shared clock only when animating. */
		public int frame() {
			if (ids.length == 1 || !Capes.animate()) {
				return 0;
			}
			// Whole ticks since start (50 ms each), divided by frametime, wrapped by frame count;
			// every cape on the same clock stays in step. Example: 1000 ms, frametime 2, 4 frames
			// gives 20 / 2 = 10, 10 % 4 = frame 2.
			return (int) ((Util.getMillis() / 50L / frametime) % ids.length);
		}

		/** The current frame's raw-pixel texture. */
		public Identifier texture() {
			return ids[frame()];
		}

		/** The raw-pixel texture at any index, for callers driving the animation. */
		public Identifier texture(int index) {
			// floorMod wraps negative indexes too: -1 gives the last frame.
			return ids[Math.floorMod(index, ids.length)];
		}

		/** The current frame as a texture asset. */
		public ClientAsset.ResourceTexture asset() {
			return assets[frame()];
		}

		/** A patched skin using the current frame, cached for a stable identity. */
		public PlayerSkin patch(PlayerSkin skin) {
			int frame = frame();
			PlayerSkin[] patched = skins.get(skin);
			if (patched == null) {
				// Clearing at 65 entries bounds the cache; skins already handed out stay valid.
				if (skins.size() > 64) {
					// Rare: many distinct base skins passed through one cape.
					skins.clear();
				}
				patched = new PlayerSkin[ids.length];
				skins.put(skin, patched);
			}
			PlayerSkin result = patched[frame];
			if (result == null) {
				result = new PlayerSkin(skin.body(), assets[frame], null, skin.model(), skin.secure());
				patched[frame] = result;
			}
			return result;
		}
	}

	/**
	 * The loaded cape for {@code key}, starting a background load when there is
	 * none yet; null until it has loaded.
	 */
	public static @Nullable Loaded get(String key, Loader loader) {
		return get(key, loader, false);
	}

	/**
	 * Like {@link #get} but for a whole-image cape, which skips the strip checks
	 * and fitting.
	 */
	public static @Nullable Loaded getImage(String key, Loader loader) {
		return get(key, loader, true);
	}

	private static @Nullable Loaded get(String key, Loader loader, boolean wholeImage) {
		long now = Util.getMillis();
		sweep(now);
		Slot slot = SLOTS.computeIfAbsent(key, k -> new Slot());
		slot.lastUsed = now;
		if (slot.loaded == null && !slot.loading) {
			// A failed key returns null without loading until RETRY_MILLIS has passed since the
			// failure.
			if (slot.failedAt != 0 && now - slot.failedAt < RETRY_MILLIS) {
				return null;
			}
			slot.loading = true;
			// Slot fields are only written here and in finish, which is posted to the client
			// thread; the loader threads only decode.
			CompletableFuture.supplyAsync(() -> {
				try {
					CapeImages.Animation animation = loader.load();
					// Remote capes are fitted to tighter limits.
					return animation == null ? null
							: toNative(animation, wholeImage, key.startsWith(REMOTE_PREFIX));
				} catch (Exception | OutOfMemoryError failure) {
					SkyMe.LOGGER.debug("[SkyMe] Cape {} not loaded: {}", key, failure.toString());
					return null;
				}
			}, LOADERS).thenAccept(decoded -> Minecraft.getInstance().execute(() -> finish(key, slot, decoded, wholeImage)));
			return null;
		}
		return slot.loaded;
	}

	/** True while a cape is being loaded. */
	public static boolean loading(String key) {
		Slot slot = SLOTS.get(key);
		return slot != null && slot.loading;
	}

	/**
	 * True once a load has failed and is backing off, so a surface can say why
	 * nothing is shown. It clears once the backoff expires and a new load starts.
	 */
	public static boolean failed(String key) {
		Slot slot = SLOTS.get(key);
		return slot != null && slot.loaded == null && !slot.loading && slot.failedAt != 0;
	}

	/** Drops a cape now, for when it has deliberately been replaced or removed. */
	public static void forget(String key) {
		Slot slot = SLOTS.remove(key);
		if (slot != null && slot.loaded != null) {
			release(slot.loaded);
		}
	}

	/** Drops every cape whose key starts with {@code prefix}. */
	public static void forgetAll(String prefix) {
		// Copied because forget removes keys from SLOTS during the loop.
		for (String key : new ArrayList<>(SLOTS.keySet())) {
			if (key.startsWith(prefix)) {
				forget(key);
			}
		}
	}

	/** The frames as raw pixels, ready to upload. */
	private record Decoded(List<NativeImage> frames, int frametime, int width, int height) {
	}

	/**
	 * Converts a decoded animation into raw pixels, frame by frame.
	 *
	 * <p>
	 * A strip cape must be a single frame and is fitted to the limits (remote
	 * ones to tighter limits); a whole image is kept as it is. Returns null
	 * (closing what was converted) when nothing usable was decoded.
	 */
	private static @Nullable Decoded toNative(CapeImages.Animation animation, boolean wholeImage, boolean remote) {
		List<BufferedImage> images = animation.frames();
		if (images.isEmpty()) {
			return null;
		}
		if (!wholeImage) {
			BufferedImage first = images.getFirst();
			// A strip cape is rejected unless CapeImages.framesOf reports exactly one frame for
			// its size.
			if (CapeImages.framesOf(first.getWidth(), first.getHeight()) != 1) {
				return null;
			}
			images = remote
					? CapeImages.fit(images, 1024, 4L * 1024 * 1024, Integer.MAX_VALUE)
					: CapeImages.fitLimits(images);
		}
		List<NativeImage> frames = new ArrayList<>(images.size());
		try {
			for (BufferedImage image : images) {
				frames.add(toNative(image));
			}
		} catch (RuntimeException | OutOfMemoryError failure) {
			// Frames converted before the failure own native memory and are closed here.
			for (NativeImage pixels : frames) {
				pixels.close();
			}
			return null;
		}
		// Width and height come from the first frame; the others are taken to match it.
		return new Decoded(frames, animation.frametime(), images.getFirst().getWidth(), images.getFirst().getHeight());
	}

	/** A decoded image as raw pixels. Kept full size. */
	public static NativeImage toNative(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		// Row-major ARGB with scansize w, so pixel (x, y) is at y * w + x.
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		NativeImage native_ = new NativeImage(w, h, false);
		for (int y = 0; y < h; y++) {
			int row = y * w;
			for (int x = 0; x < w; x++) {
				native_.setPixel(x, y, argb[row + x]);
			}
		}
		return native_;
	}

	private static void finish(String key, Slot slot, @Nullable Decoded decoded, boolean wholeImage) {
		slot.loading = false;
		// The slot may have been forgotten or swept while this loaded, in which
		// case its frames are no longer wanted and must be freed.
		if (SLOTS.get(key) != slot) {
			if (decoded != null) {
				for (NativeImage frame : decoded.frames()) {
					frame.close();
				}
			}
			return;
		}
		if (decoded == null) {
			slot.failedAt = Util.getMillis();
			return;
		}
		// The counter gives each upload a fresh identifier, so a reloaded key never reuses one
		// just released. Characters are replaced before lowercasing, so capitals also become "_":
		// key "remote:Abc" with counter 7 gives "capes/7_remote__bc".
		String base = "capes/" + IDS.incrementAndGet() + "_" + key.replaceAll("[^a-z0-9_.-]", "_").toLowerCase(Locale.ROOT);
		if (base.length() > 120) {
			base = base.substring(0, 120);
		}
		Identifier[] ids = new Identifier[decoded.frames().size()];
		try {
			for (int i = 0; i < ids.length; i++) {
				ids[i] = SkyMe.id(base + "/" + i);
				Minecraft.getInstance().getTextureManager()
						.register(ids[i], new CapeFrameTexture("SkyMe cape " + key, decoded.frames().get(i)));
			}
		} catch (RuntimeException failure) {
			// A cape that cannot be uploaded is treated as a failed load rather
			// than crashing the client thread.
			SkyMe.LOGGER.warn("[SkyMe] Cape {} could not be uploaded", key, failure);
			// Frames already handed to the texture manager are released through it; the rest are
			// still ours and are closed directly.
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] != null) {
					Minecraft.getInstance().getTextureManager().release(ids[i]);
				} else {
					decoded.frames().get(i).close();
				}
			}
			slot.failedAt = Util.getMillis();
			return;
		}
		slot.loaded = new Loaded(ids, decoded.frametime(), decoded.width(), decoded.height(), wholeImage);
		// Back link so touch() updates the slot's lastUsed.
		slot.loaded.slot = slot;
		if (key.startsWith(REMOTE_PREFIX)) {
			limitRemote(key);
		}
	}

	/**
	 * Caps how many remote capes, and how many pixels of them, stay loaded.
	 *
	 * <p>
	 * Only remote capes are ever discarded; one that is discarded loads again
	 * when shown.
	 */
	static final String REMOTE_PREFIX = "remote:";

	private static final int MAX_REMOTE = 32;

	private static final long MAX_REMOTE_PIXELS = 48_000_000L;

	private static void limitRemote(String justLoaded) {
		List<Map.Entry<String, Slot>> remote = new ArrayList<>();
		for (var entry : SLOTS.entrySet()) {
			if (entry.getKey().startsWith(REMOTE_PREFIX) && entry.getValue().loaded != null) {
				remote.add(entry);
			}
		}
		long pixels = 0;
		for (var entry : remote) {
			pixels += entry.getValue().loaded.pixels();
		}
		if (remote.size() <= MAX_REMOTE && pixels <= MAX_REMOTE_PIXELS) {
			return;
		}
		// Oldest first, so capes that have scrolled off-screen go before ones
		// that are still being looked at.
		remote.sort(Comparator.comparingLong(entry -> entry.getValue().lastUsed));
		int left = remote.size();
		for (var entry : remote) {
			// The cape just loaded is never evicted, so the limits can stay exceeded when that
			// cape alone is over them.
			if (left <= MAX_REMOTE && pixels <= MAX_REMOTE_PIXELS) {
				break;
			}
			if (entry.getKey().equals(justLoaded)) {
				continue;
			}
			// The running totals drop before the entry is forgotten. Only the copied list is
			// iterated, so removing from SLOTS here is allowed.
			pixels -= entry.getValue().loaded.pixels();
			left--;
			forget(entry.getKey());
		}
	}

	private static void release(Loaded loaded) {
		// Marked released first so holders drop it, even though its textures go next.
		loaded.released = true;
		loaded.skins.clear();
		for (Identifier id : loaded.ids) {
			Minecraft.getInstance().getTextureManager().release(id);
		}
	}

	private static void sweep(long now) {
		// A sweep runs at most once every 20 seconds.
		if (now - lastSweep < 20_000L) {
			return;
		}
		lastSweep = now;
		Iterator<Map.Entry<String, Slot>> iterator = SLOTS.entrySet().iterator();
		while (iterator.hasNext()) {
			Slot slot = iterator.next().getValue();
			// Slots with a load in flight are kept even when stale, so finish still finds its own
			// slot and keeps the result.
			if (slot.loading || now - slot.lastUsed <= UNUSED_MILLIS) {
				continue;
			}
			if (slot.loaded != null) {
				release(slot.loaded);
			}
			iterator.remove();
		}
	}

	/** For tests: the loaded cape for a key, without touching or loading it. */
	public static @Nullable Loaded peekForTesting(String key) {
		Slot slot = SLOTS.get(key);
		return slot == null ? null : slot.loaded;
	}
}
