/*
 * Round-trips four gym packets through their STREAM_CODECs and feeds hand-built bad payloads to
 * the decoders. roundTrip encodes and decodes with one buffer and then requires it to be empty, so
 * a codec that writes a field it never reads fails even when the decoded packet compares equal.
 * Each bad payload is written field by field in the order the decoder reads, so only the one bad
 * value differs from a valid packet. The last check shows the same limit enforced when a packet is
 * built.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.config.GymBattleFormat;
import net.galvalor.brecher_trainers.config.PokemonType;
import net.galvalor.brecher_trainers.config.TeamSize;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PacketCodecTest {
    private static final BlockPos POS = new BlockPos(-12, 64, 300);

    private static RegistryFriendlyByteBuf buf() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
    }

    private static <T> T roundTrip(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T packet) {
        RegistryFriendlyByteBuf buf = buf();
        codec.encode(buf, packet);
        T decoded = codec.decode(buf);
        // Leftover bytes mean encode and decode disagree on the layout.
        assertEquals(0, buf.readableBytes());
        return decoded;
    }

    @Test
    void packetsComeBackEqual() {
        // Every field is moved off its default, so equality after decoding shows each one is
        // carried through.
        GymBattleConfig rules = GymBattleConfig.defaults().withFormat(GymBattleFormat.DOUBLES)
            .withTeamSize(TeamSize.FOUR_V_FOUR).withTypeRestriction(PokemonType.ROCK).withMinLevel(20, true)
            .withClauses(Set.of(BattleClause.SPECIES, BattleClause.OHKO))
            .withBagItems(List.of(BagItemEntry.of("cobblemon:potion", 2)));
        GymConfigUpdatePacket config = new GymConfigUpdatePacket(POS, rules);
        GymBadgeConfigPacket badge = new GymBadgeConfigPacket(POS, GymBadgeConfigPacket.Action.SET_BADGE, "league:gyms/rock", 3);
        GymLinkPacket link = new GymLinkPacket(POS, POS.above(), GymLinkedBlock.BlockType.PUZZLE_BLOCK,
            GymLinkPacket.Action.UNLINK, GymLinkPacket.LinkType.SOURCE_LINK);
        // 64 in the last field decodes; below, 65 in that field is refused.
        GymRewardDispenserConfigPacket dispenser = new GymRewardDispenserConfigPacket(POS, 2, 64);

        assertEquals(config, roundTrip(GymConfigUpdatePacket.STREAM_CODEC, config));
        assertEquals(badge, roundTrip(GymBadgeConfigPacket.STREAM_CODEC, badge));
        assertEquals(link, roundTrip(GymLinkPacket.STREAM_CODEC, link));
        assertEquals(dispenser, roundTrip(GymRewardDispenserConfigPacket.STREAM_CODEC, dispenser));
    }

    @Test
    void malformedPayloadsAreRefusedAsDecodeErrors() {
        // A badge id longer than 256 characters, written by a client that skips the limit.
        RegistryFriendlyByteBuf longId = buf();
        // Layout as the decoder reads it: position, action ordinal, badge id, then a varint.
        longId.writeBlockPos(POS);
        longId.writeVarInt(GymBadgeConfigPacket.Action.SET_BADGE.ordinal());
        // "league:" plus 300 characters gives a 307-character id, past the 256 limit.
        longId.writeUtf("league:" + "a".repeat(300));
        longId.writeVarInt(1);
        // The bad length surfaces as a DecoderException, not as a built packet.
        assertThrows(DecoderException.class, () -> GymBadgeConfigPacket.STREAM_CODEC.decode(longId));

        // Items per activation out of range.
        RegistryFriendlyByteBuf count = buf();
        BlockPos.STREAM_CODEC.encode(count, POS);
        // The first field is 0, so the 65 in the second field is what makes this payload bad.
        count.writeInt(0);
        count.writeInt(65);
        assertThrows(DecoderException.class, () -> GymRewardDispenserConfigPacket.STREAM_CODEC.decode(count));

        // An action ordinal past the enum.
        RegistryFriendlyByteBuf action = buf();
        BlockPos.STREAM_CODEC.encode(action, POS);
        BlockPos.STREAM_CODEC.encode(action, POS);
        // The three varints follow the constructor order: block type, action, link type; only the
        // action value (3) is out of range.
        action.writeVarInt(0);
        action.writeVarInt(3);
        action.writeVarInt(0);
        assertThrows(DecoderException.class, () -> GymLinkPacket.STREAM_CODEC.decode(action));

        // The sender refuses to build what the receiver would refuse.
        assertThrows(IllegalArgumentException.class,
            () -> new GymRewardDispenserConfigPacket(POS, -2, 2));
    }
}
