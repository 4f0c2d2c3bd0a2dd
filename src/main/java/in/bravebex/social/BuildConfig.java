package in.bravebex.social;

public final class BuildConfig {
}
