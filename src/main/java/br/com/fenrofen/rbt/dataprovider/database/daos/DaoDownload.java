/*
 * Persists download records in their own table by flattening an RbtDownloadData into one row keyed
 * by tone id. The row holds the tone fields, the DownloadData file path and URL, the tone's detail
 * URL and the download state. Reading reverses this, rebuilding the tone, the DownloadData and a
 * FullTrackInfo for each row. The state is stored as the enum ordinal, so the order of the
 * DownloadState constants is part of the stored format.
 */
package br.com.fenrofen.rbt.dataprovider.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenrofen.rbt.dataprovider.model.FullTrackInfo;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.download.RbtDownloadData;

import com.fenrofen.lib.http.download.DownloadData;

import java.util.ArrayList;

public class DaoDownload extends BaseDao {
	
	public static final String TABLE_NAME = "download";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ARTIST_NAME = "artistName";
	public static final String COLUMN_PREVIEW_URL = "previewUrl";
	public static final String COLUMN_ALBUM_IMAGE_URL = "albumImageUrl";
	public static final String COLUMN_URL_DOWNLOAD = "urlDownload";
	public static final String COLUMN_FILE_PATH = "filePath";
	public static final String COLUMN_DOWNLOAD_DETAIL_URL = "detailUrl";
	public static final String COLUMN_DOWNLOAD_STATE = "downloadState";

	public DaoDownload() {
		// This array, not the CREATE statement, sets the indexes read in selectDownloads: 2 is
		// artistName, 5 is filePath and 6 is urlDownload.
		super(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_ARTIST_NAME, COLUMN_PREVIEW_URL, COLUMN_ALBUM_IMAGE_URL, COLUMN_FILE_PATH, COLUMN_URL_DOWNLOAD, COLUMN_DOWNLOAD_DETAIL_URL, COLUMN_DOWNLOAD_STATE});
	}

	@Override
	protected String getCreateSql() {
		// Column order here differs from the fields array, which has no effect because select
		// names each column explicitly.
		return "create table "+ TABLE_NAME +	"(" + 
						COLUMN_ID + " text primary key, " + 
						COLUMN_NAME + " text, " +
						COLUMN_PREVIEW_URL + " text, " +
						COLUMN_ARTIST_NAME + " text, " +
						COLUMN_ALBUM_IMAGE_URL + " text, " +
						COLUMN_URL_DOWNLOAD + " text, " +
						COLUMN_FILE_PATH + " text, " +
						COLUMN_DOWNLOAD_DETAIL_URL + " text, " +
						COLUMN_DOWNLOAD_STATE + " int )";
	}
	
	public void insertOrUpdate(SQLiteDatabase db, RbtDownloadData downloadData) {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_ID, downloadData.getTone().getId()); 
		values.put(COLUMN_NAME, downloadData.getTone().getName());
		values.put(COLUMN_PREVIEW_URL, downloadData.getTone().getPreviewUrl());
		values.put(COLUMN_ALBUM_IMAGE_URL, downloadData.getTone().getAlbumImageUrl());
		values.put(COLUMN_ARTIST_NAME, downloadData.getTone().getArtistName());
		values.put(COLUMN_FILE_PATH, downloadData.getDownloadData().getFilePath());
		values.put(COLUMN_URL_DOWNLOAD, downloadData.getDownloadData().getDownloadUrl());
		// The tone must carry a FullTrackInfo. A null one throws NullPointerException before
		// anything is written.
		values.put(COLUMN_DOWNLOAD_DETAIL_URL, downloadData.getTone().getFullTrackInfo().getToneDetailUrl());
		// The ordinal is stored, so for example COMPLETED is saved as 3.
		values.put(COLUMN_DOWNLOAD_STATE, downloadData.getDownloadState().ordinal());
		
		// Keying on tone id means each tone has at most one download row.
		super.insertOrUpdate(db, values, COLUMN_ID, downloadData.getTone().getId());
	}
	
	public void remove(SQLiteDatabase db, String id) {
		super.remove(db, COLUMN_ID, id);
	}
	
	public ArrayList<RbtDownloadData> selectDownloads(SQLiteDatabase db) {
		ArrayList<RbtDownloadData> downloadsList = new ArrayList<RbtDownloadData>();
		
		// A null column and value return every row, ordered by id as text, so "10" comes before
		// "9".
		Cursor cursor = super.select(db, null, null, COLUMN_ID);
		
		if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
			int cursorCount = cursor.getCount();
			
			for(int i=0; i<cursorCount; i++) {
				RbtDownloadData download = new RbtDownloadData();
				DownloadData downloadData = new DownloadData();
				Tone tone = new Tone();
				
				tone.setId(cursor.getString(0));
				tone.setName(cursor.getString(1));
				tone.setArtistName(cursor.getString(2));
				tone.setPreviewUrl(cursor.getString(3));
				
				tone.setAlbumImageUrl(cursor.getString(4));
				download.setTone(tone);
				
				// The download id is set from the tone id, the key the row was stored under.
				downloadData.setDownloadId(tone.getId());
				downloadData.setFilePath(cursor.getString(5));
				downloadData.setDownloadUrl(cursor.getString(6));
				
				String toneDetailUrl = cursor.getString(7);
				
				FullTrackInfo fullTrackInfo = new FullTrackInfo();
				// The tone download URL and the download URL share one stored column, so both are
				// set from it.
				fullTrackInfo.setToneDownloadUrl(downloadData.getDownloadUrl());
				fullTrackInfo.setToneDetailUrl(toneDetailUrl);
				tone.setFullTrackInfo(fullTrackInfo);
				
				download.setTone(tone);
				
				// Converts the stored ordinal back to a constant, so 3 gives COMPLETED. A value
				// outside 0 to 4 throws ArrayIndexOutOfBoundsException.
				download.setDownloadState(DownloadState.values()[cursor.getInt(8)]);
				download.setDownloadData(downloadData);
				
				downloadsList.add(download);
				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		return downloadsList;
	}
	
	/**
	 * Rows hold ordinals, so existing constants must keep their positions. New constants can only
	 * be added at the end without changing how stored rows read.
	 */
	public enum DownloadState { CANCELED, FAILED, DOWNLOADING, COMPLETED, ENQUEUED }

}
