/*
 * Works out the control rights for one channel from the local node table and returns them as a
 * bitmask of the constants below. The channel's own row is used if its Played is 1. Otherwise the
 * type 2 row for the same InforID is tried. If that row has Played 0, the ParentID chain is
 * followed upward until a row with Played 1 is found or no row is returned, which leaves no
 * rights.
 */
package cn.cyrelio.mobilevideo.service;

import android.content.Context;
import android.database.Cursor;

public class AuthorityValidate {
    public static final int PTZ_MASK = 1;  //云台控制掩码
    public static final int TALK_MASK = 2;  //双向对讲掩码
    public static final int LISTEN_MASK = 4;  //语音监听掩码

    public static int validate(Context mContext, int iInforId, byte iChlId) {
        int iTalk = 0;
        int iListen = 0;
        int iPTZ = 0;

        DBManager dbManager = new DBManager(mContext);
        // Channel node IDs put the InforID above an 8-bit channel number: InforID 3 with channel 2
        // gives 3 * 256 + 2 = 770.
        int iNodeId = iInforId * 0x100 + iChlId;
        String sql = "select CloudCtrl,Listen,Talk,Played,ParentID from node where NodeID=" + iNodeId;
        Cursor cursor = dbManager.query(sql);
        int iPlay = 0;
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            iPlay = Integer.valueOf(cursor.getString(3));
            //通道权限
            if (iPlay == 1) {
                iTalk = Integer.valueOf(cursor.getString(2));
                iListen = Integer.valueOf(cursor.getString(1));
                iPTZ = Integer.valueOf(cursor.getString(0));
                cursor.close();
            } else {
                cursor.close();
                sql = "select CloudCtrl,Listen,Talk,Played,ParentID from node where type=2 and InforID=" + iInforId;
                cursor = dbManager.query(sql);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    iPlay = Integer.valueOf(cursor.getString(3));
                    int iParentId = Integer.valueOf(cursor.getString(4));
                    if (iPlay == 1) {
                        iTalk = Integer.valueOf(cursor.getString(2));
                        iListen = Integer.valueOf(cursor.getString(1));
                        iPTZ = Integer.valueOf(cursor.getString(0));
                        cursor.close();
                    }
                    if (iPlay == 0) {
                        while (true) {
                            cursor.close();
                            sql = "select CloudCtrl,Listen,Talk,Played,ParentID from node where NodeID=" + iParentId;
                            cursor = dbManager.query(sql);
                            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                                iPlay = Integer.valueOf(cursor.getString(3));
                                iParentId = Integer.valueOf(cursor.getString(4));
                                // continue goes back to the loop head, which closes this cursor
                                // and queries the parent just read.
                                if (iPlay != 1) continue;
                                iTalk = Integer.valueOf(cursor.getString(2));
                                iListen = Integer.valueOf(cursor.getString(1));
                                iPTZ = Integer.valueOf(cursor.getString(0));
                            }
                            cursor.close();
                            break;
                        }
                    }
                }
            }
        }
        // Closes the cursor that stays open when a query finds no row, or when the type 2 row has
        // a Played value other than 0 or 1.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        int iResultPower = 0;
        iResultPower += (iTalk > 0 ? TALK_MASK : 0);
        iResultPower += (iListen > 0 ? LISTEN_MASK : 0);
        // CloudCtrl is added as stored, so a value of 1 sets PTZ_MASK. Example: Talk 1, Listen 0
        // and CloudCtrl 1 give 2 + 0 + 1 = 3.
        iResultPower += iPTZ; //云台控制掩码
        return iResultPower;
    }

}
