// Stand-in for the ad network's game wall configuration: only the (empty) video prequal config.
package com.cybeto.sdk.publisher;

public class GameWallConfiguration {
    public static class VideoPrequalGlobalConfig {
    }
}
