package com.vallenex.android.interfaces;

/**
 * A content item with credits, delegating to its {@link CreditsUnit}.
 */
public interface Credits {

    CreditsUnit getCreditsUnit();
    void setCreditsUnit(CreditsUnit creditsUnit);

    /**
     * Credits does not extend CreditsUnit, so only these two getters are delegated.
     */
    default String getCastString() {
        return getCreditsUnit().getCastString();
    }

    default String getDirectorString() {
        return getCreditsUnit().getDirectorString();
    }
}
