// Stand-in for Mojang's Brigadier, written for the Brecher Trainers build; not the real library.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

/** The nameless top of a tree; its children are the commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, source -> true, null); }

    @Override
    public String getName() { return ""; }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) {
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return Suggestions.empty();
    }
}
