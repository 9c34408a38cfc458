/*
 * Row operations called by ToneListFragment, which treats the int results as adapter positions,
 * with -1 meaning no row.
 */
package br.com.fenrofen.rbt.tone;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

public interface ToneListListener {
    int addItem(Tone tone);
    int removeItem(String toneId);
    boolean updateItem(String toneId);
    void closeAll();
    void updateList();
}
