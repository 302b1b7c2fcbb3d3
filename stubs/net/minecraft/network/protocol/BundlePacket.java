// Stand-in for Minecraft's BundlePacket (game not available here): several packets delivered together.
package net.minecraft.network.protocol;

public class BundlePacket<T> implements Packet<T> {
    private final Iterable<Packet<? super T>> packets;

    protected BundlePacket(Iterable<Packet<? super T>> packets) {
        this.packets = packets;
    }

    public final Iterable<Packet<? super T>> subPackets() {
        return packets;
    }
}
