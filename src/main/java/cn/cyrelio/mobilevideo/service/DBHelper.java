/*
 * Creates and opens the local SQLite database, which holds a single node table of entries with
 * their parent links and rights flags (CloudCtrl, Listen, Talk, Played).
 */
package cn.cyrelio.mobilevideo.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * SQLite matches column names without regard to case, so queries that use NodeID, ParentID or
     * InforID find nodeID, parentID and inforID here.
     */
    String ddl = "CREATE TABLE IF NOT EXISTS node(_id integer primary key,"
            + "nodeID integer," + "name varchar," + "type integer,"
            + "DeviceID varchar," + "parentID integer," + "inforID integer,"
            + "state integer," + "isStart integer," +
            // keys for Cloud AuthorityValidate
            "CloudCtrl integer," + "Listen integer," + "Talk integer,"
            + "Played integer," +
            "HardVer varchar," + "alert integer" + ")";
    private static final String DATABASE_NAME = "kaermobile.db";
    /**
     * onCreate runs the DDL only when the database file is first made. Raising this version calls
     * onUpgrade, whose body is empty, so an existing table keeps its old columns.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "node";

    /**
     * These column names match the ones in the DDL above, so they must be changed together with
     * it.
     */
    private static final String ID = "_id";
    private static final String NODEID = "nodeID";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String DEVICEID = "DeviceID";
    private static final String PARENTID = "parentID";
    private static final String INFORID = "inforID";
    private static final String STATE = "state";
    private static final String ISSTART = "isStart";
    private static final String VDOTYPE = "HardVer";
    private static final String CLOUDCTRL = "CloudCtrl";
    private static final String LISTEN = "Listen";
    private static final String TALK = "Talk";
    private static final String PLAYED = "Played";
    private static final String ALERT = "alert";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ddl);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
