/*
 * A search fragment contract that adds running a query and storing one without running it.
 */
package br.com.fenrofen.rbt.search;

public interface SearchableFragment extends SearchFragmentInterface{
	void executeQuery(String query);
	void setQuery(String query);
}
