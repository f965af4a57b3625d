// Stand-in for Mojang's DataFixerUpper, written for this project: a small working
// replacement covering only what the mod calls. It is not the real library.
package com.mojang.serialization;

/** Read access to a map-shaped value of some format. */
public interface MapLike<T> {

    /** The value under {@code key}, or {@code null} when the key is absent. */
    T get(String key);
}
