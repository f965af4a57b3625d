/*
 * Server roles: STANDALONE is the only non-proxy mode, and PROXY_SATELLITE is the only one that
 * does not own world state.
 */
package net.galvalor.brecher_trainers.config;

import java.util.Locale;

/**
 * Defines which ownership role this server instance is allowed to assume.
 */
public enum DeploymentMode {
	STANDALONE,
	PROXY_AUTHORITY,
	PROXY_SATELLITE;

	public boolean isProxy() {
		return this != STANDALONE;
	}

	public boolean ownsWorldState() {
		return this != PROXY_SATELLITE;
	}

	/**
	 * Null defaults to STANDALONE and blank text throws. Other text is trimmed and upper-cased, so
	 * " proxy_authority " parses, while unknown names throw from valueOf.
	 */
	public static DeploymentMode parse(String value) {
		if (value == null) {
			return STANDALONE;
		}
		if (value.isBlank()) {
			throw new IllegalArgumentException("deployment mode must not be blank");
		}
		return DeploymentMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
	}
}
