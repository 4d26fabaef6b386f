/*
 * Stand-in for a configuration holder of the garrimex SDK (not served), with the fields the HTTP
 * interceptor reads.
 */
package net.garrimex.common;

public final class e {
    /** The signed-in user's access token, empty when signed out. */
    public static String b_3 = "";

    private e() {}
}
