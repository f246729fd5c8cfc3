/*
 * Serializable model with two read-only strings; reward_type and type are snake_case, matching
 * keys of the same names in reflection-based JSON parsing.
 */
package com.mingle.twine.models;

import java.io.Serializable;

public class DiscountReward implements Serializable {

    private String reward_type;
    private String type;

    public String getRewardType() {
        return reward_type;
    }

    public String getType() {
        return type;
    }
}
