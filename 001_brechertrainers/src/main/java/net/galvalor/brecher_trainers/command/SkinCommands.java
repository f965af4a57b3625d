package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.config.SkinConfig;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.api.SkinResolutionCache;

public final class SkinCommands {
    private SkinCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("brecher_trainers")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("skins")
                .then(class_2170.method_9247("reload")
                    .executes(SkinCommands::reload))
                .then(class_2170.method_9247("status")
                    .executes(SkinCommands::status))
                .then(class_2170.method_9247("refresh")
                    .then(class_2170.method_9244("entity", class_2186.method_9309())
                        .executes(SkinCommands::refresh)))));
    }

    /**
     * On failure the cache keeps its current config and 0 is returned. On success the cache is
     * reconfigured before ops are notified.
     */
    private static int reload(CommandContext<class_2168> context) {
        SkinConfig.ReloadResult result = SkinConfig.reload();
        if (!result.success()) {
            context.getSource().method_9213(class_2561.method_43470(
                "Skin policy reload failed: " + result.errorMessage()));
            return 0;
        }
        SkinResolutionCache.reconfigure(result.config());
        context.getSource().method_9226(() -> class_2561.method_43470(
            "Reloaded trainer skin policy; pending work will resume from persisted assignments."), true);
        return 1;
    }

    private static int status(CommandContext<class_2168> context) {
        // Counts and limits come from the same stats() result, so the limits shown belong to the
        // config those counts were taken under. The output goes to the caller only, not broadcast.
        SkinResolutionCache.Stats stats = SkinResolutionCache.stats();
        SkinConfig config = stats.config();
        context.getSource().method_9226(() -> class_2561.method_43470(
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

    private static int refresh(CommandContext<class_2168> context) {
        try {
            class_1297 entity = class_2186.method_9313(context, "entity");
            TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
            // The entity must both map to a trainer ref and sit in a class_3218 level. Either
            // failure gives the same message.
            if (trainer == null || !(entity.method_37908() instanceof class_3218 level)) {
                context.getSource().method_9213(class_2561.method_43470("Target is not a trainer entity."));
                return 0;
            }

            // initiator is null when the source entity is not a class_3222, and refreshTrainer
            // receives that null.
            class_3222 initiator = context.getSource().method_9228() instanceof class_3222 player ? player : null;
            if (!SkinAssignmentCoordinator.refreshTrainer(level, trainer, initiator)) {
                context.getSource().method_9213(class_2561.method_43470(
                    "Target has no refreshable skin assignment."));
                return 0;
            }
            context.getSource().method_9226(() -> class_2561.method_43470("Trainer skin refresh queued."), true);
            return 1;
        } catch (Exception exception) {
            return CommandFeedback.unexpected(context.getSource(), "refresh a trainer skin", exception);
        }
    }
}
