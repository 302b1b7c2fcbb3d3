package dev.altevo.skyme.features.clientvisuals;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.altevo.skyme.config.ClientVisualsConfig;

import java.util.Random;

import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All the visual content of the sky: the gradient dome, stars, nebulae,
 * aurora curtains, the sunset glow, and the moon phases. Everything is drawn
 * as quads on a sphere of radius R around the camera.
 */
final class SkyArt {
	/** Distance of the dome and the celestial billboards. */
	private static final float R = 100f;
	private static final int DOME_RINGS = 24;
	private static final int DOME_SEGMENTS = 48;

	private SkyArt() {
	}

	private static ClientVisualsConfig.Sky config() {
		return SkyChanger.config();
	}

	/**
	 * Animation clock in seconds, scaled by the configured speed. The speed is
	 * clamped to 0..5.
	 */
	private static double time() {
		return ClientColours.seconds() * Math.clamp(config().animationSpeed, 0f, 5f);
	}

	// ------------------------------------------------------------------
	// The dome gradient: a vertical stack of colour stops per preset.
	// Each stop is {dome altitude in degrees, rgb colour}; +90 is the zenith,
	// 0 the horizon, -90 the nadir. Above the top stop the colour holds.
	// ------------------------------------------------------------------

	private static float[][] stops(ClientVisualsConfig.SkyPreset preset) {
		return switch (preset) {
			case GALAXY_NIGHT -> new float[][] {
					{-90, 0x07060E}, {-5, 0x0E0A1A}, {0, 0x231739},
					{12, 0x1A1030}, {35, 0x0F0920}, {90, 0x05040B}};
			case AURORA -> new float[][] {
					{-90, 0x040B10}, {-5, 0x081820}, {0, 0x0F3038},
					{12, 0x0B2430}, {40, 0x061421}, {90, 0x02080E}};
			case SUNSET -> new float[][] {
					{-90, 0x1C1020}, {-5, 0x5A2A35}, {0, 0xFF8E4A},
					{6, 0xF4705A}, {18, 0xC2507A}, {40, 0x5E3F8E}, {90, 0x1F2557}};
			default -> new float[][] {
					{-90, 0x060912}, {-5, 0x0C1322}, {0, 0x1D2B4B},
					{12, 0x142040}, {40, 0x0A1128}, {90, 0x04060E}};
		};
	}

	/**
	 * The main sky colour right on the horizon: the single reference tone of a
	 * preset.
	 */
	static int horizonColour(ClientVisualsConfig.SkyPreset preset) {
		return domeColour(preset, 0f, 0f);
	}

	/** Interpolated dome colour at the given altitude, with the optional sunset hot glow. */
	private static int domeColour(ClientVisualsConfig.SkyPreset preset, float altitude, float sunGlow) {
		float[][] stops = stops(preset);
		// Starts at the top stop's colour so altitudes above the last stop keep it. Stops must be
		// listed in ascending altitude for the scan below to find the right pair.
		int rgb = (int) stops[stops.length - 1][1];
		for (int i = 0; i + 1 < stops.length; i++) {
			if (altitude <= stops[i + 1][0]) {
				float t = (altitude - stops[i][0])
						/ Math.max(0.001f, stops[i + 1][0] - stops[i][0]);
				// Stop colours are stored as floats; every 24-bit RGB value fits exactly in a
				// float's 24-bit significand, so the int cast gets back the exact colour.
				rgb = ClientColours.lerp(0xFF000000 | (int) stops[i][1],
						0xFF000000 | (int) stops[i + 1][1], t) & 0x00FFFFFF;
				break;
			}
		}
		if (preset == ClientVisualsConfig.SkyPreset.SUNSET && sunGlow > 0f) {
			// Full at the horizon, falling to zero at 35 degrees above or below; for example,
			// altitude 17.5 gives 0.5.
			float closeness = Math.clamp(1f - Math.abs(altitude) / 35f, 0f, 1f);
			// Squaring makes the glow hug the glow side. At the horizon with sunGlow 1, the colour
			// moves 65% of the way toward the hot orange.
			rgb = ClientColours.lerp(0xFF000000 | rgb, 0xFFFFB866, sunGlow * sunGlow * closeness * 0.65f) & 0x00FFFFFF;
		}
		return rgb;
	}

	/** Gradient dome with sky-tweak-driven vertex colours. */
	static void drawDome(ClientVisualsConfig.SkyPreset preset, float alpha) {
		SkyMesh.draw("dome", SkyMesh.BLEND, b -> {
			for (int ring = 0; ring < DOME_RINGS; ring++) {
				// 24 rings over 180 degrees gives 7.5 degrees per ring; the 48 segments are also
				// 7.5 degrees wide.
				float pitchA = -90f + 180f * ring / DOME_RINGS;
				float pitchB = -90f + 180f * (ring + 1) / DOME_RINGS;
				for (int seg = 0; seg < DOME_SEGMENTS; seg++) {
					float yawA = 360f * seg / DOME_SEGMENTS;
					float yawB = 360f * (seg + 1) / DOME_SEGMENTS;
					domeVertex(b, preset, yawA, pitchA, alpha);
					domeVertex(b, preset, yawB, pitchA, alpha);
					domeVertex(b, preset, yawB, pitchB, alpha);
					domeVertex(b, preset, yawA, pitchB, alpha);
				}
			}
		});
	}

	private static void domeVertex(BufferBuilder b, ClientVisualsConfig.SkyPreset preset, float yaw, float pitch, float alpha) {
		Vector3f dir = direction(yaw, pitch);
		// -dir.x peaks toward yaw -90 (-X), the same direction where sunsetSun places the sun, so
		// the dome glow sits behind it.
		int rgb = domeColour(preset, pitch, Math.max(0f, -dir.x));
		int tweaked = SkyChanger.tweak(0xFF000000 | rgb);
		b.addVertex(dir.x * R, dir.y * R, dir.z * R)
				.setColor(ClientColours.fade(tweaked, alpha));
	}

	/** Unit vector from polar coordinates: yaw 0 looks down -Z (north), 90 down +X (east). */
	private static Vector3f direction(float yawDegrees, float pitchDegrees) {
		float yaw = yawDegrees * Mth.DEG_TO_RAD;
		float pitch = pitchDegrees * Mth.DEG_TO_RAD;
		float cosPitch = Mth.cos(pitch);
		return new Vector3f(Mth.sin(yaw) * cosPitch, Mth.sin(pitch), -Mth.cos(yaw) * cosPitch);
	}

	// ------------------------------------------------------------------
	// Stars and other drawn content
	// ------------------------------------------------------------------

	/**
	 * Draws each preset's extra content, faded by the rain brightness and the
	 * given darkness.
	 */
	static void drawOverlays(ClientVisualsConfig.SkyPreset preset, float darkness) {
		float opacity = Math.clamp(SkyChanger.rainBrightness, 0f, 1f);
		double clock = time();
		switch (preset) {
			case GALAXY_NIGHT -> {
				SkyMesh.draw("nebula", SkyMesh.GLOW, b -> nebulae(b, darkness * opacity));
				SkyMesh.draw("stars", SkyMesh.GLOW, b -> {
					stars(b, darkness * opacity, clock, 0.80f);
					bandStars(b, darkness * opacity, clock);
				});
			}
			case STARRY_NIGHT -> SkyMesh.draw("stars", SkyMesh.GLOW,
					b -> stars(b, darkness * opacity, clock, 1.00f));
			case AURORA -> {
				SkyMesh.draw("stars", SkyMesh.GLOW, b -> stars(b, darkness * opacity, clock, 0.70f));
				SkyMesh.draw("aurora", SkyMesh.GLOW, b -> aurora(b, darkness * opacity, clock));
			}
			case SUNSET -> {
				SkyMesh.draw("stars", SkyMesh.GLOW, b -> stars(b, darkness * opacity * 0.35f, clock, 0.25f));
				SkyMesh.draw("sun", SkyMesh.GLOW, b -> sunsetSun(b, darkness * opacity));
			}
			case MOON_2D -> {
				// The moon presets fade only by rain brightness, not by darkness.
				SkyMesh.draw("moonGlow", SkyMesh.GLOW, b -> moonGlow(b, opacity));
				SkyMesh.draw("moon", SkyMesh.BLEND, b -> pixelMoon(b, opacity));
			}
			case MOON_3D -> {
				SkyMesh.draw("moonGlow", SkyMesh.GLOW, b -> moonGlow(b, opacity));
				SkyMesh.draw("moon", SkyMesh.BLEND, b -> sphereMoon(b, opacity));
			}
			default -> {
			}
		}
	}

	/** Celestial rotation: a quarter turn about Y, then the given turn about X. */
	private static Quaternionf skyRotation(float turnAngle) {
		return new Quaternionf()
				.rotateY(-Mth.HALF_PI)
				.rotateX(turnAngle);
	}

	/** Camera-facing quad on the celestial sphere. */
	private static void billboard(BufferBuilder b, Vector3f dir, float halfSize, int colour) {
		// A helper nearly parallel to dir would give a near-zero cross product, so steep
		// directions switch to the X axis.
		Vector3f helper = Math.abs(dir.y) > 0.9f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
		// normalize(halfSize) sets the length, so the quad is 2 * halfSize across.
		Vector3f right = new Vector3f(dir).cross(helper).normalize(halfSize);
		Vector3f up = new Vector3f(dir).cross(right).normalize(halfSize);
		float x = dir.x * R;
		float y = dir.y * R;
		float z = dir.z * R;

		b.addVertex(x - right.x - up.x, y - right.y - up.y, z - right.z - up.z).setColor(colour);
		b.addVertex(x + right.x - up.x, y + right.y - up.y, z + right.z - up.z).setColor(colour);
		b.addVertex(x + right.x + up.x, y + right.y + up.y, z + right.z + up.z).setColor(colour);
		b.addVertex(x - right.x + up.x, y - right.y + up.y, z - right.z + up.z).setColor(colour);
	}

	/** A soft round disc: fan with a bright centre fading to a transparent rim. */
	private static void softDisc(BufferBuilder b, Vector3f dir, float halfSize, int centreColour, int rimRgb) {
		Vector3f helper = Math.abs(dir.y) > 0.9f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
		Vector3f tangentU = new Vector3f(dir).cross(helper).normalize();
		Vector3f tangentV = new Vector3f(dir).cross(tangentU).normalize();
		float x = dir.x * R;
		float y = dir.y * R;
		float z = dir.z * R;
		int segments = 16;

		for (int i = 0; i < segments; i++) {
			float angleA = Mth.TWO_PI * i / segments;
			float angleB = Mth.TWO_PI * (i + 1) / segments;
			float ax = (Mth.cos(angleA) * tangentU.x + Mth.sin(angleA) * tangentV.x) * halfSize;
			float ay = (Mth.cos(angleA) * tangentU.y + Mth.sin(angleA) * tangentV.y) * halfSize;
			float az = (Mth.cos(angleA) * tangentU.z + Mth.sin(angleA) * tangentV.z) * halfSize;

			float bx = (Mth.cos(angleB) * tangentU.x + Mth.sin(angleB) * tangentV.x) * halfSize;
			float by = (Mth.cos(angleB) * tangentU.y + Mth.sin(angleB) * tangentV.y) * halfSize;
			float bz = (Mth.cos(angleB) * tangentU.z + Mth.sin(angleB) * tangentV.z) * halfSize;

			b.addVertex(x, y, z).setColor(centreColour);
			// Callers pass a zero-alpha rim for halos, so the disc fades out; the sun core passes
			// an opaque rim instead.
			b.addVertex(x + ax, y + ay, z + az).setColor(rimRgb);
			b.addVertex(x + bx, y + by, z + bz).setColor(rimRgb);

			// The centre is emitted twice so each segment stays a four-vertex primitive, like the
			// other quads; it collapses to a triangle.
			b.addVertex(x, y, z).setColor(centreColour);
		}
	}

	/**
	 * Fade for the dome-local layers toward the horizon: zero at y = -0.05,
	 * full at y = 0.2.
	 */
	private static float horizonFade(Vector3f dir) {
		// For example, y = 0.075 gives 0.5.
		return Math.clamp((dir.y + 0.05f) / 0.25f, 0f, 1f);
	}

	// ------------------------------------------------------------------
	// Stars (Minecraft-style white points with per-star size, tint and twinkle)
	// ------------------------------------------------------------------

	private record Stars(int count, float[] dirs, float[] sizes, int[] colours, float[] twinklePhases) {
	}

	private static Stars stars;

	/**
	 * The star field, built from a fixed seed and rebuilt only when the
	 * configured density changes the star count.
	 */
	private static Stars stars() {
		// Density is clamped to 25..300 percent, so the count is 550..6600; the default of 100
		// gives 2200.
		int count = Math.round(2200 * Math.clamp(config().starDensity, 25, 300) / 100f);
		if (stars != null && stars.count == count) {
			return stars;
		}
		// Every star consumes the same random draws in the same order. A rebuild at a new count
		// therefore keeps the earlier stars identical and only adds or drops stars at the end.
		Random random = new Random(0x5C1E5);
		float[] dirs = new float[count * 3];
		float[] sizes = new float[count];
		int[] colours = new int[count];
		float[] phases = new float[count];
		// Mostly white with a few warm and cool tints.
		int[] tints = {0xFFFFFF, 0xFFFFFF, 0xDDE8FF, 0xBFD4FF, 0xFFF1D6, 0xFFDDB0};

		for (int i = 0; i < count; i++) {
			Vector3f dir = randomDirection(random);
			dirs[i * 3] = dir.x;
			dirs[i * 3 + 1] = dir.y;
			dirs[i * 3 + 2] = dir.z;
			float sizeRandom = random.nextFloat();
			// Cubing skews stars toward small. Sizes range 0.12..0.50; a draw of 0.5 gives about
			// 0.17.
			sizes[i] = 0.12f + (sizeRandom * sizeRandom * sizeRandom) * 0.38f;
			colours[i] = tints[random.nextInt(tints.length)];
			phases[i] = random.nextFloat() * Mth.TWO_PI;
		}
		Stars built = new Stars(count, dirs, sizes, colours, phases);
		stars = built;
		return built;
	}

	/** Uniform point on the unit sphere. */
	private static Vector3f randomDirection(Random random) {
		// A uniform y with a uniform angle is uniform over the sphere's surface, so there is no
		// clustering at the poles.
		float y = random.nextFloat() * 2f - 1f;
		float angle = random.nextFloat() * Mth.TWO_PI;
		float ring = (float) Math.sqrt(1f - y * y);
		return new Vector3f(ring * Mth.cos(angle), y, ring * Mth.sin(angle));
	}

	/**
	 * @param countShare fraction of the field drawn, so each preset has its own
	 *                   star distribution out of the one deterministic set
	 */
	private static void stars(BufferBuilder b, float darkness, double clock, float countShare) {
		if (darkness <= 0.01f) {
			return;
		}
		Stars stars = stars();
		Quaternionf sky = skyRotation(SkyChanger.starAngle);
		// The stars are in random order, so taking the first share still covers the sky evenly;
		// for example, 2200 * 0.70 = 1540.
		int drawn = Math.round(stars.count * countShare);
		Vector3f dir = new Vector3f();

		for (int i = 0; i < drawn; i++) {
			dir.set(stars.dirs[i * 3], stars.dirs[i * 3 + 1], stars.dirs[i * 3 + 2]);
			sky.transform(dir);
			float horizon = horizonFade(dir);
			if (horizon <= 0f) {
				continue;
			}

			// Each star twinkles on its own rhythm.
			float twinkle = 0.65f + 0.35f * (float) Math.sin(clock * (1.3 + (i % 7) * 0.35) + stars.twinklePhases[i]);
			// The tint goes through the sky tweak before fading, so stars follow the same colour
			// adjustment as the dome.
			int colour = SkyChanger.tweak(0xFF000000 | stars.colours[i]);
			billboard(b, dir, stars.sizes[i], ClientColours.fade(colour, darkness * horizon * twinkle));
		}
	}

	// ------------------------------------------------------------------
	// Galaxy night: a Milky Way band of faint stars plus soft nebula blobs,
	// all placed along one seeded great circle.
	// ------------------------------------------------------------------

	private record Galaxy(float[] band, float[] bandSizes, int[] bandColours,
			float[] blobs, float[] blobSizes, int[] blobColours) {
	}

	private static Galaxy galaxy;

	private static Galaxy galaxy() {
		Galaxy cached = galaxy;
		// 4500 band stars at 100 percent density, 1125..13500 after the clamp. The cache is keyed
		// on the band length alone because the blob count is fixed.
		int bandCount = Math.round(4500 * Math.clamp(config().starDensity, 25, 300) / 100f);
		if (cached != null && cached.bandSizes.length == bandCount) {
			return cached;
		}
		Random random = new Random(0x6A1A7);
		Vector3f normal = new Vector3f(0.32f, 0.55f, 0.77f).normalize();
		// base1 and base2 span the great circle's plane. The normal is not parallel to Y, so the
		// first cross product is non-zero.
		Vector3f base1 = new Vector3f(normal).cross(0f, 1f, 0f).normalize();
		Vector3f base2 = new Vector3f(normal).cross(base1).normalize();

		float[] band = new float[bandCount * 3];
		float[] bandSizes = new float[bandCount];
		int[] bandColours = new int[bandCount];
		for (int i = 0; i < bandCount; i++) {
			float angle = random.nextFloat() * Mth.TWO_PI;
			// heat is 1 at angle 0 and 0 at the opposite side. The band is widest (sigma 0.12
			// against 0.05) and warmest there.
			float heat = 0.5f + 0.5f * Mth.cos(angle);
			float offset = (float) random.nextGaussian() * (0.05f + 0.07f * heat);
			Vector3f dir = bandPoint(base1, base2, normal, angle, offset);
			band[i * 3] = dir.x;
			band[i * 3 + 1] = dir.y;
			band[i * 3 + 2] = dir.z;
			bandSizes[i] = 0.08f + random.nextFloat() * 0.14f;
			bandColours[i] = ClientColours.lerp(0xFFB8C8FF, 0xFFFFE2B8, heat * heat) & 0x00FFFFFF;
		}

		int blobCount = 110;
		float[] blobs = new float[blobCount * 3];
		float[] blobSizes = new float[blobCount];
		int[] blobColours = new int[blobCount];
		int[] plainPalette = {0x7A4BFF, 0x3F6BFF, 0xFF5FB0, 0x37C8FF, 0xB06BFF};
		for (int i = 0; i < blobCount; i++) {
			// The first six blobs are the bright core, clustered near angle 0 where heat peaks.
			// They are 22..34 across with alpha 46; the rest are 6..18 with alpha 18..37.
			boolean bright = i < 6;
			float angle = bright ? (float) random.nextGaussian() * 0.25f : random.nextFloat() * Mth.TWO_PI;
			float offset = (float) random.nextGaussian() * 0.05f;
			Vector3f dir = bandPoint(base1, base2, normal, angle, offset);
			blobs[i * 3] = dir.x;
			blobs[i * 3 + 1] = dir.y;
			blobs[i * 3 + 2] = dir.z;
			blobSizes[i] = bright ? 22f + random.nextFloat() * 12f : 6f + random.nextFloat() * 12f;
			int tint = bright ? 0xFFC890 : plainPalette[random.nextInt(plainPalette.length)];
			int alpha = bright ? 46 : 18 + random.nextInt(20);
			blobColours[i] = ARGB.color(alpha, tint);
		}

		Galaxy built = new Galaxy(band, bandSizes, bandColours, blobs, blobSizes, blobColours);
		galaxy = built;
		return built;
	}

	private static Vector3f bandPoint(Vector3f base1, Vector3f base2, Vector3f normal, float angle, float offset) {
		return new Vector3f(base1).mul(Mth.cos(angle)).add(new Vector3f(base2).mul(Mth.sin(angle)))
				.add(new Vector3f(normal).mul(offset)).normalize();
	}

	/** Faint Milky Way band stars, twinkling gently. */
	private static void bandStars(BufferBuilder b, float darkness, double clock) {
		if (darkness <= 0.01f) {
			return;
		}
		Galaxy set = galaxy();
		Quaternionf sky = skyRotation(SkyChanger.starAngle);
		Vector3f dir = new Vector3f();
		for (int i = 0; i < set.bandSizes.length; i++) {
			dir.set(set.band[i * 3], set.band[i * 3 + 1], set.band[i * 3 + 2]);
			sky.transform(dir);
			float horizon = horizonFade(dir);
			if (horizon <= 0f) {
				continue;
			}
			// Band stars twinkle between 0.5 and 1.0, with the phase spread along the index.
			float twinkle = 0.75f + 0.25f * (float) Math.sin(clock * 1.7 + i * 0.37);
			int colour = SkyChanger.tweak(0xFF000000 | set.bandColours[i]);
			billboard(b, dir, set.bandSizes[i], ClientColours.fade(colour, darkness * horizon * twinkle * 0.85f));
		}
	}

	/** Soft nebulous blobs: dim discs with a transparent rim, so they read as glow. */
	private static void nebulae(BufferBuilder b, float darkness) {
		if (darkness <= 0.01f) {
			return;
		}
		Galaxy set = galaxy();
		Quaternionf sky = skyRotation(SkyChanger.starAngle);
		Vector3f dir = new Vector3f();
		for (int i = 0; i < set.blobSizes.length; i++) {
			dir.set(set.blobs[i * 3], set.blobs[i * 3 + 1], set.blobs[i * 3 + 2]);
			sky.transform(dir);
			float horizon = horizonFade(dir);
			if (horizon <= 0f) {
				continue;
			}
			int centre = ClientColours.fade(SkyChanger.tweak(set.blobColours[i]), darkness * horizon);
			// The rim is the centre colour with zero alpha, so each blob fades to nothing at its
			// edge.
			softDisc(b, dir, set.blobSizes[i], centre, centre & 0x00FFFFFF);
		}
	}

	// ------------------------------------------------------------------
	// Aurora: layered curtains of rays in sky-anchored directions
	// ------------------------------------------------------------------

	private static void aurora(BufferBuilder b, float darkness, double clock) {
		if (darkness <= 0.01f) {
			return;
		}
		int curtains = 3;
		int columns = 96;
		for (int curtain = 0; curtain < curtains; curtain++) {
			// Curtain centres sit at yaw -25, 3 and 31, with widths of 120, 105 and 90 degrees.
			float baseYaw = -25f + curtain * 28f;
			float width = 120f - curtain * 15f;
			for (int col = 0; col < columns; col++) {
				// t runs 0..1 across the curtain. Brightness is multiplied by sin(t * PI), so both
				// ends of each curtain fade to zero.
				float t0 = (float) col / columns;
				float t1 = (float) (col + 1) / columns;
				curtainQuad(b, curtain, baseYaw, width, t0, t1, clock, darkness);
			}
		}
	}

	private static void curtainQuad(BufferBuilder b, int curtain, float baseYaw, float width, float t0, float t1,
			double clock, float darkness) {
		float[] low = curtainColumn(curtain, baseYaw, width, t0, clock);
		float[] high = curtainColumn(curtain, baseYaw, width, t1, clock);
		// {yaw, bottomPitch, topPitch, brightness}

		int topColour = SkyChanger.tweak(0xFF3DFF8E);
		int bottomColour = SkyChanger.tweak(0xFF9B5CFF);

		int topA = ClientColours.fade(topColour, low[3] * darkness * 0.6f);
		int topB = ClientColours.fade(topColour, high[3] * darkness * 0.6f);
		int bottomA = ClientColours.fade(bottomColour, low[3] * darkness * 0.25f);
		int bottomB = ClientColours.fade(bottomColour, high[3] * darkness * 0.25f);
		int noneA = bottomColour & 0x00FFFFFF;

		// Two stacked bands: intense colour lower, then a long fade upward.
		float quarterA = low[1] + (low[2] - low[1]) * 0.22f;
		float quarterB = high[1] + (high[2] - high[1]) * 0.22f;
		float threeQuarterA = low[1] + (low[2] - low[1]) * 0.70f;
		float threeQuarterB = high[1] + (high[2] - high[1]) * 0.70f;

		// From bottom to top the column goes transparent, then green at 22% of its height, then
		// violet at 70%, then transparent at the top edge.
		vertex(b, low[0], low[1], topColour & 0x00FFFFFF);
		vertex(b, high[0], high[1], topColour & 0x00FFFFFF);
		vertex(b, high[0], quarterB, topB);
		vertex(b, low[0], quarterA, topA);

		vertex(b, low[0], quarterA, topA);
		vertex(b, high[0], quarterB, topB);
		vertex(b, high[0], threeQuarterB, bottomB);
		vertex(b, low[0], threeQuarterA, bottomA);

		vertex(b, low[0], threeQuarterA, bottomA);
		vertex(b, high[0], threeQuarterB, bottomB);
		vertex(b, high[0], high[2], noneA);
		vertex(b, low[0], low[2], noneA);
	}

	/** {yaw, bottomPitch, topPitch, brightness} for one column of a curtain. */
	private static float[] curtainColumn(int curtain, float baseYaw, float width, float t, double clock) {
		// The two sine terms wobble the yaw by up to 9 degrees, drifting with the clock.
		float yaw = baseYaw + (t - 0.5f) * width
				+ ((float) Math.sin(t * 7.0 + clock * 0.35 + curtain * 1.7) * 7f
				+ (float) Math.sin(t * 19.0 - clock * 0.6 + curtain) * 2f);
		// The base sits 5..13 degrees up and the height is 20..32 degrees, so the top stays below
		// about 45 degrees.
		float bottom = 9f + 4f * (float) Math.sin(t * 3.0 + curtain * 2.1 + clock * 0.1);
		float height = 20f + 12f * (0.5f + 0.5f * (float) Math.sin(t * 11.0 + clock * 0.5 + curtain * 2.0));
		float brightness = (0.55f + 0.45f * (float) Math.sin(t * 23.0 - clock * 1.1 + curtain * 3.0))
				* Mth.sin(t * Mth.PI);
		return new float[] {yaw, bottom, bottom + height, Math.clamp(brightness, 0f, 1f)};
	}

	private static void vertex(BufferBuilder b, float yaw, float pitch, int colour) {
		Vector3f dir = direction(yaw, pitch);
		b.addVertex(dir.x * R, dir.y * R, dir.z * R).setColor(colour);
	}

	// ------------------------------------------------------------------
	// Sunset sun
	// ------------------------------------------------------------------

	private static void sunsetSun(BufferBuilder b, float darkness) {
		if (darkness <= 0.01f) {
			return;
		}
		// Yaw -90 points down -X, 4.5 degrees above the horizon, matching the side the dome glow
		// favours.
		Vector3f dir = direction(-90f, 4.5f);
		int glowOuter = SkyChanger.tweak(0xFFFF9A40);
		int glowInner = SkyChanger.tweak(0xFFFFC870);
		int core = SkyChanger.tweak(0xFFFFF4D0);
		int coreEdge = SkyChanger.tweak(0xFFFFD070);

		// Three nested discs of 45, 18 and 8 half-size. Only the core keeps an opaque rim, so it
		// reads as a solid sun inside the glow.
		softDisc(b, dir, 45f, ClientColours.fade(glowOuter, darkness * 0.45f), 0x00FF9A40);
		softDisc(b, dir, 18f, ClientColours.fade(glowInner, darkness * 0.6f), 0x00FFC870);
		softDisc(b, dir, 8f, ClientColours.fade(core, darkness), ClientColours.fade(coreEdge, darkness));
	}

	// ------------------------------------------------------------------
	// Moon phases and glow
	// ------------------------------------------------------------------

	/** Half-size of the moon, from the configured moon size clamped to 8..80. */
	private static float moonHalf() {
		return Math.clamp(config().moonSize, 8, 80);
	}

	/** One soft additive halo behind whichever moon the preset shows. */
	private static void moonGlow(BufferBuilder b, float opacity) {
		// The halo follows the lit fraction, so it dims toward the new moon.
		Vector3f moonDir = skyRotation(SkyChanger.moonAngle).transform(new Vector3f(0, 1, 0));
		// The halo is skipped once the moon is well below the horizon.
		if (moonDir.y < -0.2f) {
			return;
		}
		float lit = litShare(SkyChanger.moonPhase.index());
		softDisc(b, moonDir, moonHalf() * 2.2f,
				ClientColours.fade(SkyChanger.tweak(0xFFB8C8FF), 0.16f * opacity * lit), 0x00B8C8FF);
	}

	/**
	 * Rough fraction of the moon's face lit at an eighth-phase, never below a
	 * quarter.
	 */
	private static float litShare(int phaseIndex) {
		float angle = phaseIndex * Mth.TWO_PI / 8f;
		float term = Mth.cos(angle);
		// Index 0 gives 1.0, index 2 gives 0.625 and index 4 gives 0.25.
		return 0.25f + 0.75f * (0.5f + 0.5f * term);
	}

	/**
	 * Moon 2D: a 16x16 pixel-art disc on the sky, lit up to the elliptical
	 * terminator of the current phase and shaded by a small hand-tuned tile.
	 */
	private static void pixelMoon(BufferBuilder b, float opacity) {
		Quaternionf sky = skyRotation(SkyChanger.moonAngle);
		float half = moonHalf();
		int resolution = 16;
		float pixel = (half * 2f) / resolution;

		// The terminator is an ellipse: its horizontal offset is cos(phase)
		// times the row's face radius.
		float phaseAngle = SkyChanger.moonPhase.index() * Mth.TWO_PI / 8f;
		float term = Mth.cos(phaseAngle);
		// Indices 0..4 use the waxing test and 5..7 the mirrored one.
		boolean waxing = SkyChanger.moonPhase.index() <= 4;
		Vector3f dir = new Vector3f();

		for (int py = 0; py < resolution; py++) {
			for (int px = 0; px < resolution; px++) {
				// Pixel centres are mapped to -1..1; pixels whose centre lies outside the unit
				// circle are skipped.
				float u = (px + 0.5f) / resolution * 2f - 1f;
				float v = (py + 0.5f) / resolution * 2f - 1f;
				if (u * u + v * v > 1f) {
					continue;
				}

				float faceRadius = (float) Math.sqrt(1f - v * v);
				// Index 0 (term 1) lights the whole disc; index 4 (term -1) lights none of it.
				// Index 2 (term about 0) lights u <= 0, and index 6 lights u >= 0.
				boolean lit = waxing ? u <= term * faceRadius : u >= -term * faceRadius;
				float shade = pixelShade(px, py, u, v);

				int colour;
				if (lit) {
					// Shade maps to grey 120..236, with blue 8 higher, capped at 255.
					int bright = Math.round(Mth.lerp(shade, 120f, 236f));
					colour = ClientColours.fade(SkyChanger.tweak(ARGB.color(255, bright, bright, Math.min(255, bright + 8))), opacity);
				} else {
					// Faint ashen glow on the shadow side.
					colour = ClientColours.fade(SkyChanger.tweak(0xFF1A1E2C), opacity * 0.55f);
				}

				float x0 = -half + px * pixel;
				float y0 = -half + py * pixel;
				quadOnSky(b, sky, dir, x0, y0, x0 + pixel, y0 + pixel, colour);
			}
		}
	}

	/** Hand-tuned "maria" tile: dark clusters sculpt a recognisable moon. */
	private static float pixelShade(int px, int py, float u, float v) {
		// Gentle limb darkening toward the rim.
		float shade = 0.85f - 0.25f * (u * u + v * v);
		// Maria roughly where the man-in-the-moon lives.
		int[][] maria = {{4, 5, 2}, {10, 4, 1}, {9, 10, 3}, {5, 11, 1}, {12, 8, 1}, {6, 8, 1}};
		for (int[] patch : maria) {
			float dx = px - patch[0];
			float dy = py - patch[1];
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			// Each patch is {px, py, radius} in tile pixels. Inside radius - 0.5 is dark floor;
			// the half-pixel ring beyond it brightens only where dx + dy < 0.
			if (distance <= patch[2] - 0.5f) {
				shade -= 0.32f;
			} else if (distance <= patch[2] + 0.5f && dx + dy < 0f) {
				shade += 0.12f; // a lit crater rim on the upper-left side
			}
		}
		return Math.clamp(shade, 0f, 1f);
	}

	/** A flat quad at height R in the rotated sky frame. */
	private static void quadOnSky(BufferBuilder b, Quaternionf sky, Vector3f scratch, float u0, float v0, float u1, float v1, int colour) {
		// The flat moon lies in the plane y = R of the sky frame, so its centre matches the halo
		// direction.
		float height = R;
		sky.transform(scratch.set(u0, height, v0));
		b.addVertex(scratch.x, scratch.y, scratch.z).setColor(colour);
		sky.transform(scratch.set(u1, height, v0));
		b.addVertex(scratch.x, scratch.y, scratch.z).setColor(colour);
		sky.transform(scratch.set(u1, height, v1));
		b.addVertex(scratch.x, scratch.y, scratch.z).setColor(colour);
		sky.transform(scratch.set(u0, height, v1));
		b.addVertex(scratch.x, scratch.y, scratch.z).setColor(colour);
	}

	// ------------------------------------------------------------------
	// Sphere moon: a UV-sphere in sky space lit by the current phase, with
	// procedurally-placed craters so the surface has real geography. Crater
	// positions are fixed unit vectors, so they rotate with the moon and can
	// only hide behind the limb, never wander the face.
	// ------------------------------------------------------------------

	private record Crater(Vector3f dir, float cos, float rimCos) {
	}

	/**
	 * Built once from a fixed seed, so the crater layout is the same every run.
	 */
	private static final Crater[] CRATERS = craters();

	private static Crater[] craters() {
		Random random = new Random(0x300A);
		Crater[] result = new Crater[22];
		for (int i = 0; i < result.length; i++) {
			Vector3f dir = randomDirection(random);
			if (dir.y > 0f) {
				dir.y = -dir.y; // keep them on the near face
			}
			// Radius in radians is 0.06..0.36; the product of two uniforms skews it toward small
			// craters.
			float radius = 0.06f + random.nextFloat() * random.nextFloat() * 0.3f;
			// Cosines are stored so the test is a dot-product comparison. The rim angle is larger,
			// so rimCos < cos.
			result[i] = new Crater(dir, Mth.cos(radius), Mth.cos(radius * 1.25f));
		}
		return result;
	}

	private static void sphereMoon(BufferBuilder b, float opacity) {
		Quaternionf sky = skyRotation(SkyChanger.moonAngle);
		Vector3f centre = sky.transform(new Vector3f(0, R, 0));
		float radius = moonHalf() * 0.8f;
		float phaseAngle = SkyChanger.moonPhase.index() * Mth.TWO_PI / 8f;
		// The light direction turns with the phase; for example, index 2 gives about (1, 0, 0).
		Vector3f sun = new Vector3f(Mth.sin(phaseAngle), -Mth.cos(phaseAngle), 0f).normalize();

		int bands = 40;
		int slices = 64;
		Vector3f normal = new Vector3f();
		Vector3f spun = new Vector3f();

		for (int band = 0; band < bands; band++) {
			float p0 = Mth.PI * band / bands;
			float p1 = Mth.PI * (band + 1) / bands;
			for (int slice = 0; slice < slices; slice++) {
				float l0 = Mth.TWO_PI * slice / slices;
				float l1 = Mth.TWO_PI * (slice + 1) / slices;
				// One normal per quad, for culling.
				sphereNormal((p0 + p1) / 2f, (l0 + l1) / 2f, normal);
				sky.transform(spun.set(normal));
				// Back-face cull: keep only quads facing the camera at the origin.
				if (spun.dot(new Vector3f(centre).add(new Vector3f(spun).mul(radius))) >= 0) {
					continue;
				}

				sphereVertex(b, sky, centre, radius, p0, l0, sun, opacity);
				sphereVertex(b, sky, centre, radius, p0, l1, sun, opacity);
				sphereVertex(b, sky, centre, radius, p1, l1, sun, opacity);
				sphereVertex(b, sky, centre, radius, p1, l0, sun, opacity);
			}
		}
	}

	private static void sphereNormal(float phi, float lambda, Vector3f out) {
		out.set(Mth.sin(phi) * Mth.cos(lambda), Mth.sin(phi) * Mth.sin(lambda), Mth.cos(phi));
	}

	private static void sphereVertex(BufferBuilder b, Quaternionf sky, Vector3f centre, float radius,
			float phi, float lambda, Vector3f sun, float opacity) {
		Vector3f normal = new Vector3f();
		sphereNormal(phi, lambda, normal);

		// Lambert term: zero on the side facing away from the light.
		float lit = Math.max(0f, normal.dot(sun));

		// Craters darken their floor and brighten a thin ring around it.
		float crater = 1f;
		for (Crater placed : CRATERS) {
			float facing = normal.dot(placed.dir);
			if (facing > placed.cos) {
				// Factors compound, so two overlapping floors give 0.78 squared, about 0.61.
				crater *= 0.78f;
			} else if (facing > placed.rimCos) {
				crater *= 1.06f;
			}
		}
		// A faint low-frequency mottle across the surface.
		float mottle = 0.82f + 0.18f * (0.5f + 0.5f
				* Mth.sin(normal.x * 3.1f + 1.7f) * Mth.sin(normal.y * 2.3f + 0.4f) * Mth.sin(normal.z * 2.9f + 2.2f));

		// Brightness runs 0.06..1.0, so the shadow side never goes fully black.
		float brightness = 0.06f + 0.94f * lit; // a sliver of earthshine off the shadow side
		// Rim boosts can push past 218, so the value is clamped to 0..255.
		int value = Math.clamp(Math.round(218f * (crater * mottle) * brightness), 0, 255);
		int rgb = SkyChanger.tweak(ARGB.color(255, value, value, Math.min(255, value + 6)));

		// transform rotates normal in place; that is fine because normal is local to this call.
		Vector3f world = sky.transform(normal).mul(radius).add(centre);
		b.addVertex(world.x, world.y, world.z).setColor(ClientColours.fade(rgb, opacity));
	}
}
