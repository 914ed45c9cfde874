package com.applovin.mediation;

/** Stand-in for AppLovin MAX's com.applovin.mediation.MaxReward: the reward a rewarded unit grants. */
public class MaxReward {
    private final int amount;
    private final String label;

    public MaxReward(int amount, String label) {
        this.amount = amount;
        this.label = label;
    }

    public int getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }
}
