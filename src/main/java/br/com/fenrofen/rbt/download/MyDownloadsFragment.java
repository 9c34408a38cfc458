/*
 * Lists the completed tone downloads in the shared tone list screen and keeps the list current
 * from download broadcasts. onCreateView sets up the main activity toolbar and drawer, loads every
 * stored download from DownloadDbController, keeps only those in COMPLETED state and hands their
 * tones to an EditableToneAdapter. It then registers a DownloadStatusReceiver whose callbacks all
 * route to updateOrAdd. That method refreshes a listed item by download id, or else looks the
 * download up in the database and appends its tone.
 */
package br.com.fenrofen.rbt.download;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.fenrofen.rbt.R;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.main.MainToneListFragment;
import br.com.fenrofen.rbt.tone.EditableToneAdapter;

import com.fenrofen.lib.http.download.DownloadData;
import com.fenrofen.lib.http.download.services.DownloadStatusReceiver;

import java.util.ArrayList;

/**
 * This fragment contains a downloads screen for the app. It contains a list of the downloaded tones, updated as downloads change state
 */

public class MyDownloadsFragment extends MainToneListFragment{

    private DownloadStatusReceiver downloadStatusReceiver;

    private EditableToneAdapter mAdapter;

    public MyDownloadsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater,container,savedInstanceState);
        //Configure main Activity
        getMainActivity().hideLogo();
        getMainActivity().enableTitle();
        getMainActivity().setToolbarTitle(R.string.rbt_screen_title_my_downloads);
        getMainActivity().unlockDrawer();
        getMainActivity().enableDrawerIndicator();

        getMainActivity().lockBar();
        getMainActivity().hideSearch();

        disableToneSelectionTogle();

        // A new adapter is built for each view, so the list is reloaded from the database whenever
        // the view is recreated.
        mAdapter = new EditableToneAdapter();
        setToneListListener(mAdapter);

        mAdapter.setShowDownloadOption(true);

        // Get all downloads
        ArrayList<RbtDownloadData> downloadList = DownloadDbController.getInstance(getContext()).selectDownloads();

        ArrayList<Tone> downloadedTones = new ArrayList<>();

        // Keep only completed downloads
        for(RbtDownloadData data: downloadList){
            // The state is read from the field directly, which works because RbtDownloadData is in
            // this package.
            if(data.downloadState.equals(DaoDownload.DownloadState.COMPLETED)) {
                downloadedTones.add(data.getTone());
            }
        }

        mAdapter.setTones(downloadedTones);

        setContentSuccess(mAdapter, 200, true);
        disableRefresh();

        //Create download listener
        createReceiver();

        return v;
    }

    private void updateOrAdd(DownloadData downloadData) {
        // Update item already in list

        if(!mAdapter.updateItem(downloadData.getDownloadId())){
            // Add item to list
            RbtDownloadData rbtDonwload = DownloadDbController.getInstance(getContext()).findDownload(downloadData.getDownloadId());
            // updateItem returns false when no listed item has this download id, and the tone is
            // then appended. Every event type reaches here, so a started or failed download is
            // added too, even though the initial load kept only completed ones.
            mAdapter.addItem(rbtDonwload.getTone());
            // Content is set again after the add so the list shows the new item.
            setContentSuccess(mAdapter, 200, true);
        }
    }


    /**
     * The receiver is registered with the fragment's context for each view and unregistered in
     * onDestroyView, so a view recreated from the back stack has one receiver.
     */
    public void createReceiver() {

        // All five callbacks do the same thing: the event only triggers a refresh or an insert of
        // that download's tone, and the codes passed in are not used.
        downloadStatusReceiver = new DownloadStatusReceiver() {
            @Override
            public void onDownloadCompleted(DownloadData downloadData, int statusCode) {
                updateOrAdd(downloadData);
            }

            @Override
            public void onDownloadCanceled(DownloadData downloadData, int reasonCode, int subReasonCode) {
                updateOrAdd(downloadData);
            }

            @Override
            public void onDownloadStarted(DownloadData downloadData, int reasonCode) {
                updateOrAdd(downloadData);
            }

            @Override
            public void onDownloadFailed(DownloadData downloadData, int errorCode, int statusCode ) {
                updateOrAdd(downloadData);
            }

            @Override
            public void onDownloadProgress(DownloadData downloadData, int downloadProgress, int statusCode) {
                updateOrAdd(downloadData);
            }
        };
        downloadStatusReceiver.register(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in createReceiver, which runs once for each onCreateView.
        downloadStatusReceiver.unregister(getContext());
    }
}
