package br.com.fenrofen.rbt.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import br.com.fenrofen.rbt.configurations.RbtPreferences;
import br.com.fenrofen.rbt.requests.RBTRequest;

import com.fenrofen.lib.utils.MLog;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lazily created singleton that shares one Picasso and one memory cache. getInstance is
 * unsynchronized, so callers on two threads could each create an instance.
 */
public class ImageDownloader {

	private static ImageDownloader instance;

	private static final long DEFAULT_TIMEOUT = 30000;

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. Despite the name, it sizes the in-memory LruCache.
	 */
	private static final int PICASSO_DISK_CACHE_SIZE = 1024 * 1024 * 10;

	private LruCache lruCache;
	private Picasso picasso;
	/**
	 * One hour by default: 1000 * 60 * 60 = 3,600,000 ms.
	 */
	private long cacheExpirationTimeMills = 1000l * 60 * 60l;
	private long lastCacheInvalidate = -1;

	public static ImageDownloader getInstance() {

		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	public void setCacheExpirationTimeMills(long cacheExpirationTimeMills) {
		this.cacheExpirationTimeMills = cacheExpirationTimeMills;
	}

	public void download(String url, ImageView imageView, int resIdPlaceHolder) {
		download(url, imageView, resIdPlaceHolder, null, DEFAULT_TIMEOUT, -1, -1);
	}

	public void download(String url, ImageView imageView, int resIdPlaceHolder, int sizeWidth, int sizeHeight) {
		download(url, imageView, resIdPlaceHolder, null, DEFAULT_TIMEOUT, sizeWidth, sizeHeight);
	}

	/**
	 * Built once. The context and timeout of the first call are kept, and timeouts passed later
	 * are ignored.
	 */
	private Picasso create(final Context context,int timeout) {
		if (picasso == null) {

			MLog.temp("Create New");

			OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request.Builder builder = chain.request().newBuilder();
					// Headers are rebuilt for each request, so changes to the default headers
					// apply without rebuilding the client.
					Map<String,String> headers = RBTRequest.createDefaultHeaders(context);
					if(headers != null){
						for(Map.Entry<String,String> entry : headers.entrySet()){
							builder.addHeader(entry.getKey(),entry.getValue());
						}
					}
					return chain.proceed(builder.build());
				}
			}).connectTimeout(timeout, TimeUnit.MILLISECONDS).build();

			if (lruCache == null) {
				lruCache = new LruCache(PICASSO_DISK_CACHE_SIZE);

			}

			picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(client)).memoryCache(lruCache).build();

		}
		return picasso;
	}

	public void download(final String url, final ImageView imageView, final int resIdPlaceHolder, final Callback listener,
			final long timeout, final int sizeWidth, final int sizeHeight) {

		create(imageView.getContext(),(int) timeout);

		// The first download clears the memory cache. After that it is cleared at most once per
		// period: with the one-hour default, the next clear comes on the first call more than 60
		// minutes later.
		if (lastCacheInvalidate == -1 || java.lang.System.currentTimeMillis() - lastCacheInvalidate > cacheExpirationTimeMills) {
			lastCacheInvalidate = java.lang.System.currentTimeMillis();
			if (lruCache != null) {
				lruCache.clear();
			}
		}

		// -1 in either dimension means the size is unknown. The bounds are fetched first, and the
		// image is then scaled to the screen width.
		if(sizeWidth == -1 || sizeHeight == -1) {
			calculateImageSize(url, imageView, resIdPlaceHolder, listener, timeout);
		} else {
			continueDownload(url, imageView, resIdPlaceHolder, listener, timeout, sizeWidth, sizeHeight);
		}


	}

	/**
	 * Written by CalculateImageSizeTask in the background and read in its onPostExecute on the
	 * main thread.
	 */
	private int width;
	private int height;

	private void calculateImageSize(String url, ImageView imageView, int resIdPlaceHolder, final Callback listener, long timeout) {
        new CalculateImageSizeTask(new WeakReference<ImageView>(imageView), resIdPlaceHolder, listener, timeout,new WeakReference<Context>(imageView.getContext())).execute(url);
	}

	/**
	 * Reads only the image bounds and scales the height to the screen width before loading it.
	 */
	private class CalculateImageSizeTask extends AsyncTask<String, Void, String>{


        private WeakReference<ImageView> imageView;
        private int resIdPlaceHolder;
        private Callback calbackListener;
        private long timeout;
        private WeakReference<Context> context;

        public CalculateImageSizeTask(WeakReference<ImageView> imageView, int resIdPlaceHolder, Callback calbackListener, long timeout, WeakReference<Context> context) {
            this.imageView = imageView;
            this.resIdPlaceHolder = resIdPlaceHolder;
            this.calbackListener = calbackListener;
            this.timeout = timeout;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... url) {
            if(url[0] != null) {

                URL urlResult = null;
                try {
                    urlResult = new URL(url[0]);
                    HttpURLConnection connection = (HttpURLConnection) urlResult.openConnection();
                    connection.setRequestProperty("ct",
                            RbtPreferences.getPreference(this.context.get(), "KEY_COUNTRY_CODE"));
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so no bitmap is allocated here. Picasso loads
                    // the image separately afterwards.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(connection.getInputStream(), null, options);

                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;


                    WindowManager windowManager = (WindowManager) this.context.get().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    Point size = new Point();

                    display.getSize(size);
                    width = size.x;
                    // Keeps the aspect ratio at screen width. An 800x400 image on a
                    // 1080-pixel-wide screen becomes 1080x540.
                    height = imageHeight * width / imageWidth;

                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // A non-null result tells onPostExecute the size is ready. A null result sets the
                // placeholder and reports the error to the listener.
                return urlResult.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String urlResult) {
            super.onPostExecute(urlResult);
            if(urlResult != null){
                // imageView.get() is null if the view has been collected. continueDownload then
                // builds the request but loads nothing.
                continueDownload(urlResult, imageView.get(), resIdPlaceHolder, calbackListener, timeout,width,height);
            } else {
                if (imageView.get() != null && resIdPlaceHolder != -1) {
                    imageView.get().setImageResource(resIdPlaceHolder);
                }
                if (calbackListener != null) {
                    calbackListener.onError();
                }
            }
        }
    }

	public void continueDownload(final String url, final ImageView imageView, final int resIdPlaceHolder, final Callback listener,
                                 final long timeout, final int sizeWidth, final int sizeHeight) {
		// Relies on picasso having already been built by create().
		RequestCreator iv = picasso.load(url);

		// The image is resized only when both dimensions are given. Otherwise it loads at natural
		// size.
		if(sizeWidth > -1 && sizeHeight > -1) {
			iv.resize(sizeWidth, sizeHeight);
		}
		
		// -1 means no placeholder and no error image.
		if (resIdPlaceHolder != -1) {
			iv.error(resIdPlaceHolder).placeholder(resIdPlaceHolder);
		}

		if (imageView != null) {
			iv.into(imageView, new Callback() {
				@Override
				public void onSuccess() {
					if (listener != null) {
						listener.onSuccess();
					}
				}

				@Override
				public void onError() {
					if (listener != null) {
						listener.onError();
					}
				}

			});
		}
	}
}
