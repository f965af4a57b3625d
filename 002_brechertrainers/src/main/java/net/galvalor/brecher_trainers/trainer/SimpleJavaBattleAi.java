/*
 * Wraps a base BattleAI picked by difficulty and, on each choice, tries to spend one configured
 * bag item before falling back to the base decision. Configured entries are merged into a per-item
 * counter map at construction. chooseConfiguredItem walks that map, picks a target and any extra
 * data, forces the bag action on the actor and returns a pass response, then lowers both the
 * entry's supply and the overall use counter. A per-request reservation set stops two revival
 * items in the same request from choosing the same fainted Pokémon. Health packets go to the base
 * AI, and itemUsageSnapshot reports the counters and why further items would be refused.
 */
package net.galvalor.brecher_trainers.trainer;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.item.HealingSource;
import com.cobblemon.mod.common.api.item.PokemonAndMoveSelectingItem;
import com.cobblemon.mod.common.api.item.PokemonSelectingItem;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BagItemActionResponse;
import com.cobblemon.mod.common.battles.BagItems;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ForcePassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.ai.RandomBattleAI;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.item.RevivalHerbItem;
import com.cobblemon.mod.common.item.battle.BagItem;
import com.cobblemon.mod.common.item.battle.BagItemLike;
import com.cobblemon.mod.common.item.interactive.ElixirItem;
import com.cobblemon.mod.common.item.interactive.EtherItem;
import com.cobblemon.mod.common.item.interactive.PotionItem;
import com.cobblemon.mod.common.item.interactive.ReviveItem;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.galvalor.brecher_trainers.api.trainer.BattleAiPolicy;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Cobblemon-backed battle policy with item handling.
 *
 * <p>This implementation layers an explicit, quantity-limited bag policy over a
 * selected base strategy and forwards health observations to that strategy.
 */
public final class SimpleJavaBattleAi implements BattleAI, BattleAiPolicy {
    private final AIDifficulty difficulty;
    private final BattleAI delegate;
    /**
     * Cap on item actions for this instance: 0 disables items, a positive value stops items once
     * itemUses reaches it, and a negative value sets no cap.
     */
    private final int maximumItemUses;
    /**
     * Remaining quantity for each valid entry; the LinkedHashMap's insertion order is the order
     * entries are tried. Entries that reach zero stay in the map and are skipped.
     */
    private final Map<BagItemEntry, Integer> remainingItems;
    private int itemUses;
    /**
     * Request for which reservedReviveTargets was built; it is compared by reference to detect a
     * new request.
     */
    @Nullable private ShowdownActionRequest reviveRequest;
    private final Set<UUID> reservedReviveTargets = new HashSet<>();

    /** Convenience constructor without bag items. */
    public SimpleJavaBattleAi(AIDifficulty difficulty) { this(difficulty, 0, List.of()); }

    public SimpleJavaBattleAi(GymBattleConfig policy) {
        this(policy.aiDifficulty(), policy.bagItemMode().getMaxUses(), policy.bagItems());
    }

    SimpleJavaBattleAi(AIDifficulty difficulty, int maximumItemUses, List<BagItemEntry> items) {
        this(difficulty, maximumItemUses, items, createDelegate(difficulty));
    }

    SimpleJavaBattleAi(AIDifficulty difficulty, int maximumItemUses,
                       List<BagItemEntry> items, BattleAI delegate) {
        this.difficulty = Objects.requireNonNull(difficulty, "difficulty");
        this.maximumItemUses = maximumItemUses;
        this.remainingItems = new LinkedHashMap<>();
        // Invalid entries are dropped, and entries that compare equal have their quantities
        // summed, so two equal entries of quantity 2 become one entry holding 4.
        Objects.requireNonNull(items, "bagItems").stream()
                .filter(BagItemEntry::isValid)
                .forEach(entry -> remainingItems.merge(entry, entry.quantity(), Integer::sum));
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /**
     * EASY uses RandomBattleAI; NORMAL and HARD use StrongBattleAI with arguments 2 and 5.
     */
    private static BattleAI createDelegate(AIDifficulty difficulty) {
        return switch (Objects.requireNonNull(difficulty, "difficulty")) {
            case EASY -> new RandomBattleAI();
            case NORMAL -> new StrongBattleAI(2);
            case HARD -> new StrongBattleAI(5);
        };
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon activePokemon, PokemonBattle battle,
                                         BattleSide fleeableSide, ShowdownMoveset moveset,
                                         boolean forceSwitch) {
        // The delegate is called on every turn, including turns where an item response then
        // replaces its result.
        ShowdownActionResponse fallback = delegate.choose(activePokemon, battle, fleeableSide, moveset, forceSwitch);
        ShowdownActionResponse item = chooseConfiguredItem(activePokemon, battle, moveset, forceSwitch);
        return item != null ? item : fallback;
    }

    private ShowdownActionResponse chooseConfiguredItem(ActiveBattlePokemon activePokemon, PokemonBattle battle,
                                                        ShowdownMoveset moveset, boolean forceSwitch) {
        // No item on forced switches, without a moveset, when the active slot is gone or empty,
        // when items are disabled or no entries exist, or once a positive cap is reached.
        if (forceSwitch || moveset == null || activePokemon.isGone() || activePokemon.getBattlePokemon() == null
            || maximumItemUses == 0 || remainingItems.isEmpty()
            || (maximumItemUses > 0 && itemUses >= maximumItemUses)) {
            return null;
        }

        BattleActor actor = activePokemon.getActor();
        // Revive reservations only apply within a single request.
        if (actor.getRequest() != reviveRequest) {
            reviveRequest = actor.getRequest();
            reservedReviveTargets.clear();
        }
        // Entries are tried in map order; the first usable one ends the scan, so earlier entries
        // win.
        for (var remaining : remainingItems.entrySet()) {
            if (remaining.getValue() <= 0) continue;
            class_2960 id;
            // An id string that fails to parse throws, and only that entry is skipped rather than
            // the whole choice failing.
            try { id = class_2960.method_60654(remaining.getKey().itemId()); }
            catch (RuntimeException ignored) { continue; }
            // Ids not found in class_7923.field_41178 are skipped; otherwise a class_1799 is built
            // from the item to test conversion and use.
            if (!class_7923.field_41178.method_10250(id)) continue;
            class_1792 rawItem = class_7923.field_41178.method_10223(id);
            class_1799 stack = new class_1799(rawItem);
            BagItem bagItem = bagItem(rawItem, stack);
            if (bagItem == null) continue;

            BattlePokemon target = activePokemon.getBattlePokemon();
            String selectedData = "";
            // Revival items target the first fainted, unreserved party member instead of the
            // active Pokémon and pass its UUID as the action data.
            boolean revivalItem = rawItem instanceof ReviveItem || rawItem instanceof RevivalHerbItem;
            if (revivalItem) {
                target = reviveTarget(actor.getPokemonList(), BattlePokemon::getHealth,
                                      p -> reservedReviveTargets.contains(p.getUuid()));
                if (target == null) continue;
                selectedData = target.getUuid().toString();
            } else if (rawItem instanceof EtherItem) {
                selectedData = lowPpMove(target.getMoveSet(), Move::getCurrentPp, Move::getMaxPp, Move::getName);
                if (selectedData == null) continue;
            } else if (!worthUsing(rawItem, target)) {
                continue;
            }

            // The item's own canUse check runs last, against whichever target was chosen above.
            if (!bagItem.canUse(stack, battle, target)) continue;
            // Reserving the UUID keeps a later revival entry within the same request from choosing
            // the same fainted Pokémon.
            if (revivalItem) reservedReviveTargets.add(target.getUuid());
            BagItemActionResponse response = new BagItemActionResponse(bagItem, target, selectedData);
            // The bag action goes through forceChoose; this call itself then answers with a
            // ForcePassActionResponse.
            actor.forceChoose(response);
            // Counters change only after an item is actually chosen, so skipped entries keep their
            // supply.
            remaining.setValue(remaining.getValue() - 1);
            itemUses++;
            return new ForcePassActionResponse();
        }
        return null;
    }

    @Nullable
    static BagItem bagItem(class_1792 rawItem, class_1799 stack) {
        // Conversion from the stack is tried first, then the selecting interfaces, then
        // ReviveItem; any other item yields null and the caller skips it.
        BagItemLike convertible = BagItems.getConvertibleForStack(stack);
        if (convertible != null) return convertible.getBagItem(stack);
        if (rawItem instanceof PokemonSelectingItem selecting) return selecting.getBagItem();
        if (rawItem instanceof PokemonAndMoveSelectingItem selecting) return selecting.getBagItem();
        if (rawItem instanceof ReviveItem revive) return revive.getBagItem();
        return null;
    }

    @Nullable
    static <T> T reviveTarget(List<T> party, ToIntFunction<T> health, Predicate<T> reserved) {
        for (T pokemon : party) {
            if (health.applyAsInt(pokemon) <= 0 && !reserved.test(pokemon)) return pokemon;
        }
        return null;
    }

    private static boolean worthUsing(class_1792 rawItem, BattlePokemon target) {
        // A healing item is worth using when a status-curing potion meets a Pokémon that has a
        // status, or when health is at most half.
        if (rawItem instanceof HealingSource) {
            boolean cure = rawItem instanceof PotionItem potion
                && potion.getType().getCuresStatus() && target.getEffectedPokemon().getStatus() != null;
            return cure || isLowHealth(target.getHealth(), target.getMaxHealth());
        }
        if (rawItem instanceof ElixirItem) {
            return lowPpMove(target.getMoveSet(), Move::getCurrentPp, Move::getMaxPp, Move::getName) != null;
        }
        // Any other item type passes here; canUse still filters it afterwards.
        return true;
    }

    /**
     * Uses multiplication instead of division: with maximum 101, health 50 is low (100 <= 101) and
     * 51 is not (102 > 101).
     */
    static boolean isLowHealth(int health, int maximum) { return health * 2 <= maximum; }

    /** Picks the move with the lowest PP ratio among moves at or below a quarter of their maximum PP. */
    @Nullable
    static <T> String lowPpMove(Iterable<T> moves, ToIntFunction<T> current, ToIntFunction<T> maximum,
                                Function<T, String> name) {
        T selected = null;
        // selectedMaximum starts at 1 so the cross-multiplication below has a defined starting
        // value; the first qualifying move is always taken through the null check.
        int selectedCurrent = 0, selectedMaximum = 1;
        for (T move : moves) {
            int currentPp = current.applyAsInt(move), maxPp = maximum.applyAsInt(move);
            // A move qualifies only at or below a quarter of its maximum: with max 20, current 5
            // qualifies (20 <= 20) and 6 does not (24 > 20). A non-positive maximum is skipped.
            if (maxPp <= 0 || currentPp * 4 > maxPp) continue;
            // Ratios are compared by cross-multiplying in long, avoiding division and overflow:
            // 2/10 beats 3/12 because 2*12=24 < 3*10=30. On a tie the earlier move is kept.
            if (selected == null || (long) currentPp * selectedMaximum < (long) selectedCurrent * maxPp) {
                selected = move; selectedCurrent = currentPp; selectedMaximum = maxPp;
            }
        }
        return selected == null ? null : name.apply(selected);
    }

    public AIDifficulty difficulty() { return difficulty; }

    @Override
    public void onHealthChange(BattleHealthChangePacket packet) { delegate.onHealthChange(packet); }

    /** Number of item actions chosen by this battle AI. */
    int itemUses() { return itemUses; }

    /** Snapshot of item usage and the reason further items would be rejected. */
    public ItemUsageSnapshot itemUsageSnapshot() {
        // Sums every remaining quantity, including entries already at zero.
        int supplies = remainingItems.values().stream().mapToInt(Integer::intValue).sum();
        // Reasons are checked in the same order as in chooseConfiguredItem: disabled, then cap,
        // then supplies. Per-turn conditions such as forced switches are not reported.
        String rejection = maximumItemUses == 0 ? "items_disabled"
            : (maximumItemUses > 0 && itemUses >= maximumItemUses) ? "maximum_reached"
            : supplies <= 0 ? "supplies_exhausted" : "none";
        return new ItemUsageSnapshot(itemUses, supplies, rejection);
    }

    public record ItemUsageSnapshot(int uses, int remainingSupplies, String rejection) {}

    /**
     * Returns this wrapper rather than the delegate, so callers going through the policy also get
     * the item handling.
     */
    @Override
    public BattleAI battleAi() { return this; }
}
