/*
 * Expandable banner row for a tone box: a scroll view whose height animates between a closed band
 * and a taller opened band, both derived from its measured width and an aspect ratio. A click on
 * the banner image toggles open and close, and the inner music-box item's play event is forwarded
 * to the HeaderListener as this item. The first measure pass fixes the closed height that close()
 * returns to. onBindViewHolder shows the box's image with the item's download and play options
 * turned off.
 */
package br.com.fenrofen.rbt.tone;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.ui.ImageDownloader;

import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.AspectRatioImageView;

public class ListMusicBoxItem extends ScrollView {
    /**
     * Same action string as ListHeaderItem's, so a single receiver hears openings of either kind
     * of item.
     */
    public static final String BROADCAST_ITEM_OPENED = "br.com.fenrofen.rbt.BROADCAST_ITEM_OPENED";
    private static final float OPENED_ASPECT_RATIO = 2.5899282F;
    private static final float CLOSED_ASPECT_RATIO = 4.285714F;
    private static final long ANIMATION_TIME = 250;
    /**
     * Starts as CLOSED_ASPECT_RATIO or the styled attribute; open() sets it to
     * OPENED_ASPECT_RATIO, and close() leaves it there.
     */
    private float aspectRatio;
    private AspectRatioImageView imageBanner;
    /**
     * Opened height from open(); close() animates from it down to initHeight, which setSize fixes
     * on the first measure pass.
     */
    private int fullHeight = 0;
    private int initHeight = 0;
    private int width = 0;
    private ToneMusicBoxItem toneMusicBoxItem;
    private HeaderListener headerListener;

    public ListMusicBoxItem(Context context) {
        super(context);
        init(null);
    }

    public ListMusicBoxItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ListMusicBoxItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private boolean opened = false;

    public void setHeaderListener(HeaderListener headerListener) {
        this.headerListener = headerListener;
    }

    public void open() {
        opened = true;
        headerListener.onOpen();
        aspectRatio = OPENED_ASPECT_RATIO;
        // For a measured width of 1000 the closed height is (int)(1000 / 4.285714) = 233 and the
        // opened height is (int)(1000 / 2.5899282) = 386.
        fullHeight = calculateSize()[1];
        setVisibility(View.VISIBLE);
        final ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator() {
            int lastH = -1;

            @Override
            public Object evaluate(float v, Object startValue, Object endValue) {
                // Interpolates from the fields rather than the animator's values; for example, v =
                // 0.25 gives (int)(233 + 153 * 0.25) = 271.
                getLayoutParams().height = (int) (initHeight + (fullHeight - initHeight) * v);
                // Posting requestLayout only when the integer height changes avoids redundant
                // layout passes.
                if (lastH != getLayoutParams().height) {
                    lastH = getLayoutParams().height;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                        }
                    });
                }
                return this;
            }
        }, initHeight, fullHeight);
        va.setDuration(ANIMATION_TIME);
        va.start();
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Nothing to stop here; close() still calls it before collapsing.
     */
    public void stop() {
    }

    public void close() {
        opened = false;
        stop();
        final ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator() {
            int lastH = -1;

            @Override
            public Object evaluate(float v, Object startValue, Object endValue) {
                // Reverse of open(): height falls from fullHeight at v = 0 to initHeight at v = 1.
                getLayoutParams().height = (int) (fullHeight - (fullHeight - initHeight) * v);
                if (lastH != getLayoutParams().height) {
                    lastH = getLayoutParams().height;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                        }
                    });
                }
                return this;
            }
        }, fullHeight, initHeight);
        va.setDuration(ANIMATION_TIME);
        va.start();
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.rbt_home_expandable_musicbox, this);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setVerticalScrollBarEnabled(false);
        imageBanner = findViewById(R.id.rbt_home_expandable_banner_musicbox_ivbanner);
        // The image keeps the opened proportions in both states, so the closed view shows only
        // part of it.
        imageBanner.setAspectRatio(OPENED_ASPECT_RATIO);
        aspectRatio = CLOSED_ASPECT_RATIO;
        if (attrs != null) {
            // Attribute index 0 of AspectRatioView replaces the closed ratio when present, and the
            // typed array is recycled in every case.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, com.fenrofen.libdownload.R.styleable.AspectRatioView, 0, 0);
            try {
                int index = 0;
                aspectRatio = a.getFloat(index, CLOSED_ASPECT_RATIO);
            } finally {
                a.recycle();
            }
        }
        imageBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (opened) {
                    close();
                } else {
                    // Only opening broadcasts, and it does so before the expansion starts.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_ITEM_OPENED));
                    open();
                }
            }
        });
        toneMusicBoxItem = findViewById(R.id.rbt_home_expandable_banner_musicbox_mli);
        toneMusicBoxItem.setToneItemListener(new ToneBaseListItem.ToneItemListener() {
            @Override
            public void onPlay() {
                if (headerListener != null)
                    headerListener.onPlay(ListMusicBoxItem.this);
            }
        });
    }


    public void onBindViewHolder(ToneBox tb) {
        toneMusicBoxItem.onBindViewHolder(tb);
        // This row hides the item's download and play controls; unlike ListHeaderItem it sets no
        // active-status marker.
        toneMusicBoxItem.setShowDownloadOption(false);
        toneMusicBoxItem.setShowPlayOption(false);

        // Screens that are not large on versions other than Jelly Bean load the image at its
        // natural size; the rest request it at the screen width and a height scaled from the
        // placeholder.
        if (((toneMusicBoxItem.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
                && (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN)) {
            ImageDownloader.getInstance().download(tb.getAlbumImageUrl(), imageBanner, R.drawable.rbt_rect_place_holder);

        } else {
            int screenWidth = Util.getScreenW(toneMusicBoxItem.getContext());
            BitmapFactory.Options imageDimensions = Util.getImageDimensions(toneMusicBoxItem.getContext(),
                    R.drawable.rbt_rect_place_holder);
            // Multiplies before dividing in int: a 300 by 150 placeholder on a 720-wide screen
            // gives 150 * 720 / 300 = 360.
            int height = imageDimensions.outHeight * screenWidth / imageDimensions.outWidth;
            ImageDownloader.getInstance().download(tb.getAlbumImageUrl(), imageBanner, R.drawable.rbt_rect_place_holder,
                    screenWidth, height);
        }
    }

    private int[] calculateSize() {
        int[] res = new int[2];
        res[1] = (int) (getMeasuredWidth() / aspectRatio);
        res[0] = getMeasuredWidth();
        return res;
    }

    private boolean set = false;

    private void setSize() {
        // The set flag makes this run once; later measure passes keep ScrollView's result and the
        // original initHeight.
        if (set)
            return;
        set = true;
        int[] dimens = calculateSize();
        width = dimens[0];
        initHeight = dimens[1];
        getLayoutParams().height = initHeight;
        super.setMeasuredDimension(width, initHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setSize();
    }

    private boolean mScrollable = true;

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When scrolling is disabled, ACTION_DOWN returns false, so the gesture is not claimed and
        // its later events skip this view.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (mScrollable) {
                    return super.onTouchEvent(ev);
                }
                // only continue to handle the touch event if scrolling enabled
                return mScrollable; // mScrollable is always false at this point
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrollable

        if (!mScrollable) {
            // Children get every touch while scrolling is disabled.
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

}
