package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import cn.cyrelio.mobilevideo.core.KaerController;

import com.example.kemobilevideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

/**
 * Runs the app's screens against the stand-in center and transfer server, as a user does: each
 * screen is started from the intent that the screen before it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest
{
	protected PlatformServer server;
	private boolean loggedIn;

	@Before
	public void startStandIn() throws Exception
	{
		// a device with its card in: the tree file is kept there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new PlatformServer(new File("stubs/data"));
	}

	@After
	public void stopStandIn() throws Exception
	{
		if (loggedIn)
		{
			KaerController.getInstance().stopRealTimeVideo();
			KaerController.getInstance().logout();
		}
		server.close();
	}

	/** Types the center's address, the user and the password on the launcher and logs in. */
	protected LoginActivity login(String user, String password)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editText_ip)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.editText_user)).setText(user);
		((EditText) login.findViewById(R.id.editText_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		loggedIn = true;
		return login;
	}

	/** The device list that a right login opens, once it shows. */
	protected HomeActivity home()
	{
		return (HomeActivity) list(started(login("admin", "123456")));
	}

	/** Waits for the screen that an activity starts. */
	protected static Intent started(Activity from)
	{
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent)
	{
		try
		{
			Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(screen, intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Starts a list screen and waits until its list shows. */
	protected static ChannelActivity list(Intent intent)
	{
		ChannelActivity screen = start(intent);
		waitFor(() -> screen.adapter != null);
		return screen;
	}

	/** Clicks the row of that name and returns what it started, or null. */
	protected static Intent click(ChannelActivity screen, String name)
	{
		int position = names(screen).indexOf(name);
		assertTrue(name + " in " + names(screen), position >= 0);
		screen.list.performItemClick(null, position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Opens the play screen of a channel through the lists and waits for its video view. */
	protected PlayActivity play(String... path)
	{
		ChannelActivity screen = home();
		for (int i = 0; i < path.length - 1; i++)
		{
			screen = list(click(screen, path[i]));
		}
		PlayActivity play = start(click(screen, path[path.length - 1]));
		waitFor(() -> ((android.view.ViewGroup) play.findViewById(R.id.frame_video)).getChildCount() == 1);
		return play;
	}

	protected static List<String> names(ChannelActivity screen)
	{
		List<String> names = new ArrayList<>();
		for (Map<String, Object> row : screen.data)
		{
			names.add((String) row.get("name"));
		}
		return names;
	}

	protected static Object icon(ChannelActivity screen, String name)
	{
		return screen.data.get(names(screen).indexOf(name)).get("img");
	}

	protected static void waitForToast(String text)
	{
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
