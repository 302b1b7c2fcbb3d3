// Stand-in for the game's entity render state (game not available here): what a frame knows about an entity to draw it (kept, not drawn).
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public boolean displayFireAnimation;
    public boolean isPassenger;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
    public float shadowRadius;
    public float shadowStrength;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    public @Nullable Component nameTag;
    public @Nullable Vec3 nameTagAttachment;

    /** One piece of an entity's shadow on a block. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
