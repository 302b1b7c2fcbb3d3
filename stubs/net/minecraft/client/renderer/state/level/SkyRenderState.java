// Stand-in for the game's sky render state (game not available here): the sky kind and the sun, moon and star angles of a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.dimension.DimensionType;

public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.OVERWORLD;
    public float sunAngle;
    public float moonAngle;
    public float starAngle;
    public float rainBrightness;
    public float starBrightness;
    public MoonPhase moonPhase = MoonPhase.FULL_MOON;
    public int skyColor;
}
