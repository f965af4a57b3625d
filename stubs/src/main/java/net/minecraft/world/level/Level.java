// Stand-in for Minecraft's Level: a plain world kept in maps (block states with properties, block entities, entities), with the game's place/remove/neighbour/signal rules.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public MinecraftServer getServer() { return null; }

    public abstract RegistryAccess registryAccess();

    public long getGameTime() { return gameTime; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public abstract List<? extends Player> players();

    // --- blocks

    public int getMinBuildHeight() { return -64; }

    /**
     * The range is fixed at -64 and 320 for every dimension; vanilla reads it from the dimension
     * type, giving 0 and 256 in the Nether and End.
     */
    public int getMaxBuildHeight() { return 320; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    /** Every chunk of the stand-in world is loaded. */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Unset positions read as air even outside the build height, where vanilla gives void air.
        BlockState state = blockStates.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blockStates.remove(pos);
        else blockStates.put(pos, state);
        boolean movedByPiston = (flags & 64) != 0;
        if (!isClientSide) {
            old.onRemove(this, pos, state, movedByPiston);
            state.onPlace(this, pos, old, movedByPiston);
        }
        if (state.hasBlockEntity()) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        }
        // Vanilla also runs neighbour shape updates, unless flag 16 is set, and comparator output
        // updates; neither happens here.
        if ((flags & Block.UPDATE_CLIENTS) != 0 && !isClientSide) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }

    /** The blocks set in this level, for what the chunks sent to a joining player carry and what the host saves (not a Minecraft member). */
    public Map<BlockPos, BlockState> placedBlocks() { return Map.copyOf(blockStates); }

    /** Puts a block state as a chunk read from disk holds it: no place or remove callbacks, no updates (not a Minecraft member). */
    public void loadBlockState(BlockPos pos, BlockState state) {
        if (!state.isAir() && !isOutsideBuildHeight(pos)) blockStates.put(pos.immutable(), state);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /** Runs the ticker each block's getTicker hands out for its block entity (vanilla keeps these per chunk). */
    @SuppressWarnings("unchecked")
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            if (blockEntity.isRemoved()) continue;
            BlockPos pos = blockEntity.getBlockPos();
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block) || !blockEntity.getType().isValid(state)) continue;
            BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, state, (BlockEntityType<BlockEntity>) blockEntity.getType());
            if (ticker != null) ticker.tick(this, pos, state, blockEntity);
        }
    }

    /** The block entities in one chunk column, for the chunk views. */
    public Map<BlockPos, BlockEntity> blockEntitiesInChunk(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z) found.put(pos, be);
        });
        return found;
    }

    /**
     * Each call makes a new LevelChunk object, where vanilla hands back the one loaded chunk.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Tells the client to redraw; the stand-in has no client. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told at once, recursively, in Direction.values() order; vanilla uses
        // west, east, down, up, north, south and queues the updates with a depth limit.
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock, neighborPos, false);
    }

    public int getDirectSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getDirectSignal(this, pos, direction); }

    public int getDirectSignalTo(BlockPos pos) {
        int max = 0;
        for (Direction direction : Direction.values()) max = Math.max(max, getDirectSignal(pos.relative(direction), direction));
        return max;
    }

    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public boolean hasSignal(BlockPos pos, Direction direction) { return getSignal(pos, direction) > 0; }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) if (hasSignal(pos.relative(direction), direction)) return true;
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int max = 0;
        for (Direction direction : Direction.values()) max = Math.max(max, getSignal(pos.relative(direction), direction));
        return max;
    }

    /** Schedules a block tick; a server level runs it (see ServerLevel). */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    // --- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Drops an entity from this level's maps (called when it is removed or moves to another level). */
    public void removeEntity(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    public Entity getEntity(int id) { return entitiesById.get(id); }

    protected Entity getEntityByUuid(UUID uuid) { return entitiesByUuid.get(uuid); }

    protected Collection<Entity> entities() { return Collections.unmodifiableCollection(entitiesById.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) { return getEntitiesOfClass(type, area, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entitiesById.values())) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area)) {
                T t = type.cast(entity);
                if (filter.test(t)) found.add(t);
            }
        }
        return found;
    }

    // --- effects the stand-in does not model (no client, no listeners)

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }
}
