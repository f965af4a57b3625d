/*
 * Wraps a Cobblemon battle AI picked by difficulty and lets the trainer spend a limited stock of
 * configured bag items before falling back to that AI's move. On each choose call the delegate is
 * asked first, then the remaining items are scanned in configuration order. The first item that
 * resolves to a bag item, has a sensible target and passes canUse is forced on the actor, its
 * count and the use counter drop, and a pass response replaces the delegate's answer. Fainted
 * Pokémon picked for a revive are reserved for the rest of the current request, so several active
 * slots answering one request never pick the same party member.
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.api.trainer.BattleAiPolicy;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

import org.jetbrains.annotations.Nullable;

public final class SimpleJavaBattleAi implements BattleAI, BattleAiPolicy {
    private final AIDifficulty difficulty;
    private final BattleAI delegate;
    /**
     * Zero disables items; a negative value means no cap, because the cap check only applies when
     * it is positive.
     */
    private final int maximumItemUses;
    /**
     * A LinkedHashMap keeps configuration order, which sets item priority in chooseConfiguredItem.
     */
    private final Map<BagItemEntry, Integer> remainingItems;
    private int itemUses;
    /**
     * Compared by reference with the actor's current request to detect a new turn.
     */
    private @org.jetbrains.annotations.Nullable ShowdownActionRequest reviveRequest;
    private final Set<UUID> reservedReviveTargets = new HashSet<UUID>();

    public SimpleJavaBattleAi(AIDifficulty difficulty) {
        // A zero maximum means this instance never uses items.
        this(difficulty, 0, List.of());
    }

    public SimpleJavaBattleAi(GymBattleConfig config) {
        this(config.aiDifficulty(), config.bagItemMode().getMaxUses(), config.bagItems());
    }

    SimpleJavaBattleAi(AIDifficulty difficulty, int maximumItemUses, List<BagItemEntry> bagItems) {
        this(difficulty, maximumItemUses, bagItems, SimpleJavaBattleAi.createDelegate(difficulty));
    }

    SimpleJavaBattleAi(AIDifficulty difficulty, int maximumItemUses, List<BagItemEntry> bagItems, BattleAI delegate) {
        this.difficulty = Objects.requireNonNull(difficulty, "difficulty");
        this.maximumItemUses = maximumItemUses;
        this.remainingItems = new LinkedHashMap<BagItemEntry, Integer>();
        // Invalid entries are dropped; equal entries merge by summing quantities, so quantities 2
        // and 3 become 5.
        Objects.requireNonNull(bagItems, "bagItems").stream().filter(BagItemEntry::isValid).forEach(entry -> this.remainingItems.merge(entry, entry.quantity(), Integer::sum));
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    private static BattleAI createDelegate(AIDifficulty difficulty) {
        return switch (Objects.requireNonNull(difficulty, "difficulty")) {
            case AIDifficulty.EASY -> new RandomBattleAI();
            case AIDifficulty.NORMAL -> new StrongBattleAI(2);
            case AIDifficulty.HARD -> new StrongBattleAI(5);
        };
    }

    @Override
    public ShowdownActionResponse choose(ActiveBattlePokemon active, PokemonBattle battle, BattleSide side, ShowdownMoveset moves, boolean forceSwitch) {
        // The delegate is consulted on every call, even when an item choice then replaces its
        // answer.
        ShowdownActionResponse moveChoice = this.delegate.choose(active, battle, side, moves, forceSwitch);
        ShowdownActionResponse itemChoice = this.chooseConfiguredItem(active, battle, moves, forceSwitch);
        if (itemChoice != null) {
            return itemChoice;
        }
        return moveChoice;
    }

    /**
     * Picks the first configured bag item that is worth using this turn. When one is chosen the item action is
     * forced on the actor and a pass response is returned; otherwise {@code null}.
     */
    private ShowdownActionResponse chooseConfiguredItem(ActiveBattlePokemon active, PokemonBattle battle, ShowdownMoveset moves, boolean forceSwitch) {
        // A negative maximum skips the last test, so only supplies limit use.
        if (forceSwitch || moves == null || active.isGone() || active.getBattlePokemon() == null || this.maximumItemUses == 0 || this.remainingItems.isEmpty() || this.maximumItemUses > 0 && this.itemUses >= this.maximumItemUses) {
            return null;
        }
        BattleActor actor = active.getActor();
        // Revive reservations only last for the current request
        if (actor.getRequest() != this.reviveRequest) {
            this.reviveRequest = actor.getRequest();
            this.reservedReviveTargets.clear();
        }
        for (Map.Entry<BagItemEntry, Integer> entry : this.remainingItems.entrySet()) {
            ResourceLocation id;
            // Spent entries stay in the map at zero and are skipped.
            if (entry.getValue() <= 0) continue;
            // Unparsable or unregistered ids are skipped instead of failing the turn.
            try {
                id = ResourceLocation.parse(entry.getKey().itemId());
            }
            catch (RuntimeException invalid) {
                continue;
            }
            if (!BuiltInRegistries.ITEM.containsKey(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            ItemStack stack = new ItemStack(item);
            BagItem bagItem = SimpleJavaBattleAi.bagItem(item, stack);
            if (bagItem == null) continue;
            // Non-revive items target the active Pokémon with empty extra data.
            BattlePokemon target = active.getBattlePokemon();
            String data = "";
            boolean revives = item instanceof ReviveItem || item instanceof RevivalHerbItem;
            if (revives) {
                // Revives target the first fainted, unreserved party member and pass its UUID
                // string as data.
                target = SimpleJavaBattleAi.reviveTarget(actor.getPokemonList(), BattlePokemon::getHealth, pokemon -> this.reservedReviveTargets.contains(pokemon.getUuid()));
                if (target == null) continue;
                data = target.getUuid().toString();
            } else if (item instanceof EtherItem) {
                // Ethers need a move name as data, so they are skipped when no move is at a
                // quarter of its PP or below.
                data = SimpleJavaBattleAi.lowPpMove(target.getMoveSet(), Move::getCurrentPp, Move::getMaxPp, Move::getName);
                if (data == null) continue;
            } else if (!SimpleJavaBattleAi.worthUsing(item, target)) continue;
            if (!bagItem.canUse(stack, battle, target)) continue;
            if (revives) {
                // Reserved only after canUse passes, so a rejected revive does not block that
                // party member.
                this.reservedReviveTargets.add(target.getUuid());
            }
            BagItemActionResponse response = new BagItemActionResponse(bagItem, target, data);
            actor.forceChoose(response);
            entry.setValue(entry.getValue() - 1);
            ++this.itemUses;
            // The item action is already forced on the actor; the pass response is what choose
            // returns.
            return new ForcePassActionResponse();
        }
        return null;
    }

    @Nullable
    static BagItem bagItem(Item item, ItemStack stack) {
        // A convertible stack wins; otherwise the item's own selecting interface or revive type
        // supplies the bag item, and null means unusable.
        BagItemLike convertible = BagItems.getConvertibleForStack(stack);
        if (convertible != null) {
            return convertible.getBagItem(stack);
        }
        if (item instanceof PokemonSelectingItem selecting) {
            return selecting.getBagItem();
        }
        if (item instanceof PokemonAndMoveSelectingItem moveSelecting) {
            return moveSelecting.getBagItem();
        }
        if (item instanceof ReviveItem revive) {
            return revive.getBagItem();
        }
        return null;
    }

    /** First fainted party member that is not already reserved for a revive. */
    @Nullable
    static <T> T reviveTarget(List<T> party, ToIntFunction<T> health, Predicate<T> reserved) {
        for (T pokemon : party) {
            // Health at or below zero counts as fainted; party order decides the pick.
            if (health.applyAsInt(pokemon) <= 0 && !reserved.test(pokemon)) {
                return pokemon;
            }
        }
        return null;
    }

    private static boolean worthUsing(Item item, BattlePokemon target) {
        // Healing items qualify when a status-curing potion meets a statused target, or when
        // health is at most half.
        if (item instanceof HealingSource) {
            boolean curableStatus = item instanceof PotionItem potion
                    && (potion.getType().getCuresStatus() && target.getEffectedPokemon().getStatus() != null);
            return curableStatus || SimpleJavaBattleAi.isLowHealth(target.getHealth(), target.getMaxHealth());
        }
        // Elixirs need at least one move at a quarter of its PP or below.
        if (item instanceof ElixirItem) {
            return SimpleJavaBattleAi.lowPpMove(target.getMoveSet(), Move::getCurrentPp, Move::getMaxPp, Move::getName) != null;
        }
        // Any other bag item is always considered worth using.
        return true;
    }

    static boolean isLowHealth(int health, int maxHealth) {
        // Multiplying avoids integer-division rounding: 50 of 100 gives 100 <= 100 (low), 51 of
        // 100 gives 102 > 100 (not low).
        return health * 2 <= maxHealth;
    }

    /**
     * Returns the id of the move with the lowest PP ratio among moves at or below a quarter of their maximum PP,
     * or {@code null} when no move qualifies.
     */
    @Nullable
    static <T> String lowPpMove(Iterable<T> moves, ToIntFunction<T> currentPp, ToIntFunction<T> maxPp, Function<T, String> id) {
        T best = null;
        int bestCurrent = 0;
        // Placeholder ratio, only read once best is set.
        int bestMax = 1;
        for (T move : moves) {
            int current = currentPp.applyAsInt(move);
            int max = maxPp.applyAsInt(move);
            // Qualifies when current * 4 <= max, so 5 of 20 does and 6 of 20 does not. Ratios
            // compare by cross-multiplying in long: 3/20 beats 2/10 since 3*10=30 < 2*20=40.
            // Strict less-than keeps the earlier move on ties, and moves with no maximum are
            // skipped.
            if (max > 0 && current * 4 <= max && (best == null || (long) current * bestMax < (long) bestCurrent * max)) {
                best = move;
                bestCurrent = current;
                bestMax = max;
            }
        }
        return best == null ? null : id.apply(best);
    }

    public AIDifficulty difficulty() {
        return this.difficulty;
    }

    @Override
    public void onHealthChange(BattleHealthChangePacket packet) {
        // Health updates go only to the delegate; item logic reads health directly from the battle
        // Pokémon.
        this.delegate.onHealthChange(packet);
    }

    int itemUses() {
        return this.itemUses;
    }

    public ItemUsageSnapshot itemUsageSnapshot() {
        int remaining = this.remainingItems.values().stream().mapToInt(Integer::intValue).sum();
        // Reasons are checked in priority order: disabled, cap reached, supplies exhausted, else
        // none. With a cap of 2 and 2 uses, "maximum_reached" wins even when supplies remain.
        String rejection = this.maximumItemUses == 0 ? "items_disabled" : (this.maximumItemUses > 0 && this.itemUses >= this.maximumItemUses ? "maximum_reached" : (remaining <= 0 ? "supplies_exhausted" : "none"));
        return new ItemUsageSnapshot(this.itemUses, remaining, rejection);
    }

    public record ItemUsageSnapshot(int uses, int remainingSupplies, String rejection) {
    }

    @Override
    public BattleAI battleAi() {
        // Serves as its own BattleAI for the policy interface.
        return this;
    }
}
