// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server side; what it sends goes down its Connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketListener;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.host.game.Hooks;

public class ServerGamePacketListenerImpl implements PacketListener {
    public final ServerPlayer player;
    private final MinecraftServer server;
    protected final Connection connection;
    private boolean disconnected;

    /** A connection with no client behind it: what it sends is dropped. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this(server, new Connection(), player); }

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public Connection getConnection() { return connection; }

    public void send(Packet<?> packet) { connection.send(packet); }

    /** Puts the player at the position and tells its client. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    /** A mod payload from the client: the loader's networking hands it to its receivers. */
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) { Hooks.get().serverPayload(player, packet.payload()); }

    /** The client closed its screen: the player's open menu closes on the server too. */
    public void handleContainerClose(ServerboundContainerClosePacket packet) { player.doCloseContainer(); }

    /** Tells the client why, closes the link and lets the player leave. */
    public void disconnect(Component reason) {
        send(new ClientboundDisconnectPacket(reason));
        connection.disconnect(reason);
        onDisconnect(reason);
    }

    /** The link closed: the loader's disconnect event runs, then the player leaves the server (once). */
    public void onDisconnect(Component reason) {
        if (disconnected) return;
        disconnected = true;
        Hooks.get().playerLeave(player);
        server.getPlayerList().remove(player);
    }
}
