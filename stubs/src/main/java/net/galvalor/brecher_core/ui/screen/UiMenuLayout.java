// Stand-in for brecher_core's UiMenuLayout: a menu window's size and its slot groups in menu order; checks a menu's slots against them.
package net.galvalor.brecher_core.ui.screen;

import net.minecraft.world.inventory.Slot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class UiMenuLayout {
    public static final String PLAYER_INVENTORY = "player_inventory";
    public static final String HOTBAR = "hotbar";

    private final int width;
    private final int height;
    private final Map<String, UiSlotGroup> groups;

    private UiMenuLayout(int width, int height, Map<String, UiSlotGroup> groups) {
        this.width = width;
        this.height = height;
        this.groups = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(groups));
    }

    /** A layout for a menu that only carries a session and has no slots. */
    public static UiMenuLayout sessionOnly() { return new UiMenuLayout(0, 0, Map.of()); }

    public static Builder builder(int width, int height) { return new Builder(width, height); }

    /** The size of the area the menu's slots are drawn in. */
    public int canvasWidth() { return width; }

    public int canvasHeight() { return height; }

    public List<UiSlotGroup> groups() { return List.copyOf(groups.values()); }

    public Optional<UiSlotGroup> group(String name) { return Optional.ofNullable(groups.get(name)); }

    public Optional<UiSlotGroup> playerInventory() { return group(PLAYER_INVENTORY); }

    public Optional<UiSlotGroup> hotbar() { return group(HOTBAR); }

    /** Throws unless the menu's slots are exactly the layout's slots, group by group, at the layout's positions. */
    public void validateSlots(List<Slot> slots) {
        List<UiSlotDefinition> expected = new ArrayList<>();
        groups.values().forEach(g -> expected.addAll(g.slots()));
        if (slots.size() != expected.size()) {
            throw new IllegalStateException("Menu has " + slots.size() + " slots but its layout defines " + expected.size());
        }
        for (int i = 0; i < slots.size(); i++) {
            UiSlotPosition position = expected.get(i).position();
            Slot slot = slots.get(i);
            if (slot.x != position.x() || slot.y != position.y()) {
                throw new IllegalStateException("Slot " + i + " is at " + slot.x + "," + slot.y + " but the layout puts it at " + position.x() + "," + position.y());
            }
        }
    }

    public static final class Builder {
        private final int width;
        private final int height;
        private final Map<String, UiSlotGroup> groups = new LinkedHashMap<>();

        private Builder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Builder group(String name, List<UiSlotDefinition> slots) {
            if (groups.containsKey(name)) throw new IllegalArgumentException("Duplicate slot group " + name);
            groups.put(name, new UiSlotGroup(name, slots));
            return this;
        }

        /** The 27 main inventory slots as a 9x3 grid of 18-pixel cells from (x, y). */
        public Builder playerInventory(int x, int y) { return group(PLAYER_INVENTORY, grid(x, y, 9, 3)); }

        /** The 9 hotbar slots as a row of 18-pixel cells from (x, y). */
        public Builder hotbar(int x, int y) { return group(HOTBAR, grid(x, y, 9, 1)); }

        private static List<UiSlotDefinition> grid(int x, int y, int columns, int rows) {
            List<UiSlotDefinition> result = new ArrayList<>();
            for (int row = 0; row < rows; row++)
                for (int column = 0; column < columns; column++)
                    result.add(new UiSlotDefinition(new UiSlotPosition(x + column * 18, y + row * 18), UiSlotRole.NORMAL));
            return result;
        }

        public UiMenuLayout build() { return new UiMenuLayout(width, height, groups); }
    }
}
