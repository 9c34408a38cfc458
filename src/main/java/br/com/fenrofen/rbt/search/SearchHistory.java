/*
 * Keeps recent search terms in a list, read once from a preference string that joins the terms
 * with SEPARATOR. Each change writes the whole list back. getInstance lazily builds one shared
 * instance from the first context it gets. getSearches hands out a copy, so callers cannot change
 * the stored list.
 */
package br.com.fenrofen.rbt.search;

import android.content.Context;

import br.com.fenrofen.rbt.configurations.RbtPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchHistory {
    private static final String SEPARATOR = "@1_-;:-";

    private static SearchHistory instance;

    private ArrayList<String> searches;

    public SearchHistory(Context context) {
        String savedSearches = RbtPreferences.getPreference(context, "KEY_SEARCH_HISTORY");
        if (savedSearches != null) {
            // split reads SEPARATOR as a regular expression, but every character in it matches
            // literally. A term that contains the separator comes back as several terms.
            String[] array = savedSearches.split(SEPARATOR);
            this.searches = new ArrayList<>(Arrays.asList(array));
        } else {
            searches = new ArrayList<>();
        }
    }

    public static SearchHistory getInstance(Context context) {
        if (instance == null) {
            instance = new SearchHistory(context);
        }
        return instance;
    }

    public ArrayList<String> getSearches() {
        return new ArrayList<>(searches);
    }

    /**
     * The newest term goes first and the list is trimmed to five from the end. It returns false in
     * every case.
     */
    public boolean addOnTop(Context context, String item) {
        searches.add(0, item);
        while (searches.size() > 5) {
            searches.remove(searches.size() - 1);
        }

        this.save(context);

        return false;
    }

    /**
     * The first stored term contained in the new one is replaced in place, so "ro" becomes "rock".
     * Otherwise the term is appended with no size limit. Returns whether a replacement happened.
     */
    public boolean replaceIfSubstring(Context context, String item) {
        for (int i = 0; i < searches.size(); i++) {
            if (item.contains(searches.get(i))) {
                searches.set(i, item);
                this.save(context);

                return true;
            }
        }

        searches.add(item);
        this.save(context);

        return false;
    }

    /**
     * Removes only the first exact match, and saves even when nothing matched.
     */
    public void remove(Context context, String item) {
        for (int i = 0; i < searches.size(); i++) {
            if (searches.get(i).compareTo(item) == 0) {
                searches.remove(i);
                break;
            }
        }

        this.save(context);
    }

    public void save(Context context) {
        this.save(context, searches, false);
    }

    public void save(Context context, ArrayList<String> searches) {
        this.save(context, searches, true);
    }

    /**
     * With replaceMemoryArray true, the in-memory list becomes a copy of the argument. With false,
     * only the preference is written.
     */
    public void save(Context context, ArrayList<String> searches, boolean replaceMemoryArray) {
        if (replaceMemoryArray) {
            this.searches = new ArrayList<>(searches);
        }

        // An empty list removes the saved preference, so a cleared history stays cleared.
        if (searches == null || searches.size() == 0) {
            RbtPreferences.removePreference(context, "KEY_SEARCH_HISTORY");
            return;
        }

        // Terms are joined in order with SEPARATOR, so ["a","b"] is stored as "a" + SEPARATOR +
        // "b".
        String searchesString = "";

        for (int i = 0; i < searches.size(); i++) {
            if (i == 0) {
                searchesString += searches.get(i);
            } else {
                searchesString += SEPARATOR + searches.get(i);
            }
        }

        RbtPreferences.savePreference(context, "KEY_SEARCH_HISTORY", searchesString);
    }
}
