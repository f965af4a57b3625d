/*
 * Holds one process-wide ShopConfig: a shop on/off switch plus a map of trade presets keyed by
 * preset id, seeded by the constructor with built-in presets. load and reload build a fresh
 * candidate, fill it from shop.yaml and only then swap it into INSTANCE, so a half-parsed file is
 * never published. Parsing runs loadPresetsFromFile, then parseCustomPresets, then parsePreset,
 * then parseTrade, with the typed getters enforcing number formats. save writes a commented
 * template built from whichever instance get() currently returns, and warnUnreachableTierGates
 * re-checks tier gates once league config is known.
 */
package net.galvalor.brecher_trainers.shop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;

import org.yaml.snakeyaml.Yaml;

/**
 * Configuration for League Vendor shops.
 *
 * <p>This class is a singleton that loads configuration from shop.yaml in the config directory.</p>
 *
 * <p>Configuration Keys:</p>
 * <ul>
 *   <li><b>shops_enabled</b> (boolean): Master switch for League Vendor shop functionality</li>
 *   <li><b>custom_presets</b> (Map): Custom trade preset definitions</li>
 * </ul>
 */
public class ShopConfig {

    /**
     * Created lazily by get() and replaced as a whole by load and reload, never mutated in place
     * by them.
     */
    private static ShopConfig INSTANCE;
    /**
     * Set by load on success and on failure, and by reload only on success; calling get() alone
     * leaves it false.
     */
    private static boolean loaded = false;

    /**
     * Stays true unless the file holds a boolean shops_enabled key.
     */
    public boolean shopsEnabled = true;

    /**
     * Insertion order is kept, so built-ins come first and custom presets follow in file order.
     * That order drives getAllPresets and the generated YAML. Registering an existing id replaces
     * its value but keeps its original position.
     */
    private final Map<String, TradePreset> presets = new LinkedHashMap<>();

    /**
     * Every instance, including the fallback used after a failed load, starts with the built-in
     * presets already registered.
     */
    private ShopConfig() {
        registerDefaultPresets();
    }

    private void registerDefaultPresets() {
        registerPreset(TradePreset.createBasicShop());
        registerPreset(TradePreset.createRareShop());
        registerPreset(TradePreset.createEvolutionShop());
        registerPreset(TradePreset.createBattleShop());
    }

    /**
     * If called before load, this returns a defaults-only instance and isLoaded() stays false.
     */
    public static ShopConfig get() {
        if (INSTANCE == null) {
            INSTANCE = new ShopConfig();
        }
        return INSTANCE;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Uses put, so a custom preset whose id matches a built-in one replaces it.
     */
    public void registerPreset(TradePreset preset) {
        presets.put(preset.getPresetId(), preset);
    }

    /**
     * Returns null for an unknown id; use hasPreset to test first.
     */
    public TradePreset getPreset(String presetId) {
        return presets.get(presetId);
    }

    /**
     * A read-only live view of this instance's map. Views taken before a reload keep showing the
     * old instance, because reload swaps INSTANCE rather than editing it.
     */
    public Set<String> getPresetIds() {
        return Collections.unmodifiableSet(presets.keySet());
    }

    public Collection<TradePreset> getAllPresets() {
        return Collections.unmodifiableCollection(presets.values());
    }

    public boolean hasPreset(String presetId) {
        return presets.containsKey(presetId);
    }

    /**
     * When the file is missing, a defaults-only config is published and written out. When it
     * exists, it is parsed into a candidate first. Any exception falls back to fresh defaults and
     * still marks the config loaded, whereas reload keeps the previous instance on failure.
     */
    public static void load(java.nio.file.Path configDir) {
        Path configFile = configDir.resolve("shop.yaml");

        try {
            configFile = migrateFromOldLocation(configDir, configFile);

            ShopConfig candidate = new ShopConfig();
            if (!Files.exists(configFile)) {
                // INSTANCE must be assigned before save, because generateYamlWithComments reads
                // get() to build its output.
                INSTANCE = candidate;
                save(configDir);
                Constants.LOG.info("Created default shop config at {}", configFile);
            } else {
                loadPresetsFromFile(configFile, candidate);
                INSTANCE = candidate;
                Constants.LOG.info("Loaded shop config from {}", configFile);
            }

            loaded = true;
        } catch (Exception e) {
            Constants.LOG.error("Failed to load shop config, using defaults", e);
            INSTANCE = new ShopConfig();
            loaded = true;
        }
    }

    /**
     * Looks for the legacy file in the parent of configDir and moves it only when the new file
     * does not exist yet. If the move fails, the legacy path is returned so its contents are still
     * loaded from where they are.
     */
    private static Path migrateFromOldLocation(Path configDir, Path newConfigFile) {
        Path oldConfigFile = configDir.getParent().resolve("brecher_trainers-shop.yaml");
        if (Files.exists(oldConfigFile) && !Files.exists(newConfigFile)) {
            try {
                Files.createDirectories(configDir);
                Files.move(oldConfigFile, newConfigFile);
                Constants.LOG.info("Migrated shop config from {} to {}", oldConfigFile, newConfigFile);
                return newConfigFile;
            } catch (IOException e) {
                Constants.LOG.warn("Failed to migrate shop config from {} to {}; loading the legacy file in place: {}", oldConfigFile, newConfigFile, e.getMessage());
                return oldConfigFile;
            }
        }
        return newConfigFile;
    }

    /**
     * Result of a config reload operation.
     *
     * @param success      Whether reload succeeded
     * @param builtInPresets Number of built-in presets (always 4)
     * @param customPresets  Number of custom presets loaded
     * @param errorMessage   Error message if failed, null otherwise
     */
    public record ReloadResult(
            boolean success,
            int builtInPresets,
            int customPresets,
            String errorMessage
    ) {}

    /**
     * Unlike load, a missing file writes nothing and publishes a defaults-only config with
     * customCount 0. On failure INSTANCE is left untouched, and the result carries the exception
     * message.
     */
    public static ReloadResult reload(Path configDir) {
        Path configFile = configDir.resolve("shop.yaml");
        // This is a fixed figure, not counted from the map. customCount counts every registered
        // custom preset, so one that overrides a built-in id still adds 1 even though the map
        // gains no entry.
        int builtInCount = 4;
        int customCount = 0;

        try {
            configFile = migrateFromOldLocation(configDir, configFile);

            ShopConfig candidate = new ShopConfig();

            if (Files.exists(configFile)) {
                customCount = loadPresetsFromFile(configFile, candidate);
                Constants.LOG.info("Reloaded shop config: {} built-in, {} custom presets", builtInCount, customCount);
            }

            INSTANCE = candidate;
            loaded = true;
            return new ReloadResult(true, builtInCount, customCount, null);
        } catch (Exception e) {
            Constants.LOG.error("Failed to reload shop config", e);
            return new ReloadResult(false, builtInCount, 0, e.getMessage());
        }
    }

    /**
     * Structural errors throw and reject the whole file: unparseable YAML, a root that is not a
     * map, a non-boolean shops_enabled or a non-map custom_presets. Flaws inside single presets or
     * trades are only logged and skipped. Returns the number of custom presets registered.
     */
    private static int loadPresetsFromFile(Path configFile, ShopConfig target) throws IOException {
        Yaml yaml = new Yaml();
        Object loadedConfig;

        // Files.newBufferedReader decodes as UTF-8.
        try (BufferedReader reader = Files.newBufferedReader(configFile)) {
            loadedConfig = yaml.load(reader);
        } catch (Exception e) {
            Constants.LOG.error("Failed to parse YAML config file '{}': {}", configFile.getFileName(), e.getMessage());
            Constants.LOG.debug("YAML parse error details:", e);
            throw new IOException("Invalid YAML in " + configFile.getFileName(), e);
        }

        // SnakeYAML yields null for an empty document, which is treated as all defaults with no
        // custom presets.
        if (loadedConfig == null) {
            Constants.LOG.warn("Shop config file is empty, using defaults");
            return 0;
        }

        // shops_enabled is applied to the target before custom_presets is checked. If
        // custom_presets then throws, the candidate is discarded by the caller, so the earlier
        // change never becomes visible.
        if (loadedConfig instanceof Map<?, ?> config) {
            if (config.containsKey("shops_enabled")) {
                Object value = config.get("shops_enabled");
                if (!(value instanceof Boolean b)) {
                    throw new IOException("'shops_enabled' must be true or false");
                }
                target.shopsEnabled = b;
            }

            int loadedPresets = 0;

            if (config.containsKey("custom_presets")) {
                Object presetsObj = config.get("custom_presets");
                if (presetsObj instanceof Map<?, ?> presetsMap) {
                    loadedPresets = parseCustomPresets(target, presetsMap);
                    Constants.LOG.info("Loaded {} custom shop preset(s) from config", loadedPresets);
                } else {
                    throw new IOException("'custom_presets' must be a map");
                }
            }
            return loadedPresets;
        }
        throw new IOException("Shop config root must be a map");
    }

    /**
     * Keys that are not strings are skipped; for example, an unquoted numeric preset id loads from
     * YAML as a number. Each preset is parsed in its own try block, so one failing preset does not
     * stop the rest, and only non-null results are counted.
     */
    private static int parseCustomPresets(ShopConfig target, Map<?, ?> presetsMap) {
        int loaded = 0;
        for (Map.Entry<?, ?> entry : presetsMap.entrySet()) {
            if (!(entry.getKey() instanceof String presetId)) {
                Constants.LOG.warn("Ignoring shop preset with a non-string id");
                continue;
            }

            Object presetObj = entry.getValue();
            if (presetObj instanceof Map<?, ?> presetMap) {
                try {
                    // A blank or overlong trade_id passes parseTrade's null check, but the
                    // TradeOffer constructor then throws. That exception lands in the catch below
                    // and drops the whole preset, not just the one trade.
                    TradePreset preset = parsePreset(presetId, presetMap);
                    if (preset != null) {
                        target.registerPreset(preset);
                        loaded++;
                        Constants.LOG.debug("Loaded custom preset: {}", presetId);
                    }
                } catch (Exception e) {
                    Constants.LOG.error("Failed to parse preset '{}': {}", presetId, e.getMessage());
                }
            } else {
                Constants.LOG.warn("Invalid preset format for '{}', expected map", presetId);
            }
        }
        return loaded;
    }

    /**
     * display_name falls back to the preset id when it is absent or not a string. A preset whose
     * trades entry is missing or not a list is skipped, and so is one where every trade was
     * rejected.
     */
    private static TradePreset parsePreset(String presetId, Map<?, ?> config) {
        String displayName = getStringOrDefault(config, "display_name", presetId);

        Object tradesObj = config.get("trades");
        if (!(tradesObj instanceof List<?> tradesList)) {
            Constants.LOG.warn("Preset '{}' has no trades list", presetId);
            return null;
        }

        List<TradeOffer> trades = new ArrayList<>();
        Set<String> seenTradeIds = new HashSet<>();
        // Counts every list element, valid or not, so logged indexes match positions in the YAML
        // list.
        int tradeIndex = 0;

        for (Object tradeObj : tradesList) {
            if (tradeObj instanceof Map<?, ?> tradeMap) {
                TradeOffer trade = parseTrade(presetId, tradeIndex, tradeMap);
                // Set.add returns false for a repeated trade_id, so the first occurrence wins and
                // later ones are logged and dropped.
                if (trade != null && seenTradeIds.add(trade.tradeId())) {
                    trades.add(trade);
                } else if (trade != null) {
                    Constants.LOG.warn("Ignoring duplicate trade_id '{}' in preset '{}'", trade.tradeId(), presetId);
                }
                tradeIndex++;
            } else {
                Constants.LOG.warn("Invalid trade format in preset '{}' at index {}", presetId, tradeIndex);
                tradeIndex++;
            }
        }

        if (trades.isEmpty()) {
            Constants.LOG.warn("Preset '{}' has no valid trades, skipping", presetId);
            return null;
        }

        return new TradePreset(presetId, displayName, trades);
    }

    /**
     * Returns null, with a warning, for any invalid field, and the preset then skips this trade.
     * Checks run in this order: trade_id present, item present, item known to the registry, typed
     * number parsing, then range checks on quantity, lp_cost and cooldown.
     */
    private static TradeOffer parseTrade(String presetId, int index, Map<?, ?> config) {
        String tradeId = getStringOrDefault(config, "trade_id", null);
        String itemId = getStringOrDefault(config, "item", null);

        if (tradeId == null) {
            Constants.LOG.warn("Trade at index {} in preset '{}' missing 'trade_id'", index, presetId);
            return null;
        }

        if (itemId == null) {
            Constants.LOG.warn("Trade '{}' in preset '{}' missing 'item'", tradeId, presetId);
            return null;
        }

        // Checks the item registry as it stands when parsing runs, so an id not registered at that
        // moment is rejected.
        if (!isValidItemId(itemId)) {
            Constants.LOG.warn("Trade '{}' in preset '{}' references invalid item '{}', skipping",
                tradeId, presetId, itemId);
            return null;
        }

        final int quantity;
        final int lpCost;
        final int maxPurchases;
        final double cooldownHours;
        final int minTier;
        try {
            // lp_cost defaults to 0, which fails the positivity check below, so it is effectively
            // required. max_purchases defaults to -1, and TradeOffer turns any value of 0 or less
            // into -1.
            quantity    = getIntOrDefault(config, "quantity", 1);
            lpCost      = getIntOrDefault(config, "lp_cost", 0);
            maxPurchases = getIntOrDefault(config, "max_purchases", -1);
            cooldownHours = getDoubleOrDefault(config, "cooldown_hours", 0);
            // min_tier: optional minimum player league tier (0 / absent means no restriction);
            // negative values are clamped to 0.
            minTier      = Math.max(0, getIntOrDefault(config, "min_tier", 0));
        } catch (IllegalArgumentException e) {
            Constants.LOG.warn("Trade '{}' in preset '{}' has invalid configuration: {}",
                tradeId, presetId, e.getMessage());
            return null;
        }

        if (quantity <= 0) {
            Constants.LOG.warn("Trade '{}' in preset '{}' has invalid quantity {}, must be > 0",
                tradeId, presetId, quantity);
            return null;
        }

        if (lpCost <= 0) {
            Constants.LOG.warn("Trade '{}' in preset '{}' has invalid lp_cost {}, must be > 0",
                tradeId, presetId, lpCost);
            return null;
        }

        // The upper bound keeps hours times 3,600,000 within a long before the cast. NaN and
        // infinity are allowed by getDoubleOrDefault, so they are rejected here.
        if (!Double.isFinite(cooldownHours) || cooldownHours < 0 || cooldownHours > Long.MAX_VALUE / 3_600_000D) {
            Constants.LOG.warn("Trade '{}' in preset '{}' has invalid cooldown_hours {}, must be finite and non-negative",
                tradeId, presetId, cooldownHours);
            return null;
        }
        // Fractions of a millisecond are truncated; for example, 1.5 hours gives 1.5 × 3,600,000 =
        // 5,400,000 ms.
        long cooldownMs = (long) (cooldownHours * 60 * 60 * 1000);

        // A min_tier beyond the configured tier count can never be earned; warn but still load the offer.
        if (minTier > 0) {
            // League config is read at parse time, so this warning reflects whatever league
            // settings are loaded at that point. warnUnreachableTierGates repeats the check later.
            LeagueConfigSnapshot league = LeagueConfig.get();
            if (!league.leagueEnabled || minTier > league.getTierCount()) {
                Constants.LOG.warn(
                    "Trade '{}' in preset '{}' requires league tier {} but only {} tier(s) are configured{} — offer will be unpurchasable until league.yaml catches up",
                    tradeId, presetId, minTier, league.getTierCount(),
                    league.leagueEnabled ? "" : " (league disabled)");
            }
        }

        // The constructor can still throw for blank or overlong ids, which propagates to
        // parseCustomPresets.
        return new TradeOffer(tradeId, itemId, quantity, lpCost, maxPurchases, cooldownMs, minTier);
    }

    /**
     * Re-check every loaded trade's tier gate against the current league config and warn on any
     * that exceed the configured tier count or require a disabled league. This only logs.
     */
    public void warnUnreachableTierGates() {
        // Covers every preset in this instance, built-in or custom, using the same condition as
        // parseTrade.
        LeagueConfigSnapshot league = LeagueConfig.get();
        for (Map.Entry<String, TradePreset> entry : presets.entrySet()) {
            for (TradeOffer trade : entry.getValue().getTrades()) {
                if (trade.isTierGated() && (!league.leagueEnabled || trade.minTier() > league.getTierCount())) {
                    Constants.LOG.warn(
                        "Trade '{}' in preset '{}' requires league tier {} but only {} tier(s) are configured{} — offer will be unpurchasable until league.yaml catches up",
                        trade.tradeId(), entry.getKey(), trade.minTier(), league.getTierCount(),
                        league.leagueEnabled ? "" : " (league disabled)");
                }
            }
        }
    }

    /**
     * Unparseable ids and ids missing from the registry both yield false.
     */
    private static boolean isValidItemId(String itemId) {
        try {
            ResourceLocation loc = ResourceLocation.parse(itemId);
            return BuiltInRegistries.ITEM.containsKey(loc);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A present key with a non-string value, such as a number, also yields the default.
     */
    private static String getStringOrDefault(Map<?, ?> map, String key, String defaultValue) {
        Object value = map.get(key);
        if (value instanceof String s) return s;
        return defaultValue;
    }

    /**
     * Only an absent key gets the default; an explicit empty value reads as null and throws. Any
     * Number with an integral value in int range is accepted: 5.0 returns 5, while 5.5 or
     * 3000000000 throw. Strings such as "5" throw as well.
     */
    static int getIntOrDefault(Map<?, ?> map, String key, int defaultValue) {
        if (!map.containsKey(key)) return defaultValue;
        Object value = map.get(key);
        if (value instanceof Number number) {
            double numericValue = number.doubleValue();
            if (Double.isFinite(numericValue)
                && numericValue == Math.rint(numericValue)
                && numericValue >= Integer.MIN_VALUE
                && numericValue <= Integer.MAX_VALUE) {
                return (int) numericValue;
            }
            throw new IllegalArgumentException("'" + key + "' must be an integer between "
                + Integer.MIN_VALUE + " and " + Integer.MAX_VALUE);
        }
        throw new IllegalArgumentException("'" + key + "' must be an integer");
    }

    /**
     * Any Number is accepted as is, including NaN and infinity; callers must check the range
     * themselves.
     */
    static double getDoubleOrDefault(Map<?, ?> map, String key, double defaultValue) {
        if (!map.containsKey(key)) return defaultValue;
        Object value = map.get(key);
        if (value instanceof Number n) return n.doubleValue();
        throw new IllegalArgumentException("'" + key + "' must be a number");
    }

    /**
     * Writes the generated template, overwriting an existing shop.yaml, and does not write custom
     * presets back as YAML. IO errors are logged, not thrown.
     */
    public static void save(java.nio.file.Path configDir) {
        Path configFile = configDir.resolve("shop.yaml");

        try {
            Files.createDirectories(configDir);

            try (OutputStream out = Files.newOutputStream(configFile)) {
                String output = generateYamlWithComments();
                out.write(output.getBytes(StandardCharsets.UTF_8));
            }

            Constants.LOG.info("Saved shop config to {}", configFile);
        } catch (IOException e) {
            Constants.LOG.error("Failed to save shop config", e);
        }
    }

    /**
     * Lists every preset in the current instance under the built-in heading, so any custom presets
     * already registered appear there too. For each trade it shows the purchase limit if set,
     * otherwise the cooldown.
     */
    private static String generateYamlWithComments() {
        ShopConfig cfg = get();
        StringBuilder sb = new StringBuilder();

        sb.append("# Brecher Trainers - League Vendor Shop Configuration\n");
        sb.append("# Edit this file to customize shop presets.\n\n");

        // General Settings
        sb.append("# ===================\n");
        sb.append("# General Settings\n");
        sb.append("# ===================\n");
        sb.append("shops_enabled: ").append(cfg.shopsEnabled).append("  # Enable League Vendor shops\n\n");

        // Built-in Presets Info
        sb.append("# ===================\n");
        sb.append("# Built-in Presets\n");
        sb.append("# ===================\n");
        sb.append("# The following presets are built-in and always available:\n");
        sb.append("#\n");
        for (TradePreset preset : cfg.presets.values()) {
            sb.append("# ").append(preset.getPresetId()).append(": ").append(preset.getDisplayName()).append("\n");
            for (TradeOffer trade : preset.getTrades()) {
                String limitInfo = "";
                if (trade.hasLimit()) {
                    limitInfo = " (max " + trade.maxPurchases() + ")";
                } else if (trade.hasCooldown()) {
                    limitInfo = " (cooldown: " + formatDuration(trade.cooldownMs()) + ")";
                }
                sb.append("#   - ").append(trade.quantity()).append("x ")
                  .append(trade.itemId()).append(" for ")
                  .append(trade.lpCost()).append(" LP").append(limitInfo).append("\n");
            }
            sb.append("#\n");
        }
        sb.append("\n");

        // Custom Presets
        sb.append("# ===================\n");
        sb.append("# Custom Presets\n");
        sb.append("# ===================\n");
        sb.append("# To define custom presets, add them under 'custom_presets:'.\n");
        sb.append("# Example:\n");
        sb.append("#\n");
        sb.append("# custom_presets:\n");
        sb.append("#   my_shop:\n");
        sb.append("#     display_name: \"My Custom Shop\"\n");
        sb.append("#     trades:\n");
        sb.append("#       - trade_id: custom_diamonds\n");
        sb.append("#         item: minecraft:diamond\n");
        sb.append("#         quantity: 1\n");
        sb.append("#         lp_cost: 100\n");
        sb.append("#         max_purchases: 5  # -1 for unlimited\n");
        sb.append("#         cooldown_hours: 0  # 0 for no cooldown\n");
        sb.append("#         min_tier: 0  # Optional: minimum player league tier required (0 = ungated)\n");
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Uses whole-unit integer division and picks the largest non-zero unit. For example,
     * 129,600,000 ms is 36 hours, giving "1d"; 5,400,000 ms is 1 hour, giving "1h"; anything under
     * a minute gives "0m".
     */
    private static String formatDuration(long ms) {
        long hours = ms / (60 * 60 * 1000);
        long days = hours / 24;
        if (days > 0) {
            return days + "d";
        } else if (hours > 0) {
            return hours + "h";
        } else {
            long minutes = ms / (60 * 1000);
            return minutes + "m";
        }
    }
}
