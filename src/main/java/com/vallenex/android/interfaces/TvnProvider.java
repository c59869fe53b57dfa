package com.vallenex.android.interfaces;

/**
 * A VOD asset that may be played in a provider's app, delegating to its {@link TvnProviderUnit}.
 */
public interface TvnProvider extends TvnProviderUnit {

    TvnProviderUnit getTvnProviderUnit();
    void setTvnProviderUnit(TvnProviderUnit unit);

    /**
     * This throws NullPointerException when no provider unit is set.
     */
    default String getTvnProviderId() {
        return getTvnProviderUnit().getTvnProviderId();
    }
}
