/*
 * Registers two player-only commands that record an accept or decline decision on the caller's
 * pending gym teleport in PendingTeleportManager. Both handlers take the same path: confirm the
 * source is a ServerPlayer, call recordDecision with the player's UUID, then either log the gym
 * and message the player or tell them nothing is pending. Each returns 1 only when a pending
 * teleport was found, so repeating a command after a decision has been recorded depends on what
 * the manager keeps.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.teleport.PendingTeleportManager;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Internal commands for accepting or declining a pending gym teleport.
 * Only players can run them.
 */
public class GymInternalCommands {
    
    /**
     * The requires checks hide both literals from non-player sources such as the console or
     * command blocks.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /gym:accept - Record acceptance of the pending gym teleport
        dispatcher.register(
            Commands.literal("gym:accept")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(GymInternalCommands::handleAccept)
        );
        
        // /gym:decline - Record refusal of the pending gym teleport
        dispatcher.register(
            Commands.literal("gym:decline")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(GymInternalCommands::handleDecline)
        );
        
        Constants.LOG.debug("[GymInternalCommands] Registered internal commands");
    }
    
    private static int handleAccept(CommandContext<CommandSourceStack> context) {
        // Repeats the player check as a pattern match to get a typed player; a non-player source
        // returns 0 quietly.
        if (!(context.getSource().getEntity() instanceof ServerPlayer player)) {
            return 0;
        }

        PendingTeleportManager manager = PendingTeleportManager.get();
        // A null result is treated as no pending teleport for this player; otherwise the returned
        // entry supplies the gym UUID for the log line.
        PendingTeleportManager.PendingTeleport pending = manager.recordDecision(
            player.getUUID(),
            PendingTeleportManager.TeleportDecision.ACCEPTED
        );
        
        if (pending != null) {
            Constants.LOG.info("[GymInternalCommands] Player {} accepted teleport for gym {}", player.getName().getString(), pending.gymUUID());
            
            // Send success message
            MessageHelper.sendSuccess(player, "message.brecher_trainers.teleport_accepted");
            return 1;
        } else {
            // Sent as a plain system message rather than through MessageHelper, and 0 marks the
            // command as failed.
            player.sendSystemMessage(Component.translatable("message.brecher_trainers.no_pending_teleport"));
            return 0;
        }
    }
    
    private static int handleDecline(CommandContext<CommandSourceStack> context) {
        if (!(context.getSource().getEntity() instanceof ServerPlayer player)) {
            return 0;
        }
        
        PendingTeleportManager manager = PendingTeleportManager.get();
        // Same flow as handleAccept, differing only in the DECLINED decision and the
        // warning-styled reply.
        PendingTeleportManager.PendingTeleport pending = manager.recordDecision(
            player.getUUID(),
            PendingTeleportManager.TeleportDecision.DECLINED
        );
        
        if (pending != null) {
            Constants.LOG.info("[GymInternalCommands] Player {} declined teleport for gym {}", player.getName().getString(), pending.gymUUID());
            
            // Send decline message
            MessageHelper.sendWarning(player, "message.brecher_trainers.teleport_declined");
            return 1;
        } else {
            player.sendSystemMessage(Component.translatable("message.brecher_trainers.no_pending_teleport"));
            return 0;
        }
    }
}
