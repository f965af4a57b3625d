/*
 * Registers the operator-only /trainer command with two branches. Spawn places a trainer built
 * from a registered template at the caller's position, and migration report summarises the
 * migration tracker's snapshot. The report also adds a live count of loaded trainer entities that
 * still hold old-format team data. Spawning is refused unless this backend is the world authority.
 * The report returns 1 only when no migration work remains, so its command result can act as a
 * pass or fail signal.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.trainer.TrainerMigrationTracker;
import net.galvalor.brecher_trainers.trainer.TrainerTemplateRegistry;

public final class TrainerCommands {
    private TrainerCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Template suggestions are read from the registry each time they are requested. The parsed
        // id is turned back into a string for spawn, which parses it again.
        dispatcher.register(Commands.literal("trainer")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("migration")
                .then(Commands.literal("report")
                    .executes(context -> report(context.getSource()))))
            .then(Commands.literal("spawn")
                .then(Commands.argument("template", ResourceLocationArgument.id())
                    .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        TrainerTemplateRegistry.all().keySet().stream().map(ResourceLocation::toString), builder))
                    .executes(context -> spawn(context.getSource(), ResourceLocationArgument.getId(context, "template").toString())))));
    }

    private static int spawn(CommandSourceStack source, String rawId) {
        // The authority check comes first, so a backend without authority never looks up a
        // template or creates an entity.
        if (!DeploymentPolicy.isWorldAuthority()) {
            source.sendFailure(Component.literal(
                "Trainer templates can only be spawned on the world-authority backend."));
            return 0;
        }

        // tryParse yields null for a malformed id. A malformed id and an unknown template both
        // produce the same error.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null || TrainerTemplateRegistry.get(id).isEmpty()) {
            source.sendFailure(Component.literal("Unknown trainer template: " + rawId));
            return 0;
        }

        // The factory can return null, and that case is reported instead of being dereferenced.
        BrecherTrainerEntity trainer = ModRegistries.BRECHER_TRAINER_ENTITY.get()
            .create(source.getLevel());
        if (trainer == null) {
            source.sendFailure(Component.literal("Could not create the trainer entity."));
            return 0;
        }

        // The position and trainer id are set before addFreshEntity, so the entity joins the world
        // already placed and bound to its template.
        Vec3 position = source.getPosition();
        trainer.setPos(position.x, position.y, position.z);
        trainer.setTrainerId(id.toString());
        // When the world refuses the entity, discard is called on it before returning 0.
        if (!source.getLevel().addFreshEntity(trainer)) {
            trainer.discard();
            source.sendFailure(Component.literal("The world rejected the trainer entity."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
            "Spawned trainer template " + id + " as entity " + trainer.getUUID()), true);
        return 1;
    }

    /**
     * The summary line is always sent. The two failure lines follow only when their lists are
     * non-empty.
     */
    private static int report(CommandSourceStack source) {
        TrainerMigrationTracker.Report report = TrainerMigrationTracker.snapshot();
        int legacyBackedEntities = countLegacyBackedEntities(source);
        source.sendSuccess(() -> Component.literal(
            "Trainer migration: templates=" + TrainerTemplateRegistry.all().size()
                + ", migrated spawners=" + report.migratedSpawners()
                + ", malformed rosters=" + report.malformedLegacyRosters().size()
                + ", unresolved templates=" + report.unresolvedTemplates().size()
                + ", loaded legacy-backed entities=" + legacyBackedEntities), false);
        if (!report.malformedLegacyRosters().isEmpty()) {
            source.sendFailure(Component.literal(
                "Malformed legacy rosters: " + summarize(report.malformedLegacyRosters())));
        }
        if (!report.unresolvedTemplates().isEmpty()) {
            // Each unresolved template is shown as key followed by its value in parentheses.
            List<String> failures = report.unresolvedTemplates().entrySet().stream()
                .map(entry -> entry.getKey() + " (" + entry.getValue() + ")")
                .toList();
            source.sendFailure(Component.literal("Unresolved templates: " + summarize(failures)));
        }
        // Example: zero malformed rosters and zero unresolved templates but three legacy-backed
        // entities still returns 0.
        return report.malformedLegacyRosters().isEmpty()
            && report.unresolvedTemplates().isEmpty()
            && legacyBackedEntities == 0 ? 1 : 0;
    }

    /**
     * Joins at most the first ten values. With 13 values the result is the first ten followed by "
     * (and 3 more; see server log)". With ten or fewer, the values are joined and nothing is
     * appended.
     */
    private static String summarize(List<String> values) {
        int shown = Math.min(values.size(), 10);
        String summary = String.join(", ", values.subList(0, shown));
        return values.size() == shown ? summary
            : summary + " (and " + (values.size() - shown) + " more; see server log)";
    }

    /**
     * Only entities loaded at the moment are scanned, across every level, so trainers in unloaded
     * chunks are not counted.
     */
    private static int countLegacyBackedEntities(CommandSourceStack source) {
        int remaining = 0;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
                // Entities that are not trainers, and trainers whose id is not in the managed
                // format, are skipped.
                if (trainer == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainer.getTrainerId())) {
                    continue;
                }
                CompoundTag data = Services.platform().getEntityPersistentData(trainer);
                // A trainer counts as legacy-backed when it stores team JSON and its schema
                // version is either missing or below 2. For example, version 1 is counted and
                // version 2 is not. The contains check runs first, so getInt is reached only when
                // the key exists.
                if (data.contains("brecher_trainers_team_json")
                    && (!data.contains("brecher_trainers_schema_version")
                    || data.getInt("brecher_trainers_schema_version") < 2)) {
                    remaining++;
                }
            }
        }
        return remaining;
    }
}
