/*
 * Stores tone boxes in SQLite and rebuilds them, together with their caller or caller group and
 * their tones, by calling the caller, caller-group, tone and join-table DAOs. insertOrUpdate
 * writes the linked caller group or caller first, then the box row, then each tone and its link
 * row. selectToneBoxes reads every box row and then runs further lookups per row to fill in the
 * callers and tones. removeToneBox deletes only the box's link rows.
 */
package br.com.fenrofen.rbt.dataprovider.database.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.dataprovider.model.ToneBox;

import java.util.ArrayList;

public class DaoToneBox extends BaseDao {

    public static final String TABLE_NAME = "toneBox";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_USER_TONE_BOX_TYPE = "userToneBoxType";
    public static final String COLUMN_CALLER = "caller";
    public static final String COLUMN_CALLER_GROUP_ID = "callerGroupId";

    public DaoToneBox() {
        // selectToneBoxes reads columns by position in this same order: id, name, type, caller,
        // group id.
        super(TABLE_NAME, new String[]{ COLUMN_ID, COLUMN_NAME, COLUMN_USER_TONE_BOX_TYPE, COLUMN_CALLER, COLUMN_CALLER_GROUP_ID });
    }

    public void remove(SQLiteDatabase db, String toneBoxId){
        super.remove(db, COLUMN_ID, toneBoxId);
    }

    /**
     * Deletes only the join rows for the tones the box currently holds, not the box row or the
     * tone rows. A null tone list leaves the database unchanged.
     */
    public void removeToneBox(SQLiteDatabase db, ToneBox toneBox) {
        ArrayList<Tone> toneList = toneBox.getTones();
        if(toneList != null) {
            for (Tone tone : toneList) {
                new DaoToneBoxTone().removeToneBoxTone(db, tone.getId(), toneBox.getId());
            }
        }
    }

    public void insertOrUpdate(SQLiteDatabase db, ToneBox toneBox) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, toneBox.getId());
        values.put(COLUMN_NAME, toneBox.getName());
        // The enum's name is stored so that setToneBoxType(String) can turn it back with valueOf
        // when reading.
        values.put(COLUMN_USER_TONE_BOX_TYPE, toneBox.getToneBoxType().name());
        // A caller group takes priority over a single caller, but only if it has at least one
        // caller. If there is no such group, a non-empty caller msisdn is stored instead. With
        // neither, both columns are left out. The linked row is written before the box row that
        // refers to it.
        if(toneBox.getCallerGroup() != null && toneBox.getCallerGroup().getCallers() != null && toneBox.getCallerGroup().getCallers().size() > 0) {
            values.put(COLUMN_CALLER_GROUP_ID, toneBox.getCallerGroup().getId());
            new DaoCallerGroup().insertOrUpdate(db, toneBox.getCallerGroup());
        }else if(toneBox.getCallerId() != null && toneBox.getCallerId().compareTo("") != 0){
            values.put(COLUMN_CALLER, toneBox.getCallerId());
            new DaoCaller().insertOrUpdate(db, toneBox.getCaller());
        }

        super.insertOrUpdate(db, values, COLUMN_ID, toneBox.getId());

        if(toneBox.getTones() != null) {
            ArrayList<Tone> toneList = toneBox.getTones();
            DaoTone daoTone = new DaoTone();
            DaoToneBoxTone daoToneBoxTone = new DaoToneBoxTone();
            // Each tone is upserted before its link row, so the link always points at an existing
            // tone row.
            for (Tone tone : toneList) {
                daoTone.insertOrUpdate(db, tone);
                daoToneBoxTone.insertOrUpdate(db, toneBox.getId(), tone.getId());
            }
        }
    }

    public ArrayList<ToneBox> selectToneBoxes(SQLiteDatabase db) {

        ArrayList<ToneBox> toneBoxList = new ArrayList<ToneBox>();
        Cursor cursor = super.select(db, COLUMN_ID, null, COLUMN_NAME);

        // An empty result makes moveToFirst false, so the method returns an empty list. Otherwise
        // it steps once per row.
        if(cursor.moveToFirst() && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                ToneBox toneBox = new ToneBox();
                toneBoxList.add(toneBox);
                toneBox.setId(cursor.getString(0));
                toneBox.setName(cursor.getString(1));
                toneBox.setToneBoxType(cursor.getString(2));
                // A DEFAULT box applies to all callers and needs no lookup. Otherwise a non-null
                // group id in column 4 is used before the caller msisdn in column 3.
                if(cursor.getString(2).compareTo(ToneBox.UserToneBoxType.DEFAULT.name()) == 0){
                    toneBox.setAllCallers();
                }else if(cursor.getString(4) != null){
                    toneBox.setCallerGroup(new DaoCallerGroup().selectCallerGroup(db, cursor.getString(4)));
                }else{
                    toneBox.setCaller(new DaoCaller().selectCaller(db, cursor.getString(3)));
                }
                // One extra join query runs for each box to load its tones.
                toneBox.setTones(new DaoToneBoxTone().selectTonesFromToneBox(db, toneBox.getId()));
                cursor.moveToNext();
            }
        }

        cursor.close();
        return toneBoxList;
    }

    @Override
    protected String getCreateSql(){
        return "create table " + TABLE_NAME +
                "("+ COLUMN_ID +" text primary key, " +
                COLUMN_NAME +" text, " +
                COLUMN_CALLER_GROUP_ID +" text, " +
                COLUMN_CALLER +" text, "+
                COLUMN_USER_TONE_BOX_TYPE +" text, "+
                " FOREIGN KEY("+ COLUMN_CALLER_GROUP_ID +") REFERENCES callerGroup(id)" +
                " FOREIGN KEY("+ COLUMN_CALLER +") REFERENCES caller(msisdn)" +
                ")";
    }

}
