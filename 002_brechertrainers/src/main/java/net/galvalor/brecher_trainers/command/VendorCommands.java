/*
 * Provides the server commands that create, inspect, edit and remove league vendor entities and
 * their trades, and that reload the shop config. register builds a single "vendor" literal tree,
 * attaches it under "brecher_trainers", then adds redirects so "brecher" and a top-level "vendor"
 * reach the same nodes, each gated by method_9259(2). Handlers pick their vendor in one of two
 * ways: findNearestVendor searches near the executing entity, and getTargetVendor resolves the
 * selector used by the "modify" branch. Both paths then call shared helpers such as
 * addTradeToVendor, setTradeTierOnVendor, removeTradeFromVendor and clearTradesFromVendor, which
 * read arguments from the context, validate them, change the vendor and report the outcome. Most
 * handlers return 1 on success and 0 after sending an error, and pass unexpected exceptions to
 * CommandFeedback.unexpected; the summon handlers throw CommandSyntaxException instead.
 */
package net.galvalor.brecher_trainers.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.serialization.DataResult;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2212;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_7923;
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
 * Server commands for League Vendors and shop presets.
 */
public class VendorCommands {

    /**
     * The order of the three registrations matters. The "brecher_trainers" node must already be in
     * the dispatcher before its children are looked up for the redirects further down. The
     * method_9259(2) check is repeated on the vendor literal and on every root literal, so each
     * entry path applies the same gate.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Build the vendor subcommand tree once, then register under both:
        // /brecher_trainers vendor ... (canonical)
        // /brecher vendor ... (alias)
        LiteralArgumentBuilder<class_2168> vendorCommand = class_2170.method_9247("vendor")
            .requires(source -> source.method_9259(2))
                // /vendor spawn [pos] [preset] [name]
                .then(class_2170.method_9247("spawn")
                    .executes(ctx -> spawnVendor(ctx, null, "basic_shop", "League Vendor"))
                    .then(class_2170.method_9244("pos", class_2262.method_9698())
                        .executes(ctx -> spawnVendor(ctx, class_2262.method_48299(ctx, "pos"), "basic_shop", "League Vendor"))
                        .then(class_2170.method_9244("preset", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // Preset ids come from ShopConfig.get() each time suggestions are
                                // requested, so presets added by /vendor reload appear in tab
                                // completion without registering the commands again.
                                for (String presetId : ShopConfig.get().getPresetIds()) {
                                    // Each id is offered as-is. The typed value is checked again
                                    // when the command runs, so a suggestion does not guarantee
                                    // the preset still exists by then.
                                    builder.suggest(presetId);
                                }
                                // The suggestions are complete as soon as the loop ends, so the
                                // builder's future is returned directly.
                                return builder.buildFuture();
                            })
                            .executes(ctx -> spawnVendor(ctx, class_2262.method_48299(ctx, "pos"),
                                StringArgumentType.getString(ctx, "preset"), "League Vendor"))
                            .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                .executes(ctx -> spawnVendor(ctx, class_2262.method_48299(ctx, "pos"),
                                    StringArgumentType.getString(ctx, "preset"),
                                    StringArgumentType.getString(ctx, "name")))
                            )
                        )
                    )
                )
                // /vendor preset <preset_id>
                .then(class_2170.method_9247("preset")
                    .then(class_2170.method_9244("preset_id", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // This is the same live preset lookup used by the spawn branch. The
                            // chosen id is validated again inside applyPreset through
                            // VendorCommandHelper.isValidPreset.
                            for (String presetId : ShopConfig.get().getPresetIds()) {
                                builder.suggest(presetId);
                            }
                            // The completed suggestions are returned; no asynchronous work is
                            // involved.
                            return builder.buildFuture();
                        })
                        .executes(VendorCommands::applyPreset)
                    )
                )
                // /vendor name <name>
                .then(class_2170.method_9247("name")
                    .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                        .executes(VendorCommands::setVendorName)
                    )
                )
                // /vendor list
                .then(class_2170.method_9247("list")
                    .executes(VendorCommands::listPresets)
                )
                // /vendor info
                .then(class_2170.method_9247("info")
                    .executes(VendorCommands::vendorInfo)
                )
                // /vendor remove
                .then(class_2170.method_9247("remove")
                    .executes(VendorCommands::removeVendor)
                    // /vendor remove <target>
                    .then(class_2170.method_9244("target", class_2186.method_9309())
                        .suggests((ctx, builder) -> {
                            // Only a ready-made selector string is suggested. The argument itself
                            // accepts whatever its type parses, and any entity that is not a
                            // vendor is turned away later by getTargetVendor.
                            builder.suggest("@e[type=brecher_trainers:league_vendor,limit=1,sort=nearest]");
                            // A single fixed suggestion is returned through the builder.
                            return builder.buildFuture();
                        })
                        .executes(VendorCommands::removeTargetVendor)
                    )
                )
                // /vendor reload
                .then(class_2170.method_9247("reload")
                    .executes(VendorCommands::reloadConfig)
                )
                // /vendor addtrade <tradeId> <item> <qty> <lpCost> [maxPurchases] [cooldownHours]
                .then(class_2170.method_9247("addtrade")
                    .then(class_2170.method_9244("tradeId", StringArgumentType.word())
                        .then(class_2170.method_9244("itemId", StringArgumentType.string())
                            .suggests((ctx, builder) -> {
                                // Suggest item IDs from registry
                                return class_2172.method_9265(
                                    class_7923.field_41178.method_10235().stream()
                                        .map(class_2960::toString)
                                        .collect(Collectors.toList()),
                                    builder
                                );
                            })
                            .then(class_2170.method_9244("quantity", IntegerArgumentType.integer(1, 64))
                                .then(class_2170.method_9244("lpCost", IntegerArgumentType.integer(1))
                                    .executes(ctx -> addTrade(ctx, -1, 0.0))
                                    .then(class_2170.method_9244("maxPurchases", IntegerArgumentType.integer(-1))
                                        .executes(ctx -> addTrade(ctx, IntegerArgumentType.getInteger(ctx, "maxPurchases"), 0.0))
                                        .then(class_2170.method_9244("cooldownHours", DoubleArgumentType.doubleArg(0))
                                            .executes(ctx -> addTrade(ctx,
                                                IntegerArgumentType.getInteger(ctx, "maxPurchases"),
                                                DoubleArgumentType.getDouble(ctx, "cooldownHours")))
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
                // /vendor removetrade <tradeId>
                .then(class_2170.method_9247("removetrade")
                    .then(class_2170.method_9244("tradeId", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Suggestions depend on which vendor is nearest to the executing
                            // entity while the player types. With no executing entity, or no
                            // vendor in range, nothing is suggested.
                            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
                            if (vendor != null) {
                                // Every trade of that vendor is listed, preset ones included.
                                // removeTradeFromVendor is what limits removal to custom trades,
                                // so picking a preset id produces its "is from preset" error.
                                for (TradeOffer trade : vendor.getTrades()) {
                                    builder.suggest(trade.tradeId());
                                }
                            }
                            // When no vendor was found, the builder is returned with no entries.
                            return builder.buildFuture();
                        })
                        .executes(VendorCommands::removeTrade)
                    )
                )
                // /vendor settier <tradeId> <minTier> — tier-gate a custom trade
                .then(class_2170.method_9247("settier")
                    .then(class_2170.method_9244("tradeId", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Like the removetrade suggestions, this uses the nearest vendor, but
                            // it keeps only custom trades, because setTradeTierOnVendor refuses
                            // preset trades.
                            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
                            if (vendor != null) {
                                for (TradeOffer trade : vendor.getTrades()) {
                                    // Filtering on isCustomTrade here matches the first check in
                                    // setTradeTierOnVendor, so every suggested id passes that
                                    // check.
                                    if (vendor.isCustomTrade(trade.tradeId())) {
                                        builder.suggest(trade.tradeId());
                                    }
                                }
                            }
                            // The future is returned whether or not a vendor was found.
                            return builder.buildFuture();
                        })
                        .then(class_2170.method_9244("minTier", IntegerArgumentType.integer(0, 10))
                            .executes(VendorCommands::setTradeTier)
                        )
                    )
                )
                // /vendor cleartrades (removes all custom trades, falls back to preset)
                .then(class_2170.method_9247("cleartrades")
                    .executes(VendorCommands::clearTrades)
                )
                // /vendor listtrades
                .then(class_2170.method_9247("listtrades")
                    .executes(VendorCommands::listTrades)
                )
                // /vendor modify <target> [field] [value] — compound node for multi-field editing
                .then(class_2170.method_9247("modify")
                    .then(class_2170.method_9244("target", class_2186.method_9309())
                        .suggests((ctx, builder) -> {
                            // This is the same fixed selector suggestion as /vendor remove
                            // <target>. All modify subcommands resolve the target through
                            // getTargetVendor, which rejects non-vendors.
                            builder.suggest("@e[type=brecher_trainers:league_vendor,limit=1,sort=nearest]");
                            // The single suggestion is returned immediately.
                            return builder.buildFuture();
                        })
                        .then(class_2170.method_9247("preset")
                            .then(class_2170.method_9244("preset_id", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // The live preset list is used for modify as well;
                                    // modifyPreset validates the chosen id after resolving the
                                    // target.
                                    for (String presetId : ShopConfig.get().getPresetIds()) {
                                        builder.suggest(presetId);
                                    }
                                    // The suggestions are complete once the loop finishes.
                                    return builder.buildFuture();
                                })
                                .executes(VendorCommands::modifyPreset)
                            )
                        )
                        .then(class_2170.method_9247("name")
                            .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                .executes(VendorCommands::modifyName)
                            )
                        )
                        // /vendor modify <target> addtrade <tradeId> <item> <qty> <lpCost> [maxPurchases] [cooldownHours]
                        .then(class_2170.method_9247("addtrade")
                            .then(class_2170.method_9244("tradeId", StringArgumentType.word())
                                .then(class_2170.method_9244("itemId", StringArgumentType.string())
                                    .suggests((ctx, builder) -> {
                                        // The full id list is rebuilt from the keys of
                                        // class_7923.field_41178 on every request and handed to
                                        // class_2172.method_9265 together with the builder. The
                                        // chosen string is checked again by
                                        // VendorCommandHelper.isValidItemId when the trade is
                                        // added.
                                        return class_2172.method_9265(
                                            class_7923.field_41178.method_10235().stream()
                                                .map(class_2960::toString)
                                                .collect(Collectors.toList()),
                                            builder
                                        );
                                    })
                                    .then(class_2170.method_9244("quantity", IntegerArgumentType.integer(1, 64))
                                        .then(class_2170.method_9244("lpCost", IntegerArgumentType.integer(1))
                                            .executes(ctx -> modifyAddTrade(ctx, -1, 0.0))
                                            .then(class_2170.method_9244("maxPurchases", IntegerArgumentType.integer(-1))
                                                .executes(ctx -> modifyAddTrade(ctx, IntegerArgumentType.getInteger(ctx, "maxPurchases"), 0.0))
                                                .then(class_2170.method_9244("cooldownHours", DoubleArgumentType.doubleArg(0))
                                                    .executes(ctx -> modifyAddTrade(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "maxPurchases"),
                                                        DoubleArgumentType.getDouble(ctx, "cooldownHours")))
                                                )
                                            )
                                        )
                                    )
                                )
                            )
                        )
                        // /vendor modify <target> removetrade <tradeId>
                        .then(class_2170.method_9247("removetrade")
                            .then(class_2170.method_9244("tradeId", StringArgumentType.word())
                                .executes(VendorCommands::modifyRemoveTrade)
                            )
                        )
                        // /vendor modify <target> settier <tradeId> <minTier>
                        .then(class_2170.method_9247("settier")
                            .then(class_2170.method_9244("tradeId", StringArgumentType.word())
                                .then(class_2170.method_9244("minTier", IntegerArgumentType.integer(0, 10))
                                    .executes(VendorCommands::modifySetTradeTier)
                                )
                            )
                        )
                        // /vendor modify <target> cleartrades
                        .then(class_2170.method_9247("cleartrades")
                            .executes(VendorCommands::modifyClearTrades)
                        )
                        // /vendor modify <target> settrades <nbt>
                        .then(class_2170.method_9247("settrades")
                            .then(class_2170.method_9244("trades", class_2212.method_9389())
                                .executes(VendorCommands::modifySetTrades)
                            )
                        )
                        // /vendor modify <target> wander <radius>
                        .then(class_2170.method_9247("wander")
                            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 50))
                                .executes(VendorCommands::modifyWander)
                            )
                        )
                    )
                )
                // /vendor summon <pos> <config> — spawn vendor with full NBT config
                .then(class_2170.method_9247("summon")
                    .then(class_2170.method_9244("pos", class_2262.method_9698())
                        .executes(ctx -> summonVendor(ctx, VendorConfig.defaults()))
                        .then(class_2170.method_9244("config", class_2212.method_9389())
                            .executes(VendorCommands::summonVendorWithConfig)
                        )
                    )
                );

        // Register under /brecher_trainers vendor ... (canonical)
        dispatcher.register(class_2170.method_9247("brecher_trainers")
            .requires(source -> source.method_9259(2))
            .then(vendorCommand)
        );

        // Register under /brecher vendor ... (alias, shares same permission)
        dispatcher.register(class_2170.method_9247("brecher")
            .requires(source -> source.method_9259(2))
            .redirect(dispatcher.getRoot().getChild("brecher_trainers"))
        );

        // Also register without the parent as a direct fallback
        CommandNode<class_2168> brecherTrainersNode = dispatcher.getRoot().getChild("brecher_trainers");
        // The fallback top-level "vendor" command is added only if both lookups succeed. If
        // "brecher_trainers" or its "vendor" child were missing, registration of this alias would
        // simply be skipped.
        if (brecherTrainersNode != null) {
            // The lookup goes through the already registered tree rather than the builder, because
            // a redirect needs a built CommandNode.
            CommandNode<class_2168> vendorNode = brecherTrainersNode.getChild("vendor");
            if (vendorNode != null) {
                // Redirecting to the existing node means /vendor ... runs exactly the same subtree
                // and handlers as /brecher_trainers vendor ..., with its own repeated permission
                // check.
                dispatcher.register(class_2170.method_9247("vendor")
                    .requires(source -> source.method_9259(2))
                    .redirect(vendorNode)
                );
            }
        }
    }

    // === Spawn/Summon Commands ===

    private static int spawnVendor(CommandContext<class_2168> ctx, class_2338 pos, String presetId, String name) {
        // Any exception thrown below is caught at the end and passed to
        // CommandFeedback.unexpected, whose return value becomes the command result.
        try {
            // The vendor is spawned in the source's own level (method_9225), whatever position is
            // given.
            class_3218 level = ctx.getSource().method_9225();

            // A null pos means the form without a position was used. The block position of the
            // executing entity is used instead, and when there is none the command stops with 0.
            if (pos == null) {
                // Per the error text, method_9228() is null when the command runs from the
                // console. That is the only case that needs an explicit position.
                if (ctx.getSource().method_9228() == null) {
                    ctx.getSource().method_9213(class_2561.method_43470("Position required when run from console"));
                    return 0;
                }
                // The position is reassigned here, which is why a separate final copy is made
                // below for the lambdas.
                pos = ctx.getSource().method_9228().method_24515();
            }

            // The preset is checked before the name and before the entity is created, so an
            // unknown preset leaves nothing behind in the world.
            if (!ShopConfig.get().hasPreset(presetId)) {
                ctx.getSource().method_9213(class_2561.method_43470("Unknown preset: " + presetId).method_27692(class_124.field_1061));
                return 0;
            }

            // validateVendorName has already sent its own error when it returns null, so this
            // method only returns 0. On success it returns the stripped name.
            String normalizedName = validateVendorName(ctx, name);
            if (normalizedName == null) {
                return 0;
            }

            // The entity is only constructed here. It is not in the level until method_8649
            // succeeds below.
            LeagueVendorEntity vendor = ModRegistries.LEAGUE_VENDOR_ENTITY.get().method_5883(level);
            // A null from method_5883 is reported as a creation failure, and nothing is added to
            // the level.
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("Failed to create vendor entity"));
                return 0;
            }

            // pos is reassigned above, so it is not effectively final. finalPos gives the success
            // message lambda a variable it is allowed to capture.
            final class_2338 finalPos = pos;
            // Adding 0.5 to x and z centres the vendor in the block while y stays at the block's
            // base. For example, pos (10, 64, -3) places it at (10.5, 64, -2.5).
            vendor.method_5814(finalPos.method_10263() + 0.5, finalPos.method_10264(), finalPos.method_10260() + 0.5);
            // The name set here is the normalized one returned by validateVendorName, not the raw
            // argument.
            vendor.setVendorName(normalizedName);
            vendor.applyPreset(presetId);
            // The home position stores the block coordinates, not the centred coordinates used for
            // placement.
            vendor.setHomePos(finalPos);

            // method_5943 is called before the entity is added to the level, receiving the level's
            // method_8404 value for the spawn block, class_3730.field_16462 and null.
            vendor.method_5943(level, level.method_8404(finalPos), class_3730.field_16462, null);

            // If method_8649 reports failure, the vendor is discarded through method_31472 so the
            // half-built entity does not linger, and a translated error is returned.
            if (!level.method_8649(vendor)) {
                vendor.method_31472();
                ctx.getSource().method_9213(class_2561.method_43471("command.brecher_trainers.vendor.error.entity_spawn_failed"));
                return 0;
            }

            // The success text is built inside a supplier passed to method_9226 with true. It
            // reports the normalized name, preset id and block position.
            ctx.getSource().method_9226(() -> class_2561.method_43470("Spawned vendor \"" + normalizedName + "\" with preset \"" + presetId + "\" at " + finalPos.method_23854())
                .method_27692(class_124.field_1060), true);

            // A translated tip is sent after the success message, and only when spawning
            // succeeded.
            ctx.getSource().method_45068(class_2561.method_43471("command.brecher_trainers.vendor.spawn.tip")
                .method_27692(class_124.field_1080));
            return 1;
        } catch (Exception e) {
            // The action label passed here is what CommandFeedback.unexpected receives to describe
            // the failed operation.
            return CommandFeedback.unexpected(ctx.getSource(), "spawn a vendor", e);
        }
    }

    /**
     * Summon a vendor with a fully specified config (name, preset, trades, wander).
     */
    private static int summonVendor(CommandContext<class_2168> ctx,
                                    VendorConfig config) throws CommandSyntaxException {
        // Unlike spawnVendor, this method has no try/catch. Every failure is thrown as a
        // CommandSyntaxException for the dispatcher to report.
        class_2168 source = ctx.getSource();
        class_3218 level = source.method_9225();
        // Both summon forms require the pos argument, so there is no fallback to the executing
        // entity as in spawnVendor.
        class_2338 pos = class_2262.method_48299(ctx, "pos");

        // If the entity cannot be constructed, the command fails before the config is applied.
        LeagueVendorEntity vendor = ModRegistries.LEAGUE_VENDOR_ENTITY.get().method_5883(level);
        if (vendor == null) {
            throw new SimpleCommandExceptionType(class_2561.method_43470("Failed to create vendor entity")).create();
        }

        // This uses the same half-block centring on x and z as spawnVendor.
        vendor.method_5814(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
        // applyConfig takes the whole VendorConfig in one call. The config has either been
        // validated by summonVendorWithConfig or comes from VendorConfig.defaults().
        vendor.applyConfig(config);
        // Home is set after applyConfig and uses the raw block position.
        vendor.setHomePos(pos);

        // method_5943 runs before the entity is added, with the same arguments used in
        // spawnVendor.
        vendor.method_5943(level, level.method_8404(pos), class_3730.field_16462, null);

        // On failure the entity is removed with method_31472 before the exception is thrown, so a
        // failed summon leaves no stray vendor.
        if (!level.method_8649(vendor)) {
            vendor.method_31472();
            throw new SimpleCommandExceptionType(class_2561.method_43471("command.brecher_trainers.vendor.error.entity_spawn_failed")).create();
        }

        // The translated success message receives, in order, the config's name, the block position
        // string and vendor.method_5845().
        source.method_9226(() -> class_2561.method_43469(
            "command.brecher_trainers.vendor.summon.success",
            config.name(), pos.method_23854(), vendor.method_5845()
        ).method_27692(class_124.field_1060), true);
        // A successful summon always counts as a result of 1.
        return 1;
    }

    /**
     * Parses the {@code config} NBT argument as a {@link VendorConfig} and delegates into
     * {@link #summonVendor}. Rejects config blobs that are not compounds, fail the codec,
     * or fail validation.
     */
    private static int summonVendorWithConfig(CommandContext<class_2168> ctx)
            throws CommandSyntaxException {
        // The argument is accepted as any tag at parse time, so the compound check below is what
        // rejects lists and primitive values.
        class_2520 tag = class_2212.method_9390(ctx, "config");
        if (!(tag instanceof class_2487 compoundTag)) {
            // The error passes tag.method_23258().method_23261() as its translation argument.
            throw new SimpleCommandExceptionType(class_2561.method_43469(
                "command.brecher_trainers.vendor.summon.not_compound", tag.method_23258().method_23261()
            )).create();
        }

        // The compound is decoded with VendorConfig.CODEC using class_2509.field_11560 as the ops.
        DataResult<VendorConfig> parsed =
            VendorConfig.CODEC.parse(class_2509.field_11560, compoundTag);
        // Any error aborts the command, even if the DataResult also carries a partial result. Its
        // message is passed into the translated error.
        if (parsed.error().isPresent()) {
            throw new SimpleCommandExceptionType(class_2561.method_43469(
                "command.brecher_trainers.vendor.summon.invalid_config", parsed.error().get().message()
            )).create();
        }

        // Because no error is present, a result is expected here; orElseThrow would raise if it
        // were not.
        VendorConfig config = parsed.result().orElseThrow();
        // The error message depends on the trades list. With no trades, the invalid_preset text
        // naming config.preset() is used; with trades present, the generic invalid_trades text is
        // used. For example, an invalid config with preset "x" and an empty trade list reports
        // invalid_preset with "x".
        if (!config.isValid()) {
            throw new SimpleCommandExceptionType(
                config.trades().isEmpty()
                    ? class_2561.method_43469(
                        "command.brecher_trainers.vendor.summon.invalid_preset", config.preset())
                    : class_2561.method_43471(
                        "command.brecher_trainers.vendor.summon.invalid_trades")
            ).create();
        }

        // Only a config that is a compound, decodes without error and passes isValid reaches
        // summonVendor.
        return summonVendor(ctx, config);
    }

    /**
     * Targets the nearest vendor. The modify variant of the same action is modifyPreset.
     */
    private static int applyPreset(CommandContext<class_2168> ctx) {
        try {
            String presetId = StringArgumentType.getString(ctx, "preset_id");

            // The preset is validated before the vendor search, so an unknown id is reported even
            // when no vendor is nearby.
            if (!VendorCommandHelper.isValidPreset(presetId)) {
                ctx.getSource().method_9213(class_2561.method_43470("Unknown preset: " + presetId));
                return 0;
            }

            // findNearestVendor returns null for console sources as well as when no vendor is in
            // range, and both cases produce the same message.
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            // After the preset is applied, the name in the message is read from the vendor, not
            // from the command arguments.
            vendor.applyPreset(presetId);
            ctx.getSource().method_9226(() -> class_2561.method_43470("Applied preset \"" + presetId + "\" to " + vendor.getVendorName())
                .method_27692(class_124.field_1060), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "apply a vendor preset", e);
        }
    }

    /**
     * Renames the nearest vendor, validating the name before searching for a vendor.
     */
    private static int setVendorName(CommandContext<class_2168> ctx) {
        try {
            String name = StringArgumentType.getString(ctx, "name");
            // The stripped name returned here, not the raw greedy string, is what gets stored.
            String normalizedName = validateVendorName(ctx, name);
            if (normalizedName == null) {
                return 0;
            }

            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            // The old name is read before setVendorName so the message can show both names. It is
            // held in a local so the lambda can capture it.
            String oldName = vendor.getVendorName();
            vendor.setVendorName(normalizedName);
            ctx.getSource().method_9226(() -> class_2561.method_43470("Renamed vendor from \"" + oldName + "\" to \"" + normalizedName + "\"")
                .method_27692(class_124.field_1060), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rename a vendor", e);
        }
    }

    /**
     * There is no vendor lookup and no try/catch. With no presets, only the header is sent and the
     * result is still 1.
     */
    private static int listPresets(CommandContext<class_2168> ctx) {
        ctx.getSource().method_45068(class_2561.method_43470("=== Available Vendor Presets ===").method_27692(class_124.field_1065));
        // Each preset line shows its id, display name and getTradeCount(). For example, a line
        // might read "  basic_shop: <display name> (N trades)".
        for (TradePreset preset : ShopConfig.get().getAllPresets()) {
            ctx.getSource().method_45068(class_2561.method_43470("  " + preset.getPresetId() + ": " + preset.getDisplayName()
                + " (" + preset.getTradeCount() + " trades)").method_27692(class_124.field_1068));
        }
        return 1;
    }

    /**
     * Read-only: prints the nearest vendor's name, block position, preset id and trade count.
     */
    private static int vendorInfo(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            ctx.getSource().method_45068(class_2561.method_43470("=== " + vendor.getVendorName() + " ===").method_27692(class_124.field_1065));
            ctx.getSource().method_45068(class_2561.method_43470("Position: " + vendor.method_24515().method_23854()).method_27692(class_124.field_1068));
            ctx.getSource().method_45068(class_2561.method_43470("Preset: " + vendor.getPresetId()).method_27692(class_124.field_1068));
            // The count comes from getTrades(), the same list that listTrades prints.
            ctx.getSource().method_45068(class_2561.method_43470("Trades: " + vendor.getTrades().size()).method_27692(class_124.field_1068));
            // The home line appears only when getHomePos() is non-null. Vendors created by spawn
            // and summon always have one set.
            if (vendor.getHomePos() != null) {
                ctx.getSource().method_45068(class_2561.method_43470("Home: " + vendor.getHomePos().method_23854()).method_27692(class_124.field_1080));
            }
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "inspect a vendor", e);
        }
    }

    /**
     * Removes whichever vendor is nearest the executing entity; the selector form is
     * removeTargetVendor.
     */
    private static int removeVendor(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            // Name, method_5845() and position are copied into locals before method_31472 removes
            // the entity. The message lambda reports only these captured values.
            String name = vendor.getVendorName();
            String uuid = vendor.method_5845();
            String position = vendor.method_24515().method_23854();
            // Removal happens before the message is sent, so the feedback describes a vendor that
            // is already gone.
            vendor.method_31472();

            ctx.getSource().method_9226(() -> class_2561.method_43470("Removed vendor \"" + name + "\" (" + uuid + ") at " + position)
                .method_27692(class_124.field_1054), true);
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor", e);
        }
    }

    /**
     * Remove a vendor via entity selector target.
     */
    private static int removeTargetVendor(CommandContext<class_2168> ctx) {
        // Same removal flow as removeVendor, but the vendor comes from the selector argument.
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            // getTargetVendor has already told the user when the target is not a vendor, so this
            // only returns 0.
            if (vendor == null) {
                return 0;
            }

            String name = vendor.getVendorName();
            String uuid = vendor.method_5845();
            String position = vendor.method_24515().method_23854();
            vendor.method_31472();

            ctx.getSource().method_9226(() -> class_2561.method_43470("Removed vendor \"" + name + "\" (" + uuid + ") at " + position)
                .method_27692(class_124.field_1054), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor", e);
        }
    }

    /**
     * The config directory is the platform's config directory with "brecher_trainers" resolved
     * under it.
     */
    private static int reloadConfig(CommandContext<class_2168> ctx) {
        try {
            Path configDir = Services.platform()
                .getConfigDirectory().resolve("brecher_trainers");

            // The reload outcome is returned as a result object rather than thrown, and both
            // branches below depend on it.
            ShopConfig.ReloadResult result = ShopConfig.reload(configDir);

            // Shop menus are re-synced only after a successful reload.
            if (result.success()) {
                // Re-sync all currently open shop menus
                for (class_3222 player : ctx.getSource().method_9211().method_3760().method_14571()) {
                    // Only players whose field_7512 is a LeagueShopMenu are re-synced, so their
                    // open shop screens receive the reloaded data.
                    if (player.field_7512 instanceof LeagueShopMenu shopMenu) {
                        shopMenu.resyncShopData(player);
                    }
                }

                // The message reports the built-in and custom preset counts taken from the reload
                // result.
                ctx.getSource().method_9226(() -> class_2561.method_43470("Reloaded shop config: " +
                        result.builtInPresets() + " built-in, " + result.customPresets() + " custom preset(s)")
                    .method_27692(class_124.field_1060), true);
                return 1;
            } else {
                // A failed reload returns 0 with the result's error message, and no menus are
                // touched.
                ctx.getSource().method_9213(class_2561.method_43470("Failed to reload config: " + result.errorMessage())
                    .method_27692(class_124.field_1061));
                return 0;
            }
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "reload the shop config", e);
        }
    }

    /**
     * Resolves the nearest vendor and delegates the rest to addTradeToVendor. maxPurchases and
     * cooldownHours arrive already defaulted by the command tree to -1 and 0.0 when omitted.
     */
    private static int addTrade(CommandContext<class_2168> ctx, int maxPurchases, double cooldownHours) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            // The helper's return value, 1 or 0, is passed straight back.
            return addTradeToVendor(ctx, vendor, maxPurchases, cooldownHours);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "add a vendor trade", e);
        }
    }

    /**
     * Nearest-vendor wrapper around removeTradeFromVendor.
     */
    private static int removeTrade(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            // Any error from the helper has already been sent to the source.
            return removeTradeFromVendor(ctx, vendor);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor trade", e);
        }
    }

    /**
     * Nearest-vendor wrapper around clearTradesFromVendor.
     */
    private static int clearTrades(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            // The helper returns 0 when there is nothing to clear.
            return clearTradesFromVendor(ctx, vendor);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "clear vendor trades", e);
        }
    }

    /**
     * Prints the trades of the nearest vendor, marking which ones are custom.
     */
    private static int listTrades(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }

            List<TradeOffer> trades = vendor.getTrades();
            // The subtitle depends on whether the vendor has any custom trades at all, not on each
            // individual trade.
            boolean hasCustom = vendor.hasCustomTrades();

            ctx.getSource().method_45068(class_2561.method_43470("=== " + vendor.getVendorName() + " Trades ===").method_27692(class_124.field_1065));
            if (hasCustom) {
                ctx.getSource().method_45068(class_2561.method_43470("(Custom trades)").method_27692(class_124.field_1054));
            } else {
                ctx.getSource().method_45068(class_2561.method_43470("(Preset: " + vendor.getPresetId() + ")").method_27692(class_124.field_1080));
            }

            // Each line shows id, quantity, item and LP cost. A purchase limit takes precedence
            // over a cooldown, and the cooldown label carries no duration here.
            for (TradeOffer trade : trades) {
                String limitInfo = "";
                if (trade.hasLimit()) {
                    limitInfo = " (max " + trade.maxPurchases() + ")";
                } else if (trade.hasCooldown()) {
                    limitInfo = " (cooldown)";
                }
                // The [custom] marker is decided per trade id through isCustomTrade.
                String customMarker = vendor.isCustomTrade(trade.tradeId()) ? " [custom]" : "";
                ctx.getSource().method_45068(class_2561.method_43470("  [" + trade.tradeId() + "] " + trade.quantity() + "x " + trade.itemId() + " for " + trade.lpCost() + " LP" + limitInfo + customMarker)
                    .method_27692(class_124.field_1068));
            }
            return 1;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "list vendor trades", e);
        }
    }

    /**
     * Add a trade to the given vendor (standalone version).
     */
    private static int addTradeToVendor(CommandContext<class_2168> ctx, LeagueVendorEntity vendor,
                                        int maxPurchases, double cooldownHours) {
        // All four values come from the context, so both the nearest-vendor path and the modify
        // path must define arguments with exactly these names.
        String tradeId = StringArgumentType.getString(ctx, "tradeId");
        String itemId = StringArgumentType.getString(ctx, "itemId");
        int quantity = IntegerArgumentType.getInteger(ctx, "quantity");
        int lpCost = IntegerArgumentType.getInteger(ctx, "lpCost");

        // The item id is checked before anything on the vendor changes.
        if (!VendorCommandHelper.isValidItemId(itemId)) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid item: " + itemId)
                .method_27692(class_124.field_1061));
            return 0;
        }

        // The 256 cap applies only when all three conditions hold: the id is not already a custom
        // trade, the vendor already has custom trades, and getTrades() holds at least 256 entries.
        // Re-adding an existing custom id is never blocked. For example, with 256 custom trades,
        // adding a new id "x" fails, while re-adding an existing one succeeds.
        if (!vendor.isCustomTrade(tradeId)
                && vendor.hasCustomTrades()
                && vendor.getTrades().size() >= 256) {
            // The cap value is passed as the translation argument.
            ctx.getSource().method_9213(class_2561.method_43469(
                "command.brecher_trainers.vendor.error.too_many_trades", 256
            ));
            return 0;
        }

        // Hours are converted to milliseconds and the cast truncates. For example, 1.5 hours gives
        // 1.5 × 3,600,000 = 5,400,000 ms, and the default 0.0 gives 0.
        long cooldownMs = (long) (cooldownHours * 60 * 60 * 1000);
        // Preserve any existing tier gate when re-adding a trade with the same id —
        // otherwise cost/qty tweaks would silently erase a gate set via /vendor settier.
        int preservedMinTier = 0;
        // The scan covers getTrades(), which also lists preset trades. Reusing a preset trade's id
        // therefore also carries over that trade's minTier.
        for (TradeOffer existing : vendor.getTrades()) {
            if (existing.tradeId().equals(tradeId)) {
                preservedMinTier = existing.minTier();
                break;
            }
        }
        // maxPurchases is stored as given. The tree allows values from -1 upward, and -1 is the
        // default when the argument is omitted.
        TradeOffer trade = new TradeOffer(tradeId, itemId, quantity, lpCost, maxPurchases, cooldownMs, preservedMinTier);

        // The same addCustomTrade call is used by setTradeTierOnVendor to replace a trade with an
        // updated one under the same id.
        vendor.addCustomTrade(trade);

        String limitInfo = "";
        // Only a positive maxPurchases counts as a limit in the message. For example, maxPurchases
        // 5 with 24 hours shows only "(max 5)", and 0 with 2.0 hours shows "(cooldown: 2.0h)".
        if (maxPurchases > 0) {
            limitInfo = " (max " + maxPurchases + ")";
        } else if (cooldownMs > 0) {
            limitInfo = " (cooldown: " + cooldownHours + "h)";
        }
        // The kept tier gate is mentioned only when a positive minTier was carried over.
        String tierInfo = preservedMinTier > 0
            ? " (kept tier gate: " + preservedMinTier + ")"
            : "";
        // The message is stored in a final local so the feedback lambda can capture it.
        final String message = "Added trade: " + quantity + "x " + itemId + " for " + lpCost + " LP" + limitInfo + tierInfo;
        ctx.getSource().method_9226(() -> class_2561.method_43470(message)
            .method_27692(class_124.field_1060), true);
        return 1;
    }

    /**
     * Set the min_tier gate on a custom trade of the nearest vendor.
     */
    private static int setTradeTier(CommandContext<class_2168> ctx) {
        // Nearest-vendor wrapper around setTradeTierOnVendor.
        try {
            LeagueVendorEntity vendor = findNearestVendor(ctx.getSource());
            if (vendor == null) {
                ctx.getSource().method_9213(class_2561.method_43470("No vendor found nearby"));
                return 0;
            }
            // The helper reads tradeId and minTier from the context itself.
            return setTradeTierOnVendor(ctx, vendor);
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set a vendor trade tier", e);
        }
    }

    /**
     * Selector-based wrapper around setTradeTierOnVendor.
     */
    private static int modifySetTradeTier(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;
            return setTradeTierOnVendor(ctx, vendor);
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "set a vendor trade tier", e);
        }
    }

    /**
     * minTier arrives already limited to 0..10 by the argument type.
     */
    private static int setTradeTierOnVendor(CommandContext<class_2168> ctx, LeagueVendorEntity vendor) {
        String tradeId = StringArgumentType.getString(ctx, "tradeId");
        int minTier = IntegerArgumentType.getInteger(ctx, "minTier");

        // Preset trades cannot be gated here. The message points to shop.yaml as the place to set
        // min_tier for them.
        if (!vendor.isCustomTrade(tradeId)) {
            ctx.getSource().method_9213(class_2561.method_43470("Trade '" + tradeId +
                "' is from preset, not a custom trade. Set min_tier in shop.yaml instead.")
                .method_27692(class_124.field_1061));
            return 0;
        }

        // Find the existing trade and replace with updated minTier
        TradeOffer existing = null;
        // The trade is found again in getTrades() because TradeOffer is rebuilt rather than
        // changed in place.
        for (TradeOffer trade : vendor.getTrades()) {
            if (trade.tradeId().equals(tradeId)) {
                existing = trade;
                break;
            }
        }
        // This branch covers an id that isCustomTrade accepts but that is missing from
        // getTrades().
        if (existing == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Trade not found: " + tradeId));
            return 0;
        }

        // Every field of the existing trade is copied, and only minTier is replaced. Re-adding
        // under the same id swaps it in through addCustomTrade.
        vendor.addCustomTrade(new TradeOffer(
            existing.tradeId(), existing.itemId(), existing.quantity(), existing.lpCost(),
            existing.maxPurchases(), existing.cooldownMs(), minTier
        ));

        // Warn if the gate points at a tier that doesn't exist — players can never buy it.
        String warn = "";
        // The league config is read only to build a warning; the gate is applied no matter what
        // the warning says.
        LeagueConfigSnapshot league = LeagueConfig.get();
        // minTier 0 never warns. A positive tier warns when the league is disabled, or when it is
        // higher than getTierCount(). For example, minTier 5 with 3 tiers gives "(warning: only 3
        // tier(s) configured — offer unreachable)".
        if (minTier > 0 && (!league.leagueEnabled || minTier > league.getTierCount())) {
            warn = " (warning: only " + league.getTierCount() + " tier(s) configured"
                + (league.leagueEnabled ? "" : ", league disabled") + " — offer unreachable)";
        }
        // The command still returns 1 when a warning is attached.
        final String message = "Set tier gate for '" + tradeId + "' to " + minTier + warn;
        ctx.getSource().method_9226(() -> class_2561.method_43470(message).method_27692(class_124.field_1060), true);
        return 1;
    }

    /**
     * Remove a trade from the given vendor (standalone version).
     */
    private static int removeTradeFromVendor(CommandContext<class_2168> ctx, LeagueVendorEntity vendor) {
        // Shared by removetrade and modify removetrade, so both paths need a "tradeId" argument.
        String tradeId = StringArgumentType.getString(ctx, "tradeId");

        // Preset trades are refused before removal is attempted, so the not-found message below
        // applies only to ids that isCustomTrade accepts.
        if (!vendor.isCustomTrade(tradeId)) {
            ctx.getSource().method_9213(class_2561.method_43470("Trade '" + tradeId +
                "' is from preset, not a custom trade.").method_27692(class_124.field_1061));
            return 0;
        }

        // removeCustomTrade returns a boolean, and false is reported as "Trade not found".
        if (vendor.removeCustomTrade(tradeId)) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("Removed trade: " + tradeId)
                .method_27692(class_124.field_1060), true);
            return 1;
        } else {
            ctx.getSource().method_9213(class_2561.method_43470("Trade not found: " + tradeId));
            return 0;
        }
    }

    /**
     * Clear all trades from the given vendor (standalone version).
     */
    private static int clearTradesFromVendor(CommandContext<class_2168> ctx, LeagueVendorEntity vendor) {
        // With no custom trades, the response is an informational message sent through
        // method_45068 rather than method_9213, but the result is still 0.
        if (!vendor.hasCustomTrades()) {
            ctx.getSource().method_45068(class_2561.method_43470("Vendor has no custom trades (using preset: " + vendor.getPresetId() + ")")
                .method_27692(class_124.field_1054));
            return 0;
        }

        // After clearing, the message reports the preset id the vendor now uses.
        vendor.clearCustomTrades();
        ctx.getSource().method_9226(() -> class_2561.method_43470("Cleared custom trades. Vendor now using preset: " + vendor.getPresetId())
            .method_27692(class_124.field_1060), true);
        return 1;
    }

    // === Helpers ===

    private static LeagueVendorEntity findNearestVendor(class_2168 source) {
        // A nearby vendor can only be found relative to an executing entity. Console sources get
        // null, which callers report as "No vendor found nearby".
        if (source.method_9228() == null) {
            return null;
        }

        class_3218 level = source.method_9225();
        // The search is centred on the entity's block position, not its exact coordinates.
        class_2338 pos = source.method_9228().method_24515();

        // The box built from that block position and widened with method_1014(10) limits the
        // search; vendors outside it are never found.
        class_238 searchBox = new class_238(pos).method_1014(10);
        // Only entities of class LeagueVendorEntity inside the box are returned.
        List<LeagueVendorEntity> vendors = level.method_18467(LeagueVendorEntity.class, searchBox);

        // An empty list returns early; the loop below would also have returned null.
        if (vendors.isEmpty()) {
            return null;
        }

        LeagueVendorEntity nearest = null;
        // Starting at Double.MAX_VALUE lets the first vendor always win the first comparison.
        double nearestDist = Double.MAX_VALUE;
        for (LeagueVendorEntity vendor : vendors) {
            double dist = vendor.method_5858(source.method_9228());
            // Because the comparison is strict, the vendor that comes first in list order wins
            // when distances are equal.
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = vendor;
            }
        }

        return nearest;
    }

    /**
     * Get a vendor from an entity selector target argument.
     *
     * @return the vendor entity, or null if not a vendor
     * @throws CommandSyntaxException if the target selector fails
     */
    private static LeagueVendorEntity getTargetVendor(CommandContext<class_2168> ctx)
            throws CommandSyntaxException {
        // A failed selector throws CommandSyntaxException, which every caller catches and reports
        // as an invalid selector.
        class_1297 target = class_2186.method_9313(ctx, "target");
        // Any other resolved entity is refused here, so the selector may match non-vendors without
        // side effects.
        if (target instanceof LeagueVendorEntity vendor) {
            return vendor;
        }
        // The error is sent here, so callers only return 0 when they get null.
        ctx.getSource().method_9213(class_2561.method_43470("Target must be a League Vendor")
            .method_27692(class_124.field_1061));
        return null;
    }

    // === /vendor modify compound commands ===

    private static int modifyPreset(CommandContext<class_2168> ctx) {
        // The target is resolved before the preset is validated, which is the opposite order from
        // applyPreset. A bad selector is therefore reported before a bad preset.
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            String presetId = StringArgumentType.getString(ctx, "preset_id");
            if (!VendorCommandHelper.isValidPreset(presetId)) {
                ctx.getSource().method_9213(class_2561.method_43470("Unknown preset: " + presetId)
                    .method_27692(class_124.field_1061));
                return 0;
            }

            // The same applyPreset call as the nearest-vendor path, applied to the selected
            // entity.
            vendor.applyPreset(presetId);
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Applied preset \"" + presetId + "\" to " + vendor.getVendorName())
                .method_27692(class_124.field_1060), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "apply a vendor preset", e);
        }
    }

    /**
     * Selector form of setVendorName. The target is resolved before the name is validated.
     */
    private static int modifyName(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            String name = StringArgumentType.getString(ctx, "name");
            // The stripped name is stored and shown in the message.
            String normalizedName = validateVendorName(ctx, name);
            if (normalizedName == null) {
                return 0;
            }
            // The old name is captured before renaming, for the message.
            String oldName = vendor.getVendorName();
            vendor.setVendorName(normalizedName);
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Renamed vendor from \"" + oldName + "\" to \"" + normalizedName + "\"")
                .method_27692(class_124.field_1060), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "rename a vendor", e);
        }
    }

    /**
     * Selector form of addTrade. Omitted optional arguments arrive as -1 and 0.0 from the tree.
     */
    private static int modifyAddTrade(CommandContext<class_2168> ctx, int maxPurchases, double cooldownHours) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;
            // Uses the same addTradeToVendor logic, including the 256 cap and tier preservation.
            return addTradeToVendor(ctx, vendor, maxPurchases, cooldownHours);
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "add a vendor trade", e);
        }
    }

    /**
     * Selector form of removeTrade; in the tree this branch has no trade id suggestions.
     */
    private static int modifyRemoveTrade(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;
            // Preset trades are refused by the shared helper, exactly as on the nearest-vendor
            // path.
            return removeTradeFromVendor(ctx, vendor);
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "remove a vendor trade", e);
        }
    }

    /**
     * Selector form of clearTrades.
     */
    private static int modifyClearTrades(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;
            // Returns 0 with an informational message when the target has no custom trades.
            return clearTradesFromVendor(ctx, vendor);
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "clear vendor trades", e);
        }
    }

    /**
     * Replace all trades on a vendor via an NBT list argument.
     * Sets a custom trade list that overrides the preset.
     * Usage: /vendor modify <target> settrades [{...}, ...]
     */
    private static int modifySetTrades(CommandContext<class_2168> ctx) {
        // Nothing on the vendor changes until every check below has passed.
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            // The argument accepts any tag, so a list is required explicitly. The error includes
            // an example of the expected shape.
            class_2520 tradesTag = class_2212.method_9390(ctx, "trades");
            if (!(tradesTag instanceof class_2499 listTag)) {
                ctx.getSource().method_9213(class_2561.method_43470(
                    "Trades must be a list. Example: [{trade_id:\"t1\",item:\"minecraft:diamond\",quantity:1,lp_cost:50}]")
                    .method_27692(class_124.field_1061));
                return 0;
            }

            // Use TradeOffer.CODEC to parse with correct snake_case field names (trade_id, lp_cost, etc.)
            DataResult<List<TradeOffer>> parsedTrades = TradeOffer.CODEC.listOf()
                .parse(class_2509.field_11560, listTag);
            // Parse error details go only to Constants.LOG as a warning; the user sees a generic
            // message naming the expected fields.
            parsedTrades.error().ifPresent(error -> Constants.LOG.warn("Trade parse error: {}", error.message()));
            // trades stays null whenever result() is empty, and that is what triggers the parse
            // failure message.
            List<TradeOffer> trades = parsedTrades.result().orElse(null);

            if (trades == null) {
                ctx.getSource().method_9213(class_2561.method_43470(
                    "Failed to parse trades. Check field names: trade_id, item, quantity, lp_cost")
                    .method_27692(class_124.field_1061));
                return 0;
            }

            // Apply a trade cap and item-ID validation before replacing the trades.
            if (trades.size() > 256) {
                // Lists longer than 256 are rejected and exactly 256 is accepted. For example, 257
                // entries fail without changing anything.
                ctx.getSource().method_9213(class_2561.method_43469(
                    "command.brecher_trainers.vendor.error.too_many_trades", 256
                ));
                return 0;
            }
            // Item ids are checked one by one, and the first bad trade aborts the whole command,
            // so a partly valid list is never applied.
            for (TradeOffer trade : trades) {
                try {
                    // An id that method_60654 cannot parse throws, and the catch below reports it
                    // as a format error rather than an unknown item.
                    class_2960 loc = class_2960.method_60654(trade.itemId());
                    // A parseable id that is not a key of class_7923.field_41178 is reported as an
                    // invalid item.
                    if (!class_7923.field_41178.method_10250(loc)) {
                        ctx.getSource().method_9213(class_2561.method_43470(
                            "Invalid item in trade '" + trade.tradeId() + "': " + trade.itemId())
                            .method_27692(class_124.field_1061));
                        return 0;
                    }
                } catch (Exception e) {
                    // This catch covers only failures while checking a single trade's item id.
                    ctx.getSource().method_9213(class_2561.method_43470(
                        "Invalid item ID format in trade '" + trade.tradeId() + "': " + trade.itemId())
                        .method_27692(class_124.field_1061));
                    return 0;
                }
            }

            // Set all parsed trades as custom (replaces both preset and existing custom trades)
            vendor.setCustomTrades(trades);

            // The count in the message is the size of the list that was applied.
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Set " + trades.size() + " trade(s) on " + vendor.getVendorName())
                .method_27692(class_124.field_1060), true);
            return 1;
        } catch (CommandSyntaxException e) {
            // A syntax error here can come from the selector or from reading the NBT argument, so
            // the message is worded more broadly than in the other modify handlers.
            ctx.getSource().method_9213(class_2561.method_43470("Invalid argument: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "replace vendor trades", e);
        }
    }

    /**
     * radius arrives limited to 0..50 by the argument type.
     */
    private static int modifyWander(CommandContext<class_2168> ctx) {
        try {
            LeagueVendorEntity vendor = getTargetVendor(ctx);
            if (vendor == null) return 0;

            int radius = IntegerArgumentType.getInteger(ctx, "radius");
            // The same setter is used for every radius; 0 differs only in the message, which
            // reports wandering as disabled.
            vendor.setMaxWanderDistance(radius);

            // message is assigned exactly once in either branch, so it is effectively final and
            // the lambda may capture it.
            String message;
            if (radius == 0) {
                message = "Disabled wandering for " + vendor.getVendorName();
            } else {
                message = "Set wander radius to " + radius + " for " + vendor.getVendorName();
            }
            ctx.getSource().method_9226(() -> class_2561.method_43470(message)
                .method_27692(class_124.field_1060), true);
            return 1;
        } catch (CommandSyntaxException e) {
            ctx.getSource().method_9213(class_2561.method_43470("Invalid entity selector: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            return CommandFeedback.unexpected(ctx.getSource(), "change vendor wandering", e);
        }
    }

    /**
     * Validation runs on the raw string, and stripping happens only after it passes. The error
     * passes 128 as its translation argument.
     */
    private static String validateVendorName(CommandContext<class_2168> ctx, String name) {
        // VendorConfig.isValidName decides validity, and callers treat a null return as "error
        // already sent".
        if (!VendorConfig.isValidName(name)) {
            ctx.getSource().method_9213(class_2561.method_43469(
                "command.brecher_trainers.vendor.error.invalid_name", 128
            ));
            return null;
        }
        // String.strip removes leading and trailing whitespace. For example, "  Bob  " becomes
        // "Bob" if isValidName accepted the untrimmed value.
        return name.strip();
    }
}
