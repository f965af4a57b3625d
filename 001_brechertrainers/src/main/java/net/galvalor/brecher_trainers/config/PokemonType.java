/*
 * Enumerates the Pokemon types plus ANY, each with a display name and an RGB colour. It converts
 * between constants and lowercase Cobblemon type ids, and ANY stands for no restriction in both
 * directions. previous steps backward through the declaration order with wrap-around, and
 * fromOrdinal uses CyclicEnum with ANY as the fallback.
 */
package net.galvalor.brecher_trainers.config;

/**
 * Pokemon types.
 * Includes all 18 core types plus ANY for no restriction.
 */
public enum PokemonType implements CyclicEnum<PokemonType> {
    ANY("Any", 0xAAAAAA),
    NORMAL("Normal", 0xA8A878),
    FIRE("Fire", 0xF08030),
    WATER("Water", 0x6890F0),
    GRASS("Grass", 0x78C850),
    ELECTRIC("Electric", 0xF8D030),
    ICE("Ice", 0x98D8D8),
    FIGHTING("Fighting", 0xC03028),
    POISON("Poison", 0xA040A0),
    GROUND("Ground", 0xE0C068),
    FLYING("Flying", 0xA890F0),
    PSYCHIC("Psychic", 0xF85888),
    BUG("Bug", 0xA8B820),
    ROCK("Rock", 0xB8A038),
    GHOST("Ghost", 0x705898),
    DRAGON("Dragon", 0x7038F8),
    DARK("Dark", 0x705848),
    STEEL("Steel", 0xB8B8D0),
    FAIRY("Fairy", 0xEE99AC);

    private final String displayName;
    private final int color;

    PokemonType(String displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getColor() {
        return color;
    }

    /**
     * Sets the alpha byte to fully opaque: FIRE's 0xF08030 becomes 0xFFF08030.
     */
    public int getColorWithAlpha() {
        return 0xFF000000 | color;
    }

    public boolean isAny() {
        return this == ANY;
    }

    /**
     * Wraps at the start: ANY has ordinal 0, so (0 - 1 + 19) % 19 = 18, which selects FAIRY.
     */
    public PokemonType previous() {
        PokemonType[] values = values();
        return values[(ordinal() - 1 + values.length) % values.length];
    }

    /**
     * Gets the type ID used by Cobblemon for matching.
     * Returns null for ANY type (no restriction).
     */
    public String getCobblemonTypeId() {
        if (this == ANY) {
            return null;
        }
        // For example, FIRE becomes "fire".
        return name().toLowerCase();
    }

    public static PokemonType fromOrdinal(int ordinal) {
        return CyclicEnum.fromOrdinal(PokemonType.class, ordinal, ANY);
    }

    /**
     * Matching is case-insensitive against constant names, and null, empty and unrecognized ids
     * all return ANY, as does "any" itself.
     */
    public static PokemonType fromCobblemonTypeId(String typeId) {
        if (typeId == null || typeId.isEmpty()) {
            return ANY;
        }
        String upper = typeId.toUpperCase();
        for (PokemonType type : values()) {
            if (type.name().equals(upper)) {
                return type;
            }
        }
        return ANY; // Default to ANY for unknown types
    }
}
