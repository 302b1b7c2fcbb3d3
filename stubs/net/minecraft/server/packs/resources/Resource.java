// Stand-in for Minecraft's Resource (game not available here): one resource file and the pack it comes from.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.server.packs.PackResources;

/**
 * Unlike the game's Resource, no pack metadata or known-pack information travels with the file.
 */
public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    public PackResources source() {
        return source;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
