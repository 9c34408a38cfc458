/*
 * Shows the logged-in user's callers as a list inside the account screen's second tab. A plain
 * load takes the callers from the data provider and passes them through CallerLoader. It then
 * builds a new BaseCallerAdapter from what the loader's callback returns and hands it to the base
 * list. A refresh instead asks UserController to update the user parameters and, on success or
 * failure, shows whichever adapter the last plain load left in mAdapter. When no user is logged
 * in, doRequest does nothing.
 */
package br.com.fenrofen.rbt.main.myaccount;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.analytics.RbtAnalytics;
import br.com.fenrofen.rbt.caller.BaseCallerAdapter;
import br.com.fenrofen.rbt.caller.CallerLoader;
import br.com.fenrofen.rbt.dataprovider.DataProvider;
import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.main.MainActivity;
import br.com.fenrofen.rbt.main.MainActivityFragmentInterface;
import br.com.fenrofen.rbt.register.controllers.UserController;
import br.com.fenrofen.rbt.register.models.UserDataResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;
import com.fenrofen.lib.ui.list.GenericListFragment;
import com.fenrofen.lib.ui.utils.Util;

import java.util.ArrayList;

public class MyAccountCallerFragment extends GenericListFragment implements MainActivityFragmentInterface {
    private ArrayList<Caller> callers;
    private BaseCallerAdapter mAdapter;

    /**
     * The empty message and image are set in the constructor so they are in place before the base
     * list can show an empty result.
     */
    public MyAccountCallerFragment() {
        super();

        setEmptyMessageResource(R.string.status_list_my_account_empty_list_mesg);
        setEmptyMessageImageResource(R.drawable.status_list_empty_list);
    }

    @Override
    protected void doRequest(final boolean refresh) {
        // Both branches require a login; a refresh only re-syncs user data and does not rebuild
        // the adapter.
        if (refresh && UserController.getInstance().isLoggedIn()) {
            UserController.getInstance().doParamsUpdate(getContext(), new HttpListener<UserDataResponse>() {
                @Override
                public boolean onSuccess(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                    setContentSuccess(mAdapter, 200, true);
                    return true;
                }

                @Override
                public void onGenericError(HttpResponse httpResponse, UserDataResponse userDataResponse) {
                    // On failure the user gets a toast, but the list is still shown with the
                    // existing adapter, the same as on success.
                    Util.showToastOnUIThread(getContext(), R.string.rbt_toast_user_info_update_error);
                    setContentSuccess(mAdapter, 200, true);
                }
            });
        } else if (UserController.getInstance().isLoggedIn()) {
            callers = DataProvider.getInstance().getCallers();

            CallerLoader.readContactsAndOverWriteWithSelection(getContext(), callers, new CallerLoader.ReadContactsListener() {
                @Override
                public void onFinish(ArrayList<Caller> callers) {
                    // The adapter wraps the list the loader hands back, which shadows the callers
                    // field read from the data provider.
                    mAdapter = new BaseCallerAdapter(callers);
                    setContentSuccess(mAdapter, 200, true);
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Records a screen view each time this tab becomes the visible page in the pager.
            RbtAnalytics.sendScreen(getActivity(), RbtAnalytics.PagesNames.HOME_MY_CONTACTS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setDoRequestOnResume(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
