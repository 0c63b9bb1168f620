package cn.cyrelio.mobilevideo.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthorityValidateTest
{
	private static final int ALL = AuthorityValidate.PTZ_MASK | AuthorityValidate.TALK_MASK | AuthorityValidate.LISTEN_MASK;

	/** Rights stand on the channel, else on its device, else on the nearest group that has them. */
	@Test
	public void channelThenDeviceThenGroupRights()
	{
		Context context = RuntimeEnvironment.getApplication();
		DBManager db = new DBManager(context);
		// nodeID, name, type, DeviceID, parentID, inforID, state, isStart, CloudCtrl, Listen, Talk, Played, HardVer, alert
		db.insert("-1,'root',0,'',0,0,-1,0,1,1,1,1,'',0");
		db.insert("-2,'group',1,'',-1,0,-1,0,1,0,1,1,'',0");
		db.insert("-3,'inner group',1,'',-2,0,-1,0,0,0,0,0,'',0");
		db.insert("768,'device 3',2,'',-2,3,1,0,0,1,0,1,'',0");
		db.insert("769,'channel 1',3,'',768,0,-1,1,1,1,1,1,'',0");
		db.insert("770,'channel 2',3,'',768,0,-1,1,1,1,1,0,'',0");
		db.insert("1024,'device 4',2,'',-3,4,1,0,0,0,0,0,'',0");
		db.insert("1025,'channel 1',3,'',1024,0,-1,1,0,0,0,0,'',0");

		assertEquals(ALL, AuthorityValidate.validate(context, 3, (byte) 1));
		assertEquals(AuthorityValidate.LISTEN_MASK, AuthorityValidate.validate(context, 3, (byte) 2));
		assertEquals(AuthorityValidate.PTZ_MASK | AuthorityValidate.TALK_MASK, AuthorityValidate.validate(context, 4, (byte) 1));
		assertEquals(0, AuthorityValidate.validate(context, 9, (byte) 1));
	}
}
