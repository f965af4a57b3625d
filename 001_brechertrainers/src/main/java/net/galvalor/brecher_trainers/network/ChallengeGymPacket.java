/*
 * Tells the receiver which gym is being challenged by carrying only its block position. The codec
 * is composed from BlockPos's own stream codec, so the wire format is exactly one BlockPos, and
 * decoding rebuilds the record through its canonical constructor.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries the block position of the gym being challenged.
 */
public record ChallengeGymPacket(
    BlockPos blockPos
) implements CustomPacketPayload {
    
    public static final Type<ChallengeGymPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("brecher_trainers", "challenge_gym")
    );
    
    public static final StreamCodec<ByteBuf, ChallengeGymPacket> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, ChallengeGymPacket::blockPos,
        ChallengeGymPacket::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
