package cn.cyrelio.mobilevideo.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest
{
	/**
	 * The stream comes in pieces that cut through start codes, as FrameBufClass hands it on; the
	 * decoder still finds each NAL unit, starts at the SPS and draws the pictures.
	 */
	@Test
	public void decodesTheSampleFedInPiecesIntoRgb565Pixels() throws Exception
	{
		byte[] sample = Files.readAllBytes(Paths.get("stubs/data/sample.h264"));
		VideoDecoder decoder = VideoDecoder.getInstance();
		assertEquals(0, decoder.initDecoder(1920, 1080));
		byte[] out = new byte[1920 * 1080 * 2];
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
		for (int at = 0; at < sample.length; at += piece.length)
		{
			int length = Math.min(piece.length, sample.length - at);
			System.arraycopy(sample, at, piece, 0, length);
			decoder.decode(piece, length, out, listener);
		}
		decoder.UninitDecoder();

		assertTrue(sizes.toString(), sizes.contains("352x288"));
		assertTrue(sizes.toString(), !sizes.contains("error"));
		// yellow bar of the SMPTE pattern at x 75, y 50, as RGB_565 little-endian
		int at = (50 * 1920 + 75) * 2;
		int pixel = (out[at] & 0xFF) | (out[at + 1] & 0xFF) << 8;
		assertTrue(Integer.toHexString(pixel), (pixel >> 11) > 18 && ((pixel >> 5) & 0x3F) > 37 && (pixel & 0x1F) < 8);
	}
}
