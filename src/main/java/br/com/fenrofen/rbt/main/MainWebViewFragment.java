/*
 * Loads HTML from a URL given in the arguments, sending the given headers, and shows it as styled
 * text. safeSetArguments stores the title, URL and headers. onCreateView shows a progress bar,
 * starts the request and sets up the toolbar. The callback hides the progress bar and either
 * renders the HTML or hands off to showError, which replaces the progress bar and text with an
 * error status view.
 */
package br.com.fenrofen.rbt.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.requests.ServiceRequests;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.ErrorStatusView;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class MainWebViewFragment extends MainBaseFragment {

    public static final String EXTRA_TITLE_ID = "EXTRA_TITLE_ID";
    public static final String EXTRA_TEXT_ID = "EXTRA_TEXT_ID";
    public static final String EXTRA_URL_CONTENT = "EXTRA_URL_CONTENT";
    public static final String EXTRA_HEADERS = "EXTRA_HEADERS";

    private int titleId, textId;
    private String url;
    private TextView tv1;
    private ProgressBar pBar;
    private ErrorStatusView errorStatusView;
    /**
     * Passed as-is to the request; null when the arguments carry no EXTRA_HEADERS entry.
     */
    private HashMap<String, String> headers;

    @Override
    public void safeSetArguments(final Bundle pBundle) {
        super.safeSetArguments(pBundle);

        this.titleId = pBundle.getInt(EXTRA_TITLE_ID);
        this.textId = pBundle.getInt(EXTRA_TEXT_ID);
        this.url = pBundle.getString(EXTRA_URL_CONTENT);
        // getSerializable returns null for a missing key, and the cast is unchecked, so the stored
        // value must be a HashMap of strings.
        this.headers = (HashMap<String, String>) pBundle.getSerializable(EXTRA_HEADERS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rbt_main_web_view_fragment, null);

        processSavedInstance(savedInstanceState);

        this.pBar = v.findViewById(R.id.rbt_mainWebViewFragment_progressBar);
        this.errorStatusView = v.findViewById(R.id.rbt_mainWebViewFragment_errorMessage);

        tv1 = v.findViewById(R.id.rbt_mainWebViewFragment_tv1);

        // Stays visible until the callback hides it, either after a successful render or in
        // showError.
        pBar.setVisibility(View.VISIBLE);

        ServiceRequests.getHtmlContent(getContext(), url, headers, new HttpListener<String>() {
            @Override
            public boolean onSuccess(final HttpResponse pHttp, final String pHtml) {
                pBar.setVisibility(View.GONE);

                // Success needs both a body and HTTP 200; for example, a 204 or a 200 with a null
                // body goes to onGenericError and shows the error view.
                if (pHtml != null && pHttp.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    tv1.setText(Html.fromHtml(pHtml));
                } else
                    onGenericError(pHttp, pHtml);

                // Returns the same condition that chose rendering, so it is false whenever the
                // error view was shown.
                return pHtml != null && pHttp.getResponseCode() == HttpURLConnection.HTTP_OK;

            }

            @Override
            public void onGenericError(final HttpResponse pHttp, final String pStatus) {
                showError(pHttp.getResponseCode(), pHttp.isConnectToNetwork());
            }
        });

        mActivity.enableBackButton();
        mActivity.enableTitle();
        mActivity.setToolbarTitle(titleId);
        mActivity.lockDrawer();
        mActivity.hideLogo();
        mActivity.enableBackButton();
        mActivity.disableDrawerIndicator();
        mActivity.hideSearch();
        mActivity.lockBar();

        return v;
    }

    /**
     * Leaves only the error view visible by hiding both the progress bar and the text.
     */
    private void showError(int pResponseCode, final boolean pConnectToNetwork) {
        errorStatusView.setData(pResponseCode, -1, pConnectToNetwork, true);
        errorStatusView.setVisibility(View.VISIBLE);

        pBar.setVisibility(View.GONE);
        tv1.setVisibility(View.GONE);
    }
}
