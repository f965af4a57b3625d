// Stand-in for Cobblemon's Pokemon: one Pokémon's species, form, level, stats, moves, item and battle traits.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.feature.ChoiceSpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.properties.BattleCloneProperty;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private static final Random RANDOM = new Random();

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private MutableComponent nickname;
    private int level = 1;
    private Gender gender;
    private boolean shiny;
    private Nature nature;
    private Nature mintedNature;
    private Ability ability;
    private final MoveSet moveSet = new MoveSet();
    private IVs ivs = IVs.createRandomIVs();
    private EVs evs = EVs.createEmpty();
    private ItemStack heldItem = ItemStack.EMPTY;
    private int friendship;
    private TeraType teraType;
    private boolean gmaxFactor;
    private int dmaxLevel;
    private boolean isAlpha;
    private PokeBall caughtBall = PokeBalls.INSTANCE.getPOKE_BALL();
    private Set<String> forcedAspects = new HashSet<>();
    private final List<SpeciesFeature> features = new ArrayList<>();
    private int currentHealth;
    private PersistentStatusContainer status;
    /** Stands for the owner Cobblemon reads from the store the Pokémon sits in. */
    private UUID ownerUUID;

    /** Fills what was left unset, as Cobblemon does for a newly made Pokémon: nature, ability, gender, moves, Tera type, full HP. */
    public Pokemon initialize() {
        if (nature == null) nature = Natures.getRandomNature();
        if (ability == null && !species.getAbilities().isEmpty()) {
            List<AbilityTemplate> pool = species.getAbilities();
            ability = pool.get(RANDOM.nextInt(pool.size())).create(false);
        }
        if (gender == null) {
            float ratio = species.getMaleRatio();
            gender = ratio < 0 ? Gender.GENDERLESS : RANDOM.nextFloat() < ratio ? Gender.MALE : Gender.FEMALE;
        }
        if (moveSet.getMoves().isEmpty()) {
            List<MoveTemplate> learnt = species.getMoves().getLevelUpMovesUpTo(level);
            for (MoveTemplate move : learnt.subList(Math.max(0, learnt.size() - MoveSet.MOVE_COUNT), learnt.size())) {
                moveSet.add(move.create());
            }
        }
        if (teraType == null) teraType = TeraTypes.forElementalType(getForm().getPrimaryType());
        currentHealth = getMaxHealth();
        return this;
    }

    public UUID getUuid() { return uuid; }

    public void setUuid(UUID uuid) { this.uuid = uuid; }

    public Species getSpecies() { return species; }

    public void setSpecies(Species species) { this.species = species; }

    /** The species form whose aspects this Pokémon has. */
    public FormData getForm() { return species.getForm(getAspects()); }

    public MutableComponent getNickname() { return nickname; }

    public void setNickname(MutableComponent nickname) { this.nickname = nickname; }

    public int getLevel() { return level; }

    /** Keeps the share of HP the Pokémon had. */
    public void setLevel(int level) {
        int oldMax = getMaxHealth();
        float ratio = oldMax <= 0 ? 1F : Math.max(0F, Math.min(1F, currentHealth / (float) oldMax));
        this.level = Math.max(1, Math.min(100, level));
        currentHealth = (int) Math.ceil(ratio * getMaxHealth());
    }

    public Gender getGender() { return gender; }

    public void setGender(Gender gender) { this.gender = gender; }

    public boolean getShiny() { return shiny; }

    public void setShiny(boolean shiny) { this.shiny = shiny; }

    public Nature getNature() { return nature; }

    public void setNature(Nature nature) { this.nature = nature; }

    public Nature getMintedNature() { return mintedNature; }

    public void setMintedNature(Nature mintedNature) { this.mintedNature = mintedNature; }

    public Nature getEffectiveNature() { return mintedNature != null ? mintedNature : nature; }

    public Ability getAbility() { return ability; }

    public void updateAbility(Ability ability) { this.ability = ability; }

    public MoveSet getMoveSet() { return moveSet; }

    public IVs getIvs() { return ivs; }

    public EVs getEvs() { return evs; }

    public void hyperTrainIV(Stat stat, int value) { ivs.setHyperTrainedIV(stat, value); }

    public ItemStack heldItem() { return heldItem; }

    /** Gives the Pokémon one of the stack and returns what it held before. */
    public ItemStack swapHeldItem(ItemStack stack, boolean decrement) {
        ItemStack old = heldItem;
        heldItem = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        if (decrement && !stack.isEmpty()) stack.shrink(1);
        return old;
    }

    public int getFriendship() { return friendship; }

    /** Outside 0-255 the value is clamped when {@code coerceSafe}, else refused. */
    public boolean setFriendship(int value, boolean coerceSafe) {
        if (!coerceSafe && (value < 0 || value > 255)) return false;
        friendship = Math.max(0, Math.min(255, value));
        return true;
    }

    public TeraType getTeraType() { return teraType; }

    public void setTeraType(TeraType teraType) { this.teraType = teraType; }

    public boolean getGmaxFactor() { return gmaxFactor; }

    public void setGmaxFactor(boolean gmaxFactor) { this.gmaxFactor = gmaxFactor; }

    public int getDmaxLevel() { return dmaxLevel; }

    public void setDmaxLevel(int dmaxLevel) { this.dmaxLevel = Math.max(0, Math.min(10, dmaxLevel)); }

    public boolean isAlpha() { return isAlpha; }

    public void setAlpha(boolean alpha) { this.isAlpha = alpha; }

    public PokeBall getCaughtBall() { return caughtBall; }

    public void setCaughtBall(PokeBall caughtBall) { this.caughtBall = caughtBall; }

    public Set<String> getForcedAspects() { return forcedAspects; }

    public void setForcedAspects(Set<String> forcedAspects) { this.forcedAspects = new HashSet<>(forcedAspects); }

    public List<SpeciesFeature> getFeatures() { return features; }

    /** Forced aspects, aspects from features, and the shiny and gender aspects. */
    public Set<String> getAspects() {
        Set<String> aspects = new HashSet<>(forcedAspects);
        if (species != null) {
            for (SpeciesFeatureProvider<?> provider : SpeciesFeatures.getFeaturesFor(species)) {
                if (!(provider instanceof ChoiceSpeciesFeatureProvider choice) || !choice.isAspect()) continue;
                for (SpeciesFeature feature : features) {
                    if (feature instanceof StringSpeciesFeature string && choice.getKeys().contains(string.getName())) {
                        aspects.add(choice.getAspect(string));
                    }
                }
            }
        }
        if (shiny) aspects.add("shiny");
        if (gender == Gender.MALE) aspects.add("male");
        if (gender == Gender.FEMALE) aspects.add("female");
        return aspects;
    }

    public boolean isBattleClone() {
        return features.stream().anyMatch(feature -> feature instanceof FlagSpeciesFeature flag
                && flag.getName().equals(BattleCloneProperty.KEY) && flag.getEnabled());
    }

    /** HP from the species' base HP, the effective IV, the EVs and the level. */
    public int getMaxHealth() {
        if (species == null) return 0;
        int base = species.getBaseStats().getOrDefault(Stats.HP, 0);
        Integer ev = evs.get(Stats.HP);
        return (2 * base + ivs.getEffectiveBattleIV(Stats.HP) + (ev == null ? 0 : ev) / 4) * level / 100 + level + 10;
    }

    public int getCurrentHealth() { return currentHealth; }

    public void setCurrentHealth(int currentHealth) { this.currentHealth = Math.max(0, Math.min(getMaxHealth(), currentHealth)); }

    public boolean isFainted() { return currentHealth <= 0; }

    public PersistentStatusContainer getStatus() { return status; }

    public void applyStatus(PersistentStatus status) { this.status = new PersistentStatusContainer(status, 0); }

    /** Full HP and PP, no status. */
    public void heal() {
        currentHealth = getMaxHealth();
        status = null;
        moveSet.heal();
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public String showdownId() { return getForm().showdownId(); }

    /** A copy of every trait; with {@code newUUID} the copy gets its own UUID. */
    public Pokemon clone(boolean newUUID, RegistryAccess registryAccess) {
        Pokemon copy = new Pokemon();
        copy.uuid = newUUID ? UUID.randomUUID() : uuid;
        copy.species = species;
        copy.nickname = nickname == null ? null : nickname.copy();
        copy.level = level;
        copy.gender = gender;
        copy.shiny = shiny;
        copy.nature = nature;
        copy.mintedNature = mintedNature;
        copy.ability = ability;
        copy.moveSet.copyFrom(moveSet);
        copy.ivs = ivs.copy();
        copy.evs = evs.copy();
        copy.heldItem = heldItem.copy();
        copy.friendship = friendship;
        copy.teraType = teraType;
        copy.gmaxFactor = gmaxFactor;
        copy.dmaxLevel = dmaxLevel;
        copy.isAlpha = isAlpha;
        copy.caughtBall = caughtBall;
        copy.forcedAspects = new HashSet<>(forcedAspects);
        copy.features.addAll(features);
        copy.currentHealth = currentHealth;
        copy.status = status == null ? null : new PersistentStatusContainer(status.getStatus(), status.getSecondsLeft());
        copy.ownerUUID = ownerUUID;
        return copy;
    }

    @Override
    public String toString() { return (species == null ? "?" : species.getName()) + " Lv" + level + " " + uuid; }
}
