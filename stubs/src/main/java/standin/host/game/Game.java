// Host part: one run of the stand-in game: its run folder (world, config), the server (started and stopped on demand), the in-process client and its player, and the link between them.
package standin.host.game;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class Game {
    private static final int MAX_PUMP_ROUNDS = 10_000;

    private final Path runDir;
    private final ClassLoader loader;
    private final Consumer<String> out;
    private final Set<String> deopped = new HashSet<>();
    private GameServer server;
    private GameClient client;
    private LoopbackLink link;
    private ServerPlayer player;

    /** runDir holds saves/world and config; loader finds the classpath's data and assets; out takes the lines the game prints. */
    public Game(Path runDir, ClassLoader loader, Consumer<String> out) {
        this.runDir = runDir;
        this.loader = loader;
        this.out = out;
    }

    public Path runDir() { return runDir; }

    public Path worldFolder() { return runDir.resolve("saves").resolve("world"); }

    public Path configDir() { return runDir.resolve("config"); }

    public ClassLoader loader() { return loader; }

    public void print(String line) { out.accept(line); }

    /** The client's resources (assets/ on the classpath), as its reload listeners see them. */
    public ClasspathResourceManager clientResources() { return new ClasspathResourceManager(PackType.CLIENT_RESOURCES, loader); }

    /** Runs the loader's client reload listeners over the client resources, as the client does when it starts. */
    public void reloadClientResources() { Reloads.run(Hooks.get().clientReloadListeners(), clientResources()); }

    public GameServer server() { return server; }

    public GameClient client() { return client; }

    /** The joined player, or null. */
    public ServerPlayer player() { return player != null && !player.isRemoved() && client != null && client.isConnected() ? player : null; }

    public GameServer startServer() {
        if (server != null) throw new IllegalStateException("The server is already running");
        server = new GameServer(worldFolder(), loader);
        server.start();
        return server;
    }

    public void stopServer() {
        if (server == null) return;
        server.stop();
        pump();
        server = null;
        player = null;
        link = null;
    }

    /** The client joins the server as name (an offline profile); a player already joined leaves first. */
    public ServerPlayer join(String name) {
        if (server == null) throw new IllegalStateException("No server is running");
        if (player() != null) leave();
        GameProfile profile = GameServer.offlineProfile(name);
        client = new GameClient(profile, out);
        link = new LoopbackLink(server.registryAccess(), client);
        player = server.placeNewPlayer(link.serverEnd(), profile, !deopped.contains(name));
        link.attach(player.connection);
        client.connect(link, player.getId());
        pump();
        return player;
    }

    /** The client quits. */
    public void leave() {
        if (client != null) client.disconnect();
        pump();
        player = null;
    }

    public void setOp(String name, boolean op) {
        if (op) deopped.remove(name);
        else deopped.add(name);
        if (server == null) return;
        GameProfile profile = GameServer.offlineProfile(name);
        if (op) server.getPlayerList().op(profile);
        else server.getPlayerList().deop(profile);
    }

    /** Runs n game ticks: the server's, then the client's, then whatever is on the wire. */
    public void tick(int n) {
        for (int i = 0; i < n && server != null; i++) {
            server.tick();
            if (client != null) client.tick();
            pump();
        }
    }

    /** Delivers what is waiting on the link, both ways, until nothing moves. */
    public void pump() {
        if (server == null || link == null) return;
        // The changed blocks go out as the server's chunk holders send them each tick.
        for (ServerLevel level : server.getAllLevels()) level.getChunkSource().broadcastChanges();
        for (int round = 0; round < MAX_PUMP_ROUNDS; round++) {
            if (!link.deliver(server)) return;
        }
        throw new IllegalStateException("Packets kept flowing after " + MAX_PUMP_ROUNDS + " rounds");
    }
}
