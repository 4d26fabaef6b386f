/*
 * Stand-in for a configuration holder of the garrimex SDK (not served), with the fields the HTTP
 * interceptor reads.
 */
package net.garrimex.common;

public final class b {
    /** The interceptor sends X-EV only while this is false. */
    public static boolean o;
    /** The app id. */
    public static String a = "";

    private b() {}
}
