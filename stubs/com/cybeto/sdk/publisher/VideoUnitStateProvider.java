// Stand-in for the ad network's view of whether a video unit is on screen.
package com.cybeto.sdk.publisher;

public interface VideoUnitStateProvider {
    enum VideoUnitState {
        STARTING,
        RESUMED,
        PAUSED,
        DESTROYED
    }

    boolean isVideoUnitActive();
}
