/*
 * Runs a loop on its own thread that takes each chunk of audio from FrameBufClass and writes it to
 * a streaming AudioTrack, sleeping 10 ms when nothing is buffered; the track is released however
 * the loop ends.
 */
package cn.cyrelio.mobilevideo.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the site's audio that ProtocolProcessor collects in FrameBufClass: 8 kHz, mono, 16-bit
 * PCM. Ends on KillThread() or interrupt().
 */
class AudioPlayWorker extends Thread
{
	private static final int SAMPLE_RATE = 8000;

	/**
	 * Volatile so that the loop in run sees a KillThread call made on another thread.
	 */
	private volatile boolean running = true;

	void KillThread()
	{
		running = false;
	}

	@Override
	public void run()
	{
		int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		byte[] audioBuf = new byte[128 * 1024];
		FrameBufClass frameBuf = FrameBufClass.getInstance();
		try
		{
			audioTrack.play();
			while (running && !isInterrupted())
			{
				int bytesRead = frameBuf.getAudioFrameFromBuf(audioBuf, 0);
				if (bytesRead > 0)
				{
					audioTrack.write(audioBuf, 0, bytesRead);
				} else
				{
					sleep(10);
				}
			}
			// Reached only when the loop ends by its own check; an interrupt during sleep skips
			// stop, but finally still releases the track.
			audioTrack.stop();
		}
		catch (InterruptedException e)
		{
			System.out.println(">>>>>>>>AudioPlayWorker interrupted");
		}
		finally
		{
			audioTrack.release();
		}
		System.out.println(">>>>>>>>AudioPlayWorker exit");
	}
}
