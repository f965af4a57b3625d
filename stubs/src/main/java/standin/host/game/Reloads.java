// Host part: runs reload listeners one after another on the calling thread, as the game's reload does with its executors.
package standin.host.game;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public final class Reloads {
    private Reloads() {}

    public static void run(List<? extends PreparableReloadListener> listeners, ResourceManager resources) {
        Executor direct = Runnable::run;
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) { return CompletableFuture.completedFuture(value); }
        };
        for (PreparableReloadListener listener : listeners) {
            listener.reload(barrier, resources, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, direct, direct).join();
        }
    }
}
