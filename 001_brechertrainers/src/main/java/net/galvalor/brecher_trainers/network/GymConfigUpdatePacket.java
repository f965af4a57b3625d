/*
 * Sends a GymBattleConfig for the gym at pos, encoding the position and then the config with their
 * own codecs, and decoding them in that same order back into the record.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

/**
 * Packet that updates gym battle configuration.
 */
public record GymConfigUpdatePacket(BlockPos pos, GymBattleConfig config) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GymConfigUpdatePacket> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_config_update")
    );

    /**
     * composite writes fields in argument order, so swapping the two pairs would change the wire
     * format.
     */
    public static final StreamCodec<ByteBuf, GymConfigUpdatePacket> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        GymConfigUpdatePacket::pos,
        GymBattleConfig.STREAM_CODEC,
        GymConfigUpdatePacket::config,
        GymConfigUpdatePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
