/*
 * Stand-in for the hybrid framework library's BuildConfig (m.client.android.library.core), which is
 * not served by any registry: a release build of the library.
 */
package m.client.android.library.core;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
