/*
 * Parses a small node tree with SAXRssService, then reads the node table back through DBManager.
 * It checks that a repeated node ID leaves one row holding the first element's attributes, and
 * that absent attributes get their defaults.
 */
package cn.cyrelio.mobilevideo.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import cn.cyrelio.mobilevideo.service.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SAXRssServiceTest
{
	@Test
	public void readRssXmlStoresEachNodeOnce() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		new SAXRssService().readRssXml(context, "<?xml version=\"1.0\"?><Nodes>"
				+ "<Node ID=\"2\" Name=\"东区\" NodeType=\"1\" ParentID=\"1\"/>"
				+ "<Node ID=\"3\" Name=\"东区仓库\" NodeType=\"2\" ParentID=\"2\" InforID=\"3\" DeviceID=\"001A2B3C4D03\""
				+ " HardVer=\"CAM0160\" IsStart=\"1\" CloudCtrl=\"0\" Played=\"1\"/>"
				+ "<Node ID=\"3\" Name=\"东区仓库\" NodeType=\"2\" ParentID=\"2\" InforID=\"3\"/>"
				+ "</Nodes>");

		Cursor cursor = new DBManager(context).query("select nodeID, name, type, parentID, inforID, DeviceID,"
				+ " HardVer, isStart, CloudCtrl, Listen, Played, alert from node order by nodeID");
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		// A group with no device attributes gets inforID 0, empty DeviceID and HardVer, isStart 0,
		// CloudCtrl and Listen 1, and Played and alert 0.
		assertEquals("2|东区|1|1|0|||0|1|1|0|0", row(cursor));
		cursor.moveToNext();
		// The second element with ID 3 lacks DeviceID and HardVer, yet the row keeps them, so it
		// did not replace the first.
		assertEquals("3|东区仓库|2|2|3|001A2B3C4D03|CAM0160|1|0|1|1|0", row(cursor));
		cursor.close();
	}

	private static String row(Cursor cursor)
	{
		// Joins the columns with '|'; a NULL column would append as the text null, so the empty
		// fields above are stored empty strings.
		StringBuilder row = new StringBuilder(cursor.getString(0));
		for (int i = 1; i < cursor.getColumnCount(); i++)
		{
			row.append('|').append(cursor.getString(i));
		}
		return row.toString();
	}
}
