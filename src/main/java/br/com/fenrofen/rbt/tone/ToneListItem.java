/*
 * Tone row view whose click slides an options menu in from the right or back out. Opening and
 * closing flip the inherited opened flag, animate llMenu's translationX relative to a cached rest
 * position, and broadcast show or hide actions. A StateListener hears when a row starts opening.
 * Binding shows the star only for tones that DataProvider reports as activated.
 */
package br.com.fenrofen.rbt.tone;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;

public class ToneListItem extends ToneBaseListItem {
    public static final String LOCAL_BROADCAST_ITEM_OPTIONS_SHOW = "br.com.fenrofen.rbt.tone.ToneListItem.LOCAL_BROADCAST_ITEM_OPTIONS_SHOW";
    public static final String LOCAL_BROADCAST_ITEM_OPTIONS_HIDE = "br.com.fenrofen.rbt.tone.ToneListItem.LOCAL_BROADCAST_ITEM_OPTIONS_HIDE";

    protected LinearLayout llMenu;
    protected View divider;
    /**
     * Rest position of the menu, cached from llMenu's scrollX on the first open. A value of -1
     * means it is not cached yet.
     */
    private int oldX = -1;
    private StateListener stateListener;
    private String lastId;

    public ToneListItem(Context context) {
        super(context);
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    protected void init() {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this view before the lookups and super.init, so the layout's children
        // exist when those run.
        mInflater.inflate(R.layout.rbt_tone_list_item, this, true);

        llMenu = findViewById(R.id.rbt_toneListItem_llMenu);
        divider = findViewById(R.id.rbt_toneListItem_categoryDivider);
        super.init();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click toggles the menu based on the inherited opened flag.
                if (!opened)
                    openMenu();
                else
                    closeMenu();
            }
        });
    }

    @Override
    public void onBindViewHolder(Tone tone) {
        super.onBindViewHolder(tone);
        lastId = tone.getId();
        DataProvider dataProvider = DataProvider.getInstance();
        // Set on every bind because rows are reused, so a row rebound to a non-activated tone must
        // hide any star left from before.
        if(dataProvider.isActivated(tone)) {
            if(star != null)
                star.setVisibility(View.VISIBLE);
        } else {
            if(star != null)
                this.star.setVisibility(View.GONE);
        }
    }

    /**
     * Only hides. Passing false leaves the divider as it is.
     */
    public void setHideDivider(boolean hide) {
        if (hide)
            divider.setVisibility(View.GONE);
    }

    public boolean isOpened() {
        return this.opened;
    }

    public void closeMenu() {
        closeMenu(true);
    }

    public void closeMenu(boolean isAnimated) {
        // Closing also stops the row's playback. The menu slides to oldX plus its width, so oldX 0
        // and width 300 give 300, fully right of its rest spot. A false isAnimated makes the move
        // instant.
        stopItem();
        this.opened = false;
        int width = llMenu.getWidth();
        long duration = isAnimated ? ANIMATION_TIME : 0;
        llMenu.clearAnimation();
        llMenu.animate().translationX(this.oldX + width).setListener(null)
                .setDuration(duration).start();
        llMenu.setVisibility(View.GONE);

        notifyCloseMenu();
    }

    public void openMenu() {
        llMenu.clearAnimation();
        llMenu.setVisibility(View.VISIBLE);
        this.opened = true;
        // Cached only on the first open, so later opens return to the same rest position.
        if (oldX == -1)
            oldX = llMenu.getScrollX();

        // The listener is told before the animation starts, with this row as the argument.
        if (stateListener != null)
            stateListener.onStartOpen(this);
        int width = llMenu.getWidth();
        // Starts one menu width to the right, then animates back to oldX, the reverse of
        // closeMenu.
        llMenu.setTranslationX(width);
        llMenu.animate().setListener(null).translationX(oldX)
                .setDuration(ANIMATION_TIME).start();
        notifyOpenMenu();
    }

    protected void notifyOpenMenu() {
        Intent intent = new Intent();
        // The broadcasts carry only the action, not which row opened or closed.
        intent.setAction(LOCAL_BROADCAST_ITEM_OPTIONS_SHOW);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    protected void notifyCloseMenu() {
        Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_ITEM_OPTIONS_HIDE);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    protected boolean isBanner() {
        return false;
    }

    public interface StateListener {
        public void onStartOpen(ToneListItem currentItemOpened);
    }
}
