// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about where the payload came from.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread (now, if already there and free). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The player: the sender on the server, the local player on the client. */
    Player player();
}
