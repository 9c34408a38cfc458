/*
 * Abstract fragment that hosts a StatusListView and drives it through the subclass's doRequest.
 * onCreateView inflates the root, routes swipe refresh to doRequest(true), applies any stored
 * empty-state resources and starts the first request unless that is deferred to onResume.
 * Subclasses report outcomes through setContentSuccess or setError. Methods that use
 * statusListView directly need onCreateView to have run first.
 */
package com.fenrofen.lib.ui.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrofen.lib.ui.BaseFragment;
import com.fenrofen.libdownload.R;

public abstract class GenericListFragment extends BaseFragment {

    protected StatusListView statusListView;
    /**
     * A value of -1 means not set. The setters below store the value and forward it only if the
     * list already exists, and onCreateView forwards the empty resources later.
     */
    protected int emptyMsgResId = -1;
    protected int emptyImageResId = -1;
    protected int footerResId = -1;
    protected boolean doRequestOnResume = false;

    protected void setEmptyMessageImageResource(int emptyImageResId) {
        this.emptyImageResId = emptyImageResId;
        if (statusListView != null) {
            statusListView.setEmptyMsgImageResId(emptyImageResId);
        }
    }

    protected void setEmptyMessageResource(int emptyMsgResId) {
        this.emptyMsgResId = emptyMsgResId;
        if (statusListView != null) {
            statusListView.setEmptyMsgResId(emptyMsgResId);
        }
    }

    protected void setFooterResource(int footerResId) {
        this.footerResId = footerResId;
        if (statusListView != null) {
            statusListView.setFooter(footerResId);
        }
    }

    public void notifyDataSetChanged() {
        statusListView.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With doRequestOnResume true, the request runs on every resume, and onCreateView skips
        // its own first request so the first showing doesn't load twice.
        if (doRequestOnResume) {
            doRequest(false);
        }
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState, boolean mustPerformRequest) {
        View root = inflateRoot(inflater);
        statusListView = root.findViewById(R.id.genericListFragment_list);
        statusListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doRequest(true);
            }
        });
        // Saved state is handled before the -1 checks, so empty-state resources set while
        // restoring still reach the list.
        processSavedInstance(savedInstanceState);
        if (emptyImageResId != -1) {
            statusListView.setEmptyMsgImageResId(emptyImageResId);
        }
        if (emptyMsgResId != -1) {
            statusListView.setEmptyMsgResId(emptyMsgResId);
        }
        // Example: with mustPerformRequest true and doRequestOnResume false, the request fires
        // here; with doRequestOnResume true, it waits for onResume.
        if (mustPerformRequest && !doRequestOnResume) {
            doRequest(false);
        }
        return root;
    }

    public RecyclerView.Adapter getAdapter() {
        return statusListView.getAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, true);
    }

    protected abstract void doRequest(boolean isRefreshing);

    protected View inflateRoot(LayoutInflater inflater) {
        // The root is inflated without a parent, and the fragment framework attaches the returned
        // view.
        return inflater.inflate(R.layout.generic_list_fragment, null);
    }

    public void disableRefresh(){
        statusListView.disableRefresh();
    }

    /**
     * Returns whatever StatusListView.onRequestSuccess returns; with the shown code, that is
     * always true.
     */
    protected boolean setContentSuccess(int status, boolean hasNetwork) {
        return statusListView.onRequestSuccess(status, hasNetwork);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        statusListView.setAdapter(adapter);
    }

    protected boolean setContentSuccess(RecyclerView.Adapter adapter, int status, boolean hasNetwork) {
        // The adapter is set first so onRequestSuccess checks this adapter's item count; if it is
        // empty, it is swapped straight out for the empty-state row.
        statusListView.setAdapter(adapter);
        return statusListView.onRequestSuccess(status, hasNetwork);
    }

    protected void setError(int status, boolean hasNetwork) {
        statusListView.onError(status, hasNetwork);
    }

    public void setDoRequestOnResume(boolean doRequestOnResume) {
        this.doRequestOnResume = doRequestOnResume;
    }
}
