// Stand-in for the ad network's publisher configuration: an ad unit holding its (empty) video config.
package com.cybeto.sdk.publisher;

public class PublisherConfiguration {
    public static class VideoAdUnitConfig {
    }

    public static class AdUnit {
        private final Object config;

        AdUnit(Object config) {
            this.config = config;
        }

        public Object getConfig() {
            return config;
        }
    }
}
