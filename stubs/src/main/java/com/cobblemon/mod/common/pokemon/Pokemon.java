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

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
    /** Free-form data other mods keep on the Pokémon; saved with it and copied by clone. */
    private CompoundTag persistentData = new CompoundTag();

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
        // The cap is a fixed 100 here, whereas Cobblemon caps the level at its configured maximum.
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

    /**
     * Seconds left are always 0 here, whereas Cobblemon picks a random duration from the status's
     * period.
     */
    public void applyStatus(PersistentStatus status) { this.status = new PersistentStatusContainer(status, 0); }

    /** Full HP and PP, no status. */
    public void heal() {
        currentHealth = getMaxHealth();
        status = null;
        moveSet.heal();
    }

    public UUID getOwnerUUID() { return ownerUUID; }

    public void setOwnerUUID(UUID ownerUUID) { this.ownerUUID = ownerUUID; }

    public CompoundTag getPersistentData() { return persistentData; }

    public String showdownId() { return getForm().showdownId(); }

    /** A copy of every trait; with {@code newUUID} the copy gets its own UUID. */
    public Pokemon clone(boolean newUUID, RegistryAccess registryAccess) {
        // The registryAccess argument is ignored here, whereas Cobblemon clones by saving the
        // Pokémon and loading it back. Here fields are copied one by one, so the feature objects
        // added below are shared with the original.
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
        copy.persistentData = persistentData.copy();
        return copy;
    }

    /** Writes what Cobblemon keeps of a Pokémon in its store files (the stand-in's fields). */
    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        nbt.putUUID("UUID", uuid);
        nbt.putString("Species", species.getResourceIdentifier().toString());
        ListTag aspects = new ListTag();
        for (String aspect : forcedAspects) aspects.add(StringTag.valueOf(aspect));
        nbt.put("FormAspects", aspects);
        CompoundTag featureTag = new CompoundTag();
        for (SpeciesFeature feature : features) {
            if (feature instanceof StringSpeciesFeature string) featureTag.putString(string.getName(), string.getValue());
            else if (feature instanceof FlagSpeciesFeature flag) featureTag.putBoolean(flag.getName(), flag.getEnabled());
        }
        nbt.put("Features", featureTag);
        nbt.putInt("Level", level);
        if (nickname != null) nbt.putString("Nickname", nickname.getString());
        ListTag moves = new ListTag();
        for (Move move : moveSet) {
            CompoundTag moveTag = new CompoundTag();
            moveTag.putString("MoveName", move.getName());
            moveTag.putInt("MovePP", move.getCurrentPp());
            moveTag.putInt("RaisedPPStages", move.getRaisedPpStages());
            moves.add(moveTag);
        }
        nbt.put("MoveSet", moves);
        CompoundTag ivTag = new CompoundTag(), hyperTag = new CompoundTag(), evTag = new CompoundTag();
        ivs.forEach(e -> ivTag.putInt(e.getKey().getShowdownId(), e.getValue()));
        ivs.getHyperTrainedIVs().forEach((stat, value) -> hyperTag.putInt(stat.getShowdownId(), value));
        evs.forEach(e -> evTag.putInt(e.getKey().getShowdownId(), e.getValue()));
        ivTag.put("HyperTrained", hyperTag);
        nbt.put("IVs", ivTag);
        nbt.put("EVs", evTag);
        if (nature != null) nbt.putString("Nature", nature.getName().toString());
        if (mintedNature != null) nbt.putString("MintedNature", mintedNature.getName().toString());
        if (ability != null) {
            CompoundTag abilityTag = new CompoundTag();
            abilityTag.putString("AbilityName", ability.getName());
            abilityTag.putBoolean("AbilityForced", ability.getForced());
            nbt.put("Ability", abilityTag);
        }
        if (!heldItem.isEmpty()) nbt.put("HeldItem", heldItem.save(registryAccess));
        if (teraType != null) nbt.putString("TeraType", teraType.getId().toString());
        nbt.putBoolean("GmaxFactor", gmaxFactor);
        nbt.putInt("DmaxLevel", dmaxLevel);
        nbt.putBoolean("Alpha", isAlpha);
        nbt.putInt("Friendship", friendship);
        nbt.putBoolean("Shiny", shiny);
        if (gender != null) nbt.putString("Gender", gender.name());
        nbt.putString("CaughtBall", caughtBall.getName().toString());
        nbt.putInt("Health", currentHealth);
        if (ownerUUID != null) nbt.putUUID("Owner", ownerUUID);
        nbt.put("PersistentData", persistentData.copy());
        return nbt;
    }

    /** Reads back what saveToNBT wrote. */
    public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        uuid = nbt.getUUID("UUID");
        species = PokemonSpecies.getByIdentifier(ResourceLocation.parse(nbt.getString("Species")));
        forcedAspects = new HashSet<>();
        for (Tag aspect : nbt.getList("FormAspects", Tag.TAG_STRING)) forcedAspects.add(aspect.getAsString());
        features.clear();
        CompoundTag featureTag = nbt.getCompound("Features");
        for (String name : featureTag.getAllKeys()) {
            features.add(featureTag.contains(name, Tag.TAG_STRING) ? new StringSpeciesFeature(name, featureTag.getString(name)) : new FlagSpeciesFeature(name, featureTag.getBoolean(name)));
        }
        level = nbt.getInt("Level");
        nickname = nbt.contains("Nickname") ? Component.literal(nbt.getString("Nickname")) : null;
        moveSet.clear();
        for (Tag t : nbt.getList("MoveSet", Tag.TAG_COMPOUND)) {
            CompoundTag moveTag = (CompoundTag) t;
            MoveTemplate template = Moves.getByName(moveTag.getString("MoveName"));
            if (template != null) moveSet.add(new Move(template, moveTag.getInt("MovePP"), moveTag.getInt("RaisedPPStages")));
        }
        ivs = new IVs();
        evs = EVs.createEmpty();
        CompoundTag ivTag = nbt.getCompound("IVs"), hyperTag = ivTag.getCompound("HyperTrained"), evTag = nbt.getCompound("EVs");
        for (Stats stat : Stats.values()) {
            if (ivTag.contains(stat.getShowdownId())) ivs.set(stat, ivTag.getInt(stat.getShowdownId()));
            if (hyperTag.contains(stat.getShowdownId())) ivs.setHyperTrainedIV(stat, hyperTag.getInt(stat.getShowdownId()));
            if (evTag.contains(stat.getShowdownId())) evs.set(stat, evTag.getInt(stat.getShowdownId()));
        }
        nature = nbt.contains("Nature") ? Natures.getNature(ResourceLocation.parse(nbt.getString("Nature"))) : null;
        mintedNature = nbt.contains("MintedNature") ? Natures.getNature(ResourceLocation.parse(nbt.getString("MintedNature"))) : null;
        CompoundTag abilityTag = nbt.getCompound("Ability");
        AbilityTemplate abilityTemplate = abilityTag.contains("AbilityName") ? Abilities.get(abilityTag.getString("AbilityName")) : null;
        ability = abilityTemplate == null ? null : abilityTemplate.create(abilityTag.getBoolean("AbilityForced"));
        heldItem = nbt.contains("HeldItem") ? ItemStack.parseOptional(registryAccess, nbt.getCompound("HeldItem")) : ItemStack.EMPTY;
        teraType = nbt.contains("TeraType") ? TeraTypes.get(ResourceLocation.parse(nbt.getString("TeraType"))) : null;
        gmaxFactor = nbt.getBoolean("GmaxFactor");
        dmaxLevel = nbt.getInt("DmaxLevel");
        isAlpha = nbt.getBoolean("Alpha");
        friendship = nbt.getInt("Friendship");
        shiny = nbt.getBoolean("Shiny");
        gender = nbt.contains("Gender") ? Gender.valueOf(nbt.getString("Gender")) : null;
        PokeBall ball = PokeBalls.getPokeBall(ResourceLocation.parse(nbt.getString("CaughtBall")));
        caughtBall = ball != null ? ball : PokeBalls.INSTANCE.getPOKE_BALL();
        currentHealth = nbt.getInt("Health");
        ownerUUID = nbt.hasUUID("Owner") ? nbt.getUUID("Owner") : null;
        persistentData = nbt.getCompound("PersistentData").copy();
        return this;
    }

    @Override
    public String toString() { return (species == null ? "?" : species.getName()) + " Lv" + level + " " + uuid; }
}
