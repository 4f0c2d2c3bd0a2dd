package in.bravebex.launchers.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
