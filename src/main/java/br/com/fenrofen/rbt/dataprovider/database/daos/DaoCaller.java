/*
 * Maps Caller objects to the caller table, keyed by msisdn, with each caller pointing at a caller
 * group by id. Writes go through the base upsert on msisdn. Reads use the base select ordered by
 * name and rebuild Callers from cursor indexes fixed by the constructor's fields array.
 */
package br.com.fenrofen.rbt.dataprovider.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenrofen.rbt.dataprovider.model.Caller;

import java.util.ArrayList;

public class DaoCaller extends BaseDao {
	
	public static final String TABLE_NAME = "caller";
	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MSISDN = "msisdn";
	public static final String COLUMN_CALLER_GROUP_ID = "callerGroupId";

	public DaoCaller() {
		// This order sets the cursor indexes: 0 is msisdn, 1 is name and 2 is callerGroupId.
		super(TABLE_NAME, new String[] {COLUMN_MSISDN, COLUMN_NAME, COLUMN_CALLER_GROUP_ID});
	}

	@Override
	protected String getCreateSql() {
		// SQLite enforces this foreign key only when foreign-key support is switched on for the
		// connection.
		return "create table "+ TABLE_NAME +	"(" + 
						COLUMN_MSISDN + " text primary key, " + 
						COLUMN_NAME + " text," +
						COLUMN_CALLER_GROUP_ID + " text, " +
						"FOREIGN KEY("+COLUMN_CALLER_GROUP_ID+") REFERENCES callerGroup(id))";
	}

	public void insertOrUpdate(SQLiteDatabase db, Caller caller) {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_NAME, caller.getName());
		values.put(COLUMN_MSISDN, caller.getMsisdn());
		values.put(COLUMN_CALLER_GROUP_ID, caller.getCallerGroupId());
		
		// Saving the same msisdn twice keeps one row holding the latest name and group.
		super.insertOrUpdate(db, values, COLUMN_MSISDN, caller.getMsisdn());
	}

	public ArrayList<Caller> selectCallersFromGroup(SQLiteDatabase db, String callerGroupId) {
		return selectCallers(db, COLUMN_CALLER_GROUP_ID, callerGroupId);
	}
	
	/**
	 * Returns the first match or null. msisdn is the primary key, so at most one row can match.
	 */
	public Caller selectCaller(SQLiteDatabase db, String msisdn){
		ArrayList<Caller> list = selectCallers(db, COLUMN_MSISDN, msisdn);
		if(list!=null&&list.size()!=0){
			return list.get(0);
		}
		return null;
	}

	public void remove(SQLiteDatabase db, String msisdn) {
		remove(db, COLUMN_MSISDN, msisdn);
	}

	public void removeCallersFromCallerGroup(SQLiteDatabase db, String callerGroupId) {
		remove(db, COLUMN_CALLER_GROUP_ID, callerGroupId);
	}

	/**
	 * Runs the full select only to read its row count.
	 */
	public boolean hasCaller(SQLiteDatabase db, String msisdn) {
		boolean hasCaller = false;
		
		Cursor cursor = super.select(db, COLUMN_MSISDN, msisdn, COLUMN_MSISDN);
		
		hasCaller = cursor.getCount() > 0;
		
		cursor.close();
		
		return hasCaller;
	}
	
	/**
	 * A null value selects every caller, because the base select then leaves out the WHERE clause.
	 * The result is an empty list, never null, when nothing matches.
	 */
	public ArrayList<Caller> selectCallers(SQLiteDatabase db, String column, String value) {
		ArrayList<Caller> callers = new ArrayList<Caller>();
		
		Cursor cursor = super.select(db, column, value, COLUMN_NAME);
		
		if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
			int cursorCount = cursor.getCount();
			
			// Iterates over the count read up front, advancing the cursor after each row.
			for(int i=0; i<cursorCount; i++) {
				Caller caller = new Caller();
				
				caller.setMsisdn(cursor.getString(0));
				caller.setName(cursor.getString(1));
				caller.setCallerGroupId(cursor.getString(2));
				
				callers.add(caller);
				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		return callers;
	}

}
