/*
 * Carries a client request to change the badge on the gym controller at controllerPos, either by
 * setting a badge id or by bumping its generation, together with the generation the client
 * expects. The compact constructor normalises and checks every field, and the codec decodes
 * through that constructor. As a result, a packet with a bad action, id or generation fails as a
 * DecoderException and never reaches a handler.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;

/** Requests a badge change on a gym controller. */
public record GymBadgeConfigPacket(BlockPos controllerPos, Action action, String badgeId,
                                   int expectedGeneration) implements CustomPacketPayload {
    /**
     * Sent as its ordinal, so reordering or inserting constants changes the meaning of packets on
     * the wire.
     */
    public enum Action { SET_BADGE, BUMP_GENERATION }
    public static final int MAX_BADGE_ID_LENGTH = 256;
    public static final CustomPacketPayload.Type<GymBadgeConfigPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "brecher_trainers", "gym_badge_config"));

    public GymBadgeConfigPacket {
        Objects.requireNonNull(controllerPos, "controllerPos");
        Objects.requireNonNull(action, "action");
        // The id is stripped before the checks, so ' a:b ' becomes 'a:b'. An empty id is allowed
        // and skips parsing, while a non-empty id must parse as a ResourceLocation and be at most
        // 256 chars.
        badgeId = Objects.requireNonNull(badgeId, "badgeId").strip();
        if (badgeId.length() > MAX_BADGE_ID_LENGTH
                || !badgeId.isEmpty() && ResourceLocation.tryParse(badgeId) == null) {
            throw new IllegalArgumentException("invalid badge id");
        }
        // Accepts 1 up to MAX_BADGE_GENERATION inclusive, so 0 and negative values are rejected.
        if (expectedGeneration < 1 || expectedGeneration > GymRegistrySavedData.MAX_BADGE_GENERATION) {
            throw new IllegalArgumentException("invalid expected badge generation");
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static final StreamCodec<FriendlyByteBuf, GymBadgeConfigPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public GymBadgeConfigPacket decode(FriendlyByteBuf buf) {
                    BlockPos pos = buf.readBlockPos();
                    int ordinal = buf.readVarInt();
                    // Checked before indexing values(), so a bad ordinal becomes a decoding error
                    // rather than an ArrayIndexOutOfBoundsException.
                    if (ordinal < 0 || ordinal >= Action.values().length) {
                        throw new DecoderException("unknown badge config action " + ordinal);
                    }
                    try {
                        // Java evaluates arguments left to right, so the id is read before the
                        // generation, matching the order used by encode.
                        return new GymBadgeConfigPacket(pos, Action.values()[ordinal],
                                buf.readUtf(MAX_BADGE_ID_LENGTH), buf.readVarInt());
                    } catch (IllegalArgumentException invalid) {
                        throw new DecoderException("invalid badge config packet", invalid);
                    }
                }
                @Override public void encode(FriendlyByteBuf buf, GymBadgeConfigPacket packet) {
                    buf.writeBlockPos(packet.controllerPos());
                    buf.writeVarInt(packet.action().ordinal());
                    buf.writeUtf(packet.badgeId(), MAX_BADGE_ID_LENGTH);
                    buf.writeVarInt(packet.expectedGeneration());
                }
            };
}
