package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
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

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("trainer")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("migration")
                .then(class_2170.method_9247("report")
                    .executes(context -> report(context.getSource()))))
            .then(class_2170.method_9247("spawn")
                .then(class_2170.method_9244("template", StringArgumentType.word())
                    .suggests((context, builder) -> class_2172.method_9264(
                        TrainerTemplateRegistry.all().keySet().stream().map(class_2960::toString), builder))
                    .executes(context -> spawn(context.getSource(), StringArgumentType.getString(context, "template"))))));
    }

    /**
     * Checks run in order: authority, id parse, template lookup, then entity creation. Nothing is
     * created unless all the earlier checks pass.
     */
    private static int spawn(class_2168 source, String rawId) {
        if (!DeploymentPolicy.isWorldAuthority()) {
            source.method_9213(class_2561.method_43470(
                "Trainer templates can only be spawned on the world-authority backend."));
            return 0;
        }

        // method_12829 yields null for a malformed id. A malformed id and an unknown template both
        // produce the same error.
        class_2960 id = class_2960.method_12829(rawId);
        if (id == null || TrainerTemplateRegistry.get(id).isEmpty()) {
            source.method_9213(class_2561.method_43470("Unknown trainer template: " + rawId));
            return 0;
        }

        BrecherTrainerEntity trainer = ModRegistries.BRECHER_TRAINER_ENTITY.get()
            .method_5883(source.method_9225());
        if (trainer == null) {
            source.method_9213(class_2561.method_43470("Could not create the trainer entity."));
            return 0;
        }

        class_243 position = source.method_9222();
        // Position and trainer id are set before the entity is added to the world, so it enters
        // with both.
        trainer.method_5814(position.field_1352, position.field_1351, position.field_1350);
        trainer.setTrainerId(id.toString());
        // When the world refuses the entity, method_31472 is called on it before returning 0.
        if (!source.method_9225().method_8649(trainer)) {
            trainer.method_31472();
            source.method_9213(class_2561.method_43470("The world rejected the trainer entity."));
            return 0;
        }

        source.method_9226(() -> class_2561.method_43470(
            "Spawned trainer template " + id + " as entity " + trainer.method_5667()), true);
        return 1;
    }

    /**
     * Returns 1 only when there are no malformed rosters, no unresolved templates and no loaded
     * legacy-backed entities. Otherwise it returns 0, and each non-empty problem list is also sent
     * as an error.
     */
    private static int report(class_2168 source) {
        TrainerMigrationTracker.Report report = TrainerMigrationTracker.snapshot();
        int legacyBackedEntities = countLegacyBackedEntities(source);
        source.method_9226(() -> class_2561.method_43470(
            "Trainer migration: templates=" + TrainerTemplateRegistry.all().size()
                + ", migrated spawners=" + report.migratedSpawners()
                + ", malformed rosters=" + report.malformedLegacyRosters().size()
                + ", unresolved templates=" + report.unresolvedTemplates().size()
                + ", loaded legacy-backed entities=" + legacyBackedEntities), false);
        if (!report.malformedLegacyRosters().isEmpty()) {
            source.method_9213(class_2561.method_43470(
                "Malformed legacy rosters: " + summarize(report.malformedLegacyRosters())));
        }
        if (!report.unresolvedTemplates().isEmpty()) {
            List<String> failures = report.unresolvedTemplates().entrySet().stream()
                .map(entry -> entry.getKey() + " (" + entry.getValue() + ")")
                .toList();
            source.method_9213(class_2561.method_43470("Unresolved templates: " + summarize(failures)));
        }
        return report.malformedLegacyRosters().isEmpty()
            && report.unresolvedTemplates().isEmpty()
            && legacyBackedEntities == 0 ? 1 : 0;
    }

    /**
     * Shows at most 10 entries. For example, 13 values gives the first 10 plus "(and 3 more; see
     * server log)". An empty list gives an empty string.
     */
    private static String summarize(List<String> values) {
        int shown = Math.min(values.size(), 10);
        String summary = String.join(", ", values.subList(0, shown));
        return values.size() == shown ? summary
            : summary + " (and " + (values.size() - shown) + " more; see server log)";
    }

    /**
     * Only entities in currently loaded levels are counted. An entity counts when it is a
     * managed-format trainer with stored team JSON whose schema version is missing or below 2.
     */
    private static int countLegacyBackedEntities(class_2168 source) {
        int remaining = 0;
        for (class_3218 level : source.method_9211().method_3738()) {
            for (class_1297 entity : level.method_27909()) {
                TrainerEntityRef trainer = Services.trainerEntities().fromEntity(entity);
                if (trainer == null || !CommonCobblemonEvents.isManagedTrainerFormat(trainer.getTrainerId())) {
                    continue;
                }
                class_2487 data = Services.platform().getEntityPersistentData(trainer);
                if (data.method_10545("brecher_trainers_team_json")
                    && (!data.method_10545("brecher_trainers_schema_version")
                    || data.method_10550("brecher_trainers_schema_version") < 2)) {
                    remaining++;
                }
            }
        }
        return remaining;
    }
}
