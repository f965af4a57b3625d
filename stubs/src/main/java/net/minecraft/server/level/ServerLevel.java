// Stand-in for Minecraft's ServerLevel: a server-side level of a MinecraftServer, with its players, entity lookup by UUID, saved data, and its tick (block entities, scheduled block ticks, entities).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import standin.host.game.Hooks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    private record ScheduledTick(BlockPos pos, Block block, long dueTime) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        this.dataStorage = new DimensionDataStorage(root == null ? null : dimensionFolder(root, dimension).resolve("data"), server.registryAccess());
    }

    /** Where a dimension's files live in a world folder: the overworld at the root, the others in DIM-1 / DIM1 / dimensions/<ns>/<path>. */
    public static Path dimensionFolder(Path worldRoot, ResourceKey<Level> dimension) {
        if (dimension == Level.OVERWORLD) return worldRoot;
        if (dimension == Level.NETHER) return worldRoot.resolve("DIM-1");
        if (dimension == Level.END) return worldRoot.resolve("DIM1");
        return worldRoot.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    /** One tick: game time, due block ticks, block entity tickers, then every entity; the loader's level tick events around it. */
    public void tick(BooleanSupplier hasTimeLeft) {
        Hooks.get().startLevelTick(this);
        gameTime++;
        runScheduledTicks();
        tickBlockEntities();
        for (Entity entity : List.copyOf(entities())) {
            if (entity.isRemoved()) continue;
            entity.tickCount++;
            entity.tick();
        }
        Hooks.get().endLevelTick(this);
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.dueTime() <= gameTime) {
                due.add(tick);
                it.remove();
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(this, tick.pos(), random);
        }
    }

    /** Marks a chunk loaded; the first time, the loader's chunk-load event runs. */
    public void loadChunk(ChunkPos pos) {
        if (loadedChunks.add(pos.toLong())) Hooks.get().chunkLoad(this, getChunk(pos.x, pos.z));
    }

    public boolean isChunkLoaded(ChunkPos pos) { return loadedChunks.contains(pos.toLong()); }

    /** A position is loaded when its chunk is (and it is inside the build height). */
    @Override
    public boolean isLoaded(BlockPos pos) { return super.isLoaded(pos) && isChunkLoaded(new ChunkPos(pos)); }

    /** Adds the entity; the loader's entity-load event runs, and players in this level start tracking it (or, for a player, what is already here). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        loadChunk(new ChunkPos(entity.blockPosition()));
        Hooks.get().entityLoad(entity, this);
        for (ServerPlayer player : players()) {
            if (player != entity) startTracking(entity, player);
        }
        if (entity instanceof ServerPlayer player) {
            for (Entity other : List.copyOf(entities())) {
                if (other != player) startTracking(other, player);
            }
            // The chunks around it reach its client: each chunk holding blocks.
            placedBlocks().keySet().stream().map(ChunkPos::new).distinct()
                .forEach(chunk -> player.connection.send(new ClientboundLevelChunkWithLightPacket(getChunk(chunk.x, chunk.z))));
        }
        return true;
    }

    /** The player's client is sent the entity, then the loader's start-tracking event runs. */
    private void startTracking(Entity entity, ServerPlayer player) {
        player.connection.send(new ClientboundAddEntityPacket(entity));
        Hooks.get().startTracking(entity, player);
    }

    /** Drops the entity; the loader's entity-unload event runs, and the players here stop seeing it. */
    @Override
    public void removeEntity(Entity entity) {
        boolean present = getEntityByUuid(entity.getUUID()) == entity;
        super.removeEntity(entity);
        if (!present) return;
        Hooks.get().entityUnload(entity, this);
        for (ServerPlayer player : players()) player.connection.send(new ClientboundRemoveEntitiesPacket(List.of(entity.getId())));
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** The block goes to the players' clients with the next broadcast of changes. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { chunkSource.blockChanged(pos); }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() { return structureManager; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public Entity getEntity(UUID uuid) { return getEntityByUuid(uuid); }

    public Iterable<Entity> getAllEntities() { return List.copyOf(entities()); }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(2.0F); }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /** Sends particles to nearby players; the stand-in has no clients, so none receive them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
