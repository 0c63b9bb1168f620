package cn.cyrelio.mobilevideo.service;

/**
 * 实时视频状态监听接口, called on worker threads.
 */
public interface VideoListener
{
	void onVideoLost();

	void onVideoFail();

	void onVideoOK();

	void onVideoTypeUnsupport();
}
