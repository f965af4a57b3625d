/*
 * Carries one trade id from client to server as a shop purchase request. The compact constructor
 * rejects null, blank or over-long ids, and the decoder goes through that constructor, so a bad id
 * from the wire fails just as a locally built one does. The length cap is shared with
 * ShopDataSyncPacket.MAX_ID_LENGTH, so any id that the shop snapshot can carry can be sent back
 * here.
 */
package net.galvalor.brecher_trainers.network;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-server packet for buying a trade.
 */
public record ShopBuyPacket(String tradeId) implements CustomPacketPayload {

    /**
     * Runs for decoded packets too, so a blank id received from a client throws
     * IllegalArgumentException during decoding.
     */
    public ShopBuyPacket {
        Objects.requireNonNull(tradeId, "tradeId");
        if (tradeId.isBlank()) {
            throw new IllegalArgumentException("tradeId must not be blank");
        }
        if (tradeId.length() > ShopDataSyncPacket.MAX_ID_LENGTH) {
            throw new IllegalArgumentException("tradeId exceeds 256 characters");
        }
    }

    public static final Type<ShopBuyPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "shop_buy"));

    public static final StreamCodec<FriendlyByteBuf, ShopBuyPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ShopBuyPacket decode(FriendlyByteBuf buf) {
            // readUtf stops any string longer than the cap before the constructor sees it.
            return new ShopBuyPacket(buf.readUtf(ShopDataSyncPacket.MAX_ID_LENGTH));
        }

        @Override
        public void encode(FriendlyByteBuf buf, ShopBuyPacket packet) {
            buf.writeUtf(packet.tradeId(), ShopDataSyncPacket.MAX_ID_LENGTH);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
