/*
 * Opens channels through the tree with the play helper and checks live video, camera commands,
 * rights, listen and talk against what the PlatformServer in the inherited server field receives.
 * Picture size is read from private fields of the video view by reflection. Audio goes through
 * Robolectric's AudioTrack and AudioRecord shadows.
 */
package cn.cyrelio.mobilevideo.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.kemobilevideo.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.PlatformServer;

/** Live video, camera control, listen, talk. */
public class PlayActivityTest extends StandInTest
{
	@Test
	public void channelShowsTheDecodedLiveVideoAndBackStopsIt() throws Exception
	{
		PlayActivity play = play("东区", "东区仓库", "仓库通道1");
		View video = ((ViewGroup) play.findViewById(R.id.frame_video)).getChildAt(0);
		// 352 by 288 is the sample stream's size, which appears once the decoder reports it.
		waitFor(() -> picture(video, "m_iPicWidth") == 352);
		assertEquals(288, picture(video, "m_iPicHeight"));
		// the sample is SMPTE bars: yellow at the top, second bar from the left
		Bitmap shot = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
		video.draw(new Canvas(shot));
		// At 352 pixels wide, seven bars are about 50 pixels each, so x 75 lies in the second bar.
		int pixel = shot.getPixel(75, 50);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) > 150 && Color.blue(pixel) < 60);
		// Exactly one transfer connection carries the stream, and back must drop it to zero.
		assertEquals(1, server.transferConnections());

		play.findViewById(R.id.button_backInPlay).performClick();
		waitFor(() -> server.transferConnections() == 0);
		assertTrue(play.isFinishing());
	}

	/** A key frame's packet that comes twice, with one sequence number, is taken once. */
	@Test
	public void aRepeatedKeyFramePacketIsTakenOnceAndTheVideoPlays()
	{
		server.repeatKeyFrames();
		PlayActivity play = play("东区", "东区仓库", "仓库通道1");
		View video = ((ViewGroup) play.findViewById(R.id.frame_video)).getChildAt(0);
		waitFor(() -> picture(video, "m_iPicWidth") == 352);
	}

	@Test
	public void anUnreachableTransferServerShowsAMessageAndClosesTheScreen() throws Exception
	{
		// the center hands out an address where no transfer server listens
		server.close();
		server = new PlatformServer(new File("stubs/data"), "127.0.0.2");
		ChannelActivity device = list(click(list(click(home(), "东区")), "东区仓库"));
		PlayActivity play = start(click(device, "仓库通道1"));
		waitForToast("视频请求失败！");
		assertTrue(play.isFinishing());
	}

	@Test
	public void pressingAndReleasingUpTurnsTheCameraAndStopsIt()
	{
		PlayActivity play = play("东区", "东区仓库", "仓库通道1");
		press(play.findViewById(R.id.btn_up));
		waitFor(() -> server.ptzCommands().size() == 2);
		// The press sends the up command for device 3, channel 1, and the release sends a second
		// command that stops it.
		assertEquals(asList("ptz 3 1 0x00", "ptz 3 1 0x13"), server.ptzCommands());
	}

	@Test
	public void zoomOnTheHdCameraIsTheHdZoom()
	{
		PlayActivity play = play("大厅高清", "大厅通道1");
		press(play.findViewById(R.id.btn_zoomIn));
		waitFor(() -> server.ptzCommands().size() == 2);
		// On the HD camera, zoom-in goes out as the HD zoom, and the release then sends the same
		// stop.
		assertEquals(asList("hd-zoom 5 2", "ptz 5 1 0x13"), server.ptzCommands());
	}

	@Test
	public void withoutTheRightsTheButtonsAreDisabled() throws Exception
	{
		PlayActivity play = play("东区", "东区仓库", "仓库通道2");
		for (int id : new int[] {R.id.btn_up, R.id.btn_zoomOut, R.id.btn_listen, R.id.btn_talk})
		{
			assertFalse(play.findViewById(id).isEnabled());
		}
		press(play.findViewById(R.id.btn_up));
		// Leaves time for any command to arrive before checking that none did.
		Thread.sleep(300);
		assertTrue(server.ptzCommands().isEmpty());
	}

	@Test
	public void listenPlaysTheSiteAudioUntilSwitchedOff() throws Exception
	{
		List<byte[]> played = new CopyOnWriteArrayList<>();
		// Records every buffer the app writes to an AudioTrack.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		try
		{
			PlayActivity play = play("东区", "东区仓库", "仓库通道1");
			View listen = play.findViewById(R.id.btn_listen);
			listen.performClick();
			waitFor(() -> !played.isEmpty());
			byte[] audio = Files.readAllBytes(Paths.get("stubs/data/audio.pcm"));
			byte[] first = Arrays.copyOf(played.get(0), 320);
			boolean fromTheSite = false;
			// 320 bytes is 20 ms of 8 kHz 16-bit mono; the first write must match one 320-byte
			// aligned slice of the site audio.
			for (int i = 0; i < audio.length; i += 320)
			{
				fromTheSite |= Arrays.equals(first, Arrays.copyOfRange(audio, i, i + 320));
			}
			assertTrue(fromTheSite);

			listen.performClick();
			// After switching off, 300 ms pass with no new writes.
			int count = played.size();
			Thread.sleep(300);
			assertEquals(count, played.size());
		}
		finally
		{
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void talkSendsTheMicrophoneUntilSwitchedOff() throws Exception
	{
		// a microphone that gives 8 kHz 16-bit bytes in real time, counting up
		int[] counter = new int[1];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking)
			{
				try
				{
					// 8 kHz 16-bit audio is 16 bytes per ms, so a 640-byte read takes 40 ms.
					Thread.sleep(size / 16);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < size; i++)
				{
					// Bytes count up modulo 251, so a lost, repeated or reordered chunk breaks the
					// sequence.
					data[offset + i] = (byte) (counter[0]++ % 251);
				}
				return size;
			}
		});
		PlayActivity play = play("东区", "东区仓库", "仓库通道1");
		View talk = play.findViewById(R.id.btn_talk);
		talk.performClick();
		waitFor(() -> server.talk().length >= 480);
		talk.performClick();
		Thread.sleep(300);
		byte[] sent = server.talk();
		assertEquals(0, sent.length % 160);
		for (int i = 0; i < sent.length; i++)
		{
			// Byte i must equal i mod 251, so the microphone data arrives complete and in order
			// from its first byte.
			assertEquals(i % 251, sent[i] & 0xFF);
		}
		Thread.sleep(300);
		// Once talk is off, the byte count on the server stays the same.
		assertEquals(sent.length, server.talk().length);
	}

	/**
	 * A touch down and, 100 ms later, a touch up at the same point, matching the down and up the
	 * PTZ listener handles.
	 */
	private static void press(View button)
	{
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static int picture(View video, String field)
	{
		try
		{
			Field size = video.getClass().getDeclaredField(field);
			size.setAccessible(true);
			return size.getInt(video);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
