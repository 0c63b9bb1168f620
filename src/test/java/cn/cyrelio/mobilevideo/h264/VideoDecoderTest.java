package cn.cyrelio.mobilevideo.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest
{
	/** The decoder finds each NAL unit, starts at the SPS and draws the pictures. */
	@Test
	public void decodesTheSampleFedInPiecesIntoRgb565Pixels() throws Exception
	{
		byte[] out = new byte[1920 * 1080 * 2];
		List<String> sizes = decodeInPieces(Files.readAllBytes(Paths.get("stubs/data/sample.h264")), out);

		assertTrue(sizes.toString(), sizes.contains("352x288"));
		assertTrue(sizes.toString(), !sizes.contains("error"));
		// yellow bar of the SMPTE pattern at x 75, y 50, as RGB_565 little-endian
		int at = (50 * 1920 + 75) * 2;
		int pixel = (out[at] & 0xFF) | (out[at + 1] & 0xFF) << 8;
		assertTrue(Integer.toHexString(pixel), (pixel >> 11) > 18 && ((pixel >> 5) & 0x3F) > 37 && (pixel & 0x1F) < 8);
	}

	/** Start codes of three bytes (00 00 01) part the NAL units as four-byte ones do. */
	@Test
	public void findsTheNalUnitsOfAStreamWithThreeByteStartCodes() throws Exception
	{
		String sample = new String(Files.readAllBytes(Paths.get("stubs/data/sample.h264")), StandardCharsets.ISO_8859_1);
		byte[] stream = sample.replace("\0\0\0\1", "\0\0\1").getBytes(StandardCharsets.ISO_8859_1);
		List<String> sizes = decodeInPieces(stream, new byte[1920 * 1080 * 2]);
		assertTrue(sizes.toString(), sizes.contains("352x288"));
		assertTrue(sizes.toString(), !sizes.contains("error"));
	}

	/** A NAL unit longer than 128 KB, here filler data after the first picture, is taken whole. */
	@Test
	public void takesANalUnitLongerThanItsFirstBuffer() throws Exception
	{
		byte[] sample = Files.readAllBytes(Paths.get("stubs/data/sample.h264"));
		byte[] filler = new byte[200 * 1024];
		Arrays.fill(filler, (byte) 0xFF);
		System.arraycopy(new byte[] {0, 0, 0, 1, 12}, 0, filler, 0, 5);
		filler[filler.length - 1] = (byte) 0x80;
		// the first P slice starts at 985, after the SPS, PPS and IDR slice
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(sample, 0, 985);
		stream.write(filler);
		stream.write(sample, 985, sample.length - 985);
		List<String> sizes = decodeInPieces(stream.toByteArray(), new byte[1920 * 1080 * 2]);
		assertTrue(sizes.toString(), sizes.contains("352x288"));
		assertTrue(sizes.toString(), !sizes.contains("error"));
	}

	/**
	 * Feeds the stream in pieces that cut through start codes, as FrameBufClass hands it on, and
	 * gives the picture size of each decoded NAL unit.
	 */
	private static List<String> decodeInPieces(byte[] stream, byte[] out)
	{
		VideoDecoder decoder = VideoDecoder.getInstance();
		assertEquals(0, decoder.initDecoder(1920, 1080));
		List<String> sizes = new ArrayList<>();
		VideoDecoderListener listener = new VideoDecoderListener()
		{
			@Override
			public void onDecoded(int iWidth, int iHeight)
			{
				sizes.add(iWidth + "x" + iHeight);
			}

			@Override
			public void onDecodeError()
			{
				sizes.add("error");
			}
		};
		// pieces of 7 bytes cut through many of the start codes
		byte[] piece = new byte[7];
		for (int at = 0; at < stream.length; at += piece.length)
		{
			int length = Math.min(piece.length, stream.length - at);
			System.arraycopy(stream, at, piece, 0, length);
			decoder.decode(piece, length, out, listener);
		}
		decoder.UninitDecoder();
		return sizes;
	}
}
