/*
 * Shows a title view once the first visible adapter position reaches a chosen threshold, and hides
 * it below that. The constructor adds the view to the given parent in the hidden state.
 * setTitlePosition sets the threshold, which stays 0 if never called, so the first scroll event
 * over a non-empty list shows the title.
 */
package br.com.fenrofen.rbt.ui.headerrecyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class TitleListScrollView extends RecyclerView.OnScrollListener {
    private View titleView;
    private int titlePosition;

    public TitleListScrollView(ViewGroup parent, View v) {
        this.titleView = v;
        parent.addView(this.titleView);
        titleView.setVisibility(View.INVISIBLE);
    }

    public void setTitlePosition(int position) {
        titlePosition = position;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
        int pos = lm.findFirstVisibleItemPosition();
        // findFirstVisibleItemPosition returns -1 (NO_POSITION) for an empty list, which keeps the
        // title hidden for any threshold of 0 or more.
        if (pos >= titlePosition) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.INVISIBLE);
        }
    }

}
