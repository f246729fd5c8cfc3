/*
 * Immutable event that reports whether a location fetch is running.
 */
package com.mingle.twine.models.eventbus;

public class FetchingLocationEvent {

    private final boolean fetching;

    public FetchingLocationEvent(boolean fetching) {
        this.fetching = fetching;
    }

    public boolean isFetching() {
        return fetching;
    }
}
