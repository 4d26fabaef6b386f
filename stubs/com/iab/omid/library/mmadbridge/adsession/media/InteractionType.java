/*
 * Stand-in for part of the Mintegral ad SDK (not served; ad services are not rebuilt here).
 */
package com.iab.omid.library.mmadbridge.adsession.media;

public enum InteractionType {
    CLICK
}
