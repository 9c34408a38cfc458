/*
 * Wraps a RecyclerView with a vertical LinearLayoutManager inside a SwipeRefreshLayout. It
 * switches between the caller's adapter and an ErrorListAdapter for empty or failed loads. It
 * starts with the spinner showing and swipe refresh ignored. Each outcome call (onRequestSuccess,
 * notifyDataSetChanged or onError) re-enables refresh and hides the spinner. It also offers
 * position and scroll helpers that cast the layout manager to LinearLayoutManager.
 */
package com.fenrofen.lib.ui.list;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.libdownload.R;

public class StatusListView extends RelativeLayout {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RelativeLayout footerLayout;
    /**
     * While false, swipes don't reach the caller's listener; only enableRefresh sets it.
     */
    private boolean refreshEnabled = false;
    private boolean canShowHomeOnError = true;
    private int emptyMsgResId = -1;
    private int emptyImageResId = -1;
    private int footerResId = -1;
    /**
     * The last requested spinner state, read when the posted runnable runs.
     */
    private boolean refreshing = false;


    public StatusListView(Context context) {
        super(context);
        init();
    }

    public StatusListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public void setCanShowHomeOnError(boolean canShowHomeOnError) {
        this.canShowHomeOnError = canShowHomeOnError;
    }

    public void setEmptyMsgImageResId(int emptyImageResId) {
        this.emptyImageResId = emptyImageResId;
    }

    public void setEmptyMsgResId(int emptyMsgResId) {
        this.emptyMsgResId = emptyMsgResId;
    }

    private static final float MILLISECONDS_PER_INCH = 200f;

    /**
     * Gives the wanted item's top relative to the first visible item's visible top, using
     * on-screen rectangles. Both positions must currently have laid-out views. When the wanted
     * item is the first visible one, the result is minus its hidden height; for example, a 300px
     * item with 100px showing gives -(300-100) = -200.
     */
    public int getItemRelativeYPosition(int wantedItemPosition) {
        int firstViewPosition = getLinearLayoutManager().findFirstVisibleItemPosition();
        Rect firstViewBounds = new Rect();
        getLinearLayoutManager().findViewByPosition(firstViewPosition).getGlobalVisibleRect(firstViewBounds);

        Rect wantedViewBounds = new Rect();
        getLinearLayoutManager().findViewByPosition(wantedItemPosition).getGlobalVisibleRect(wantedViewBounds);

        int relativePosition;
        if (wantedItemPosition == firstViewPosition) {
            int firstViewHeight = getLinearLayoutManager().findViewByPosition(firstViewPosition).getHeight();
            int intersectHeight = firstViewBounds.bottom - firstViewBounds.top;
            int top = firstViewHeight - intersectHeight;
            relativePosition = 0 - top;
        } else {
            relativePosition = wantedViewBounds.top - firstViewBounds.top;
        }
        return relativePosition;
    }

    /**
     * The scroll vector always points up, and the speed is 200 divided by the current offset in ms
     * per pixel. A 1000px offset gives 0.2 ms/px, so covering the whole offset takes about 200 ms
     * whatever the distance.
     */
    public void scrollToTop() {
        final int actualScroll = recyclerView.computeVerticalScrollOffset();
        if (actualScroll == 0) {
            return;
        }
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return new PointF(0, -1);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / actualScroll;
            }
        };
        smoothScroller.setTargetPosition(0);
        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
    }

    public int getFirstVisible() {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Both ends are inclusive, and items that are only partly on screen count as visible.
     */
    public boolean isItemVisible(int index) {
        int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        return index >= first && index <= last;
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setFooter(int footerRes) {
        footerResId = footerRes;
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    /**
     * A 204 status, a missing adapter or an empty adapter all show the empty-state row. hasNetwork
     * is passed on, so with false the row shows the connection message instead. Both branches
     * return true.
     */
    public boolean onRequestSuccess(int status, boolean hasNetwork) {
        boolean shouldUpdate;
        if (status == HttpResponse.RESPONSE_CODE_204 || getAdapter() == null || getAdapter().getItemCount() == 0) {
            setErrorAdapter(HttpResponse.RESPONSE_CODE_204, hasNetwork);
            shouldUpdate = true;
        } else {
            shouldUpdate = true;
        }
        enableRefresh();
        setListRefreshing(false);
        return shouldUpdate;
    }

    /**
     * Works like onRequestSuccess but assumes there is network. An ErrorListAdapter already in
     * place has one item, so it stays and is only refreshed.
     */
    public void notifyDataSetChanged() {
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) {
            setErrorAdapter(HttpResponse.RESPONSE_CODE_204, true);
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        enableRefresh();
        setListRefreshing(false);
    }


    /**
     * Replaces the current adapter, so data needs a new setAdapter call to be shown again. Ids
     * still at -1 leave the ErrorListAdapter defaults.
     */
    private void setErrorAdapter(int status, boolean hasNetwork) {
        ErrorListAdapter errorListAdapter = new ErrorListAdapter(status, hasNetwork, canShowHomeOnError);
        if (emptyMsgResId != -1) {
            errorListAdapter.setEmptyMsgResId(emptyMsgResId);
        }

        if (emptyImageResId != -1) {
            errorListAdapter.setEmptyImageResId(emptyImageResId);
        }
        recyclerView.setAdapter(errorListAdapter);
    }

    public void onError(int status, boolean hasNetwork) {
        setErrorAdapter(status, hasNetwork);
        enableRefresh();
        setListRefreshing(false);
    }

    public void setListBackgroundColor(int res) {
        // res is a color resource id, which is resolved here into a color value.
        recyclerView.setBackgroundColor(getContext().getResources().getColor(res));
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener);
    }

    /**
     * The caller's listener is wrapped so swipes do nothing until enableRefresh has run, for
     * example while the first load is still pending.
     */
    public void setOnRefreshListener(final SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshEnabled) {
                    onRefreshListener.onRefresh();
                }
            }
        });
    }

    public void enableRefresh() {
        refreshEnabled = true;
        swipeRefreshLayout.setEnabled(true);
    }


    public void disableRefresh() {
        refreshEnabled = false;
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * The update is posted to run after the current UI work. Each posted runnable reads the field
     * when it runs, so if true and then false are set before either runs, both runnables apply
     * false.
     */
    public void setListRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(StatusListView.this.refreshing);
            }
        });
    }


    public void init() {
        inflate(getContext(), R.layout.generic_status_list_view, this);
        recyclerView = findViewById(R.id.genericStatusListView_recyclerView);
        swipeRefreshLayout = findViewById(R.id.genericStatusListView_swipeContainer);
        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layout);
        // With no item animator, swapping between the data and error adapters happens without
        // animation.
        recyclerView.setItemAnimator(null);
        // The spinner shows from creation until the first outcome call turns it off.
        setListRefreshing(true);
        emptyMsgResId = -1;
        emptyImageResId = -1;
    }
}
