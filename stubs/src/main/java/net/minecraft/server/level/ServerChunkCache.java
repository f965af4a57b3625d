// Stand-in for Minecraft's ServerChunkCache: hands out chunk views of its level (all chunks are loaded).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }

    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }

    public boolean hasChunk(int x, int z) { return true; }
}
