// Stand-in for Cobblemon's PokemonProperties: a partial description of a Pokémon ("pikachu level=5 shiny") that builds or changes one.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class PokemonProperties {
    public static final Companion Companion = new Companion();

    private String originalString = "";
    private String species;
    private String form;
    private Integer level;
    private Gender gender;
    private Boolean shiny;
    private String nature;
    private String ability;
    private String heldItem;
    private Integer friendship;
    private String teraType;
    private Boolean gmaxFactor;
    private Integer dmaxLevel;
    private Boolean alpha;
    private String pokeball;
    private IVs ivs;
    private EVs evs;
    private Set<String> aspects = new HashSet<>();
    private final List<CustomPokemonProperty> customProperties = new ArrayList<>();

    public static final class Companion {
        private Companion() {}

        /**
         * Reads whitespace-separated tokens: {@code key=value} pairs (species, form, level/lvl/l, gender, shiny/s,
         * nature, ability, held_item, friendship, tera_type, gmax_factor, dmax_level, alpha, pokeball, aspects,
         * {@code <stat>_iv}, {@code <stat>_ev}) and bare words (shiny, alpha, a gender, a species the first time, else an aspect).
         */
        public PokemonProperties parse(String text) {
            PokemonProperties props = new PokemonProperties();
            props.originalString = text;
            for (String token : text.trim().split("\\s+")) {
                if (token.isEmpty()) continue;
                int eq = token.indexOf('=');
                if (eq < 0) {
                    props.bare(token.toLowerCase(Locale.ROOT));
                } else {
                    props.assign(token.substring(0, eq).toLowerCase(Locale.ROOT), token.substring(eq + 1));
                }
            }
            return props;
        }
    }

    private void bare(String word) {
        switch (word) {
            case "shiny" -> shiny = true;
            case "alpha" -> alpha = true;
            case "male", "female", "genderless" -> gender = Gender.valueOf(word.toUpperCase(Locale.ROOT));
            default -> {
                if (species == null && lookUpSpecies(word) != null) {
                    species = word;
                } else {
                    aspects.add(word);
                }
            }
        }
    }

    private void assign(String key, String value) {
        switch (key) {
            case "species" -> species = value;
            case "form" -> form = value;
            // Integer.parseInt throws NumberFormatException on a value that is not a number, such
            // as level=five, so one bad level, friendship, dmax_level or stat value makes the
            // whole parse fail in this stub; Cobblemon's parser instead leaves such a property
            // unset.
            case "level", "lvl", "l" -> level = Integer.parseInt(value);
            case "gender" -> gender = Gender.valueOf(value.toUpperCase(Locale.ROOT));
            case "shiny", "s" -> shiny = flag(value);
            case "nature" -> nature = value;
            case "ability" -> ability = value;
            case "held_item", "helditem" -> heldItem = value;
            case "friendship" -> friendship = Integer.parseInt(value);
            case "tera_type", "tera" -> teraType = value;
            case "gmax_factor", "gmax" -> gmaxFactor = flag(value);
            case "dmax_level", "dmax" -> dmaxLevel = Integer.parseInt(value);
            case "alpha" -> alpha = flag(value);
            case "pokeball", "ball" -> pokeball = value;
            case "aspect", "aspects" -> aspects.addAll(List.of(value.split(",")));
            default -> {
                for (Stats stat : Stats.values()) {
                    if (key.equals(stat.getShowdownId() + "_iv")) {
                        if (ivs == null) ivs = new IVs();
                        ivs.set(stat, Integer.parseInt(value));
                        return;
                    }
                    if (key.equals(stat.getShowdownId() + "_ev")) {
                        if (evs == null) evs = new EVs();
                        evs.set(stat, Integer.parseInt(value));
                        return;
                    }
                }
            }
        }
    }

    private static boolean flag(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "yes", "y", "true" -> true;
            default -> false;
        };
    }

    private static ResourceLocation cobblemonId(String id) {
        return ResourceLocation.tryParse(id.indexOf(':') < 0 ? "cobblemon:" + id : id);
    }

    private static Species lookUpSpecies(String id) {
        ResourceLocation parsed = cobblemonId(id.toLowerCase(Locale.ROOT));
        return parsed == null ? null : PokemonSpecies.getByIdentifier(parsed);
    }

    /** A new Pokémon with these properties; an unknown or missing species gives a random one. */
    public Pokemon create() {
        Pokemon pokemon = new Pokemon();
        Species found = species == null ? null : lookUpSpecies(species);
        pokemon.setSpecies(found != null ? found : PokemonSpecies.random());
        apply(pokemon);
        return pokemon.initialize();
    }

    public Pokemon create(ServerPlayer player) { return create(); }

    /** Sets on the Pokémon every property that is set here. */
    public void apply(Pokemon pokemon) {
        if (species != null) {
            Species found = lookUpSpecies(species);
            if (found != null) pokemon.setSpecies(found);
        }
        if (form != null) {
            FormData formData = pokemon.getSpecies().getFormByShowdownId(form.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
            Set<String> forced = new HashSet<>(pokemon.getForcedAspects());
            forced.addAll(formData.getAspects());
            pokemon.setForcedAspects(forced);
        }
        if (level != null) pokemon.setLevel(level);
        if (gender != null) pokemon.setGender(gender);
        if (shiny != null) pokemon.setShiny(shiny);
        if (nature != null) {
            Nature found = Natures.getNature(nature);
            if (found != null) pokemon.setNature(found);
        }
        if (ability != null) {
            AbilityTemplate found = Abilities.get(ability);
            if (found != null) pokemon.updateAbility(found.create(true));
        }
        if (heldItem != null) {
            ResourceLocation id = cobblemonId(heldItem);
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                pokemon.swapHeldItem(new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.get(id)), false);
            }
        }
        if (friendship != null) pokemon.setFriendship(friendship, true);
        if (teraType != null && TeraTypes.get(teraType) != null) pokemon.setTeraType(TeraTypes.get(teraType));
        if (gmaxFactor != null) pokemon.setGmaxFactor(gmaxFactor);
        if (dmaxLevel != null) pokemon.setDmaxLevel(dmaxLevel);
        if (alpha != null) pokemon.setAlpha(alpha);
        if (pokeball != null) {
            ResourceLocation id = cobblemonId(pokeball);
            PokeBall ball = id == null ? null : PokeBalls.getPokeBall(id);
            if (ball != null) pokemon.setCaughtBall(ball);
        }
        if (ivs != null) {
            ivs.forEach(entry -> pokemon.getIvs().set(entry.getKey(), entry.getValue()));
            ivs.getHyperTrainedIVs().forEach(pokemon::hyperTrainIV);
        }
        if (evs != null) evs.forEach(entry -> pokemon.getEvs().set(entry.getKey(), entry.getValue()));
        if (!aspects.isEmpty()) {
            Set<String> forced = new HashSet<>(pokemon.getForcedAspects());
            forced.addAll(aspects);
            pokemon.setForcedAspects(forced);
        }
        customProperties.forEach(property -> property.apply(pokemon));
    }

    public String getOriginalString() { return originalString; }

    public String getSpecies() { return species; }

    public void setSpecies(String species) { this.species = species; }

    public String getForm() { return form; }

    public void setForm(String form) { this.form = form; }

    public Integer getLevel() { return level; }

    public void setLevel(Integer level) { this.level = level; }

    public Gender getGender() { return gender; }

    public void setGender(Gender gender) { this.gender = gender; }

    public Boolean getShiny() { return shiny; }

    public void setShiny(Boolean shiny) { this.shiny = shiny; }

    public String getNature() { return nature; }

    public void setNature(String nature) { this.nature = nature; }

    public String getAbility() { return ability; }

    public void setAbility(String ability) { this.ability = ability; }

    public String getHeldItem() { return heldItem; }

    public void setHeldItem(String heldItem) { this.heldItem = heldItem; }

    public Integer getFriendship() { return friendship; }

    public void setFriendship(Integer friendship) { this.friendship = friendship; }

    public String getTeraType() { return teraType; }

    public void setTeraType(String teraType) { this.teraType = teraType; }

    public Boolean getGmaxFactor() { return gmaxFactor; }

    public void setGmaxFactor(Boolean gmaxFactor) { this.gmaxFactor = gmaxFactor; }

    public Integer getDmaxLevel() { return dmaxLevel; }

    public void setDmaxLevel(Integer dmaxLevel) { this.dmaxLevel = dmaxLevel; }

    public Boolean getAlpha() { return alpha; }

    public void setAlpha(Boolean alpha) { this.alpha = alpha; }

    public String getPokeball() { return pokeball; }

    public void setPokeball(String pokeball) { this.pokeball = pokeball; }

    public IVs getIvs() { return ivs; }

    public void setIvs(IVs ivs) { this.ivs = ivs; }

    public EVs getEvs() { return evs; }

    public void setEvs(EVs evs) { this.evs = evs; }

    public Set<String> getAspects() { return aspects; }

    public void setAspects(Set<String> aspects) { this.aspects = new HashSet<>(aspects); }

    public List<CustomPokemonProperty> getCustomProperties() { return customProperties; }
}
