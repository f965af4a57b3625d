/*
 * Carries a gym controller menu's state from server to client: the container id, the linked blocks
 * with their type and defeated flag, completion, cooldown and badge identity. fromMenu takes a
 * snapshot of a GymControllerMenu. The compact constructor rejects any state that breaks the size
 * or badge rules. STREAM_CODEC writes the fields in one fixed order, and its decoder rebuilds the
 * packet through the same constructor and the nested BlockData constructor. The checks that guard
 * the sender therefore also guard the receiver, where failures surface as DecoderException.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;

/**
 * Packet for syncing gym controller block data to the client.
 */
public record GymControllerSyncPacket(
    int containerId,
    List<GymControllerSyncPacket.BlockData> blocks,
    boolean gymCompleted,
    int cooldownMinutes,
    String badgeId,
    int badgeGeneration,
    String resolvedBadgeId,
    boolean definitionMissing
) implements CustomPacketPayload {

    /**
     * Caps the linked block list in both the constructor and the list codec, so neither building
     * nor decoding accepts more than 1024 entries.
     */
    public static final int MAX_LINKED_BLOCKS = 1024;
    /**
     * Bounds a BlockData type name in characters; both the constructor check and the type-name
     * string codec use it, so the two limits agree.
     */
    public static final int MAX_BLOCK_TYPE_LENGTH = 32;

    /**
     * Validates every field and normalizes some of them; List.copyOf stores an unmodifiable copy,
     * so later changes to the caller's list do not reach the packet, and a null element fails
     * here.
     */
    public GymControllerSyncPacket {
        if (containerId < 0) {
            throw new IllegalArgumentException("Container id must be non-negative");
        }
        blocks = List.copyOf(Objects.requireNonNull(blocks, "blocks"));
        if (blocks.size() > MAX_LINKED_BLOCKS) {
            throw new IllegalArgumentException("Linked block count exceeds " + MAX_LINKED_BLOCKS);
        }
        if (cooldownMinutes < 0) {
            throw new IllegalArgumentException("Cooldown minutes must be non-negative");
        }
        // Both ids must be non-null but may be empty; an empty id skips the ResourceLocation parse
        // check below, while a non-empty one must parse.
        badgeId = Objects.requireNonNull(badgeId, "badgeId");
        resolvedBadgeId = Objects.requireNonNull(resolvedBadgeId, "resolvedBadgeId");
        // Empty ids are allowed and skip the parse check.
        if (badgeId.length() > BadgeDefinition.MAX_ID_LENGTH
                || resolvedBadgeId.length() > BadgeDefinition.MAX_ID_LENGTH
                || (!badgeId.isEmpty() && ResourceLocation.tryParse(badgeId) == null)
                || (!resolvedBadgeId.isEmpty() && ResourceLocation.tryParse(resolvedBadgeId) == null)
                || badgeGeneration < 1
                || badgeGeneration > GymRegistrySavedData.MAX_BADGE_GENERATION) {
            throw new IllegalArgumentException("Invalid gym badge sync state");
        }
        // A non-empty badgeId must equal resolvedBadgeId: badgeId "" with resolvedBadgeId "a:b"
        // passes, while "a:b" against "c:d" throws; an empty badgeId leaves the resolved id
        // unconstrained.
        if (!badgeId.isEmpty() && !badgeId.equals(resolvedBadgeId)) {
            throw new IllegalArgumentException("Explicit badge id must remain the resolved logical identity");
        }
        // definitionMissing set to true needs a non-empty resolved id, so the flag is rejected
        // when nothing was resolved.
        if (definitionMissing && resolvedBadgeId.isEmpty()) {
            throw new IllegalArgumentException("Missing-definition state requires a resolved badge identity");
        }
    }
    
    /**
     * The namespace and path together form the payload id brecher_trainers:gym_controller_sync.
     */
    public static final CustomPacketPayload.Type<GymControllerSyncPacket> TYPE = 
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_controller_sync")
        );
    
    /**
     * Compact block data for sync, built from the menu's LinkedBlockData
     */
    public record BlockData(BlockPos pos, String type, boolean isDefeated) {

        /**
         * Reads and writes a type name under the same limit the constructor enforces.
         */
        private static final StreamCodec<ByteBuf, String> TYPE_NAME_CODEC =
            ByteBufCodecs.stringUtf8(MAX_BLOCK_TYPE_LENGTH);

        /**
         * Accepts only exact BlockType constant names, because valueOf is case-sensitive, and
         * stores the constant's name() in place of the input. The length check runs before the
         * lookup, so an overlong string is rejected before any enum lookup.
         */
        public BlockData {
            Objects.requireNonNull(pos, "pos");
            Objects.requireNonNull(type, "type");
            if (type.length() > MAX_BLOCK_TYPE_LENGTH) {
                throw new IllegalArgumentException("Block type exceeds " + MAX_BLOCK_TYPE_LENGTH + " characters");
            }
            try {
                type = GymLinkedBlock.BlockType.valueOf(type).name();
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Unknown linked block type: " + type, invalid);
            }
        }

        /**
         * Wire form for each block is the position, the type name, then the defeated flag. The
         * decoder builds through the validating constructor and turns a rejected type into
         * DecoderException, so one malformed entry fails the whole packet decode.
         */
        public static final StreamCodec<ByteBuf, BlockData> STREAM_CODEC =
            StreamCodec.of(
                (buf, data) -> {
                    BlockPos.STREAM_CODEC.encode(buf, data.pos);
                    TYPE_NAME_CODEC.encode(buf, data.type);
                    ByteBufCodecs.BOOL.encode(buf, data.isDefeated);
                },
                buf -> {
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    String type = TYPE_NAME_CODEC.decode(buf);
                    boolean defeated = ByteBufCodecs.BOOL.decode(buf);
                    try {
                        return new BlockData(pos, type, defeated);
                    } catch (IllegalArgumentException invalid) {
                        throw new DecoderException("Invalid linked block data", invalid);
                    }
                }
            );
    }
    
    /**
     * Badge ID codec with max length
     */
    private static final StreamCodec<ByteBuf, String> BADGE_ID_CODEC = 
        ByteBufCodecs.stringUtf8(BadgeDefinition.MAX_ID_LENGTH);
    
    /**
     * The field order here is the wire format: encode and decode must list the fields in the same
     * sequence, and only badgeGeneration is written as a VAR_INT.
     */
    public static final StreamCodec<ByteBuf, GymControllerSyncPacket> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public GymControllerSyncPacket decode(ByteBuf buf) {
                // Java evaluates constructor arguments left to right, so each decode call reads
                // the next field in encode order. An IllegalArgumentException from this
                // constructor becomes a DecoderException; BlockData failures arrive already
                // wrapped.
                try {
                    return new GymControllerSyncPacket(
                        ByteBufCodecs.INT.decode(buf),
                        BlockData.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LINKED_BLOCKS)).decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.INT.decode(buf),
                        BADGE_ID_CODEC.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        BADGE_ID_CODEC.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf)
                    );
                } catch (IllegalArgumentException invalid) {
                    throw new DecoderException("Invalid gym controller sync", invalid);
                }
            }

            @Override
            public void encode(ByteBuf buf, GymControllerSyncPacket packet) {
                ByteBufCodecs.INT.encode(buf, packet.containerId());
                // The list codec wraps BlockData.STREAM_CODEC with the 1024-entry cap and writes
                // the element count before the entries.
                BlockData.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LINKED_BLOCKS)).encode(buf, packet.blocks());
                ByteBufCodecs.BOOL.encode(buf, packet.gymCompleted());
                ByteBufCodecs.INT.encode(buf, packet.cooldownMinutes());
                BADGE_ID_CODEC.encode(buf, packet.badgeId());
                ByteBufCodecs.VAR_INT.encode(buf, packet.badgeGeneration());
                BADGE_ID_CODEC.encode(buf, packet.resolvedBadgeId());
                ByteBufCodecs.BOOL.encode(buf, packet.definitionMissing());
            }
        };
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Create a sync packet from a GymControllerMenu
     */
    public static GymControllerSyncPacket fromMenu(GymControllerMenu menu) {
        // Each LinkedBlockData becomes a BlockData through its enum name, which the BlockData
        // constructor maps back to the same constant. The result passes through the full
        // constructor, so a menu whose state breaks any rule above makes this throw
        // IllegalArgumentException instead of returning a packet.
        List<BlockData> blockDataList = new ArrayList<>();
        for (GymControllerMenu.LinkedBlockData lbd : menu.getLinkedBlocks()) {
            blockDataList.add(new BlockData(lbd.pos, lbd.type.name(), lbd.isDefeated));
        }
        return new GymControllerSyncPacket(
            menu.containerId,
            blockDataList,
            menu.isGymCompleted(),
            menu.getCooldownMinutes(),
            menu.getBadgeId(),
            menu.getBadgeGeneration(),
            menu.getResolvedBadgeId(),
            menu.isBadgeDefinitionMissing()
        );
    }
}
