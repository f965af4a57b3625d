/*
 * Registers the operator-only (permission level 2) /brecher_trainers skins command tree. Reload
 * re-reads the skin policy and hands it to the resolution cache, status prints the cache counters
 * beside the active limits, and refresh queues a skin refresh for a single trainer entity. Each
 * handler returns 1 when it succeeds and 0 when it fails, and that value becomes the Brigadier
 * command result.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.config.SkinConfig;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.api.SkinResolutionCache;

public final class SkinCommands {
    private SkinCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it guards all three subcommands.
        // Refresh is the only branch that takes an argument, an entity selector.
        dispatcher.register(Commands.literal("brecher_trainers")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("skins")
                .then(Commands.literal("reload")
                    .executes(SkinCommands::reload))
                .then(Commands.literal("status")
                    .executes(SkinCommands::status))
                .then(Commands.literal("refresh")
                    .then(Commands.argument("entity", EntityArgument.entity())
                        .executes(SkinCommands::refresh)))));
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        // The cache is reconfigured only after a successful reload. A failed reload reports the
        // error and leaves the cache on its earlier configuration.
        SkinConfig.ReloadResult result = SkinConfig.reload();
        if (!result.success()) {
            context.getSource().sendFailure(Component.literal(
                "Skin policy reload failed: " + result.errorMessage()));
            return 0;
        }
        SkinResolutionCache.reconfigure(result.config());
        // Passing true broadcasts this message to other operators. Status passes false, so its
        // output reaches only the caller.
        context.getSource().sendSuccess(() -> Component.literal(
            "Reloaded trainer skin policy; pending work will resume from persisted assignments."), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        SkinResolutionCache.Stats stats = SkinResolutionCache.stats();
        // The limits are read from the stats snapshot's config rather than from SkinConfig, so
        // they are the values the cache is actually running with, shown beside its counters.
        SkinConfig config = stats.config();
        context.getSource().sendSuccess(() -> Component.literal(
            "Trainer skins: cache=" + stats.cachedEntries()
                + ", in-flight=" + stats.inFlightRequests()
                + ", queued=" + stats.queuedRequests()
                + ", rejected=" + stats.rejectedRequests()
                + ", submitted=" + stats.submittedRequests()
                + ", completed=" + stats.completedRequests()
                + ", cache-limit=" + config.maxCacheEntries()
                + ", concurrency=" + config.maxConcurrentRequests()
                + ", queue-limit=" + config.maxPendingRequests()
                + ", timeout=" + config.resolutionTimeoutSeconds() + "s"), false);
        return 1;
    }

    /**
     * The catch block also covers EntityArgument.getEntity throwing when the selector matches no
     * entity. CommandFeedback.unexpected decides the result in that case.
     */
    private static int refresh(CommandContext<CommandSourceStack> context) {
        try {
            Entity entity = EntityArgument.getEntity(context, "entity");
            TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
            // The entity must both map to a trainer ref and sit in a ServerLevel level. Either
            // failure gives the same message.
            if (trainer == null || !(entity.level() instanceof ServerLevel level)) {
                context.getSource().sendFailure(Component.literal("Target is not a trainer entity."));
                return 0;
            }

            // initiator is null when the source entity is not a ServerPlayer, and refreshTrainer
            // receives that null.
            ServerPlayer initiator = context.getSource().getEntity() instanceof ServerPlayer player ? player : null;
            // A false result means the coordinator found no skin assignment it could refresh. It
            // produces a separate message from the not-a-trainer case above.
            if (!SkinAssignmentCoordinator.refreshTrainer(level, trainer, initiator)) {
                context.getSource().sendFailure(Component.literal(
                    "Target has no refreshable skin assignment."));
                return 0;
            }
            // The message says queued because the refresh only starts here and finishes later.
            context.getSource().sendSuccess(() -> Component.literal("Trainer skin refresh queued."), true);
            return 1;
        } catch (Exception exception) {
            return CommandFeedback.unexpected(context.getSource(), "refresh a trainer skin", exception);
        }
    }
}
