// Stand-in for Minecraft's GoalSelector: a mob's goals by priority, run on its server tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Set<WrappedGoal> running = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
        availableGoals.sort(Comparator.comparingInt(WrappedGoal::priority));
    }

    public void removeGoal(Goal goal) {
        running.stream().filter(w -> w.goal() == goal).toList().forEach(this::stop);
        availableGoals.removeIf(w -> w.goal() == goal);
    }

    public List<WrappedGoal> getAvailableGoals() { return Collections.unmodifiableList(availableGoals); }

    /**
     * One tick: a running goal that can no longer continue stops; then, by priority, a goal that can be used starts unless a
     * running goal of the same or a higher priority (a lower number) holds one of its flags (running ones of a lower priority
     * that hold them stop for it); then every running goal ticks.
     */
    public void tick() {
        running.stream().filter(w -> !w.goal().canContinueToUse()).toList().forEach(this::stop);
        for (WrappedGoal goal : availableGoals) {
            if (running.contains(goal)) continue;
            List<WrappedGoal> holders = running.stream().filter(r -> !Collections.disjoint(r.goal().getFlags(), goal.goal().getFlags())).toList();
            if (holders.stream().anyMatch(h -> h.priority() <= goal.priority()) || !goal.goal().canUse()) continue;
            holders.forEach(this::stop);
            running.add(goal);
            goal.goal().start();
        }
        List.copyOf(running).forEach(w -> w.goal().tick());
    }

    private void stop(WrappedGoal goal) {
        running.remove(goal);
        goal.goal().stop();
    }

    public record WrappedGoal(int priority, Goal goal) {
    }
}
