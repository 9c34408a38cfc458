/*
 * Moves and fades a header row at the top of a RecyclerView as the list scrolls. On each scroll
 * event it acts only while position 0 is the first visible item and that item is a
 * HomeTabHeadersView. It then measures how much of the header is visible and derives totalDy from
 * this event's dy. It shifts the header's content by minus half of totalDy and sets the header's
 * foreground alpha to its visible fraction. The layout manager must be a LinearLayoutManager, or
 * the cast fails.
 */
package br.com.fenrofen.rbt.ui.headerrecyclerview;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.fenrofen.rbt.main.views.HomeTabHeadersView;

import com.fenrofen.lib.utils.MLog;

public class HeaderListScrollListener extends RecyclerView.OnScrollListener {
    private static boolean scrolling = false;
    private HomeTabHeadersView headerView;
    private int totalDy = 0;

    public HeaderListScrollListener(HomeTabHeadersView headerView) {
        this.headerView = headerView;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        scrolling = true;

        LinearLayoutManager lm = (LinearLayoutManager)recyclerView.getLayoutManager();
        int pos = lm.findFirstVisibleItemPosition();
        if (pos != 0) {
            return;
        }

        View first = lm.findViewByPosition(0);
        // The header passed to the constructor is replaced here by the view at position 0, or by
        // null when that view is not a HomeTabHeadersView.
        headerView = first instanceof HomeTabHeadersView ? (HomeTabHeadersView) first : null;
        totalDy = dy;
        if (headerView == null) {
            return;
        }

        Rect rect = new Rect();
        Point globalOffset = new Point();
        headerView.getGlobalVisibleRect(rect, globalOffset);
        // totalDy was just set to dy, so it ends as dy when the header is clipped and 2*dy when it
        // is fully visible. With dy=10, a fully visible header gives totalDy=20 and scrollY=-10.
        if ((rect.bottom - rect.top) < headerView.getHeight()) {
            totalDy = dy;
        } else {
            totalDy += dy;
        }

        int initH = headerView.getHeight();
        // rect.bottom diminishes when top scrolls up
        int scrollY = -totalDy/2;
        if (scrollY > initH) {
            scrollY = initH/2;
        } else if (scrollY <= -initH) {
            scrollY = -initH/2;
        }
        headerView.setScrollY(scrollY);

        // Visible height over full height: with 100 of 200 px visible the alpha is 0.5, and a
        // fully visible header gets 1.
        float alpha = (float)(rect.bottom - rect.top) / initH;
        headerView.setForegroundAlpha(alpha);

        MLog.temp("-------------------------------------------------------------");
        MLog.temp("GlobalOffset: x: "+ globalOffset.x +" y: " + globalOffset.y);
        MLog.temp("initH="+initH + " initRect.bottom="+initH);
        MLog.temp("rect.top="+rect.top + " rect.bottom="+rect.bottom);
        MLog.temp("scrollY="+scrollY);
        MLog.temp("totalDy="+totalDy);
        MLog.temp("--------------------------||---------------------------------");
    }
}
