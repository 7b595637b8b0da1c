package ie.garlabex.cobweb.flooding;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
