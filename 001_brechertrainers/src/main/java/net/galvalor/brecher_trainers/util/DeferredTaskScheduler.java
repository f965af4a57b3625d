package net.galvalor.brecher_trainers.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.galvalor.brecher_trainers.Constants;

/**
 * Schedules tasks for deferred execution during server tick.
 *
 * Use this when you need to wait for certain conditions before proceeding,
 * such as waiting for an entity to be ready or a world to be fully loaded.
 *
 * Tasks are checked at their configured interval and either executed when their
 * condition is met, or removed after exhausting their retry count.
 */
public final class DeferredTaskScheduler {

    private DeferredTaskScheduler() {}

    /**
     * Plain static list with no locking; schedule, tick, clear and hasTask must all run on the
     * thread that calls tick.
     */
    private static final List<DeferredTask> tasks = new ArrayList<>();

    private static class DeferredTask {
        final String id;
        final Supplier<Boolean> condition;
        final Runnable action;
        final int maxAttempts;
        final int checkIntervalTicks;

        int attemptsMade;
        int ticksSinceLastCheck;

        DeferredTask(String id, Supplier<Boolean> condition, Runnable action,
                    int maxAttempts, int checkIntervalTicks) {
            this.id = id;
            this.condition = condition;
            this.action = action;
            this.maxAttempts = maxAttempts;
            this.checkIntervalTicks = checkIntervalTicks;
        }
    }

    /**
     * Schedule a task to execute when a condition is met.
     *
     * @param id Unique identifier for this task (used to replace existing tasks with same ID)
     * @param condition Supplier that returns true when the task should execute
     * @param action Runnable to execute when condition is met
     * @param maxAttempts Maximum number of times to check the condition before giving up
     * @param checkIntervalTicks How many ticks to wait between condition checks
     */
    public static void schedule(String id, Supplier<Boolean> condition, Runnable action,
                               int maxAttempts, int checkIntervalTicks) {
        // An existing id is replaced at the same position, so its attempt and tick counters start
        // again from zero.
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).id.equals(id)) {
                Constants.LOG.debug("[DeferredTaskScheduler] Replacing existing task: {}", id);
                tasks.set(i, new DeferredTask(id, condition, action, maxAttempts, checkIntervalTicks));
                return;
            }
        }

        tasks.add(new DeferredTask(id, condition, action, maxAttempts, checkIntervalTicks));
    }

    /**
     * Process all scheduled tasks.
     */
    public static void tick() {
        // Walks backward so remove(i) does not shift an unvisited task into the current slot.
        // Tasks appended by an action during this pass are not visited until the next tick.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (i >= tasks.size()) {
                continue;
            }
            DeferredTask task = tasks.get(i);
            task.ticksSinceLastCheck++;

            // The counter resets on every check, so with an interval of 20 and maxAttempts of 5 a
            // task is checked on ticks 20, 40, 60, 80 and 100, then dropped. An interval of 0 or 1
            // checks every tick.
            if (task.ticksSinceLastCheck >= task.checkIntervalTicks) {
                task.ticksSinceLastCheck = 0;
                task.attemptsMade++;

                boolean conditionMet = task.condition.get();

                if (conditionMet) {
                    try {
                        task.action.run();
                    } catch (Exception e) {
                        Constants.LOG.error("[DeferredTaskScheduler] Task '{}' threw an exception", task.id, e);
                    }
                    // The task is removed even if its action threw, so an action runs at most
                    // once.
                    tasks.remove(task);
                } else if (task.attemptsMade >= task.maxAttempts) {
                    Constants.LOG.warn(
                            "[DeferredTaskScheduler] Task '{}' exhausted {} attempts without condition being met",
                            task.id, task.maxAttempts);
                    tasks.remove(i);
                }
            }
        }
    }

    /**
     * Clear all pending tasks.
     */
    public static void clear() {
        tasks.clear();
    }

    /**
     * Check if a task with the given ID is already scheduled.
     */
    public static boolean hasTask(String id) {
        for (DeferredTask task : tasks) {
            if (task.id.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
