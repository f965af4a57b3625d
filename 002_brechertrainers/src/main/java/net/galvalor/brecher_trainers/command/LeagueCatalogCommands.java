/*
 * Registers operator commands that list, create, rename and retire entries in the league catalog,
 * and that assign a loaded gym to a league. Catalog edits are built on a copy of the current
 * catalog. The copy is saved with the gym registry's league memberships and then broadcast to the
 * server. Both changing paths first require world authority from DeploymentPolicy, and they report
 * IllegalArgumentException as an error message with result 0. League IDs typed without a namespace
 * are suggested and resolved in the brecher_trainers namespace by the two shared helpers at the
 * end.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2232;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRegistrationService;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.LeagueCatalogSync;
import net.galvalor.brecher_trainers.league.LeagueDefinition;

public final class LeagueCatalogCommands {
    private LeagueCatalogCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("league")
                .requires(source -> source.method_9259(2));
        // Prints one line per catalog entry, labelling TINKER leagues official and every other
        // category unofficial, and returns the entry count as the command result.
        root.then(class_2170.method_9247("list").executes(ctx -> {
            LeagueCatalog.all().values().forEach(value -> ctx.getSource().method_45068(class_2561.method_43470(
                    value.id() + " — " + value.displayName() + " [" +
                            (value.category() == LeagueType.TINKER ? "official" : "unofficial") +
                            (value.retired() ? ", retired" : "") + "]")));
            return LeagueCatalog.all().size();
        }));
        // The three operations share one ID argument. Remove runs right after the ID, while create
        // and rename need a trailing greedy name, so a name may contain spaces.
        for (String operation : new String[]{"create", "rename", "remove"}) {
            RequiredArgumentBuilder<class_2168, class_2960> id = class_2170.method_9244("id", class_2232.method_9441())
                    .suggests((ctx, builder) -> suggestLeagueIds(LeagueCatalog.all().keySet().stream(), builder));
            if (operation.equals("remove")) id.executes(ctx -> mutate(ctx, operation));
            else id.then(class_2170.method_9244("name", StringArgumentType.greedyString())
                    .executes(ctx -> mutate(ctx, operation)));
            root.then(class_2170.method_9247(operation).then(id));
        }
        dispatcher.register(root);
    }

    /**
     * Works on a copy of the catalog, so a rejected edit or a failed save leaves the current
     * catalog as it was. IOException and IllegalArgumentException end with their message and
     * result 0; other exceptions propagate.
     */
    private static int mutate(CommandContext<class_2168> ctx, String operation) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            class_2960 id = resolveLeagueId(ctx, "id");
            LinkedHashMap<class_2960, LeagueDefinition> candidate = new LinkedHashMap<>(LeagueCatalog.all());
            LeagueDefinition old = candidate.get(id);
            if (operation.equals("create")) {
                // A retired ID is still in the catalog, so it cannot be created again.
                if (old != null) throw new IllegalArgumentException("League ID already exists");
                candidate.put(id, new LeagueDefinition(id,
                        StringArgumentType.getString(ctx, "name"), LeagueType.TINKER, false));
            } else {
                if (old == null) throw new IllegalArgumentException("Unknown league: " + id);
                // Remove keeps the entry, rewriting it with the old display name and retired set
                // to true. Rename keeps the category and the retired flag, so renaming a retired
                // league leaves it retired.
                boolean remove = operation.equals("remove");
                // The two default leagues may still be renamed; only their removal is refused.
                if (remove && (id.equals(LeagueCatalog.OFFICIAL) || id.equals(LeagueCatalog.UNOFFICIAL)))
                    throw new IllegalArgumentException("Default leagues cannot be removed");
                candidate.put(id, new LeagueDefinition(id,
                        remove ? old.displayName() : StringArgumentType.getString(ctx, "name"),
                        old.category(), remove || old.retired()));
            }
            // The broadcast runs only after the save returns without throwing.
            LeagueCatalog.save(candidate,
                    GymRegistrySavedData.get(ctx.getSource().method_9211()).leagueMemberships());
            LeagueCatalogSync.broadcast(ctx.getSource().method_9211());
            ctx.getSource().method_9226(() -> class_2561.method_43470("League catalog updated: " + id), true);
            return 1;
        } catch (IOException | IllegalArgumentException invalid) {
            ctx.getSource().method_9213(class_2561.method_43470(invalid.getMessage()));
            return 0;
        }
    }

    /**
     * Registers the gym admin league set command with a gym argument and a league_id argument.
     * Suggestions leave out retired leagues, but they do not restrict what can be typed.
     */
    public static void registerGymAssignment(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("gym").then(class_2170.method_9247("admin")
                .requires(source -> source.method_9259(2)).then(class_2170.method_9247("league")
                .then(class_2170.method_9247("set").then(class_2170.method_9244("gym", StringArgumentType.string())
                .then(class_2170.method_9244("league_id", class_2232.method_9441())
                .suggests((ctx, builder) -> suggestLeagueIds(LeagueCatalog.all().values().stream()
                        .filter(value -> !value.retired()).map(LeagueDefinition::id), builder))
                .executes(LeagueCatalogCommands::assign)))))));
    }

    private static int assign(CommandContext<class_2168> ctx) {
        if (!DeploymentPolicy.requireWorldAuthority(ctx.getSource())) return 0;
        try {
            MinecraftServer server = ctx.getSource().method_9211();
            GymRegistrySavedData registry = GymRegistrySavedData.get(server);
            String selector = StringArgumentType.getString(ctx, "gym");
            GymRegistrySavedData.GymEntry entry;
            // The selector is tried as a UUID first. UUID.fromString throws
            // IllegalArgumentException on other text, which switches to a name lookup that must
            // match exactly one gym, so zero or two matches are both rejected.
            try {
                entry = registry.getGym(UUID.fromString(selector));
            } catch (IllegalArgumentException notUuid) {
                List<GymRegistrySavedData.GymEntry> matches = registry.getGymsByName(selector);
                if (matches.size() != 1) throw new IllegalArgumentException(
                        "Use a gym UUID or an unambiguous quoted gym name");
                entry = matches.getFirst();
            }
            // A well-formed UUID that no registered gym has reaches this check as null.
            if (entry == null) throw new IllegalArgumentException("Unknown gym");
            GymControllerBlockEntity gym = GymCommands.resolveLoadedGym(ctx, registry, entry);
            if (gym == null) return 0;
            class_2960 id = resolveLeagueId(ctx, "league_id");
            GymRegistrationService.assign(gym, id, ctx.getSource());
            ctx.getSource().method_9226(() -> class_2561.method_43470("Assigned gym to " + LeagueCatalog.name(id)), true);
            return 1;
        } catch (IllegalArgumentException invalid) {
            ctx.getSource().method_9213(class_2561.method_43470(invalid.getMessage()));
            return 0;
        }
    }

    /**
     * Reads the raw text typed for the named argument. If it contains a colon, the parsed ID is
     * returned as is; otherwise its path is moved into the brecher_trainers namespace. For
     * example, kanto yields brecher_trainers:kanto, while other:kanto stays other:kanto. Throws
     * when no parsed node has that name.
     */
    static class_2960 resolveLeagueId(CommandContext<?> context, String argument) {
        class_2960 id = context.getArgument(argument, class_2960.class);
        for (ParsedCommandNode<?> node : context.getNodes())
            if (node.getNode().getName().equals(argument))
                return node.getRange().get(context.getInput()).contains(":") ? id :
                        class_2960.method_60655("brecher_trainers", id.method_12832());
        throw new IllegalArgumentException("Missing league ID argument: " + argument);
    }

    /**
     * Mirrors resolveLeagueId. Until a colon is typed, brecher_trainers IDs are offered by path
     * alone and other namespaces in full; once a colon is typed, every ID is offered in full.
     */
    static CompletableFuture<Suggestions> suggestLeagueIds(
            Stream<class_2960> ids, SuggestionsBuilder builder) {
        boolean qualified = builder.getRemaining().contains(":");
        return class_2172.method_9264(ids
                .map(id -> !qualified && id.method_12836().equals("brecher_trainers") ? id.method_12832() :
                    id.toString()), builder);
    }
}
