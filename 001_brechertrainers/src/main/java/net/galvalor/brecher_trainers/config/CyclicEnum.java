/*
 * Gives enums a wraparound next() and an ordinal lookup that returns a supplied default instead of
 * throwing when the ordinal is out of range.
 */
package net.galvalor.brecher_trainers.config;

/**
 * Shared behavior for enums that cycle through their constants with wraparound.
 */
public interface CyclicEnum<E extends Enum<E> & CyclicEnum<E>> {
	default E next() {
		@SuppressWarnings("unchecked")
		E[] constants = (E[]) ((Enum<?>) this).getDeclaringClass().getEnumConstants();
		// The modulo wraps the last constant back to ordinal 0; with three constants, index 2
		// steps to 0.
		return constants[(((Enum<?>) this).ordinal() + 1) % constants.length];
	}

	static <E extends Enum<E>> E fromOrdinal(Class<E> enumClass, int ordinal, E defaultValue) {
		E[] values = enumClass.getEnumConstants();
		if (ordinal < 0 || ordinal >= values.length) {
			return defaultValue;
		}
		return values[ordinal];
	}
}
