/*
 * Stores caller groups and keeps their member callers in step. Saving a group upserts each of its
 * callers first, loading a group attaches its callers, and removing a group deletes its callers
 * before the group row. Membership lives only in the caller table, through callerGroupId.
 */
package br.com.fenrofen.rbt.dataprovider.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenrofen.rbt.dataprovider.model.Caller;
import br.com.fenrofen.rbt.dataprovider.model.CallerGroup;

import java.util.ArrayList;

public class DaoCallerGroup extends BaseDao {
	
	public static final String TABLE_NAME = "callerGroup";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";

	public DaoCallerGroup() {
		super(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_NAME});
	}

	@Override
	protected String getCreateSql() {
		return "create table "+ TABLE_NAME +	"(" + 
						COLUMN_ID + " text primary key, " + 
						COLUMN_NAME + " text)";
	}

	public void insertOrUpdate(SQLiteDatabase db, CallerGroup callerGroup) {
		ArrayList<Caller> callers = callerGroup.getCallers();
		
		// A null list skips member writes. Callers already stored for the group, or left out of a
		// non-null list, remain in the table.
		if (callers != null) {
			DaoCaller daoCaller = new DaoCaller();
			for (Caller caller : callers) {
				daoCaller.insertOrUpdate(db, caller);
			}
		}
		
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_ID, callerGroup.getId());
		values.put(COLUMN_NAME, callerGroup.getName());
		
		super.insertOrUpdate(db, values, COLUMN_ID, callerGroup.getId());
	}
	
	public CallerGroup selectCallerGroup(SQLiteDatabase db, String callerGroupId) {
		CallerGroup callerGroup = null;
		
		// Since id is the primary key, at most one row comes back, and only the first is read.
		Cursor cursor = super.select(db, COLUMN_ID, callerGroupId, COLUMN_NAME);
		
		if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
			callerGroup = new CallerGroup();
			
			callerGroup.setId(cursor.getString(0));
			callerGroup.setName(cursor.getString(1));
			
			cursor.moveToNext();
		}
		
		cursor.close();
		
		if (callerGroup != null) {
			// Callers are loaded with a second query after the group cursor is closed.
			callerGroup.setCallers(new DaoCaller().selectCallersFromGroup(db, callerGroup.getId()));
		}
		
		return callerGroup;
	}

	public void removeCallerGroup(SQLiteDatabase db, String callerGroupId) {
		// Callers are removed first so that none is left pointing at a deleted group id.
		new DaoCaller().removeCallersFromCallerGroup(db, callerGroupId);
		remove(db, COLUMN_ID, callerGroupId);
	}

}
