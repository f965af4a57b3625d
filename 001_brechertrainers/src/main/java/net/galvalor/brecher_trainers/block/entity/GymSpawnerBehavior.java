package net.galvalor.brecher_trainers.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.util.SpawnerInfoDisplay;

/**
 * Behavior facet for base gym trainer spawner block entities that use the normal
 * controller link.
 */
public final class GymSpawnerBehavior implements SpawnerBehavior {

    @Override
    public void onPeriodicTick(GymTrainerSpawnerBlockEntity be, ServerLevel level) {
        // No spawner-specific periodic work.
    }

    @Override
    public boolean updateDisplay(ServerLevel level, UUID displayUUID, GymBattleConfig config, boolean defeated) {
        // The result from SpawnerInfoDisplay is passed through unchanged.
        return SpawnerInfoDisplay.updateDisplay(level, displayUUID, config, defeated);
    }

    @Override
    public void writeNbt(CompoundTag tag) {
        // No spawner-specific persisted NBT.
    }

    @Override
    public void readNbt(CompoundTag tag) {
        // No spawner-specific persisted NBT.
    }

    /**
     * Base spawners may link to a controller but have no cooldown.
     */
    @Override
    public boolean canLinkToController() {
        return true;
    }

    @Override
    public boolean supportsCooldown() {
        return false;
    }

    /**
     * Ask a loaded, linked controller to sync this spawner's status after load.
     * The sync is deferred to a later server tick via {@code server.execute}.
     */
    @Override
    public void onLoadServer(GymTrainerSpawnerBlockEntity be, ServerLevel level) {
        BlockPos controllerPos = be.getLinkedControllerPos();
        // An unlinked spawner requests no sync.
        if (controllerPos == null) return;

        // Snapshot the position so the deferred lambda doesn't keep a
        // reference to a block entity that might be unloaded by the time it runs.
        final BlockPos spawnerPos = be.getBlockPos().immutable();

        // Runs on a later server tick. The controller is looked up then; if it is unloaded or
        // replaced, the sync is skipped and not retried.
        level.getServer().execute(() -> {
            if (!level.isLoaded(controllerPos)) return;
            BlockEntity controllerBe = level.getBlockEntity(controllerPos);
            if (controllerBe instanceof GymControllerBlockEntity controller) {
                controller.syncBlockStatus(spawnerPos);
            }
        });
    }
}
