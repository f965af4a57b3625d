// Stand-in for Cobblemon's PokemonEntity: a Pokémon out in the world (the real class sits on TamableAnimal; here it is a PathfinderMob).
// Saving it to the world and loading it post Cobblemon's events.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.entity.PokemonEntityLoadEvent;
import com.cobblemon.mod.common.api.events.entity.PokemonEntitySaveToWorldEvent;
import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class PokemonEntity extends PathfinderMob {
    private Pokemon pokemon;

    public PokemonEntity(Level world, Pokemon pokemon, EntityType<? extends PokemonEntity> type) {
        super(type, world);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() { return pokemon; }

    public void setPokemon(Pokemon pokemon) { this.pokemon = pokemon; }

    /** Named after its Pokémon's species. */
    @Override
    protected Component getTypeName() { return pokemon == null ? super.getTypeName() : Component.literal(pokemon.getSpecies().getName()); }

    /** Writing the entity into the world's save: a subscriber that cancels POKEMON_ENTITY_SAVE_TO_WORLD keeps it out. */
    @Override
    public boolean save(CompoundTag tag) {
        PokemonEntitySaveToWorldEvent event = new PokemonEntitySaveToWorldEvent(this, tag);
        CobblemonEvents.POKEMON_ENTITY_SAVE_TO_WORLD.emit(event);
        if (event.isCanceled()) return false;
        return super.save(tag);
    }

    /** The Pokémon is kept with the entity. */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Pokemon", pokemon.saveToNBT(level().registryAccess(), new CompoundTag()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Pokemon", Tag.TAG_COMPOUND)) pokemon = new Pokemon().loadFromNBT(level().registryAccess(), tag.getCompound("Pokemon"));
    }

    /** Reading the entity back from the world's save: a subscriber that cancels POKEMON_ENTITY_LOAD discards it. */
    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        PokemonEntityLoadEvent event = new PokemonEntityLoadEvent(this, tag);
        CobblemonEvents.POKEMON_ENTITY_LOAD.emit(event);
        if (event.isCanceled()) discard();
    }
}
