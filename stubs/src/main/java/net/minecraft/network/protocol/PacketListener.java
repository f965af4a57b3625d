// Stand-in for Minecraft's PacketListener: the side that handles packets.
package net.minecraft.network.protocol;

public interface PacketListener {
}
