package net.galvalor.brecher_trainers.event;

import com.gitlab.srcmc.rctmod.world.entities.TrainerMob;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.battle.DirectBattleStarter;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;

/**
 * Event handler that intercepts right-clicks on gym trainers and checks eligibility
 * before a battle is started.
 *
 * <p>If validation fails:
 * <ul>
 *   <li>Battle is cancelled</li>
 *   <li>Rules screen is opened with failure reasons</li>
 * </ul>
 *
 * <p>If validation passes, the default interaction is cancelled and the gym battle is started directly.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class GymBattleEligibilityEventHandler {

    /**
     * HIGH priority lets the eligibility check cancel the click before listeners at normal
     * priority handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only handle main hand
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // The event fires once per hand; the off hand event falls through untouched, so one
            // click is not handled twice.
            return;
        }

        // Check if this is a TrainerMob
        Entity target = event.getTarget();
        if (!(target instanceof TrainerMob)) {
            return;
        }
        TrainerMob trainerMob = (TrainerMob) target;

        // Check if this is a gym trainer
        String trainerId = trainerMob.getTrainerId();
        // Trainers whose id is not in gym format keep their default interaction.
        if (trainerId == null || !GymBattleEventHandler.isGymTrainerFormat(trainerId)) {
            return;
        }

        BrecherTrainersMod.LOGGER.debug("[ELIGIBILITY] Checking trainer: {}", trainerId);

        // Get the spawner block entity
        BlockPos spawnerPos = GymBattleEventHandler.parseSpawnerPosition(trainerId);
        // The spawner position is read from the trainer id; if it cannot be parsed, the event is
        // left uncancelled and default handling goes ahead.
        if (spawnerPos == null) {
            BrecherTrainersMod.LOGGER.warn("[ELIGIBILITY] Failed to parse spawner position from: {}",
                    trainerId);
            return;
        }

        Level level = event.getLevel();
        BlockEntity blockEntity = level.getBlockEntity(spawnerPos);
        // A missing or different block entity also leaves the event uncancelled on both sides;
        // only the server sends the action bar message.
        if (!(blockEntity instanceof GymTrainerSpawnerBlockEntity spawner)) {
            // Inform player spawner is disabled/unreachable
            if (!level.isClientSide && event.getEntity() instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable(
                    "actionbar.brecher_trainers.spawner_connection_lost"
                ), true);
            }
            BrecherTrainersMod.LOGGER.warn("[ELIGIBILITY] Spawner missing at {} for trainer {}",
                spawnerPos, trainerId);
            return;
        }

        Player player = event.getEntity();
        // The client cancels with SUCCESS before any validation, so its default interaction is
        // suppressed whatever the server decides.
        if (level.isClientSide) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // Any other server-side player type is not cancelled and gets default handling.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Validate eligibility
        GymBattleConfig config = spawner.getBattleConfig();
        GymEligibilityValidator.ValidationResult result =
                GymEligibilityValidator.validate(serverPlayer, config);

        if (result.passed()) {
            BrecherTrainersMod.LOGGER.debug(
                "[ELIGIBILITY] Player {} passed validation for trainer {}",
                player.getName().getString(),
                trainerId
            );

            // Cancel the default interaction - the battle is started here instead
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);

            // Start battle on the server thread
            final TrainerMob finalTrainerMob = trainerMob;
            final String finalTrainerId = trainerId;
            final GymTrainerSpawnerBlockEntity finalSpawner = spawner;
            // Runs as a queued task after this handler returns, when the event is already
            // cancelled; a failed start therefore ends with only the action bar message.
            level.getServer().execute(() -> {
                boolean started = DirectBattleStarter.startGymBattle(
                    serverPlayer,
                    finalTrainerMob,
                    finalTrainerId,
                    finalSpawner
                );
                if (!started) {
                    // Show error message to player (action bar for immediate feedback)
                    serverPlayer.displayClientMessage(
                        Component.translatable("message.brecher_trainers.battle_start_failed"),
                        true
                    );
                }
            });
            return;
        }

        BrecherTrainersMod.LOGGER.info(
            "[ELIGIBILITY] Player {} failed validation for trainer {}",
            player.getName().getString(),
            trainerId
        );

        // CANCEL the battle
        event.setCanceled(true);
        // FAIL instead of SUCCESS marks the interaction as refused, not handled.
        event.setCancellationResult(InteractionResult.FAIL);

        // Show action bar feedback for eligibility failure
        serverPlayer.displayClientMessage(
            Component.translatable("actionbar.brecher_trainers.eligibility_failed"),
            true
        );

        // Open rules screen with failure reasons
        String trainerName = spawner.hasCustomTrainerName()
            ? spawner.getCustomTrainerName()
            : "";

        // Failure reasons are turned into plain strings here on the server before sending. The
        // trainer name is empty when the spawner has no custom name.
        PacketDistributor.sendToPlayer(
            serverPlayer,
            OpenGymRulesScreenPacket.create(
                spawnerPos,
                config,
                false,
                false,
                result.failureReasons().stream().map(Component::getString).toList(),
                trainerName
            )
        );
    }
}
