// Stand-in for Minecraft's Connection: one end of a player's network link; what it sends goes to the channel the host wires it to.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

import java.util.function.Consumer;

public class Connection {
    private Consumer<Packet<?>> channel;
    private Runnable onClose;
    private boolean connected;
    private Component disconnectedReason;

    /** An end with nothing behind it: what it sends is dropped. */
    public Connection() {
    }

    /** Wires this end: sent packets go to channel; onClose runs once when the link closes. */
    public Connection(Consumer<Packet<?>> channel, Runnable onClose) {
        this.channel = channel;
        this.onClose = onClose;
        this.connected = true;
    }

    public void send(Packet<?> packet) {
        if (connected && channel != null) channel.accept(packet);
    }

    public boolean isConnected() { return connected; }

    public Component getDisconnectedReason() { return disconnectedReason; }

    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        disconnectedReason = reason;
        if (onClose != null) onClose.run();
    }
}
