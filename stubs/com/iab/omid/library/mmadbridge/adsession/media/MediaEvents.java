/*
 * Stand-in for part of the Mintegral ad SDK (not served; ad services are not rebuilt here).
 */
package com.iab.omid.library.mmadbridge.adsession.media;

import java.util.ArrayList;
import java.util.List;

/** Keeps the user interactions reported to the measurement session. */
public final class MediaEvents {
    public final List<InteractionType> interactions = new ArrayList<>();

    public void adUserInteraction(InteractionType interactionType) {
        interactions.add(interactionType);
    }
}
