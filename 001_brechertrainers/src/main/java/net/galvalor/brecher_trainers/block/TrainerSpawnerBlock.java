/*
 * Handles right-clicks on a standalone trainer spawner block by sending each server-side click
 * through a fixed chain of checks on its GymTrainerSpawnerBlockEntity: world authority,
 * shift-click handling, standalone cooldown, an active trainer, a defeated trainer, then a saved
 * party. When no party is saved yet, the owner's plain click stores the owner's current party, and
 * later plain clicks spawn a trainer north of the block. The block state carries POWERED and
 * LINKED flags, both false by default, and the item tooltip lists the click controls.
 */
package net.galvalor.brecher_trainers.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;

/**
 * Standalone trainer spawner block.
 *
 * <p>Used for summoning solo trainers that mirror the player's own team. Spawn-only — does not
 * link to gyms.
 */
public class TrainerSpawnerBlock extends AbstractGymSpawnerBlock {

  /**
   * simpleCodec rebuilds the block from its Properties alone, so no extra block fields take part
   * in serialization.
   */
  public static final MapCodec<TrainerSpawnerBlock> CODEC = simpleCodec(TrainerSpawnerBlock::new);

  @Override
  protected MapCodec<? extends BaseEntityBlock> codec() {
    return CODEC;
  }

  public TrainerSpawnerBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // Both properties can be set here only because createBlockStateDefinition registers them; the
    // default state is unpowered and unlinked.
    registerDefaultState(
        stateDefinition
            .any()
            .setValue(POWERED, false)
            .setValue(LINKED, false));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // Every property set in the constructor's default state must be added here, or setValue there
    // would fail for an unknown property.
    builder.add(POWERED, LINKED);
  }

  /**
   * Returns false — unassigned trainers are spawn-only.
   *
   * @return false (never links to gym)
   */
  public static boolean canLinkToGym() {
    // Unassigned trainers are not linkable to gyms
    return false;
  }

  // ==================== INTERACTION ====================

  @Override
  public InteractionResult useWithoutItem(
      BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // The client only reports SUCCESS; all state changes and messages happen on the server branch
    // below.
    if (level.isClientSide) {
      return InteractionResult.SUCCESS;
    }

    BlockEntity blockEntity = level.getBlockEntity(pos);
    if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
      // These casts depend on the client-side return above, since the server side works with
      // ServerLevel and ServerPlayer.
      ServerLevel serverLevel = (ServerLevel) level;
      ServerPlayer serverPlayer = (ServerPlayer) player;

      boolean isOwner = spawner.isOwner(serverPlayer);

      // Without world authority, only a non-owner's shift-click (cooldown display) gets through
      if (!net.galvalor.brecher_trainers.league.DeploymentPolicy.isWorldAuthority()
          && (!player.isShiftKeyDown() || isOwner)) {
        net.galvalor.brecher_trainers.league.DeploymentPolicy
            .requireWorldAuthority(serverPlayer);
        // Without world authority, a plain click by anyone and a shift-click by the owner both
        // stop here, so neither can configure, save or spawn.
        return InteractionResult.CONSUME;
      }

      // Shift+click to open config menu (owner only)
      if (player.isShiftKeyDown()) {
        if (isOwner) {
          net.galvalor.brecher_trainers.platform.Services.platform()
              .openGymConfigMenu(serverPlayer, pos);
        } else {
          // Show standalone cooldown message to non-owners
          if (spawner.isStandaloneCooldownActive()) {
            long remainingMs = spawner.getRemainingStandaloneCooldownMs();
            // Integer division drops partial seconds: 125,500 ms gives 125 s, shown as "2:05", and
            // 999 ms shows as "0:00".
            long totalSeconds = remainingMs / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            String timeStr = String.format("%d:%02d", minutes, seconds);
            serverPlayer.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(
                    "actionbar.brecher_trainers.standalone_cooldown", timeStr),
                true);
          }
        }
        // Every shift-click ends here, so it never saves a party or spawns a trainer, even when it
        // shows no message.
        return InteractionResult.CONSUME;
      }

      // Check standalone cooldown before allowing spawn
      if (spawner.isStandaloneCooldownActive()) {
        long remainingMs = spawner.getRemainingStandaloneCooldownMs();
        long totalSeconds = remainingMs / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        String timeStr = String.format("%d:%02d", minutes, seconds);
        serverPlayer.displayClientMessage(
            net.minecraft.network.chat.Component.translatable(
                "actionbar.brecher_trainers.standalone_cooldown", timeStr),
            true);
        // The cooldown is checked before the active and defeated checks, so its message wins when
        // several conditions hold at once.
        return InteractionResult.FAIL;
      }

      // Check if trainer already active
      if (spawner.hasActiveTrainer()) {
        serverPlayer.displayClientMessage(
            net.minecraft.network.chat.Component.translatable(
                "actionbar.brecher_trainers.trainer_active"),
            true);
        return InteractionResult.FAIL;
      }

      // Check if trainer already defeated (cooldown)
      if (spawner.isTrainerDefeated()) {
        serverPlayer.displayClientMessage(
            net.minecraft.network.chat.Component.translatable(
                "actionbar.brecher_trainers.trainer_defeated"),
            true);
        return InteractionResult.FAIL;
      }

      // Check if a team has been saved yet
      if (!spawner.hasSavedParty()) {
        // Only the owner can save a team
        if (!isOwner) {
          serverPlayer.displayClientMessage(
              net.minecraft.network.chat.Component.translatable(
                  "error.brecher_trainers.no_saved_team"),
              true);
          // A non-owner clicking before any party is saved is refused, so only the owner can set
          // the team this trainer uses.
          return InteractionResult.FAIL;
        }

        // Save the player's current party
        boolean saved =
            net.galvalor.brecher_trainers.trainer.GymTrainerSpawner.savePartyFromPlayer(
                spawner, serverPlayer);
        if (!saved) {
          return InteractionResult.FAIL;
        }
        // A successful save consumes the click without spawning, so a separate click is needed to
        // spawn the trainer.
        return InteractionResult.CONSUME;
      }

      // Try to spawn standalone trainer (3 blocks north, 1 block up)
      BlockPos spawnPos = pos.north(3).above();
      // For a spawner at (10, 64, 10), the trainer spawns at (10, 65, 7), three blocks toward
      // negative Z, with home at (10, 65, 10).
      BlockPos homePos = pos.above(); // Home position is above spawner
      net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef trainerRef =
          net.galvalor.brecher_trainers.trainer.TrainerSpawner.spawnStandaloneTrainer(
              serverLevel, spawnPos, homePos, spawner, serverPlayer);

      // A null reference means no trainer was spawned; no message is shown here, but the click is
      // still consumed below.
      if (trainerRef != null) {
        serverPlayer.displayClientMessage(
            net.minecraft.network.chat.Component.translatable(
                "actionbar.brecher_trainers.standalone_spawning"),
            true);
      }

      return InteractionResult.CONSUME;
    }

    // Reached on the server when the block entity at pos is missing or is not a
    // GymTrainerSpawnerBlockEntity.
    return InteractionResult.FAIL;
  }

  // ==================== TOOLTIP ====================

  @Override
  public void appendHoverText(
      ItemStack stack,
      Item.TooltipContext context,
      List<Component> tooltip,
      TooltipFlag flag) {
    // Description
    net.galvalor.brecher_trainers.util.TooltipHelper.addDescription(
        tooltip, "Standalone trainer that mirrors your team.");
    net.galvalor.brecher_trainers.util.TooltipHelper.addDescription(
        tooltip, "Auto-resets after configurable cooldown.");

    // The spacer separates the description lines above from the control lines below.
    net.galvalor.brecher_trainers.util.TooltipHelper.addSpacer(tooltip);

    // Controls
    net.galvalor.brecher_trainers.util.TooltipHelper.addControl(
        tooltip, "Right-Click (no team)", "Save Party");
    // Plain right-click does one of two things depending on whether a party is saved, which is why
    // it takes two tooltip lines.
    net.galvalor.brecher_trainers.util.TooltipHelper.addControl(
        tooltip, "Right-Click (team saved)", "Spawn Trainer");
    net.galvalor.brecher_trainers.util.TooltipHelper.addControl(
        tooltip, "Shift + Right-Click", "Configure (Owner)");
  }
}
