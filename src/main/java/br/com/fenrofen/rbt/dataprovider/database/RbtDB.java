/*
 * Gives the rest of the app one entry point for tone storage. Each public method opens the
 * database from the shared helper, hands the work to one or more DAOs, and closes the connection
 * before returning. Several writes run inside a transaction that is marked successful only if no
 * SQLException was raised. Such exceptions are printed and not rethrown. Reads return fully built
 * lists, and downloads are re-sorted in memory by numeric tone id.
 */
package br.com.fenrofen.rbt.dataprovider.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.fenrofen.rbt.dataprovider.database.daos.DaoCaller;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoCallerGroup;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoTone;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoToneBox;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoToneBoxTone;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;
import br.com.fenrofen.rbt.download.RbtDownloadData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RbtDB {

	/**
	 * getWritableDatabase on this helper runs onCreate or onUpgrade the first time the file is
	 * opened, so every method below may trigger schema creation.
	 */
	private SQLiteOpenHelper dbHelper;

	public RbtDB(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}
	
	public ArrayList<ToneBox> selectToneBoxes() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ArrayList<ToneBox> toneBoxes = new DaoToneBox().selectToneBoxes(db);
		
		db.close();
		
		return toneBoxes;
	}

	public void truncate() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The link table is cleared before the tone and tone box tables. The download table is not
		// cleared here.
		new DaoToneBoxTone().truncate(db);
		new DaoTone().truncate(db);
		new DaoCallerGroup().truncate(db);
		new DaoCaller().truncate(db);
		new DaoToneBox().truncate(db);
		
		db.close();
	}

	public void removeTone(Tone tone) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			new DaoTone().remove(db, tone.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	public void removeToneFromToneBox(Tone tone, ToneBox toneBox) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			DaoToneBoxTone daoToneBoxTone = new DaoToneBoxTone();
			
			daoToneBoxTone.removeToneBoxTone(db, tone.getId(), toneBox.getId());
			
			// After the link is deleted, the tone row goes too if hasTone reports no remaining
			// link for it. A box that hasToneBox reports as empty is deleted together with the
			// caller named by its callerId.
			if (!daoToneBoxTone.hasTone(db, tone)) {
				new DaoTone().remove(db, tone.getId());
			}
			
			if (!daoToneBoxTone.hasToneBox(db, toneBox)) {
				new DaoToneBox().remove(db, toneBox.getId());
				new DaoCaller().remove(db, toneBox.getCallerId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * No transaction wraps the loop, so an exception ends it early while boxes already removed
	 * stay removed.
	 */
	public void removeToneBoxes(ArrayList<ToneBox> toneBoxes) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			for (ToneBox toneBox : toneBoxes) {
				new DaoToneBox().removeToneBox(db, toneBox);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	public void insertToneIntoToneBox(String toneBoxId, Tone tone) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			// The tone and its link are written together. endTransaction in finally rolls both
			// back whenever setTransactionSuccessful was not reached, including on exceptions
			// other than SQLException.
			db.beginTransaction();
			
			new DaoTone().insertOrUpdate(db, tone);
			new DaoToneBoxTone().insertOrUpdate(db, toneBoxId, tone.getId());
			
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public void insertToneBox(ToneBox toneBox) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			db.beginTransaction();
			new DaoToneBox().insertOrUpdate(db, toneBox);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public ArrayList<RbtDownloadData> selectDownloads() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		ArrayList<RbtDownloadData> downloads = new DaoDownload().selectDownloads(db);
		
		db.close();
		
		// The sort runs on the in-memory list, after the connection is closed. Ids are parsed as
		// integers, so "10" sorts after "9", unlike the text order the DAO returns. An id that is
		// not a decimal integer throws NumberFormatException here.
		Collections.sort(downloads, new Comparator<RbtDownloadData>() {
			@Override
			public int compare(RbtDownloadData downloadData1, RbtDownloadData downloadData2) {
				return (Integer.valueOf(downloadData1.getTone().getId()).compareTo(Integer.valueOf(downloadData2.getTone().getId())));
			}
		});
		
		return downloads;
	}

	public void removeDownload(RbtDownloadData download) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			db.beginTransaction();
			// Download rows are keyed by the tone id, so this deletes the single record for that
			// tone.
			new DaoDownload().remove(db, download.getTone().getId());
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public void insertOrUpdateDownload(RbtDownloadData downloadData) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			db.beginTransaction();
			// An existing record for the same tone id is updated in place rather than duplicated.
			new DaoDownload().insertOrUpdate(db, downloadData);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

}
