/*
 * Sends the user's number, prefixed with the country code resource, with two kinds of request:
 * opening a download link in an external app, and an asynchronous GET that fetches a price and
 * passes the parsed GetPriceResponse to the caller's listener. Both read the number from the
 * UserController singleton at call time.
 */
package br.com.fenrofen.rbt.download.claromusica;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.requests.RBTRequest;

import com.fenrofen.lib.http.AsyncHttp;
import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.http.MyHttp;

import java.util.HashMap;

public class ClaroMusicaController {
    /**
     * Hands the URL to whatever app handles ACTION_VIEW; the msisdn header goes in the
     * Browser.EXTRA_HEADERS bundle, which a browser may add to its request.
     */
    public static void doDownloadBrowser(Context context, String downloadUrl){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        String msisdn = getMsisdn(context);
        Bundle headers = new Bundle();
        headers.putString("msisdn", msisdn);
        intent.putExtra(Browser.EXTRA_HEADERS, headers);
        context.startActivity(intent) ;
    }

    private static String getMsisdn(Context context) {
        String msisdn = UserController.getInstance().getMsisdn();
        // The country code string goes first, so the result is the code followed directly by the
        // stored number, with no separator.
        msisdn = context.getString(R.string.rbt_country_code) + msisdn;
        return msisdn ;
    }

    public static void getPrice(final Context context, final HttpListener<GetPriceResponse> httpListener, String priceUrl) {
        AsyncHttp http = new AsyncHttp(context);
        http.setProcessThread(AsyncHttp.PROCESS_THREAD.MAIN);
        http.setRequestMethod(MyHttp.REQUEST_METHOD.GET);
        http.setProperties(0);
        http.setRequestUrl(priceUrl);

        // The default app headers are loaded first and msisdn is put afterwards, so it replaces
        // any msisdn key already in the map.
        HashMap<String, String> header = RBTRequest.createDefaultHeaders(context);
        header.put("msisdn", getMsisdn(context));
        http.setHeaders(header);
        // 2 * 60 * 1000 = 120000 ms, a two-minute timeout.
        http.setTimeOut(2 * 60 * 1000);

        // Forwards both callbacks unchanged; onSuccess returns true whatever the caller's listener
        // returns.
        http.setPostExec(new HttpListener<GetPriceResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, GetPriceResponse getPriceResponse) {
                httpListener.onSuccess(httpResponse, getPriceResponse);
                return true ;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, GetPriceResponse errorResponse) {
                httpListener.onGenericError(httpResponse, errorResponse);
            }
        });
        // Runs on the shared download pool, so price lookups queue with other tasks submitted to
        // that executor.
        http.executeOnExecutor(RBTRequest.DOWNLOAD_THREAD_POOL_EXECUTOR);
    }
}
