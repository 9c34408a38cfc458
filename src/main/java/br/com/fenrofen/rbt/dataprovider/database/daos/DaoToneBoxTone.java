/*
 * Maintains the join table that links tone boxes to tones. Its composite primary key keeps each
 * box–tone pair to one row. Tones for a box are read with a raw join against the tone table, while
 * inserts, existence checks and deletes go through the shared base-class helpers.
 */
package br.com.fenrofen.rbt.dataprovider.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;

import java.util.ArrayList;

public class DaoToneBoxTone extends BaseDao {

    public static final String TABLE_NAME = "toneBoxTone";

    public static final String COLUMN_TONE_BOX_ID = "toneBoxId";
    public static final String COLUMN_TONE_ID = "toneId";

    public DaoToneBoxTone() {
        super(TABLE_NAME, new String[]{ COLUMN_TONE_BOX_ID, COLUMN_TONE_ID });
    }

    public ArrayList<Tone> selectTonesFromToneBox(SQLiteDatabase db, String toneBoxId) {
        // The id is escaped with sqlEscapeString. A null id becomes the SQL literal null, and "=
        // null" matches no rows, so a null id returns an empty list. The artist name comes back as
        // a plain column and is rebuilt into a Singer by setArtistName.
        Cursor cursor = db.rawQuery("SELECT t.id" +
                ", t.name" +
                ", t.previewUrl" +
                ", t.albumImageUrl" +
                ", t.artistName" +

                " FROM " + TABLE_NAME + " tbt, tone t" +
                " WHERE tbt." + COLUMN_TONE_BOX_ID + "=" + (toneBoxId == null ? "null" : DatabaseUtils.sqlEscapeString(toneBoxId)) +
                " AND tbt." + COLUMN_TONE_ID + "=t.id", null);

        ArrayList<Tone> toneList = new ArrayList<Tone>();
        if(cursor.moveToFirst() && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                Tone tone = new Tone();
                tone.setId(cursor.getString(0));
                tone.setName(cursor.getString(1));
                tone.setPreviewUrl(cursor.getString(2));
                tone.setAlbumImageUrl(cursor.getString(3));
                tone.setArtistName(cursor.getString(4));
                toneList.add( tone );
                cursor.moveToNext();
            }
        }

        cursor.close();
        return toneList;
    }

    /**
     * The tone id and box id are passed both as values and as the pair used to match an existing
     * row.
     */
    public void insertOrUpdate(SQLiteDatabase db, String toneBoxId, String toneId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TONE_ID, toneId);
        values.put(COLUMN_TONE_BOX_ID, toneBoxId);

        super.insertRelationship(db, values, COLUMN_TONE_ID, COLUMN_TONE_BOX_ID, toneId, toneBoxId);
    }

    /**
     * Returns true when at least one link row references the box id, whatever the tone.
     */
    public boolean hasToneBox(SQLiteDatabase db,ToneBox toneBox) {
        Cursor cursor = super.select(db, COLUMN_TONE_BOX_ID, toneBox.getId(), COLUMN_TONE_BOX_ID);
        boolean hastoneBox = cursor.getCount() != 0;
        cursor.close();
        return hastoneBox;
    }

    /**
     * Returns true when at least one box links to the tone.
     */
    public boolean hasTone(SQLiteDatabase db, Tone tone) {
        Cursor cursor = super.select(db, COLUMN_TONE_ID, tone.getId(), COLUMN_TONE_ID);
        boolean hastoneBox = cursor.getCount() != 0;
        cursor.close();
        return hastoneBox;
    }

    /**
     * Removes every link of the given box.
     */
    public void remove(SQLiteDatabase db, String toneBoxId){
        remove(db, COLUMN_TONE_BOX_ID, toneBoxId);
    }

    /**
     * Removes only the single link matching both ids.
     */
    public void removeToneBoxTone(SQLiteDatabase db, String toneId, String toneBoxId){
        remove(db, new String[]{COLUMN_TONE_ID, COLUMN_TONE_BOX_ID}, new String[]{toneId, toneBoxId});
    }

    @Override
    protected String getCreateSql(){
        // The composite primary key rejects a second row for the same box and tone.
        return "create table " + TABLE_NAME +
                "("+ COLUMN_TONE_BOX_ID +" text ," +
                COLUMN_TONE_ID +" text," +
                " FOREIGN KEY("+ COLUMN_TONE_ID +") REFERENCES tone(id)," +
                " FOREIGN KEY("+ COLUMN_TONE_BOX_ID +") REFERENCES "+ DaoToneBox.TABLE_NAME + "("+ DaoToneBox.COLUMN_ID +")," +
                " PRIMARY KEY ("+ COLUMN_TONE_BOX_ID +","+ COLUMN_TONE_ID + ")" +
                ")";
    }
}
