/*
 * Unit tests for AlgorithmClass: hex output of encode, IPv4 string and int conversion both ways,
 * nested folder creation and deletion, and the little-endian value codecs and packet header that
 * the protocol uses.
 */
package cn.cyrelio.mobilevideo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class AlgorithmClassTest
{
	@Test
	public void encodeGivesTheHexOfTheEncryptedText()
	{
		String hex = AlgorithmClass.encode("123456");
		assertTrue(hex, hex.matches("([0-9a-f]{2})+"));
		// The hex decodes back to 16 bytes, more than the six input characters.
		assertEquals(16, AlgorithmClass.convertHexString(hex).length);
	}

	@Test
	public void ipToIntAndIntToIpRoundTripLowAndHighAddresses()
	{
		assertEquals("10.1.2.3", AlgorithmClass.intToIp(AlgorithmClass.ipToInt("10.1.2.3")));
		// Bytes 192 and 200 are above 127, so they are negative as Java bytes, and this address
		// checks that case.
		assertEquals("192.168.1.200", AlgorithmClass.intToIp(AlgorithmClass.ipToInt("192.168.1.200")));
	}

	@Test
	public void createFolderMakesNestedFoldersAndDeleteFolderRemovesThemWithTheirFiles() throws Exception
	{
		File root = Files.createTempDirectory("folders").toFile();
		File nested = new File(root, "a/b");
		assertTrue(AlgorithmClass.createFolder(nested.getPath()));
		assertTrue(new File(nested, "xml.data").createNewFile());
		assertTrue(AlgorithmClass.deleteFolder(root));
		assertFalse(root.exists());
	}

	@Test
	public void protocolCodecs()
	{
		byte[] buf = new byte[16];
		AlgorithmClass.setIntValue(buf, 2, 0x89ABCDEF);
		// Little-endian: the low byte EF goes first, at offset 2.
		assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89}, Arrays.copyOfRange(buf, 2, 6));
		assertEquals(0x89ABCDEF, AlgorithmClass.getIntValue(buf, 2));

		AlgorithmClass.setWordValue(buf, 8, (short) 0x1234);
		assertEquals(0x34, buf[8]);
		assertEquals(0x1234, AlgorithmClass.getWordValue(buf, 8));
		AlgorithmClass.setWordValue(buf, 8, (short) 0xFFFE);
		// Reading 0xFFFE back as -2 shows that getWordValue sign-extends the 16-bit value.
		assertEquals(-2, AlgorithmClass.getWordValue(buf, 8));

		// the transfer server's address comes in network order: 7F 00 00 01 is 127.0.0.1
		int address = AlgorithmClass.reverseIntValue(AlgorithmClass.getIntValue(new byte[] {0x7F, 0, 0, 1}, 0));
		assertEquals("127.0.0.1", AlgorithmClass.intToIp(address));

		byte[] packet = new byte[16];
		// The returned total is a 6-byte header plus 4 payload bytes, so 10; it is also written as
		// a little-endian int at offset 2, after 0xFF and the type.
		assertEquals(10, AlgorithmClass.makePackage(packet, (byte) 0x8B, 4));
		assertEquals((byte) 0xFF, packet[0]);
		assertEquals((byte) 0x8B, packet[1]);
		assertEquals(10, AlgorithmClass.getIntValue(packet, 2));
	}
}
