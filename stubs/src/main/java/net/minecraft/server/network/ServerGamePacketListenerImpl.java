// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; the stand-in has no client on the other end.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Sends a packet to the client; there is none in the stand-in. */
    public void send(Packet<?> packet) {
    }

    public void disconnect(Component reason) { server.getPlayerList().remove(player); }
}
