/*
 * Wraps an EditableToneAdapter in the library's endless-list adapter and forwards the tone-list
 * operations to it, so a screen holds one object for both paging and editing. setAdapter must be
 * called first, because every other method uses the wrapped adapter.
 */
package br.com.fenrofen.rbt.tone;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

import com.fenrofen.lib.ui.list.EndlessListAdapter;

import java.util.ArrayList;

public class EndlessToneAdapter extends EndlessListAdapter<EditableToneAdapter, Tone> implements ToneListListener {

    private EditableToneAdapter adapter;

    /**
     * Hands the adapter to the superclass and also keeps a typed reference for the forwarding
     * methods.
     */
    public void setAdapter(EditableToneAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    public EditableToneAdapter getAdapter() {
        return adapter;
    }

    public void clearTones() {
        adapter.setTones(new ArrayList<Tone>());
    }

    @Override
    public int removeItem(String id) {
        return adapter.removeItem(id);
    }

    @Override
    public int addItem(Tone tone) {
        return adapter.addItem(tone);
    }

    @Override
    public boolean updateItem(String id) {
        // The rows on screen are bound through this wrapper, so it is the one notified.
        int pos = adapter.findItem(id);
        if (pos != -1) notifyItemChanged(pos);
        return pos != -1;
    }

    @Override
    public void updateList() {
        adapter.updateList();
    }

    @Override
    public void closeAll() {
        adapter.closeAll();
    }

    public void closeCurrent(boolean animate) {
        adapter.closeCurrent(animate);
    }

    public int getCurrentItemPosition() {
        return adapter.getCurrentItemPosition();
    }
}
