/*
 * Stand-in for the native library H264Android that cn.cyrelio.mobilevideo.h264.VideoDecoder
 * loads. It is not the original decoder: it hands the H.264 decoding on to Debian's libavcodec
 * and the colour conversion to libswscale. One decoder at a time, as VideoPlayWorker uses it.
 *
 * DecoderNal gets one Annex-B NAL unit, start code included, and writes each picture that comes
 * out as RGB_565 (the byte order of an Android Bitmap) at the top left of out, rows width*2 bytes
 * apart, width being the one that InitDecoder got.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

static AVCodecContext *context;
static AVFrame *frame;
static AVPacket *packet;
static struct SwsContext *scaler;
static int outWidth, outHeight;
static int picWidth, picHeight;

static void release(void)
{
    avcodec_free_context(&context);
    av_frame_free(&frame);
    av_packet_free(&packet);
    sws_freeContext(scaler);
    scaler = NULL;
}

JNIEXPORT jint JNICALL Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_InitDecoder(JNIEnv *env, jobject self,
        jint width, jint height)
{
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    release();
    if (codec == NULL)
        return -1;
    context = avcodec_alloc_context3(codec);
    frame = av_frame_alloc();
    packet = av_packet_alloc();
    if (context == NULL || frame == NULL || packet == NULL) {
        release();
        return -1;
    }
    context->thread_count = 1;
    if (avcodec_open2(context, codec, NULL) < 0) {
        release();
        return -1;
    }
    outWidth = width;
    outHeight = height;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_UninitDecoder(JNIEnv *env, jobject self)
{
    release();
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_DecoderNal(JNIEnv *env, jobject self,
        jbyteArray in, jint insize, jbyteArray out)
{
    int ret;

    if (context == NULL || insize <= 0 || insize > (*env)->GetArrayLength(env, in))
        return -1;
    /* av_new_packet adds the zeroed padding that the bitstream reader needs */
    if (av_new_packet(packet, insize) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *) packet->data);
    ret = avcodec_send_packet(context, packet);
    av_packet_unref(packet);
    if (ret < 0)
        return -1;

    ret = avcodec_receive_frame(context, frame);
    if (ret == AVERROR(EAGAIN))
        return 0;
    if (ret < 0)
        return -1;

    picWidth = frame->width;
    picHeight = frame->height;
    /* a picture larger than the out buffer is only reported by its size */
    if (picWidth <= outWidth && picHeight <= outHeight
            && (*env)->GetArrayLength(env, out) >= outWidth * outHeight * 2) {
        scaler = sws_getCachedContext(scaler, picWidth, picHeight, frame->format,
                picWidth, picHeight, AV_PIX_FMT_RGB565LE, SWS_POINT, NULL, NULL, NULL);
        if (scaler != NULL) {
            jbyte *pixels = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
            uint8_t *dst[4] = { (uint8_t *) pixels, NULL, NULL, NULL };
            int dstStride[4] = { outWidth * 2, 0, 0, 0 };
            if (pixels != NULL) {
                sws_scale(scaler, (const uint8_t * const *) frame->data, frame->linesize, 0, picHeight, dst, dstStride);
                (*env)->ReleasePrimitiveArrayCritical(env, out, pixels, 0);
            }
        }
    }
    av_frame_unref(frame);
    return 1;
}

JNIEXPORT jint JNICALL Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_ResetPicInfo(JNIEnv *env, jobject self)
{
    picWidth = 0;
    picHeight = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_GetPicWidth(JNIEnv *env, jobject self)
{
    return picWidth;
}

JNIEXPORT jint JNICALL Java_cn_cyrelio_mobilevideo_h264_VideoDecoder_GetPicHeight(JNIEnv *env, jobject self)
{
    return picHeight;
}
