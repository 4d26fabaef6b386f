/*
 * Stand-in for the AppLovin MAX SDK (not served; ad services are not rebuilt here).
 */
package com.applovin.sdk;

public final class AppLovinMediationProvider {
    public static final String MAX = "max";

    private AppLovinMediationProvider() {}
}
