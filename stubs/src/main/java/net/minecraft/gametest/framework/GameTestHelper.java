// Stand-in for Minecraft's GameTestHelper: what a running game test uses: positions relative to its structure, blocks and entities there, assertions, delays and its result.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    /** A test's structure is this many blocks on each side. */
    private static final int SIZE = 5;

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private boolean succeeded;

    private record Delayed(long atTick, Runnable task) {
    }

    /** A test running in level with its structure's corner at origin. */
    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }

    public Vec3 absoluteVec(Vec3 relative) { return relative.add(origin.getX(), origin.getY(), origin.getZ()); }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }

    public void setBlock(BlockPos relative, BlockState state) { level.setBlock(absolutePos(relative), state, Block.UPDATE_ALL); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos relative) {
        BlockEntity blockEntity = level.getBlockEntity(absolutePos(relative));
        if (blockEntity == null) throw new GameTestAssertException("Missing block entity at " + relative);
        return (T) blockEntity;
    }

    /** The entities of that type inside the test's structure. */
    public <T extends Entity> List<T> getEntities(EntityType<T> type) {
        AABB bounds = new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + SIZE, origin.getY() + SIZE, origin.getZ() + SIZE);
        List<T> found = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity.getType() == type && bounds.contains(entity.getX(), entity.getY(), entity.getZ())) {
                @SuppressWarnings("unchecked")
                T typed = (T) entity;
                found.add(typed);
            }
        }
        return found;
    }

    /** A player that is not connected to anything, standing in the test's level. */
    public Player makeMockPlayer(GameType gameType) {
        return new Player(level, absolutePos(BlockPos.ZERO), 0.0F, new GameProfile(java.util.UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

            @Override
            public boolean isCreative() { return gameType == GameType.CREATIVE; }
        };
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos relative, Property<T> property, T value) {
        BlockState state = level.getBlockState(absolutePos(relative));
        if (!state.hasProperty(property)) throw new GameTestAssertException("Block at " + relative + " has no property " + property.getName());
        T actual = state.getValue(property);
        if (!actual.equals(value)) throw new GameTestAssertException("Expected property " + property.getName() + " to be " + value + ", is " + actual + " at " + relative);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!Objects.equals(actual, expected)) throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
    }

    /** Runs the task once that many ticks have passed (see tick). */
    public void runAfterDelay(long ticks, Runnable task) { delayed.add(new Delayed(level.getGameTime() + ticks, task)); }

    public void succeed() { succeeded = true; }

    /** Whether the test has called succeed. */
    public boolean hasSucceeded() { return succeeded; }

    /** The runner calls this each tick: the tasks whose delay has passed run, in order. */
    public void tick() {
        long now = level.getGameTime();
        List<Delayed> due = delayed.stream().filter(d -> d.atTick() <= now).toList();
        delayed.removeAll(due);
        due.forEach(d -> d.task().run());
    }
}
