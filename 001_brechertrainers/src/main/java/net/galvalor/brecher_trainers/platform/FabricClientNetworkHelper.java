package net.galvalor.brecher_trainers.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_8710;

/**
 * Client-side send, kept apart from the server sends in FabricNetworkService.
 */
class FabricClientNetworkHelper {
    static void send(class_8710 payload) {
        ClientPlayNetworking.send(payload);
    }
}
