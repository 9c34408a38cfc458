/*
 * Content provider that stores recent search queries for suggestions; the constructor registers
 * its authority and the platform's query-only database mode with the base class.
 */
package br.com.fenrofen.rbt.search;

import android.content.SearchRecentSuggestionsProvider;

public class RbtSearchSuggestionAuthority extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "br.com.fenrofen.rbt.search.RbtSearchSuggestionAuthority";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public RbtSearchSuggestionAuthority() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
