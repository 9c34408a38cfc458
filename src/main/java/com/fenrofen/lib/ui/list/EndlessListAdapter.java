package com.fenrofen.lib.ui.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrofen.libdownload.R;

import java.util.ArrayList;

/**
 * Wraps an Appendable adapter and adds a loading footer while a page is being fetched. Positions
 * below the wrapped adapter's count map straight to it, and the footer, when present, is always
 * the last position.
 */
public class EndlessListAdapter<T extends RecyclerView.Adapter & Appendable, K> extends RecyclerView.Adapter {

    public interface EndlessListAdapterListener {
        void onEnd();
    }

    private T adapter;
    private boolean isEndOfList = false;
    private boolean isLoading;
    private EndlessListAdapterListener endlessListAdapterListener;

    /**
     * View type reserved for the footer, so the wrapped adapter must not use -1 for its own types.
     */
    private int TYPE_FOOTER = -1;

    public void setEndlessListAdapterListener(EndlessListAdapterListener endlessListAdapterListener) {
        this.endlessListAdapterListener = endlessListAdapterListener;
    }

    /**
     * Agrega al adapter una lista de items simulando estar cargado de a partes.
     * En caso de que el valor indicado sea mayor a la cantidad de elementos
     * agregados, se asume que se llego al final del listado, y el adapter no
     * solicitara mas paginas para cargar nuevos items
     */
    public void appendAll(final ArrayList<K> fromPage, int total) {
        if (adapter != null) {
            // Read before appending so the inserted range starts at the first new item. For
            // example, 20 existing items and a page of 10 notify positions 20 to 29.
            int initialPosition = adapter.getItemCount();
            int itemsInPage = fromPage.size();
            // The footer goes before the page is appended, from the position it holds.
            stopLoading();
            adapter.appendAll(fromPage);
            // Same rule as the note above: a total above the page size ends paging, and a total
            // equal to or below it keeps paging on.
            if (total > itemsInPage) {
                this.isEndOfList = true;
            } else {
                this.isEndOfList = false;
            }
            notifyItemRangeInserted(initialPosition, itemsInPage);
        }
    }

    /**
     * Llena al adapter con una lista de items simulando estar cargado de a partes
     * No tiene en cuenta en el total de los elementos totales del listado
     */
    public void setData(final ArrayList<K> fromPage) {
        if (adapter != null) {
            int initialPosition = adapter.getItemCount();
            int itemsInPage = fromPage.size();
            stopLoading();
            adapter.appendAll(fromPage);
            notifyItemRangeInserted(initialPosition, itemsInPage);
        }
    }

    public void setAdapter(T adapter) {
        this.adapter = adapter;
    }

    public T getAdapter() {
        return adapter;
    }

    private void doEndless(View view, int position) {
        // Requests the next page once a bound position is within the last four. For example, with
        // 30 items, positions 26 to 29 trigger it. The flags keep it to one request at a time and
        // none after the end.
        if (!isLoading && !isEndOfList && position > getItemCount() - 1 - 4) {
            startLoading(view);
            if (endlessListAdapterListener != null) {
                endlessListAdapterListener.onEnd();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.generic_loading_item, parent, false));
        } else {
            return adapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is only created for the last position while loading, matching
        // getItemViewType.
        if (isLoading && position == getItemCount() - 1) {
            ((FooterViewHolder) holder).onBindViewHolder();
        } else {
            adapter.onBindViewHolder(holder, position);
        }
        doEndless(holder.itemView, position);
    }

    @Override
    public int getItemViewType(int position) {
        if (isLoading && getItemCount() - 1 == position) {
            return TYPE_FOOTER;
        } else {
            return adapter.getItemViewType(position);
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        if (adapter == null) {
            itemCount = 0;
        } else {
            // One extra slot for the footer while loading.
            itemCount = adapter.getItemCount() + (isLoading ? 1 : 0);
        }
        return itemCount;
    }

    public void stopLoading() {
        // Only a shown footer is removed; it sits right after the wrapped adapter's items.
        if (isLoading) {
            this.isLoading = false;
            notifyItemRangeRemoved(getItemCount(), 1);
        }
    }

    public void startLoading(View view) {
        this.isLoading = true;
        // Posted because this is reached from onBindViewHolder, and RecyclerView rejects change
        // notifications while it is computing a layout.
        view.post(new Runnable() {
            @Override
            public void run() {
                notifyItemRangeInserted(getItemCount() - 1, 1);
            }
        });
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        public void onBindViewHolder() {
            if (isEndOfList) {
                itemView.findViewById(R.id.genericListFooter_imageEnd).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.genericListFooter_progressBar).setVisibility(View.INVISIBLE);
            }else{
                itemView.findViewById(R.id.genericListFooter_imageEnd).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.genericListFooter_progressBar).setVisibility(View.VISIBLE);
            }
        }
    }
}
