/*
 * Keeps one TCP client connection and turns its byte stream into packets. connect opens the socket
 * with a two-second timeout and starts a thread whose run calls receive. receive reads a 6-byte
 * header, takes the total length from it, reads the rest, and copies each complete packet into the
 * process-wide PacketQueue tagged with this connection's ID. send writes raw bytes from the
 * caller's thread, and both directions report failure through SocketListener.onConnLost.
 * disconnect must run before a later connect, since connect does nothing while a socket is held.
 */
package cn.cyrelio.mobilevideo.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import cn.cyrelio.mobilevideo.util.AlgorithmClass;

final public class ClientSocket implements Runnable 
{

	/**
	 * Shared by all instances and bumped on each successful connect, so the first connection gets
	 * ID 1 and the next gets 2, whichever instance opens it.
	 */
	private static int iClientID = 0;
	private PacketQueue packetQueue = PacketQueue.getInstance();
	private SocketListener socketListener = null;

	private ClientSocket()
	{

	}
	
	public ClientSocket(SocketListener socketListener)
	{
		this.socketListener = socketListener;
	}

	private int iCurrentClientID = 0;
	private Socket	m_socket = null;
	private DataOutputStream m_Sender = null;
	private DataInputStream m_Recver = null;
	private	boolean bThreadRun = false;
	private	Thread pThread = null;
	private long iIdleStartTime = 0;
	/**
	 * Set by disconnect so that the read failure it causes in receive is not reported as a lost
	 * connection; connect clears it again.
	 */
	private boolean userTrigDisconnect = false;
	
	public int getConnectID()
	{
	  return iCurrentClientID;
	}
	
	public long idleDuration()
	{	
	  return (System.currentTimeMillis() - iIdleStartTime);
	}
	
	private void idle()
	{
		iIdleStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns the new connection ID, or -1 when the connect fails or a socket is already open.
	 */
	public int connect(String strIP, int iPort) 
	{
		System.out.println(">>>>>>>>connect ip "+strIP);
		int iResult = -1;
		try 
		{
			if ( m_socket == null )
			{
				System.out.println(">>>>>>>> ClientSocket connect()-----m_socket==null new");
				m_socket = new Socket();
				InetSocketAddress remoteAddr = new InetSocketAddress(strIP, iPort);
				m_socket.connect(remoteAddr, 2000);
				m_socket.setKeepAlive(true);
				if (m_socket != null) 
				{
					m_Recver = new DataInputStream(m_socket.getInputStream());
					m_Sender = new DataOutputStream(m_socket.getOutputStream());
					idle();
					bThreadRun = true;
					pThread = new Thread(this);
					pThread.start();
					iClientID++;
					iCurrentClientID = iClientID;
					iResult = iCurrentClientID;
				} 
	
			}else
			{
				System.out.println(">>>>>>>> ClientSocket connect()-----m_socket != null");
			}
		} catch (IOException e) 
		{
			e.printStackTrace();
			// A failed connect leaves no socket behind, so the next call can connect again.
			try
			{
				m_socket.close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			m_socket = null;
		}
		userTrigDisconnect = false;
		return iResult;
	}
	
	/**
	 * Returns true only if the write finished; the lock on this instance keeps writes from two
	 * threads from interleaving.
	 */
	public boolean send(byte pBuf[], int iBufLength) 
	{
		boolean bResult = false;
		DataOutputStream sender = m_Sender;	// disconnect() on another thread may null m_Sender
		
		if (sender != null) 
		{
			try 
			{
				synchronized(this)
				{
					sender.write(pBuf, 0, iBufLength);
					bResult = true;
				}
			} catch (IOException e) 
			{
				e.printStackTrace();
				socketListener.onConnLost();
			}
		}else
		{
			System.out.println(">>>>>>>> ClientSocket    send()    m_Sender==null");
			socketListener.onConnLost();
		}
		return bResult;
	}
	

	public void disconnect() 
	{
		userTrigDisconnect = true;
		bThreadRun = false;
		try {
			Thread.sleep(50);
			if (m_socket != null) 
			{
				if (m_Recver!=null) 
				{
					m_Recver.close();
					System.out.println(">>>>>>>> disconnect()-----m_Recver!=null close()");
				  m_Recver = null;
				}

				if (m_Sender!=null) 
				{
				  m_Sender.close();
				  System.out.println(">>>>>>>> disconnect()-----m_Sender!=null close()");
				  m_Sender = null;
		    	}

				if (pThread!=null) 
				{
					pThread.interrupt();
					System.out.println(">>>>>>>> disconnect()-----pThread!=null interrupt()");
				}

				if (m_socket!=null) 
				{
					m_socket.close();
				  m_socket = null;
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Works on two counters: iWritePosition bytes are already in the buffer and iHopeReadLength
	 * more are wanted. A short read moves both. A full read either completes the header, which
	 * sets the body length, or completes a packet. Example: a header with length 106 asks for 100
	 * more bytes, after which the position is 106 and the packet is queued. A length of 6 gives a
	 * zero body, so the header alone is queued.
	 */
	private void receive() throws ArrayIndexOutOfBoundsException
	{
		byte[] pRecvBuf = new byte[ AlgorithmClass.getDefaultBufferSize() ];
    
    int iReadLength = 0;
    int iWritePosition = 0;
    int iHopeReadLength = AlgorithmClass.getDefaultProtocolHeadLength();

		boolean notified = false;
 
		while (bThreadRun) 
		{
		  if ((m_Recver != null)) 
			{
			  try 
			  {
			    if (iHopeReadLength <= 0)
		      {
			       throw new  RuntimeException(">>>>>>>>hopereadlength<0 error");
		      }

				  iReadLength = m_Recver.read(pRecvBuf, iWritePosition, iHopeReadLength);
				  if (iReadLength == -1) throw new IOException("connection closed by peer");
				  if ((iReadLength != -1)&&(iReadLength<=iHopeReadLength)) 
				  {
				    if (iReadLength==iHopeReadLength) 
				    {
					    iWritePosition = iWritePosition + iReadLength;
					    if (iWritePosition == AlgorithmClass.getDefaultProtocolHeadLength()) 
					    {
						    // header complete: the total packet length is stored at offset 2
						    iHopeReadLength = AlgorithmClass.getIntValue( pRecvBuf, 2);
						    iHopeReadLength -= AlgorithmClass.getDefaultProtocolHeadLength();
						    // A length under 6, or one over the 3072-byte buffer such as 4000,
						    // resets to a fresh header read instead of overrunning pRecvBuf.
						    if ((iHopeReadLength < 0) || (iHopeReadLength + iWritePosition) > AlgorithmClass.getDefaultBufferSize())
						    {
					        iWritePosition = 0;
					        iHopeReadLength = AlgorithmClass.getDefaultProtocolHeadLength();
					        continue;
						    }
						    if (iHopeReadLength > 0)
						    {
						      continue;
						    }
					    }
					    // The queue copies the bytes, so pRecvBuf can be reused at once; when 500
					    // packets are waiting the add returns false and this packet is dropped.
					    packetQueue.addPacketToQueue(getConnectID(), pRecvBuf, iWritePosition);
					    // onPacket fires once per receive loop, on the first packet only; later
					    // packets are just queued.
					    if(!notified)
					    {
					    	socketListener.onPacket();
					    	notified = true;
					    	System.out.println(">>>>>>>> ClientSocket receive() after onPacket()");
					    }
					    idle();
					    iWritePosition = 0;
					    iHopeReadLength = AlgorithmClass.getDefaultProtocolHeadLength();
							continue;
				    }
				
				    if (iReadLength < iHopeReadLength) 
				    {
              iWritePosition += iReadLength;
              iHopeReadLength -= iReadLength;
				    }
				  } 
			  }catch (Exception e) 
			  {
				   e.printStackTrace();
					// Any read failure ends the loop, and the listener hears of it only if
					// disconnect did not cause it.
					if(!userTrigDisconnect) 
					{
						socketListener.onConnLost();
						System.out.println(">>>>>>>> ClientSocket receive() after onConnLost()");
					}else
					{
						System.out.println(">>>>>>>> ClientSocket receive() userTrigDisconnect");
					}
					break;
			  }
		  }else
		  {
		  	break;
		  }
	  }
	}

	@Override
	public void run() 
	{
		receive();
	}

}
