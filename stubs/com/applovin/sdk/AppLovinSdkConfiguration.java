/*
 * Stand-in for the AppLovin MAX SDK (not served; ad services are not rebuilt here).
 */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isTestModeEnabled() {
        return false;
    }
}
