package cn.cyrelio.mobilevideo.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    private static final String TABLE_NAME = "node";
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context mContext) {
        helper = new DBHelper(mContext);
    }

    /**
     * insert node data
     *
     * @param values
     * @throws IllegalStateException
     */
    public synchronized void insert(ContentValues values)
            throws IllegalStateException {
        check(db);
        db = helper.getWritableDatabase();
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * insert node data
     *
     * @param values
     * @throws IllegalStateException
     */
    public synchronized void insert(String values) throws IllegalStateException {
        check(db);
        db = helper.getWritableDatabase();
        String sql = "insert into node (nodeID, name,type, DeviceID,parentID, InforID, state, isStart,CloudCtrl,Listen,Talk,Played,HardVer,alert) values ("
                + values + ")";
        db.execSQL(sql);
        db.close();
    }

    /**
     * query data by sql
     *
     * @param sql
     * @return cursor of the query result
     * @throws IllegalStateException
     */
    public synchronized Cursor query(String sql) throws IllegalStateException {
        check(db);
        db = helper.getWritableDatabase();
        return db.rawQuery(sql, null);
    }

    public synchronized void update(String sql) throws IllegalStateException {
        check(db);
        db = helper.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * delete all data from table
     *
     * @throws IllegalStateException
     */
    public synchronized int delete() throws IllegalStateException {
        check(db);
        db = helper.getWritableDatabase();
        int count = db.delete(TABLE_NAME, null, null);
        db.close();
        return count;
    }

    /**
     * delete data from id
     *
     * @param id
     * @return count of deleted
     * @throws IllegalStateException
     */
    public synchronized int delete(String[] id) throws IllegalStateException {
        check(db);
        db = helper.getWritableDatabase();
        String whereClause = "_id=?";
        int count = db.delete(TABLE_NAME, whereClause, id);
        db.close();
        return count;
    }

    /**
     * delete all rows from table
     *
     * @throws IllegalStateException
     */
    public synchronized void zap() throws IllegalStateException {
        check(db);
        db = helper.getWritableDatabase();
        db.execSQL("delete from " + TABLE_NAME);
        db.close();
    }

    /**
     * release memory
     */
    public synchronized void releaseMemory() {
        if (db != null && db.isOpen()) {
            db.close();
            db = null;
        }
    }

    /**
     * 检查数据库是否打开，打开则关闭
     *
     * @param db 数据库
     */
    private void check(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

}
