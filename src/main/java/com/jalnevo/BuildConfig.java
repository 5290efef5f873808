package com.jalnevo;

/**
 * Build constants. FLAVOR names the product flavor: "world" is the world-wide build, "cn" the
 * one for China (LocalizationUtil compares it).
 */
public final class BuildConfig {
    public static final String FLAVOR = "world";
}
