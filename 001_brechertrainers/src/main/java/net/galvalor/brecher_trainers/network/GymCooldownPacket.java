/*
 * Client-to-server request to set a gym controller's cooldown, carrying the controller position
 * and a minute count. The constructor enforces the 1 to 60 range, and the decoder builds through
 * it, so an out-of-range value read from the wire fails as a DecoderException.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-server packet for setting the cooldown duration.
 */
public record GymCooldownPacket(
    BlockPos controllerPos,
    int cooldownMinutes
) implements CustomPacketPayload {

    /**
     * Inclusive bounds; the exception message states the same range as literal text, so a change
     * here also needs that message changed.
     */
    public static final int MIN_COOLDOWN_MINUTES = 1;
    public static final int MAX_COOLDOWN_MINUTES = 60;
    
    public GymCooldownPacket {
        Objects.requireNonNull(controllerPos, "controllerPos");
        if (cooldownMinutes < MIN_COOLDOWN_MINUTES || cooldownMinutes > MAX_COOLDOWN_MINUTES) {
            throw new IllegalArgumentException("Cooldown must be 1-60 minutes");
        }
    }
    
    public static final Type<GymCooldownPacket> TYPE = 
        new Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_cooldown"));
    
    /**
     * Wire form is the position, then the minutes as a fixed four-byte INT. A decoded 0 or 61 is
     * rejected, while 1 and 60 pass.
     */
    public static final StreamCodec<ByteBuf, GymCooldownPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, packet) -> {
                BlockPos.STREAM_CODEC.encode(buf, packet.controllerPos);
                ByteBufCodecs.INT.encode(buf, packet.cooldownMinutes);
            },
            buf -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int minutes = ByteBufCodecs.INT.decode(buf);
                try {
                    return new GymCooldownPacket(pos, minutes);
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid gym cooldown payload", invalid);
                }
            }
        );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
