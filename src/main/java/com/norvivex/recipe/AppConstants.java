/*
 * Shared app-wide constants: two enabled flags, a cache duration of 5 * 60 * 1000 = 300000 ms, and
 * three counts of five.
 */
package com.norvivex.recipe;

public final class AppConstants {
	
	public static final Boolean defaultEnabled = true;
	public static final Boolean secondaryEnabled = true;
    public static final Long cacheDurationMillis = 5 * 60 * 1000l;
	
    public static final Integer defaultCount = 5;
	public static final Integer pageSize = 5;
	public static final Integer secondaryCount = 5;
	
}
