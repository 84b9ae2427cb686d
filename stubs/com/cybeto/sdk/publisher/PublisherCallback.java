// Stand-in for the ad network's callback type: DefaultPublisher answers loads and offer starts through it.
package com.cybeto.sdk.publisher;

public interface PublisherCallback<T> {
    void onResult(T result);

    void onError(Exception e);
}
