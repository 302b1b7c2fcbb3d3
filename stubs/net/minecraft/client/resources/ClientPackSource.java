// Stand-in for the game's client pack source (game not available here): offers the built-in client resources (the class path).
package net.minecraft.client.resources;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.BuiltInPackSource;

public class ClientPackSource extends BuiltInPackSource {
    public ClientPackSource() {
        super(PackType.CLIENT_RESOURCES, new VanillaPackResources());
    }
}
