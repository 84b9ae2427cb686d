// Stand-in for the ad network SDK's listener told when the publisher turns on or off.
package com.cybeto.sdk.common;

public interface OnEnableChangeListener {
    void onEnableChange(boolean enabled);
}
