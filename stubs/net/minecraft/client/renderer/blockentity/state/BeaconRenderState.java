// Stand-in for the game's beacon render state (game not available here): the beam sections with their colours and heights.
package net.minecraft.client.renderer.blockentity.state;

import java.util.ArrayList;
import java.util.List;

public class BeaconRenderState extends BlockEntityRenderState {
    public float animationTime;
    public float beamRadiusScale = 1.0F;
    public final List<Section> sections = new ArrayList<>();

    /** One coloured part of the beam. */
    public record Section(int color, int height) {
    }
}
