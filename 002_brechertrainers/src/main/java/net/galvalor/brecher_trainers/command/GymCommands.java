/*
 * Builds the `/gym` command tree with Brigadier and implements each subcommand as a static handler
 * that returns 1 on success and 0 when it refuses or fails. Most handlers first pass
 * DeploymentPolicy.requireWorldAuthority. They then either locate the caller's nearest owned gym
 * controller, or find one registry entry by its exact display name and resolve it to a loaded
 * controller through resolveLoadedGym. Type changes are written to the controller through
 * GymRegistrationService.setType and then mirrored into GymRegistrySavedData with updateGymType,
 * so the two records agree. Admin subcommands also manage badge assignments, the showcase,
 * registry validation and battle-clone cleanup, while debug subcommands only print state.
 */
package net.galvalor.brecher_trainers.command;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymActivityStatus;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.badge.BadgeAwardService;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.EngagementCalculator;
import net.galvalor.brecher_trainers.league.GymMetrics;
import net.galvalor.brecher_trainers.league.GymRegistrationService;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.league.GymStateInvariantChecker;
import net.galvalor.brecher_trainers.league.LPBudgetCalculator;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.PlayerGymSession;
import net.galvalor.brecher_trainers.league.RegistrationValidator;
import net.galvalor.brecher_trainers.league.ShowcaseManager;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Holds no state of its own; every handler fetches the saved-data stores, services and managers it
 * needs on each call, so repeated invocations see current data.
 */
public class GymCommands {

    /**
     * Attaches the whole `/gym` tree to the dispatcher.
     * LeagueCatalogCommands.registerGymAssignment runs before the tree is built and
     * GymInternalCommands.register runs after it, all against the same dispatcher.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        LeagueCatalogCommands.registerGymAssignment(dispatcher);

        // Subcommands that act on the caller's own gym or data carry a requires check that
        // method_9228 is a class_3222, so they are not offered to other sources. The admin and
        // debug branches instead require method_9259(2). greedyString takes the rest of the line,
        // so "/gym register Ember Hall" needs no quotes, and a bare "/gym register" reaches
        // register with a null name. The admin string() arguments must be quoted when they contain
        // spaces, which suggestGymNames accounts for. The badge reissue selector is greedy because
        // it is the last argument.
        dispatcher.register(class_2170.method_9247("gym")

                .then(class_2170.method_9247("register")
                        .requires(src -> src.method_9228() instanceof class_3222)
                        .executes(ctx -> register(ctx, null))
                        .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                .executes(ctx -> register(ctx, StringArgumentType.getString(ctx, "name")))))

                .then(class_2170.method_9247("rename")
                        .requires(src -> src.method_9228() instanceof class_3222)
                        .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                .executes(ctx -> rename(ctx, StringArgumentType.getString(ctx, "name")))))

                .then(class_2170.method_9247("unregister")
                        .requires(src -> src.method_9228() instanceof class_3222)
                        .executes(GymCommands::unregister))

                .then(class_2170.method_9247("info")
                        .requires(src -> src.method_9228() instanceof class_3222)
                        .executes(GymCommands::info))

                .then(class_2170.method_9247("list")
                        .requires(src -> src.method_9228() instanceof class_3222)
                        .executes(GymCommands::list))

                .then(class_2170.method_9247("points")
                        .requires(src -> src.method_9228() instanceof class_3222)
                        .executes(GymCommands::showPoints))

                .then(class_2170.method_9247("showcase")
                        .executes(GymCommands::showShowcase))

                .then(class_2170.method_9247("tp")
                        .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                .executes(GymCommands::teleportToGym)))
                .then(class_2170.method_9247("admin")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("badge")
                                .then(class_2170.method_9247("info")
                                        .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                                .suggests(GymCommands::suggestGymNames)
                                                .executes(GymCommands::badgeInfo)))
                                .then(class_2170.method_9247("set")
                                        .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                                .suggests(GymCommands::suggestGymNames)
                                                .then(class_2170.method_9244("badge_id", StringArgumentType.word())
                                                        .suggests(GymCommands::suggestBadgeIds)
                                                        .executes(GymCommands::badgeSet))))
                                .then(class_2170.method_9247("clear")
                                        .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                                .suggests(GymCommands::suggestGymNames)
                                                .executes(GymCommands::badgeClear)))
                                .then(class_2170.method_9247("bump")
                                        .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                                .suggests(GymCommands::suggestGymNames)
                                                .executes(GymCommands::badgeBump)))
                                .then(class_2170.method_9247("reissue")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .then(class_2170.method_9244("gym_name_or_gym_uuid",
                                                        StringArgumentType.greedyString())
                                                        .executes(GymCommands::badgeReissue)))))
                        .then(class_2170.method_9247("set-type")
                                .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                        .suggests(GymCommands::suggestGymNames)
                                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Offers every GymType constant in lower case, e.g.
                                                    // SANCTIONED is suggested as "sanctioned". The typed
                                                    // value is only checked later by GymType.tryParse
                                                    // inside setType, so these suggestions do not
                                                    // restrict what can be entered.
                                                    for (GymType t : GymType.values()) {
                                                        builder.suggest(t.name().toLowerCase());
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(GymCommands::setType))))

                        .then(class_2170.method_9247("registry")
                                .then(class_2170.method_9247("stats")
                                        .executes(GymCommands::registryStats))

                                .then(class_2170.method_9247("validate")
                                        .executes(GymCommands::validateRegistry)))

                        .then(class_2170.method_9247("purge-clones")
                                .executes(GymCommands::purgeClones))

                        .then(class_2170.method_9247("showcase")
                                .executes(GymCommands::showShowcase)
                                .then(class_2170.method_9247("rotate")
                                        .executes(GymCommands::rotateShowcase))
                                .then(class_2170.method_9247("set")
                                        .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                                .suggests(GymCommands::suggestGymNames)
                                                .executes(GymCommands::setShowcase)))
                                .then(class_2170.method_9247("prune")
                                        .executes(GymCommands::pruneShowcase)))

                        .then(class_2170.method_9247("promote")
                                .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                        .suggests(GymCommands::suggestGymNames)
                                        .executes(GymCommands::promoteGym)))

                        .then(class_2170.method_9247("demote")
                                .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                        .suggests(GymCommands::suggestGymNames)
                                        .executes(GymCommands::demoteGym))))

                .then(class_2170.method_9247("debug")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("session")
                                .requires(src -> src.method_9228() instanceof class_3222)
                                .executes(GymCommands::debugSession))

                        .then(class_2170.method_9247("ranking")
                                .executes(GymCommands::debugRanking))

                        .then(class_2170.method_9247("budget")
                                .then(class_2170.method_9244("gym_name", StringArgumentType.string())
                                        .suggests(GymCommands::suggestGymNames)
                                        .executes(GymCommands::debugBudget)))));

        GymInternalCommands.register(dispatcher);
    }

    /**
     * Suggests every registry gym name for the string() gym_name arguments. A name containing a
     * space is wrapped in double quotes, so Ember Hall is offered as "Ember Hall" with the quotes,
     * because an unquoted string() argument ends at the first space. Any exception while reading
     * the registry is logged at debug level. The builder is then returned with whatever was added
     * before the failure, so tab completion shows fewer or no suggestions instead of failing the
     * command line.
     */
    private static CompletableFuture<Suggestions> suggestGymNames(CommandContext<class_2168> ctx,
            SuggestionsBuilder builder) {
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
            for (String name : registry.getAllGymNames()) {
                if (name.contains(" ")) {
                    builder.suggest("\"" + name + "\"");
                } else {
                    builder.suggest(name);
                }
            }
        } catch (Exception e) {
            Constants.LOG.debug("Failed to generate suggestions: {}", e.getMessage());
        }
        return builder.buildFuture();
    }

    /**
     * Suggests every badge definition id known to BadgeDefinitionRegistry in its toString form.
     * The ids are sorted alphabetically so the list keeps the same order between calls.
     */
    private static CompletableFuture<Suggestions> suggestBadgeIds(CommandContext<class_2168> ctx,
            SuggestionsBuilder builder) {
        BadgeDefinitionRegistry.all().keySet().stream()
                .map(class_2960::toString)
                .sorted()
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Prints the gym's explicit badge id, or "default" when none is stored. It also prints the id
     * that resolveLogicalId derives from that explicit id and the gym type, the stored badge
     * generation, and whether a definition is loaded for the resolved id. The loaded/missing test
     * checks resolved for null before calling get, so a gym whose type resolves to no id is shown
     * as "missing" rather than throwing. This handler only reads, and returns 1 once the gym is
     * found.
     */
    private static int badgeInfo(CommandContext<class_2168> ctx) {
        // The authority check runs before any store is read; when it fails the handler returns 0
        // without sending a message of its own, leaving any feedback to DeploymentPolicy.
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
                StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null)
            return 0;
        class_2960 explicit = registry.getGymBadgeId(gym.gymUUID());
        class_2960 resolved = BadgeDefinitionRegistry.resolveLogicalId(explicit, gym.gymType());
        int generation = registry.getBadgeGeneration(gym.gymUUID());
        ctx.getSource().method_45068(class_2561.method_43470("Badge for " + gym.displayName() + ": " +
                (explicit == null ? "default" : explicit) +
                " (resolved: " + resolved + ", generation " + generation + ", definition " +
                (resolved != null && BadgeDefinitionRegistry.get(resolved).isPresent() ? "loaded" : "missing") +
                ")"));
        return 1;
    }

    /**
     * Assigns an explicit badge definition to a gym. The raw text is parsed with
     * class_2960.method_12829, and the command refuses when that yields null or when
     * BadgeDefinitionRegistry has no definition under the parsed id. As a result, this command
     * only ever stores ids that have a loaded definition.
     */
    private static int badgeSet(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
                StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null)
            return 0;
        String rawId = StringArgumentType.getString(ctx, "badge_id");
        class_2960 badgeId = class_2960.method_12829(rawId);
        if (badgeId == null || BadgeDefinitionRegistry.get(badgeId).isEmpty()) {
            ctx.getSource().method_9213(class_2561.method_43470("Unknown badge definition: " + rawId));
            return 0;
        }
        registry.setGymBadgeId(gym.gymUUID(), badgeId);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Assigned " + badgeId + " to " + gym.displayName()),
                true);
        return 1;
    }

    /**
     * Stores null as the gym's badge id. As badgeInfo shows, a null explicit id prints as
     * "default" and is passed to resolveLogicalId together with the gym type, which is what the
     * success message refers to.
     */
    private static int badgeClear(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
                StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null)
            return 0;
        registry.setGymBadgeId(gym.gymUUID(), null);
        ctx.getSource().method_9226(
                () -> class_2561.method_43470(gym.displayName() + " now follows its gym-type badge default"), true);
        return 1;
    }

    /**
     * Raises the gym's badge generation through tryBumpBadgeGeneration, passing the generation it
     * has just read as the expected current value. Only the BUMPED status counts as success.
     * AT_MAX gets its own message, and any other status is reported as a change made between the
     * read and the bump, asking the caller to retry. On success the command result is the new
     * generation rather than 1, so a bump to generation 4 makes the command return 4.
     */
    private static int badgeBump(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
                StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null)
            return 0;
        GymRegistrySavedData.BadgeGenerationBump result = registry.tryBumpBadgeGeneration(gym.gymUUID(),
                registry.getBadgeGeneration(gym.gymUUID()));
        if (result.status() != GymRegistrySavedData.BadgeGenerationBumpStatus.BUMPED) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    result.status() == GymRegistrySavedData.BadgeGenerationBumpStatus.AT_MAX
                            ? "Badge generation is already at the maximum"
                            : "Badge generation changed before the command completed; retry"));
            return 0;
        }
        ctx.getSource()
                .method_9226(() -> class_2561.method_43470(
                        "Bumped " + gym.displayName() + " badge generation to " + result.generation()), true);
        return result.generation();
    }

    /**
     * Grants again a badge the player already holds in the LeaguePlayerData ledger. The selector
     * is tried as a UUID first; UUID.fromString throws IllegalArgumentException for anything else,
     * and that path falls back to matching earned badges by gym name, ignoring case. Exactly one
     * match is required. No match reports that the player has no such badge. Several matches,
     * possible when two ledger entries share a gym name, ask for the UUID instead. Any other
     * exception goes to CommandFeedback.unexpected.
     */
    private static int badgeReissue(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            class_3222 target = class_2186.method_9315(ctx, "player");
            // strip() removes surrounding whitespace from the greedy argument, so " Ember Hall "
            // matches a ledger name of "Ember Hall".
            String selector = StringArgumentType.getString(ctx, "gym_name_or_gym_uuid").strip();
            LeaguePlayerData data = Services.playerData().getLeagueData(target);
            List<Map.Entry<UUID, LeaguePlayerData.EarnedBadge>> matches;
            try {
                UUID gymUUID = UUID.fromString(selector);
                LeaguePlayerData.EarnedBadge badge = data.getEarnedBadge(gymUUID);
                // A UUID selector looks up that single gym directly. A null earned badge becomes
                // an empty list, so the emptiness check below covers both selector forms.
                matches = badge == null ? List.of() : List.of(Map.entry(gymUUID, badge));
            } catch (IllegalArgumentException notUuid) {
                matches = data.getEarnedBadges().entrySet().stream()
                        .filter(entry -> entry.getValue().gymName().equalsIgnoreCase(selector)).toList();
            }
            if (matches.isEmpty()) {
                ctx.getSource()
                        .method_9213(class_2561.method_43470(
                                target.method_7334().getName() + " has no earned badge for " + selector));
                return 0;
            }
            if (matches.size() > 1) {
                ctx.getSource().method_9213(
                        class_2561.method_43470("Multiple ledger entries match that gym name; use a gym UUID"));
                return 0;
            }
            var match = matches.getFirst();
            // The stored badge id string is parsed again; a malformed stored value stops the
            // reissue before BadgeAwardService is reached.
            class_2960 badgeId = class_2960.method_12829(match.getValue().badgeId());
            if (badgeId == null) {
                ctx.getSource().method_9213(class_2561.method_43470("Stored badge id is malformed"));
                return 0;
            }
            // The snapshot combines the ledger entry with the target's current UUID and profile
            // name. The generation, award time and league id are taken from the ledger entry
            // rather than from current values, so the reissued badge repeats the original award's
            // details.
            BadgeAwardService.reissue(target, new BadgeGrantSnapshot(match.getKey(), match.getValue().gymName(),
                    badgeId, match.getValue().generation(), target.method_5667(), target.method_7334().getName(),
                    match.getValue().awardedAtMs(), match.getValue().leagueId()));
            ctx.getSource().method_9226(
                    () -> class_2561.method_43470(
                            "Reissued " + match.getValue().gymName() + " badge to " + target.method_7334().getName()),
                    true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "reissue a gym badge", e);
        }
    }

    /**
     * Registers the caller's nearest owned gym. The checks run in a fixed order, and each failure
     * reports and returns 0 before anything is written. A controller must be found, it must still
     * be UNREGISTERED, RegistrationValidator must pass, and the name must pass isValidDisplayName
     * and isDisplayNameAvailable. Only then are the type, the display name and the registry entry
     * written. An IllegalArgumentException raised along the way is shown with its own message; any
     * other exception goes to CommandFeedback.unexpected.
     */
    private static int register(CommandContext<class_2168> ctx, String name) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            class_3222 player = ctx.getSource().method_9207();
            GymControllerBlockEntity gym = findNearestOwnedGym(player);

            if (gym == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No owned gym found nearby!"));
                return 0;
            }

            // A gym that is already REGISTERED or SANCTIONED is refused, so this command never
            // overwrites an existing registered type.
            if (gym.getGymType() != GymType.UNREGISTERED) {
                ctx.getSource().method_9213(class_2561.method_43470("Gym is already registered!"));
                return 0;
            }

            // The validator runs before the name checks, so a gym that fails validation reports
            // the validator's message even when the name is also unusable.
            var validation = RegistrationValidator.validate(gym);
            if (!validation.passed()) {
                ctx.getSource()
                        .method_9213(class_2561.method_43470("Registration failed: " + validation.message())
                                .method_27692(class_124.field_1061));
                return 0;
            }

            GymRegistrySavedData registry = GymRegistrySavedData.get(player.method_37908());
            // With no name argument, the controller's current league display name is reused. The
            // name is stripped before validation, so "  Ember Hall  " is checked and stored as
            // "Ember Hall". A name made only of spaces becomes empty and is judged by
            // isValidDisplayName in that form.
            String normalizedName = (name == null ? gym.getLeagueDisplayName() : name).strip();
            if (!GymRegistrySavedData.isValidDisplayName(normalizedName)) {
                ctx.getSource()
                        .method_9213(class_2561.method_43470("Gym names must contain 1-128 characters.")
                                .method_27692(class_124.field_1061));
                return 0;
            }
            if (!registry.isDisplayNameAvailable(normalizedName, gym.getGymUUID())) {
                ctx.getSource().method_9213(class_2561.method_43470("A gym named \"" + normalizedName + "\" already exists.")
                        .method_27692(class_124.field_1061));
                return 0;
            }

            // The type is changed first and the display name is set on the controller before
            // registerGym receives it. The controller therefore already carries the REGISTERED
            // type and the new name when it is handed to the registry.
            GymRegistrationService.setType(gym, GymType.REGISTERED, ctx.getSource());
            gym.setLeagueDisplayName(normalizedName);
            registry.registerGym(gym);

            ctx.getSource()
                    .method_9226(() -> class_2561.method_43470("Gym \"" + gym.getLeagueDisplayName() + "\" registered!")
                            .method_27692(class_124.field_1060), true);
            return 1;
        } catch (IllegalArgumentException e) {
            ctx.getSource().method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "register a gym", e);
        }
    }

    /**
     * Renames the caller's nearest owned gym, which must not be UNREGISTERED. The new name goes
     * through the same stripping, isValidDisplayName and isDisplayNameAvailable checks as
     * register, and is then set on the controller.
     */
    private static int rename(CommandContext<class_2168> ctx, String name) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) {
            return 0;
        }
        try {
            class_3222 player = ctx.getSource().method_9207();
            GymControllerBlockEntity gym = findNearestOwnedGym(player);

            if (gym == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No owned gym found nearby!"));
                return 0;
            }

            // Unregistered gyms are refused with a pointer to /gym register, because naming is
            // part of registration there.
            if (gym.getGymType() == GymType.UNREGISTERED) {
                ctx.getSource().method_9213(
                        class_2561.method_43470("Gym is not registered — use /gym register <name> first.")
                                .method_27692(class_124.field_1061));
                return 0;
            }

            // A null name is turned into an empty string, so it reaches the validity check below
            // instead of calling strip() on null.
            String normalizedName = name == null ? "" : name.strip();
            if (!GymRegistrySavedData.isValidDisplayName(normalizedName)) {
                ctx.getSource().method_9213(class_2561.method_43470("Gym names must contain 1-128 characters.")
                        .method_27692(class_124.field_1061));
                return 0;
            }
            GymRegistrySavedData registry = GymRegistrySavedData.get(player.method_37908());
            if (!registry.isDisplayNameAvailable(normalizedName, gym.getGymUUID())) {
                ctx.getSource().method_9213(class_2561.method_43470("A gym named \"" + normalizedName + "\" already exists.")
                        .method_27692(class_124.field_1061));
                return 0;
            }

            gym.setLeagueDisplayName(normalizedName);

            ctx.getSource().method_9226(
                    () -> class_2561.method_43470("Gym renamed to \"" + gym.getLeagueDisplayName() + "\".")
                            .method_27692(class_124.field_1060),
                    true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rename a gym", e);
        }
    }

    /**
     * Returns the caller's nearest owned gym to UNREGISTERED. Gyms that are already unregistered
     * are refused, and SANCTIONED gyms are refused by this command. In this handler set, only
     * set-type and demote, both under the admin branch, can lower a sanctioned gym. The controller
     * is changed through GymRegistrationService first, and the registry type is updated afterwards
     * to match.
     */
    private static int unregister(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            class_3222 player = ctx.getSource().method_9207();
            GymControllerBlockEntity gym = findNearestOwnedGym(player);

            if (gym == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No owned gym found nearby!"));
                return 0;
            }

            if (gym.getGymType() == GymType.UNREGISTERED) {
                ctx.getSource().method_9213(class_2561.method_43470("Gym is not registered!"));
                return 0;
            }

            if (gym.getGymType() == GymType.SANCTIONED) {
                ctx.getSource()
                        .method_9213(class_2561.method_43470("Sanctioned gyms can only be unregistered by admins!"));
                return 0;
            }

            // The name is read before the type change, so the success message shows the name the
            // gym had when the command started.
            String gymName = gym.getLeagueDisplayName();
            GymRegistrationService.setType(gym, GymType.UNREGISTERED, ctx.getSource());

            GymRegistrySavedData registry = GymRegistrySavedData.get(player.method_37908());
            registry.updateGymType(gym.getGymUUID(), GymType.UNREGISTERED);

            ctx.getSource().method_9226(
                    () -> class_2561.method_43470("Gym \"" + gymName + "\" unregistered.")
                            .method_27692(class_124.field_1054),
                    true);
            return 1;
        } catch (IllegalArgumentException e) {
            ctx.getSource().method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "unregister a gym", e);
        }
    }

    /**
     * Prints a summary of the caller's nearest owned gym, using values held on the controller and
     * the league name from LeagueCatalog. The status, owner, position and completion lines always
     * appear. Creator earnings, activity status and engagement score are added only when the gym
     * is not UNREGISTERED.
     */
    private static int info(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            class_3222 player = ctx.getSource().method_9207();
            GymControllerBlockEntity gym = findNearestOwnedGym(player);

            if (gym == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No owned gym found nearby!"));
                return 0;
            }

            ctx.getSource().method_45068(class_2561.method_43470("=== " + gym.getLeagueDisplayName() + " ===")
                    .method_27692(class_124.field_1065));
            ctx.getSource()
                    .method_45068(class_2561
                            .method_43470("Status: " + gym.getGymType().getDisplayName() + " | League: "
                                    + LeagueCatalog.name(gym.getLeagueId()))
                            .method_27692(class_124.field_1068));
            ctx.getSource().method_45068(class_2561.method_43470("Owner: " + gym.getOwnerName())
                    .method_27692(class_124.field_1068));
            ctx.getSource()
                    .method_45068(class_2561.method_43470("Position: " + gym.method_11016().method_23854())
                            .method_27692(class_124.field_1080));
            ctx.getSource()
                    .method_45068(class_2561
                            .method_43470("Total Completions: " + gym.getTotalLeagueCompletions())
                            .method_27692(class_124.field_1068));
            ctx.getSource()
                    .method_45068(class_2561.method_43470("This Week: " + gym.getCompletionsThisWeek() + " completions, "
                            + gym.getUniquePlayersThisWeek() + " unique players")
                            .method_27692(class_124.field_1068));

            if (gym.getGymType() != GymType.UNREGISTERED) {
                ctx.getSource()
                        .method_45068(class_2561
                                .method_43470("Creator Earnings: " + gym.getCreatorEarningsTotal() + " LP generated")
                                .method_27692(class_124.field_1054));

                // The activity multiplier is printed to one decimal, e.g. 1.5 as "1.5x bonus". The
                // engagement score is treated as a fraction, multiplied by 100 and printed with no
                // decimals, e.g. 0.734 as "73%".
                GymActivityStatus activity = EngagementCalculator.calculateActivityStatus(gym);
                float engagement = EngagementCalculator.calculateEngagementScore(gym);

                ctx.getSource()
                        .method_45068(class_2561
                                .method_43470("Activity: " + activity.getDisplayName() + " ("
                                        + String.format("%.1f", activity.getBonusMultiplier()) + "x bonus)")
                                .method_27692(class_124.field_1068));
                ctx.getSource()
                        .method_45068(class_2561.method_43470("Engagement Score: " + String.format("%.0f%%",
                                engagement * 100)).method_27692(class_124.field_1068));
            }

            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect a gym", e);
        }
    }

    /**
     * Lists every registry entry owned by the caller. An empty list still returns 1, since owning
     * no gyms is a valid answer rather than a failure. Each line shows the display name, the
     * league name coloured by gym type, and the position.
     */
    private static int list(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            class_3222 player = ctx.getSource().method_9207();
            GymRegistrySavedData registry = GymRegistrySavedData.get(player.field_13995);

            List<GymRegistrySavedData.GymEntry> gyms = registry.getGymsByOwner(player.method_5667());

            if (gyms.isEmpty()) {
                ctx.getSource().method_45068(class_2561.method_43470("You don't own any gyms.")
                        .method_27692(class_124.field_1080));
                return 1;
            }

            ctx.getSource()
                    .method_45068(class_2561.method_43470("=== Your Gyms ===").method_27692(class_124.field_1065));

            for (GymRegistrySavedData.GymEntry gym : gyms) {
                // This switch expression has no default branch, so it compiles only while it
                // covers every GymType constant. The same holds for the switches in promoteGym,
                // demoteGym and getColorForType, so adding a GymType constant means updating all
                // four.
                class_124 color = switch (gym.gymType()) {
                    case UNREGISTERED -> class_124.field_1080;
                    case REGISTERED -> class_124.field_1060;
                    case SANCTIONED -> class_124.field_1076;
                };

                ctx.getSource()
                        .method_45068(
                                class_2561.method_43470("- ").method_27692(class_124.field_1063)
                                        .method_10852(class_2561.method_43470(gym.displayName())
                                                .method_27692(class_124.field_1075))
                                        .method_10852(class_2561
                                                .method_43470(" [" + LeagueCatalog.name(gym.leagueId()) + "]")
                                                .method_27692(color))
                                        .method_10852(class_2561.method_43470(" at ")
                                                .method_27692(class_124.field_1080))
                                        .method_10852(class_2561.method_43470(gym.position().method_23854())
                                                .method_27692(class_124.field_1068)));
            }

            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "list owned gyms", e);
        }
    }

    /**
     * Admin override that sets a gym directly to any GymType value, skipping the one-step ladder
     * used by promote and demote. The type text is parsed before any lookup, so an unknown type is
     * rejected even when the gym name is also wrong. The old type is read from the loaded
     * controller rather than the registry entry. The controller is changed before the registry is
     * updated to match.
     */
    private static int setType(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            String typeStr = StringArgumentType.getString(ctx, "type");
            Optional<GymType> parsedType = GymType.tryParse(typeStr);
            if (parsedType.isEmpty()) {
                ctx.getSource().method_9213(class_2561.method_43470(
                        "Unknown gym type \"" + typeStr + "\". Expected unregistered, registered, or sanctioned.")
                        .method_27692(class_124.field_1061));
                return 0;
            }
            GymType newType = parsedType.get();
            // The name must match exactly one entry, and that entry's controller must be loaded;
            // either failure has already been reported by the helper when null comes back.
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) return 0;
            GymControllerBlockEntity gym = resolveLoadedGym(ctx,registry, entry);
            if (gym == null) return 0;
            GymType oldType = gym.getGymType();

            GymRegistrationService.setType(gym, newType, ctx.getSource());
            registry.updateGymType(gym.getGymUUID(), newType);

            ctx.getSource()
                    .method_9226(
                            () -> class_2561
                                    .method_43470("Set \"" + entry.displayName() + "\" from "
                                            + oldType.getDisplayName() + " to " + newType.getDisplayName())
                                    .method_27692(class_124.field_1060),
                            true);
            return 1;
        } catch (IllegalArgumentException e) {
            ctx.getSource().method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set a gym type", e);
        }
    }

    /**
     * Prints the caller's current league point balance, the lifetime earned and spent totals, and
     * completion counts from LeaguePlayerData. It only reads player data and does not call
     * DeploymentPolicy.requireWorldAuthority.
     */
    private static int showPoints(CommandContext<class_2168> ctx) {
        try {
            class_3222 player = ctx.getSource().method_9207();
            LeaguePlayerData data = Services.playerData().getLeagueData(player);

            ctx.getSource().method_45068(class_2561.method_43470("=== League Points ===")
                    .method_27692(class_124.field_1065));
            ctx.getSource().method_45068(class_2561.method_43470("Current: " + data.getLeaguePoints() + " LP")
                    .method_27692(class_124.field_1068));
            ctx.getSource().method_45068(class_2561.method_43470("Total Earned: " + data.getTotalPointsEarned() + " LP")
                    .method_27692(class_124.field_1080));
            ctx.getSource().method_45068(class_2561.method_43470("Total Spent: " + data.getTotalPointsSpent() + " LP")
                    .method_27692(class_124.field_1080));
            ctx.getSource().method_45068(class_2561
                    .method_43470("Gyms Completed: " + data.getTotalGymsCompleted() + " ("
                            + data.getUniqueGymsCompleted() + " unique)")
                    .method_27692(class_124.field_1080));

            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "show league points", e);
        }
    }

    /**
     * Shared by "/gym showcase" and "/gym admin showcase". It sends whatever text
     * ShowcaseManager.getShowcaseInfo builds and returns 1 whenever the authority check passes.
     */
    private static int showShowcase(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        ctx.getSource().method_45068(ShowcaseManager.getShowcaseInfo(ctx.getSource().method_9211()));
        return 1;
    }

    /**
     * Forces the showcase to rotate. A null UUID from ShowcaseManager.forceRotate is reported as
     * no active unofficial gym being eligible, and returns 0. When the chosen UUID has no registry
     * entry, the message shows the UUID's string form instead of a display name.
     */
    private static int rotateShowcase(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            MinecraftServer server = ctx.getSource().method_9211();
            UUID gymUUID = ShowcaseManager.forceRotate(server);
            if (gymUUID == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No active unofficial gym is eligible for the showcase."));
                return 0;
            }
            GymRegistrySavedData.GymEntry selected = GymRegistrySavedData.get(server).getGym(gymUUID);
            String name = selected != null ? selected.displayName() : gymUUID.toString();
            ctx.getSource().method_9226(
                    () -> class_2561.method_43470("Rotated the showcase to \"" + name + "\".")
                            .method_27692(class_124.field_1060), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rotate the gym showcase", e);
        }
    }

    /**
     * Pins a named gym as the showcase. Only gyms whose type maps to LeagueType.FRONTIER are
     * accepted. ShowcaseManager.forceSetShowcase can still refuse; that is reported as an orphaned
     * gym or stale classification that registry validation should address first.
     */
    private static int setShowcase(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            MinecraftServer server = ctx.getSource().method_9211();
            GymRegistrySavedData registry = GymRegistrySavedData.get(server);
            GymRegistrySavedData.GymEntry selected = findUniqueGymByName(ctx, registry, gymName);
            if (selected == null) return 0;
            if (selected.gymType().getLeagueType() != LeagueType.FRONTIER) {
                ctx.getSource().method_9213(class_2561.method_43470(
                        "Only active unofficial gyms can be showcased."));
                return 0;
            }
            if (!ShowcaseManager.forceSetShowcase(selected.gymUUID(), server)) {
                ctx.getSource().method_9213(class_2561.method_43470(
                        "Gym is orphaned or its global classification is stale; validate the registry first."));
                return 0;
            }
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                    "Set the showcase to \"" + selected.displayName() + "\".")
                    .method_27692(class_124.field_1060), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set the gym showcase", e);
        }
    }

    /**
     * Removes stale showcase tracking entries through ShowcaseManager and reports the count with
     * the matching plural: 1 gives "1 stale showcase tracking entry." while 0 or 3 give
     * "entries.". Pruning nothing still returns 1.
     */
    private static int pruneShowcase(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            int pruned = ShowcaseManager.pruneStaleShowcaseTracking(ctx.getSource().method_9211());
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                    "Pruned " + pruned + " stale showcase tracking entr" + (pruned == 1 ? "y." : "ies."))
                    .method_27692(class_124.field_1060), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "prune gym showcase tracking", e);
        }
    }

    /**
     * This command does not teleport. It prints a pointer to the Gym Anchor block and returns 0,
     * so whenever it gets past the authority check its result is 0.
     */
    private static int teleportToGym(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        ctx.getSource().method_45068(class_2561.method_43470("Use a Gym Anchor block to teleport to gyms.")
                .method_27692(class_124.field_1054));
        return 0;
    }

    /**
     * Asks the registry for the caller's nearest owned entry, given the caller's current dimension
     * id and position, then resolves that entry to its controller. Returns null when there is no
     * such entry or when it does not resolve. register, rename, unregister and info report both
     * cases with the same "No owned gym found nearby!" message.
     */
    private static GymControllerBlockEntity findNearestOwnedGym(class_3222 player) {
        GymRegistrySavedData registry = GymRegistrySavedData.get(player.field_13995);
        GymRegistrySavedData.GymEntry entry = registry.getNearestOwnedGym(
                player.method_5667(),
                player.method_37908().method_27983().method_29177(),
                player.method_24515());
        return entry == null ? null : registry.resolveGym(player.field_13995, entry);
    }

    /**
     * Turns a typed name into exactly one registry entry, or reports why it cannot and returns
     * null. No match gives a not-found error. More than one match lists every matching UUID, e.g.
     * two gyms called Ember give "matching UUIDs: <first>, <second>", and asks for the duplicates
     * to be repaired, since acting on an arbitrary one could change the wrong gym. Every handler
     * that takes a gym_name argument goes through this method.
     */
    private static GymRegistrySavedData.GymEntry findUniqueGymByName(CommandContext<class_2168> ctx,
                                                                      GymRegistrySavedData registry,
                                                                      String gymName) {
        List<GymRegistrySavedData.GymEntry> matches = registry.getGymsByName(gymName);
        if (matches.isEmpty()) {
            ctx.getSource().method_9213(class_2561.method_43470("No gym found with name: \"" + gymName + "\"")
                    .method_27692(class_124.field_1061));
            return null;
        }
        if (matches.size() > 1) {
            String ids = matches.stream().map(entry -> entry.gymUUID().toString())
                    .collect(Collectors.joining(", "));
            ctx.getSource().method_9213(class_2561.method_43470("Refusing ambiguous gym name \"" + gymName +
                    "\"; matching UUIDs: " + ids +
                    ". Repair the duplicate registry identities before retrying.")
                    .method_27692(class_124.field_1061));
            return null;
        }
        return matches.getFirst();
    }

    /**
     * Turns a registry entry into its live controller for handlers that change or inspect the
     * block entity, with a distinct message for each failure. First the entry's dimension id is
     * looked up on the server, then the position must pass the level's method_8477 check, and
     * finally the registry must resolve a controller there. The first two failures return early.
     * The last one sends its message and then returns the null it received.
     */
    static GymControllerBlockEntity resolveLoadedGym(CommandContext<class_2168> ctx,
                                                     GymRegistrySavedData registry,
                                                     GymRegistrySavedData.GymEntry entry) {
        class_5321<class_1937> dimension = class_5321.method_29179(
                class_7924.field_41223, entry.dimension());
        class_3218 level = ctx.getSource().method_9211().method_3847(dimension);
        if (level == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Gym \"" + entry.displayName()
                            + "\" is in unavailable dimension " + entry.dimension() + ".")
                    .method_27692(class_124.field_1061));
            return null;
        }
        // A position that fails method_8477 is reported as an unloaded chunk with a hint to load
        // it, so resolveGym is only asked about positions that pass this check.
        if (!level.method_8477(entry.position())) {
            ctx.getSource().method_9213(class_2561.method_43470("Gym \"" + entry.displayName()
                            + "\" is currently unloaded at " + entry.dimension()
                            + " " + entry.position().method_23854()
                            + "; load its chunk before changing it.")
                    .method_27692(class_124.field_1054));
            return null;
        }
        GymControllerBlockEntity gym = registry.resolveGym(ctx.getSource().method_9211(), entry);
        if (gym == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Gym \"" + entry.displayName()
                            + "\" no longer has its controller at the registered position.")
                    .method_27692(class_124.field_1061));
        }
        return gym;
    }

    /**
     * Prints the total gym count followed by the count for each of the three GymType values, each
     * read from the registry by its own call.
     */
    private static int registryStats(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());

            ctx.getSource().method_45068(class_2561.method_43470("=== Gym Registry Stats ===")
                    .method_27692(class_124.field_1065));
            ctx.getSource().method_45068(class_2561.method_43470("Total Gyms: " + registry.getGymCount())
                    .method_27692(class_124.field_1068));
            ctx.getSource().method_45068(class_2561.method_43470(
                    "  Unregistered: " + registry.getGymCountByType(GymType.UNREGISTERED))
                    .method_27692(class_124.field_1080));
            ctx.getSource().method_45068(class_2561.method_43470(
                    "  Registered: " + registry.getGymCountByType(GymType.REGISTERED))
                    .method_27692(class_124.field_1060));
            ctx.getSource().method_45068(class_2561.method_43470(
                    "  Sanctioned: " + registry.getGymCountByType(GymType.SANCTIONED))
                    .method_27692(class_124.field_1076));

            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect the gym registry", e);
        }
    }

    /**
     * Checks each registered gym entry against the world, then cross-checks the registry, session
     * and showcase stores. An entry whose dimension is missing or whose position fails method_8477
     * counts as unavailable and is skipped, so it is never also counted as invalid. A reachable
     * position where resolveGym finds no controller counts as invalid. Example: five entries with
     * one unloaded and one missing controller print "3 valid, 1 missing controller(s), 1
     * unavailable controller(s)" and return 0.
     */
    private static int validateRegistry(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
            List<GymRegistrySavedData.GymEntry> gyms = registry.getRegisteredGyms();

            int valid = 0;
            int invalid = 0;
            int unavailable = 0;

            for (GymRegistrySavedData.GymEntry entry : gyms) {
                class_5321<class_1937> dimension = class_5321.method_29179(
                        class_7924.field_41223, entry.dimension());
                class_3218 level = ctx.getSource().method_9211().method_3847(dimension);
                if (level == null || !level.method_8477(entry.position())) {
                    unavailable++;
                    ctx.getSource().method_45068(class_2561.method_43470(
                            "Unavailable: " + entry.displayName() + " at " + entry.dimension()
                                    + " " + entry.position().method_23854()
                                    + " (dimension missing or chunk unloaded)")
                            .method_27692(class_124.field_1054));
                    continue;
                }
                GymControllerBlockEntity gym = registry.resolveGym(ctx.getSource().method_9211(), entry);
                if (gym != null) {
                    valid++;
                } else {
                    invalid++;
                    ctx.getSource().method_45068(class_2561
                            .method_43470("Invalid: " + entry.displayName() + " at " + entry.position().method_23854())
                            .method_27692(class_124.field_1061));
                }
            }

            // GymStateInvariantChecker receives all three saved-data stores. It returns invalid
            // showcase ids, invalid player/gym session references, and display names mapped to
            // several gyms; each is printed on its own line before the summary.
            GymStateInvariantChecker.Report invariants = GymStateInvariantChecker.check(registry,
                    GymSessionSavedData.get(ctx.getSource().method_9211()),
                    ShowcaseSavedData.get(ctx.getSource().method_9211()));
            for (UUID invalidShowcase : invariants.invalidShowcaseIds()) {
                ctx.getSource().method_45068(class_2561
                        .method_43470("Invalid showcase reference: " + invalidShowcase)
                        .method_27692(class_124.field_1061));
            }
            for (GymStateInvariantChecker.SessionReference reference : invariants.invalidSessionReferences()) {
                ctx.getSource().method_45068(class_2561
                        .method_43470("Invalid session reference: player=" + reference.playerUUID()
                                + ", gym=" + reference.gymUUID())
                        .method_27692(class_124.field_1061));
            }
            for (var duplicate : invariants.ambiguousGymNames().entrySet()) {
                ctx.getSource().method_45068(class_2561
                        .method_43470("Ambiguous gym name \"" + duplicate.getKey() + "\": " + duplicate.getValue())
                        .method_27692(class_124.field_1061));
            }

            // Showcase and session problems are summed into one cross-store figure, e.g. 2 invalid
            // showcase ids and 1 invalid session reference give 3. Each ambiguous name counts
            // once, however many gyms share it.
            int referenceErrors = invariants.invalidShowcaseIds().size() + invariants.invalidSessionReferences().size();
            int identityErrors = invariants.ambiguousGymNames().size();

            // All four counters start at zero and only grow, so the <= 0 tests here match the == 0
            // tests used for the return value. The summary colour and the command result therefore
            // always agree.
            ctx.getSource().method_45068(class_2561
                    .method_43470("Validation complete: " + valid + " valid, " + invalid
                            + " missing controller(s), " + unavailable + " unavailable controller(s), "
                            + referenceErrors + " invalid cross-store reference(s), "
                            + identityErrors + " ambiguous name(s)")
                    .method_27692(invalid <= 0 && unavailable <= 0 && referenceErrors <= 0 && identityErrors <= 0
                            ? class_124.field_1060 : class_124.field_1054));

            return invalid == 0 && unavailable == 0 && referenceErrors == 0 && identityErrors == 0 ? 1 : 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "validate the gym registry", e);
        }
    }

    /**
     * Removes battle-clone Pokemon entities from every server level returned by method_3738. Each
     * level is scanned in full and matches are gathered into a list; removal happens only after
     * the scan, so the collection being iterated is not changed while the loop runs. Every removal
     * is listed with species and truncated position. A non-zero total is broadcast and logged with
     * the caller's name, while a run that finds nothing sends its message with the second argument
     * false.
     */
    private static int purgeClones(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            int totalRemoved = 0;

            for (class_3218 level : ctx.getSource().method_9211().method_3738()) {
                List<PokemonEntity> clonesFound = new ArrayList<>();

                // Scan for battle clones
                for (class_1297 entity : level.method_27909()) {
                    if (entity instanceof PokemonEntity pokemonEntity) {
                        Pokemon pokemon = pokemonEntity.getPokemon();
                        // A null Pokemon is skipped before isBattleClone is called, so entities
                        // without Pokemon data are never treated as clones.
                        if (pokemon != null && CommonCobblemonEvents.isBattleClone(pokemon)) {
                            clonesFound.add(pokemonEntity);
                        }
                    }
                }

                // Remove found clones
                if (!clonesFound.isEmpty()) {
                    ctx.getSource().method_45068(class_2561
                            .method_43470("Found " + clonesFound.size() + " battle clones in "
                                    + level.method_27983().method_29177().toString())
                            .method_27692(class_124.field_1054));

                    for (PokemonEntity entity : clonesFound) {
                        Pokemon pokemon = entity.getPokemon();
                        // The Pokemon is read again for the message, and a null one is shown as
                        // "unknown" instead of failing the purge.
                        String pokemonName = pokemon != null ? pokemon.getSpecies().getName() : "unknown";

                        // Coordinates are cast to int, which truncates toward zero, e.g. x = -3.7
                        // prints as -3 and 12.9 as 12.
                        ctx.getSource().method_45068(class_2561
                                .method_43470(
                                        "  - Removing: " + pokemonName + " at [" + (int) entity.method_23317() + ", "
                                                + (int) entity.method_23318() + ", " + (int) entity.method_23321() + "]")
                                .method_27692(class_124.field_1080));

                        entity.method_31472();
                    }

                    totalRemoved += clonesFound.size();
                }
            }

            // Report results
            final int finalRemoved = totalRemoved;
            // The running total was copied into finalRemoved just above because the message
            // lambdas can only capture an effectively final local, and totalRemoved changes inside
            // the loop.
            if (totalRemoved > 0) {
                ctx.getSource().method_9226(() -> class_2561
                        .method_43470("Purged " + finalRemoved + " orphaned battle clone(s)")
                        .method_27692(class_124.field_1060), true);

                Constants.LOG.info("[GymCommands] Admin {} purged {} battle clone(s)",
                        ctx.getSource().method_9214(), finalRemoved);
            } else {
                ctx.getSource().method_9226(() -> class_2561
                        .method_43470("No orphaned battle clones found - system is clean!")
                        .method_27692(class_124.field_1060), false);
            }

            // Mention clone UUIDs still tracked for active battles
            int trackedCount = CommonCobblemonEvents.getTrackedCloneCount();
            // Clone UUIDs that CommonCobblemonEvents still tracks for battles in progress are only
            // reported. They do not affect the result, which is 1 whether or not anything was
            // purged.
            if (trackedCount > 0) {
                ctx.getSource().method_45068(class_2561
                        .method_43470("Note: " + trackedCount + " clone UUID(s) are being tracked for active battles")
                        .method_27692(class_124.field_1080));
            }

            return 1;

        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "purge battle clones", e);
        }
    }

    /**
     * Moves a named gym one step up the ladder UNREGISTERED, REGISTERED, SANCTIONED. A SANCTIONED
     * gym has no next step, so the switch yields null and the command refuses, pointing to the
     * league command instead. Like setType, it resolves the loaded controller, changes it through
     * GymRegistrationService and then updates the registry. The log records the name as typed
     * along with both types.
     */
    private static int promoteGym(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) return 0;
            GymControllerBlockEntity gym = resolveLoadedGym(ctx,registry, entry);
            if (gym == null) return 0;
            GymType oldType = gym.getGymType();

            GymType newType = switch (oldType) {
                case UNREGISTERED -> GymType.REGISTERED;
                case REGISTERED -> GymType.SANCTIONED;
                case SANCTIONED -> null;
            };

            if (newType == null) {
                ctx.getSource().method_9213(class_2561
                        .method_43470(
                                "Gym is already sanctioned. Use /gym admin league set to choose an official league.")
                        .method_27692(class_124.field_1054));
                return 0;
            }

            GymRegistrationService.setType(gym, newType, ctx.getSource());
            gym.method_5431();
            registry.updateGymType(gym.getGymUUID(), newType);

            // The feedback is built from separately coloured parts. The old and new types are each
            // coloured by getColorForType, and the league name is read from the controller after
            // the change.
            ctx.getSource().method_9226(() -> class_2561
                    .method_43470("Promoted \"" + entry.displayName() + "\": ")
                    .method_27692(class_124.field_1060)
                    .method_10852(class_2561.method_43470(oldType.getDisplayName()).method_27692(getColorForType(oldType)))
                    .method_10852(class_2561.method_43470(" -> ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(newType.getDisplayName()).method_27692(getColorForType(newType)))
                    .method_10852(class_2561.method_43470(" (" + LeagueCatalog.name(gym.getLeagueId()) + ")")
                            .method_27692(class_124.field_1080)),
                    true);

            Constants.LOG.info("[GymCommands] Admin {} promoted gym {} from {} to {}",
                    ctx.getSource().method_9214(), gymName, oldType, newType);
            return 1;
        } catch (IllegalArgumentException e) {
            ctx.getSource().method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "promote a gym", e);
        }
    }

    /**
     * Mirror of promoteGym. SANCTIONED goes to REGISTERED and REGISTERED to UNREGISTERED. An
     * UNREGISTERED gym yields null and is refused as already at the lowest tier. Unlike the
     * player-facing unregister, this path can lower a SANCTIONED gym.
     */
    private static int demoteGym(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) return 0;
            GymControllerBlockEntity gym = resolveLoadedGym(ctx,registry, entry);
            if (gym == null) return 0;
            GymType oldType = gym.getGymType();

            GymType newType = switch (oldType) {
                case SANCTIONED -> GymType.REGISTERED;
                case REGISTERED -> GymType.UNREGISTERED;
                case UNREGISTERED -> null;
            };

            if (newType == null) {
                ctx.getSource().method_9213(class_2561
                        .method_43470("Gym is already at minimum tier (Unregistered).")
                        .method_27692(class_124.field_1054));
                return 0;
            }

            GymRegistrationService.setType(gym, newType, ctx.getSource());
            gym.method_5431();
            registry.updateGymType(gym.getGymUUID(), newType);

            ctx.getSource().method_9226(() -> class_2561
                    .method_43470("Demoted \"" + entry.displayName() + "\": ")
                    .method_27692(class_124.field_1054)
                    .method_10852(class_2561.method_43470(oldType.getDisplayName()).method_27692(getColorForType(oldType)))
                    .method_10852(class_2561.method_43470(" -> ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(newType.getDisplayName()).method_27692(getColorForType(newType)))
                    .method_10852(class_2561.method_43470(" (" + LeagueCatalog.name(gym.getLeagueId()) + ")")
                            .method_27692(class_124.field_1080)),
                    true);

            Constants.LOG.info("[GymCommands] Admin {} demoted gym {} from {} to {}",
                    ctx.getSource().method_9214(), gymName, oldType, newType);
            return 1;
        } catch (IllegalArgumentException e) {
            ctx.getSource().method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "demote a gym", e);
        }
    }

    /**
     * Maps each of the three GymType values to the colour used for it in promote and demote
     * messages; list and debugRanking choose their colours in their own code.
     */
    private static class_124 getColorForType(GymType type) {
        return switch (type) {
            case SANCTIONED -> class_124.field_1065;
            case REGISTERED -> class_124.field_1068;
            case UNREGISTERED -> class_124.field_1080;
        };
    }

    /**
     * Lists the caller's active gym sessions held by GymSessionManager. For each session it prints
     * the gym UUID cut to its first 8 characters plus "...", the LP accumulated so far, claimed
     * blocks out of the number of allocations in the frozen budget, and the age in minutes.
     * Example line: "  - Gym 1b4e28ba...: 40 LP accumulated, 3/7 blocks claimed, 12m old".
     */
    private static int debugSession(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            class_3222 player = ctx.getSource().method_9207();

            ctx.getSource().method_45068(class_2561.method_43470("=== Session Debug ===")
                    .method_27692(class_124.field_1065));

            ctx.getSource().method_45068(class_2561.method_43470("Player: " + player.method_5477().getString())
                    .method_27692(class_124.field_1068));

            // Active gym sessions for this player
            Map<UUID, PlayerGymSession> sessions = GymSessionManager.get()
                    .getPlayerSessions(player.method_5667());

            if (sessions.isEmpty()) {
                ctx.getSource().method_45068(class_2561.method_43470("Active Sessions: None")
                        .method_27692(class_124.field_1080));
            } else {
                ctx.getSource().method_45068(class_2561.method_43470("Active Sessions: " + sessions.size())
                        .method_27692(class_124.field_1060));

                for (var entry : sessions.entrySet()) {
                    PlayerGymSession session = entry.getValue();
                    ctx.getSource().method_45068(class_2561.method_43470(String.format(
                            "  - Gym %s: %d LP accumulated, %d/%d blocks claimed, %dm old",
                            entry.getKey().toString().substring(0, 8) + "...",
                            session.getAccumulatedLP(),
                            session.getClaimedBlockCount(),
                            session.getFrozenBudget().allocations().size(),
                            session.getSessionAgeMinutes())).method_27692(class_124.field_1068));
                }
            }
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect gym sessions", e);
        }
    }

    /**
     * Prints registered gyms numbered in the order getRegisteredGyms returns them; no sorting
     * happens here. Each gym gets a title line. When the registry holds metrics for it, a second
     * line shows the damped ranking score, the weekly activity score, and the completion ratio and
     * engagement as percentages, each multiplied by 100.
     */
    private static int debugRanking(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
            List<GymRegistrySavedData.GymEntry> gyms = registry.getRegisteredGyms();

            ctx.getSource().method_45068(class_2561.method_43470("=== Gym Rankings Debug ===")
                    .method_27692(class_124.field_1065));

            ctx.getSource().method_45068(class_2561.method_43470("Registered Gyms: " + gyms.size())
                    .method_27692(class_124.field_1068));

            int rank = 1;
            for (GymRegistrySavedData.GymEntry entry : gyms) {
                class_124 color = entry.gymType() == GymType.SANCTIONED
                        ? class_124.field_1065
                        : class_124.field_1068;

                ctx.getSource().method_45068(class_2561.method_43470(String.format("#%d: %s [%s]",
                        rank++, entry.displayName(),
                        LeagueCatalog.name(entry.leagueId()))).method_27692(color));
                GymMetrics metrics = registry.getMetrics(entry.gymUUID());
                // A gym without metrics still gets its title line and still counts toward the cap
                // of 10.
                if (metrics != null) {
                    ctx.getSource().method_45068(class_2561.method_43470(String.format(
                            "  score %.1f | completion %.1f%% | activity %.1f | engagement %.1f%%",
                            metrics.dampedRankingScore(),
                            metrics.completionRatio() * 100.0f,
                            metrics.weeklyActivityScore(),
                            metrics.engagementScore() * 100.0f)).method_27692(class_124.field_1063));
                }

                // rank is incremented after each title line, so it reaches 11 after the tenth gym
                // and the loop stops, capping output at 10 gyms. With 14 gyms the footer then
                // reports "... and 4 more".
                if (rank > 10)
                    break; // Limit output
            }

            if (gyms.size() > 10) {
                ctx.getSource().method_45068(class_2561.method_43470("... and " + (gyms.size() - 10) + " more")
                        .method_27692(class_124.field_1080));
            }
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect gym rankings", e);
        }
    }

    /**
     * Shows how LPBudgetCalculator splits a named gym's budget and what the controller's snapshot
     * holds. The header repeats the gym name exactly as typed, not the registry display name. The
     * controller must be loaded, because both the budget calculation and getOrCreateSnapshot are
     * given the controller itself.
     */
    private static int debugBudget(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource()))
            return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().method_9211());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) return 0;

            GymControllerBlockEntity gym = resolveLoadedGym(ctx,registry, entry);
            if (gym == null) return 0;

            ctx.getSource().method_45068(class_2561.method_43470("=== LP Budget: " + gymName + " ===")
                    .method_27692(class_124.field_1065));

            ctx.getSource().method_45068(class_2561
                    .method_43470("Type: " + gym.getGymType().getDisplayName() + " ("
                            + LeagueCatalog.name(gym.getLeagueId()) + ")")
                    .method_27692(class_124.field_1068));

            // The budget is calculated from the controller on each call. A session's frozen
            // budget, which debugSession reports, is a separate value held by the session.
            var budget = LPBudgetCalculator.calculate(gym);

            ctx.getSource().method_45068(class_2561.method_43470("Total Budget: " + budget.total() + " LP")
                    .method_27692(class_124.field_1060));
            ctx.getSource().method_45068(class_2561.method_43470("  Leader LP: " + budget.leaderLP())
                    .method_27692(class_124.field_1068));
            ctx.getSource().method_45068(class_2561.method_43470("  Per Trainer LP: " + budget.trainerLP())
                    .method_27692(class_124.field_1068));
            ctx.getSource().method_45068(class_2561.method_43470("  Per Puzzle LP: " + budget.puzzleLP())
                    .method_27692(class_124.field_1068));

            // The structure line counts trainer, locked-trainer and puzzle positions and prints
            // "1" or "no" for the leader, e.g. "Structure: 4 trainers (1 locked), 2 puzzles, 1
            // leader".
            var snapshot = gym.getOrCreateSnapshot();
            ctx.getSource().method_45068(class_2561.method_43470(String.format(
                    "Structure: %d trainers (%d locked), %d puzzles, %s leader",
                    snapshot.trainerPositions().size(),
                    snapshot.lockedTrainerPositions().size(),
                    snapshot.puzzlePositions().size(),
                    snapshot.hasLeader() ? "1" : "no")).method_27692(class_124.field_1080));

            // Only the number of allocations is printed here. debugSession shows the allocations()
            // size of a session's frozen budget as its block total, so the two counts can be
            // compared.
            ctx.getSource().method_45068(class_2561
                    .method_43470("Allocations: " + budget.allocations().size() + " blocks")
                    .method_27692(class_124.field_1080));
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect a gym LP budget", e);
        }
    }
}
