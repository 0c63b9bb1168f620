package cn.cyrelio.mobilevideo.socket;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

/**
 * One received packet, header included. PacketQueue copies into pBuf, so it is allocated here.
 */
public class Packet
{
	public byte[] pBuf = new byte[AlgorithmClass.getDefaultBufferSize()];
	public int iBufLength = 0;
	public int iConnectID = 0;
}
