/*
 * Client-to-server request telling the dispenser at a position to decline rewards; the position is
 * the only field.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-server packet asking a dispenser to decline rewards.
 */
public record GymRewardDispenserDeclinePacket(
    BlockPos pos
) implements CustomPacketPayload {

    public static final Type<GymRewardDispenserDeclinePacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath(
            "brecher_trainers",
            "gym_reward_dispenser_decline"
        )
    );

    /**
     * No compact constructor validates this record, so any position the BlockPos codec reads is
     * accepted.
     */
    public static final StreamCodec<ByteBuf, GymRewardDispenserDeclinePacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, GymRewardDispenserDeclinePacket::pos,
            GymRewardDispenserDeclinePacket::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
