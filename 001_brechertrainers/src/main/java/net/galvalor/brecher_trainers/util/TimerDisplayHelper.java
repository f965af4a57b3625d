package net.galvalor.brecher_trainers.util;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.galvalor.brecher_trainers.platform.Services;

public class TimerDisplayHelper {

    /** Offset above block position for display placement */
    private static final double Y_OFFSET = 2.0;

    /**
     * Spawns a timer display at the specified position.
     *
     * @param level    The server level
     * @param pos      Block position to place display above
     * @param remainingMs Remaining time in milliseconds
     * @return UUID of the spawned display entity
     */
    public static UUID spawnTimerDisplay(ServerLevel level, BlockPos pos, long remainingMs) {
        // Adding 0.5 on X and Z centres the display over the middle of the block rather than its
        // corner.
        double displayX = pos.getX() + 0.5;
        double displayY = pos.getY() + Y_OFFSET;
        double displayZ = pos.getZ() + 0.5;

        // Integer division truncates, so 125400 ms shows as 2:05, and the last 999 ms before zero
        // already shows 0:00.
        long seconds = remainingMs / 1000L;
        Component text = formatCountdownText(seconds);

        Entity display = Services.platform().createTextDisplay(level, displayX, displayY, displayZ, text);

        if (display != null) {
            // The entity must be added to the level before its UUID is returned so that later
            // lookups through getEntity can find it.
            level.addFreshEntity(display);
            return display.getUUID();
        }

        // Create a placeholder UUID if display creation failed
        return UUID.randomUUID();
    }

    /**
     * Updates an existing timer display with new countdown text.
     *
     * @param level      The server level
     * @param displayUUID UUID of the display to update
     * @param remainingMs Remaining time in milliseconds
     * @return true if updated successfully
     */
    public static boolean updateTimerDisplay(ServerLevel level, UUID displayUUID, long remainingMs) {
        if (displayUUID == null) return false;

        // Returns false when no entity with this UUID is found in the level, for example one
        // already discarded.
        Entity entity = level.getEntity(displayUUID);
        if (entity == null) return false;

        long seconds = remainingMs / 1000L;
        Component text = formatCountdownText(seconds);

        Services.platform().updateTextDisplay(entity, text);
        return true;
    }

    /**
     * Removes a timer display entity.
     *
     * @param level      The server level
     * @param displayUUID UUID of the display to remove
     * @return true if removed
     */
    public static boolean removeTimerDisplay(ServerLevel level, UUID displayUUID) {
        if (displayUUID == null) return false;

        Entity entity = level.getEntity(displayUUID);
        if (entity != null) {
            entity.discard();
            return true;
        }
        return false;
    }

    /**
     * Formats the countdown time for display.
     * Shows format like "5:00" or "1:23"
     *
     * @param totalSeconds Total seconds remaining
     * @return Formatted Component for the display
     */
    private static Component formatCountdownText(long totalSeconds) {
        // Minutes are not capped at 59, so 3700 seconds formats as "61:40".
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        String timeString = String.format("%d:%02d", minutes, seconds);

        return Component.literal(timeString).withStyle(ChatFormatting.GOLD);
    }
}
