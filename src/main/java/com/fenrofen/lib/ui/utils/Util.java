package com.fenrofen.lib.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Util {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the toast to the main looper, so it can be called from any thread.
     */
    public static void showToastOnUIThread(Context context, int resId) {
        showToastOnUIThread(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToastOnUIThread(final Context context, final int resId, final int toastLength) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, toastLength).show();
            }
        });
    }

    /**
     * Hides the soft keyboard. Does nothing when activity is null.
     */
    public static void closeKeyBoard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Takes effect from API 21; older versions keep the theme's status bar.
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }

    /**
     * Tints this bar only: its indeterminate drawable is mutated first.
     */
    public static void tintProgressBar(Context context, ProgressBar progressBar, int colorRes) {
        DrawableCompat.setTint(progressBar.getIndeterminateDrawable().mutate(), ContextCompat.getColor(context, colorRes));
    }

    /**
     * Tints the indeterminate drawable without mutating it, so the tint goes into the state shared
     * by every drawable loaded from the same resource, and bars that did not mutate theirs take the
     * colour too.
     */
    public static void tintAllProgressBars(Context context, ProgressBar progressBar, int colorRes) {
        DrawableCompat.setTint(progressBar.getIndeterminateDrawable(), ContextCompat.getColor(context, colorRes));
    }

    /**
     * Decodes only the bounds of a bitmap drawable; the size is in outWidth and outHeight.
     */
    public static BitmapFactory.Options getImageDimensions(Context context, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
        return options;
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getMeasuredWidth(View view) {
        measure(view);
        return view.getMeasuredWidth();
    }

    public static int getMeasuredHeight(View view) {
        measure(view);
        return view.getMeasuredHeight();
    }

    /**
     * A match_parent width is measured as the screen width; any other width, and the height, as
     * the content needs.
     */
    private static void measure(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int widthSpec;
        if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(getScreenW(view.getContext()), View.MeasureSpec.EXACTLY);
        } else {
            widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    public static void setMaxLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public static boolean validateEmailFormat(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns a copy clipped to a rounded rectangle whose corner radius is half the shorter side,
     * so a square photo becomes a circle.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;

        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
