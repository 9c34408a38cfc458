/*
 * Adapter with exactly one row, an ErrorStatusView that shows an empty or error state.
 * StatusListView puts it in place of the data adapter. The status and flags come from the
 * constructor, and the resource ids can be overridden before the row is created. The row is fully
 * set up in onCreateViewHolder, so setter calls made after that point don't reach it.
 */
package com.fenrofen.lib.ui.list;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.fenrofen.libdownload.R;

public class ErrorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private int status;
    /**
     * A value of -1 means unset, so the view keeps its own default.
     */
    private int emptyMsgResId = -1;
    private int emptyImageResId = -1;
    private boolean hasNetwork;
    private boolean canShowHome;

    public ErrorListAdapter(int status, boolean hasNetwork, boolean canShowHome){
        this.status = status;
        this.hasNetwork = hasNetwork;
        this.canShowHome = canShowHome;
        this.emptyMsgResId = R.string.status_list_empty_list_mesg;
        this.emptyImageResId = R.drawable.status_list_generic_error;
    }

    public void setEmptyImageResId(int emptyImageResId) {
        this.emptyImageResId = emptyImageResId;
    }

    public void setEmptyMsgResId(int emptyMsgResId) {
        this.emptyMsgResId = emptyMsgResId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final ErrorStatusView errorStatusView = new ErrorStatusView(parent.getContext());
        // These are applied before setData, because setData ends by drawing the view through
        // loadViews.
        if (emptyImageResId != -1) {
            errorStatusView.setEmptyImageResId(emptyImageResId);
        }
        if (emptyMsgResId != -1) {
            errorStatusView.setEmptyMsgResId(emptyMsgResId);
        }
        // Passing the parent's height makes the single row as tall as the RecyclerView.
        errorStatusView.setData(status, parent.getHeight(), hasNetwork, canShowHome);
        return new ErrorListItemViewHolder(errorStatusView);
    }

    /**
     * There's nothing to bind, because the row's content depends only on values fixed when it was
     * created.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    protected class ErrorListItemViewHolder extends RecyclerView.ViewHolder {

        public ErrorListItemViewHolder(ErrorStatusView v) {
            super(v);
        }
    }
}
