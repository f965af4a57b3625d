// Stand-in for Fabric API's PlayerLookup: the players of a server, of a level, or tracking an entity (in the stand-in every player of the entity's level tracks it).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PlayerLookup {
    private PlayerLookup() {}

    public static Collection<ServerPlayer> all(MinecraftServer server) { return server.getPlayerList().getPlayers(); }

    public static Collection<ServerPlayer> world(ServerLevel world) { return world.players(); }

    public static Collection<ServerPlayer> tracking(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) throw new IllegalArgumentException("Only supported on server worlds!");
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.players()) if (player != entity) players.add(player);
        return players;
    }
}
