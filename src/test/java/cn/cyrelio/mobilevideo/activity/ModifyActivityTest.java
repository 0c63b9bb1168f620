/*
 * Opens the change-password screen from the root list and submits two attempts for admin. It
 * checks the server's stored password and whether the screen closes.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.example.kemobilevideo.R;

import org.junit.Test;

/** Change the password. */
public class ModifyActivityTest extends StandInTest
{
	@Test
	public void aWrongOldPasswordIsRefusedAndTheRightOneReplacesIt()
	{
		HomeActivity home = home();
		View modify = home.findViewById(R.id.btn_modifyPwd);
		assertEquals(View.VISIBLE, modify.getVisibility());
		modify.performClick();
		ModifyActivity screen = start(shadowOf(home).getNextStartedActivity());

		// A wrong old password leaves 123456 on the server and keeps the screen open.
		type(screen, "000000", "654321");
		waitForToast("密码修改失败，请检查原密码！");
		assertEquals("123456", server.password("admin"));
		assertFalse(screen.isFinishing());

		type(screen, "123456", "654321");
		waitForToast("密码修改成功！");
		assertEquals("654321", server.password("admin"));
		assertTrue(screen.isFinishing());
	}

	/**
	 * Fills both boxes and clicks OK; the request then runs on the screen's own thread, so callers
	 * wait for the toast.
	 */
	private static void type(ModifyActivity screen, String oldPassword, String newPassword)
	{
		((EditText) screen.findViewById(R.id.editText_oldPwd)).setText(oldPassword);
		((EditText) screen.findViewById(R.id.editText_newPwd)).setText(newPassword);
		screen.findViewById(R.id.btn_modifyOk).performClick();
	}
}
