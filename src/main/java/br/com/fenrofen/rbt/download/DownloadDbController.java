/*
 * Keeps a process-wide cache of download records, loaded once from RbtDB, and applies each insert,
 * update and removal to both the list and the database. The first getInstance call fixes the
 * Context and loads the list; later calls ignore their argument. Lookups scan the list and match
 * on downloadId.
 */
package br.com.fenrofen.rbt.download;

import android.content.Context;

import br.com.fenrofen.rbt.dataprovider.database.RbtDB;

import java.util.ArrayList;

public class DownloadDbController {
    /**
     * Context from the first getInstance call. Each write builds a fresh RbtDB from it.
     */
    private Context context;
    private static DownloadDbController instance;
    private ArrayList<RbtDownloadData> rbtDownloadsData;

    public static DownloadDbController getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDbController(context);
        }
        return instance;
    }

    private DownloadDbController(Context context) {
        this.context = context;
        RbtDB rbtDB = new RbtDB(context);
        this.rbtDownloadsData = rbtDB.selectDownloads();
    }

    /**
     * Returns the cached list itself, so callers see later inserts and removals.
     */
    public ArrayList<RbtDownloadData> selectDownloads() {
        return rbtDownloadsData;
    }

    /**
     * Removes only the first entry with a matching id, and only from memory.
     */
    private void removeDownload(String downloadId) {
        for (int i = 0; i < rbtDownloadsData.size(); i++) {
            if (rbtDownloadsData.get(i).getDownloadId().compareTo(downloadId) == 0) {
                rbtDownloadsData.remove(i);
                return;
            }
        }
    }

    public RbtDownloadData findDownload(String downloadId) {
        for (int i = 0; i < rbtDownloadsData.size(); i++) {
            if (rbtDownloadsData.get(i).getDownloadId().compareTo(downloadId) == 0) {
                return rbtDownloadsData.get(i);
            }
        }
        return null;
    }

    public void removeDownload(RbtDownloadData downloadData) {
        removeDownload(downloadData.getDownloadId());
        new RbtDB(context).removeDownload(downloadData);
    }

    public void insertOrUpdateDownload(RbtDownloadData data) {
        RbtDownloadData download = findDownload(data.getDownloadId());
        if (download == null) {
            rbtDownloadsData.add(data);
        } else {
            // An existing entry is updated in place through clone, so references already handed
            // out see the change. The database write happens in both cases.
            download.clone(data);
        }
        new RbtDB(context).insertOrUpdateDownload(data);
    }
}
