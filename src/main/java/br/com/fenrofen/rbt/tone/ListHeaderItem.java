/*
 * Expandable banner row for one tone: a scroll view whose height animates between a short closed
 * band and a taller opened band, both derived from its measured width and an aspect ratio. init
 * inflates the layout, makes a click on the banner image toggle open and close, and forwards the
 * inner tone item's play event to the HeaderListener. The first measure pass fixes the closed
 * height; open computes the opened height and animates toward it, and close animates back between
 * the two stored heights.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.ui.ImageDownloader;

import com.fenrofen.lib.ui.utils.Util;
import com.fenrofen.lib.ui.views.AspectRatioImageView;

public class ListHeaderItem extends ScrollView {
    /**
     * Local broadcast action sent just before this item opens; ListMusicBoxItem uses the same
     * action string, so a receiver for it hears openings from both kinds of item.
     */
    public static final String BROADCAST_ITEM_OPENED = "br.com.fenrofen.rbt.BROADCAST_ITEM_OPENED";
    private static final float OPENED_ASPECT_RATIO = 2.5899282F;
    private static final float CLOSED_ASPECT_RATIO = 4.285714F;
    private static final long ANIMATION_TIME = 250;
    /**
     * Width-to-height ratio used by calculateSize; it starts as CLOSED_ASPECT_RATIO or the styled
     * attribute, open() switches it to OPENED_ASPECT_RATIO, and close() leaves it at the opened
     * value.
     */
    private float aspectRatio;
    private AspectRatioImageView imageBanner;
    /**
     * Opened height, computed in open() and reused by close() as the starting point of its
     * animation.
     */
    private int fullHeight = 0;
    /**
     * Closed height, fixed once in setSize during the first measure pass.
     */
    private int initHeight = 0;
    private int width = 0;
    private ToneBannerItem toneBannerItem;
    private ImageView ivActive;
    private HeaderListener headerListener;

    public ListHeaderItem(Context context) {
        super(context);
        init(null);
    }

    public ListHeaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ListHeaderItem(Context context, AttributeSet attrs, int defStyle) {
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
        // Example: with a measured width of 1000 the opened height is (int)(1000 / 2.5899282) =
        // 386, while the closed height from 4.285714 was 233.
        fullHeight = calculateSize()[1];
        setVisibility(View.VISIBLE);
        final ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator() {
            int lastH = -1;

            @Override
            public Object evaluate(float v, Object startValue, Object endValue) {
                // Height is interpolated from the stored fields, not from the animator's start and
                // end values: at v = 0.5 going from 233 to 386 it is (int)(233 + 153 * 0.5) = 309.
                getLayoutParams().height = (int) (initHeight + (fullHeight - initHeight) * v);
                // A relayout is posted only when the integer height changed, so frames that round
                // to the same height cause no extra layout pass.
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

    public void stop() {
        toneBannerItem.stopItem();
    }

    public void close() {
        opened = false;
        // Playback in the banner item is stopped before the collapse starts.
        stop();
        final ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator() {
            int lastH = -1;

            @Override
            public Object evaluate(float v, Object startValue, Object endValue) {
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
        inflate(getContext(), R.layout.rbt_home_expandable_banners, this);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setVerticalScrollBarEnabled(false);
        imageBanner = findViewById(R.id.rbt_homeExpandableBanner_ivBanner);
        // The banner image keeps the opened proportions in both states, so in the shorter closed
        // state the scroll view shows only part of it.
        imageBanner.setAspectRatio(OPENED_ASPECT_RATIO);
        aspectRatio = CLOSED_ASPECT_RATIO;
        if (attrs != null) {
            // Attribute index 0 of AspectRatioView overrides the closed ratio; if it is absent
            // CLOSED_ASPECT_RATIO stays, and the typed array is recycled even if reading fails.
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
                    // Opening first announces itself by broadcast and then expands; closing sends
                    // nothing.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BROADCAST_ITEM_OPENED));
                    open();
                }
            }
        });
        toneBannerItem = findViewById(R.id.rbt_homeExpandableBanner_mli);
        ivActive = findViewById(R.id.rbt_homeExpandableBanner_ivActive);
        toneBannerItem.setToneItemListener(new ToneBaseListItem.ToneItemListener() {
            @Override
            public void onPlay() {
                if (headerListener != null)
                    headerListener.onPlay(ListHeaderItem.this);
            }
        });
    }

    private void setActiveStatus(Tone t) {
        if (DataProvider.getInstance().isActivated(t))
            ivActive.setVisibility(VISIBLE);
        else
            ivActive.setVisibility(GONE);
    }


    public void onBindViewHolder(Tone t){
        toneBannerItem.onBindViewHolder(t);
        toneBannerItem.setShowDownloadOption(true);

        // On screens that are not large and on versions other than Jelly Bean the image is
        // downloaded at its natural size; otherwise it is requested at the screen width, with a
        // height scaled from the placeholder's proportions.
        if (((toneBannerItem.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
                && (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN)) {
            ImageDownloader.getInstance().download(t.getAlbumImageUrl(), imageBanner, R.drawable.rbt_rect_place_holder);

        } else {
            int screenWidth = Util.getScreenW(toneBannerItem.getContext());
            BitmapFactory.Options imageDimensions = Util.getImageDimensions(toneBannerItem.getContext(),
                    R.drawable.rbt_rect_place_holder);
            // Integer math with the multiplication first: a 200 by 100 placeholder on a 1080-wide
            // screen gives 100 * 1080 / 200 = 540.
            int height = imageDimensions.outHeight * screenWidth / imageDimensions.outWidth;
            ImageDownloader.getInstance().download(t.getAlbumImageUrl(), imageBanner, R.drawable.rbt_rect_place_holder,
                    screenWidth, height);
        }

        setActiveStatus(t);
    }

    private int[] calculateSize() {
        int[] res = new int[2];
        // Height is width divided by the current ratio and truncated by the int cast; before the
        // first measure pass the measured width is 0, and so is the height.
        res[1] = (int) (getMeasuredWidth() / aspectRatio);
        res[0] = getMeasuredWidth();
        return res;
    }

    private boolean set = false;

    private void setSize() {
        // Runs only on the first measure pass; later passes keep ScrollView's measurement and
        // leave initHeight unchanged.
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
        // With scrolling disabled, ACTION_DOWN returns false, so this view does not claim the
        // gesture and gets none of its later events; other actions always go to ScrollView.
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
            // Returning false lets child views receive every touch while scrolling is disabled.
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
