/*
 * Keeps one process-wide pair of byte buffers, one for audio and one for video, reached through
 * the synchronized getInstance. Producers append chunks with the add methods, and a consumer
 * drains everything gathered so far with the get methods. The two buffers share no state, and
 * clearing one only rewinds its write position.
 */
package cn.cyrelio.mobilevideo.core;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

public class FrameBufClass {

	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static FrameBufClass __pInstance = null;
	
	private MyFrameBufClass pAudioBuf = new MyFrameBufClass();
	private MyFrameBufClass pVideoBuf = new MyFrameBufClass();
	
	private FrameBufClass() {}

	public static synchronized FrameBufClass getInstance() {
		if(__pInstance == null) {
			__pInstance = new FrameBufClass();
		}
		return __pInstance;
	}

    public int getVideoFrameFromBuf(byte[] pBuf, int iDesOffset) {
    	return pVideoBuf.GetFrameFromBuf(pBuf, iDesOffset);
    }
	
    public boolean addToVideoFrameBuf(byte[] pBuf, int iResOffset, int iLength) {
    	return pVideoBuf.AddToFrameBuf(pBuf, iResOffset, iLength);
    }
    
    public void clearVideoFrameBuf() {
    	pVideoBuf.ClearFrameBuf();
    }
    
    public int getAudioFrameFromBuf(byte[] pBuf, int iDesOffset) {
    	return pAudioBuf.GetFrameFromBuf(pBuf, iDesOffset);
    }
	
    public boolean addToAudioFrameBuf(byte[] pBuf, int iResOffset, int iLength) {
    	return pAudioBuf.AddToFrameBuf(pBuf, iResOffset, iLength);
    }
    
    public void clearAudioFrameBuf() {
    	pAudioBuf.ClearFrameBuf();
    }
    
	class MyFrameBufClass {
		private final int iMaxBufSize = 128*1024;//最大存储空间(128kB)
		private int iWritePosition = 0;//写入的位置
		private byte[] pFrameBuf = new byte[iMaxBufSize];//实际存放数据的缓冲区
		
		MyFrameBufClass(){}
		
		void ClearFrameBuf() {
			synchronized (this) {
				iWritePosition = 0;
			}
		}
		
		boolean AddToFrameBuf(byte[] pBuf, int iResOffset, int iLength) {
			// The strict less-than always leaves at least one byte free. For example, with
			// iWritePosition at 131000, a 72-byte chunk gives 131072, which is not below 131072,
			// so the call stores nothing and returns false.
			boolean bResult = (iWritePosition + iLength < iMaxBufSize);
			if(bResult == true) {
				synchronized(this) {
					AlgorithmClass.copyArray(pFrameBuf, iWritePosition, pBuf, iResOffset, iLength);
					iWritePosition += iLength;
				}
			}
			return bResult;
		}
		
		/**
		 * Copies all stored bytes to pBuf at iDesOffset and empties the buffer. Returns the byte
		 * count, or 0 when the buffer is empty. pBuf needs room for up to 131071 bytes.
		 */
		int GetFrameFromBuf(byte[] pBuf, int iDesOffset) {
			int iResult = iWritePosition;
			if(iResult > 0) {
				synchronized(this) {
					iResult = iWritePosition;	// a producer may have added more since the read above
					AlgorithmClass.copyArray(pBuf, iDesOffset, pFrameBuf, 0, iWritePosition);
					// Rewinding to zero makes each drain return every byte added since the
					// previous one; for example, adds of 1000 and 500 come back as one 1500-byte
					// read.
					iWritePosition = 0;
				}
			}
			return iResult;
		}
	}	
}
