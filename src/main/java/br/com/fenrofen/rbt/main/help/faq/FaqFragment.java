/*
 * Screen that lists FAQ entries on top of the shared list fragment base. onCreateView turns off
 * refresh and sets the host activity's toolbar, drawer, logo and search for a child screen.
 * doRequest fetches the FAQ through ServiceRequests, then passes a new FaqAdapter to
 * setContentSuccess or reports the status through setError.
 */
package br.com.fenrofen.rbt.main.help.faq;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.main.MainBaseListFragment;
import br.com.fenrofen.rbt.register.controllers.HelpFaqResponse;
import br.com.fenrofen.rbt.requests.ServiceRequests;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;

public class FaqFragment extends MainBaseListFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        disableRefresh();
        mActivity.enableTitle();
        mActivity.setToolbarTitle(R.string.rbt_help_faq_fragment_title);
        mActivity.lockDrawer();
        mActivity.hideLogo();
        mActivity.enableBackButton();
        mActivity.disableDrawerIndicator();
        mActivity.hideSearch();
        mActivity.lockBar();
        return view;
    }

    @Override
    protected void doRequest(boolean refresh) {
        // The refresh flag is not read, so every call issues the same request.
        ServiceRequests.getFaq(getContext(), new HttpListener<HelpFaqResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, HelpFaqResponse response) {
                // Both 200 and 204 count as success, and a null body passes a null adapter. Any
                // other code goes through onGenericError and returns false.
                if (httpResponse.getResponseCode() == 200 || httpResponse.getResponseCode() == 204) {
                    if (response != null) {
                        FaqAdapter adapter = new FaqAdapter(response.getQuestions());
                        return setContentSuccess(adapter, httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                    } else {
                        return setContentSuccess(null, httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
                    }
                } else {
                    onGenericError(httpResponse, response);
                    return false;
                }
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, HelpFaqResponse response) {
                // Only the status code and connectivity flag are forwarded, and the body is
                // ignored.
                setError(httpResponse.getResponseCode(), httpResponse.isConnectToNetwork());
            }
        });
    }
}
