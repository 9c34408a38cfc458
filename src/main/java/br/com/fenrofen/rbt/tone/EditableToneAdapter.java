/*
 * Backs a RecyclerView of tone rows, each a ToneListItem, from a mutable list of Tone objects that
 * callers edit by id or by index. The list-editing methods change the data without notifying the
 * view, so callers follow them with updateList or an item notification. Binding a row copies the
 * adapter's display flags onto it. It also installs a listener that records which row has its menu
 * open, so closeCurrent and closeAll can close that menu later. Binding the last row asks the
 * endless listener for more tones.
 */
package br.com.fenrofen.rbt.tone;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

import java.util.ArrayList;

public class EditableToneAdapter
        extends RecyclerView.Adapter<EditableToneAdapter.ViewHolder>
        implements ToneListListener, com.fenrofen.lib.ui.list.Appendable<Tone> {

    /**
     * Row whose menu was last opened, or null when no menu is tracked; it is kept together with
     * currentItemPosition, which is -1 in that case.
     */
    protected ToneListItem currentItem;
    private int currentItemPosition = -1;
    private boolean showDownloadOption;
    private boolean showActivateOption = true;
    private boolean showPlayOption = true;
    private boolean hideStar = false;
    private boolean hideDivider = false;

    private OnItemOpenedListener onItemOpenedListener;
    private ArrayList<Tone> tones;
    private EndlessListAdapterListener endlessListAdapterListener;

    public EndlessListAdapterListener getEndlessListAdapterListener() {
        return endlessListAdapterListener;
    }
    public void setEndlessListAdapterListener(EndlessListAdapterListener endlessListAdapterListener) {
        this.endlessListAdapterListener = endlessListAdapterListener;
    }

    public void setTones(ArrayList<Tone> tones) {
        this.tones = tones;
    }

    public ArrayList<Tone> getTones() {
        return tones;
    }

    public int findItem(Tone tone) {
        return findItem(tone.getId());
    }

    /**
     * Linear search by id that returns the first matching index or -1; for ids a, b, c, searching
     * for b returns 1.
     */
    public int findItem(String toneId) {
        for (int i = 0; i < tones.size(); i++){
            if(tones.get(i).getId().compareTo(toneId) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds only tones whose id is not yet present and returns the new index, which is the old size
     * (3 for a list of 3), or -1 for a duplicate; the view is not notified here.
     */
    public int addItem(Tone tone) {
        if (findItem(tone) == -1) {
            tones.add(tone);
            return tones.size() - 1;
        }
        return -1;
    }

    /**
     * Removes by position without notifying the view, so callers must refresh afterwards.
     */
    public void removeItem(int index) {
        tones.remove(index);
    }

    public void updateList() {
        notifyDataSetChanged();
    }

    public void closeAll() {
        closeCurrent();
    }

    public void setShowDownloadOption(boolean showDownloadOption) {
        this.showDownloadOption = showDownloadOption;
    }

    public void setShowActivateOption(boolean show){
        this.showActivateOption = show;
    }

    public void setShowPlayOption(boolean show) {
        this.showPlayOption = show;
    }

    public void setHideStar(boolean hideStar) {
        this.hideStar = hideStar;
    }

    public void setHideDivider(boolean hideDivider) { this.hideDivider = hideDivider; }

    @Override
    public void appendAll(ArrayList<Tone> listToAppend) {
        // The list is created on the first append so that an adapter never given a list through
        // setTones can still receive data.
        if (tones == null) tones = new ArrayList<Tone>();
        tones.addAll(listToAppend);
    }

    @Override
    public boolean updateItem(String id) {
        int pos = findItem(id);
        if (pos != -1) {
            notifyItemChanged(pos);
            return true;
        }

        return false;
    }

    /**
     * Removes the first tone with this id and returns the index it held, or -1 when none matches,
     * so the caller knows which position to notify.
     */
    @Override
    public int removeItem(String id) {
        for (int i = 0; i < tones.size(); i++){
            if(tones.get(i).getId().compareTo(id) == 0) {
                removeItem(i);
                return i;
            }
        }
        return -1;
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    /**
     * Inner (non-static) class so each bind can read the adapter's tone list and display flags.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ToneListItem view;

        public ViewHolder(ToneListItem view) {
            super(view);
            this.view = view;
        }

        /**
         * Flags are reapplied on every bind because RecyclerView reuses rows that may have been
         * configured for another tone.
         */
        public void onBindViewHolder(int position) {
            view.onBindViewHolder(tones.get(position));
            view.setShowDownloadOption(showDownloadOption);
            view.setShowActivateOption(showActivateOption);
            view.setShowPlayOption(showPlayOption);
            view.setHideStar(hideStar);
            view.setHideDivider(hideDivider);

            // Copied into a final local so the anonymous listener can record which position opened
            // its menu.
            final int position_fix = position;
            view.setStateListener(new ToneListItem.StateListener() {
                @Override
                public void onStartOpen(ToneListItem currentItem) {
                    // Only one item may have its menu open at a time
                    if (EditableToneAdapter.this.currentItem != null && EditableToneAdapter.this.currentItem != currentItem) {
                        if (EditableToneAdapter.this.currentItem.isOpened()) {
                            EditableToneAdapter.this.currentItem.closeMenu();
                        }
                    }

                    // Recorded before the opened listener runs, so that listener can already read
                    // the new getCurrentItemPosition.
                    EditableToneAdapter.this.currentItem = currentItem;
                    EditableToneAdapter.this.currentItemPosition = position_fix;

                    if (onItemOpenedListener != null) onItemOpenedListener.onItemOpened();
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public EditableToneAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ToneListItem view = new ToneListItem(parent.getContext());
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.onBindViewHolder(position);

        // Binding the last row requests the next page: with 30 tones, binding position 29 calls
        // loadMoreTones, and it fires again each time that row is rebound.
        if (endlessListAdapterListener != null && position == (tones.size() -1)) {
            endlessListAdapterListener.loadMoreTones();
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty rather than failing.
        return tones == null ? 0 : tones.size();
    }

    public void clearTones() {
        tones = new ArrayList<Tone>();
    }

    public interface EndlessListAdapterListener {
        void loadMoreTones();
    }

    public interface OnItemOpenedListener {
        void onItemOpened();
    }

    public void closeCurrent() { closeCurrent(true); }

    /**
     * Only an open menu is closed and forgotten; if the tracked row is already closed, both fields
     * keep their values.
     */
    public void closeCurrent(boolean animate) {
        if (currentItem != null && currentItem.isOpened()) {
            currentItem.closeMenu(animate);
            currentItem = null;
            currentItemPosition = -1;
        }
    }

    public void setOnItemOpenedListener(OnItemOpenedListener onItemOpenedListener) {
        this.onItemOpenedListener = onItemOpenedListener;
    }
}
