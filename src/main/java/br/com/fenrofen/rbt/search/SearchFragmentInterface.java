/*
 * Gives a fragment access to the SearchActivity that hosts it.
 */
package br.com.fenrofen.rbt.search;

public interface SearchFragmentInterface {
    SearchActivity getSearchActivity();
}
