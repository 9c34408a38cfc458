/*
 * Makes a RecyclerView into one horizontally swipeable row. A fixed two-item adapter places a
 * primary view as wide as the parent, followed by a secondary view that dragging brings into
 * sight. The scroll listener sums dx into overallXScroll. On finger release, the touch listener
 * snaps to 0 or to the secondary view's width, whichever is nearer, through goToInitialPosition or
 * goToFinalPosition. isScrolling blocks a second snap while one runs, and it clears when the
 * offset lands on targetPosition or a new drag begins. setViews must be called before the first
 * layout, because onCreateViewHolder reads both views.
 */
package br.com.fenrofen.rbt.ui.swipeableitem;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;

import com.fenrofen.lib.ui.utils.Util;

public class HorizontalSwipeableItem extends RecyclerView {
    private View primaryView, secondaryView;
    /**
     * Pixels scrolled from the start, the running sum of dx; 0 means the primary view is fully
     * shown.
     */
    private int overallXScroll = 0;
    private float secondaryViewWidth = 0;
    private boolean isScrolling = false;

    /**
     * Offset at which the current snap counts as finished, compared by exact equality with
     * overallXScroll; it starts at 0.
     */
    private float targetPosition;
    private SwipeListener swipeListener;

    public interface SwipeListener {
        void onSwipeStart(HorizontalSwipeableItem swipeableItem);
        void onSwipeFinish(HorizontalSwipeableItem swipeableItem);
    }

    public HorizontalSwipeableItem(Context context) {
        super(context);
        init();
    }

    public HorizontalSwipeableItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setViews(View primaryView, View secondaryView) {
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public View getPrimaryView() {
        return primaryView;
    }

    public View getSecondaryView() {
        return secondaryView;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

	public boolean isScrolling() {
		return isScrolling;
	}

    public boolean isInitialPosition() {
        return overallXScroll == 0;
    }

    public void goToInitialPosition() {
        // Ignored while a snap is running or when the offset is already 0 or less.
        if (isScrolling || !(overallXScroll > 0)) return;

        isScrolling = true;
        targetPosition = 0;
        // Adapter position 0 is the primary view, so this scrolls back to the start.
        smoothScrollToPosition(0);
    }

    public void goToFinalPosition() {
        // Ignored while a snap is running or when the offset already equals the secondary width.
        if (isScrolling || overallXScroll == secondaryViewWidth) return;

        isScrolling = true;
        targetPosition = secondaryViewWidth;
        smoothScrollToPosition((int)secondaryViewWidth);
    }

    /**
     * Set the first time a secondary holder is created, so later holders keep that first width.
     */
    private boolean secondaryViewMeasured;

    private void init() {
        // Width fills the parent, and height comes from the rbt_default_item_height dimension.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int)getResources().getDimension(R.dimen.rbt_default_item_height));
        setLayoutParams(lp);

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While isScrolling is false, every scroll step fires onSwipeStart, so one drag
                // reports it many times. isScrolling clears when the total exactly equals
                // targetPosition, or when a touch stops the snap (onScrollStateChanged).
                overallXScroll = overallXScroll + dx;

                if (swipeListener != null) {
                    if (!isScrolling) {
                        swipeListener.onSwipeStart(HorizontalSwipeableItem.this);
                    }
                }

                // Because targetPosition starts at 0, any scroll that brings the total back to 0
                // fires onSwipeFinish. With a target of 300, landing at 299 leaves isScrolling
                // true until a drag clears it.
                if (overallXScroll == targetPosition) {
                    isScrolling = false;
                    if (swipeListener != null) {
                        swipeListener.onSwipeFinish(HorizontalSwipeableItem.this);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A touch during a snap stops it short of targetPosition; the next release snaps again.
                if (newState == SCROLL_STATE_DRAGGING) {
                    isScrolling = false;
                }
            }
        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on release or cancel skips RecyclerView's own handling of that
                // event, so no fling starts; other events return false and the drag proceeds
                // normally.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // An offset of 0 or less needs no snap.
                    if (overallXScroll > 0) {
                        // Snaps to the nearer end. With secondaryViewWidth=300, a release at 160 goes
                        // to the end and a release at 100 goes back to 0.
                        if (overallXScroll > secondaryViewWidth/2) {
                            goToFinalPosition();
                        } else {
                            goToInitialPosition();
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // A horizontal, non-reversed layout puts the primary view first and the secondary view
        // after it.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new AuxAdapter());
    }


    //-----------------------------------------------------------
    //---- ADAPTER
    public class AuxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * The position is used as the view type, so each of the two items has its own type and
         * onCreateViewHolder can choose the view from the type alone.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            if (viewType == 0) {
                view = primaryView;
                // The primary view takes the parent's measured width, which fills the row and
                // places the secondary view just past its edge; the parent must already be
                // measured.
                view.setLayoutParams(new RecyclerView.LayoutParams(((View) HorizontalSwipeableItem.this.getParent()).getMeasuredWidth(),
                        RecyclerView.LayoutParams.MATCH_PARENT));
            } else {
                view = secondaryView;
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.MATCH_PARENT));

                // secondaryViewWidth comes from the first secondary view only. It stays 0 until
                // then, so snapping uses 0 before that.
                if (!secondaryViewMeasured) {
                    secondaryViewMeasured = true;
                    secondaryViewWidth = Util.getMeasuredWidth(view);
                }
            }

            // Wraps the views supplied through setViews instead of inflating new ones.
            return new ViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            // Fixed at two: the primary view, then the secondary view.
            return 2;
        }
    }
}
