// Stand-in for Minecraft's Packet: a message handled by a listener.
package net.minecraft.network.protocol;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
