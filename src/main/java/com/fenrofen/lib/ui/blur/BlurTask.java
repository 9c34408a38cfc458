package com.fenrofen.lib.ui.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

/**
 * Blurs a snapshot of a view. The snapshot is drawn on the calling (main) thread, scaled down by
 * SCALE; the blur runs in the background and the result goes to the listener on the main thread.
 * A cancelled task does not call the listener.
 */
public class BlurTask extends AsyncTask<Void, Void, Bitmap> {

    public interface BlurListener {
        void onPostExecute(Bitmap bmp, BlurTask task);
    }

    private static final int SCALE = 4;
    private static final int RADIUS = 6;

    private View view;
    private BlurListener listener;
    private Bitmap snapshot;

    public BlurTask() {
    }

    public BlurTask(View view, BlurListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void cancel() {
        cancel(false);
    }

    public boolean isCanceled() {
        return isCancelled();
    }

    /**
     * Snapshot and blur at once, on the calling thread.
     */
    public Bitmap blurViewBitmap(View view) {
        return blur(snapshot(view));
    }

    @Override
    protected void onPreExecute() {
        snapshot = snapshot(view);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return blur(snapshot);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        listener.onPostExecute(bitmap, this);
    }

    private static Bitmap snapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth() / SCALE),
                Math.max(1, view.getHeight() / SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Box blur: one horizontal and one vertical pass of width 2 * RADIUS + 1.
     */
    private static Bitmap blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurPass(pixels, temp, w, h, true);
        blurPass(temp, pixels, w, h, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void blurPass(int[] src, int[] dst, int w, int h, boolean horizontal) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int i = -RADIUS; i <= RADIUS; i++) {
                    int sx = horizontal ? x + i : x;
                    int sy = horizontal ? y : y + i;
                    if (sx < 0 || sx >= w || sy < 0 || sy >= h) {
                        continue;
                    }
                    int c = src[sy * w + sx];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                dst[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
