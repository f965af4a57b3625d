// Stand-in for Cobblemon's Ability: the ability a Pokémon has, from its template.
package com.cobblemon.mod.common.api.abilities;

public final class Ability {
    private final AbilityTemplate template;
    private final boolean forced;

    public Ability(AbilityTemplate template, boolean forced) {
        this.template = template;
        this.forced = forced;
    }

    public AbilityTemplate getTemplate() { return template; }

    public String getName() { return template.getName(); }

    public boolean getForced() { return forced; }
}
