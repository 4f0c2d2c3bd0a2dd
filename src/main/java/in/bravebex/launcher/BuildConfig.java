package in.bravebex.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
