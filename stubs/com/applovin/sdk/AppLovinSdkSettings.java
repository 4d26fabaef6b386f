/*
 * Stand-in for the AppLovin MAX SDK (not served; ad services are not rebuilt here).
 */
package com.applovin.sdk;

public final class AppLovinSdkSettings {
    private String userIdentifier;

    AppLovinSdkSettings() {}

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
