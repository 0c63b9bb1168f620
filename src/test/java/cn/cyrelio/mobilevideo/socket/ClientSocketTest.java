/*
 * Drives ClientSocket against a loopback ServerSocket. The first test writes packets in pieces and
 * checks that PacketQueue gets each one whole, tagged with the connect ID, and that closing the
 * peer calls onConnLost. The second checks that a refused connect returns -1 and does not block a
 * later connect.
 */
package cn.cyrelio.mobilevideo.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ClientSocketTest
{
	/**
	 * A packet that comes in pieces is queued whole, a header-only packet is queued too, and a peer
	 * that closes the connection is reported as lost.
	 */
	@Test
	public void packetsInPiecesAreQueuedWholeAndAClosedPeerIsALostConnection() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			CountDownLatch lost = new CountDownLatch(1);
			ClientSocket client = new ClientSocket(new SocketListener()
			{
				@Override
				public void onPacket()
				{
				}

				@Override
				public void onConnLost()
				{
					lost.countDown();
				}
			});
			int connectID = client.connect(server.getInetAddress().getHostAddress(), server.getLocalPort());
			// The header is 0xFF, the type, then the total length 10 as a little-endian int; four
			// payload bytes follow.
			byte[] packet = {(byte) 0xFF, (byte) 0x8B, 10, 0, 0, 0, 1, 2, 3, 4};
			try (Socket peer = server.accept())
			{
				OutputStream out = peer.getOutputStream();
				// The packet is split 3 + 5 + 2 with pauses, so the reader likely sees a header
				// cut short and then a payload cut short, and must join them.
				out.write(packet, 0, 3);
				out.flush();
				Thread.sleep(50);
				out.write(packet, 3, 5);
				out.flush();
				Thread.sleep(50);
				out.write(packet, 8, 2);
				// A header-only packet of length 6, sent right behind the first packet's tail, so
				// both may come in one read.
				out.write(new byte[] {(byte) 0xFF, (byte) 0x82, 6, 0, 0, 0});
				out.flush();

				Packet first = next();
				assertEquals(connectID, first.iConnectID);
				assertEquals(10, first.iBufLength);
				assertArrayEquals(packet, Arrays.copyOf(first.pBuf, 10));
				Packet second = next();
				assertEquals(6, second.iBufLength);
				assertEquals((byte) 0x82, second.pBuf[1]);
			}
			// Leaving the try closes the peer, so the client's reader sees end of stream and must
			// report it within two seconds.
			assertTrue(lost.await(2, TimeUnit.SECONDS));
			client.disconnect();
		}
	}

	/** A connect that is refused leaves no socket behind, so the next connect goes through. */
	@Test
	public void aRefusedConnectDoesNotBlockTheNextOne() throws Exception
	{
		ClientSocket client = new ClientSocket(new SocketListener()
		{
			@Override
			public void onPacket()
			{
			}

			@Override
			public void onConnLost()
			{
			}
		});
		int closedPort;
		// Binding port 0 and closing at once gives a port that nothing listens on, so the connect
		// below is refused.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = gone.getLocalPort();
		}
		assertEquals(-1, client.connect("127.0.0.1", closedPort));
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// A positive ID shows a new connection went through after the failed one.
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()) > 0);
			client.disconnect();
		}
	}

	/**
	 * Polls the shared PacketQueue singleton every 10 ms, up to 200 times (about two seconds),
	 * then fails.
	 */
	private static Packet next() throws InterruptedException
	{
		for (int i = 0; i < 200; i++)
		{
			Packet packet = PacketQueue.getInstance().getPacketFromQueue();
			if (packet != null)
			{
				return packet;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no packet queued");
	}
}
