// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a chunk sent to a client: its block states and each block entity's type and update tag (no light).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<BlockEntityInfo> blockEntities;

    /** A block entity of the chunk as sent. */
    public record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        Level level = chunk.getLevel();
        // Only blocks that the level's placedBlocks map holds for this chunk are kept. Minecraft's
        // packet instead carries the chunk's full section block states.
        level.placedBlocks().forEach((pos, state) -> {
            if (new ChunkPos(pos).equals(chunk.getPos())) blocks.put(pos, state);
        });
        blockEntities = chunk.getBlockEntities().values().stream()
            .map(blockEntity -> new BlockEntityInfo(blockEntity.getBlockPos(), blockEntity.getType(), blockEntity.getUpdateTag(level.registryAccess()))).toList();
    }

    public Map<BlockPos, BlockState> blocks() { return blocks; }

    public List<BlockEntityInfo> blockEntities() { return blockEntities; }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleLevelChunkWithLight(this); }
}
