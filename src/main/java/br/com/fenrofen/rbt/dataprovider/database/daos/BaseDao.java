/*
 * Forms the shared base for the table DAOs. Each subclass supplies its table name, the column list
 * that select returns in order, and its CREATE statement, and this class builds the SQL for
 * creating, querying, upserting and deleting rows. Callers pass in an open SQLiteDatabase and keep
 * ownership of it, while the helpers here open and close only their own cursors. Upserts are an
 * existence check followed by an update or an insert, so only a caller's transaction keeps the two
 * steps together.
 */
package br.com.fenrofen.rbt.dataprovider.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDao {
	
	/**
	 * The order of this array fixes the cursor indexes that subclasses read after select.
	 */
	protected String[] fields;
	protected String tableName;
	
	public BaseDao(String tabelName, String[] fields) {
		this.tableName = tabelName;
		this.fields = fields;
	}
	
	protected abstract String getCreateSql();

	public void create(SQLiteDatabase db) {
		db.execSQL(getCreateSql());
	}
	
	public void deleteTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE " + tableName);
	}
	
	/**
	 * Returns the first column of the first row as an int, or -1 when the query yields no rows.
	 */
	protected static int getId(SQLiteDatabase db, String sql) {
		int id = -1;
		
		Cursor cursor = db.rawQuery(sql, null);
		
		if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
			id = cursor.getInt(0);
		}
		
		cursor.close();
		
		return id;
	}
		
	protected static boolean exists(SQLiteDatabase db, String sql) {
		return exists(db, sql, null);
	}
	
	protected static boolean exists(SQLiteDatabase db, String sql, String[] selectionArgs) {
		return getCount(db, sql, selectionArgs) > 0;
	}
	
	protected static int getCount(SQLiteDatabase db, String sql) {
		return getCount(db, sql, null);
	}
	
	/**
	 * Counts rows by running the full query and reading the cursor size, so the SQL need not be a
	 * COUNT query. selectionArgs fill the ? placeholders in order.
	 */
	protected static int getCount(SQLiteDatabase db, String sql, String[] selectionArgs) {
		int count = 0;
		
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		
		count = cursor.getCount();
		
		cursor.close();
		
		return count;
	}
	
	/**
	 * Inserts only when no row already holds both values. values must itself contain the two
	 * columns, or later checks will not find the pair.
	 */
	public void insertRelationship(SQLiteDatabase db, ContentValues values, String columnOne, String columnTwo, String valueOne, String valueTwo) {
		String where = columnOne + " = ? AND " + columnTwo + " = ?";
		
		if (!exists(db, "SELECT "+ columnOne + " FROM " + tableName + " WHERE " + where, new String[] {String.valueOf(valueOne), String.valueOf(valueTwo)})) {
			db.insert(tableName, null, values);
		}
	}

	/**
	 * Updates every row whose column equals value, otherwise inserts. The tableName parameter
	 * shadows the field so that another table can be targeted. A null value becomes the text
	 * "null" through String.valueOf, so it matches only a stored "null" string.
	 */
	public void insertOrUpdate(SQLiteDatabase db, ContentValues values, String tableName, String column, String value) {
		String where = column + " = ?";
		String[] whereArgs = new String[] {String.valueOf(value)};
		
		if (exists(db, "SELECT "+ column + " FROM " + tableName + " WHERE " + where, whereArgs)) {
			db.update(tableName, values, where, whereArgs);
		} else {
			db.insert(tableName, null, values);
		}
	}
	
	public void insertOrUpdate(SQLiteDatabase db, ContentValues values, String column, String value) {
		insertOrUpdate(db, values, tableName, column, value);
	}

	/**
	 * Builds "SELECT f0,f1,... FROM table", adds "WHERE column=?" only when value is not null, and
	 * always orders ascending. For example, DaoCallerGroup with value "5" gives "SELECT id,name
	 * FROM callerGroup WHERE id=? ORDER BY name ASC". The caller must close the returned cursor.
	 */
	public Cursor select(SQLiteDatabase db, String column, String value, String orderByColumn) {
		String sql = "SELECT ";
		String[] selectionArgs = null;
		
		for (int i=0; i<fields.length; i++) {
			if (i == 0) {
				sql += fields[i];
			} else {
				sql += "," + fields[i];
			}
		}
		
		sql +=  " FROM " + tableName;
		
		if (value != null) {
			sql += " WHERE " + column + "=?";
			selectionArgs = new String[] {value};
		}
		
		sql += " ORDER BY " + orderByColumn + " ASC";
		
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Joins each column as "column=?" with AND and binds the values in the same order, so columns
	 * and values need equal lengths. An empty columns array leaves "WHERE" with no condition,
	 * which SQLite rejects.
	 */
	public void remove(SQLiteDatabase db, String[] columns, String[] values) {
		String where = "";
		Object[] whereArgs = new Object[columns.length];
		
		for (int i=0; i < columns.length; i++) {
			if (i != 0) {
				where += " AND ";
			}
			
			where += columns[i] + "=?";
			whereArgs[i] = String.valueOf(values[i]);
		}
		
		db.execSQL("DELETE FROM " + tableName + " WHERE " + where, whereArgs);
	}
	
	public void remove(SQLiteDatabase db, String column, String value) {
		remove(db, new String[] {column}, new String[] {value});
	}
	
	/**
	 * Deletes all rows but keeps the table and its schema.
	 */
	public void truncate(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + tableName);
	}

}
