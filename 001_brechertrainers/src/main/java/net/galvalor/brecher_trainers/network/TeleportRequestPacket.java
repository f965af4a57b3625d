package net.galvalor.brecher_trainers.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.util.PacketRateLimiter;

/**
 * Packet sent from client to server requesting teleportation to a gym.
 *
 * Rate limit: Max 1 request per 333ms (3 per second).
 */
public record TeleportRequestPacket(UUID gymUUID) implements CustomPacketPayload {

    public static final Type<TeleportRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "teleport_request"));

    public static final StreamCodec<FriendlyByteBuf, TeleportRequestPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public TeleportRequestPacket decode(FriendlyByteBuf buf) {
            // Decode accepts any UUID; the rate limit is not applied here but through
            // checkRateLimit.
            return new TeleportRequestPacket(buf.readUUID());
        }

        @Override
        public void encode(FriendlyByteBuf buf, TeleportRequestPacket packet) {
            buf.writeUUID(packet.gymUUID());
        }
    };

    /**
     * Requests from one player are allowed at most once per 333 ms, which is about three per
     * second.
     */
    private static final long RATE_LIMIT_MS = 333L;
    /**
     * The limiter is static, so one instance is shared by every player, with state kept per player
     * UUID.
     */
    private static final PacketRateLimiter RATE_LIMITER = new PacketRateLimiter(RATE_LIMIT_MS);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Check if a player can send a teleport request now.
     *
     * @param playerUUID The player's server UUID
     * @return true if the request is allowed, false if rate limited
     */
    public static boolean checkRateLimit(UUID playerUUID) {
        // A false result means the request should be dropped.
        return RATE_LIMITER.tryAction(playerUUID);
    }

    /**
     * Clean up rate limit tracking for a player.
     */
    public static void cleanupPlayer(UUID playerUUID) {
        // A player's tracking stays in the shared limiter until it is removed here or everything
        // is cleared.
        RATE_LIMITER.remove(playerUUID);
    }

    /**
     * Clear all rate limit tracking.
     */
    public static void clearRateLimits() {
        RATE_LIMITER.clear();
    }
}
