/*
 * Carries a client's request for one page of the Badge Box: a filter, a sort order, a zero-based
 * page index and a positive request ID that the answering sync packet echoes back. The compact
 * constructor rejects bad values. The stream codec writes the two enums by ordinal and turns any
 * constructor rejection into a Netty codec exception, so a malformed request fails both when
 * written and when read.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests a Badge Box page for the given filter, sort and page index.
 */
public record BadgeBoxRefreshPacket(
        BadgeBoxFilter filter, BadgeBoxSort sort, int pageIndex, long requestId) implements CustomPacketPayload {
    /**
     * Upper bound on the page index, also applied by BadgeBoxSyncPacket; indices 0 through
     * 1,000,000 inclusive are accepted.
     */
    public static final int MAX_PAGE_INDEX = 1_000_000;

    public BadgeBoxRefreshPacket {
        if (filter == null || sort == null) {
            throw new IllegalArgumentException("filter/sort are required");
        }
        if (pageIndex < 0 || pageIndex > MAX_PAGE_INDEX) {
            throw new IllegalArgumentException("invalid page index");
        }
        // Zero and negative IDs are refused, so a request ID of 0 can never be sent.
        if (requestId <= 0L) {
            throw new IllegalArgumentException("request ID must be positive");
        }
    }

    public static final CustomPacketPayload.Type<BadgeBoxRefreshPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "badge_box_refresh"));

    public static final StreamCodec<FriendlyByteBuf, BadgeBoxRefreshPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BadgeBoxRefreshPacket decode(FriendlyByteBuf buf) {
            int filterId = buf.readVarInt();
            int sortId = buf.readVarInt();
            int pageIndex = buf.readVarInt();
            long requestId = buf.readLong();
            // Ordinals are bounds-checked before indexing values(), so an id equal to
            // values().length becomes a DecoderException rather than an array index error.
            if (filterId < 0 || filterId >= BadgeBoxFilter.values().length
                    || sortId < 0 || sortId >= BadgeBoxSort.values().length) {
                throw new DecoderException("Unsupported Badge Box filter/sort");
            }
            // The constructor checks the page index and request ID; its IllegalArgumentException
            // is rewrapped so the network layer sees a decode failure.
            try {
                return new BadgeBoxRefreshPacket(
                        BadgeBoxFilter.values()[filterId], BadgeBoxSort.values()[sortId], pageIndex, requestId);
            } catch (IllegalArgumentException invalid) {
                throw new DecoderException("Invalid Badge Box page request", invalid);
            }
        }

        @Override
        public void encode(FriendlyByteBuf buf, BadgeBoxRefreshPacket packet) {
            // Builds a throwaway copy only to rerun the constructor checks, so a bad packet
            // surfaces as an EncoderException before any bytes are written.
            try {
                new BadgeBoxRefreshPacket(packet.filter(), packet.sort(), packet.pageIndex(), packet.requestId());
            } catch (IllegalArgumentException invalid) {
                throw new EncoderException("Invalid Badge Box page request", invalid);
            }
            // Field order must match decode: filter, sort and page index as VarInts, then the
            // request ID as a fixed 8-byte long.
            buf.writeVarInt(packet.filter().ordinal());
            buf.writeVarInt(packet.sort().ordinal());
            buf.writeVarInt(packet.pageIndex());
            buf.writeLong(packet.requestId());
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
