/*
 * Carries a player's league point totals and a bounded snapshot of gym cooldowns from server to
 * client. Server code calls sendToPlayer or sendFullSync, which read the player's league data
 * through Services, build the cooldown snapshot and hand the packet to the network service.
 * STREAM_CODEC writes three ints, a VarInt count and UUID/long pairs, and reads them back in the
 * same order on the client. The compact constructor and both codec directions enforce the same
 * MAX_COOLDOWNS cap.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * S2C packet for syncing league data to client.
 */
public record LeagueDataSyncPacket(
    int points,
    int totalEarned,
    int totalSpent,
    Map<UUID, Long> cooldownsRemaining
) implements CustomPacketPayload {

    /**
     * Copies the map so the record never shares the caller's map; Map.copyOf throws
     * NullPointerException on a null key or value. Packets built for sending and packets rebuilt
     * by decode both pass this size check.
     */
    public LeagueDataSyncPacket {
        cooldownsRemaining = Map.copyOf(cooldownsRemaining);
        if (cooldownsRemaining.size() > MAX_COOLDOWNS) {
            throw new IllegalArgumentException("cooldown snapshot exceeds " + MAX_COOLDOWNS);
        }
    }

    public static final Type<LeagueDataSyncPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "league_data_sync"));
    /**
     * One cap shared by the constructor, both codec directions and the snapshot's limit, so a
     * snapshot built here always fits.
     */
    public static final int MAX_COOLDOWNS = 4096;

    public static final StreamCodec<FriendlyByteBuf, LeagueDataSyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public LeagueDataSyncPacket decode(FriendlyByteBuf buf) {
            int points = buf.readInt();
            int totalEarned = buf.readInt();
            int totalSpent = buf.readInt();

            // Read cooldowns
            int cooldownCount = buf.readVarInt();
            // Checked before the HashMap is sized or the loop runs, so a negative or oversized
            // count read from the wire is refused up front; a count of 0 gives an empty map.
            if (cooldownCount < 0 || cooldownCount > MAX_COOLDOWNS) {
                throw new DecoderException("league cooldown count exceeds " + MAX_COOLDOWNS);
            }
            Map<UUID, Long> cooldowns = new HashMap<>(cooldownCount);
            for (int i = 0; i < cooldownCount; i++) {
                UUID gymId = buf.readUUID();
                long remaining = buf.readLong();
                // A repeated UUID in the stream overwrites the earlier entry, so the map can end
                // up smaller than cooldownCount.
                cooldowns.put(gymId, remaining);
            }

            return new LeagueDataSyncPacket(points, totalEarned, totalSpent, cooldowns);
        }

        @Override
        public void encode(FriendlyByteBuf buf, LeagueDataSyncPacket packet) {
            buf.writeInt(packet.points);
            buf.writeInt(packet.totalEarned);
            buf.writeInt(packet.totalSpent);

            // Write cooldowns
            if (packet.cooldownsRemaining.size() > MAX_COOLDOWNS) {
                throw new EncoderException("league cooldown count exceeds " + MAX_COOLDOWNS);
            }
            buf.writeVarInt(packet.cooldownsRemaining.size());
            // Pairs go out in the copied map's iteration order, which Map.copyOf leaves
            // unspecified, so the receiver gets no ordering from the snapshot's sort.
            packet.cooldownsRemaining.forEach((gymId, remaining) -> {
                buf.writeUUID(gymId);
                buf.writeLong(remaining);
            });
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Sends a sync packet to a player with their current league data.
     */
    public static void sendToPlayer(ServerPlayer player) {
        // Values are read at call time; the cooldown part is empty unless this instance is the
        // world authority.
        LeaguePlayerData data = Services.playerData().getLeagueData(player);

        Services.network().sendToPlayer(player, new LeagueDataSyncPacket(
            data.getLeaguePoints(),
            data.getTotalPointsEarned(),
            data.getTotalPointsSpent(),
            buildCooldownSnapshot(player)
        ));
    }

    /**
     * Sends a full player-specific sync, including bounded gym cooldowns.
     * Active cooldowns are only populated by the authoritative world instance.
     */
    public static void sendFullSync(ServerPlayer player) {
        LeaguePlayerData data = Services.playerData().getLeagueData(player);

        Services.network().sendToPlayer(player, new LeagueDataSyncPacket(
            data.getLeaguePoints(),
            data.getTotalPointsEarned(),
            data.getTotalPointsSpent(),
            buildCooldownSnapshot(player)
        ));
    }

    /**
     * Builds a bounded deterministic cooldown snapshot in seconds. Cooldowns below one second
     * are omitted.
     */
    private static Map<UUID, Long> buildCooldownSnapshot(ServerPlayer player) {
        if (!DeploymentPolicy.isWorldAuthority()) return Map.of();
        Map<UUID, Long> snapshot = new LinkedHashMap<>();
        // Source values are in milliseconds. Anything under 1000 is dropped, the rest sort by
        // remaining time and then by UUID text so ties are stable, and only the shortest
        // MAX_COOLDOWNS are kept. Each kept value is cut to whole seconds: 999 is omitted, 2999
        // becomes 2 and 60000 becomes 60.
        GymRegistrySavedData.get(player.server).getPlayerCooldowns(player.getUUID()).entrySet().stream()
            .filter(entry -> entry.getValue() >= 1000L)
            .sorted(Map.Entry.<UUID, Long>comparingByValue().thenComparing(entry -> entry.getKey().toString()))
            .limit(MAX_COOLDOWNS)
            .forEach(entry -> snapshot.put(entry.getKey(), entry.getValue() / 1000L));
        return snapshot;
    }
}
