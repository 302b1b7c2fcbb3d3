/*
 * Loads an item's block-model style JSON and an optional parts JSON from the client resource
 * manager, caches the result once per item name, and draws each element as a textured box through
 * Scene3D. Loading turns each element into a record holding its corners, its fixed rotation and
 * its per-face UVs, and maps element names to named parts that each have a pivot and an axis.
 * Drawing copies the caller's base matrix for each element, applies the part's current angle from
 * the caller's map and then the element's own rotation, and scales the UVs to the texture size. A
 * read failure gives an empty model, which callers can detect with isEmpty.
 */
package dev.altevo.skyme.features.superanimations.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * An item's actual shape, for the item rain, read from block-model style JSON.
 * <p>Two files hold what the model does:
 * <ul>
 * <li>{@code <model>.json}, the elements with their name, corners, per-face UVs and
 * each element's own {@code rotation} block.</li>
 * <li>{@code <model>.parts.json}, how the elements group into named parts and the
 * pivot and axis each part turns about.</li>
 * </ul>
 * Together they let the model's rotations be played rather than frozen.
 */
public final class BlockModel {
    /**
     * The uvs array is indexed by Scene3D.Dir ordinal, with null where a face is absent or has no
     * uv, and an angle of 0 means the element has no rotation of its own.
     */
    private record Element(String name, float[] from, float[] to, float angle, char axis, float[] origin, float[][] uvs) {}

    private record Part(float[] pivot, char axis) {}

    /**
     * Empty models are cached too, so a missing or unreadable file is tried only once per item
     * name.
     */
    private static final Map<String, BlockModel> CACHE = new HashMap<>();

    private final List<Element> elements;
    /**
     * Maps element name to part name, and elements not listed here never receive a part angle.
     */
    private final Map<String, String> partOf;
    private final Map<String, Part> parts;

    private BlockModel(List<Element> elements, Map<String, String> partOf, Map<String, Part> parts) {
        this.elements = elements;
        this.partOf = partOf;
        this.parts = parts;
    }

    /** The model behind an item, empty when it has none or it can't be read. */
    public static BlockModel get(String item) {
        return CACHE.computeIfAbsent(item, BlockModel::load);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    private static BlockModel load(String item) {
        var elements = new ArrayList<Element>();
        var partOf = new HashMap<String, String>();
        var parts = new HashMap<String, Part>();
        try {
            JsonObject model = read(item + ".json");
            // A missing model file gives an empty model without a warning, while a missing parts
            // file only leaves the model without parts.
            if (model == null) return new BlockModel(List.of(), Map.of(), Map.of());
            for (var e : model.getAsJsonArray("elements")) {
                JsonObject el = e.getAsJsonObject();
                float angle = 0f;
                char axis = 'y';
                // Defaults used when no rotation block is present, with the origin at the middle
                // of the 0 to 16 model range.
                float[] origin = {8, 8, 8};
                if (el.get("rotation") instanceof JsonObject rotation) {
                    angle = rotation.get("angle").getAsFloat();
                    axis = rotation.get("axis").getAsString().charAt(0);
                    origin = floats(rotation.getAsJsonArray("origin"));
                }
                float[][] uvs = new float[6][];
                JsonObject faces = el.getAsJsonObject("faces");
                for (Scene3D.Dir dir : Scene3D.Dir.values()) {
                    if (faces.get(dir.name().toLowerCase(Locale.ROOT)) instanceof JsonObject face
                            && face.has("uv")) {
                        // The index matches the 0 to 5 loop in draw, so each face finds its own
                        // UV.
                        uvs[dir.ordinal()] = floats(face.getAsJsonArray("uv"));
                    }
                }
                elements.add(new Element(
                        el.has("name") ? el.get("name").getAsString() : "",
                        floats(el.getAsJsonArray("from")), floats(el.getAsJsonArray("to")),
                        angle, axis, origin, uvs));
            }

            JsonObject rig = read(item + ".parts.json");
            if (rig != null) {
                for (var p : rig.getAsJsonArray("parts")) {
                    JsonObject part = p.getAsJsonObject();
                    String name = part.get("name").getAsString();
                    parts.put(name, new Part(
                            floats(part.getAsJsonArray("pivot")),
                            part.get("axis").getAsString().charAt(0)));
                    for (var member : part.getAsJsonArray("elements")) {
                        // An element listed under two parts ends up in the later one.
                        partOf.put(member.getAsString(), name);
                    }
                }
            }
        } catch (Exception ex) {
            // Any malformed field, such as a missing "from" array, ends here, and the elements
            // read so far are discarded.
            SkyMe.LOGGER.warn("[SkyMe] Couldn't read the Super Animations model {}", item, ex);
            return new BlockModel(List.of(), Map.of(), Map.of());
        }
        return new BlockModel(List.copyOf(elements), partOf, parts);
    }

    private static @Nullable JsonObject read(String file) throws Exception {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                .getResource(SkyMe.id("superanimations/models/" + file));
        // Parse errors still propagate to the catch in load.
        if (res.isEmpty()) return null;
        try (Reader in = res.get().openAsReader()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    /**
     * Draw it. Each element takes its part's angle ahead of its own hinge, so a part
     * turns about its pivot while the element keeps its own rotation.
     */
    public void draw(Scene3D scene, Matrix4f base, Map<String, Float> partAngle,
                     Identifier texture, @Nullable Identifier glow,
                     int textureSize, Scene3D.Look look) {
        // UVs are authored in 16-unit space, so for a texture size of 64 the scale is 4 and a uv
        // of 2 to 6 becomes 8 to 24.
        float scale = textureSize / 16f;
        for (Element e : elements) {
            // Each element gets a fresh copy, so one element's rotations never leak into the next.
            Matrix4f local = new Matrix4f(base);
            String name = partOf.get(e.name());
            Part part = name == null ? null : parts.get(name);
            Float angle = name == null ? null : partAngle.get(name);
            // A part rotation is applied only when the element is mapped, the part exists and the
            // angle is nonzero, and because it is multiplied in first, the hinged element is
            // carried around the part's pivot.
            if (part != null && angle != null && angle != 0f) {
                rotateAround(local, part.pivot(), part.axis(), angle);
            }
            if (e.angle() != 0f) rotateAround(local, e.origin(), e.axis(), e.angle());
            Scene3D.Skin[] skins = new Scene3D.Skin[6];
            for (int i = 0; i < 6; i++) {
                float[] uv = e.uvs()[i];
                // A face without UVs keeps a null skin.
                if (uv == null) continue;
                skins[i] = new Scene3D.Skin(texture, textureSize, textureSize,
                        uv[0] * scale, uv[1] * scale, uv[2] * scale, uv[3] * scale, glow);
            }
            scene.box(local, e.from()[0], e.from()[1], e.from()[2], e.to()[0], e.to()[1], e.to()[2],
                    skins, look);
        }
    }

    /**
     * Translating to the pivot, rotating and translating back turns the model about the pivot
     * rather than about the origin, and any axis letter other than x or z rotates about y.
     */
    private static void rotateAround(Matrix4f m, float[] pivot, char axis, float degrees) {
        float radians = (float) Math.toRadians(degrees);
        m.translate(pivot[0], pivot[1], pivot[2]);
        switch (axis) {
            case 'x' -> m.rotateX(radians);
            case 'z' -> m.rotateZ(radians);
            default -> m.rotateY(radians);
        }
        m.translate(-pivot[0], -pivot[1], -pivot[2]);
    }
}
