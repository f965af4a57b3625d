// Host part: the stand-in game's server (what the integrated server is to the game): starts from a world folder, ticks on demand, lets players join and leave, saves and stops.
package standin.host.game;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class GameServer extends MinecraftServer {
    /** Where new players appear. */
    public static final BlockPos SPAWN = new BlockPos(0, 64, 0);
    /** Chunks this far around a player are loaded. */
    private static final int VIEW_CHUNKS = 2;

    private final ClassLoader resourceLoader;
    private boolean running;

    public GameServer(Path worldFolder, ClassLoader resourceLoader) {
        super(worldFolder);
        this.resourceLoader = resourceLoader;
    }

    public boolean isRunning() { return running; }

    /** Loads Cobblemon's content and the data packs (running the loader's reload listeners), builds the commands, then starts: starting, the saved blocks and block entities read back (see LevelFile), spawn chunks, the saved entities, started. */
    public void start() {
        CobblemonContent.load();
        setResourceManager(new ClasspathResourceManager(PackType.SERVER_DATA, resourceLoader));
        Reloads.run(Hooks.get().serverReloadListeners(), getResourceManager());
        Hooks.get().registerCommands(getCommands().getDispatcher());
        Cobblemon.INSTANCE.setServer(this);
        Hooks.get().serverStarting(this);
        Map<ServerLevel, List<Entity>> entities = new LinkedHashMap<>();
        for (ServerLevel level : getAllLevels()) entities.put(level, LevelFile.load(level));
        loadChunksAround(overworld(), SPAWN);
        entities.forEach((level, list) -> list.forEach(level::addFreshEntity));
        running = true;
        Hooks.get().serverStarted(this);
    }

    /** What /reload does: reads the data packs again and runs the reload listeners. */
    public void reloadResources() {
        boolean success = true;
        try {
            setResourceManager(new ClasspathResourceManager(PackType.SERVER_DATA, resourceLoader));
            Reloads.run(Hooks.get().serverReloadListeners(), getResourceManager());
        } catch (RuntimeException e) {
            success = false;
        }
        Hooks.get().dataPackReloaded(this, getResourceManager(), success);
    }

    /** One tick: the queued tasks, then the tick itself (loader tick events, levels), then Cobblemon's battles. */
    public void tick() {
        runAllTasks();
        tickServer(() -> false);
    }

    @Override
    protected void tickChildren(BooleanSupplier hasTimeLeft) {
        super.tickChildren(hasTimeLeft);
        for (ServerPlayer player : getPlayerList().getPlayers()) loadChunksAround(player.serverLevel(), player.blockPosition());
        BattleRegistry.tick();
    }

    /** Stopping (players still online), every player leaves, everything is saved, stopped. */
    public void stop() {
        if (!running) return;
        Hooks.get().serverStopping(this);
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            player.connection.disconnect(Component.translatableWithFallback("multiplayer.disconnect.server_shutdown", "Server closed"));
        }
        saveEverything(true, true, true);
        running = false;
        Hooks.get().serverStopped(this);
        Cobblemon.INSTANCE.getStorage().clear();
        Cobblemon.INSTANCE.setServer(null);
    }

    /** Also writes each level's blocks, block entities and entities (as the game saves its chunks) and Cobblemon's parties. */
    @Override
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        super.saveEverything(suppressLogs, flush, force);
        for (ServerLevel level : getAllLevels()) LevelFile.save(level);
        Cobblemon.INSTANCE.getStorage().save(this);
        return true;
    }

    /** The offline-mode profile of a name, as an offline server makes it. */
    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** A player logs in over connection: made, given its saved data, placed in the overworld, op unless told otherwise, then the loader's join event. */
    public ServerPlayer placeNewPlayer(Connection connection, GameProfile profile, boolean op) {
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        player.connection = new ServerGamePacketListenerImpl(this, connection, player);
        if (getPlayerList().load(player).isEmpty()) player.moveTo(SPAWN.getX() + 0.5, SPAWN.getY(), SPAWN.getZ() + 0.5, 0.0F, 0.0F);
        if (op) getPlayerList().op(profile);
        else getPlayerList().deop(profile);
        loadChunksAround(player.serverLevel(), player.blockPosition());
        getPlayerList().placeNewPlayer(player);
        Hooks.get().playerJoin(player);
        return player;
    }

    /** Runs a command line as the player, through the server's Commands (failures are told to the player). */
    public void runCommand(ServerPlayer player, String line) {
        getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    private static void loadChunksAround(ServerLevel level, BlockPos pos) {
        ChunkPos center = new ChunkPos(pos);
        for (int dx = -VIEW_CHUNKS; dx <= VIEW_CHUNKS; dx++) {
            for (int dz = -VIEW_CHUNKS; dz <= VIEW_CHUNKS; dz++) level.loadChunk(new ChunkPos(center.x + dx, center.z + dz));
        }
    }

    public List<ServerPlayer> players() { return getPlayerList().getPlayers(); }
}
