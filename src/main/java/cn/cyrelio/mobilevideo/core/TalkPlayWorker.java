/*
 * Streams microphone audio to the talk channel. run records 8 kHz mono 16-bit PCM in chunks of the
 * platform's minimum buffer size and passes each positive read to KaerController.doTalk for iVid
 * and bChildId. It stops once KillThread or an interrupt is seen between reads.
 */
package cn.cyrelio.mobilevideo.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone, 8 kHz, mono, 16-bit PCM, and hands what it reads to KaerController.doTalk.
 * Ends on KillThread() or interrupt().
 */
class TalkPlayWorker extends Thread
{
	private static final int SAMPLE_RATE = 8000;

	private final int iVid;
	private final byte bChildId;
	private volatile boolean running = true;

	TalkPlayWorker(int iVid, byte bChildId)
	{
		this.iVid = iVid;
		this.bChildId = bChildId;
	}

	void KillThread()
	{
		running = false;
	}

	@Override
	public void run()
	{
		int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufSize);
		byte[] talkBuf = new byte[bufSize];
		KaerController controller = KaerController.getInstance();
		try
		{
			audioRecord.startRecording();
			while (running && !isInterrupted())
			{
				int bytesRead = audioRecord.read(talkBuf, 0, talkBuf.length);
				if (bytesRead > 0)
				{
					// The next read reuses talkBuf, and only its first bytesRead bytes are new.
					controller.doTalk(iVid, bChildId, bytesRead, talkBuf);
				}
			}
			audioRecord.stop();
		}
		finally
		{
			// Release runs even if recording fails to start or stop.
			audioRecord.release();
		}
		System.out.println(">>>>>>>>TalkPlayWorker exit");
	}
}
