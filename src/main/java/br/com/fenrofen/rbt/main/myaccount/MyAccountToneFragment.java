/*
 * Lists the logged-in user's tones in the account screen's first tab, using one
 * EditableToneAdapter that is created on the first plain load and reused afterwards. Each load
 * first runs the base tone list's doRequest. It then either shows the cached adapter or, on
 * refresh, updates the user parameters through UserController and reloads the adapter's tones from
 * the data provider. Removing a tone also reloads the whole list rather than deleting one row. A
 * scroll listener closes the adapter's open item once it leaves the screen.
 */
package br.com.fenrofen.rbt.main.myaccount;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.main.MainToneListFragment;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.UserDataResponse;
import br.com.fenrofen.rbt.tone.EditableToneAdapter;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.utils.Util;

public class MyAccountToneFragment extends MainToneListFragment {

    private EditableToneAdapter mAdapter;

    public MyAccountToneFragment() {
        super();

        setEmptyMessageResource(R.string.status_list_my_account_empty_list_mesg);
        setEmptyMessageImageResource(R.drawable.status_list_empty_list);
    }

    @Override
    protected void doRequest(final boolean refresh) {

        // The base request runs first on every call, whether or not a user is logged in.
        super.doRequest(refresh);

        if (refresh && UserController.getInstance().isLoggedIn()) {
            UserController.getInstance().doParamsUpdate(getContext(), new HttpListener<UserDataResponse>() {
                @Override
                public boolean onSuccess(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                    // Reloads tones into the existing adapter, then shows it in place of the empty
                    // message. This assumes an earlier non-refresh load created mAdapter.
                    resetData();
                    setContentSuccess(mAdapter, 200, true);
                    return true;
                }

                @Override
                public void onGenericError(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                // Here the list is shown before its tones are reloaded, the reverse of the order
                // on the success path.
                Util.showToastOnUIThread(getContext(), R.string.rbt_toast_user_info_update_error);
                setContentSuccess(mAdapter, 200, true);
                resetData();
                }
            });
        } else if (UserController.getInstance().isLoggedIn()) {

            // The null check means the adapter, its tones and the tone listener are set up only
            // once per fragment instance.
            if (mAdapter == null) {
                mAdapter = new EditableToneAdapter();
                mAdapter.setTones(DataProvider.getInstance().getTones());
                setToneListListener(mAdapter);
            }

            setContentSuccess(mAdapter, 200, true);
        }

    }

    private void resetData() {
        mAdapter.setTones(DataProvider.getInstance().getTones());
        // The fragment-level notify follows setTones so the list redraws with the reloaded data.
        notifyDataSetChanged();
    }

    @Override
    protected void removeItem(Tone tone) {
        // The tone argument is ignored; the data provider's current list replaces the adapter's
        // contents.
        resetData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isAdded guards getActivity, since the pager can set this hint before the fragment is
        // attached.
        if (isAdded() && isVisibleToUser) {
            RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.HOME_MY_TONES);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Called once the base view exists, turning off the tone selection toggle for this
        // editable list.
        disableToneSelectionTogle();

        // closes the open item once it scrolls out of view
        statusListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!statusListView.isItemVisible(mAdapter.getCurrentItemPosition())) {
                    mAdapter.closeCurrent(false);
                }
            }
        });

        return view;
    }
}
