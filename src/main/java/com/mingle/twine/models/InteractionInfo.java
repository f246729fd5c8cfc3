/*
 * Two serializable flags with value equality.
 */
package com.mingle.twine.models;

import java.io.Serializable;

public class InteractionInfo implements Serializable {

    private boolean positive;
    private boolean negative;

    public boolean isPositive() {
        return positive;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InteractionInfo)) {
            return false;
        }
        InteractionInfo other = (InteractionInfo) o;
        return positive == other.positive && negative == other.negative;
    }

    @Override
    public int hashCode() {
        // Each flag gets its own bit, so the four combinations hash to 0, 1, 2 and 3: positive
        // alone gives 1 and both give 3, so equal objects always hash the same.
        return (positive ? 1 : 0) + (negative ? 2 : 0);
    }
}
