/*
 * Builds a server with its overworld for league tests, places gym controllers through the same
 * setPlacedBy call a player's placement makes, and rewrites league.yaml. The static block runs
 * once when the class loads and points the mod's registry holders at one shared controller block
 * and a block entity type built for it. config is static and needs no world, so tests call it
 * first and then construct a GymWorld, whose server and level belong to that instance alone.
 */
package net.galvalor.brecher_trainers.league;

import com.mojang.authlib.GameProfile;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.GymControllerBlock;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock.BlockType;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/** A server with gym controllers placed the way a player places them, and league.yaml edits. */
public final class GymWorld {
    /**
     * Every GymWorld shares this one controller; both registry suppliers below return it, so the
     * block that gym places is the registered one.
     */
    private static final GymControllerBlock CONTROLLER = new GymControllerBlock(BlockBehaviour.Properties.of());

    static {
        ModRegistries.GYM_CONTROLLER_BLOCK.set(() -> CONTROLLER);
        BlockEntityType<GymControllerBlockEntity> type =
            BlockEntityType.Builder.of(GymControllerBlockEntity::new, CONTROLLER).build(null);
        ModRegistries.GYM_CONTROLLER_BE.set(() -> type);
    }

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();

    public ServerPlayer player(String name) {
        // A random UUID keeps two players with the same name distinct; adding the player to the
        // level puts them in the world like a joined player.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        level.addFreshEntity(player);
        return player;
    }

    /** Places a controller as its owner would, sets its league and links the given blocks. */
    public GymControllerBlockEntity gym(BlockPos pos, GymType type, ServerPlayer owner, Object... links) {
        BlockState state = CONTROLLER.defaultBlockState();
        // The block is set before setPlacedBy, as in real placement, so the cast below reads
        // whatever block entity that state created at pos.
        level.setBlockAndUpdate(pos, state);
        CONTROLLER.setPlacedBy(level, pos, state, owner, ItemStack.EMPTY);
        GymControllerBlockEntity gym = (GymControllerBlockEntity) level.getBlockEntity(pos);
        gym.setGymType(type);
        // links are read in pairs (position, type), e.g. (T1, TRAINER_SPAWNER, P1, PUZZLE_BLOCK)
        // links two blocks; an odd count fails on the missing type and a swapped pair fails the
        // cast.
        for (int i = 0; i < links.length; i += 2) gym.linkBlock((BlockPos) links[i], (BlockType) links[i + 1]);
        return gym;
    }

    /** Installs league.yaml with defaults except the given "key: value" lines. */
    public static void config(Path dir, String... lines) throws Exception {
        Path file = dir.resolve("league.yaml");
        Files.deleteIfExists(file);
        // The readString below relies on this reload having written a default league.yaml in place
        // of the deleted one.
        LeagueConfig.reload(dir, false);
        String text = Files.readString(file);
        for (String line : lines) {
            // The key is everything before the first colon; a line with no colon makes indexOf
            // return -1 and substring throw.
            String key = line.substring(0, line.indexOf(':'));
            // With (?m), ^ matches at each line start, so only a line that begins exactly with
            // "key: " has that text and its non-space value replaced; a key that matches nothing
            // leaves the text unchanged without error.
            text = text.replaceAll("(?m)^" + key + ": \\S*", line);
        }
        Files.writeString(file, text);
        var result = LeagueConfig.reload(dir, false);
        // A refused edit stops the test here with the reload summary, before any world is built.
        if (!result.installed()) throw new IllegalStateException(result.summary());
    }
}
