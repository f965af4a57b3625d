// Stand-in for Minecraft's ServerChunkCache: hands out chunk views of its level (all chunks are loaded) and sends changed blocks to the level's players.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }

    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    public boolean hasChunk(int x, int z) { return true; }

    public void blockChanged(BlockPos pos) { changed.add(pos.immutable()); }

    /** What the chunk holders do each tick: each changed block's state, then its block entity's update packet, to every player in the level. */
    public void broadcastChanges() {
        if (changed.isEmpty()) return;
        List<BlockPos> positions = List.copyOf(changed);
        changed.clear();
        for (BlockPos pos : positions) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            Packet<?> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
            for (ServerPlayer player : level.players()) {
                player.connection.send(new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
                if (data != null) player.connection.send(data);
            }
        }
    }
}
