/*
 * Opens the app's SQLite database through Android's SQLiteOpenHelper and builds its schema by
 * asking each DAO to run its own CREATE statement. A fresh install creates six tables in one pass.
 * Moving to version 2 creates only the download table.
 */
package br.com.fenrofen.rbt.dataprovider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.fenrofen.rbt.dataprovider.database.daos.DaoCaller;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoCallerGroup;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoDownload;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoTone;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoToneBox;
import br.com.fenrofen.rbt.dataprovider.database.daos.DaoToneBoxTone;

public class MySQLiteHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "rbt.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * file is opened.
	 */
	private static final int DATABASE_VERSION = 2;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		new DaoTone().create(db);
		new DaoToneBox().create(db);
		new DaoToneBoxTone().create(db);
		// The callerGroup table is created before caller, whose foreign key names it.
		new DaoCallerGroup().create(db);
		new DaoCaller().create(db);
		new DaoDownload().create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The check is on the target version, not oldVersion, so any upgrade that ends at version
		// 2 creates the download table, and a higher target skips this branch.
		if (newVersion == 2) {
			new DaoDownload().create(db);
		}
	}

}
