/*
 * Client-to-server request to link or unlink a block with a gym controller, naming both positions,
 * the target's block type, the action and whether it is a controller or source link. The three
 * enums travel as VAR_INT ordinals through small mapped codecs that share one bounds check.
 * STREAM_CODEC.composite writes the five fields in order and rebuilds the record through the
 * null-checking constructor.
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
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;

/**
 * Client-to-Server packet for linking/unlinking blocks to a Gym Controller.
 */
public record GymLinkPacket(
    BlockPos controllerPos,
    BlockPos targetPos,
    GymLinkedBlock.BlockType blockType,
    GymLinkPacket.Action action,
    GymLinkPacket.LinkType linkType
) implements CustomPacketPayload {
    
    /**
     * Action to perform
     */
    public enum Action {
        LINK,
        UNLINK,
        UNLINK_ALL
    }
    
    /**
     * Type of link relationship
     */
    public enum LinkType {
        CONTROLLER_LINK,  // Target block registered with controller
        SOURCE_LINK       // Target block is a linking source for another block
    }
    
    public GymLinkPacket {
        Objects.requireNonNull(controllerPos, "controllerPos");
        Objects.requireNonNull(targetPos, "targetPos");
        Objects.requireNonNull(blockType, "blockType");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(linkType, "linkType");
    }
    
    public static final CustomPacketPayload.Type<GymLinkPacket> TYPE = 
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "gym_link"));
    
    /**
     * Enum values go on the wire by ordinal, so reordering or inserting constants in any of these
     * enums changes what existing ordinals mean to the other side.
     */
    private static final StreamCodec<ByteBuf, GymLinkedBlock.BlockType> BLOCK_TYPE_CODEC = ByteBufCodecs.VAR_INT
            .map(ordinal -> enumByOrdinal(GymLinkedBlock.BlockType.values(), ordinal, "block type"), Enum::ordinal);

    private static final StreamCodec<ByteBuf, Action> ACTION_CODEC = ByteBufCodecs.VAR_INT
            .map(ordinal -> enumByOrdinal(Action.values(), ordinal, "action"), Enum::ordinal);

    private static final StreamCodec<ByteBuf, LinkType> LINK_TYPE_CODEC = ByteBufCodecs.VAR_INT
            .map(ordinal -> enumByOrdinal(LinkType.values(), ordinal, "link type"), Enum::ordinal);

    /**
     * Rejects any ordinal outside the array instead of indexing past it. With Action's three
     * constants, 0 to 2 map to LINK, UNLINK and UNLINK_ALL, while 3 or -1 throw a DecoderException
     * that names the field.
     */
    private static <T> T enumByOrdinal(T[] values, int ordinal, String field) {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("Unknown gym link " + field + " ordinal: " + ordinal);
        }
        return values[ordinal];
    }

    /**
     * The field order in this composite is the wire order, and it matches the record component
     * order that the constructor reference expects.
     */
    public static final StreamCodec<ByteBuf, GymLinkPacket> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, GymLinkPacket::controllerPos,
        BlockPos.STREAM_CODEC, GymLinkPacket::targetPos,
        BLOCK_TYPE_CODEC, GymLinkPacket::blockType,
        ACTION_CODEC, GymLinkPacket::action,
        LINK_TYPE_CODEC, GymLinkPacket::linkType,
        GymLinkPacket::new
    );
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
