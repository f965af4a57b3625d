/*
 * Keeps a wall-clock defeat cooldown for spawners that refuse controller links. startCooldown
 * stamps an end time, isCooldownActive and getRemainingCooldownMs compare it with the system
 * clock, and onPeriodicTick hands expiry back to the block entity. The end time and the clamped
 * duration round-trip through NBT, and the display gets the remaining milliseconds.
 */
package net.galvalor.brecher_trainers.block.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.network.GymCooldownPacket;
import net.galvalor.brecher_trainers.util.SpawnerInfoDisplay;

/**
 * Spawner behavior for standalone trainer spawners.
 *
 * <p>Key characteristics:
 * <ul>
 *   <li>Has defeat cooldown (configurable, default 5 minutes)</li>
 *   <li>Cannot be linked to gym controllers</li>
 * </ul>
 */
public final class StandaloneSpawnerBehavior implements SpawnerBehavior {

    /**
     * Cooldown end time in milliseconds since epoch.
     * 0 = no cooldown active.
     */
    private long cooldownEndTimeMs = 0;

    /**
     * Cooldown duration in minutes (1-60).
     */
    private int cooldownMinutes = 5;

    @Override
    public void onPeriodicTick(GymTrainerSpawnerBlockEntity be, ServerLevel level) {
        // Check if standalone cooldown just expired
        if (cooldownEndTimeMs > 0 && System.currentTimeMillis() >= cooldownEndTimeMs) {
            // Expiry is only acted on here; between the end time and the next tick,
            // isCooldownActive already returns false before these calls run.
            be.clearStandaloneCooldown();
            be.setTrainerDefeated(false);
            Constants.LOG.info("Standalone spawner at {} cooldown expired, ready for new challenge", be.getBlockPos());
        }
    }

    @Override
    public boolean updateDisplay(ServerLevel level, UUID displayUUID, GymBattleConfig config, boolean trainerDefeated) {
        // Shows the remaining cooldown regardless of the defeat flag
        return SpawnerInfoDisplay.updateStandaloneDisplay(
                level, displayUUID, config, getRemainingCooldownMs());
    }

    @Override
    public void onLoadServer(GymTrainerSpawnerBlockEntity be, ServerLevel level) {
        // Standalone spawners don't need special load handling
    }

    @Override
    public void writeNbt(CompoundTag tag) {
        // Zero means no cooldown, so the key is left out; readNbt's getLong returns 0 for a
        // missing key, giving the same state back.
        if (cooldownEndTimeMs > 0) {
            tag.putLong("StandaloneCooldownEnd", cooldownEndTimeMs);
        }
        tag.putInt("StandaloneCooldownMin", cooldownMinutes);
    }

    @Override
    public void readNbt(CompoundTag tag) {
        cooldownEndTimeMs = tag.getLong("StandaloneCooldownEnd");
        if (tag.contains("StandaloneCooldownMin")) {
            // Goes through the setter so an out-of-range saved duration is clamped; without the
            // key the current value stays.
            setCooldownMinutes(tag.getInt("StandaloneCooldownMin"));
        }
    }

    @Override
    public boolean supportsCooldown() {
        return true;
    }

    @Override
    public boolean canLinkToController() {
        return false;
    }

    @Override
    public void startCooldown() {
        // With 5 minutes this is 5 * 60 * 1000 = 300000 ms past now; the long literals keep the
        // product in long arithmetic.
        cooldownEndTimeMs = System.currentTimeMillis() + (cooldownMinutes * 60L * 1000L);
    }

    @Override
    public boolean isCooldownActive() {
        return cooldownEndTimeMs > 0 && System.currentTimeMillis() < cooldownEndTimeMs;
    }

    @Override
    public long getRemainingCooldownMs() {
        if (cooldownEndTimeMs <= 0) {
            return 0;
        }
        return Math.max(0, cooldownEndTimeMs - System.currentTimeMillis());
    }

    @Override
    public void setCooldownMinutes(int minutes) {
        // A value above MAX becomes MAX; a running cooldown keeps the end time fixed when it
        // started.
        this.cooldownMinutes = Math.max(GymCooldownPacket.MIN_COOLDOWN_MINUTES,
                Math.min(GymCooldownPacket.MAX_COOLDOWN_MINUTES, minutes));
    }

    @Override
    public int getCooldownMinutes() {
        return cooldownMinutes;
    }

    @Override
    public void clearCooldown() {
        this.cooldownEndTimeMs = 0;
    }
}
