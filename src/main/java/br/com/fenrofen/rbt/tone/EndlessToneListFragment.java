/*
 * Extends the tone list screen with paged loading: results arrive through setContentSuccess, which
 * builds the endless adapter on the first page and appends or replaces data on later ones. While
 * the fragment is resumed, it listens for local broadcasts that toggle selection mode on a
 * SelectableToneAdapter. A scroll listener closes an open row menu once that row leaves the
 * screen.
 */
package br.com.fenrofen.rbt.tone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

import com.fenrofen.lib.ui.list.EndlessListAdapter;

import java.util.ArrayList;

public class EndlessToneListFragment extends ToneListFragment {

    protected EndlessToneAdapter mAdapter;
    /**
     * Passed to appendAll with every page of results.
     */
    protected int DEFAULT_LIST_SIZE = 30;
    private EndlessListAdapter.EndlessListAdapterListener endlessListAdapterListener;

    /**
     * Must be set before the first successful page, because it is handed to the adapter only when
     * the adapter is created.
     */
    public void setEndlessListAdapterListener(EndlessListAdapter.EndlessListAdapterListener endlessListener) {
        this.endlessListAdapterListener = endlessListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        statusListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Close the opened item menu once it scrolls out of view
                if (mAdapter != null && !statusListView.isItemVisible(mAdapter.getCurrentItemPosition())) {
                    // Closed without animation since the row is no longer on screen.
                    mAdapter.closeCurrent(false);
                }
            }
        });

        return v;
    }

    protected boolean setContentSuccess(ArrayList<Tone> listAppend, int status, boolean cancelRequest, boolean clearList, boolean animate) {
        // Only status 200 or 204 with a non-null list counts as success; any other status, or a
        // null list, shows the error and returns false.
        if ((status == 200 || status == 204) && listAppend != null) {

            if (mAdapter != null) {

                // A non-animated load resets the list, leaves selection mode if it is on, and
                // reattaches the adapter before the new data is appended below.
                if (!animate) {
                    mAdapter.clearTones();
                    if (mAdapter.getAdapter() instanceof SelectableToneAdapter) {
                        if (((SelectableToneAdapter) mAdapter.getAdapter()).getMode() == SelectableToneAdapter.ListingMode.SELECT_MODE)
                            togleSelectionMode();
                    }
                    setAdapter(mAdapter);
                }

                // Replacing the list returns here, skipping the append below so the page is not
                // added twice.
                if (clearList) {
                    mAdapter.clearTones();
                    mAdapter.setData(listAppend);
                    mAdapter.notifyDataSetChanged();

                    setAdapter(mAdapter);
                    return super.setContentSuccess(status, cancelRequest);
                }

            } else {
                // First page: the selectable adapter is wrapped and registered as the tone-list
                // listener before any data is appended.
                SelectableToneAdapter adapter = new SelectableToneAdapter(getContext());
                mAdapter = new EndlessToneAdapter();
                mAdapter.setAdapter(adapter);

                setToneListListener(mAdapter);

                mAdapter.setEndlessListAdapterListener(endlessListAdapterListener);
                setAdapter(mAdapter);
            }

            mAdapter.appendAll(listAppend, DEFAULT_LIST_SIZE);

        } else {
            setError(status, cancelRequest);
            return false;
        }

        return super.setContentSuccess(status, cancelRequest);
    }

    private void registerSelectionReceiver() {
        selectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either action toggles the mode rather than setting it, so enter and exit
                // broadcasts are expected to alternate.
                if (intent.getAction().equals(ToneListFragment.LOCAL_BROADCAST_ENTER_SELECTION_MODE) ||
                        intent.getAction().equals(ToneListFragment.LOCAL_BROADCAST_EXIT_SELECTION_MODE)){
                    if (mAdapter != null && mAdapter.getAdapter() instanceof SelectableToneAdapter) {
                        ((SelectableToneAdapter) mAdapter.getAdapter()).selectionModeTogle();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ToneListFragment.LOCAL_BROADCAST_ENTER_SELECTION_MODE);
        intentFilter.addAction(ToneListFragment.LOCAL_BROADCAST_EXIT_SELECTION_MODE);

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(selectionReceiver, intentFilter);
    }

    private void unregisterSelectionReceiver(){
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(selectionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so the receiver exists only while the
        // fragment is in the foreground and each registration is paired with one removal.
        registerSelectionReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSelectionReceiver();
    }

    private BroadcastReceiver selectionReceiver;
}
