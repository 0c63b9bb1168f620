package cn.cyrelio.mobilevideo.core;

/**
 * Hands a reply from the protocol thread to the thread that waits for it. A wakeup with nobody
 * waiting is not kept.
 */
class Notifier
{
	private boolean woken = false;
	private boolean waiting = false;

	synchronized void wakeup()
	{
		if (waiting)
		{
			woken = true;
			notifyAll();
		}
	}

	/**
	 * @return true if woken during the wait, false when the time ran out
	 */
	synchronized boolean waitForReply(int iTimeOut)
	{
		long end = System.currentTimeMillis() + iTimeOut;
		woken = false;
		waiting = true;
		try
		{
			long left = iTimeOut;
			while (!woken && left > 0)
			{
				wait(left);
				left = end - System.currentTimeMillis();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			waiting = false;
		}
		return woken;
	}
}
