/*
 * Drives LoginActivity and the center-lost dialog against the PlatformServer in the inherited
 * server field. It checks which screen each outcome starts and which toast it shows.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, center lost. */
public class LoginActivityTest extends StandInTest
{
	@Test
	public void rightPasswordOpensTheDeviceList()
	{
		Intent next = started(login("admin", "123456"));
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("admin", next.getStringExtra("channelName"));
	}

	@Test
	public void wrongPasswordOrDeadCenterShowsItsMessageAndOpensNothing() throws Exception
	{
		LoginActivity wrong = login("admin", "654321");
		waitForToast("用户名或密码错误！");
		assertNull(shadowOf(wrong).getNextStartedActivity());

		// With the server closed, nothing answers at the address, so the controller reports
		// LOGIN_NO_RESPONSE.
		server.close();
		LoginActivity dead = login("admin", "123456");
		waitForToast("中心无响应，请检查中心地址！");
		assertNull(shadowOf(dead).getNextStartedActivity());
	}

	@Test
	public void centerLostShowsTheDialogAndItsOkOpensLogin()
	{
		HomeActivity home = home();
		server.dropCenterConnections();
		AlertDialog[] dialog = new AlertDialog[1];
		// Polls until the latest dialog is showing with the lost-connection message, and keeps
		// that dialog for the click.
		waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
				&& "与中心连接异常断开，请重新登录！".equals(String.valueOf(shadowOf(dialog[0]).getMessage())));
		dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's main-thread work before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
