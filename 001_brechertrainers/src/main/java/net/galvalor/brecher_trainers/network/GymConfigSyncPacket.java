/*
 * Carries a block position and its gym bag item list, capped at GymBattleConfig.MAX_BAG_ITEMS
 * entries. The cap is checked in two places: the list codec refuses to decode more entries, and
 * the constructor rejects a longer list. An oversized list therefore fails whether it is built
 * locally or read from the buffer.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

/**
 * Packet that syncs gym bag item configuration.
 */
public record GymConfigSyncPacket(BlockPos pos, List<BagItemEntry> bagItems) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GymConfigSyncPacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_config_sync")
    );

    private static final StreamCodec<ByteBuf, List<BagItemEntry>> BAG_ITEMS_CODEC =
        ByteBufCodecs.collection(ArrayList::new, BagItemEntry.STREAM_CODEC,
            GymBattleConfig.MAX_BAG_ITEMS);

    public static final StreamCodec<ByteBuf, GymConfigSyncPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            BlockPos.STREAM_CODEC.encode(buf, packet.pos());
            BAG_ITEMS_CODEC.encode(buf, packet.bagItems());
        },
        buf -> {
            try {
                // Constructor failures are rethrown as DecoderException, so a bad payload fails as
                // a decoding error.
                return new GymConfigSyncPacket(BlockPos.STREAM_CODEC.decode(buf), BAG_ITEMS_CODEC.decode(buf));
            } catch (IllegalArgumentException invalid) {
                throw new DecoderException("Invalid gym config sync payload", invalid);
            }
        }
    );

    public GymConfigSyncPacket {
        Objects.requireNonNull(pos, "pos");
        // List.copyOf stores an unmodifiable list and throws if any element is null.
        bagItems = List.copyOf(Objects.requireNonNull(bagItems, "bagItems"));
        if (bagItems.size() > GymBattleConfig.MAX_BAG_ITEMS)
            throw new IllegalArgumentException("Bag item count exceeds 10");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
