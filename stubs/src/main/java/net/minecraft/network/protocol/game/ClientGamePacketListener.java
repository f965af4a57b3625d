// Stand-in for Minecraft's ClientGamePacketListener: the client's handler of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;

/**
 * Holds only some of Minecraft's handlers, and declares custom-payload and disconnect handling
 * itself instead of inheriting them from a common client listener.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);

    void handleEntityEvent(ClientboundEntityEventPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleDisconnect(ClientboundDisconnectPacket packet);

    void setTitleText(ClientboundSetTitleTextPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);
}
