// Stand-in for Fabric API's quad emitter (library not available here): receives a model's quads and passes each to its output.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import java.util.function.Consumer;

public final class QuadEmitter {
    private final Consumer<QuadView> output;

    public QuadEmitter(Consumer<QuadView> output) {
        this.output = output;
    }

    public void emit(QuadView quad) {
        output.accept(quad);
    }
}
