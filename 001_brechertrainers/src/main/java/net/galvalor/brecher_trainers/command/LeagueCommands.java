/*
 * Provides the operator-only /league command, with subcommands to reload the league tier
 * configuration and inspect it. Reload installs a new snapshot through LeagueConfig, then checks
 * the shop's tier gates again and, for each online player, runs the tier check and resends shop
 * data if a shop menu is open. The info, tier and tiers subcommands read the current snapshot from
 * LeagueConfig.get(), and tier and tiers also read per-player data from the player data service,
 * turning the results into chat lines. Reload and the single-player lookup send any exception to
 * CommandFeedback.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.config.ReloadResult;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.league.PlayerLeagueTier;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.ShopConfig;

/**
 * League command.
 * 
 * Commands:
 * - /league reload   — Reload the league config from the config directory (no restart needed)
 * - /league info     — Show current league configuration summary
 * - /league tier <player> — Show a player's current league tier
 * - /league tiers    — Show how many online players are in each tier
 */
public class LeagueCommands {
    
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("league")
                .requires(src -> src.hasPermission(2)) // OP level 2
                .then(Commands.literal("reload")
                    .executes(LeagueCommands::reloadConfig)
                )
                .then(Commands.literal("info")
                    .executes(LeagueCommands::showInfo)
                )
                .then(Commands.literal("tier")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(LeagueCommands::showPlayerTier)
                    )
                )
                .then(Commands.literal("tiers")
                    .executes(LeagueCommands::showTierDistribution)
                )
        );
    }
    
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        try {
            Path configDir = Services.platform().getConfigDirectory().resolve("brecher_trainers");
            // Copied once before the reload, so the online flag passed to reload and the later
            // notify loop work on the same set of players.
            List<ServerPlayer> onlinePlayers = List.copyOf(ctx.getSource().getServer().getPlayerList().getPlayers());
            ReloadResult result = LeagueConfig.reload(configDir, !onlinePlayers.isEmpty());
            // When nothing was installed, the reason in the summary is shown and none of the
            // follow-up steps run.
            if (!result.installed()) {
                ctx.getSource().sendFailure(Component.literal("League config was not changed: " + result.summary()));
                return 0;
            }
            LeagueConfigSnapshot cfg = result.snapshot();

            // Re-check the shop's tier gates against the reloaded tiers.
            ShopConfig.get().warnUnreachableTierGates();
            // Each player in the copied list is checked against the new tiers; a player with a
            // LeagueShopMenu open also has shop data resent, so the open screen matches the new
            // config.
            for (ServerPlayer player : onlinePlayers) {
                PlayerLeagueTier.checkAndNotify(player);
                // Resync shop data for players with the shop open
                if (player.containerMenu instanceof LeagueShopMenu shopMenu) {
                    shopMenu.resyncShopData(player);
                }
            }
            
            // Example: three tiers with the league off gives "Reloaded league config: 3 tier(s)
            // (league disabled), catalog hash ..."; the suffix appears only when disabled.
            String message = "Reloaded league config: "
                + cfg.getTierCount() + " tier(s)"
                + (cfg.leagueEnabled ? "" : " (league disabled)")
                + ", catalog hash " + cfg.tierCatalogHash();
            
            // The true flag also broadcasts the success line to other operators.
            ctx.getSource().sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "reload the league config", e);
        }
    }
    
    private static int showInfo(CommandContext<CommandSourceStack> ctx) {
        // Read-only; no try/catch here, unlike reload and the tier lookup.
        LeagueConfigSnapshot cfg = LeagueConfig.get();
        
        ctx.getSource().sendSystemMessage(Component.literal(
            "League: " + (cfg.leagueEnabled ? "enabled" : "disabled")
            + " | Tiers: " + cfg.getTierCount()
            + " | Mode: " + cfg.deploymentMode
            + " | Schema: " + cfg.schemaVersion
            + " | Catalog: " + cfg.catalogIdentity + "/" + cfg.tierCatalogHash()
            + " | Previous: "
            + (cfg.acceptedPreviousCatalogHash.isEmpty() ? "none" : cfg.acceptedPreviousCatalogHash)
            + " | World authority: " + (cfg.ownsWorldState() ? "local" : "remote")
        ).withStyle(ChatFormatting.WHITE));
        
        // Tier names are looked up 1-based but thresholds 0-based, hence i - 1; tier 1 prints the
        // name at 1 and the thresholds at index 0. With zero tiers no rows are printed.
        for (int i = 1; i <= cfg.getTierCount(); i++) {
            ctx.getSource().sendSystemMessage(Component.literal(
                "  Tier " + i + " '" + cfg.tierNameAt(i) + "': "
                + ">= " + cfg.tierMinEarnedAt(i - 1) + " LP earned, "
                + ">= " + cfg.tierMinUniqueClearsAt(i - 1) + " unique clears, "
                + ">= " + cfg.tierMinWinsAt(i - 1) + " wins"
            ).withStyle(ChatFormatting.GRAY));
        }
        
        return 1;
    }
    
    private static int showPlayerTier(CommandContext<CommandSourceStack> ctx) {
        try {
        // Lookup and evaluation both sit inside the try, so an exception from either goes to
        // CommandFeedback.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        LeaguePlayerData data = Services.playerData().getLeagueData(target);
        
        PlayerLeagueTier.TierResult result = PlayerLeagueTier.evaluate(data);
        
        // Tier 0 is unranked and prints no name; tiers from 1 up add the quoted name.
        String tierInfo = result.tier() >= 1 ? " '" + result.name() + "'" : "";
        ctx.getSource().sendSystemMessage(Component.literal(
            target.getName().getString() + ": Tier " + result.tier() + tierInfo
            + " (earned " + data.getTotalPointsEarned() + " LP, unique clears "
            + data.getUniqueGymsCompleted() + ", wins " + data.getBattlesWon()
            + "; notified marker " + data.getHighestTierNotified() + ")"
        ).withStyle(ChatFormatting.WHITE));
        return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect a player league tier", e);
        }
    }
    
    private static int showTierDistribution(CommandContext<CommandSourceStack> ctx) {
        LeagueConfigSnapshot cfg = LeagueConfig.get();
        
        // A disabled league or a tier count of zero or less prints a notice but still returns 1,
        // counting as success.
        if (!cfg.leagueEnabled || cfg.getTierCount() <= 0) {
            ctx.getSource().sendSystemMessage(
                Component.literal("Tiers are disabled (tier_count: 0 or league disabled).")
                    .withStyle(ChatFormatting.GRAY)
            );
            return 1;
        }
        
        List<ServerPlayer> players = ctx.getSource().getServer().getPlayerList().getPlayers();
        // Sized tierCount + 1 so tier values index it directly; with 3 tiers, counts[0] holds
        // unranked players and counts[1..3] the ranked ones. currentTier must return a value in
        // 0..tierCount or the increment below throws.
        int[] counts = new int[cfg.getTierCount() + 1]; // index 0 = unranked
        
        for (ServerPlayer player : players) {
            int tier = PlayerLeagueTier.currentTier(Services.playerData().getLeagueData(player));
            counts[tier]++;
        }
        
        ctx.getSource().sendSystemMessage(
            Component.literal("Tier distribution (" + players.size() + " online player(s) — offline players not counted):")
                .withStyle(ChatFormatting.WHITE)
        );
        
        // Row 0 is labelled unranked and rows 1..n use tier names, so a tier with no players still
        // prints a 0 count.
        for (int i = 0; i <= cfg.getTierCount(); i++) {
            String label = i >= 1 ? " '" + cfg.tierNameAt(i) + "'" : " (unranked)";
            ctx.getSource().sendSystemMessage(Component.literal(
                "  Tier " + i + label + ": " + counts[i]
            ).withStyle(ChatFormatting.GRAY));
        }
        
        return 1;
    }
}
