/*
 * Drawer toggle that places a full-size image view above the drawer layout's first child and fills
 * it with a blurred snapshot of a chosen view while the drawer is out. Its own drawer listener
 * forwards each event to the toggle, blurs once synchronously on the first slide and moves the
 * image with the slide offset. repaint starts an asynchronous blur, lock freezes the image until
 * the drawer closes, and close resets both flags and cancels any running task.
 */
package com.fenrofen.lib.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenrofen.lib.ui.blur.BlurTask;
import com.fenrofen.lib.ui.utils.Util;

public class BlurActionBarDrawerToggle extends ActionBarDrawerToggle {

    private BlurTask currentTask;
    private ImageView mBlurredImageView;
    private DrawerLayout mDrawerLayout;
    private View blurLayout;
    private boolean opened;
    private boolean locked = false;

    /**
     * The blur source is paintLayout here; the other constructor blurs the drawer layout itself.
     */
    public BlurActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes, View paintLayout) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        blurLayout = paintLayout;
        mDrawerLayout = drawerLayout;
        configureNavigationDrawer(activity.getApplicationContext());
    }

    public BlurActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        blurLayout = drawerLayout;
        mDrawerLayout = drawerLayout;
        configureNavigationDrawer(activity.getApplicationContext());
    }

    /**
     * Has effect only while the drawer is open; close clears the flag.
     */
    public void lock(){
        if(opened){
            locked = true;
        }
    }

    public void repaint() {

        // A new blur starts only with the image view present, the drawer open and not locked; any
        // running task is cancelled first so only the latest result is shown.
        if (mBlurredImageView != null && opened && !locked ) {
            if(currentTask!=null){
                currentTask.cancel();
            }
            currentTask = new BlurTask(blurLayout, new BlurTask.BlurListener() {
                @Override
                public void onPostExecute(Bitmap bmp, BlurTask blurTask) {
                    // Results of a task cancelled in the meantime are dropped.
                    if(!blurTask.isCanceled()) {
                        mBlurredImageView.setImageBitmap(bmp);
                    }
                }
            });
            currentTask.execute();
        }
    }
    private void close() {
        opened = false;
        locked = false;
        if(currentTask!=null){
            currentTask.cancel();
        }
    }

    private void configureNavigationDrawer(final Context ctx) {
        opened = false;

        mBlurredImageView = new ImageView(ctx);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        final int screenSize = Util.getScreenW(ctx);

        mBlurredImageView.setLayoutParams(params);
        mBlurredImageView.setClickable(false);
        mBlurredImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Index 1 puts the image just above the first child of the drawer layout.
        mDrawerLayout.addView(mBlurredImageView, 1);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Each event also goes to the toggle, which this listener replaces on the drawer.
                BlurActionBarDrawerToggle.super.onDrawerSlide(drawerView, slideOffset);

                // The first slide event after a close marks the drawer open and blurs on the
                // calling thread; a later event at offset 0 closes it.
                if (!opened) {
                    opened = true;
                    mBlurredImageView.setImageBitmap(new BlurTask().blurViewBitmap(blurLayout));
                } else if (slideOffset == 0) {
                    close();
                }
                // With a screen width of 1080 and offset 0.5, x and scroll are both -540: the view
                // spans -540 to 540 while its content is drawn shifted back to 0, so the blur
                // stays aligned with the screen and shows only from 0 to 540.
                mBlurredImageView.setX(-screenSize + screenSize * slideOffset);
                mBlurredImageView.setScrollX((int) (-screenSize + screenSize * slideOffset));
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                BlurActionBarDrawerToggle.super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                BlurActionBarDrawerToggle.super.onDrawerClosed(drawerView);
                close();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                BlurActionBarDrawerToggle.super.onDrawerStateChanged(newState);
            }
        });
    }
}
