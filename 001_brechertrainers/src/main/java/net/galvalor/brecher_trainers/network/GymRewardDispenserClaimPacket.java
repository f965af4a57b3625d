/*
 * Client-to-server request for the dispenser at pos to claim a reward set by index. The
 * constructor limits the index, and the decoder reuses it, so bad wire values fail as
 * DecoderException.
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
 * Client-to-server packet asking a dispenser to claim a reward set.
 */
public record GymRewardDispenserClaimPacket(
    BlockPos pos,
    int setIndex
) implements CustomPacketPayload {

    /**
     * Accepts -1 as well as 0 to 2, and -2 or 3 throw. These bounds are literals here and are
     * separate from the constants in the config packet.
     */
    public GymRewardDispenserClaimPacket {
        Objects.requireNonNull(pos, "pos");
        if (setIndex < -1 || setIndex > 2) {
            throw new IllegalArgumentException("Reward claim set index must be -1 to 2");
        }
    }

    public static final Type<GymRewardDispenserClaimPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_reward_dispenser_claim")
    );

    /**
     * Wire form is the position, then the index as a four-byte INT. The decode path validates
     * through the constructor above.
     */
    public static final StreamCodec<ByteBuf, GymRewardDispenserClaimPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, packet) -> {
                BlockPos.STREAM_CODEC.encode(buf, packet.pos);
                ByteBufCodecs.INT.encode(buf, packet.setIndex);
            },
            buf -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int setIndex = ByteBufCodecs.INT.decode(buf);
                try {
                    return new GymRewardDispenserClaimPacket(pos, setIndex);
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid reward dispenser claim payload", invalid);
                }
            }
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
