/*
 * Registers the vendor admin commands with Brigadier and carries out each one against a
 * LeagueVendorEntity in the executor's level. The tree is built once under /brecher_trainers
 * vendor, and /brecher and /vendor are added as redirects to that tree. Most handlers first pick a
 * vendor, either the one nearest the executing entity via findNearestVendor or an explicit
 * selector via getTargetVendor, and then pass it to a shared worker such as addTradeToVendor or
 * setTradeTierOnVendor, so both routes validate and report the same way. Handlers return 1 on
 * success and 0 after sending a failure message, except summon, which throws
 * CommandSyntaxException. Preset lists are read from ShopConfig each time they are needed, so a
 * reload is seen by later suggestions and commands.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.NbtTagArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.shop.ShopConfig;
import net.galvalor.brecher_trainers.shop.TradeOffer;
import net.galvalor.brecher_trainers.shop.TradePreset;
import net.galvalor.brecher_trainers.shop.VendorConfig;

/**
 * Admin commands for managing league vendors.
 */
public class VendorCommands {

    /**
     * Builds the command tree and registers it with the dispatcher. The /brecher_trainers root
     * must be registered before the two redirects, because both look up nodes that already sit in
     * the dispatcher's root.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check is level 2 here and also on each root literal, so the tree is gated
        // whichever alias reaches it. Optional arguments are expressed as nested then() branches,
        // each with its own executes(). For example, "spawn" alone, "spawn <pos>", "spawn <pos>
        // <preset>" and "spawn <pos> <preset> <name>" each call spawnVendor, and defaults fill in
        // the parts that were not typed.
        var vendorCommand = Commands.literal("vendor")
            .requires(src -> src.hasPermission(2)) // Admin only

            // Spawn command
            .then(Commands.literal("spawn")
                .executes(ctx -> spawnVendor(ctx, null, "basic_shop", "League Vendor"))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> spawnVendor(ctx, BlockPosArgument.getBlockPos(ctx, "pos"),
                        "basic_shop", "League Vendor"))
                    .then(Commands.argument("preset", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Preset ids are read from ShopConfig.get() each time suggestions are
                            // requested, so presets added by a reload show up without
                            // re-registering the command.
                            ShopConfig shop = ShopConfig.get();
                            for (String presetId : shop.getPresetIds()) {
                                builder.suggest(presetId);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> spawnVendor(ctx, BlockPosArgument.getBlockPos(ctx, "pos"),
                            StringArgumentType.getString(ctx, "preset"), "League Vendor"))
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                            .executes(ctx -> spawnVendor(ctx, BlockPosArgument.getBlockPos(ctx, "pos"),
                                StringArgumentType.getString(ctx, "preset"),
                                StringArgumentType.getString(ctx, "name")))))))

            // Apply preset directly (convenience command)
            .then(Commands.literal("preset")
                .then(Commands.argument("preset_id", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        ShopConfig shop = ShopConfig.get();
                        for (String presetId : shop.getPresetIds()) {
                            builder.suggest(presetId);
                        }
                        return builder.buildFuture();
                    })
                    .executes(VendorCommands::applyPreset)))

            // Rename vendor
            .then(Commands.literal("name")
                .then(Commands.argument("name", StringArgumentType.greedyString())
                    .executes(VendorCommands::setVendorName)))

            // List presets
            .then(Commands.literal("list")
                .executes(VendorCommands::listPresets))

            // Info about nearest vendor
            .then(Commands.literal("info")
                .executes(VendorCommands::vendorInfo))

            // Remove nearest vendor
            .then(Commands.literal("remove")
                .executes(VendorCommands::removeVendor)
                .then(Commands.argument("target", EntityArgument.entity())
                    .suggests((ctx, builder) -> {
                        // Suggests only a selector string for the nearest vendor entity. The
                        // argument itself accepts any single-entity selector, and getTargetVendor
                        // rejects anything that is not a vendor.
                        builder.suggest("@e[type=brecher_trainers:league_vendor,limit=1,sort=nearest]");
                        return builder.buildFuture();
                    })
                    .executes(VendorCommands::removeTargetVendor)))

            // Reload shop config
            .then(Commands.literal("reload")
                .executes(VendorCommands::reloadConfig))

            // Add trade to nearest vendor
            .then(Commands.literal("addtrade")
                .then(Commands.argument("tradeId", StringArgumentType.word())
                    .then(Commands.argument("itemId", ResourceLocationArgument.id())
                        .suggests((ctx, builder) ->
                            SharedSuggestionProvider.suggest(
                                BuiltInRegistries.ITEM.keySet().stream()
                                    .map(ResourceLocation::toString)
                                    .collect(Collectors.toList()),
                                builder))
                        .then(Commands.argument("quantity", IntegerArgumentType.integer(1, 64))
                            .then(Commands.argument("lpCost", IntegerArgumentType.integer(1))
                                .executes(ctx -> addTrade(ctx, -1, 0))
                                .then(Commands.argument("maxPurchases", IntegerArgumentType.integer(-1))
                                    .executes(ctx -> addTrade(ctx, IntegerArgumentType.getInteger(ctx, "maxPurchases"), 0))
                                    .then(Commands.argument("cooldownHours", DoubleArgumentType.doubleArg(0))
                                        .executes(ctx -> addTrade(ctx, IntegerArgumentType.getInteger(ctx, "maxPurchases"),
                                            DoubleArgumentType.getDouble(ctx, "cooldownHours"))))))))))

            // Remove trade from nearest vendor
            .then(Commands.literal("removetrade")
                .then(Commands.argument("tradeId", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Suggestions come from the vendor nearest the executing entity. When run
                        // from the console, findNearestVendor returns null, so no ids are offered.
                        // All of the vendor's trades are listed here, including preset trades that
                        // removeTradeFromVendor will refuse.
                        LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
                        if (vendor != null) {
                            for (TradeOffer trade : vendor.getTrades()) {
                                builder.suggest(trade.tradeId());
                            }
                        }
                        return builder.buildFuture();
                    })
                    .executes(VendorCommands::removeTrade)))

            // Per-offer league tier gate (custom trades only)
            .then(Commands.literal("settier")
                .then(Commands.argument("tradeId", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Only ids that the vendor reports as custom are suggested, because
                        // setTradeTierOnVendor refuses preset trades.
                        LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
                        if (vendor != null) {
                            for (TradeOffer trade : vendor.getTrades()) {
                                if (vendor.isCustomTrade(trade.tradeId())) {
                                    builder.suggest(trade.tradeId());
                                }
                            }
                        }
                        return builder.buildFuture();
                    })
                    .then(Commands.argument("minTier", IntegerArgumentType.integer(0, 10))
                        .executes(VendorCommands::setTradeTier))))

            // Clear custom trades from nearest vendor
            .then(Commands.literal("cleartrades")
                .executes(VendorCommands::clearTrades))

            // List trades on nearest vendor
            .then(Commands.literal("listtrades")
                .executes(VendorCommands::listTrades))

            // ===== ENTITY-SPECIFIC COMMANDS =====
            // Modify vendors by entity target
            .then(Commands.literal("modify")
                .then(Commands.argument("target", EntityArgument.entity())
                    .suggests((ctx, builder) -> {
                        builder.suggest("@e[type=brecher_trainers:league_vendor,limit=1,sort=nearest]");
                        return builder.buildFuture();
                    })
                    .then(Commands.literal("preset")
                        .then(Commands.argument("preset_id", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                ShopConfig shop = ShopConfig.get();
                                for (String presetId : shop.getPresetIds()) {
                                    builder.suggest(presetId);
                                }
                                return builder.buildFuture();
                            })
                            .executes(VendorCommands::modifyPreset)))
                    .then(Commands.literal("name")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                            .executes(VendorCommands::modifyName)))
                    .then(Commands.literal("addtrade")
                        .then(Commands.argument("tradeId", StringArgumentType.word())
                            .then(Commands.argument("itemId", ResourceLocationArgument.id())
                                .suggests((ctx, builder) ->
                                    SharedSuggestionProvider.suggest(
                                        BuiltInRegistries.ITEM.keySet().stream()
                                            .map(ResourceLocation::toString)
                                            .collect(Collectors.toList()),
                                        builder))
                                .then(Commands.argument("quantity", IntegerArgumentType.integer(1, 64))
                                    .then(Commands.argument("lpCost", IntegerArgumentType.integer(1))
                                        .executes(ctx -> modifyAddTrade(ctx, -1, 0))
                                        .then(Commands.argument("maxPurchases", IntegerArgumentType.integer(-1))
                                            .executes(ctx -> modifyAddTrade(ctx, IntegerArgumentType.getInteger(ctx, "maxPurchases"), 0))
                                            .then(Commands.argument("cooldownHours", DoubleArgumentType.doubleArg(0))
                                                .executes(ctx -> modifyAddTrade(ctx, IntegerArgumentType.getInteger(ctx, "maxPurchases"),
                                                    DoubleArgumentType.getDouble(ctx, "cooldownHours"))))))))))
                    .then(Commands.literal("removetrade")
                        .then(Commands.argument("tradeId", StringArgumentType.word())
                            .executes(VendorCommands::modifyRemoveTrade)))
                    .then(Commands.literal("settier")
                        .then(Commands.argument("tradeId", StringArgumentType.word())
                            .then(Commands.argument("minTier", IntegerArgumentType.integer(0, 10))
                                .executes(VendorCommands::modifySetTradeTier))))
                    .then(Commands.literal("cleartrades")
                        .executes(VendorCommands::modifyClearTrades))
                    .then(Commands.literal("settrades")
                        .then(Commands.argument("trades", NbtTagArgument.nbtTag())
                            .executes(VendorCommands::modifySetTrades)))
                    .then(Commands.literal("wander")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, 50))
                            .executes(VendorCommands::modifyWander)))))

            // Summon a vendor at a position, optionally from an NBT config
            .then(Commands.literal("summon")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> summonVendor(ctx, VendorConfig.defaults()))
                    .then(Commands.argument("config", NbtTagArgument.nbtTag())
                        .executes(VendorCommands::summonVendorWithConfig))));

        // Registering this root first is what lets getRoot().getChild("brecher_trainers") below
        // find a node for the /brecher redirect and the /vendor alias.
        dispatcher.register(Commands.literal("brecher_trainers")
            .requires(src -> src.hasPermission(2))
            .then(vendorCommand));

        // Register /brecher alias that forwards to /brecher_trainers
        dispatcher.register(Commands.literal("brecher")
            .requires(src -> src.hasPermission(2))
            .redirect(dispatcher.getRoot().getChild("brecher_trainers")));

        // Register /vendor as a top-level alias for /brecher_trainers vendor
        // This enables /vendor spawn, /vendor name, etc.
        var brecherTrainersNode = dispatcher.getRoot().getChild("brecher_trainers");
        // These null checks guard the child lookups. If either node is missing, the /vendor alias
        // is simply not registered, and the rest of the registration still stands.
        if (brecherTrainersNode != null) {
            var vendorNode = brecherTrainersNode.getChild("vendor");
            if (vendorNode != null) {
                // Redirects to the existing vendor node, so "/vendor spawn" resolves exactly as
                // "/brecher_trainers vendor spawn" would, including its permission check.
                dispatcher.register(Commands.literal("vendor")
                    .requires(src -> src.hasPermission(2))
                    .redirect(vendorNode));
            }
        }
    }

    /**
     * Spawns a vendor for the spawn subcommand. When pos is null, the executing entity's block
     * position is used. The preset and the name are both validated before any entity is created,
     * so a rejected command leaves nothing behind in the world.
     */
    private static int spawnVendor(CommandContext<CommandSourceStack> ctx, BlockPos pos, String presetId, String name) {
        try {
            ServerLevel level = ctx.getSource().getLevel();

            // Use provided position or player's position
            if (pos == null) {
                // A console or command block source with no entity has no position to fall back
                // on, so a missing pos ends the command here.
                if (ctx.getSource().getEntity() == null) {
                    ctx.getSource().sendFailure(Component.literal("Position required when run from console"));
                    return 0;
                }
                pos = ctx.getSource().getEntity().blockPosition();
            }

            // Validate preset
            ShopConfig shop = ShopConfig.get();
            // The preset is checked through ShopConfig.hasPreset before creating the entity. An
            // unknown id such as "fancy_shop" produces a red failure and returns 0.
            if (!shop.hasPreset(presetId)) {
                ctx.getSource().sendFailure(Component.literal("Unknown preset: " + presetId)
                    .withStyle(ChatFormatting.RED));
                return 0;
            }

            // validateVendorName has already sent its own failure when it returns null, so this
            // only needs to stop.
            String normalizedName = validateVendorName(ctx, name);
            if (normalizedName == null) return 0;

            // Create the vendor entity
            LeagueVendorEntity vendor = ModRegistries.LEAGUE_VENDOR_ENTITY.get().create(level);
            // EntityType.create can yield null, so this check must run before the entity is
            // touched.
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("Failed to create vendor entity"));
                return 0;
            }

            // Set position and properties
            BlockPos finalPos = pos;
            // Centres the vendor on the block horizontally while keeping the block's Y. For
            // example, pos (10, 64, -3) places it at (10.5, 64, -2.5).
            vendor.setPos(finalPos.getX() + 0.5, finalPos.getY(), finalPos.getZ() + 0.5);
            vendor.setVendorName(normalizedName);
            // The name, preset and home position are set before finalizeSpawn and addFreshEntity,
            // so the entity is fully configured before it joins the world.
            vendor.applyPreset(presetId);
            vendor.setHomePos(finalPos);

            // Finalize spawn
            vendor.finalizeSpawn(level, level.getCurrentDifficultyAt(finalPos), MobSpawnType.COMMAND, null);

            // If the level refuses the entity, discard() drops the unadded instance and a
            // translated failure is sent instead of the success message.
            if (!level.addFreshEntity(vendor)) {
                vendor.discard();
                ctx.getSource().sendFailure(Component.translatable(
                    "command.brecher_trainers.vendor.error.entity_spawn_failed"));
                return 0;
            }

            // finalPos exists because pos is reassigned above, and a lambda may only capture an
            // effectively final local. The true flag also broadcasts this feedback to other
            // operators.
            ctx.getSource().sendSuccess(() -> Component.literal("Spawned vendor \"" + normalizedName + "\" with preset \"" + presetId + "\" at " + finalPos.toShortString())
                .withStyle(ChatFormatting.GREEN), true);
            // This tip goes only to the executing source and is not broadcast. It is sent after
            // the success line.
            ctx.getSource().sendSystemMessage(Component.translatable(
                "command.brecher_trainers.vendor.spawn.tip")
                .withStyle(ChatFormatting.GRAY));

            return 1;
        } catch (Exception e) {
            // Any other exception is handed to CommandFeedback.unexpected, and its return value
            // becomes the command result.
            return CommandFeedback.unexpected(ctx.getSource(), "spawn a vendor", e);
        }
    }

    // ===== VENDOR SUMMONING =====

    /**
     * Summon a vendor from a compound NBT tag representing VendorConfig.
     */
    private static int summonVendorWithConfig(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // Decodes the optional NBT argument into a VendorConfig and summons from it. Every
        // rejection is thrown as a command exception, so Brigadier shows the error and no entity
        // is created.
        var tag = NbtTagArgument.getNbtTag(ctx, "config");

        // Only a compound can be decoded as a VendorConfig. A list or a number is rejected, and
        // the error message names the tag's type.
        if (!(tag instanceof CompoundTag compound)) {
            throw new SimpleCommandExceptionType(Component.translatable(
                "command.brecher_trainers.vendor.summon.not_compound",
                tag.getType().getPrettyName())).create();
        }

        // VendorConfig.CODEC is decoded with NbtOps. If the result reports an error, the command
        // is rejected even though a partial value may exist.
        var result = VendorConfig.CODEC.parse(NbtOps.INSTANCE, compound);

        if (result.error().isPresent()) {
            throw new SimpleCommandExceptionType(Component.translatable(
                    "command.brecher_trainers.vendor.summon.invalid_config",
                    result.error().get().message())).create();
        }

        // The error branch above has already thrown, so a result is expected to be present here.
        VendorConfig config = result.result().orElseThrow();

        // The error message depends on the case. An empty trade list reports the config's preset
        // as invalid, while a non-empty list reports invalid trades.
        if (!config.isValid()) {
            throw new SimpleCommandExceptionType(config.trades().isEmpty()
                ? Component.translatable(
                    "command.brecher_trainers.vendor.summon.invalid_preset", config.preset())
                : Component.translatable("command.brecher_trainers.vendor.summon.invalid_trades")
            ).create();
        }

        return summonVendor(ctx, config);
    }

    /**
     * Summon a vendor entity from config.
     *
     * <p>Spawns at the specified position with full config applied.
     */
    private static int summonVendor(CommandContext<CommandSourceStack> ctx, VendorConfig config)
            throws CommandSyntaxException {

        // Shared by both summon paths. Unlike spawnVendor, it signals every failure by throwing
        // CommandSyntaxException rather than calling sendFailure and returning 0.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        // Both summon branches sit under the "pos" argument, so this lookup always finds it.
        BlockPos pos = BlockPosArgument.getBlockPos(ctx, "pos");

        // Create entity
        LeagueVendorEntity vendor = ModRegistries.LEAGUE_VENDOR_ENTITY.get()
            .create(level);

        if (vendor == null) {
            throw new SimpleCommandExceptionType(Component.literal(
                "Failed to create vendor entity")).create();
        }

        // Uses the same centring as spawnVendor, so block (0, 70, 0) becomes (0.5, 70, 0.5). The
        // whole config is applied in one call, and the home is set to the block position before
        // the spawn is finalised.
        vendor.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        vendor.applyConfig(config);
        vendor.setHomePos(pos);

        // Finalize spawn
        vendor.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.COMMAND, null);

        // On a refused spawn, the created instance is discarded and the error is thrown, so no
        // half-configured vendor stays referenced.
        if (!level.addFreshEntity(vendor)) {
            vendor.discard();
            throw new SimpleCommandExceptionType(Component.translatable(
                "command.brecher_trainers.vendor.error.entity_spawn_failed")).create();
        }

        // Reports the config's name, the block position and the new entity's UUID, so the admin
        // can target this exact vendor later with a selector.
        source.sendSuccess(() -> Component.translatable(
            "command.brecher_trainers.vendor.summon.success",
            config.name(),
            pos.toShortString(),
            vendor.getStringUUID()
        ).withStyle(ChatFormatting.GREEN), true);

        return 1;
    }

    /**
     * Applies a preset to the vendor nearest the executor. The preset id is checked before the
     * vendor lookup, so an unknown id is reported even when no vendor is nearby.
     */
    private static int applyPreset(CommandContext<CommandSourceStack> ctx) {
        try {
            String presetId = StringArgumentType.getString(ctx, "preset_id");

            if (!VendorCommandHelper.isValidPreset(presetId)) {
                ctx.getSource().sendFailure(Component.literal("Unknown preset: " + presetId));
                return 0;
            }

            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            // The preset is applied in place on the existing entity, and its name and position
            // stay as they are.
            vendor.applyPreset(presetId);
            ctx.getSource().sendSuccess(() -> Component.literal("Applied preset \"" + presetId + "\" to " + vendor.getVendorName())
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "apply a vendor preset", e);
        }
    }

    /**
     * Renames the nearest vendor. The name is validated before the vendor lookup, so a bad name is
     * reported even with no vendor in range.
     */
    private static int setVendorName(CommandContext<CommandSourceStack> ctx) {
        try {
            String name = StringArgumentType.getString(ctx, "name");
            String normalizedName = validateVendorName(ctx, name);
            if (normalizedName == null) {
                return 0;
            }

            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            // The old name is read before setVendorName so that the message can show both names.
            String oldName = vendor.getVendorName();
            vendor.setVendorName(normalizedName);
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Renamed vendor from \"" + oldName + "\" to \"" + normalizedName + "\"")
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rename a vendor", e);
        }
    }

    /**
     * Prints one line per preset, in the form "  <id>: <display name> (<n> trades)", as given by
     * ShopConfig.getAllPresets().
     */
    private static int listPresets(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSystemMessage(
            Component.literal("=== Available Vendor Presets ===")
                .withStyle(ChatFormatting.GOLD));

        for (TradePreset preset : ShopConfig.get().getAllPresets()) {
            ctx.getSource().sendSystemMessage(Component.literal("  " + preset.getPresetId() + ": " + preset.getDisplayName() + " (" + preset.getTradeCount() + " trades)")
                .withStyle(ChatFormatting.WHITE));
        }

        return 1;
    }

    /**
     * Shows the name, block position, preset id and trade count of the nearest vendor. The home
     * line is printed only when getHomePos() is non-null.
     */
    private static int vendorInfo(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            ctx.getSource().sendSystemMessage(Component.literal("=== " + vendor.getVendorName() + " ===")
                .withStyle(ChatFormatting.GOLD));
            ctx.getSource().sendSystemMessage(Component.literal("Position: " + vendor.blockPosition().toShortString())
                .withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(Component.literal("Preset: " + vendor.getPresetId())
                .withStyle(ChatFormatting.WHITE));
            ctx.getSource().sendSystemMessage(Component.literal("Trades: " + vendor.getTrades().size())
                .withStyle(ChatFormatting.WHITE));
            if (vendor.getHomePos() != null) {
                ctx.getSource().sendSystemMessage(Component.literal("Home: " + vendor.getHomePos().toShortString())
                    .withStyle(ChatFormatting.GRAY));
            }
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect a vendor", e);
        }
    }

    /**
     * Removes the vendor nearest the executing entity, within the box used by findNearestVendor.
     */
    private static int removeVendor(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            // The name, UUID and position are read before discard(), so the broadcast message
            // describes the vendor as it was just before removal.
            String name = vendor.getVendorName();
            String uuid = vendor.getStringUUID();
            String position = vendor.blockPosition().toShortString();
            vendor.discard();

            ctx.getSource().sendSuccess(() -> Component.literal("Removed vendor \"" + name + "\" (" + uuid + ") at " + position)
                .withStyle(ChatFormatting.YELLOW), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor", e);
        }
    }

    /**
     * Removes the vendor matched by the target selector. EntityArgument.getEntity throws
     * CommandSyntaxException when the selector matches no entity or more than one, and that case
     * is reported as an invalid selector.
     */
    private static int removeTargetVendor(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) {
                return 0; // Already sent failure message
            }

            String name = vendor.getVendorName();
            String uuid = vendor.getStringUUID();
            String position = vendor.blockPosition().toShortString();
            vendor.discard();

            ctx.getSource().sendSuccess(() -> Component.literal("Removed vendor \"" + name + "\" (" + uuid + ") at " + position)
                .withStyle(ChatFormatting.YELLOW), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor", e);
        }
    }

    /**
     * Reloads the shop config from the platform config directory's "brecher_trainers" subfolder,
     * then refreshes any shop menus that players have open.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        try {
            // Get config directory from platform services
            var configDir = Services.platform().getConfigDirectory().resolve("brecher_trainers");

            ShopConfig.ReloadResult result = ShopConfig.reload(configDir);

            // On failure, no open menu is resynced, so players keep the data they already have.
            if (result.success() == false) {
                ctx.getSource().sendFailure(Component.literal("Failed to reload config: " + result.errorMessage())
                    .withStyle(ChatFormatting.RED));
                return 0;
            }

            // Resync all players with open shop menus
            for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                // Only players whose open container is a LeagueShopMenu are resynced, and every
                // other player is skipped.
                if (player.containerMenu instanceof LeagueShopMenu shopMenu) {
                    shopMenu.resyncShopData(player);
                }
            }

            // The success message reports the built-in and custom preset counts from the reload
            // result, for example "3 built-in, 1 custom preset(s)".
            ctx.getSource().sendSuccess(() -> Component.literal("Reloaded shop config: " + result.builtInPresets() + " built-in, " + result.customPresets() + " custom preset(s)")
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "reload the shop config", e);
        }
    }

    // ===== TRADE MANAGEMENT =====

    private static int addTrade(CommandContext<CommandSourceStack> ctx, int maxPurchases, double cooldownHours) {
        // Adds a trade to the nearest vendor. maxPurchases and cooldownHours come from the
        // register branch that matched, which defaults them to -1 and 0 when they were not typed.
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            return addTradeToVendor(ctx, vendor, maxPurchases, cooldownHours);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "add a vendor trade", e);
        }
    }

    /**
     * Looks up the nearest vendor and hands it to removeTradeFromVendor, which holds the rule that
     * only custom trades can be removed.
     */
    private static int removeTrade(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            return removeTradeFromVendor(ctx, vendor);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor trade", e);
        }
    }

    /**
     * Looks up the nearest vendor and delegates to clearTradesFromVendor. The result count comes
     * from that worker.
     */
    private static int clearTrades(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            return clearTradesFromVendor(ctx, vendor);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "clear vendor trades", e);
        }
    }

    /**
     * Lists every trade the vendor reports. The header says whether the vendor uses custom trades
     * or a named preset.
     */
    private static int listTrades(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }

            List<TradeOffer> trades = vendor.getTrades();
            boolean hasCustom = vendor.hasCustomTrades();

            ctx.getSource().sendSystemMessage(Component.literal("=== " + vendor.getVendorName() + " Trades ===")
                .withStyle(ChatFormatting.GOLD));

            if (hasCustom) {
                ctx.getSource().sendSystemMessage(Component.literal("(Custom trades)")
                    .withStyle(ChatFormatting.YELLOW));
            } else {
                ctx.getSource().sendSystemMessage(Component.literal("(Preset: " + vendor.getPresetId() + ")")
                    .withStyle(ChatFormatting.GRAY));
            }

            for (TradeOffer trade : trades) {
                String limitInfo = "";
                // Only one limit note is shown per trade. A purchase limit takes precedence over a
                // cooldown, so a trade with both shows only " (max n)".
                if (trade.hasLimit()) {
                    limitInfo = " (max " + trade.maxPurchases() + ")";
                } else if (trade.hasCooldown()) {
                    limitInfo = " (cooldown)";
                }
                // The marker is worked out per trade, so a list can mix marked and unmarked
                // entries.
                String customMarker = vendor.isCustomTrade(trade.tradeId()) ? " [custom]" : "";
                ctx.getSource().sendSystemMessage(Component.literal("  [" + trade.tradeId() + "] " + trade.quantity() + "x " + trade.itemId() + " for " + trade.lpCost() + " LP" + limitInfo + customMarker)
                    .withStyle(ChatFormatting.WHITE));
            }

            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "list vendor trades", e);
        }
    }

    /**
     * Shared worker for both addtrade forms. It reads the remaining arguments from ctx, checks the
     * item and the trade cap, and then writes a TradeOffer through addCustomTrade.
     */
    private static int addTradeToVendor(CommandContext<CommandSourceStack> ctx, LeagueVendorEntity vendor,
                                         int maxPurchases, double cooldownHours) {
        String tradeId = StringArgumentType.getString(ctx, "tradeId");
        // The id is turned back into a string such as "minecraft:diamond" for validation and
        // storage. An id that parses but names no registered item is rejected just below.
        String itemId = ResourceLocationArgument.getId(ctx, "itemId").toString();
        int quantity = IntegerArgumentType.getInteger(ctx, "quantity");
        int lpCost = IntegerArgumentType.getInteger(ctx, "lpCost");

        // Validate item
        if (VendorCommandHelper.isValidItemId(itemId) == false) {
            ctx.getSource().sendFailure(Component.literal("Invalid item: " + itemId)
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Guard: check trade limit before adding. Overwriting an existing id is
        // allowed even at the cap (size stays the same).
        if (vendor.isCustomTrade(tradeId) == false && vendor.hasCustomTrades()) {
            // This is checked only when the id is new and the vendor already has custom trades.
            // The size compared is the full getTrades() list. A vendor with no custom trades yet
            // skips the check, so its first added trade always passes.
            if (vendor.getTrades().size() >= VendorConfig.MAX_CUSTOM_TRADES) {
                ctx.getSource().sendFailure(Component.translatable(
                    "command.brecher_trainers.vendor.error.too_many_trades",
                    VendorConfig.MAX_CUSTOM_TRADES));
                return 0;
            }
        }

        // Build TradeOffer
        long cooldownMs = (long)(cooldownHours * 60 * 60 * 1000);

        // Preserve an existing tier gate when a trade with the same id is rewritten.
        int preservedMinTier = 0;
        for (TradeOffer existing : vendor.getTrades()) {
            if (existing.tradeId().equals(tradeId)) {
                preservedMinTier = existing.minTier();
                break;
            }
        }

        // cooldownMs is cooldownHours × 3,600,000, cast down to long. For example, 1.5 h gives
        // 5,400,000 ms, and 0 gives 0, which means no cooldown. Any fractional millisecond is
        // truncated by the cast.
        TradeOffer trade = new TradeOffer(
            tradeId, itemId, quantity, lpCost,
            maxPurchases, cooldownMs, preservedMinTier
        );

        // A preserved minTier is carried into the new offer, so rewriting a gated trade keeps its
        // gate.
        vendor.addCustomTrade(trade);

        String limitInfo = "";
        // The note uses the same precedence as listTrades. The default maxPurchases of -1, and
        // also 0, do not count as a limit here, so a cooldown note appears only when maxPurchases
        // is 0 or less.
        if (maxPurchases > 0) {
            limitInfo = " (max " + maxPurchases + ")";
        } else if (cooldownMs > 0) {
            limitInfo = " (cooldown: " + cooldownHours + "h)";
        }

        // Mentions the kept gate only when it is above zero, so an ungated trade gets no extra
        // note.
        String tierInfo = preservedMinTier > 0
            ? " (kept tier gate: " + preservedMinTier + ")"
            : "";
        final String message = "Added trade: " + quantity + "x " + itemId + " for " + lpCost + " LP" + limitInfo + tierInfo;
        ctx.getSource().sendSuccess(() -> Component.literal(message)
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Sets a tier gate on the nearest vendor. The work is done by setTradeTierOnVendor, which both
     * settier forms share.
     */
    private static int setTradeTier(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().sendFailure(Component.literal("No vendor found nearby"));
                return 0;
            }
            return setTradeTierOnVendor(ctx, vendor);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set a vendor trade tier", e);
        }
    }

    /**
     * Selector form of settier. Selector errors are caught separately so they read as "Invalid
     * entity selector" rather than as an unexpected failure.
     */
    private static int modifySetTradeTier(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) {
                return 0;
            }
            return setTradeTierOnVendor(ctx, vendor);
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set a vendor trade tier", e);
        }
    }

    /**
     * Rewrite only min_tier for a custom trade: re-adds the existing offer with
     * the new gate via {@link LeagueVendorEntity#addCustomTrade}. Warns (does
     * not refuse) when the tier is unreachable.
     */
    private static int setTradeTierOnVendor(CommandContext<CommandSourceStack> ctx, LeagueVendorEntity vendor) {
        // minTier is bounded to 0–10 by the argument type before this runs, so no range check is
        // needed here.
        String tradeId = StringArgumentType.getString(ctx, "tradeId");
        int minTier = IntegerArgumentType.getInteger(ctx, "minTier");

        // Preset trades are refused outright. Their gate is defined in the shop file, and the
        // message points there.
        if (vendor.isCustomTrade(tradeId) == false) {
            ctx.getSource().sendFailure(Component.literal(
                "Trade '" + tradeId + "' is from preset, not a custom trade. Set min_tier in shop.yaml instead.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Finds the current offer so that every field except minTier can be copied over unchanged.
        TradeOffer existing = null;
        for (TradeOffer trade : vendor.getTrades()) {
            if (trade.tradeId().equals(tradeId)) {
                existing = trade;
                break;
            }
        }
        // An id can be reported as custom and still be missing from getTrades(). In that case,
        // nothing is written.
        if (existing == null) {
            ctx.getSource().sendFailure(Component.literal("Trade not found: " + tradeId));
            return 0;
        }

        // Re-add the same trade with the new tier gate
        vendor.addCustomTrade(new TradeOffer(
            existing.tradeId(), existing.itemId(), existing.quantity(), existing.lpCost(),
            existing.maxPurchases(), existing.cooldownMs(), minTier
        ));

        LeagueConfigSnapshot league = LeagueConfig.get();
        String warn = "";
        // A tier above zero triggers a warning when the league is disabled or the tier exceeds the
        // configured count. For example, with 3 tiers, minTier 5 warns, minTier 3 does not, and
        // minTier 0 never warns. The gate is still saved in every case.
        if (minTier > 0 && (league.leagueEnabled == false || minTier > league.getTierCount())) {
            warn = " (warning: only " + league.getTierCount() + " tier(s) configured"
                + (league.leagueEnabled ? "" : ", league disabled") + " \u2014 offer unreachable)";
        }

        final String message = "Set tier gate for '" + tradeId + "' to " + minTier + warn;
        ctx.getSource().sendSuccess(() -> Component.literal(message)
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Shared removal worker. It returns 1 only when removeCustomTrade reports that something was
     * removed.
     */
    private static int removeTradeFromVendor(CommandContext<CommandSourceStack> ctx, LeagueVendorEntity vendor) {
        String tradeId = StringArgumentType.getString(ctx, "tradeId");

        // Only remove from custom trades, not preset trades
        if (vendor.isCustomTrade(tradeId) == false) {
            ctx.getSource().sendFailure(Component.literal("Trade '" + tradeId + "' is from preset, not a custom trade.")
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        boolean removed = vendor.removeCustomTrade(tradeId);

        if (removed == true) {
            ctx.getSource().sendSuccess(() -> Component.literal("Removed trade: " + tradeId)
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } else {
            ctx.getSource().sendFailure(Component.literal("Trade not found: " + tradeId));
            return 0;
        }
    }

    /**
     * If the vendor has no custom trades, it sends a yellow notice naming its preset and returns
     * 0. Otherwise it clears them and reports the preset id.
     */
    private static int clearTradesFromVendor(CommandContext<CommandSourceStack> ctx, LeagueVendorEntity vendor) {
        if (vendor.hasCustomTrades() == false) {
            ctx.getSource().sendSystemMessage(Component.literal("Vendor has no custom trades (using preset: " + vendor.getPresetId() + ")")
                .withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        vendor.clearCustomTrades();
        ctx.getSource().sendSuccess(() -> Component.literal("Cleared custom trades. Vendor now using preset: " + vendor.getPresetId())
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ===== HELPERS =====

    private static LeagueVendorEntity findNearestVendor(CommandSourceStack source) {
        // Returns null when the source has no entity, as with the console, because there is no
        // centre to search from. Suggestion providers rely on this as well.
        if (source.getEntity() == null) return null;

        ServerLevel level = source.getLevel();
        BlockPos pos = source.getEntity().blockPosition();

        // Search in 10 block radius
        AABB searchBox = new AABB(pos).inflate(10);
        // Inflating the one-block box by 10 on every side gives a 21×21×21 search area. For a
        // source at block (0, 64, 0), it spans from (-10, 54, -10) to (11, 75, 11).
        List<LeagueVendorEntity> vendors = level.getEntitiesOfClass(
            LeagueVendorEntity.class, searchBox);

        if (vendors.isEmpty()) return null;

        // Return nearest
        LeagueVendorEntity nearest = null;
        // Compares squared distances to the executing entity. Because the test is a strict
        // less-than, a tie keeps the vendor that appears first in the list.
        double nearestDist = Double.MAX_VALUE;
        for (LeagueVendorEntity vendor : vendors) {
            double dist = vendor.distanceToSqr(source.getEntity());
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = vendor;
            }
        }

        return nearest;
    }

    /**
     * Get a vendor from entity argument, or send failure message and return null.
     */
    private static LeagueVendorEntity getTargetVendor(
            CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the selector does not resolve to exactly one entity.
        // Every caller catches it separately and reports it as an invalid selector.
        Entity target = EntityArgument.getEntity(ctx, "target");

        if (target instanceof LeagueVendorEntity vendor) {
            return vendor;
        }

        // A non-vendor target gets this failure, and null is returned, so callers must stop
        // without sending a second message.
        ctx.getSource().sendFailure(Component.literal("Target must be a League Vendor")
            .withStyle(ChatFormatting.RED));
        return null;
    }

    // ===== MODIFY SUBCOMMAND HANDLERS =====

    private static int modifyPreset(CommandContext<CommandSourceStack> ctx) {
        // Selector form of preset. The target is resolved before the preset is checked, so a bad
        // selector is reported first.
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            String presetId = StringArgumentType.getString(ctx, "preset_id");

            // Uses VendorCommandHelper.isValidPreset, the same check as applyPreset.
            if (VendorCommandHelper.isValidPreset(presetId) == false) {
                ctx.getSource().sendFailure(Component.literal("Unknown preset: " + presetId)
                    .withStyle(ChatFormatting.RED));
                return 0;
            }

            vendor.applyPreset(presetId);
            ctx.getSource().sendSuccess(() -> Component.literal("Applied preset \"" + presetId + "\" to " + vendor.getVendorName())
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "apply a vendor preset", e);
        }
    }

    /**
     * Selector form of name. It goes through the same validateVendorName check and stores the
     * stripped name.
     */
    private static int modifyName(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) {
                return 0;
            }

            String name = StringArgumentType.getString(ctx, "name");
            String normalizedName = validateVendorName(ctx, name);
            if (normalizedName == null) {
                return 0;
            }
            String oldName = vendor.getVendorName();
            vendor.setVendorName(normalizedName);
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Renamed vendor from \"" + oldName + "\" to \"" + normalizedName + "\"")
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rename a vendor", e);
        }
    }

    /**
     * Selector form of addtrade. It goes through the same addTradeToVendor worker and receives the
     * same defaults from the register branches.
     */
    private static int modifyAddTrade(CommandContext<CommandSourceStack> ctx, int maxPurchases, double cooldownHours) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            return addTradeToVendor(ctx, vendor, maxPurchases, cooldownHours);
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "add a vendor trade", e);
        }
    }

    /**
     * Selector form of removetrade. It has no suggestion provider, so ids must be typed in full.
     */
    private static int modifyRemoveTrade(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            return removeTradeFromVendor(ctx, vendor);
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor trade", e);
        }
    }

    /**
     * Selector form of cleartrades, delegating to clearTradesFromVendor.
     */
    private static int modifyClearTrades(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            return clearTradesFromVendor(ctx, vendor);
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "clear vendor trades", e);
        }
    }

    /**
     * Replaces a vendor's whole custom trade list with one NBT list. Every check, from decoding to
     * the cap to the item ids, runs before setCustomTrades, so a rejected list leaves the vendor
     * unchanged.
     */
    private static int modifySetTrades(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            var tag = NbtTagArgument.getNbtTag(ctx, "trades");

            // Only a ListTag is accepted. Any other tag falls through to the example message at
            // the end.
            if (tag instanceof ListTag listTag) {
                // Decode errors are logged, and any error, even with a partial result, is
                // reported as a failure so no entry is silently dropped.
                var parsed = TradeOffer.CODEC.listOf()
                    .parse(NbtOps.INSTANCE, listTag);
                parsed.error().ifPresent(error -> Constants.LOG.warn("Trade parse error: {}", error.message()));
                Optional<List<TradeOffer>> result = parsed.result();

                // The failure message names the field keys the codec expects, since a misspelt key
                // is the likely cause of a decode error.
                if (result.isEmpty()) {
                    ctx.getSource().sendFailure(Component.literal(
                        "Failed to parse trades. Check field names: trade_id, item, quantity, lp_cost")
                        .withStyle(ChatFormatting.RED));
                    return 0;
                }

                List<TradeOffer> trades = result.get();

                // Guard: reject trade lists over the trade cap
                if (trades.size() > VendorConfig.MAX_CUSTOM_TRADES) {
                    // The limit is inclusive. A list of exactly MAX_CUSTOM_TRADES entries passes,
                    // and one more is rejected.
                    ctx.getSource().sendFailure(Component.translatable(
                        "command.brecher_trainers.vendor.error.too_many_trades",
                        VendorConfig.MAX_CUSTOM_TRADES));
                    return 0;
                }

                // Validate all items exist
                for (TradeOffer trade : trades) {
                    try {
                        // ResourceLocation.parse throws on a malformed id, which the catch below
                        // reports as a format error. An id that parses but is not registered is
                        // reported as an invalid item. Checking stops at the first bad trade, so
                        // with [t1 diamond, t2 bad id] only t2 is reported.
                        var loc = ResourceLocation.parse(trade.itemId());
                        if (BuiltInRegistries.ITEM.containsKey(loc) == false) {
                            ctx.getSource().sendFailure(Component.literal(
                                "Invalid item in trade '" + trade.tradeId() + "': " + trade.itemId())
                                .withStyle(ChatFormatting.RED));
                            return 0;
                        }
                    } catch (Exception ex) {
                        ctx.getSource().sendFailure(Component.literal(
                            "Invalid item ID format in trade '" + trade.tradeId() + "': " + trade.itemId())
                            .withStyle(ChatFormatting.RED));
                        return 0;
                    }
                }

                // This runs only after every trade has passed the checks above, so the list is
                // applied all at once or not at all.
                vendor.setCustomTrades(trades);
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "Set " + trades.size() + " trade(s) on " + vendor.getVendorName())
                    .withStyle(ChatFormatting.GREEN), true);
                return 1;
            }

            ctx.getSource().sendFailure(Component.literal(
                "Trades must be a list. Example: [{trade_id:\"t1\",item:\"minecraft:diamond\",quantity:1,lp_cost:50}]")
                .withStyle(ChatFormatting.RED));
            return 0;
        } catch (CommandSyntaxException e) {
            // Both the target selector and the NBT argument can throw here, so the message speaks
            // of an invalid argument rather than only the selector.
            ctx.getSource().sendFailure(Component.literal("Invalid argument: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "replace vendor trades", e);
        }
    }

    /**
     * Sets how far the vendor may wander. The argument type limits the radius to 0–50.
     */
    private static int modifyWander(CommandContext<CommandSourceStack> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            int radius = IntegerArgumentType.getInteger(ctx, "radius");
            vendor.setMaxWanderDistance(radius);

            final String message;
            // A radius of 0 is reported as wandering being disabled. Any other value is reported
            // as the new radius.
            if (radius == 0) {
                message = "Disabled wandering for " + vendor.getVendorName();
            } else {
                message = "Set wander radius to " + radius + " for " + vendor.getVendorName();
            }

            ctx.getSource().sendSuccess(() -> Component.literal(message)
                .withStyle(ChatFormatting.GREEN), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().sendFailure(Component.literal("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "change vendor wandering", e);
        }
    }

    /** Returns the stripped name, or null after sending a failure when the name is invalid. */
    private static String validateVendorName(CommandContext<CommandSourceStack> ctx, String name) {
        // Validity is checked on the raw argument, but the stripped form is what gets stored. The
        // length limit is passed only as an argument to the translated error message.
        if (VendorConfig.isValidName(name) == false) {
            ctx.getSource().sendFailure(Component.translatable(
                "command.brecher_trainers.vendor.error.invalid_name",
                VendorConfig.MAX_NAME_LENGTH));
            return null;
        }
        // Returns the stripped name. For example, "  Trader Joe  " is stored as "Trader Joe" if
        // isValidName accepts the raw string.
        return name.strip();
    }
}
