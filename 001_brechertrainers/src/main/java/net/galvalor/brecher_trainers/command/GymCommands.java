/*
 * Builds the `/gym` command tree and implements each of its handlers against the gym registry
 * saved data, the gym controller block entities, player league data and the showcase and session
 * managers. Player commands act on the caller's nearest owned gym. Admin and debug commands find a
 * gym by a display name that must match exactly one registry entry; commands that change a gym
 * also need its controller's chunk to be loaded. A tier change is written first to the controller
 * and then to the registry, so both hold the same type. Every handler except `showPoints` first
 * checks `DeploymentPolicy.requireWorldAuthority`. Unexpected exceptions are reported through
 * `CommandFeedback.unexpected`.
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

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.Constants;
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
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.league.GymStateInvariantChecker;
import net.galvalor.brecher_trainers.league.GymStructureSnapshot;
import net.galvalor.brecher_trainers.league.LPBudgetCalculator;
import net.galvalor.brecher_trainers.league.PlayerGymSession;
import net.galvalor.brecher_trainers.league.RegistrationValidator;
import net.galvalor.brecher_trainers.league.ShowcaseManager;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Has no fields; every handler is static. All state it reads or changes lives in the registry, the
 * block entities, player data or the managers it calls.
 */
public class GymCommands {

    /**
     * Builds one literal `gym` root. Player branches require the source entity to be a
     * `ServerPlayer`, so the console cannot run them, but `showcase` and `tp` have no such
     * requirement. The `admin` and `debug` branches need permission level 2. Greedy string
     * arguments take the rest of the input, so they always come last in their branch. The
     * quoted-capable `string()` arguments accept multi-word gym names in double quotes, matching
     * what `suggestGymNames` offers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("gym")
            // Player commands
            .then(Commands.literal("register")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .executes(ctx -> register(ctx, null))
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(ctx -> register(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.literal("rename")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(ctx -> rename(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.literal("unregister")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .executes(GymCommands::unregister))
            .then(Commands.literal("info")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .executes(GymCommands::info))
            .then(Commands.literal("list")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .executes(GymCommands::list))
            .then(Commands.literal("points")
                .requires(src -> src.getEntity() instanceof ServerPlayer)
                .executes(GymCommands::showPoints))
            .then(Commands.literal("showcase")
                .executes(GymCommands::showShowcase))
            .then(Commands.literal("tp")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(GymCommands::teleportToGym)))

            // Admin commands
            .then(Commands.literal("admin")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("badge")
                    .then(Commands.literal("info")
                        .then(Commands.argument("gym_name", StringArgumentType.string())
                            .suggests(GymCommands::suggestGymNames)
                            .executes(GymCommands::badgeInfo)))
                    .then(Commands.literal("set")
                        .then(Commands.argument("gym_name", StringArgumentType.string())
                            .suggests(GymCommands::suggestGymNames)
                            .then(Commands.argument("badge_id", ResourceLocationArgument.id())
                                .suggests(GymCommands::suggestBadgeIds)
                                .executes(GymCommands::badgeSet))))
                    .then(Commands.literal("clear")
                        .then(Commands.argument("gym_name", StringArgumentType.string())
                            .suggests(GymCommands::suggestGymNames)
                            .executes(GymCommands::badgeClear)))
                    .then(Commands.literal("bump")
                        .then(Commands.argument("gym_name", StringArgumentType.string())
                            .suggests(GymCommands::suggestGymNames)
                            .executes(GymCommands::badgeBump)))
                    .then(Commands.literal("reissue")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("gym_name_or_gym_uuid", StringArgumentType.greedyString())
                                .executes(GymCommands::badgeReissue)))))
                .then(Commands.literal("set-type")
                    .then(Commands.argument("gym_name", StringArgumentType.string())
                        .suggests(GymCommands::suggestGymNames)
                        .then(Commands.argument("type", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // Suggests each enum constant in lower case, for example
                                // `sanctioned`. `setType` parses the typed word through
                                // `GymType.tryParse`, so any spelling that parser accepts also
                                // works.
                                for (GymType type : GymType.values()) {
                                    builder.suggest(type.name().toLowerCase());
                                }
                                return builder.buildFuture();
                            })
                            .executes(GymCommands::setType))))
                .then(Commands.literal("registry")
                    .then(Commands.literal("stats")
                        .executes(GymCommands::registryStats))
                    .then(Commands.literal("validate")
                        .executes(GymCommands::validateRegistry)))
                .then(Commands.literal("purge-clones")
                    .executes(GymCommands::purgeClones))
                .then(Commands.literal("showcase")
                    .executes(GymCommands::showShowcase)
                    .then(Commands.literal("rotate")
                        .executes(GymCommands::rotateShowcase))
                    .then(Commands.literal("set")
                        .then(Commands.argument("gym_name", StringArgumentType.string())
                            .suggests(GymCommands::suggestGymNames)
                            .executes(GymCommands::setShowcase)))
                    .then(Commands.literal("prune")
                        .executes(GymCommands::pruneShowcase)))
                .then(Commands.literal("promote")
                    .then(Commands.argument("gym_name", StringArgumentType.string())
                        .suggests(GymCommands::suggestGymNames)
                        .executes(GymCommands::promoteGym)))
                .then(Commands.literal("demote")
                    .then(Commands.argument("gym_name", StringArgumentType.string())
                        .suggests(GymCommands::suggestGymNames)
                        .executes(GymCommands::demoteGym))))

            // Debug commands
            .then(Commands.literal("debug")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("session")
                    .requires(src -> src.getEntity() instanceof ServerPlayer)
                    .executes(GymCommands::debugSession))
                .then(Commands.literal("ranking")
                    .executes(GymCommands::debugRanking))
                .then(Commands.literal("budget")
                    .then(Commands.argument("gym_name", StringArgumentType.string())
                        .suggests(GymCommands::suggestGymNames)
                        .executes(GymCommands::debugBudget))))
        );
        // The internal subcommands are registered on the same dispatcher after the public tree is
        // built.
        GymInternalCommands.register(dispatcher);
    }
    
    /**
     * Provides tab-completion suggestions for gym display names.
     * Gym names containing spaces are wrapped in quotes so they parse
     * as a single string argument.
     */
    private static CompletableFuture<Suggestions> suggestGymNames(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // A failure while reading the registry is only logged at debug level. Whatever suggestions
        // were already added are still returned, so tab completion never surfaces an error.
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
            for (String name : registry.getAllGymNames()) {
                // Brigadier splits on whitespace, so multi-word names need quoting
                if (name.contains(" ")) {
                    // A name such as Rock Hall is offered as "Rock Hall". Unquoted, it would be
                    // read as just `Rock`, and the remaining word would be left as extra input.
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

    private static CompletableFuture<Suggestions> suggestBadgeIds(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Offers every loaded badge definition id in its `namespace:path` text form, sorted
        // alphabetically so the list order is stable between calls.
        BadgeDefinitionRegistry.all().keySet().stream()
            .map(ResourceLocation::toString)
            .sorted()
            .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Reports three things about a gym's badge. The explicit id is the per-gym override, shown as
     * `default` when null. The resolved id comes from `resolveLogicalId`, which combines that
     * override with the gym type. The generation is read from the registry. The definition is
     * reported as `loaded` only when the resolved id is non-null and the definition registry holds
     * an entry for it.
     */
    private static int badgeInfo(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
            StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null) return 0;
        ResourceLocation explicit = registry.getGymBadgeId(gym.gymUUID());
        ResourceLocation resolved = BadgeDefinitionRegistry.resolveLogicalId(explicit, gym.gymType());
        int generation = registry.getBadgeGeneration(gym.gymUUID());
        ctx.getSource().sendSystemMessage(Component.literal(
            "Badge for " + gym.displayName() + ": " + (explicit == null ? "default" : explicit)
                + " (resolved: " + resolved + ", generation " + generation + ", definition "
                + (resolved != null && BadgeDefinitionRegistry.get(resolved).isPresent() ? "loaded" : "missing") + ")"));
        return 1;
    }

    /**
     * Assigns an explicit badge override to one gym. The argument is turned back into text and
     * re-parsed with `tryParse`. An id that fails to parse, or that has no loaded definition, is
     * rejected with a failure before anything is stored.
     */
    private static int badgeSet(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
            StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null) return 0;
        String rawId = ResourceLocationArgument.getId(ctx, "badge_id").toString();
        ResourceLocation badgeId = ResourceLocation.tryParse(rawId);
        if (badgeId == null || BadgeDefinitionRegistry.get(badgeId).isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Unknown badge definition: " + rawId));
            return 0;
        }
        // The override is written only after both checks have passed, so a rejected id leaves the
        // previous assignment in place.
        registry.setGymBadgeId(gym.gymUUID(), badgeId);
        ctx.getSource().sendSuccess(() -> Component.literal("Assigned " + badgeId + " to " + gym.displayName()), true);
        return 1;
    }

    /**
     * Storing null removes the override. `badgeInfo` then shows `default`, and resolution falls
     * back to the gym type's badge.
     */
    private static int badgeClear(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
            StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null) return 0;
        registry.setGymBadgeId(gym.gymUUID(), null);
        ctx.getSource().sendSuccess(() -> Component.literal(
            gym.displayName() + " now follows its gym-type badge default"), true);
        return 1;
    }

    /**
     * Raises the badge generation with a compare-and-set. The generation read just now is passed
     * as the expected value, and the registry reports `BUMPED`, `AT_MAX` or a different status.
     */
    private static int badgeBump(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
        GymRegistrySavedData.GymEntry gym = findUniqueGymByName(ctx, registry,
            StringArgumentType.getString(ctx, "gym_name"));
        if (gym == null) return 0;
        GymRegistrySavedData.BadgeGenerationBump result = registry.tryBumpBadgeGeneration(
            gym.gymUUID(), registry.getBadgeGeneration(gym.gymUUID()));
        // Any status other than `BUMPED` fails the command. `AT_MAX` gets its own message. Every
        // other status is treated as a concurrent change and the caller is told to retry.
        if (result.status() != GymRegistrySavedData.BadgeGenerationBumpStatus.BUMPED) {
            ctx.getSource().sendFailure(Component.literal(
                result.status() == GymRegistrySavedData.BadgeGenerationBumpStatus.AT_MAX
                    ? "Badge generation is already at the maximum"
                    : "Badge generation changed before the command completed; retry"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
            "Bumped " + gym.displayName() + " badge generation to " + result.generation()), true);
        // Returns the new generation instead of 1. For example, a bump from 3 to 4 gives the
        // command result 4, which command blocks and `execute store` can read.
        return result.generation();
    }

    /**
     * Re-grants a badge the player has already earned, using only the player's own ledger. The
     * selector is first tried as a UUID. If `UUID.fromString` rejects it, the selector is matched
     * case-insensitively against the gym names stored in the earned badges. Zero matches or more
     * than one match both fail without granting anything.
     */
    private static int badgeReissue(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String selector = StringArgumentType.getString(ctx, "gym_name_or_gym_uuid").strip();
            LeaguePlayerData data = Services.playerData().getLeagueData(target);
            List<Map.Entry<UUID, LeaguePlayerData.EarnedBadge>> matches;
            try {
                UUID gymUUID = UUID.fromString(selector);
                LeaguePlayerData.EarnedBadge badge = data.getEarnedBadge(gymUUID);
                // A UUID with no ledger entry produces an empty list, so it reaches the same "no
                // earned badge" failure as an unknown name.
                matches = badge == null ? List.of() : List.of(Map.entry(gymUUID, badge));
            } catch (IllegalArgumentException notUuid) {
                matches = data.getEarnedBadges().entrySet().stream()
                    .filter(entry -> entry.getValue().gymName().equalsIgnoreCase(selector))
                    .toList();
            }
            if (matches.isEmpty()) {
                ctx.getSource().sendFailure(Component.literal(
                    target.getGameProfile().getName() + " has no earned badge for " + selector));
                return 0;
            }
            // Two ledger entries can carry the same stored gym name under different gym UUIDs. In
            // that case the admin must name the gym by UUID instead.
            if (matches.size() > 1) {
                ctx.getSource().sendFailure(Component.literal(
                    "Multiple ledger entries match that gym name; use a gym UUID"));
                return 0;
            }
            Map.Entry<UUID, LeaguePlayerData.EarnedBadge> match = matches.getFirst();
            // The ledger stores the badge id as text. An entry that no longer parses as a resource
            // location is refused instead of being reissued with a broken id.
            ResourceLocation badgeId = ResourceLocation.tryParse(match.getValue().badgeId());
            if (badgeId == null) {
                ctx.getSource().sendFailure(Component.literal("Stored badge id is malformed"));
                return 0;
            }
            // The snapshot is built from the ledger entry's stored gym name, badge id, generation
            // and award time, not from the gym's current registry state. A reissue therefore
            // reproduces the original grant even if the gym was renamed or bumped since.
            BadgeAwardService.reissue(target, new BadgeGrantSnapshot(
                match.getKey(), match.getValue().gymName(), badgeId, match.getValue().generation(),
                target.getUUID(), target.getGameProfile().getName(), match.getValue().awardedAtMs()));
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Reissued " + match.getValue().gymName() + " badge to "
                    + target.getGameProfile().getName()), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "reissue a gym badge", e);
        }
    }

    /**
     * Registration runs in a fixed order. It finds the nearest owned gym, requires it to be
     * `UNREGISTERED`, and runs the structure validator. It then normalises and checks the name for
     * length and for availability. Only after all of that does it change the controller and
     * register it. Any early return leaves the controller and the registry untouched.
     */
    private static int register(CommandContext<CommandSourceStack> ctx, String name) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();

            // Find nearest owned gym
            GymControllerBlockEntity gym = findNearestOwnedGym(player);
            if (gym == null) {
                ctx.getSource().sendFailure(Component.literal("No owned gym found nearby!"));
                return 0;
            }

            // A gym already at `REGISTERED` or `SANCTIONED` is refused here. Tier changes after
            // that go through the admin `promote`, `demote` and `set-type` commands.
            if (gym.getGymType() != GymType.UNREGISTERED) {
                ctx.getSource().sendFailure(Component.literal("Gym is already registered!"));
                return 0;
            }

            // Validate
            var result = RegistrationValidator.validate(gym);
            if (!result.passed()) {
                ctx.getSource().sendFailure(
                    Component.literal("Registration failed: " + result.message()).withStyle(ChatFormatting.RED));
                return 0;
            }

            GymRegistrySavedData registry = GymRegistrySavedData.get(player.level());
            // With no argument, the controller's current display name is reused. Surrounding
            // whitespace is stripped, so "  Rock Hall " becomes "Rock Hall" before it is
            // validated.
            String normalizedName = (name == null ? gym.getLeagueDisplayName() : name).strip();
            if (!GymRegistrySavedData.isValidDisplayName(normalizedName)) {
                ctx.getSource().sendFailure(Component.literal(
                    "Gym names must contain 1-128 characters.").withStyle(ChatFormatting.RED));
                return 0;
            }
            // Availability is checked against the registry using both the name and this gym's
            // UUID, and a taken name fails before any change is made.
            if (!registry.isDisplayNameAvailable(normalizedName, gym.getGymUUID())) {
                ctx.getSource().sendFailure(Component.literal(
                    "A gym named \"" + normalizedName + "\" already exists.").withStyle(ChatFormatting.RED));
                return 0;
            }
            // The controller gets its name and `REGISTERED` type before `registerGym` is called,
            // so the registry reads a controller that already carries both.
            gym.setLeagueDisplayName(normalizedName);
            gym.setGymType(GymType.REGISTERED);

            // Register in world data
            registry.registerGym(gym);

            ctx.getSource().sendSuccess(
                () -> Component.literal("Gym \"" + gym.getLeagueDisplayName() + "\" registered!")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "register a gym", e);
        }
    }

    /**
     * Changes only the display name of the caller's nearest registered gym. It applies the same
     * strip, length and availability checks as `register`, and then sets the name on the
     * controller. No registry method is called here.
     */
    private static int rename(CommandContext<CommandSourceStack> ctx, String name) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            GymControllerBlockEntity gym = findNearestOwnedGym(player);
            if (gym == null) {
                ctx.getSource().sendFailure(Component.literal("No owned gym found nearby!"));
                return 0;
            }

            if (gym.getGymType() == GymType.UNREGISTERED) {
                ctx.getSource().sendFailure(Component.literal(
                    "Gym is not registered — use /gym register <name> first.").withStyle(ChatFormatting.RED));
                return 0;
            }

            // A null name becomes the empty string, which fails the 1-128 character check.
            String normalizedName = name == null ? "" : name.strip();
            if (!GymRegistrySavedData.isValidDisplayName(normalizedName)) {
                ctx.getSource().sendFailure(Component.literal(
                    "Gym names must contain 1-128 characters.").withStyle(ChatFormatting.RED));
                return 0;
            }
            GymRegistrySavedData registry = GymRegistrySavedData.get(player.level());
            if (!registry.isDisplayNameAvailable(normalizedName, gym.getGymUUID())) {
                ctx.getSource().sendFailure(Component.literal(
                    "A gym named \"" + normalizedName + "\" already exists.").withStyle(ChatFormatting.RED));
                return 0;
            }

            gym.setLeagueDisplayName(normalizedName);
            ctx.getSource().sendSuccess(
                () -> Component.literal("Gym renamed to \"" + gym.getLeagueDisplayName() + "\".")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rename a gym", e);
        }
    }
    
    /**
     * Lets an owner return a `REGISTERED` gym to `UNREGISTERED`. The controller is changed first,
     * and the registry then gets the same type through `updateGymType`.
     */
    private static int unregister(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            
            GymControllerBlockEntity gym = findNearestOwnedGym(player);
            if (gym == null) {
                ctx.getSource().sendFailure(Component.literal("No owned gym found nearby!"));
                return 0;
            }
            
            if (gym.getGymType() == GymType.UNREGISTERED) {
                ctx.getSource().sendFailure(Component.literal("Gym is not registered!"));
                return 0;
            }
            
            // Sanctioned gyms are refused here. Only the admin `demote` and `set-type` commands
            // can move them down.
            if (gym.getGymType() == GymType.SANCTIONED) {
                ctx.getSource().sendFailure(Component.literal("Sanctioned gyms can only be unregistered by admins!"));
                return 0;
            }
            
            // The name is captured before the type change so the success message can show it.
            String gymName = gym.getLeagueDisplayName();
            gym.setGymType(GymType.UNREGISTERED);
            GymRegistrySavedData.get(player.level()).updateGymType(gym.getGymUUID(), GymType.UNREGISTERED);
            
            ctx.getSource().sendSuccess(
                () -> Component.literal("Gym \"" + gymName + "\" unregistered.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "unregister a gym", e);
        }
    }
    
    /**
     * Prints the nearest owned gym's stored counters. Creator earnings, activity status and
     * engagement score appear only for gyms above `UNREGISTERED`.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            
            GymControllerBlockEntity gym = findNearestOwnedGym(player);
            if (gym == null) {
                ctx.getSource().sendFailure(Component.literal("No owned gym found nearby!"));
                return 0;
            }
            
            ctx.getSource().sendSystemMessage(
                Component.literal("=== " + gym.getLeagueDisplayName() + " ===").withStyle(ChatFormatting.GOLD));
            ctx.getSource().sendSystemMessage(
                Component.literal("Status: " + gym.getGymType().getDisplayName()).withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(
                Component.literal("Owner: " + gym.getOwnerName()).withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(
                Component.literal("Position: " + gym.getBlockPos().toShortString()).withStyle(ChatFormatting.GRAY));
            ctx.getSource().sendSystemMessage(
                Component.literal("Total Completions: " + gym.getTotalLeagueCompletions()).withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(
                Component.literal("This Week: " + gym.getCompletionsThisWeek() + " completions, " + 
                    gym.getUniquePlayersThisWeek() + " unique players").withStyle(ChatFormatting.WHITE));
            
            if (gym.getGymType() != GymType.UNREGISTERED) {
                ctx.getSource().sendSystemMessage(
                    Component.literal("Creator Earnings: " + gym.getCreatorEarningsTotal() + " LP generated")
                        .withStyle(ChatFormatting.YELLOW));
                
                var activityStatus = EngagementCalculator.calculateActivityStatus(gym);
                float engagementScore = EngagementCalculator.calculateEngagementScore(gym);
                
                // The bonus multiplier is shown with one decimal place, so 1.5 prints as `1.5x
                // bonus`.
                ctx.getSource().sendSystemMessage(
                    Component.literal("Activity: " + activityStatus.getDisplayName() + 
                        " (" + String.format("%.1f", activityStatus.getBonusMultiplier()) + "x bonus)")
                        .withStyle(ChatFormatting.WHITE));
                // The engagement score is a fraction scaled to a whole percent. For example, 0.734
                // becomes 73.4, which prints as `73%`.
                ctx.getSource().sendSystemMessage(
                    Component.literal("Engagement Score: " + String.format("%.0f%%", engagementScore * 100))
                        .withStyle(ChatFormatting.WHITE));
            }
            
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect a gym", e);
        }
    }
    
    /**
     * Lists gyms from registry entries alone, without resolving controllers, so gyms in unloaded
     * chunks still appear. Owning no gyms is not an error and still returns 1.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            GymRegistrySavedData registry = GymRegistrySavedData.get(player.server);
            
            List<GymRegistrySavedData.GymEntry> gyms = registry.getGymsByOwner(player.getUUID());
            
            if (gyms.isEmpty()) {
                ctx.getSource().sendSystemMessage(
                    Component.literal("You don't own any gyms.").withStyle(ChatFormatting.GRAY));
                return 1;
            }
            
            ctx.getSource().sendSystemMessage(
                Component.literal("=== Your Gyms ===").withStyle(ChatFormatting.GOLD));
            
            for (var entry : gyms) {
                // The switch covers all three gym types, so adding a `GymType` constant breaks
                // compilation here until it gets a colour.
                ChatFormatting color = switch (entry.gymType()) {
                    case UNREGISTERED -> ChatFormatting.GRAY;
                    case REGISTERED -> ChatFormatting.GREEN;
                    case SANCTIONED -> ChatFormatting.LIGHT_PURPLE;
                };
                ctx.getSource().sendSystemMessage(
                    Component.literal("- " + entry.displayName() + " [" + entry.gymType().getDisplayName() + "] at " + entry.position().toShortString())
                        .withStyle(color));
            }
            
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "list owned gyms", e);
        }
    }
    
    /**
     * Sets any tier directly, including the gym's current tier. The type word is parsed before any
     * registry lookup, so a bad word fails without touching gym data. The gym must be uniquely
     * named and its controller loaded before the controller and the registry are both updated.
     */
    private static int setType(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            String typeStr = StringArgumentType.getString(ctx, "type");
            Optional<GymType> parsedType = GymType.tryParse(typeStr);
            if (parsedType.isEmpty()) {
                ctx.getSource().sendFailure(Component.literal(
                    "Unknown gym type \"" + typeStr + "\". Expected unregistered, registered, or sanctioned.")
                    .withStyle(ChatFormatting.RED));
                return 0;
            }
            GymType newType = parsedType.get();
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) return 0;
            GymControllerBlockEntity gym = resolveLoadedGym(ctx, registry, entry);
            if (gym == null) return 0;

            // The old type is read from the loaded controller, not from the registry entry, so the
            // message reports what the block actually held.
            GymType oldType = gym.getGymType();
            gym.setGymType(newType);
            registry.updateGymType(gym.getGymUUID(), newType);
            
            ctx.getSource().sendSuccess(
                () -> Component.literal("Set \"" + entry.displayName() + "\" from " + 
                    oldType.getDisplayName() + " to " + newType.getDisplayName())
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set a gym type", e);
        }
    }
    
    /**
     * Reads only the caller's own league data, and unlike the other handlers it has no
     * world-authority check. It prints the current balance, the lifetime earned and spent totals,
     * and the completion counts.
     */
    private static int showPoints(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            LeaguePlayerData data = Services.playerData().getLeagueData(player);
            
            ctx.getSource().sendSystemMessage(
                Component.literal("=== League Points ===").withStyle(ChatFormatting.GOLD));
            ctx.getSource().sendSystemMessage(
                Component.literal("Current: " + data.getLeaguePoints() + " LP").withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(
                Component.literal("Total Earned: " + data.getTotalPointsEarned() + " LP").withStyle(ChatFormatting.GRAY));
            ctx.getSource().sendSystemMessage(
                Component.literal("Total Spent: " + data.getTotalPointsSpent() + " LP").withStyle(ChatFormatting.GRAY));
            ctx.getSource().sendSystemMessage(
                Component.literal("Gyms Completed: " + data.getTotalGymsCompleted() + 
                    " (" + data.getUniqueGymsCompleted() + " unique)").withStyle(ChatFormatting.GRAY));
            
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "show league points", e);
        }
    }
    
    /**
     * Reachable from the player `showcase` branch and the admin `showcase` branch. The whole
     * summary comes from `ShowcaseManager` as a single component, and this handler has no
     * exception handling of its own.
     */
    private static int showShowcase(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        ctx.getSource().sendSystemMessage(
            ShowcaseManager.getShowcaseInfo(ctx.getSource().getServer()));
        return 1;
    }

    private static int rotateShowcase(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            MinecraftServer server = ctx.getSource().getServer();
            // A null UUID means the manager found no eligible Frontier gym, so nothing was
            // rotated.
            UUID gymUUID = ShowcaseManager.forceRotate(server);
            if (gymUUID == null) {
                ctx.getSource().sendFailure(Component.literal(
                    "No active Frontier gym is eligible for the showcase."));
                return 0;
            }
            GymRegistrySavedData.GymEntry entry = GymRegistrySavedData.get(server).getGym(gymUUID);
            // If the chosen gym has no registry entry, its UUID text is shown in place of a name.
            String name = entry != null ? entry.displayName() : gymUUID.toString();
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Rotated the showcase to \"" + name + "\".").withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rotate the gym showcase", e);
        }
    }

    /**
     * Pins the showcase to one named gym. The registry entry's tier must map to the Frontier
     * league before `ShowcaseManager` is asked. A false result from the manager is reported as an
     * orphaned or stale gym.
     */
    private static int setShowcase(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            MinecraftServer server = ctx.getSource().getServer();
            GymRegistrySavedData registry = GymRegistrySavedData.get(server);
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) return 0;
            if (entry.gymType().getLeagueType() != LeagueType.FRONTIER) {
                ctx.getSource().sendFailure(Component.literal(
                    "Only active Frontier gyms can be showcased."));
                return 0;
            }
            if (!ShowcaseManager.forceSetShowcase(entry.gymUUID(), server)) {
                ctx.getSource().sendFailure(Component.literal(
                    "Gym is orphaned or its global classification is stale; validate the registry first."));
                return 0;
            }
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Set the showcase to \"" + entry.displayName() + "\".")
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set the gym showcase", e);
        }
    }

    private static int pruneShowcase(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            // The manager returns how many tracking entries it removed. A count of 1 prints
            // "entry.", while 0 or 3 print "entries.".
            int pruned = ShowcaseManager.pruneStaleShowcaseTracking(ctx.getSource().getServer());
            ctx.getSource().sendSuccess(() -> Component.literal(
                "Pruned " + pruned + " stale showcase tracking entr"
                    + (pruned == 1 ? "y." : "ies."))
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "prune gym showcase tracking", e);
        }
    }

    /**
     * Only prints a pointer to the Gym Anchor block and returns 0. The `name` argument is accepted
     * but never read.
     */
    private static int teleportToGym(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        ctx.getSource().sendSystemMessage(
            Component.literal("Use a Gym Anchor block to teleport to gyms.")
                .withStyle(ChatFormatting.YELLOW));
        return 0;
    }
    
    /**
     * Asks the registry for the owner's nearest gym by UUID, current dimension and block position,
     * then resolves that entry to its controller. A null comes back both when no entry exists and
     * when the controller cannot be resolved. Every caller reports both cases as "No owned gym
     * found nearby!".
     */
    private static GymControllerBlockEntity findNearestOwnedGym(ServerPlayer player) {
        GymRegistrySavedData registry = GymRegistrySavedData.get(player.server);
        GymRegistrySavedData.GymEntry entry = registry.getNearestOwnedGym(
            player.getUUID(), player.level().dimension().location(), player.blockPosition());
        return entry == null ? null : registry.resolveGym(player.server, entry);
    }

    /**
     * Requires exactly one registry entry with this display name. Zero matches and multiple
     * matches each send their own failure to the source and return null, so callers just return 0.
     * For example, two entries named "Rock Hall" produce a refusal that lists both UUIDs.
     */
    private static GymRegistrySavedData.GymEntry findUniqueGymByName(
        CommandContext<CommandSourceStack> ctx, GymRegistrySavedData registry, String gymName) {
        List<GymRegistrySavedData.GymEntry> matches = registry.getGymsByName(gymName);
        if (matches.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No gym found with name: \"" + gymName + "\"")
                .withStyle(ChatFormatting.RED));
            return null;
        }
        if (matches.size() > 1) {
            String ids = matches.stream()
                .map(entry -> entry.gymUUID().toString())
                .collect(Collectors.joining(", "));
            ctx.getSource().sendFailure(Component.literal(
                "Refusing ambiguous gym name \"" + gymName + "\"; matching UUIDs: " + ids
                    + ". Repair the duplicate registry identities before retrying.")
                .withStyle(ChatFormatting.RED));
            return null;
        }
        return matches.getFirst();
    }

    /**
     * Resolves the controller recorded for a registry entry only when its
     * dimension exists and its chunk is already loaded, reporting each
     * failure to the command source.
     */
    private static GymControllerBlockEntity resolveLoadedGym(
        CommandContext<CommandSourceStack> ctx, GymRegistrySavedData registry,
        GymRegistrySavedData.GymEntry entry) {
        // The registry stores the dimension as a resource location, so it is turned back into a
        // dimension key before the server can look up the level.
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, entry.dimension());
        ServerLevel level = ctx.getSource().getServer().getLevel(dimension);
        if (level == null) {
            ctx.getSource().sendFailure(Component.literal(
                "Gym \"" + entry.displayName() + "\" is in unavailable dimension "
                    + entry.dimension() + ".").withStyle(ChatFormatting.RED));
            return null;
        }
        // The loaded check comes before `resolveGym`. An unloaded chunk is therefore reported as
        // unloaded instead of as a missing controller.
        if (!level.isLoaded(entry.position())) {
            ctx.getSource().sendFailure(Component.literal(
                "Gym \"" + entry.displayName() + "\" is currently unloaded at "
                    + entry.dimension() + " " + entry.position().toShortString()
                    + "; load its chunk before changing it.").withStyle(ChatFormatting.YELLOW));
            return null;
        }
        GymControllerBlockEntity gym = registry.resolveGym(ctx.getSource().getServer(), entry);
        // A null here means the chunk is loaded but no matching controller is at the recorded
        // position. The failure is reported, and null still falls through to the return.
        if (gym == null) {
            ctx.getSource().sendFailure(Component.literal(
                "Gym \"" + entry.displayName() + "\" no longer has its controller at the "
                    + "registered position.").withStyle(ChatFormatting.RED));
        }
        return gym;
    }
    
    /**
     * Prints the total gym count and the count for each of the three tiers, all taken from the
     * registry without resolving any controllers.
     */
    private static int registryStats(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
        
        ctx.getSource().sendSystemMessage(
            Component.literal("=== Gym Registry Stats ===").withStyle(ChatFormatting.GOLD));
        ctx.getSource().sendSystemMessage(
            Component.literal("Total Gyms: " + registry.getGymCount()).withStyle(ChatFormatting.WHITE));
        ctx.getSource().sendSystemMessage(
            Component.literal("  Unregistered: " + registry.getGymCountByType(GymType.UNREGISTERED))
                .withStyle(ChatFormatting.GRAY));
        ctx.getSource().sendSystemMessage(
            Component.literal("  Registered: " + registry.getGymCountByType(GymType.REGISTERED))
                .withStyle(ChatFormatting.GREEN));
        ctx.getSource().sendSystemMessage(
            Component.literal("  Sanctioned: " + registry.getGymCountByType(GymType.SANCTIONED))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect the gym registry", e);
        }
    }
    
    /**
     * Checks every registered gym. If its dimension is missing or its chunk is unloaded, it counts
     * as unavailable. If its controller resolves, it counts as valid. Otherwise it counts as
     * invalid. The cross-store invariant checker then looks for showcase and session references to
     * unknown gyms and for names shared by several gyms. For example, five gyms with one unloaded
     * prints 4 valid and 1 unavailable in yellow, and returns 0.
     */
    private static int validateRegistry(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
            List<GymRegistrySavedData.GymEntry> registeredGyms = registry.getRegisteredGyms();
            int valid = 0, invalid = 0, unavailable = 0;
            
            for (var entry : registeredGyms) {
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, entry.dimension());
                ServerLevel level = ctx.getSource().getServer().getLevel(dimension);
                if (level == null || !level.isLoaded(entry.position())) {
                    unavailable++;
                    ctx.getSource().sendSystemMessage(
                        Component.literal("Unavailable: " + entry.displayName()
                            + " at " + entry.dimension() + " " + entry.position().toShortString()
                            + " (dimension missing or chunk unloaded)")
                            .withStyle(ChatFormatting.YELLOW));
                } else if (registry.resolveGym(ctx.getSource().getServer(), entry) != null) {
                    valid++;
                } else {
                    invalid++;
                    ctx.getSource().sendSystemMessage(
                        Component.literal("Invalid: " + entry.displayName() + " at " + entry.position().toShortString())
                            .withStyle(ChatFormatting.RED));
                }
            }

            GymStateInvariantChecker.Report invariants = GymStateInvariantChecker.check(
                registry,
                GymSessionSavedData.get(ctx.getSource().getServer()),
                ShowcaseSavedData.get(ctx.getSource().getServer()));
            for (UUID gymUUID : invariants.invalidShowcaseIds()) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    "Invalid showcase reference: " + gymUUID).withStyle(ChatFormatting.RED));
            }
            for (var reference : invariants.invalidSessionReferences()) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    "Invalid session reference: player=" + reference.playerUUID()
                        + ", gym=" + reference.gymUUID()).withStyle(ChatFormatting.RED));
            }
            for (var duplicate : invariants.ambiguousGymNames().entrySet()) {
                ctx.getSource().sendSystemMessage(Component.literal(
                    "Ambiguous gym name \"" + duplicate.getKey() + "\": " + duplicate.getValue())
                    .withStyle(ChatFormatting.RED));
            }
            // Showcase and session problems are added into one count of cross-store reference
            // errors. Ambiguous names are counted separately as identity errors.
            int referenceErrors = invariants.invalidShowcaseIds().size()
                + invariants.invalidSessionReferences().size();
            int identityErrors = invariants.ambiguousGymNames().size();
            
            ctx.getSource().sendSystemMessage(
                Component.literal("Validation complete: " + valid + " valid, " + invalid +
                    " missing controller(s), " + unavailable + " unavailable controller(s), " +
                    referenceErrors + " invalid cross-store reference(s), " +
                    identityErrors + " ambiguous name(s)")
                    .withStyle(invalid <= 0 && unavailable <= 0 && referenceErrors <= 0
                        && identityErrors <= 0
                        ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            
            // The command result is 1 only when all four counts are zero, so scripts can tell a
            // clean registry from any problem.
            return invalid == 0 && unavailable == 0 && referenceErrors == 0 && identityErrors == 0 ? 1 : 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "validate the gym registry", e);
        }
    }
    
    /**
     * Admin command to purge orphaned battle clones.
     */
    private static int purgeClones(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            int totalRemoved = 0;
            
            // Scan all loaded levels for clone entities
            for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) {
                // Clones are collected first and discarded afterwards, so no entity is removed
                // while `getAllEntities` is still being iterated.
                List<PokemonEntity> clonesFound = new ArrayList<>();
                
                // Find all PokemonEntity instances
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof PokemonEntity pokemonEntity) {
                        Pokemon pkmn = pokemonEntity.getPokemon();
                        if (pkmn != null && CommonCobblemonEvents.isBattleClone(pkmn)) {
                            clonesFound.add(pokemonEntity);
                        }
                    }
                }
                
                if (!clonesFound.isEmpty()) {
                    ctx.getSource().sendSystemMessage(
                        Component.literal("Found " + clonesFound.size() + " battle clones in " + 
                            level.dimension().location().toString())
                            .withStyle(ChatFormatting.YELLOW));
                    
                    for (PokemonEntity entity : clonesFound) {
                        Pokemon pkmn = entity.getPokemon();
                        ctx.getSource().sendSystemMessage(
                            Component.literal("  - Removing: " + (pkmn != null ? pkmn.getSpecies().getName() : "unknown") +
                                " at [" + (int)entity.getX() + ", " + (int)entity.getY() + ", " + (int)entity.getZ() + "]")
                                .withStyle(ChatFormatting.GRAY));
                        entity.discard();
                    }
                    
                    totalRemoved += clonesFound.size();
                }
            }

            final int finalRemoved = totalRemoved;
            // Only an actual purge is broadcast to admins and logged. An empty sweep gets a
            // success message that is not broadcast.
            if (totalRemoved > 0) {
                ctx.getSource().sendSuccess(
                    () -> Component.literal("Purged " + finalRemoved + " orphaned battle clone(s)")
                        .withStyle(ChatFormatting.GREEN), true);
                Constants.LOG.info("[GymCommands] Admin {} purged {} battle clone(s)",
                    ctx.getSource().getTextName(), finalRemoved);
            } else {
                ctx.getSource().sendSuccess(
                    () -> Component.literal("No orphaned battle clones found - system is clean!")
                        .withStyle(ChatFormatting.GREEN), false);
            }
            
            // Also show tracking stats
            int trackedCount = CommonCobblemonEvents.getTrackedCloneCount();
            if (trackedCount > 0) {
                ctx.getSource().sendSystemMessage(
                    Component.literal("Note: " + trackedCount + " clone UUID(s) are being tracked for active battles")
                        .withStyle(ChatFormatting.GRAY));
            }
            
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "purge battle clones", e);
        }
    }
    
    /**
     * Admin command to promote a gym to the next tier.
     * Promotion path: Unregistered -> Registered -> Sanctioned (Tinker League)
     */
    private static int promoteGym(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) {
                return 0;
            }

            GymControllerBlockEntity gym = resolveLoadedGym(ctx, registry, entry);
            if (gym == null) return 0;
            
            // Determine next tier
            GymType oldType = gym.getGymType();
            // `SANCTIONED` maps to null, and null is used as the "already at the top" signal just
            // below.
            GymType newType = switch (oldType) {
                case UNREGISTERED -> GymType.REGISTERED;
                case REGISTERED -> GymType.SANCTIONED;
                case SANCTIONED -> null; // Already at max
            };
            
            if (newType == null) {
                ctx.getSource().sendFailure(Component.literal("Gym is already at maximum tier (Sanctioned/Tinker League).")
                    .withStyle(ChatFormatting.YELLOW));
                return 0;
            }
            
            // Promote the gym
            gym.setGymType(newType);
            // Marks the block entity as changed so its new type is saved with the chunk, then
            // writes the same type to the registry.
            gym.setChanged();
            registry.updateGymType(gym.getGymUUID(), newType);
            
            ctx.getSource().sendSuccess(
                () -> Component.literal("Promoted \"" + entry.displayName() + "\": ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(oldType.getDisplayName()).withStyle(getColorForType(oldType)))
                    .append(Component.literal(" -> ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(newType.getDisplayName()).withStyle(getColorForType(newType)))
                    .append(Component.literal(" (" + newType.getLeagueType().getDisplayName() + " League)")
                        .withStyle(ChatFormatting.GRAY)),
                true);
            
            // The log records the name exactly as the admin typed it, while the chat message uses
            // the registry's display name.
            Constants.LOG.info("[GymCommands] Admin {} promoted gym {} from {} to {}",
                ctx.getSource().getTextName(), gymName, oldType, newType);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "promote a gym", e);
        }
    }
    
    /**
     * Admin command to demote a gym to the previous tier.
     * Demotion path: Sanctioned -> Registered -> Unregistered
     */
    private static int demoteGym(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) {
                return 0;
            }

            GymControllerBlockEntity gym = resolveLoadedGym(ctx, registry, entry);
            if (gym == null) return 0;
            
            // Determine previous tier
            GymType oldType = gym.getGymType();
            // `UNREGISTERED` maps to null, which stops the command with an "already at minimum"
            // failure.
            GymType newType = switch (oldType) {
                case UNREGISTERED -> null; // Already at min
                case REGISTERED -> GymType.UNREGISTERED;
                case SANCTIONED -> GymType.REGISTERED;
            };
            
            if (newType == null) {
                ctx.getSource().sendFailure(Component.literal("Gym is already at minimum tier (Unregistered).")
                    .withStyle(ChatFormatting.YELLOW));
                return 0;
            }
            
            // Demote the gym
            gym.setGymType(newType);
            gym.setChanged();
            registry.updateGymType(gym.getGymUUID(), newType);
            
            ctx.getSource().sendSuccess(
                () -> Component.literal("Demoted \"" + entry.displayName() + "\": ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(oldType.getDisplayName()).withStyle(getColorForType(oldType)))
                    .append(Component.literal(" -> ").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(newType.getDisplayName()).withStyle(getColorForType(newType)))
                    .append(Component.literal(" (" + newType.getLeagueType().getDisplayName() + " League)")
                        .withStyle(ChatFormatting.GRAY)),
                true);
            
            Constants.LOG.info("[GymCommands] Admin {} demoted gym {} from {} to {}",
                ctx.getSource().getTextName(), gymName, oldType, newType);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "demote a gym", e);
        }
    }
    
    /**
     * Helper to get the color for a gym type.
     */
    private static ChatFormatting getColorForType(GymType type) {
        return switch (type) {
            case UNREGISTERED -> ChatFormatting.GRAY;
            case REGISTERED -> ChatFormatting.WHITE;
            case SANCTIONED -> ChatFormatting.GOLD;
        };
    }
    
    // --- Debug Commands ---
    
    /**
     * Shows the current player's active session(s) for debugging.
     */
    private static int debugSession(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            
            ctx.getSource().sendSystemMessage(
                Component.literal("=== Session Debug ===").withStyle(ChatFormatting.GOLD));
            ctx.getSource().sendSystemMessage(
                Component.literal("Player: " + player.getName().getString()).withStyle(ChatFormatting.WHITE));
            
            Map<UUID, PlayerGymSession> sessions = GymSessionManager.get().getPlayerSessions(player.getUUID());
            
            if (sessions.isEmpty()) {
                ctx.getSource().sendSystemMessage(
                    Component.literal("Active Sessions: None").withStyle(ChatFormatting.GRAY));
            } else {
                ctx.getSource().sendSystemMessage(
                    Component.literal("Active Sessions: " + sessions.size()).withStyle(ChatFormatting.GREEN));
                
                for (var entry : sessions.entrySet()) {
                    PlayerGymSession session = entry.getValue();
                    ctx.getSource().sendSystemMessage(
                        Component.literal(String.format("  - Gym %s: %d LP accumulated, %d/%d blocks claimed, %dm old",
                            entry.getKey().toString().substring(0, 8) + "...",
                            session.getAccumulatedLP(),
                            session.getClaimedBlockCount(),
                            session.getFrozenBudget().allocations().size(),
                            session.getSessionAgeMinutes()))
                            .withStyle(ChatFormatting.WHITE));
                }
            }
            
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect gym sessions", e);
        }
    }
    
    /**
     * Shows the top gym rankings with detailed scores.
     */
    private static int debugRanking(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
            List<GymRegistrySavedData.GymEntry> registeredGyms = registry.getRegisteredGyms();
        
        ctx.getSource().sendSystemMessage(
            Component.literal("=== Gym Rankings Debug ===").withStyle(ChatFormatting.GOLD));
        ctx.getSource().sendSystemMessage(
            Component.literal("Registered Gyms: " + registeredGyms.size()).withStyle(ChatFormatting.WHITE));
        
        int rank = 1;
        for (var entry : registeredGyms) {
            ChatFormatting color = entry.gymType() == GymType.SANCTIONED 
                ? ChatFormatting.GOLD : ChatFormatting.WHITE;
            ctx.getSource().sendSystemMessage(
                Component.literal(String.format("#%d: %s [%s]", rank++, entry.displayName(),
                    entry.gymType().getLeagueType().getDisplayName()))
                    .withStyle(color));
            GymMetrics metrics = registry.getMetrics(entry.gymUUID());
            if (metrics != null) {
                ctx.getSource().sendSystemMessage(Component.literal(String.format(
                    "  score %.1f | completion %.1f%% | activity %.1f | engagement %.1f%%",
                    metrics.dampedRankingScore(), metrics.completionRatio() * 100,
                    metrics.weeklyActivityScore(), metrics.engagementScore() * 100))
                    .withStyle(ChatFormatting.DARK_GRAY));
            }
            
            // `rank` is already incremented when this check runs, so after the tenth gym it is 11.
            // With 14 gyms, ten are printed followed by "... and 4 more". With exactly ten gyms,
            // no trailer is printed.
            if (rank > 10 && registeredGyms.size() > 10) {
                ctx.getSource().sendSystemMessage(
                    Component.literal("... and " + (registeredGyms.size() - 10) + " more")
                        .withStyle(ChatFormatting.GRAY));
                break;
            }
        }
        
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect gym rankings", e);
        }
    }
    
    /**
     * Shows detailed LP budget breakdown for a specific gym.
     */
    private static int debugBudget(CommandContext<CommandSourceStack> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            String gymName = StringArgumentType.getString(ctx, "gym_name");
            GymRegistrySavedData registry = GymRegistrySavedData.get(ctx.getSource().getServer());
            GymRegistrySavedData.GymEntry entry = findUniqueGymByName(ctx, registry, gymName);
            if (entry == null) return 0;

            GymControllerBlockEntity gym = resolveLoadedGym(ctx, registry, entry);
            if (gym == null) return 0;
            
            ctx.getSource().sendSystemMessage(
                Component.literal("=== LP Budget: " + gymName + " ===").withStyle(ChatFormatting.GOLD));
            ctx.getSource().sendSystemMessage(
                Component.literal("Type: " + gym.getGymType().getDisplayName() + 
                    " (" + gym.getGymType().getLeagueType().getDisplayName() + " League)")
                    .withStyle(ChatFormatting.WHITE));
            
            // Calculate budget
            LPBudgetCalculator.LPBudget budget = LPBudgetCalculator.calculate(gym);
            
            ctx.getSource().sendSystemMessage(
                Component.literal("Total Budget: " + budget.total() + " LP").withStyle(ChatFormatting.GREEN));
            ctx.getSource().sendSystemMessage(
                Component.literal("  Leader LP: " + budget.leaderLP()).withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(
                Component.literal("  Per Trainer LP: " + budget.trainerLP()).withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(
                Component.literal("  Per Puzzle LP: " + budget.puzzleLP()).withStyle(ChatFormatting.WHITE));
            
            // The structure snapshot supplies the trainer, locked trainer and puzzle counts and
            // the leader flag shown next to the allocation count.
            GymStructureSnapshot snapshot = gym.getOrCreateSnapshot();
            ctx.getSource().sendSystemMessage(
                Component.literal(String.format("Structure: %d trainers (%d locked), %d puzzles, %s leader",
                    snapshot.trainerPositions().size(),
                    snapshot.lockedTrainerPositions().size(),
                    snapshot.puzzlePositions().size(),
                    snapshot.hasLeader() ? "1" : "no"))
                    .withStyle(ChatFormatting.GRAY));
            
            ctx.getSource().sendSystemMessage(
                Component.literal("Allocations: " + budget.allocations().size() + " blocks")
                    .withStyle(ChatFormatting.GRAY));
            
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect a gym LP budget", e);
        }
    }
}
