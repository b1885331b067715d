/*
 * Holds one history entry, either for display or for a delayed insert. Items built by readRecord
 * carry a row id, date text and result. Items cached by addRecord use the (latex, expr, type,
 * time, result) constructor, which stores the type in id; addToDb and toObjects then write id as
 * the type column, and isGame tests it for 101.
 */
package com.youdao.calculator.history;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

public class HistoryItem {

    public Bitmap bmp;
    public String latex;
    public Long id;
    /**
     * Date text built by readRecord, not a timestamp; millisTime holds the raw time of a cached
     * record.
     */
    public String time;
    public String result;
    public long millisTime;
    public String expr;

    public HistoryItem(Bitmap bmp, String latex, Long id) {
        this.bmp = bmp;
        this.latex = latex;
        this.id = id;
    }

    public HistoryItem(Bitmap bmp, String latex, Long id, String time) {
        this(bmp, latex, id, time, null);
    }

    public HistoryItem(String latex, String expr, int type, long millisTime, String result) {
        this(null, latex, new Long(type), null, result);
        this.expr = expr;
        this.millisTime = millisTime;
    }

    public HistoryItem(Bitmap bmp, String latex, Long id, String time, String result) {
        this.bmp = bmp;
        this.latex = latex;
        this.time = time;
        this.id = id;
        this.result = result;
    }

    /**
     * Bind arguments in the column order time, expr, latex, type, plus result when present,
     * matching the inserts in addToDb.
     */
    public Object[] toObjects() {
        return result == null ? new Object[]{millisTime, expr, latex, id.intValue()}
                : new Object[]{millisTime, expr, latex, id.intValue(), result};
    }

    public boolean isGame() {
        return id.intValue() == 101;
    }

    public void addToDb(SQLiteDatabase db, String tablename) {
        if (result == null) {
            db.execSQL("insert into " + tablename + "(time, expr, latex, type) values(?,?,?,?)", new Object[]{millisTime, expr, latex, id.intValue()});
        } else {
            db.execSQL("insert into " + tablename + "(time, expr, latex, type, result) values(?,?,?,?,?)", new Object[]{millisTime, expr, latex, id.intValue(), result});
        }
    }
}
