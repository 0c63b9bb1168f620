/*
 * Holds received packets in a fixed ring of 500 preallocated Packet slots, shared by the whole
 * process through getInstance. Receiver threads add copies at the write index, and a consumer
 * takes slots in FIFO order from the read index, both under one private lock.
 */
package cn.cyrelio.mobilevideo.socket;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

public class PacketQueue 
{
	
	private static PacketQueue __pInstance = null;
  private Packet[] pPacketQueue = null;
  private int iPacketCount = 0; //   0-500
  private int iWritePtr = 0;	//0-499
  private int iReadPtr = 0;
  private final byte[] lock = new byte[0];
  
	private PacketQueue()
	{
		pPacketQueue = new Packet[ AlgorithmClass.getMaxPacketCount() ];
		
	  for (int iLoop=0; iLoop < AlgorithmClass.getMaxPacketCount(); iLoop ++)
	  {
		  pPacketQueue[iLoop] = new Packet();
	  }
	}
	
	public static synchronized PacketQueue getInstance()
	{
		if ( __pInstance == null )
		{
			__pInstance = new PacketQueue();
		}
		
		return __pInstance;
	}
	
	/**
	 * Returns false and drops the packet when all 500 slots are full.
	 */
	boolean addPacketToQueue(int iConnectID, byte[] pBuf, int iBufLength)
	{
		boolean bResult = false;
		
		synchronized (lock)
		{
			if (iPacketCount<AlgorithmClass.getMaxPacketCount())
			{
				pPacketQueue[iWritePtr].iBufLength = iBufLength;
				pPacketQueue[iWritePtr].iConnectID = iConnectID;
			  AlgorithmClass.copyArray(pPacketQueue[iWritePtr].pBuf, pBuf, iBufLength);
		
		  	iWritePtr ++;
		  	iPacketCount ++;
		
				if (iWritePtr >= AlgorithmClass.getMaxPacketCount())
				{
					iWritePtr = 0;
				}
			
			bResult = true;
			}		
		
			return bResult;
		}
	}
	
	/**
	 * Returns the slot itself, or null when empty; the writer may refill that slot once it wraps
	 * around to it.
	 */
	public Packet getPacketFromQueue()
	{
		Packet pResult = null;
		
		synchronized(lock)
		{
			if (iPacketCount>0)
			{
			  pResult = pPacketQueue[iReadPtr];
			  iPacketCount --;
			  iReadPtr ++;
		
				if (iReadPtr >= AlgorithmClass.getMaxPacketCount())
				{
				  iReadPtr = 0;
				}
			}
			return pResult;
		}
	}
}
