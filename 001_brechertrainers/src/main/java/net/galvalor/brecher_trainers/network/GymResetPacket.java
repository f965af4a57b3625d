/*
 * Client-to-server request to reset the gym controller at a given position; that BlockPos is the
 * whole payload.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-server packet for resetting a gym controller.
 */
public record GymResetPacket(
    BlockPos controllerPos
) implements CustomPacketPayload {
    
    public static final Type<GymResetPacket> TYPE = 
        new Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_reset"));
    
    /**
     * There is no compact constructor, so any position the BlockPos codec reads is accepted as is.
     */
    public static final StreamCodec<ByteBuf, GymResetPacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, GymResetPacket::controllerPos,
            GymResetPacket::new
        );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
