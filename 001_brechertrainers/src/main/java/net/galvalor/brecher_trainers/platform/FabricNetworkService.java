package net.galvalor.brecher_trainers.platform;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public class FabricNetworkService implements INetworkService {
    @Override
    public void sendToPlayer(class_3222 player, class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToPlayersTrackingEntity(class_1297 entity, class_8710 payload) {
        // Each tracking player gets its own send. An entity no one tracks sends nothing.
        for (class_3222 player : PlayerLookup.tracking(entity)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    @Override
    public void sendToAllPlayers(MinecraftServer server, class_8710 payload) {
        // Every player from PlayerLookup.all receives the same payload object.
        for (class_3222 player : PlayerLookup.all(server)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    @Override
    public void sendToServer(class_8710 payload) {
        // Delegates so this class holds no direct reference to client networking.
        FabricClientNetworkHelper.send(payload);
    }
}
