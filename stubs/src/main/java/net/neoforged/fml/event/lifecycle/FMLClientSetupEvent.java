// Stand-in for FML's FMLClientSetupEvent: the client setup step on the mod bus; work handed to enqueueWork runs afterwards on the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> results = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        synchronized (work) {
            work.add(task);
            results.add(result);
        }
        return result;
    }

    /** Loader side: runs the queued work in order, once the event has been dispatched. */
    public void runEnqueuedWork() {
        List<Runnable> tasks;
        List<CompletableFuture<Void>> futures;
        synchronized (work) {
            tasks = new ArrayList<>(work);
            futures = new ArrayList<>(results);
            work.clear();
            results.clear();
        }
        for (int i = 0; i < tasks.size(); i++) {
            try {
                tasks.get(i).run();
                futures.get(i).complete(null);
            } catch (RuntimeException e) {
                futures.get(i).completeExceptionally(e);
                throw e;
            }
        }
    }
}
