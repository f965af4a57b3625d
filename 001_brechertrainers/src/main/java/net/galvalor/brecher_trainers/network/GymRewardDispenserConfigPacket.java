/*
 * Client-to-server settings change for a dispenser, keyed by position, with one integer index
 * selecting the setting and one integer value. The constructor ties the allowed value range to the
 * band the index falls in. The decoder routes through the constructor, so a mismatched pair read
 * from the wire becomes a DecoderException.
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
 * Client-to-server configuration update for a dispenser. Negative indices
 * select the trigger action (-5) or a toggle (-4 to -1); non-negative indices
 * set the items per activation of a reward set.
 */
public record GymRewardDispenserConfigPacket(
    BlockPos pos,
    int setIndex,
    int value
) implements CustomPacketPayload {

    public static final int MIN_SET_INDEX = -5;
    public static final int MAX_SET_INDEX = 2;
    public static final int MIN_ITEMS_PER_ACTIVATION = 1;
    public static final int MAX_ITEMS_PER_ACTIVATION = 64;

    /**
     * Checks run by index band: -5 needs value 0, -4 to -1 need 0 or 1, and 0 to 2 need 1 to 64.
     * For example, (-3, 1) and (2, 64) pass, while (-5, 1), (-2, 2) and (0, 0) throw; an index of
     * -6 or 3 fails the first check.
     */
    public GymRewardDispenserConfigPacket {
        Objects.requireNonNull(pos, "pos");
        if (setIndex < MIN_SET_INDEX || setIndex > MAX_SET_INDEX) {
            throw new IllegalArgumentException("Unknown dispenser configuration index: " + setIndex);
        }
        if (setIndex == -5 && value != 0) {
            throw new IllegalArgumentException("Trigger-mode action value must be 0");
        }
        if (setIndex >= -4 && setIndex <= -1 && value != 0 && value != 1) {
            throw new IllegalArgumentException("Dispenser toggle value must be 0 or 1");
        }
        if (setIndex >= 0 && (value < MIN_ITEMS_PER_ACTIVATION || value > MAX_ITEMS_PER_ACTIVATION)) {
            throw new IllegalArgumentException("Items per activation must be 1-64");
        }
    }

    public static final Type<GymRewardDispenserConfigPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_reward_dispenser_config")
    );

    /**
     * Wire form is the position, the index and the value, each integer a four-byte INT; the decode
     * order must match the encode order.
     */
    public static final StreamCodec<ByteBuf, GymRewardDispenserConfigPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, packet) -> {
                BlockPos.STREAM_CODEC.encode(buf, packet.pos);
                ByteBufCodecs.INT.encode(buf, packet.setIndex);
                ByteBufCodecs.INT.encode(buf, packet.value);
            },
            buf -> {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int index = ByteBufCodecs.INT.decode(buf);
                int value = ByteBufCodecs.INT.decode(buf);
                try {
                    return new GymRewardDispenserConfigPacket(pos, index, value);
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid reward dispenser configuration payload", invalid);
                }
            }
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
