/*
 * Carries a gym controller menu's state from server to client: container id, linked blocks with
 * type and defeated flag, completion, cooldown, badge identity and league id. fromMenu snapshots a
 * GymControllerMenu, and the compact constructor validates every field. STREAM_CODEC writes and
 * reads those fields in one fixed order. Decoding builds the record through that same constructor,
 * so out-of-range or inconsistent data surfaces as a DecoderException rather than as a packet
 * holding bad state.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;

/**
 * Server -> Client: Syncs linked blocks and gym status to the open GUI.
 */
public record GymControllerSyncPacket(
    int containerId,
    List<BlockData> blocks,
    boolean gymCompleted,
    int cooldownMinutes,
    String badgeId,
    int badgeGeneration,
    String resolvedBadgeId,
    boolean definitionMissing,
    String leagueId
) implements class_8710 {

    /** Maximum linked blocks a controller sync packet may carry. */
    public static final int MAX_LINKED_BLOCKS = 1024;
    /** Maximum length of a serialized GymLinkedBlock.BlockType name. */
    public static final int MAX_BLOCK_TYPE_LENGTH = 32;

    /** Creates a packet with an empty league id. */
    public GymControllerSyncPacket(int containerId, List<BlockData> blocks, boolean gymCompleted,
                                   int cooldownMinutes, String badgeId, int badgeGeneration,
                                   String resolvedBadgeId, boolean definitionMissing) {
        // Passes an empty league id, which the compact constructor accepts as "no league" without
        // calling class_2960.method_12829.
        this(containerId, blocks, gymCompleted, cooldownMinutes, badgeId, badgeGeneration,
            resolvedBadgeId, definitionMissing, "");
    }

    public GymControllerSyncPacket {
        // A null league id, or one longer than 128 characters, is rejected; the empty string is
        // allowed; any other value must give a non-null result from class_2960.method_12829. For
        // example, a 129-character id fails before parsing is attempted.
        if (leagueId == null || leagueId.length() > 128 || (!leagueId.isEmpty() && class_2960.method_12829(leagueId) == null)) {
            throw new IllegalArgumentException("Invalid controller league id");
        }
        if (containerId < 0) {
            throw new IllegalArgumentException("Container id must be non-negative");
        }
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list, such as
        // the one built in fromMenu, cannot change the packet after validation.
        blocks = List.copyOf(Objects.requireNonNull(blocks, "blocks"));
        // The cap equals the bound on the list codec in STREAM_CODEC: 1024 blocks pass, while 1025
        // fail here on the sender rather than on the wire.
        if (blocks.size() > MAX_LINKED_BLOCKS) {
            throw new IllegalArgumentException("Linked block count exceeds " + MAX_LINKED_BLOCKS);
        }
        if (cooldownMinutes < 0) {
            throw new IllegalArgumentException("Cooldown minutes must be non-negative");
        }
        badgeId = Objects.requireNonNull(badgeId, "badgeId");
        resolvedBadgeId = Objects.requireNonNull(resolvedBadgeId, "resolvedBadgeId");
        // Both badge ids are capped at 256 characters, matching BADGE_ID_CODEC. Each must be empty
        // or parse through class_2960.method_12829, and badgeGeneration must lie in 1 to
        // 1,000,000, so a generation of 0 is rejected.
        if (badgeId.length() > 256 || resolvedBadgeId.length() > 256
            || (!badgeId.isEmpty() && class_2960.method_12829(badgeId) == null)
            || (!resolvedBadgeId.isEmpty() && class_2960.method_12829(resolvedBadgeId) == null)
            || badgeGeneration < 1 || badgeGeneration > 1_000_000) {
            throw new IllegalArgumentException("Invalid gym badge sync state");
        }
        // An empty badgeId means no explicit badge; a non-empty one must equal resolvedBadgeId.
        // For example, badgeId "a:b" with resolvedBadgeId "a:c" throws.
        if (!badgeId.isEmpty() && !badgeId.equals(resolvedBadgeId)) {
            throw new IllegalArgumentException("Explicit badge id must remain the resolved logical identity");
        }
        // definitionMissing may only be true when resolvedBadgeId names a badge; true with an
        // empty resolved id throws.
        if (definitionMissing && resolvedBadgeId.isEmpty()) {
            throw new IllegalArgumentException("Missing-definition state requires a resolved badge identity");
        }
    }

    /**
     * This id is what FabricPackets registers under playS2C and binds on the client, so both sides
     * must see the same value.
     */
    public static final class_8710.class_9154<GymControllerSyncPacket> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("brecher_trainers", "gym_controller_sync"));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    /**
     * Data for a single linked block.
     */
    public record BlockData(class_2338 pos, String type, boolean isDefeated) {
        /** Bounded string codec for the block type name. */
        private static final class_9139<ByteBuf, String> TYPE_NAME_CODEC =
            class_9135.method_56364(MAX_BLOCK_TYPE_LENGTH);

        /** Invalid linked-block types fail at construction and decode boundaries. */
        public BlockData {
            // Null checks and the 32-character cap come first, so valueOf only ever sees a short,
            // non-null string.
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(type, "type");
            if (type.length() > MAX_BLOCK_TYPE_LENGTH) {
                throw new IllegalArgumentException("Block type exceeds " + MAX_BLOCK_TYPE_LENGTH + " characters");
            }
            try {
                // valueOf is exact and case-sensitive, so only a precise BlockType constant name
                // passes. Its name() is stored, and an unknown name is rethrown with the offending
                // text in the message.
                type = GymLinkedBlock.BlockType.valueOf(type).name();
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Unknown linked block type: " + type, invalid);
            }
        }

        /**
         * Wire order is position, type name, then defeated flag, and the decoder below reads them
         * back in the same order.
         */
        public static final class_9139<ByteBuf, BlockData> STREAM_CODEC = class_9139.method_56437(
            (buf, b) -> {
                class_2338.field_48404.encode(buf, b.pos());
                TYPE_NAME_CODEC.encode(buf, b.type());
                class_9135.field_48547.encode(buf, b.isDefeated());
            },
            buf -> {
                class_2338 pos = class_2338.field_48404.decode(buf);
                String type = TYPE_NAME_CODEC.decode(buf);
                boolean defeated = class_9135.field_48547.decode(buf);
                // Decoded fields pass through the constructor, and an IllegalArgumentException
                // there becomes a DecoderException, so an unknown type name is reported as a
                // decode failure.
                try {
                    return new BlockData(pos, type, defeated);
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid linked block data", invalid);
                }
            }
        );
    }

    /**
     * The 256-character bound matches the badge id limit checked in the compact constructor.
     */
    private static final class_9139<ByteBuf, String> BADGE_ID_CODEC = class_9135.method_56364(256);

    public static final class_9139<ByteBuf, GymControllerSyncPacket> STREAM_CODEC =
        new class_9139<>() {
            @Override
            public GymControllerSyncPacket decode(ByteBuf buf) {
                // Java evaluates constructor arguments left to right, so this argument list is the
                // read order and must stay aligned field for field with encode below.
                try {
                    return new GymControllerSyncPacket(
                        class_9135.field_49675.decode(buf),
                        BlockData.STREAM_CODEC.method_56433(
                            class_9135.method_58000(MAX_LINKED_BLOCKS)).decode(buf),
                        class_9135.field_48547.decode(buf),
                        class_9135.field_49675.decode(buf),
                        BADGE_ID_CODEC.decode(buf),
                        class_9135.field_48550.decode(buf),
                        BADGE_ID_CODEC.decode(buf),
                        class_9135.field_48547.decode(buf),
                        class_9135.method_56364(128).decode(buf));
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid gym controller sync", invalid);
                }
            }

            @Override
            public void encode(ByteBuf buf, GymControllerSyncPacket pkt) {
                // Field order here must mirror decode: container id, block list bounded by
                // MAX_LINKED_BLOCKS, completion flag, cooldown, badgeId, generation,
                // resolvedBadgeId, missing flag, then league id.
                class_9135.field_49675.encode(buf, pkt.containerId());
                BlockData.STREAM_CODEC.method_56433(class_9135.method_58000(MAX_LINKED_BLOCKS))
                    .encode(buf, pkt.blocks());
                class_9135.field_48547.encode(buf, pkt.gymCompleted());
                class_9135.field_49675.encode(buf, pkt.cooldownMinutes());
                BADGE_ID_CODEC.encode(buf, pkt.badgeId());
                class_9135.field_48550.encode(buf, pkt.badgeGeneration());
                BADGE_ID_CODEC.encode(buf, pkt.resolvedBadgeId());
                class_9135.field_48547.encode(buf, pkt.definitionMissing());
                // The codec is built with the same 128 bound used in decode and in the league id
                // check in the constructor.
                class_9135.method_56364(128).encode(buf, pkt.leagueId());
            }
        };

    /**
     * Create a packet from the current menu state.
     */
    public static GymControllerSyncPacket fromMenu(GymControllerMenu menu) {
        // Each linked block is converted through BlockData's constructor; type.name() always
        // yields a valid constant name, so the type check cannot fail here.
        List<BlockData> blockDataList = new ArrayList<>();
        for (GymControllerMenu.LinkedBlockData linkedBlock : menu.getLinkedBlocks()) {
            blockDataList.add(new BlockData(
                linkedBlock.pos,
                linkedBlock.type.name(),
                linkedBlock.isDefeated
            ));
        }
        // The menu's values go through the compact constructor, so a menu state that breaks its
        // rules, such as a negative cooldown or a badge generation of 0, throws
        // IllegalArgumentException here instead of being sent.
        return new GymControllerSyncPacket(
            menu.field_7763,
            blockDataList,
            menu.isGymCompleted(),
            menu.getCooldownMinutes(),
            menu.getBadgeId(),
            menu.getBadgeGeneration(),
            menu.getResolvedBadgeId(),
            menu.isBadgeDefinitionMissing(),
            menu.getLeagueId()
        );
    }
}
