package in.bravebex.common;

public final class BuildConfig {
}
