package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.List;

import net.galvalor.brecher_core.ui.screen.UiMenuLayout;
import net.galvalor.brecher_core.ui.screen.UiSlotDefinition;
import net.galvalor.brecher_core.ui.screen.UiSlotPosition;
import net.galvalor.brecher_core.ui.screen.UiSlotRole;

/**
 * Slot layouts for the trainer menus.
 *
 * <p>All geometry is fixed at class scope.</p>
 */
public final class TrainerMenuLayouts {

    private TrainerMenuLayouts() {}

    /** Gym controller menu: session-only layout. */
    public static final UiMenuLayout GYM_CONTROLLER = UiMenuLayout.sessionOnly();

    /** Gym config menu: session-only layout. */
    public static final UiMenuLayout GYM_CONFIG = UiMenuLayout.sessionOnly();

    /** Reward machine owner view: three 3×3 stock grids, hidden dispense slots, player inventory and hotbar. */
    public static final UiMenuLayout REWARD_OWNER = rewardOwner();

    /** Reward machine player view: three output dispense slots; every other group is hidden. */
    public static final UiMenuLayout REWARD_PLAYER = rewardPlayer();

    /** League shop: player inventory and hotbar. */
    public static final UiMenuLayout LEAGUE_SHOP = UiMenuLayout.builder(178, 94)
            .playerInventory(8, 8)
            .hotbar(8, 66)
            .build();

    private static UiMenuLayout rewardOwner() {
        // Three 3×3 stock grids side by side; the dispense slots are hidden in the owner view.
        List<UiSlotDefinition> stock = new ArrayList<>(27);
        // Columns are 62 px apart: three 18 px slots take 54 px, plus an 8 px gap, which gives x =
        // 8, 70, 132. The 27 stock entries run grid by grid, row-major inside each grid.
        for (int x : new int[]{8, 70, 132}) {
            stock.addAll(grid(x, 8, 3, 3, UiSlotRole.NORMAL));
        }
        List<UiSlotDefinition> dispense = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            // The three dispense entries stay in the owner layout even though hidden, so the group
            // keeps the same size as in the player view.
            dispense.add(UiSlotDefinition.hidden(-1000, 8));
        }
        return UiMenuLayout.builder(194, 154)
                .group("stock", stock)
                .group("dispense", dispense)
                .group("player_inventory", grid(16, 70, 9, 3, UiSlotRole.NORMAL))
                .group("hotbar", grid(16, 128, 9, 1, UiSlotRole.NORMAL))
                .build();
    }

    private static UiMenuLayout rewardPlayer() {
        // The player view shows only the three dispense slots in one row.
        List<UiSlotDefinition> dispense = new ArrayList<>(3);
        for (int x : new int[]{8, 34, 60}) {
            dispense.add(new UiSlotDefinition(new UiSlotPosition(x, 8), UiSlotRole.OUTPUT));
        }
        // Both reward layouts list the same groups in the same order with the same sizes (27, 3,
        // 27, 9), so each slot index means the same slot in either view; only visibility and role
        // differ.
        return UiMenuLayout.builder(86, 34)
                .group("stock", hidden(27))
                .group("dispense", dispense)
                .group("player_inventory", hidden(27))
                .group("hotbar", hidden(9))
                .build();
    }

    private static List<UiSlotDefinition> hidden(int count) {
        List<UiSlotDefinition> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(UiSlotDefinition.hidden(-1000, 8));
        }
        return List.copyOf(result);
    }

    /**
     * Row-major with an 18 px pitch: in grid(16, 70, ...) the slot at column 2, row 1 sits at (52,
     * 88). The returned list cannot be modified.
     */
    private static List<UiSlotDefinition> grid(int startX, int startY, int columns, int rows, UiSlotRole role) {
        List<UiSlotDefinition> result = new ArrayList<>(columns * rows);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                result.add(new UiSlotDefinition(
                        new UiSlotPosition(startX + column * 18, startY + row * 18), role));
            }
        }
        return List.copyOf(result);
    }
}
