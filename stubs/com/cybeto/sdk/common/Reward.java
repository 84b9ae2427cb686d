// Stand-in for the ad network SDK's reward: the amount a watched video pays.
package com.cybeto.sdk.common;

public class Reward {
    private final int amount;

    public Reward(int amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "Reward " + amount;
    }
}
