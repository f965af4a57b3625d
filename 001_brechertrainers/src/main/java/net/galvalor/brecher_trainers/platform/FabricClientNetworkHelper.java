/*
 * Sends a custom payload from the client to the server through Fabric's client play networking.
 */
package net.galvalor.brecher_trainers.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

class FabricClientNetworkHelper {
    static void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
