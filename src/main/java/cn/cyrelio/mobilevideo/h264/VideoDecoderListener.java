package cn.cyrelio.mobilevideo.h264;

/**
 * Called by VideoDecoder.decode after each NAL unit that the decoder took, and on its errors.
 */
public interface VideoDecoderListener
{
	void onDecoded(int iWidth, int iHeight);

	void onDecodeError();
}
