// Stand-in for Minecraft's GoalSelector: a mob's goals by priority.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeGoal(Goal goal) { availableGoals.removeIf(w -> w.goal() == goal); }

    public List<WrappedGoal> getAvailableGoals() { return Collections.unmodifiableList(availableGoals); }

    public record WrappedGoal(int priority, Goal goal) {
    }
}
