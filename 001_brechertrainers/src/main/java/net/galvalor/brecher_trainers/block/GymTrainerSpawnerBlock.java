/*
 * Handles server-side right-clicks on a gym trainer spawner, sending each click down one of a few
 * paths. Shift-click opens the configuration menu for the owner, or sends a read-only rules
 * preview packet to anyone else. A plain click from the owner saves their party the first time and
 * spawns the trainer on later clicks. Other players can spawn only once a party is saved, with no
 * active trainer and none defeated. Without world authority, only a non-owner's shift-click
 * preview gets past the first gate.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.network.OpenGymRulesScreenPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.trainer.GymTrainerSpawner;
import net.galvalor.brecher_trainers.util.SpawnerInfoDisplay;

/**
 * Gym Trainer Spawner block.
 * 
 * <p>Players interact with this block to:
 * <ul>
 *   <li>Shift+click: Open the rules/configuration screen</li>
 *   <li>Regular click: Save party (first time) or spawn trainer</li>
 * </ul>
 */
public class GymTrainerSpawnerBlock extends AbstractGymSpawnerBlock {
    public static final MapCodec<GymTrainerSpawnerBlock> CODEC = simpleCodec(GymTrainerSpawnerBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public GymTrainerSpawnerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(POWERED, false)
                .setValue(LINKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only POWERED and LINKED are registered, so the default state in the constructor may set
        // only these two.
        builder.add(POWERED, LINKED);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client returns SUCCESS right away, and the server makes every decision below.
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof GymTrainerSpawnerBlockEntity spawner)) {
            return InteractionResult.FAIL;
        }

        // These casts depend on the client-side return above, since only server levels and server
        // players reach this point.
        ServerLevel serverLevel = (ServerLevel) level;
        ServerPlayer serverPlayer = (ServerPlayer) player;
        boolean isOwner = spawner.isOwner(serverPlayer);

        // Example: with no world authority, a non-owner's shift-click passes and opens the
        // preview, while an owner's click or any plain click gets the authority notice and stops
        // here.
        if (!DeploymentPolicy.isWorldAuthority() && (!player.isShiftKeyDown() || isOwner)) {
            DeploymentPolicy.requireWorldAuthority(serverPlayer);
            return InteractionResult.CONSUME;
        }

        if (player.isShiftKeyDown()) {
            if (isOwner) {
                // Owner shift+click opens the full configuration GUI
                Services.platform().openGymConfigMenu(serverPlayer, pos);
            } else {
                // Non-owner shift+click opens battle preview (read-only)
                openRulesScreen(serverLevel, serverPlayer, pos, spawner, false);
            }
            return InteractionResult.CONSUME;
        }

        if (isOwner) {
            // The owner's first plain click only stores their party, and the trainer spawns on a
            // later click.
            if (!spawner.hasSavedParty()) {
                GymTrainerSpawner.savePartyFromPlayer(spawner, serverPlayer);
                return InteractionResult.CONSUME;
            }

            if (spawner.hasActiveTrainer()) {
                serverPlayer.displayClientMessage(Component.translatable("actionbar.brecher_trainers.trainer_active"), true);
                return InteractionResult.FAIL;
            }

            if (spawner.isTrainerDefeated()) {
                serverPlayer.displayClientMessage(Component.translatable("actionbar.brecher_trainers.trainer_defeated"), true);
                return InteractionResult.FAIL;
            }

            // The trainer spawns three blocks north and one up, with its home directly above the
            // block; a spawner at (0, 64, 0) spawns at (0, 65, -3) with home (0, 65, 0).
            BlockPos spawnPos = pos.north(3).above();
            BlockPos homePos = pos.above();
            boolean spawned = GymTrainerSpawner.spawnGymTrainer(serverLevel, spawnPos, homePos, spawner, serverPlayer);
            // The battle summary appears only when spawning succeeds, and this method shows
            // nothing when it fails.
            if (spawned) {
                GymBattleConfig config = spawner.getBattleConfig();
                String summary = SpawnerInfoDisplay.buildActionBarSummary(config);
                serverPlayer.displayClientMessage(Component.translatable("actionbar.brecher_trainers.battle_started", summary), true);
            }
            return InteractionResult.CONSUME;
        }

        // Non-owners face the same checks in the same order, but an unconfigured gym reports that
        // it is not configured instead of saving their party.
        if (!spawner.hasSavedParty()) {
            serverPlayer.displayClientMessage(Component.translatable("actionbar.brecher_trainers.gym_not_configured"), true);
            return InteractionResult.FAIL;
        }

        if (spawner.hasActiveTrainer()) {
            serverPlayer.displayClientMessage(Component.translatable("actionbar.brecher_trainers.trainer_active"), true);
            return InteractionResult.FAIL;
        }

        if (spawner.isTrainerDefeated()) {
            serverPlayer.displayClientMessage(Component.translatable("actionbar.brecher_trainers.trainer_defeated"), true);
            return InteractionResult.FAIL;
        }

        GymBattleConfig config = spawner.getBattleConfig();
        BlockPos spawnPos = pos.north(3).above();
        BlockPos homePos = pos.above();

        boolean spawned = GymTrainerSpawner.spawnGymTrainer(serverLevel, spawnPos, homePos, spawner, serverPlayer);
        if (spawned) {
            // Show brief battle start message
            String summary = SpawnerInfoDisplay.buildActionBarSummary(config);
            serverPlayer.displayClientMessage(Component.translatable("actionbar.brecher_trainers.battle_started", summary), true);
        }

        return InteractionResult.CONSUME;
    }

    /**
     * Opens the rules/configuration screen for the player.
     */
    private void openRulesScreen(ServerLevel level, ServerPlayer player, BlockPos pos,
                                  GymTrainerSpawnerBlockEntity spawner, boolean isOwner) {
        // Checks the viewing player against the config and saved party, turns each failure reason
        // into a plain string, and sends everything with a team preview in one packet; the
        // shift-click path above passes isOwner as false.
        GymBattleConfig config = spawner.getBattleConfig();

        // Run validation
        GymEligibilityValidator.ValidationResult validation = 
            GymEligibilityValidator.validateBattle(player, config, spawner.getSavedParty());

        // Convert failure reasons to strings
        List<String> messages = new ArrayList<>();
        for (Component reason : validation.failureReasons()) {
            messages.add(reason.getString());
        }

        // Send packet to open screen
        String trainerName = spawner.hasCustomTrainerName() ? spawner.getCustomTrainerName() : "";
        Services.network().sendToPlayer(player,
            OpenGymRulesScreenPacket.create(
                pos,
                config,
                isOwner,
                validation.passed(),
                messages,
                trainerName,
                spawner.buildTeamPreview(config)
            ));
    }
}
