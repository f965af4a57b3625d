// Stand-in for Minecraft's SharedSuggestionProvider: offering the candidates that match what has been typed so far.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    /** True when the candidate, or a part of it after '_', ':', '/' or '.', starts with the typed text. */
    static boolean matchesSubStr(String typed, String candidate) {
        for (int from = 0; from <= candidate.length(); ) {
            if (candidate.startsWith(typed, from)) return true;
            int next = from;
            while (next < candidate.length() && "_:/.".indexOf(candidate.charAt(next)) < 0) next++;
            from = next + 1;
        }
        return false;
    }
}
