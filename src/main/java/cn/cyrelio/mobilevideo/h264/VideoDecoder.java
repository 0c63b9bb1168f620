/*
 * Splits an incoming byte stream of H.264 Annex B data into NAL units and passes each complete
 * unit to a native decoder from the H264Android library. decode can receive input in chunks of any
 * size. MergeBuffer copies the bytes into NalBuf and tracks the last three and four bytes.
 * Whenever a start code appears, the unit built up before it is decoded and the buffer restarts
 * with that start code. NalBuf, its fill count and the byte windows persist across decode calls,
 * so a unit split over several reads is joined. initDecoder must run before decode, and halt stops
 * the loops from another thread.
 */
package cn.cyrelio.mobilevideo.h264;

import java.util.Arrays;

public final class VideoDecoder {

    private int nalLen;
    /**
     * Rolling window of the last four input bytes. Its start value has no zero bytes, so the first
     * bytes of a stream cannot match 0x00000001 before real data fills it.
     */
    private int mTrans = 0x0f0f0f0f;

    /**
     * Number of bytes of the current NAL unit held in NalBuf, counting its leading start code.
     */
    private int NalBufUsed = 0;
    /**
     * True until the first start code is found; any bytes before it are discarded.
     */
    private boolean bFirst = true;
    /**
     * True until a NAL unit of type 7 (SPS) is seen; earlier units are dropped so decoding begins
     * at a sequence parameter set.
     */
    private boolean bFindSPS = true;
    private byte[] NalBuf = new byte[128 * 1024];
    /**
     * Volatile so that a halt() call from another thread is seen by a decode loop already running.
     */
    private volatile boolean halt = false;

    /**
     * Rolling window of the last three input bytes, masked to 24 bits, used to find the three-byte
     * start code 00 00 01.
     */
    private int mTrans001 = 0x000f0f0f;
    /**
     * Whether the start code just found was four bytes long; this decides how many trailing bytes
     * are left out and which prefix is rewritten.
     */
    private boolean start0001 = true;

    public void halt() {
        halt = true;
    }

    static {
        System.loadLibrary("H264Android");
    }

    /**
     * Builds a new, independent decoder on each call, with its own buffer state.
     */
    public static VideoDecoder getInstance() {
        return new VideoDecoder();
    }

    /**
     * Clears halt so a decoder stopped earlier can run again, resets the native picture info, and
     * returns the native init result.
     */
    public int initDecoder(int width, int height) {
        halt = false;
        ResetPicInfo();
        return InitDecoder(width, height);
    }

    /**
     * Copies bytes from SockBuf[SockBufUsed...] to NalBuf[NalBufUsed...] until a start code ends
     * or SockRemain bytes are copied. It returns the count copied, including the final 01 byte of
     * the start code. The caller must make sure NalBuf has room for SockRemain more bytes.
     */
    private int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf,
                            int SockBufUsed, int SockRemain) {
        int i = 0;
        byte Temp;

        for (i = 0; i < SockRemain; i++) {
            Temp = SockBuf[i + SockBufUsed];
            NalBuf[i + NalBufUsed] = Temp;

            // Temp is a signed byte, so a value of 0x80 or more sign-extends and sets the upper
            // bits. Those bits are shifted out after three more bytes, so a match still needs
            // exactly 00 00 00 01 as the last four bytes.
            mTrans = (mTrans << 8) | Temp;
            mTrans001 = ((mTrans001 << 8) | Temp) & 0x00ffffff;

            // The four-byte test comes first because 00 00 00 01 also makes the three-byte window
            // equal 1. The i++ counts the matched byte before the loop exits.
            if (mTrans == 0x00000001) {
                start0001 = true;
                i++;
                break;
            } else if (mTrans001 == 0x00000001) {
                start0001 = false;
                i++;
                break;
            }
        }
        return i;
    }

    /**
     * Consumes bytesRead bytes of srcBuf, decoding into out each NAL unit that becomes complete
     * and reporting the picture size to the listener. The partial tail stays in NalBuf for the
     * next call.
     */
    public void decode(byte[] srcBuf, int bytesRead,
                       byte[] out, VideoDecoderListener videoDecoderListener) {
        int SockBufUsed = 0;

        while (!halt && bytesRead - SockBufUsed > 0) {
            // a NAL unit longer than the buffer makes it grow
            if (NalBufUsed + bytesRead - SockBufUsed > NalBuf.length) {
                // Example: a 131072-byte buffer holding 130000 bytes, with 2000 input bytes left,
                // grows to max(262144, 132000) = 262144, enough for MergeBuffer to copy everything
                // that remains.
                NalBuf = Arrays.copyOf(NalBuf, Math.max(2 * NalBuf.length, NalBufUsed + bytesRead - SockBufUsed));
            }
            nalLen = MergeBuffer(NalBuf, NalBufUsed, srcBuf, SockBufUsed,
                    bytesRead - SockBufUsed);
            NalBufUsed += nalLen;
            SockBufUsed += nalLen;

            // Entered only when MergeBuffer stopped on a start code. The windows are reset at once
            // to all ones, so the same start code is not matched again and the body runs a single
            // time.
            while (!halt && (mTrans == 1 || mTrans001 == 1)) {
                mTrans = 0xffffffff;
                mTrans001 = 0x00ffffff;
                if (bFirst) { // the first start flag
                    bFirst = false;
                } else { // a complete NAL data, include 0x00000001 trail.

                    if (bFindSPS) {
                        // NalBuf[4] is the NAL header byte after a four-byte prefix and NalBuf[3]
                        // after a three-byte one. The header & 0x1F gives the NAL type, and 7 is
                        // an SPS.
                        if (((NalBuf[4] & 0x1F) != 7)
                                && ((NalBuf[3] & 0x1F) != 7)) { // not found
                            // sps
                            if (start0001) {
                                NalBuf[0] = 0x00;
                                NalBuf[1] = 0x00;
                                NalBuf[2] = 0x00;
                                NalBuf[3] = 0x01;
                                NalBufUsed = 4;
                            } else {
                                NalBuf[0] = 0x00;
                                NalBuf[1] = 0x00;
                                NalBuf[2] = 0x01;
                                NalBufUsed = 3;
                            }
                            // continue re-tests the inner loop, which now ends because the windows
                            // were reset. The dropped unit is therefore neither decoded nor reset
                            // again below; the buffer already holds only the new start code.
                            continue;

                        } else
                            bFindSPS = false;
                    }
                    try {

                        // start0001 describes the start code that ended this unit. Its 4 or 3
                        // bytes belong to the next unit, so they are left out of the length passed
                        // to DecoderNal, while the leading start code is kept.
                        if (start0001) {
                            if (!halt
                                    && DecoderNal(NalBuf,
                                    NalBufUsed - 4, out) >= 0) {
                                // A non-negative native result counts as a decoded picture, and
                                // its size is read back from the native side.
                                videoDecoderListener
                                        .onDecoded(
                                                GetPicWidth(),
                                                GetPicHeight());
                            }
                        } else {
                            if (!halt
                                    && DecoderNal(NalBuf,
                                    NalBufUsed - 3, out) >= 0) {
                                videoDecoderListener
                                        .onDecoded(
                                                GetPicWidth(),
                                                GetPicHeight());
                            }
                        }

                    } catch (Error err) {
                        // A failure in the native call is reported and logged, and splitting
                        // continues with the next unit.
                        videoDecoderListener.onDecodeError();
                        System.out.println("dfsfsf  " + err.toString());
                        err.printStackTrace();

                    } catch (Exception e) {
                        System.out.println("dfsfsf Exception "
                                + e.toString());
                        videoDecoderListener.onDecodeError();
                        e.printStackTrace();
                    }
                }

                // The start code that ended this unit becomes the prefix of the next one, written
                // at the front of NalBuf. For the first start code, this also discards any bytes
                // that came before it.
                if (start0001) {
                    NalBuf[0] = 0x00;
                    NalBuf[1] = 0x00;
                    NalBuf[2] = 0x00;
                    NalBuf[3] = 0x01;
                    NalBufUsed = 4;
                } else {
                    NalBuf[0] = 0x00;
                    NalBuf[1] = 0x00;
                    NalBuf[2] = 0x01;
                    NalBufUsed = 3;
                }
            }
        }
    }


    /**
     * The native methods are synchronized on the instance, so calls from different threads run one
     * at a time.
     */
    private synchronized native int InitDecoder(int width, int height);

    public synchronized native int UninitDecoder();

    private synchronized native int DecoderNal(byte[] in, int insize, byte[] out);

    private synchronized native int ResetPicInfo();

    public synchronized native int GetPicWidth();

    public synchronized native int GetPicHeight();

    /**
     * Decodes one unsigned Exp-Golomb value at bit nStartBit[0], passed as a one-element array so
     * the caller's position advances. Leading zero bits are counted (limited to nLen bytes), the 1
     * bit is skipped, and that many bits are read. For 00101 the count is 2 and the suffix 01 is
     * 1, so the result is 3 + 1 = 4.
     */
    private int Ue(byte[] dat, int nLen, int[] nStartBit) {
        // 计算0bit的个数
        int nZeroNum = 0;
        while (nStartBit[0] < nLen * 8) {
            if ((dat[nStartBit[0] / 8] & (0x80 >> (nStartBit[0] % 8))) != 0) // &:按位与，%取余
            {
                break;
            }
            nZeroNum++;
            nStartBit[0]++;
        }
        nStartBit[0]++;

        // 计算结果
        int dwRet = 0;
        for (int i = 0; i < nZeroNum; i++) {
            dwRet <<= 1;
            if ((dat[nStartBit[0] / 8] & (0x80 >> (nStartBit[0] % 8))) != 0) {
                dwRet += 1;
            }
            nStartBit[0]++;
        }
        return (1 << nZeroNum) - 1 + dwRet;
    }

    /**
     * Maps an Exp-Golomb code k to a signed value: odd k gives ceil(k/2) and even k gives its
     * negative. So 1, 2, 3, 4 become 1, -1, 2, -2, and 0 stays 0.
     */
    private int Se(byte[] dat, int nLen, int[] nStartBit) {
        int UeVal = Ue(dat, nLen, nStartBit);
        double k = UeVal;
        int nValue = (int) Math.ceil(k / 2); // ceil:返回大于或者等于指定表达式的最小整数
        if (UeVal % 2 == 0)
            nValue = -nValue;
        return nValue;
    }

    /**
     * Reads BitCount bits, most significant first, from bit position nStartBit[0] and moves that
     * position forward.
     */
    private int readBits(int BitCount, byte[] dat, int[] nStartBit) {
        int dwRet = 0;
        for (int i = 0; i < BitCount; i++) {
            dwRet <<= 1;
            if ((dat[nStartBit[0] / 8] & (0x80 >> (nStartBit[0] % 8))) != 0) {
                dwRet += 1;
            }
            nStartBit[0]++;
        }
        return dwRet;
    }

    /**
     * Parses a sequence parameter set starting at its NAL header byte, with no start code, and
     * returns {width, height, 0} in pixels, or null if the NAL type is not 7. Fields are read in
     * H.264 syntax order only to advance the bit position up to the picture size.
     */
    private int[] h264_decode_seq_parameter_set(byte[] dat, int length) {
        int pic_width = 0;
        int pic_height = 0;
        int[] result = new int[3];
        int[] StartBit = new int[1];

        readBits(1, dat, StartBit);
        readBits(2, dat, StartBit);
        int nal_unit_type = readBits(5, dat, StartBit);
        if (nal_unit_type == 7) {
            int profile_idc = readBits(8, dat, StartBit);
            int constraint_set0_flag = readBits(1, dat, StartBit);
            int constraint_set1_flag = readBits(1, dat, StartBit);
            int constraint_set2_flag = readBits(1, dat, StartBit);
            int constraint_set3_flag = readBits(1, dat, StartBit);
            int reserved_zero_4bits = readBits(4, dat, StartBit);
            int level_idc = readBits(8, dat, StartBit);

            int seq_parameter_set_id = Ue(dat, length, StartBit);

            // These profile_idc values carry extra chroma and bit-depth fields in the SPS.
            if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122
                    || profile_idc == 144) {
                int chroma_format_idc = Ue(dat, length, StartBit);
                if (chroma_format_idc == 3) {
                    int residual_colour_transform_flag = readBits(1, dat, StartBit);
                }
                int bit_depth_luma_minus8 = Ue(dat, length, StartBit);
                int bit_depth_chroma_minus8 = Ue(dat, length, StartBit);
                int qpprime_y_zero_transform_bypass_flag = readBits(1, dat,
                        StartBit);
                int seq_scaling_matrix_present_flag = readBits(1, dat, StartBit);

                if (seq_scaling_matrix_present_flag != 0) {
                    for (int i = 0; i < 8; i++) {
                        int seq_scaling_list_present_flag = readBits(1, dat,
                                StartBit);
                    }
                }
            }
            int log2_max_frame_num_minus4 = Ue(dat, length, StartBit);
            int pic_order_cnt_type = Ue(dat, length, StartBit);
            if (pic_order_cnt_type == 0) {
                int log2_max_pic_order_cnt_lsb_minus4 = Ue(dat, length,
                        StartBit);
            } else if (pic_order_cnt_type == 1) {
                int delta_pic_order_always_zero_flag = readBits(1, dat,
                        StartBit);
                int offset_for_non_ref_pic = Se(dat, length, StartBit);
                int offset_for_top_to_bottom_field = Se(dat, length, StartBit);
                int num_ref_frames_in_pic_order_cnt_cycle = Ue(dat, length,
                        StartBit);

                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    int offset_for_ref_frame = Se(dat, length, StartBit);
                }
            }
            int num_ref_frames = Ue(dat, length, StartBit);
            int gaps_in_frame_num_value_allowed_flag = readBits(1, dat,
                    StartBit);
            int pic_width_in_mbs_minus1 = Ue(dat, length, StartBit);
            int pic_height_in_map_units_minus1 = Ue(dat, length, StartBit);
            // Sizes are macroblock counts times 16: pic_width_in_mbs_minus1 = 79 gives 1280, and
            // pic_height_in_map_units_minus1 = 44 gives 720.
            pic_width = (pic_width_in_mbs_minus1 + 1) * 16;
            pic_height = (pic_height_in_map_units_minus1 + 1) * 16;
            result[0] = pic_width;
            result[1] = pic_height;
        } else {
            result = null;
        }
        return result;
    }
}
