// Stand-in for Minecraft's MinecraftServer: the three vanilla levels, the player list, profile services, a task queue for the server thread, the tick and the world folder.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import standin.host.game.Hooks;
import standin.host.game.OfflineSessions;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

public class MinecraftServer implements Executor, CommandSource {
    private static final Logger CONSOLE = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final MinecraftSessionService sessionService;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread;
    private int runningTasks;
    private int tickCount;
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;

    public MinecraftServer() { this(OfflineSessions.INSTANCE); }

    public MinecraftServer(MinecraftSessionService sessionService) { this(sessionService, null); }

    /** An offline server whose world lives in worldFolder. */
    public MinecraftServer(Path worldFolder) { this(OfflineSessions.INSTANCE, worldFolder); }

    /** A server whose levels keep their saved data (and whose player list keeps player data) under worldFolder; null keeps all in memory. */
    public MinecraftServer(MinecraftSessionService sessionService, Path worldFolder) {
        this.sessionService = sessionService;
        this.worldFolder = worldFolder;
        this.serverThread = Thread.currentThread();
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    public Set<ResourceKey<Level>> levelKeys() { return Collections.unmodifiableSet(levels.keySet()); }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public MinecraftSessionService getSessionService() { return sessionService; }

    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.EMPTY; }

    public int getTickCount() { return tickCount; }

    /** A folder of the world (null when the server keeps everything in memory). */
    public Path getWorldPath(LevelResource resource) { return worldFolder == null ? null : worldFolder.resolve(resource.getId()).normalize(); }

    /** The loaded data packs' files. */
    public ResourceManager getResourceManager() { return resourceManager; }

    protected void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    /**
     * One game tick: the count goes up, the levels tick (block entities, scheduled block ticks, entities);
     * the loader's tick events run first and last, as its hooks into this method do.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        Hooks.get().startServerTick(this);
        tickCount++;
        tickChildren(hasTimeLeft);
        Hooks.get().endServerTick(this);
    }

    protected void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
    }

    /** Writes every level's saved data and every online player's data to the world folder. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        playerList.saveAll();
        for (ServerLevel level : getAllLevels()) level.getDataStorage().save();
        return true;
    }

    public int getOperatorUserPermissionLevel() { return 4; }

    /** The command dispatcher; the loaders fire their command registration on it. */
    public Commands getCommands() { return commands; }

    /** The console's source: permission 4, at the overworld's origin; its feedback goes to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld(), 4,
                "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) { CONSOLE.info(message.getString()); }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }

    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now when called on the server thread outside another task, else queues it. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread() && runningTasks == 0) {
            doRunTask(task);
        } else {
            pendingTasks.add(task);
        }
    }

    public void tell(TickTask task) { pendingTasks.add(task); }

    public boolean pollTask() {
        Runnable task = pendingTasks.poll();
        if (task == null) return false;
        doRunTask(task);
        return true;
    }

    public void runAllTasks() {
        while (pollTask()) {
        }
    }

    private void doRunTask(Runnable task) {
        runningTasks++;
        try {
            task.run();
        } finally {
            runningTasks--;
        }
    }
}
