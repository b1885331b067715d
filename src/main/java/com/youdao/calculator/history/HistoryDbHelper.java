/*
 * Keeps calculator and 24-game history in two tables of one SQLite database, reached through one
 * shared helper that getInstance builds and openDB opens on a background thread, with the static
 * STAT flag coordinating callers. addRecord writes rows, replays records cached while the database
 * was closed and counts unposted records; past a threshold uploadRecords gathers rows above each
 * table's last uploaded id through obtainJson and posts them from a new thread. readRecord pages
 * rows newest first into HistoryItem objects, which readJsonArray turns into JSON.
 */
package com.youdao.calculator.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.youdao.calculator.R;
import com.youdao.calculator.agent.Env;
import com.youdao.calculator.constant.MethodInterpret;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.utils.HttpUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class HistoryDbHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file and of the calculator table; any record whose type is not 101 is
     * written here.
     */
    private static final String name = "supercalc";
    /**
     * Table for records of type 101, created by onUpgrade.
     */
    private static final String name1 = "super24game";
    /**
     * Schema version given to SQLiteOpenHelper; a database from a lower version gets the game
     * table in onUpgrade.
     */
    private static final int version = 10;
    private static Integer STAT = 0; // 0 未初始化, 1 初始化中, 2 初始化好
    /**
     * Shared instance returned by getInstance; closeDB and the open callable act on it. CONTEXT is
     * the context it was built with and is also used to read string and integer resources.
     */
    private static HistoryDbHelper THIS = null;
    private static Context CONTEXT = null;

    /**
     * Writable handle, null until the background open finishes or after closeDB; most methods test
     * it before falling back to openDB.
     */
    private SQLiteDatabase mDb = null;

    /**
     * Records added since the last finished upload; starting at 50 means the first successful
     * addRecord (51 > 50) already triggers uploadRecords.
     */
    private int unpostCnt = 50;

    /**
     * Expression of the last record saved with a result; cleared by clearRecords and
     * clearLastExpr.
     */
    String mLastExpr = "";

    /**
     * Records that could not be written because the database was not open, replayed by the next
     * successful addRecord; null when none are waiting.
     */
    ArrayList<HistoryItem> mFailingCache = null;

    /**
     * With saveEachIdDate true readRecord adds no id or date marker items; with saveEachBmp false
     * it reads the latex and type columns instead of an img blob; showDebugResult adds items for
     * rows that are otherwise hidden.
     */
    boolean saveEachIdDate=true;
    boolean saveEachBmp=false;
    boolean showDebugResult=false;
    public HistoryDbHelper(Context context) {
        super(context, name, null, version);
    }

    /**
     * Singleton. Passing a different non-null context closes the old helper's handle and builds and
     * opens a new helper that replaces it. Returns null if construction or opening throws.
     */
    public static synchronized HistoryDbHelper getInstance(Context context) {
        try {
            // A null context reuses the existing helper; only a different non-null context
            // rebuilds it.
            if (THIS == null || (context != null && CONTEXT != context)) {
                closeDB();
                THIS = new HistoryDbHelper(context);
                THIS.openDB();
                Log.d("SQLite", "HistoryDbHelper inited");
                // CONTEXT is recorded only after openDB has returned, so a throw leaves it
                // pointing at the previous context.
                CONTEXT = context;
            }
            return THIS;
        } catch (Throwable e) {
            e.printStackTrace();
            THIS = null;
        }
        return null;
    }

    public boolean openDB() {
        synchronized (HistoryDbHelper.class) {
            // Another open is in progress, so wait until it leaves state 1, checking at least every
            // 500 ms.
            while (STAT == 1) {
                try {
                    HistoryDbHelper.class.wait(500);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.d("history", "waiting for openDB, now STAT = " + STAT);
            }
            // closeDB clears mDb without touching STAT, so a ready state with no handle is reset
            // to allow a new open.
            if (STAT == 2 && mDb == null) STAT = 0;
            if (STAT == 0) {
                STAT = 1;
                // The open runs on its own thread and openDB does not wait for it: it returns true
                // only if state 2 was already reached, and a later call blocks in the loop above
                // until the open settles.
                FutureTask<SQLiteDatabase> futureJob = new FutureTask<SQLiteDatabase>(
                        new Callable<SQLiteDatabase>() {
                            @Override
                            public SQLiteDatabase call() {
                                try {
                                    mDb = THIS.getWritableDatabase();
                                    STAT = 2;
                                } finally {
                                    // A failed open goes back to state 0; either way the waiters
                                    // in openDB are woken.
                                    if (STAT == 1) STAT = 0;
                                    synchronized (HistoryDbHelper.class) {
                                        HistoryDbHelper.class.notifyAll();
                                    }
                                }
                                return mDb;
                            }
                        });
                Thread t = new Thread(futureJob);
                try {
                    t.start();
                } catch (Throwable e) {
                    STAT = 0;
                    e.printStackTrace();
                } finally {
                    t.interrupt();
                }
            }
        }
        return STAT == 2;
    }

    public static synchronized void closeDB() {
        // Does nothing when there is no helper or no open handle; STAT is left as is and openDB
        // resets it.
        if (THIS == null || THIS.mDb == null) return;
        THIS.mDb.close();
        THIS.mDb = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS supercalc (id integer primary key autoincrement,time INTEGER, expr varchar(200), latex varchar(200), type INTEGER, result varchar(120))");
        // Runs the upgrade path from version 1 so a new database also gets the game table.
        onUpgrade(db, 1, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // CREATE TABLE IF NOT EXISTS makes this step harmless when the game table already exists.
        if (oldVersion < 10) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + name1 + " " + "(id integer primary key autoincrement,time INTEGER, expr varchar(200), latex varchar(200), type INTEGER, result varchar(120))");
        }
    }

    public void clearLastExpr() {
        mLastExpr = "";
    }

    public boolean addRecord(String expr, String latex, int type) {
        return addRecord(expr, latex, type, null);
    }

    public boolean addRecord(String expr, String latex, int type, String fanalResult) {
        try {
            long time = System.currentTimeMillis();
            // Uses the open handle or tries openDB; because that open is asynchronous, the first
            // call often falls through to the cache path below.
            if (mDb != null || openDB()) {
                // Replays cached records from the last added to the first, choosing the table by
                // the type kept in each item's id. Each is removed after its insert, so a failure
                // stops the loop and keeps the rest cached, and the new record is still written.
                if (mFailingCache != null) try {
                    for (int i = mFailingCache.size() - 1; i >= 0; i--) {
                        HistoryItem item = mFailingCache.get(i);
                        item.addToDb(mDb, item.isGame() ? name1 : name);
                        mFailingCache.remove(i);
                    }
                    mFailingCache = null;
                } catch (Throwable ignore) {
                }
                String dbname = name;
                // Game records go to the game table and, with the increment below, count 5 toward
                // the threshold, so from 0 the 11th game record (55 > 50) triggers an upload,
                // while it takes the 51st calculator record.
                if (type == 101) {
                    dbname = name1;
                    unpostCnt += 4;
                }
                Log.d("history", "addRecord(" + expr + ", " + latex + ", " + type + ", " + fanalResult + ")");
                if (fanalResult == null) {
                    mDb.execSQL("insert into " + dbname + "(time, expr, latex, type) values(?,?,?,?)", new Object[]{time, expr, latex, type});
                } else {
                    mDb.execSQL("insert into " + dbname + "(time, expr, latex, type, result) values(?,?,?,?,?)", new Object[]{time, expr, latex, type, fanalResult});
                    // Only records saved with a result update mLastExpr.
                    mLastExpr = expr;
                }
                if (++unpostCnt > 50) {
                    uploadRecords();
                }
                return true;
            }
            // Retries the open so a later call may find the database ready.
            openDB();
            Log.d("history", "save failed of addRecord(" + expr + ", " + type + ")");
            if (mFailingCache == null) mFailingCache = new ArrayList<HistoryItem>();
            // The type is kept in the item's id field, which HistoryItem later reads back as the
            // type column.
            mFailingCache.add(new HistoryItem(latex, expr, type, time, fanalResult));
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean clearRecords(boolean isInGame) {
        try {
            if (mDb != null || openDB()) {
                Log.d("history", "clearRecords");
                mDb.delete(isInGame ? name1 : name, null, null);
                mLastExpr = "";
                return true;
            }
            openDB();
            Log.d("history", "save failed of clearRecord");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }


    public ArrayList<HistoryItem> readRecord(boolean isInGame, int offset, int cnt, String restrain) {
        ArrayList<HistoryItem> res = new ArrayList<HistoryItem>();
        // STATUS tracks runs of type-5 rows: S_eachIdDate means the next type-5 row is shown,
        // S_toShow means one has been shown and later ones in the same run are hidden.
        final int S_eachIdDate=1;
        final int S_toShow=2;
        int STATUS=S_eachIdDate;
        Long lastId = null;
        String lastDate = "";
        String tableName = name;
        if (isInGame) {
            tableName = name1;
        }
        try {
            if (mDb != null || openDB()) {
                String selection = restrain;
                int UpperLimit = 5;
                // At most five passes (UpperLimit 4 down to 0). Another pass runs when hidden rows
                // left res short of cnt, and each pass starts below the lowest id seen so far.
                while (res.size() < cnt && --UpperLimit >= 0) {
                    if (lastId != null) {
                        if(restrain==null) {selection = "id < " + lastId;}
                        else{selection = restrain + " and id < "+lastId;}
                    }
                    // A new pass shows its first type-5 row even if the previous pass ended inside
                    // a run.
                    STATUS = S_eachIdDate;

                    // The limit string is "offset,count": offset 20 and cnt 10 give "20,10", which
                    // skips 20 rows and takes 10. Later passes start below lastId and skip none.
                    Cursor cursor = mDb.query(tableName,null, selection, null, null, null, "id desc", "" + (lastId == null ? offset : 0) + "," + cnt);
                    if(cursor.getCount()==0)
                    {
                        cursor.close();
                        cursor=null;
                    }
                    // No rows left under the current selection ends the paging.
                    if(cursor==null){break;}

                    while (cursor != null) {
                        cursor.moveToNext();
                        if (cursor.isAfterLast()) {
                            cursor.close();
                            break;
                        }
                        int index = cursor.getColumnIndex("time");
                        long time = cursor.getLong(index);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(time);

                        // Calendar months are 0-based, hence the + 1; the text is year, month and
                        // day, each followed by its Chinese unit character.
                        String dateStr = calendar.get(Calendar.YEAR) + "年";
                        dateStr += (calendar.get(Calendar.MONTH) + 1) + "月";
                        dateStr += calendar.get(Calendar.DAY_OF_MONTH) + "日";

                        index = cursor.getColumnIndex("id");
                        Long rowId = cursor.getLong(index);
                        Log.d("history", "read time = " + time + ", id = " + rowId);
                        // Marker mode: the first row adds an item holding only its id, each change
                        // of date adds a date header item, and the row itself is then added with
                        // no id or date.
                        if(!saveEachIdDate)
                        {
                            if(lastDate.isEmpty()){res.add(new HistoryItem(null,null,rowId));}
                            if(!dateStr.equals(lastDate)){res.add(new HistoryItem(null,null,null,dateStr));lastDate=dateStr;}
                            dateStr=null;
                            rowId=null;
                        }


                        lastId = rowId;
                        index = cursor.getColumnIndex("latex");
                        // Every "ewline" gains a trailing space, so \newline is followed by a
                        // space before the next token.
                        String latex = cursor.getString(index).replace( "ewline", "ewline ");


                        if(saveEachBmp)
                        {
                            index=cursor.getColumnIndex("img");
                            byte[] blob=cursor.getBlob(index);
                            if(blob!=null)
                            {
                                Bitmap bmp= BitmapFactory.decodeByteArray(blob,0,blob.length);
                                res.add(new HistoryItem(bmp,latex,rowId,dateStr));
                            }
                        }
                        else {
                            int index2 = cursor.getColumnIndex("type");
                            Integer type = cursor.getInt(index2);
                            // Game rows are shown with their stored result as is.
                            if (type == 101) {
                                int index3 = cursor.getColumnIndex("result");
                                String result = cursor.getString(index3);
                                res.add(new HistoryItem(null, latex, rowId, dateStr, result));
                            } else {
                                if (type == 5) {
                                    // Rows come newest first; only the first of consecutive type-5
                                    // rows is shown, with its stored result, and the rest stay
                                    // hidden until a row of another type resets STATUS.
                                    if (STATUS == S_eachIdDate) {
                                        String result = "";
                                        int index3 = cursor.getColumnIndex("result");
                                        result = cursor.getString(index3);
                                        String mark = "\\newline";
                                        // Keeps only the text after the last \newline and drops a
                                        // '*' if it is the first character; an empty remainder
                                        // makes charAt throw, which is ignored.
                                        int markpos = latex.lastIndexOf(mark);
                                        if (markpos >= 0) {
                                            latex = latex.substring(markpos + mark.length());
                                            try {
                                                if (latex.charAt(0) == '*') {
                                                    latex = latex.substring(1);
                                                }
                                            } catch (Exception ignore) {
                                            }
                                        }
                                        res.add(new HistoryItem(null, latex, rowId, dateStr, result));
                                        STATUS = S_toShow;
                                        // Showing a type-5 row on one of the last two passes
                                        // grants one more pass.
                                        if(UpperLimit<=1){UpperLimit++;}
                                    } else if (showDebugResult) {
                                        String result = "不必显示:" + cursor.getString(cursor.getColumnIndex("result"));
                                        res.add(new HistoryItem(null, latex, rowId, dateStr, result));
                                    }
                                } else {
                                    STATUS = S_eachIdDate;
                                    String result;
                                    // Other types take their label from a string resource chosen
                                    // by MethodInterpret; a type with no resource, or one that
                                    // fails to load, is hidden unless showDebugResult is set.
                                    Integer intRes = MethodInterpret.getResId(type);
                                    if (intRes == null) {
                                        if (showDebugResult) {
                                            result = "不必显示此为BUG " + type;
                                            res.add(new HistoryItem(null, latex, rowId, dateStr, result));
                                        }
                                    } else {
                                        try {
                                            result = " " + CONTEXT.getResources().getString(intRes);
                                            res.add(new HistoryItem(null, latex, rowId, dateStr, result));
                                        } catch (Throwable ignore) {
                                            if (showDebugResult) {
                                                result = " 调试BUG " + type;
                                                res.add(new HistoryItem(null, latex, rowId, dateStr, result));
                                            }
                                            ignore.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                openDB();
                Log.d("history", "read readRecord but not ready");
                // Null, unlike an empty list, tells callers the database was not ready.
                return null;
            }
        } catch (Throwable e) {
            // Rows gathered before an exception are still returned.
            e.printStackTrace();
        }
        // Marker mode ends the list with an item holding only the last id read.
        if(!saveEachIdDate) {res.add(new HistoryItem(null, null, lastId));}
        return res;
    }
    public String readJsonArray(boolean isInGame, int offset, int cnt, String restrain) {
        ArrayList<HistoryItem> res=readRecord(isInGame,offset,cnt,restrain);
        // A database that is not ready yields an empty JSON array.
        if(res==null) return "[]";
        JsonArray jsonRes=new JsonArray();
        HistoryItem last=null;
        String game_fail=CONTEXT.getResources().getString(R.string.game_fail_key);
        for(HistoryItem item:res) {
            // Skips an item whose formula equals the last emitted one and, outside the game, whose
            // result also matches, so consecutive duplicates collapse to one entry.
            if(last!=null&&item.latex.equals(last.latex)&&(isInGame||item.result.equals(last.result))) continue;
            JsonObject jsonItem=new JsonObject();
            // The date field carries the year-month-day text from readRecord, not the millisecond
            // time.
            jsonItem.addProperty("id", item.id);jsonItem.addProperty("date",item.time);jsonItem.addProperty("formula",item.latex);
            if(isInGame) {
                // gameType is 3 when the result contains the game_fail_key string, 2 when it
                // contains "toofast", otherwise 1.
                int gameType = 1;
                if (item.result.contains(game_fail)) {
                    gameType = 3;
                } else if (item.result.contains("toofast")) {
                    gameType = 2;
                }

                // Only the last space-separated token is sent: "a b 24" gives "24". A result made
                // only of spaces splits into no tokens, and the item is skipped.
                String[] out = item.result.split(" ");
                if(out.length<1)continue;
                jsonItem.addProperty("result", out[out.length - 1]);
                jsonItem.addProperty("gameType",gameType);
            }
            else{
                jsonItem.addProperty("result",item.result);
            }
            jsonRes.add(jsonItem);
            last=item;
        }

        return jsonRes.toString();
    }

    public ArrayList<HistoryItem> readRecord(boolean isInGame, int offset, int cnt) {
        return readRecord(isInGame, offset, cnt,null);
    }

    public ArrayList<HistoryItem>readRecord(boolean isInGame, int cnt){
        return readRecord(isInGame,0,cnt,null);
    }
    /**
     * Appends every row of tableName with id above uploadedId, newest first, and returns the
     * highest id seen, or uploadedId unchanged when there are none; uploadRecords compares the two
     * to decide whether to post.
     */
    protected int obtainJson(JsonArray jsonRes, int uploadedId, String tableName) {
        String restrain = "id>" + uploadedId;

        Cursor cursor = mDb.query(tableName, null, restrain, null, null, null, "id desc");
        while (cursor != null) {
            cursor.moveToNext();
            if (cursor.isAfterLast()) {
                cursor.close();
                break;
            }
            int index = cursor.getColumnIndex("time");
            long time = cursor.getLong(index);
            index = cursor.getColumnIndex("id");
            int id = cursor.getInt(index);
            if (id > uploadedId) uploadedId = id;
            index = cursor.getColumnIndex("latex");
            String latex = cursor.getString(index);
            index = cursor.getColumnIndex("type");
            int type = cursor.getInt(index);
            String result = "";
            // Types 5 and 101 send their stored result; any other type sends its number as text,
            // e.g. type 3 gives "3".
            switch (type) {
                case 5:
                case 101:
                    result = cursor.getString(cursor.getColumnIndex("result"));
                    break;
                default:
                    result += type;
                    break;
            }
            JsonObject jsonItem = new JsonObject();
            jsonItem.addProperty("eventId", id);
            jsonItem.addProperty("type", type);
            // Milliseconds become seconds: 1500 becomes 1.5.
            jsonItem.addProperty("time", 0.001 * time);
            jsonItem.addProperty("expression", latex);
            jsonItem.addProperty("result", result);
            jsonRes.add(jsonItem);
        }
        return uploadedId;
    }

    /**
     * Builds both JSON batches on the calling thread, then posts them from a new thread.
     */
    protected void uploadRecords() {
        final JsonArray jsonRes = new JsonArray();
        final String resStr;
        try {
            final int oldId, newId;
            if (mDb != null || openDB()) {
                // Slot 0 of SettingParams holds the last uploaded calculator id, slot 1 the last
                // uploaded game id.
                oldId = SettingParams.getUploadedRecordId(0);
                newId = obtainJson(jsonRes, oldId, name);
                resStr = jsonRes.toString();
            } else {
                openDB();
                Log.d("history", "uploadRecords fail: mDb == null");
                return;
            }
            final JsonArray jsonRes1 = new JsonArray();
            final String gameStr;
            final int oldGameId, newGameId;
            oldGameId = SettingParams.getUploadedRecordId(1);
            newGameId = obtainJson(jsonRes1, oldGameId, name1);
            gameStr = jsonRes1.toString();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A batch is posted only when it has new rows, and its stored id advances
                        // only after the post returns normally, so a failed post sends the same
                        // rows next time. A failure in the first post also skips the game post and
                        // leaves unpostCnt unchanged.
                        if (newId > oldId) {
                            uploadHistory(resStr);
                            SettingParams.setUploadedRecordId(newId, 0);
                        }
                        if (newGameId > oldGameId) {
                            uploadGameHistory(gameStr);
                            SettingParams.setUploadedRecordId(newGameId, 1);
                        }
                        unpostCnt = 0;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a form body with device fields, the app version code (or "unknown" without a context)
     * and the URL-encoded JSON. Any response not starting with resultCode 100 is thrown as an
     * exception, so the caller does not mark the batch uploaded.
     */
    protected void uploadHistory(String history) throws Exception {
        StringBuilder data = new StringBuilder();

        // mobile info
        data.append("imei=").append(Env.agent().imei());
        data.append("&mobileType=").append("0");
        data.append("&appVersion=");
        if (CONTEXT == null) {
            data.append("unknown");
        } else {
            data.append(CONTEXT.getResources().getInteger(R.integer.versionCode));
        }

        data.append("&historyLog=");
        data.append(URLEncoder.encode(history, "UTF-8"));
        URL url = new URL("https://calculator.example/api/symja/log?method=history");
        HttpUtils httpUtil = new HttpUtils();
        String resStr = httpUtil.connectForString(url, data);
        Log.d("historyUpload", "res = " + resStr);
        if (!resStr.startsWith("{\"resultCode\":100")) {
            throw new Exception("server response = " + resStr + "...");
        }
    }

    /**
     * Same request as uploadHistory, sent to the gameHistory method for the game table's batch.
     */
    protected void uploadGameHistory(String history) throws Exception {
        StringBuilder data = new StringBuilder();

        // mobile info
        data.append("imei=").append(Env.agent().imei());
        data.append("&mobileType=").append("0");
        data.append("&appVersion=");
        if (CONTEXT == null) {
            data.append("unknown");
        } else {
            data.append(CONTEXT.getResources().getInteger(R.integer.versionCode));
        }

        data.append("&historyLog=");
        data.append(URLEncoder.encode(history, "UTF-8"));
        URL url = new URL("https://calculator.example/api/symja/log?method=gameHistory&gameType=1");
        HttpUtils httpUtil = new HttpUtils();
        String resStr = httpUtil.connectForString(url, data);
        Log.d("historyUpload", "res = " + resStr);
        if (!resStr.startsWith("{\"resultCode\":100")) {
            throw new Exception("server response = " + resStr + "...");
        }
    }
}
