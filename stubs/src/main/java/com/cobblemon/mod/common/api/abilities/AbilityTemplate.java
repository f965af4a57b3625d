// Stand-in for Cobblemon's AbilityTemplate: an ability as loaded from data, named by its Showdown id.
package com.cobblemon.mod.common.api.abilities;

public final class AbilityTemplate {
    private final String name;

    public AbilityTemplate(String name) { this.name = name; }

    public String getName() { return name; }

    public Ability create(boolean forced) { return new Ability(this, forced); }

    @Override
    public String toString() { return name; }
}
