/*
 * Shows the stored search history as a tappable suggestion list. Items are read from the
 * SearchHistory singleton, and taps change that shared store as well as the shown list. A tap on a
 * row hands the text to the listener and moves it to the top. A tap on the delete icon removes it
 * and reloads the list. The filter methods switch the shown list between the full history and
 * nothing.
 */
package br.com.fenrofen.rbt.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;

import java.util.ArrayList;

public class SearchSuggestionAdapter extends RecyclerView.Adapter<SearchSuggestionAdapter.ViewHolder> {

    private Context context;

    private SearchHistory searchHistory;

    public interface OnSuggestionItemClickListener {
        void onClick(View view, String item);

        void onClickDel(View view, String item);
    }

    private OnSuggestionItemClickListener onClickListener;

    /**
     * The list actually shown. It is either a snapshot from getSearches or an empty list set by
     * filterToEmpty.
     */
    private ArrayList<String> items;

    public SearchSuggestionAdapter(Context context, OnSuggestionItemClickListener onClickListener) {
        this.onClickListener = onClickListener;
        this.context = context;

        searchHistory = SearchHistory.getInstance(context);
        items = searchHistory.getSearches();
    }

    /**
     * An exact match (compareTo returning 0) against any stored entry is ignored, so duplicates
     * are never stored. Nothing here reloads items or notifies the view.
     */
    public void add(Context context, String search) {
        ArrayList<String> hist = SearchHistory.getInstance(context).getSearches();
        for (int i = 0; i < hist.size(); i++) {
            if (search.compareTo(hist.get(i)) == 0) return;
        }
        searchHistory.addOnTop(context, search);
    }

    /**
     * Moves the entry at position to index 0 and persists the result. For example, [a, b, c] with
     * position 2 becomes [c, a, b].
     */
    private void putOnTop(Context context, int position) {
        ArrayList<String> listHistory = searchHistory.getSearches();
        String popElement = listHistory.remove(position);
        listHistory.add(0, popElement);
        searchHistory.save(context, listHistory);
    }

    public void filterToAll() {
        items = searchHistory.getSearches();
        notifyDataSetChanged();
    }

    /**
     * Hides every suggestion without touching the stored history.
     */
    public void filterToEmpty() {
        items = new ArrayList<String>();
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rbt_search_suggestion_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.text.setText(items.get(position));
        holder.mainView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener gets the tapped text before the history is reordered. position is
                // the final value captured when the row was bound.
                onClickListener.onClick(v, items.get(position));
                putOnTop(context, position);
                notifyDataSetChanged();
            }
        });
        holder.imageDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String item = items.get(position);
                // Removes the history entry at the same index, which relies on items and the
                // stored history sharing one order.
                searchHistory.remove(context, SearchHistory.getInstance(context).getSearches().get(position));
                items = searchHistory.getSearches();
                notifyDataSetChanged();

                // item was read before the removal, so the listener still receives the deleted
                // text.
                onClickListener.onClickDel(v, item);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View mainView;
        TextView text;
        ImageView imageDel;

        public ViewHolder(View v) {
            super(v);
            mainView = v;
            text = v.findViewById(R.id.rbt_searchSuggestionItem_tv);
            imageDel = v.findViewById(R.id.rbt_searchSuggestionItem_ivX);
        }
    }

    /**
     * Counts the whole stored history whatever the current filter, and 0 when there is none.
     * getItemCount counts only the shown items.
     */
    public int getSuggestionsCount() {
        if (searchHistory.getSearches() == null)
            return 0;
        else
            return searchHistory.getSearches().size();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
