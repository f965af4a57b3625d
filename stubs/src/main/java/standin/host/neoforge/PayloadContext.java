// Host part: NeoForge's payload context for one received payload: the receiving side's main-thread executor and its player.
package standin.host.neoforge;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import standin.host.game.GameClient;

record PayloadContext(Executor mainThread, Player player, GameClient client) implements IPayloadContext {
    @Override
    public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, mainThread); }

    @Override
    public Player player() {
        if (player == null) throw new IllegalStateException("No player on this side of the connection");
        return player;
    }
}
