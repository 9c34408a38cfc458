/*
 * Stores tone metadata in the tone table keyed by id. An upsert overwrites an existing tone's
 * fields, and a reader returns every tone sorted by name. Removal deletes only the tone row by id,
 * and link and download rows are not touched here.
 */
package br.com.fenrofen.rbt.dataprovider.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenrofen.rbt.dataprovider.model.Tone;

import java.util.ArrayList;

public class DaoTone extends BaseDao {
	
	public static final String TABLE_NAME = "tone";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ARTIST_NAME = "artistName";
	public static final String COLUMN_PREVIEW_URL = "previewUrl";
	public static final String COLUMN_ALBUM_IMAGE_URL = "albumImageUrl";

	public DaoTone() {
		// This order sets the select indexes: 0 is id, 1 name, 2 previewUrl, 3 albumImageUrl and 4
		// artistName.
		super(TABLE_NAME, new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_PREVIEW_URL, COLUMN_ALBUM_IMAGE_URL, COLUMN_ARTIST_NAME});
	}

	@Override
	protected String getCreateSql() {
		return "create table "+ TABLE_NAME +	"(" + 
						COLUMN_ID + " text primary key, " + 
						COLUMN_NAME + " text, " +
						COLUMN_PREVIEW_URL + " text, " +
						COLUMN_ARTIST_NAME + " text, " +
						COLUMN_ALBUM_IMAGE_URL + " text)";
	}

	public void insertOrUpdate(SQLiteDatabase db, Tone tone) {
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_ID, tone.getId());
		values.put(COLUMN_NAME, tone.getName());
		values.put(COLUMN_PREVIEW_URL, tone.getPreviewUrl());
		values.put(COLUMN_ALBUM_IMAGE_URL, tone.getAlbumImageUrl());
		values.put(COLUMN_ARTIST_NAME, tone.getArtistName());
		
		// An existing id is updated in place, so re-adding a tone refreshes its metadata without
		// creating a second row.
		super.insertOrUpdate(db, values, COLUMN_ID, tone.getId());
	}

	public void remove(SQLiteDatabase db, String toneId) {
		super.remove(db, COLUMN_ID, toneId);
	}
	
	public ArrayList<Tone> selectTones(SQLiteDatabase db) {
		ArrayList<Tone> toneList = new ArrayList<Tone>();
		
		// A null column and value select every tone, ordered by name ascending.
		Cursor cursor = super.select(db, null, null, COLUMN_NAME);
		
		if (cursor.moveToFirst() && (cursor.getCount() > 0)) {
			int cursorCount = cursor.getCount();
			
			for(int i=0; i<cursorCount; i++) {
				Tone tone = new Tone();
				
				tone.setId(cursor.getString(0));
				tone.setName(cursor.getString(1));
				tone.setPreviewUrl(cursor.getString(2));
				// Index 4 is read as the artist and 3 as the album image, following the fields
				// array rather than the CREATE statement's column order.
				tone.setArtistName(cursor.getString(4));
				tone.setAlbumImageUrl(cursor.getString(3));
				
				toneList.add(tone);
				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		return toneList;
	}
	
}
