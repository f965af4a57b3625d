// Stand-in for Minecraft's Holder: a reference to a (registered) value; registered references carry their tags.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.Set;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) { return false; }
    }

    class Reference<T> implements Holder<T> {
        private final T value;
        private Set<TagKey<T>> tags = Set.of();

        public Reference(T value) { this.value = value; }

        @Override
        public T value() { return value; }

        public void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }

        /**
         * Before bindTags this gives false, unlike the game, which throws because tags are not yet
         * bound.
         */
        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    }
}
