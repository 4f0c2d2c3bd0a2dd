package in.bravebex.market;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
