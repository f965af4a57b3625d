// Host part: the in-process client of the stand-in game: receives what the server sends over the loopback link, prints chat, action bar and titles as text lines, and sends mod payloads back.
package standin.host.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class GameClient implements ClientGamePacketListener {
    private final Consumer<String> out;
    private final GameProfile profile;
    private final List<String> received = new ArrayList<>();
    private LoopbackLink link;
    private boolean connected;
    private Component disconnectReason;

    public GameClient(GameProfile profile, Consumer<String> out) {
        this.profile = profile;
        this.out = out;
    }

    public GameProfile profile() { return profile; }

    void connect(LoopbackLink link) {
        this.link = link;
        this.connected = true;
        Hooks.get().clientJoin(this);
    }

    public boolean isConnected() { return connected; }

    /** Why the server closed the link (null while connected or after quitting). */
    public Component disconnectReason() { return disconnectReason; }

    /** Sends a mod payload to the server. */
    public void send(CustomPacketPayload payload) {
        if (connected) link.clientEnd().send(new ServerboundCustomPayloadPacket(payload));
    }

    /** The player quits. */
    public void disconnect() {
        if (connected) link.clientEnd().disconnect(Component.literal("Disconnected"));
    }

    void onLinkClosed(Component reason) {
        if (!connected) return;
        connected = false;
        Hooks.get().clientDisconnect(this);
    }

    public void tick() {
        if (connected) Hooks.get().clientTick(this);
    }

    /** The ids of the mod payloads received so far, in arrival order. */
    public List<String> receivedPayloads() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    public void print(String line) { out.accept(line); }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        out.accept((packet.overlay() ? "[actionbar] " : "[chat] ") + packet.content().getString());
    }

    @Override
    public void setTitleText(ClientboundSetTitleTextPacket packet) { out.accept("[title] " + packet.text().getString()); }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        received.add(packet.payload().type().id().toString());
        Hooks.get().clientPayload(this, packet.payload());
    }

    @Override
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        disconnectReason = packet.reason();
        out.accept("[disconnected] " + packet.reason().getString());
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        out.accept("[screen] " + packet.title().getString());
        Hooks.get().clientOpenScreen(this, packet);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }
}
