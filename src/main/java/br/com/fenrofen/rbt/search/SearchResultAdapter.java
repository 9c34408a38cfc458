/*
 * Joins several SearchAreas into one RecyclerView list. A global position is mapped to a section
 * by adding up section sizes in order, then turned into a position inside that section. View type
 * and binding are passed to that section. Holder creation tries each section in order until one
 * recognises the type. setEmptyList switches to empty mode, which replaces all rows with message
 * rows.
 */
package br.com.fenrofen.rbt.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;

import com.fenrofen.lib.ui.views.DefaultFontTextView;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int TYPE_EMPTY_LIST_MESSAGE = -1;

    private ArrayList<SearchArea> searchAreas;
    protected boolean emptyList = false;

    public SearchResultAdapter(ArrayList<SearchArea> searchAreas) {
        this.searchAreas = searchAreas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY_LIST_MESSAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_list_status_item, parent, false);
            return new EmptyListItemViewHolder(view);
        }

        // The first section that knows the type builds the holder. Sections that share a header id
        // therefore get the holder of the first section, which works only because both inflate the
        // same title layout.
        for (int i = 0; i < searchAreas.size(); i++) {
            RecyclerView.ViewHolder viewHolder = searchAreas.get(i).onCreateViewHolder(parent, viewType);
            if (viewHolder != null) {
                return viewHolder;
            }
        }

        return null;
    }

    /**
     * With section sizes 5 and 4, positions 0 to 4 map to section 0 and 5 to 8 to section 1.
     * Anything beyond gives -1.
     */
    private int findCurrentArea(int position) {
        int currentSize = 0;
        for (int i = 0; i < searchAreas.size(); i++) {
            currentSize += searchAreas.get(i).getSize();

            if (position < currentSize) {
                return i;
            }
        }
        return -1;
    }


    private int countAll() {
        int count = 0;
        for (int i = 0; i < searchAreas.size(); i++) {
            count += searchAreas.get(i).getSize();
        }
        return count;
    }

    /**
     * Subtracts the sizes of earlier sections: with sizes 5 and 4, position 6 gives 6 - (9 - 4) =
     * 1.
     */
    private int findRelativePosition(int position) {
        int currentSize = 0;
        for (int i = 0; i < searchAreas.size(); i++) {
            currentSize += searchAreas.get(i).getSize();
            if (position < currentSize) {
                return (position - (currentSize - searchAreas.get(i).getSize()));
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Empty mode binds nothing, so the message rows show their layout as inflated.
        if (emptyList) return;
        int currentSearchArea = findCurrentArea(position);
        int relativePosition = findRelativePosition(position);

        searchAreas.get(currentSearchArea).onBindViewHolder(holder, relativePosition);
    }

    public void setEmptyList() {
        emptyList = true;
    }

    @Override
    public int getItemCount() {
        // In empty mode 3 message rows are reported, whatever the areas hold.
        return emptyList ? 3 : countAll();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a message row in empty mode, so the section lookup is skipped.
        if (emptyList) return TYPE_EMPTY_LIST_MESSAGE;
        int currentSearchArea = findCurrentArea(position);
        int relativePosition = findRelativePosition(position);

        return searchAreas.get(currentSearchArea).getItemType(relativePosition);
    }

    protected static class EmptyListItemViewHolder extends RecyclerView.ViewHolder {
        private DefaultFontTextView textView;

        public EmptyListItemViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.genericListStatusItem_tv);
        }
    }
}
