package com.solnevio.dmaosnative;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
