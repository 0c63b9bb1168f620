/*
 * Checks the device tree screens against the PlatformServer in the inherited server field, which
 * serves the tree from stubs/data. Tests open the root HomeActivity, click rows to start child
 * lists, and read row names and icons through StandInTest helpers; click returns null when a row
 * opens nothing. Other tests break the tree fetch with a corrupt line, an unwritable file or a
 * destroyed screen, and one test arms and disarms an alarm zone.
 */
package cn.cyrelio.mobilevideo.activity;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cyrelio.mobilevideo.core.KaerController;

import com.example.kemobilevideo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.PlatformServer;

/** Device tree, groups and devices, search, alarm zones. */
public class ChannelActivityTest extends StandInTest
{
	@Test
	public void rootListShowsGroupsAndDevicesWithTheirIcons()
	{
		HomeActivity home = home();
		assertEquals(asList("东区", "大厅高清", "报警主机"), names(home));
		assertEquals(R.drawable.home, icon(home, "东区"));
		assertEquals(R.drawable.online, icon(home, "大厅高清"));
		// the row's icon loads: the green placeholder of an online device
		ImageView row = (ImageView) home.list.getChildAt(1).findViewById(R.id.img);
		// The placeholder bitmap of an online device is green at its center, rgb 46, 125, 50.
		Bitmap online = ((BitmapDrawable) row.getDrawable()).getBitmap();
		assertEquals(Color.rgb(46, 125, 50), online.getPixel(online.getWidth() / 2, online.getHeight() / 2));
		// the stored tree maps a device's DeviceID to its inforID
		assertEquals(5, KaerController.getInstance().mac2NodeID("001A2B3C4D05"));
		assertEquals(-1, KaerController.getInstance().mac2NodeID("FFFFFFFFFFFF"));
	}

	@Test
	public void groupAndOnlineDevicesOpenTheirChildrenAndAnOfflineDeviceDoesNot()
	{
		HomeActivity home = home();
		ChannelActivity group = list(click(home, "东区"));
		assertEquals(asList("东区仓库", "东区门卫"), names(group));
		assertEquals(R.drawable.online, icon(group, "东区仓库"));
		assertEquals(R.drawable.offline, icon(group, "东区门卫"));

		// An offline device starts nothing and only shows a toast.
		assertNull(click(group, "东区门卫"));
		waitForToast("设备不在线！");

		// a channel with IsStart 0 is not listed
		ChannelActivity device = list(click(group, "东区仓库"));
		assertEquals(asList("仓库通道1", "仓库通道2"), names(device));
		assertEquals(R.drawable.channel, icon(device, "仓库通道1"));

		// Zone icons follow the alert flag: chefang for disarmed, bufang for armed.
		ChannelActivity alarm = list(click(home, "报警主机"));
		assertEquals(asList("防区1", "防区2", "防区3", "防区4"), names(alarm));
		assertEquals(R.drawable.chefang, icon(alarm, "防区1"));
		assertEquals(R.drawable.bufang, icon(alarm, "防区2"));
	}

	@Test
	public void searchListsTheMatchingGroupsAndDevices()
	{
		HomeActivity home = home();
		EditText box = home.findViewById(R.id.editText_needFindDeviceName);
		View find = home.findViewById(R.id.btn_findDevice);
		assertEquals(View.VISIBLE, box.getVisibility());

		// an empty text starts no search
		find.performClick();
		assertNull(shadowOf(home).getNextStartedActivity());

		box.setText("东区");
		find.performClick();
		// The group and both devices whose names contain the text are listed, each with its usual
		// state icon.
		ChannelActivity found = list(shadowOf(home).getNextStartedActivity());
		assertEquals(asList("东区", "东区仓库", "东区门卫"), names(found));
		assertEquals(R.drawable.offline, icon(found, "东区门卫"));
	}

	/** A tree line whose number can't be read ends the fetch as failed: the list shows, empty. */
	@Test
	public void anUnreadableTreeEndsTheFetchWithAnEmptyList() throws Exception
	{
		File data = Files.createTempDirectory("data").toFile();
		for (File file : new File("stubs/data").listFiles())
		{
			Files.copy(file.toPath(), new File(data, file.getName()).toPath());
		}
		Path tree = new File(data, "tree.xml").toPath();
		// ISO-8859-1 maps each byte to one char and back, so only the replaced attribute changes
		// in the copy.
		String text = new String(Files.readAllBytes(tree), StandardCharsets.ISO_8859_1);
		Files.write(tree, text.replace("InforID=\"4\"", "InforID=\"4a\"").getBytes(StandardCharsets.ISO_8859_1));
		server.close();
		// The server now serves the copy, whose InforID 4a cannot be read as a number.
		server = new PlatformServer(data);
		assertEquals(emptyList(), names(home()));
	}

	/** A tree file that can't be written is a failed fetch, not the table of the fetch before. */
	@Test
	public void aTreeFileThatCannotBeWrittenIsAFailedFetch()
	{
		HomeActivity home = home();
		File file = new File(KaerController.m_testfilename);
		// A directory at the tree file's path makes its write fail, so getNodes must return null,
		// not the table that the home() fetch left.
		assertTrue(file.delete() && file.mkdir());
		assertNull(KaerController.getInstance().getNodes(home, null));
		// Removes the directory so later tests can write the file again.
		file.delete();
	}

	@Test
	public void leavingTheListBeforeItsFetchEndsCrashesNothing() throws Exception
	{
		Intent intent = started(login("admin", "123456"));
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try
		{
			// Threads alive at this point are skipped below; only fetch threads started by this
			// screen are joined.
			Set<Thread> running = Thread.getAllStackTraces().keySet();
			// The screen is destroyed right after setup, so its fetch can end after the screen is
			// gone.
			Robolectric.buildActivity(HomeActivity.class, intent).setup().destroy();
			for (Thread fetch : Thread.getAllStackTraces().keySet())
			{
				// Inner classes of ChannelActivity have names that start with its name, such as
				// ChannelActivity$1; each gets up to 15 seconds.
				if (!running.contains(fetch) && fetch.getClass().getName().startsWith(ChannelActivity.class.getName()))
				{
					fetch.join(15000);
				}
			}
			// Runs whatever the fetch posted to the main thread after the destroy, which is where
			// a crash would show up.
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			// The default handler is restored even if the test fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(emptyList(), crashes);
	}

	@Test
	public void clickingAZoneArmsItAndClickingAgainDisarmsIt()
	{
		ChannelActivity alarm = list(click(home(), "报警主机"));
		click(alarm, "防区1");
		waitForToast("布防成功！");
		// Arming zone 1 flips only the first of the four zone bytes the server keeps, from 0 to 1.
		assertArrayEquals(new byte[] {1, 1, 0, 0}, server.zones(6));
		assertEquals(R.drawable.bufang, icon(alarm, "防区1"));

		click(alarm, "防区1");
		waitForToast("撤防成功！");
		assertArrayEquals(new byte[] {0, 1, 0, 0}, server.zones(6));
		assertEquals(R.drawable.chefang, icon(alarm, "防区1"));
	}
}
