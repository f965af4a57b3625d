/*
 * Adds the operator reload, info, tier and tiers subcommands under the same league literal that
 * LeagueCatalogCommands.register sets up first. Reload prepares a new league catalog and reloads
 * the tier config from the brecher_trainers config directory. It installs the catalog only when
 * the config itself was installed, then refreshes clients and online players. The other three
 * commands only read the current LeagueConfig snapshot and per-player league data to print status
 * lines.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.config.ReloadResult;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.LeagueCatalogSync;
import net.galvalor.brecher_trainers.league.LeagueDefinition;
import net.galvalor.brecher_trainers.league.PlayerLeagueTier;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.ShopConfig;

/**
 * Admin commands for inspecting and reloading the league system.
 */
public class LeagueCommands {

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Catalog commands are registered first. Brigadier merges a second literal of the same
        // name into the existing league node, so both sets of subcommands share one root.
        LeagueCatalogCommands.register(dispatcher);
        dispatcher.register(class_2170.method_9247("league")
                .requires(src -> src.method_9259(2))

                .then(class_2170.method_9247("reload")
                        .executes(LeagueCommands::reloadConfig))

                .then(class_2170.method_9247("info")
                        .executes(LeagueCommands::showInfo))

                .then(class_2170.method_9247("tier")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(LeagueCommands::showPlayerTier)))

                .then(class_2170.method_9247("tiers")
                        .executes(LeagueCommands::showTierDistribution))
        );
    }

    private static int reloadConfig(CommandContext<class_2168> ctx) {
        try {
            Path configDir = Services.platform().getConfigDirectory()
                .resolve("brecher_trainers");
            // The player list is copied once, so the same players decide the reload flag below and
            // receive the notifications afterwards.
            List<class_3222> onlinePlayers = List.copyOf(
                ctx.getSource().method_9211().method_3760().method_14571());
            // The catalog candidate is prepared before the config reload, so an IOException or
            // IllegalArgumentException from it ends the command before any config is touched. Only
            // a world-authority server passes the registry's league memberships; otherwise an
            // empty list is used.
            Map<class_2960, LeagueDefinition> catalogCandidate =
                    LeagueCatalog.prepareReload(DeploymentPolicy.isWorldAuthority() ?
                    GymRegistrySavedData.get(ctx.getSource().method_9211()).leagueMemberships() : List.of());
            // The second argument is true when at least one player in the snapshot is online.
            ReloadResult result = LeagueConfig.reload(configDir, !onlinePlayers.isEmpty());
            // When the config was not installed, the prepared catalog is dropped as well, so
            // neither one changes.
            if (!result.installed()) {
                ctx.getSource().method_9213(class_2561.method_43470(
                        "League config was not changed: " + result.summary()));
                return 0;
            }
            // The catalog is installed and broadcast only after the config reload reported
            // success.
            LeagueCatalog.install(catalogCandidate);
            LeagueCatalogSync.broadcast(ctx.getSource().method_9211());
            LeagueConfigSnapshot cfg = result.snapshot();
            ShopConfig.get().warnUnreachableTierGates();

            // Notify each online player of their current tier and resync open shops.
            for (class_3222 player : onlinePlayers) {
                PlayerLeagueTier.checkAndNotify(player);
                if (player.field_7512 instanceof LeagueShopMenu m) {
                    m.resyncShopData(player);
                }
            }

            String message = "Reloaded league config: "
                    + cfg.getTierCount() + " tier(s)"
                    + (cfg.leagueEnabled ? "" : " (league disabled)")
                    + ", catalog hash " + cfg.tierCatalogHash();
            ctx.getSource().method_9226(
                () -> class_2561.method_43470(message).method_27692(class_124.field_1060), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            ctx.getSource().method_9213(class_2561.method_43470(
                    "League config was not changed: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(),
                    "reload the league config", e);
        }
    }

    /**
     * Always returns 1. It prints one summary line built from the snapshot, then one line per
     * tier.
     */
    private static int showInfo(CommandContext<class_2168> ctx) {
        LeagueConfigSnapshot cfg = LeagueConfig.get();

        StringBuilder info = new StringBuilder();
        info.append("League: ").append(cfg.leagueEnabled ? "enabled" : "disabled");

        info.append(" | Tiers: ").append(cfg.getTierCount());
        info.append(" | Mode: ").append(cfg.deploymentMode);
        info.append(" | Schema: ").append(cfg.schemaVersion);
        info.append(" | Catalog: ").append(cfg.catalogIdentity)
                .append('/').append(cfg.tierCatalogHash());
        // An empty accepted previous hash is shown as none.
        info.append(" | Previous: ").append(cfg.acceptedPreviousCatalogHash.isEmpty()
                ? "none" : cfg.acceptedPreviousCatalogHash);
        info.append(" | World authority: ").append(cfg.ownsWorldState() ? "local" : "remote");

        ctx.getSource().method_45068(
            class_2561.method_43470(info.toString()).method_27692(class_124.field_1068));

        // List each tier's threshold and name
        for (int i = 1; i <= cfg.getTierCount(); i++) {
            int idx = i - 1;
            ctx.getSource().method_45068(
                class_2561.method_43470("  Tier " + i + " '" + cfg.tierNameAt(i) + "': "
                    + ">= " + cfg.tierMinEarnedAt(idx) + " LP earned, "
                    + ">= " + cfg.tierMinUniqueClearsAt(idx) + " unique clears, "
                    + ">= " + cfg.tierMinWinsAt(idx) + " wins"
                ).method_27692(class_124.field_1080));
        }
        return 1;
    }

    private static int showPlayerTier(CommandContext<class_2168> ctx) {
        // Any exception, including failure to resolve the player argument, is routed through
        // CommandFeedback.unexpected.
        try {
            class_3222 target = class_2186.method_9315(ctx, "player");
            LeaguePlayerData data = Services.playerData().getLeagueData(target);

            PlayerLeagueTier.TierResult result = PlayerLeagueTier.evaluate(data);
            // Only tiers 1 and above get a quoted name; tier 0 is printed as a bare number.
            String tierName = result.tier() >= 1 ? " '" + result.name() + "'" : "";

            ctx.getSource().method_45068(
                class_2561.method_43470(target.method_5477().getString()
                        + ": Tier " + result.tier() + tierName
                        + " (earned " + data.getTotalPointsEarned() + " LP, "
                        + "unique clears " + data.getUniqueGymsCompleted() + ", "
                        + "wins " + data.getBattlesWon() + "; notified marker "
                        + data.getHighestTierNotified() + ")"
                ).method_27692(class_124.field_1068));
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(),
                    "inspect a player league tier", e);
        }
    }

    /**
     * Counts only online players by current tier, and returns 1 even when tiers are disabled.
     */
    private static int showTierDistribution(CommandContext<class_2168> ctx) {
        LeagueConfigSnapshot cfg = LeagueConfig.get();
        // A disabled league or a tier count of 0 or less prints a notice instead of a table.
        if (!cfg.leagueEnabled || cfg.getTierCount() <= 0) {
            ctx.getSource().method_45068(
                class_2561.method_43470("Tiers are disabled (tier_count: 0 or league disabled).")
                    .method_27692(class_124.field_1080));
            return 1;
        }

        List<class_3222> players = ctx.getSource().method_9211()
            .method_3760().method_14571();

        // Slot 0 holds unranked players and slots 1 up to the tier count hold ranked ones, so 3
        // tiers give a 4-slot array. currentTier must return a value in that range, or the
        // increment throws ArrayIndexOutOfBoundsException.
        int[] tierCounts = new int[cfg.getTierCount() + 1];
        for (class_3222 p : players) {
            int tier = PlayerLeagueTier.currentTier(Services.playerData().getLeagueData(p));
            tierCounts[tier]++;
        }

        ctx.getSource().method_45068(
            class_2561.method_43470("Tier distribution (" + players.size()
                + " online player(s) — offline players not counted):")
                .method_27692(class_124.field_1068));
        // The loop starts at 0, so the unranked count is printed first, and every tier is listed
        // even when its count is 0.
        for (int i = 0; i <= cfg.getTierCount(); i++) {
            String name = i >= 1 ? " '" + cfg.tierNameAt(i) + "'" : " (unranked)";
            int count = tierCounts[i];
            ctx.getSource().method_45068(
                class_2561.method_43470("  Tier " + i + name + ": " + count)
                    .method_27692(class_124.field_1080));
        }
        return 1;
    }
}
