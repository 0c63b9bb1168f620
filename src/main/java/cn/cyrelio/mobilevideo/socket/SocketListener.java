package cn.cyrelio.mobilevideo.socket;

/**
 * Reports of a ClientSocket's reader thread.
 */
public interface SocketListener
{
	void onPacket();

	void onConnLost();
}
