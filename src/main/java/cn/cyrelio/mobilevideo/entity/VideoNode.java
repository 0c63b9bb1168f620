package cn.cyrelio.mobilevideo.entity;

/**
 * The transfer server that the center hands out for a video request.
 */
public class VideoNode
{
	public int iResult = -1;	// 0 once the center has answered
	public int iIp;				// 转发服务器地址
	public int iPort;			// 转发服务器端口
}
