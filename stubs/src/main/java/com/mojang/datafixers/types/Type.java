// Stand-in for DataFixerUpper's Type: only named, as the data-fixer type a block entity type may carry (the mod passes null).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
