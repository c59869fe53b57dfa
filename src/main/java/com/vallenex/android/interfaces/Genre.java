package com.vallenex.android.interfaces;

/**
 * A content item with genres, delegating to its {@link GenreUnit}.
 */
public interface Genre extends GenreUnit {

    GenreUnit getGenreUnit();
    void setGenreUnit(GenreUnit genreUnit);

    /**
     * Returns all genres as one string, not a list.
     */
    default String getGenre() {
        return getGenreUnit().getGenre();
    }

    default void setGenre(String genre) {
        getGenreUnit().setGenre(genre);
    }
}
