// Host part: what the game's chunk storage keeps of a level, in one NBT file per level (<dimension folder>/region/chunks.dat): its blocks with their state properties, block entities (full save tag) and entities but players (their save tag: type id and data; an entity whose save() declines is left out).
package standin.host.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class LevelFile {
    private LevelFile() {}

    /** The level's file, or null when its server keeps the world in memory. */
    static Path file(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        return root == null ? null : ServerLevel.dimensionFolder(root, level.dimension()).resolve("region").resolve("chunks.dat");
    }

    /** Writes the level's blocks, block entities and entities (players are saved with the player data). */
    public static void save(ServerLevel level) {
        Path file = file(level);
        if (file == null) return;
        ListTag blocks = new ListTag(), blockEntities = new ListTag(), entities = new ListTag();
        level.placedBlocks().forEach((pos, state) -> {
            CompoundTag block = writeState(state);
            block.putIntArray("Pos", new int[] { pos.getX(), pos.getY(), pos.getZ() });
            blocks.add(block);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null && !blockEntity.isRemoved()) blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        });
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Player) continue;
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) entities.add(tag);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Blocks", blocks);
        tag.put("BlockEntities", blockEntities);
        tag.put("Entities", entities);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file, e);
        }
    }

    /**
     * Reads the level back: blocks set as they were (no place callbacks, no neighbour updates) and block entities loaded from their
     * tags; returns the entities, made from their type and loaded from their tag, for the caller to add once the chunks have loaded
     * (as the game's entity sections come after their chunk).
     */
    public static List<Entity> load(ServerLevel level) {
        List<Entity> loaded = new ArrayList<>();
        Path file = file(level);
        if (file == null || !Files.isRegularFile(file)) return loaded;
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        for (Tag t : tag.getList("Blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) t;
            int[] pos = block.getIntArray("Pos");
            level.loadBlockState(new BlockPos(pos[0], pos[1], pos[2]), readState(block));
        }
        for (Tag t : tag.getList("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) t;
            BlockPos pos = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntity blockEntity = block.newBlockEntity(pos, state);
            if (blockEntity == null) continue;
            blockEntity.loadWithComponents(data, level.registryAccess());
            level.setBlockEntity(blockEntity);
        }
        for (Tag t : tag.getList("Entities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) t;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(data.getString("id")));
            Entity entity = type == null ? null : type.create(level);
            if (entity == null) continue;
            entity.load(data);
            loaded.add(entity);
        }
        return loaded;
    }

    /** A block state as vanilla writes it: Name and Properties. */
    private static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getProperties()) properties.putString(property.getName(), valueName(state, property));
        if (!properties.isEmpty()) tag.put("Properties", properties);
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }

    private static BlockState readState(CompoundTag tag) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) state = withValue(state, property, properties.getString(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
