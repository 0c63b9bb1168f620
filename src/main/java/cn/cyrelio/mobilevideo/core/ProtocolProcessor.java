/*
 * Runs the client side of a binary request/reply protocol over two socket connections: a center
 * connection for key exchange, login, XML, node status, alarm defence, PTZ and camera-setting
 * commands, and a transfer connection that carries video, audio and talk data. A request method
 * fills the shared sendBuf, sends it and blocks on a Notifier until ProtocolDiffThread, draining
 * PacketQueue through diffProtocol, places a matching reply in currentNode. Video packets are
 * reordered by sequence number in NaluSorter, and takeVideoFromSorter then releases them in order
 * into FrameBufClass, decoding SPS headers on the way to track the resolution. init must run first
 * so the dispatcher and heartbeat threads exist; unInit stops them and closes both connections.
 */
package cn.cyrelio.mobilevideo.core;

import cn.cyrelio.mobilevideo.entity.VideoNode;
import cn.cyrelio.mobilevideo.socket.ClientSocket;
import cn.cyrelio.mobilevideo.socket.Packet;
import cn.cyrelio.mobilevideo.socket.PacketQueue;
import cn.cyrelio.mobilevideo.socket.SocketListener;
import cn.cyrelio.mobilevideo.util.AlgorithmClass;

import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProtocolProcessor {
    /**
     * Lazily created single instance handed out by getInstance.
     */
    private static ProtocolProcessor __instance = null;
    /**
     * Key holding the highest sequence number currently in NaluSorter; diffProtocol derives every
     * new key's timestamp from it, so it must point at a live key whenever the sorter is
     * non-empty.
     */
    private static NaluKey maxSeqKey;
    /**
     * Loop condition shared by the Heartbeat and ProtocolDiffThread threads; init sets it before
     * starting them and unInit clears it so both loops end.
     */
    private static boolean threadRunning = false;

    /**
     * Protocol codes carried in byte 1 of each packet; replies are matched by comparing that byte
     * with these values.
     */
    static final byte PROTOCOL_LOGIN = (byte) 0x80;
    static final byte PROTOCOL_REQ_KEY = (byte) 0xD0;
    static final byte PROTOCOL_HEARTBEAT = (byte) 0x82;
    static final byte PROTOCOL_REQ_VIDEO = (byte) 0x83;
    static final byte PROTOCOL_PTZ = (byte) 0x85;
    static final byte PROTOCOL_REQ_XML = (byte) 0x81;
    static final byte PROTOCOL_NODESTATUS = (byte) 0x8B;
    static final byte PROTOCOL_DEFENCE = (byte) 0x20;
    static final byte PROTOCOL_REQ_TRANSFER = (byte) 0x8F;
    static final byte PROTOCOL_TALKDATA = (byte) 0x38;

    /**
     * Wall-clock milliseconds of the last video packet accepted by diffProtocol and of the last
     * non-empty pass of takeVideoFromSorter; their gap decides when a hole in the sequence is
     * abandoned.
     */
    private static long lastRecvTimestamp;
    private static long lastSentTimestamp;

    /**
     * Talk audio left over from the previous doTalk call that did not fill a 160-byte frame, with
     * its length; it is sent first on the next call.
     */
    private byte[] talkLeftData = null;
    private int talkLeftDataLen = 0;

    /**
     * Set by requestVideo; video packets are only sorted, and the idle-reconnect check only runs,
     * while this is true.
     */
    volatile boolean videoOn = false;
    /**
     * Eight-byte key returned by requestKey; userLogin sends it and mixes it into the password
     * digest, so requestKey must succeed before login.
     */
    private byte[] keyBuf = new byte[8];
    /**
     * Client id and user class assigned by the server in the key and login replies, then written
     * into most outgoing requests.
     */
    private int clientID = 0;
    private int userClass = 0;

    /**
     * Reply slot shared between the requesting thread and the dispatcher thread; a request clears
     * it, diffProtocol fills it, and the caller reads and then clears it.
     */
    private Packet currentNode = null;
    /**
     * One notifier per connection, so a center request waits only for center replies and a
     * transfer request only for transfer replies.
     */
    private Notifier centerNotifier = new Notifier();
    private Notifier transferNotifier = new Notifier();
    /**
     * Protocol code of the center reply being awaited; center packets with any other code go to
     * doTerminalProtocol.
     */
    private byte serverWaitProtocol = 0;
    /**
     * Last accepted video frame type with flag bits masked off; PROTOCOL_LOGIN is the initial
     * value that disconnectTransfer restores.
     */
    byte frameCodeType = PROTOCOL_LOGIN;

    /**
     * Handles to the running threads, kept so init and unInit can interrupt them.
     */
    private ProtocolDiffThread protocolThread = null;
    private Heartbeat heartThread = null;

    /**
     * Last PTZ target and command; stopPTZCmd and PTZControlWorker read it to address their stop
     * command.
     */
    private PTZControlNode ptzControlNode = new PTZControlNode();
    private PTZControlWorker ptzControlWorker = null;

    /**
     * Target of the current video session, kept so Heartbeat can reconnect to it; an IP and port
     * of 0 mean there is none.
     */
    private VideoCurrentPlayNode currentPlayNode = new VideoCurrentPlayNode();

    /**
     * Camera settings read from a 0x23/0xD3 reply by doTerminalProtocol (bytes 19 to 39) and
     * written back in the same order as bytes 28 to 48 of the 0x23/0xD4 packet built by
     * sendPTZCommand.
     */
    private byte szResolution;
    private byte szWhiteBalance;
    private byte szRedGain;
    private byte szBlueGain;
    private byte szFocusing;
    private byte szFocusAdjust;
    private byte szZoomAdjust;
    private byte szExposureMode;
    private byte szShutterSpeed;
    private byte szAperture;
    private byte szExposureGain;
    private byte szExposureCompensation;
    private byte szExposureAdjust;
    private byte szFlipHorizontal;
    private byte szFlipVertical;
    private byte szAutoSwitch;
    private byte szDayandNightMode;
    private byte szSharpnessAdjust;
    private byte szTemp1;
    private byte szTemp2;
    private byte szZoomSpeed;

    /**
     * Scratch buffer shared by nearly every request builder; most of them zero it first, so only
     * one request can be built at a time.
     */
    private byte[] sendBuf = new byte[AlgorithmClass.getDefaultBufferSize()];

    /**
     * 关键帧报文到达标志
     */
    private volatile boolean waitIDRFlag = true;

    /**
     * 视频分辨率
     */
    private int videoWidth = 0;
    private int videoHeight = 0;


    /**
     * 转发连接标志：当前是否已连接转发
     */
    private boolean isTransferConnected = false;

    /**
     * Guards replacing ptzControlWorker; a worker's final stop check also takes it, which is what
     * keeps a replaced worker from stopping a newer move.
     */
    private final byte[] stepPTZLock = new byte[0];

    /**
     * 已经登陆标志：当前是否已登陆认证
     */
    boolean isLogin = false;

    /**
     * 监听标志：设置是否启用报文监听
     */
    boolean listening = false;

    /**
     * Center listener: a lost center connection is reported to KaerController, while packets
     * themselves arrive through PacketQueue rather than onPacket.
     */
    private SocketListener centerSocketListener = new SocketListener() {

        @Override
        public void onPacket() {
        }

        @Override
        public void onConnLost() {
            System.out.println(">>>>>>>> center conn  lost");
            KaerController.getInstance().onCenterConnLost();
        }
    };

    /**
     * Transfer listener only logs the loss; Heartbeat notices an idle transfer link and reconnects
     * it.
     */
    private SocketListener transferSocketListener = new SocketListener() {
        @Override
        public void onPacket() {
        }

        @Override
        public void onConnLost() {
            System.out.println(">>>>>>>> transfer conn  lost");
        }
    };

    /**
     * Each socket gets its own listener so a loss can be told apart, and diffProtocol tells their
     * packets apart by connect id.
     */
    private ClientSocket serverConn = new ClientSocket(centerSocketListener);
    private ClientSocket transferConn = new ClientSocket(transferSocketListener);

    /**
     * Handles unsolicited center packets; only the 0x23 packet whose inner code at byte 15 is
     * 0xD3, the reply to requestHDVideoParam, is used, and all others are ignored.
     */
    private void doTerminalProtocol(Packet pNode) {
        if (pNode.pBuf[1] == (byte) 0x23) {
            if (pNode.pBuf[15] == (byte) 0xD3) {
                // Copies 21 consecutive setting bytes, 19 through 39, so the packet must be at
                // least 40 bytes long.
                szResolution = pNode.pBuf[19];
                szWhiteBalance = pNode.pBuf[20];
                szRedGain = pNode.pBuf[21];
                szBlueGain = pNode.pBuf[22];
                szFocusing = pNode.pBuf[23];
                szFocusAdjust = pNode.pBuf[24];
                szZoomAdjust = pNode.pBuf[25];
                szExposureMode = pNode.pBuf[26];
                szShutterSpeed = pNode.pBuf[27];
                szAperture = pNode.pBuf[28];
                szExposureGain = pNode.pBuf[29];
                szExposureCompensation = pNode.pBuf[30];
                szExposureAdjust = pNode.pBuf[31];
                szFlipHorizontal = pNode.pBuf[32];
                szFlipVertical = pNode.pBuf[33];
                szAutoSwitch = pNode.pBuf[34];
                szDayandNightMode = pNode.pBuf[35];
                szSharpnessAdjust = pNode.pBuf[36];
                szTemp1 = pNode.pBuf[37];
                szTemp2 = pNode.pBuf[38];
                szZoomSpeed = pNode.pBuf[39];
            }
        }
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    static ProtocolProcessor getInstance() {
        if (__instance == null) {
            __instance = new ProtocolProcessor();
        }
        return __instance;
    }

    /**
     * Clears the play target so Heartbeat does not reconnect an old session, then replaces any
     * earlier threads with fresh ones.
     */
    void init() {
        currentPlayNode.IP = 0;
        currentPlayNode.port = 0;
        // Set before the threads start, since both loops exit as soon as they see it false.
        threadRunning = true;
        // An earlier thread is interrupted, which ends its loop, before a new one takes its place,
        // so no two dispatchers drain the queue together.
        if (protocolThread != null) {
            protocolThread.interrupt();
            protocolThread = null;
        }
        protocolThread = new ProtocolDiffThread();
        protocolThread.start();

        if (heartThread != null) {
            heartThread.interrupt();
            heartThread = null;
        }
        heartThread = new Heartbeat();
        heartThread.start();
    }

    /**
     * The flag is cleared and the threads are interrupted, so a thread blocked in sleep exits at
     * once instead of at its next check.
     */
    void unInit() {
        threadRunning = false;
        isLogin = false;
        if (protocolThread != null) {
            protocolThread.interrupt();
        }
        if (heartThread != null) {
            heartThread.interrupt();
        }
        serverConn.disconnect();
        transferConn.disconnect();
        // Discards any buffered video so a later session starts with an empty sorter.
        clrNaluSorter();
    }

    /**
     * Sends a prepared packet and waits up to iTimeOut ms for the dispatcher to supply a reply;
     * returns 0 only when the wait succeeded and currentNode was filled, otherwise -1, including
     * when the send itself fails.
     */
    private int sendReqWaitForServer(byte[] pBuf, byte bType, int iLength, int iTimeOut) {
        int iResult = -1;    //fail
        if (serverConn.send(pBuf, iLength)) {
            // The slot is cleared and the awaited code set before waiting, so an old reply is not
            // mistaken for this one; the code is taken from byte 1 of the outgoing packet.
            currentNode = null;
            serverWaitProtocol = pBuf[1];
            centerNotifier.wakeup();
            if (centerNotifier.waitForReply(iTimeOut)) {
                iResult = 0;    //ok
            }
            // A wait that ends without a stored reply still counts as failure.
            if (currentNode == null) {
                iResult = -1;
            }
        }
        return iResult;
    }

    /**
     * Same request/wait pattern on the transfer link; no awaited code is set, because diffProtocol
     * only treats PROTOCOL_REQ_TRANSFER packets there as replies.
     */
    private int sendReqWaitForTransfer(byte[] pBuf, byte bType, int iLength, int iTimeOut) {
        int iResult = -1;    //fail
        if (transferConn.send(pBuf, iLength)) {
            currentNode = null;
            transferNotifier.wakeup();
            if (transferNotifier.waitForReply(iTimeOut)) {
                iResult = 0;    //ok
            }
            if (currentNode == null) {
                iResult = -1;
            }
        }
        return iResult;
    }

    /**
     * Obtains the client id and the 8-byte login key; the request body is just the current client
     * id (4 bytes).
     */
    private boolean requestKey() {
        boolean bResult = false;

        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);    //set ID
        int iLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_KEY, 4);        //make package
        currentNode = null;
        if (sendReqWaitForServer(sendBuf, PROTOCOL_REQ_KEY, iLength, 2000) == 0) {
            if (currentNode != null) {
                if (currentNode.pBuf[1] == PROTOCOL_REQ_KEY) {
                    // The reply holds the assigned client id right after the head, followed by the
                    // 8 key bytes.
                    clientID = AlgorithmClass.getIntValue(currentNode.pBuf, AlgorithmClass.getDefaultProtocolHeadLength());
                    AlgorithmClass.copyArray(keyBuf, 0, currentNode.pBuf, AlgorithmClass.getDefaultProtocolHeadLength() + 4, 8);
                    currentNode = null;
                    bResult = true;
                }
            }
        }
        return bResult;
    }

    /**
     * Sends the login request; the body is client id (4), user class (4), user name (8), key (8)
     * and a 16-byte digest, 40 bytes in all. Returns the server's result byte, or -1 when there is
     * no matching reply.
     */
    private int userLogin(String strUserName, String strUserPass) {
        int iResult = -1;
        AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());

        // The digest input is a 24-byte block of name, key and password at offsets 0, 8 and 16,
        // each limited to 8 bytes and zero padded.
        byte bSendKeybuf[] = new byte[24];
        AlgorithmClass.memSet(bSendKeybuf, (byte) 0, 24);
        AlgorithmClass.copyString(bSendKeybuf, 0, strUserName, 8);
        AlgorithmClass.copyArray(bSendKeybuf, 8, keyBuf, 0, 8);
        AlgorithmClass.copyString(bSendKeybuf, 16, strUserPass, 8);
        // getMinMD5 output is copied below as 16 bytes, the length of an MD5 digest.
        bSendKeybuf = AlgorithmClass.getMinMD5(bSendKeybuf, bSendKeybuf);

        int iBufLength = 0;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);
        iBufLength += 4;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, userClass);
        iBufLength += 4;
        AlgorithmClass.copyString(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, strUserName, 8);
        iBufLength += 8;
        AlgorithmClass.copyArray(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, keyBuf, 0, 8);
        iBufLength += 8;
        AlgorithmClass.copyArray(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, bSendKeybuf, 0, 16);
        iBufLength += 16;

        iBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_LOGIN, iBufLength);
        if (sendReqWaitForServer(sendBuf, PROTOCOL_LOGIN, iBufLength, 2000) == 0) {
            if (currentNode != null) {
                if (currentNode.pBuf[1] == PROTOCOL_LOGIN) {
                    clientID = AlgorithmClass.getIntValue(currentNode.pBuf, AlgorithmClass.getDefaultProtocolHeadLength());
                    userClass = AlgorithmClass.getIntValue(currentNode.pBuf, AlgorithmClass.getDefaultProtocolHeadLength() + 4);
                    // The login result is the byte after the returned client id and user class.
                    iResult = currentNode.pBuf[AlgorithmClass.getDefaultProtocolHeadLength() + 8];
                    currentNode = null;
                }
            }
        }
        return iResult;
    }

    /**
     * Password change sent under PROTOCOL_REQ_XML; returns 0 when a reply of that code arrives and
     * -1 otherwise.
     */
    private int sendModifyPasswd(String strOldPass, String strNewPass) {
        int iResult = -1;
        AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());

        int iBufLength = 0;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);
        iBufLength += 4;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, userClass);
        iBufLength += 4;
        // Three 16-bit fields with values 2, 0 and 2 come before the passwords.
        AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, (short) 2);
        iBufLength += 2;
        AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, (short) 0);
        iBufLength += 2;
        AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, (short) 2);
        iBufLength += 2;
        // Each password field is advanced by 9 bytes whatever the string length; since sendBuf was
        // zeroed, shorter strings are zero padded.
        AlgorithmClass.copyString(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, strOldPass, strOldPass.length());
        iBufLength += 9;
        AlgorithmClass.copyString(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iBufLength, strNewPass, strNewPass.length());
        iBufLength += 9;
        iBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_XML, iBufLength);        //make package
        if (sendReqWaitForServer(sendBuf, PROTOCOL_REQ_XML, iBufLength, 2000) == 0) {
            if (currentNode != null) {
                if (currentNode.pBuf[1] == PROTOCOL_REQ_XML) {
                    iResult = 0;    //ok
                    currentNode = null;
                }
            }
        }
        return iResult;
    }

    /**
     * Reconnects to the center server, fetches the key and logs in; a result of 13 is what marks
     * the session as logged in, and any other value is returned unchanged.
     */
    int userLogin(String strIp, int iPort, String strUserName, String strUserPass) {
        int iResult = -1;
        if (serverConn != null) {
            // Any earlier center connection is dropped first, so each login starts from a fresh
            // socket.
            serverConn.disconnect();
            if (serverConn.connect(strIp, iPort) != -1) {
                if (requestKey()) {
                    System.out.println(">>>>>>>> requestKey ok");
                    iResult = userLogin(strUserName, strUserPass);
                }
            } else {
                System.out.println(">>>>>>>> Connect center failed");
            }
        } else {
            System.out.println(">>>>>>>> serverConn == null");
        }
        if (iResult == 13) {
            isLogin = true;
        }
        System.out.println(">>>>>>>>userLogin" + iResult);
        return iResult;
    }

    /**
     * Sends the password change over the current center connection; no login state is checked
     * here.
     */
    int modifyPasswd(String strOldPass, String strNewPass) {
        int iResult = -1;

        if (serverConn != null) {
            iResult = sendModifyPasswd(strOldPass, strNewPass);
        }
        return iResult;
    }

    /**
     * Asks for the status of several nodes; the body is the client id then one 16-bit id per entry
     * of iVid, each truncated to its low 16 bits.
     */
    void getNodeStatus(int[] iVid, byte[] pResultBuf) {
        AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());

        int iBufLength = 0;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);
        iBufLength += 4;

        for (int iLoop = 0; iLoop < iVid.length; iLoop++) {
            // Ids are only added while their offset stays within the buffer size minus 6; later
            // ones are skipped.
            if (iLoop * 2 < AlgorithmClass.getDefaultBufferSize() - 6) {
                AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + 4 + iLoop * 2, (short) (iVid[iLoop] & 0xFFFF));
                iBufLength += 2;
            }
        }

        iBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_NODESTATUS, iBufLength);        //make package
        // The reply payload after the head and a 4-byte field is copied into pResultBuf; if
        // pResultBuf is shorter than that payload nothing is copied and the caller's buffer is
        // left as it was.
        if (sendReqWaitForServer(sendBuf, PROTOCOL_NODESTATUS, iBufLength, 2000) == 0 && currentNode != null
                && currentNode.pBuf[1] == PROTOCOL_NODESTATUS) {
            int okFlag = 1;

            if (pResultBuf.length < currentNode.iBufLength - AlgorithmClass.getDefaultProtocolHeadLength() - 4) {
                okFlag = 0;
            }

            if (okFlag == 1) {
                AlgorithmClass.copyArray(pResultBuf, 0, currentNode.pBuf,
                        AlgorithmClass.getDefaultProtocolHeadLength() + 4, currentNode.iBufLength - AlgorithmClass.getDefaultProtocolHeadLength() - 4);
            }
            currentNode = null;
        } else {
            // This failure message reads iVid[0], so callers pass at least one id.
            System.out.println(">>>>>>>> ProtocolProcessor getNodeStatus()  " + iVid[0] + " timeout no reply");
        }
    }

    /**
     * @return 获得的 XML 的长度。失败时输出负值。
     */
    int requestXml(byte[] pBuf, int iBufLength) {
        // Fetches an XML document that may span several reply packets; returns the total bytes
        // written to pBuf, -3 when a reply is missing or of the wrong code, and -2 when the next
        // piece would not fit.
        int iResult = -1;
        AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());
        // Starts by assuming one packet; each reply then overwrites both the current and the total
        // package number, so the server drives the loop.
        short iTotalPackageID = 1;
        int iWriteLength = 0;
        int iSendBufLength = 0;

        for (short iCurrentPackageID = 0; iCurrentPackageID < iTotalPackageID; iCurrentPackageID++) {
            iSendBufLength = 0;
            // sendBuf is zeroed once before the loop, and every field is rewritten on each pass,
            // so the only change between requests is the package numbers.
            AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);
            iSendBufLength += 4;
            AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, AlgorithmClass.getDefaultDBID());
            iSendBufLength += 4;
            AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, (short) 0x20);
            iSendBufLength += 2;
            AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, (short) 0x0000);
            iSendBufLength += 2;
            AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, iTotalPackageID);
            iSendBufLength += 2;
            AlgorithmClass.setWordValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, iCurrentPackageID);
            iSendBufLength += 2;

            iSendBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_XML, iSendBufLength);        //make package

            // A 15-second timeout is allowed here, longer than the 2 seconds used elsewhere.
            if (sendReqWaitForServer(sendBuf, PROTOCOL_REQ_XML, iSendBufLength, 15000) != 0 || currentNode == null
                    || currentNode.pBuf[1] != PROTOCOL_REQ_XML) {
                iResult = -3;
                break;
            }
            // For example, if the first reply says package 0 of 3, the loop's increment asks for
            // package 1 next and then package 2, and stops after 3 replies.
            iCurrentPackageID = AlgorithmClass.getWordValue(currentNode.pBuf, AlgorithmClass.getDefaultProtocolHeadLength() + 10);
            iTotalPackageID = AlgorithmClass.getWordValue(currentNode.pBuf, AlgorithmClass.getDefaultProtocolHeadLength() + 12);

            // Each reply carries a 14-byte preamble after the head; a piece is appended only if
            // the running total stays strictly below iBufLength. With 100 bytes of room, a 40-byte
            // piece is written at 0 and the next at 40.
            if (currentNode.iBufLength - AlgorithmClass.getDefaultProtocolHeadLength()
                    - 14 + iWriteLength < iBufLength) {
                AlgorithmClass.copyArray(pBuf, iWriteLength, currentNode.pBuf, AlgorithmClass.getDefaultProtocolHeadLength() + 14,
                        currentNode.iBufLength - AlgorithmClass.getDefaultProtocolHeadLength() - 14);
                iWriteLength += currentNode.iBufLength - AlgorithmClass.getDefaultProtocolHeadLength() - 14;
                iResult = iWriteLength;
            } else {
                iResult = -2;
                break;
            }
            currentNode = null;
        }

        return iResult;
    }

    /**
     * Sets alarm defence for node iVid; the body is node id, client id and four flag bytes, and a
     * matching reply within 500 ms has its four flag bytes, after the echoed ids, passed to
     * KaerController.
     */
    int alertDefence(int iVid, byte bAlert1, byte bAlert2, byte bAlert3, byte bAlert4) {
        int iResult = -1;

        AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());
        int iSendBufLength = 0;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), iVid);
        iSendBufLength += 4;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, clientID);
        iSendBufLength += 4;
        sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bAlert1;
        iSendBufLength += 1;
        sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bAlert2;
        iSendBufLength += 1;
        sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bAlert3;
        iSendBufLength += 1;
        sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bAlert4;
        iSendBufLength += 1;

        iSendBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_DEFENCE, iSendBufLength);        //make package

        if (sendReqWaitForServer(sendBuf, PROTOCOL_DEFENCE, iSendBufLength, 500) == 0) {
            if (currentNode != null) {
                if (currentNode.pBuf[1] == PROTOCOL_DEFENCE) {
                    KaerController.getInstance().updateAlertStatus(iVid, new byte[]{
                            currentNode.pBuf[AlgorithmClass.getDefaultProtocolHeadLength() + 8], currentNode.pBuf
                            [AlgorithmClass.getDefaultProtocolHeadLength() + 9], currentNode.pBuf[AlgorithmClass.getDefaultProtocolHeadLength()
                            + 10], currentNode.pBuf[AlgorithmClass.getDefaultProtocolHeadLength() + 11]});
                    iResult = 0;
                }
            }
        }
        return iResult;
    }

    /**
     * Asks the center which transfer server carries a node's stream; iResult, iIp and iPort of the
     * returned VideoNode are set only when a matching reply arrives.
     */
    VideoNode reqTransferParam(int iVid, byte bChildId, byte bType) {
        VideoNode pResult = new VideoNode();

        AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());
        int iSendBufLength = 0;
        // The body is node id, client id, child id, stream type and a zero byte, 11 bytes in all.
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), iVid);
        iSendBufLength += 4;
        AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, clientID);
        iSendBufLength += 4;
        sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bChildId;
        iSendBufLength += 1;
        sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bType;
        iSendBufLength += 1;
        sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = (byte) 0;
        iSendBufLength += 1;
        iSendBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_VIDEO, iSendBufLength);        //make package

        if (sendReqWaitForServer(sendBuf, PROTOCOL_REQ_VIDEO, iSendBufLength, 2000) == 0) {
            if (currentNode != null) {
                if (currentNode.pBuf[1] == PROTOCOL_REQ_VIDEO) {
                    pResult.iResult = 0;
                    // The address is read at absolute offset 15 rather than relative to the head,
                    // and its byte order is reversed before use.
                    pResult.iIp = AlgorithmClass.reverseIntValue(AlgorithmClass.getIntValue(currentNode.pBuf, 15));
                    // The reply carries no port, so the transfer port is fixed.
                    pResult.iPort = 22615;
                    currentNode = null;
                }
            }
        }
        return pResult;
    }

    /**
     * Sends the same stream request as requestVideo on the transfer link that is already open,
     * changing the video, audio and talk selection without reconnecting.
     */
    int requestAudio(int iVid, byte bChildId, byte bVideo, byte bAudio, byte bTalk) {
        int iResult = -1;
        if (transferConn != null) {
            // Requires a successful requestVideo first; otherwise -1 is returned without sending
            // anything.
            if (isTransferConnected) {
                AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());
                int iSendBufLength = 0;
                AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);
                iSendBufLength += 4;
                AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, iVid);
                iSendBufLength += 4;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bChildId;
                iSendBufLength += 1;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bVideo;
                iSendBufLength += 1;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bAudio;
                iSendBufLength += 1;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bTalk;
                iSendBufLength += 1;
                // The trailing byte is always 3 in this request, as in requestVideo.
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = (byte) 3;
                iSendBufLength += 1;
                iSendBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_TRANSFER, iSendBufLength);        //make package

                if (sendReqWaitForTransfer(sendBuf, PROTOCOL_REQ_TRANSFER, iSendBufLength, 1000) == 0) {
                    if (currentNode != null) {
                        if (currentNode.pBuf[1] == PROTOCOL_REQ_TRANSFER) {
                            // After a successful request, incoming frames are dropped until the
                            // next SPS-led frame, so the decoder restarts cleanly.
                            setWaitIDRFrame(true);
                            iResult = 0;
                        }
                    }
                }
            }
        }
        return iResult;
    }

    /**
     * Opens the transfer connection and starts a stream; returns 0 once the transfer server
     * answers with PROTOCOL_REQ_TRANSFER within 1 second, otherwise -1.
     */
    int requestVideo(int iIp, int iPort, int iVid, byte bChildId, byte bVideo, byte bAudio, byte bTalk) {
        // videoOn is set before connecting and stays set even when the connection fails, so
        // Heartbeat keeps checking the link.
        videoOn = true;
        int iResult = -1;

        // Cleared first so requestAudio cannot use a link that has not been reconnected.
        isTransferConnected = false;

        if (transferConn != null) {
            // The address arrives as an int, as returned by reqTransferParam, and is converted to
            // text for the socket.
            if (transferConn.connect(AlgorithmClass.intToIp(iIp), iPort) != -1) {
                System.out.println(">>>>>>>>requestVideo() connect transfer");
                isTransferConnected = true;
                // The target is saved only after a successful connect, so Heartbeat reconnects
                // only to a target that once worked; bVideo is not saved.
                currentPlayNode.IP = iIp;
                currentPlayNode.bChildId = bChildId;
                currentPlayNode.iVid = iVid;
                currentPlayNode.port = iPort;
                currentPlayNode.bAudio = bAudio;
                currentPlayNode.bTalk = bTalk;

                // The body is client id, node id, child id, video, audio and talk flags and a
                // final 3, 13 bytes in all.
                AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());
                int iSendBufLength = 0;
                AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);
                iSendBufLength += 4;
                AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, iVid);
                iSendBufLength += 4;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bChildId;
                iSendBufLength += 1;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bVideo;
                iSendBufLength += 1;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bAudio;
                iSendBufLength += 1;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bTalk;
                iSendBufLength += 1;
                sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = (byte) 3;
                iSendBufLength += 1;
                iSendBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_REQ_TRANSFER, iSendBufLength);        //make package

                // PROTOCOL_REQ_TRANSFER replies reach transferNotifier through diffProtocol.
                if (sendReqWaitForTransfer(sendBuf, PROTOCOL_REQ_TRANSFER, iSendBufLength, 1000) == 0) {
                    if (currentNode != null) {
                        if (currentNode.pBuf[1] == PROTOCOL_REQ_TRANSFER) {
                            setWaitIDRFrame(true);
                            iResult = 0;
                        }
                    }
                }
            } else {
                System.out.println(">>>>>>>>requestVideo() connect transfer failed");
            }
        }
        return iResult;
    }

    /**
     * Sends a fixed 28-byte request for the camera settings without waiting; the answer comes back
     * later as a 0x23/0xD3 packet handled by doTerminalProtocol, unless 0x23 is the code currently
     * awaited.
     */
    boolean requestHDVideoParam(int iVid) {
        int iSubLen = 14;
        // The outer 14-byte header plus a 14-byte inner block gives 28 bytes.
        int iSendBufLength = 28;
        byte[] bSendBuf = new byte[iSendBufLength];

        // The outer header holds the marker, code 0x23, the total length, the client id and the
        // node id.
        bSendBuf[0] = (byte) 0xFF;
        bSendBuf[1] = (byte) 0x23;
        AlgorithmClass.setIntValue(bSendBuf, 2, iSendBufLength);
        AlgorithmClass.setIntValue(bSendBuf, 6, clientID);
        AlgorithmClass.setIntValue(bSendBuf, 10, iVid);
        // The inner block repeats the pattern with code 0xD3, its own length, and then node id and
        // client id.
        bSendBuf[14] = (byte) 0xFF;
        bSendBuf[15] = (byte) 0xD3;
        AlgorithmClass.setIntValue(bSendBuf, 16, iSubLen);
        AlgorithmClass.setIntValue(bSendBuf, 20, iVid);
        AlgorithmClass.setIntValue(bSendBuf, 24, clientID);

        return serverConn.send(bSendBuf, iSendBufLength);
    }

    /**
     * Splits talk audio into 160-byte frames, each sent as one 183-byte packet; bytes that do not
     * fill a frame are kept for the next call. Returns true only when the main loop sends at least
     * one full frame.
     */
    boolean doTalk(int iVid, byte bChildId, byte[] pBuf, int iLength) {
        int pos = 0;
        // The carry buffer is created on first use; it holds fewer than 160 bytes, so 200 is
        // enough.
        if (talkLeftData == null) {
            talkLeftData = new byte[200];
            talkLeftDataLen = 0;
        }
        boolean bResult = false;
        // 23 header bytes plus 160 audio bytes.
        int iSendBufLength = 183;
        byte[] bSendDataBuf = new byte[iSendBufLength];

        short nLen = 160;    //每一帧发送的数据长度
        bSendDataBuf[0] = (byte) 0xFF;
        bSendDataBuf[1] = PROTOCOL_TALKDATA;
        // Header: marker, PROTOCOL_TALKDATA, total length and node id.
        AlgorithmClass.setIntValue(bSendDataBuf, 2, iSendBufLength);
        AlgorithmClass.setIntValue(bSendDataBuf, 6, iVid);
        // The 4-byte child id written at 10 has its three later bytes replaced by the fixed values
        // written at 11 to 13.
        AlgorithmClass.setIntValue(bSendDataBuf, 10, bChildId);
        bSendDataBuf[11] = 0;
        bSendDataBuf[12] = 0;
        bSendDataBuf[13] = (byte) 0xF3;
        bSendDataBuf[14] = (byte) 0x7F;
        bSendDataBuf[15] = (byte) 0x80;
        bSendDataBuf[16] = (byte) 0x06;
        bSendDataBuf[17] = (byte) 0x00;
        bSendDataBuf[18] = (byte) 0x01;
        // Byte 19 marks the format and bytes 21 and 22 hold the 160-byte frame length;
        // diffProtocol reads incoming talk packets with the same layout.
        bSendDataBuf[19] = 'P';
        bSendDataBuf[20] = 'P';
        AlgorithmClass.setWordValue(bSendDataBuf, 21, nLen);

        // For example, with 80 bytes carried over: a call with 50 bytes appends them (130 carried)
        // and returns false; a call with 100 bytes sends 80 old plus 80 new bytes and continues
        // with the remaining 20 from pos 80.
        if (talkLeftDataLen > 0) {    //如果上次有余下的数据没处理，先处理掉再收下一次的
            if (iLength < nLen - talkLeftDataLen) {    //仍不够一帧，接着暂存
                AlgorithmClass.copyArray(talkLeftData, talkLeftDataLen, pBuf, 0, iLength);
                talkLeftDataLen += iLength;
                return bResult;
            }
            // A frame made up only from carried bytes does not itself set the return value to
            // true.
            AlgorithmClass.copyArray(bSendDataBuf, 23, talkLeftData, 0, talkLeftDataLen);
            AlgorithmClass.copyArray(bSendDataBuf, 23 + talkLeftDataLen, pBuf, 0, nLen - talkLeftDataLen);
            pos = nLen - talkLeftDataLen;
            // If this send fails the method returns before talkLeftDataLen is reset, so the
            // carried bytes are kept.
            if (transferConn.send(bSendDataBuf, iSendBufLength)) {
            } else {
                System.out.println(">>>>>>>>doTalk() send() failed return");
                return false;
            }
            iLength -= pos;
        }
        // Reached once the carried bytes have been sent or when there were none, so the carry is
        // empty from here.
        talkLeftDataLen = 0;

        // For example, a 400-byte call with nothing carried sends frames from 0 and 160 and stores
        // the last 80 bytes.
        while (true) {    //尽量循环发完所有数据
            // A tail shorter than a frame is stored for the next call; a send failure breaks out
            // of the loop and the unsent bytes are not carried over.
            if (iLength < nLen) {    //首先处理剩下的尾巴
                if (iLength > 0) {    //暂存下次处理
                    AlgorithmClass.copyArray(talkLeftData, 0, pBuf, pos, iLength);
                    talkLeftDataLen = iLength;
                }
                break;
            } else {
                AlgorithmClass.copyArray(bSendDataBuf, 23, pBuf, pos, nLen);
                pos += nLen;

                if (transferConn.send(bSendDataBuf, iSendBufLength)) {
                    iLength -= nLen;
                    bResult = true;
                } else {
                    System.out.println(">>>>>>>>doTalk() send() failed break");
                    break;
                }
            }
        }

        return bResult;
    }


    /**
     * Records the command as the current PTZ target and sends it once with no automatic stop;
     * bResult is never changed, so the value returned is false.
     */
    boolean PTZControl(int iVid, byte bChildId, byte bCommond, byte bSpeed) {

        boolean bResult = false;
        ptzControlNode.iVid = iVid;
        ptzControlNode.bChildId = bChildId;
        ptzControlNode.bCommond = bCommond;
        ptzControlNode.bSpeed = bSpeed;

        sendPTZCommand(ptzControlNode.iVid, ptzControlNode.bChildId, bCommond, ptzControlNode.bSpeed);

        return bResult;
    }

    /**
     * Moves the camera for a short step: a new worker sends the command, waits 500 ms and then
     * sends a stop.
     */
    void stepPTZControl(int iVid, byte bChildId, byte bCommond, byte bSpeed) {
        ptzControlNode.iVid = iVid;
        ptzControlNode.bChildId = bChildId;
        ptzControlNode.bCommond = bCommond;
        ptzControlNode.bSpeed = bSpeed;

        // The old worker is interrupted and the new one stored while holding the lock; the old
        // worker's stop check needs the same lock, so when it runs it already sees the new worker
        // and sends no stop.
        synchronized (stepPTZLock) {
            if (ptzControlWorker != null) {
                ptzControlWorker.interrupt();
                ptzControlWorker = null;
            }
            ptzControlWorker = new PTZControlWorker();
            ptzControlWorker.start();
        }
    }

    /**
     * Sends one PTZ command without waiting for a reply. Ordinary commands go out as PROTOCOL_PTZ;
     * the HD zoom commands and 0x90 are sent instead as a full camera-settings packet with a zoom
     * field. Always returns 0.
     */
    private byte sendPTZCommand(int iVid, byte bChildId, byte bCommond, byte bSpeed) {

        byte bResult = 0;
        // PROTOCOL_PTZ body: node id, client id, child id, command and the speed byte written
        // twice, 12 bytes in all.
        if (bCommond != KaerController.PTZ_CMD_HD_ZOOMIN && bCommond != KaerController.PTZ_CMD_HD_ZOOMOUT && bCommond != (byte) 0x90) {
            AlgorithmClass.memSet(sendBuf, (byte) 0, AlgorithmClass.getDefaultBufferSize());
            int iSendBufLength = 0;
            AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength(), iVid);
            iSendBufLength += 4;
            AlgorithmClass.setIntValue(sendBuf, AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength, clientID);
            iSendBufLength += 4;
            sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bChildId;
            iSendBufLength += 1;
            sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bCommond;
            iSendBufLength += 1;
            sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bSpeed;
            iSendBufLength += 1;
            sendBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendBufLength] = bSpeed;
            iSendBufLength += 1;

            iSendBufLength = AlgorithmClass.makePackage(sendBuf, PROTOCOL_PTZ, iSendBufLength);        //make package
            serverConn.send(sendBuf, iSendBufLength);
        } else {
            // These fields are set to 3 before the settings are sent, while the other fields keep
            // the values last read from the camera.
            szRedGain = (byte) 0x03;
            szBlueGain = (byte) 0x03;
            szFocusAdjust = (byte) 0x03;
            szZoomAdjust = (byte) 0x03;
            szShutterSpeed = (byte) 0x03;
            szAperture = (byte) 0x03;
            szExposureGain = (byte) 0x03;
            szExposureAdjust = (byte) 0x03;
            szSharpnessAdjust = (byte) 0x03;

            // The zoom field ends up 2 for zoom in, 1 for zoom out and 0 for 0x90, replacing the 3
            // set above.
            if (bCommond == KaerController.PTZ_CMD_HD_ZOOMIN) {
                szZoomAdjust = (byte) 0x02;
            } else if (bCommond == KaerController.PTZ_CMD_HD_ZOOMOUT) {
                szZoomAdjust = (byte) 0x01;
            } else {
                szZoomAdjust = (byte) 0x00;
            }

            // Only the first 49 bytes of this 100-byte buffer are sent.
            byte[] bSendBuf = new byte[100];
            bSendBuf[0] = (byte) 0xFF;
            bSendBuf[1] = (byte) 0x23;

            // 21 setting bytes after the ids make an inner block of 35 bytes; with the 14-byte
            // outer header the packet is 49 bytes.
            int iSubLen = 35;
            int iSendBufLength = iSubLen + 14;
            // The same outer and inner layout as requestHDVideoParam, but with inner code 0xD4.
            AlgorithmClass.setIntValue(bSendBuf, 2, iSendBufLength);
            AlgorithmClass.setIntValue(bSendBuf, 6, clientID);
            AlgorithmClass.setIntValue(bSendBuf, 10, iVid);
            bSendBuf[14] = (byte) 0xFF;
            bSendBuf[15] = (byte) 0xD4;
            AlgorithmClass.setIntValue(bSendBuf, 16, iSubLen);
            AlgorithmClass.setIntValue(bSendBuf, 20, iVid);
            AlgorithmClass.setIntValue(bSendBuf, 24, clientID);

            bSendBuf[28] = szResolution;
            bSendBuf[29] = szWhiteBalance;
            bSendBuf[30] = szRedGain;
            bSendBuf[31] = szBlueGain;
            bSendBuf[32] = szFocusing;
            bSendBuf[33] = szFocusAdjust;
            bSendBuf[34] = szZoomAdjust;
            bSendBuf[35] = szExposureMode;
            bSendBuf[36] = szShutterSpeed;
            bSendBuf[37] = szAperture;
            bSendBuf[38] = szExposureGain;
            bSendBuf[39] = szExposureCompensation;
            bSendBuf[40] = szExposureAdjust;
            bSendBuf[41] = szFlipHorizontal;
            bSendBuf[42] = szFlipVertical;
            bSendBuf[43] = szAutoSwitch;
            bSendBuf[44] = szDayandNightMode;
            bSendBuf[45] = szSharpnessAdjust;
            bSendBuf[46] = szTemp1;
            bSendBuf[47] = szTemp2;
            bSendBuf[48] = szZoomSpeed;
            serverConn.send(bSendBuf, iSendBufLength);
        }
        return bResult;
    }

    /**
     * Sends a stop to the node and child of the last PTZ command, using its speed.
     */
    void stopPTZCmd() {
        sendPTZCommand(ptzControlNode.iVid, ptzControlNode.bChildId, KaerController.PTZ_CMD_STOP, ptzControlNode.bSpeed);
    }

    /**
     * Ends the video session. The frame type and resolution are reset so the next stream's first
     * SPS is not taken for a size change, and the play target is cleared so Heartbeat does not
     * reconnect it; videoOn is left as it is.
     */
    boolean disconnectTransfer() {
        frameCodeType = PROTOCOL_LOGIN;
        videoWidth = videoHeight = 0;

        boolean bResult = transferConn != null;
        if (bResult) {
            transferConn.disconnect();
            currentPlayNode.IP = 0;
            currentPlayNode.port = 0;
            // Incoming frames are dropped until an SPS-led frame arrives on the next session.
            setWaitIDRFrame(true);
        }
        clrNaluSorter();

        return bResult;
    }

    /**
     * Returns the masked frame type of the last accepted video packet, or PROTOCOL_LOGIN if none
     * has been accepted since the last reset.
     */
    byte getFrameType() {
        return frameCodeType;
    }

    /**
     * true makes waitFrameOk drop frames until one begins with an SPS.
     */
    void setWaitIDRFrame(boolean bFlag) {
        waitIDRFlag = bFlag;
    }

    /**
     * <p>当视频连接中收到 264 视频数据报文，用于检测报文数据是否为关键帧(IDR)，直到
     * 发现关键帧时才返回 true，之前一直返回 false 。</p>
     *
     * @param pBuf  数据報文buf。
     * @param iOffset   报文中数据内容开始的偏移量。
     * @param iLength   报文数据内容的长度。
     * @return  是否为关键帧
     */
    private boolean waitFrameOk(byte[] pBuf, int iOffset, int iLength) {
        // Payloads shorter than 6 bytes are always accepted without inspection.
        boolean bResult = false;
        if (!waitIDRFlag || iLength < 6) {
            bResult = true;
        } else {
            // An Annex B start code of 3 or 4 bytes followed by 0x67, the H.264 NAL header byte
            // for an SPS, ends the wait; this frame and all later ones are then accepted.
            if ((pBuf[iOffset] == 0 && pBuf[iOffset + 1] == 0 && pBuf[iOffset + 2] == 1 && pBuf[iOffset + 3] == 0x67)
                    || (pBuf[iOffset] == 0 && pBuf[iOffset + 1] == 0 && pBuf[iOffset + 2] == 0 && pBuf[iOffset + 3] == 1 && pBuf[iOffset + 4] == 0x67)) {
                waitIDRFlag = false;
            }
            if (!waitIDRFlag) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Processing
     */
    private void diffProtocol(Packet pNode) {
        // Routes one queued packet by its connection id and then by the code in byte 1.
        if (pNode == null) {
            return;
        }
        // Packets from the center link are either the awaited reply or an unsolicited message.
        if (pNode.iConnectID == serverConn.getConnectID()) {
            // Handing over the reply and waking the center notifier is what lets
            // sendReqWaitForServer return 0.
            if (pNode.pBuf[1] == serverWaitProtocol) {
                currentNode = pNode;
                centerNotifier.wakeup();
            } else {
                doTerminalProtocol(pNode);
            }
        } else if (pNode.iConnectID == transferConn.getConnectID()) {
            // On the transfer link only PROTOCOL_REQ_TRANSFER counts as a reply; talk and video
            // data follow below.
            if (pNode.pBuf[1] == PROTOCOL_REQ_TRANSFER) {
                currentNode = pNode;
                transferNotifier.wakeup();
            } else if (pNode.pBuf[1] == PROTOCOL_TALKDATA && listening) {//audio
                // The format byte sits 14 bytes after the head, the 16-bit frame length follows,
                // and 4 more bytes come before the audio.
                int iWritePosition = AlgorithmClass.getDefaultProtocolHeadLength() + 4 + 1 + 2 + 2 + 5;

                if (pNode.pBuf[iWritePosition] == (byte) 'P') {//1[音频格式]
                    iWritePosition += 1;
                    int iFrameLength = AlgorithmClass.getWordValue(pNode.pBuf, iWritePosition);    //帧数据长度
                    iWritePosition += 2;

                    // The frame length must equal exactly the bytes after the length field and
                    // must exceed the 4 skipped bytes; for example, a packet of head + 201 bytes
                    // passes with length 184 and gives 180 audio bytes.
                    if (iFrameLength > 4 && iFrameLength == pNode.iBufLength - iWritePosition) {
                        iWritePosition += 4;

                        FrameBufClass.getInstance().addToAudioFrameBuf(pNode.pBuf, iWritePosition, pNode.iBufLength - iWritePosition);
                    }
                }
            } else if (pNode.pBuf[1] == (byte) 0x39 && videoOn && pNode.iBufLength > 11) {
                boolean isIDR = isIDR(pNode.pBuf);
                // The sequence number is a 16-bit value at offset 13, taken as unsigned, so it
                // wraps from 65535 back to 0.
                int SEQ = AlgorithmClass.getWordValue(pNode.pBuf, 13) & 0x0FFFF;
                long currentTime = System.currentTimeMillis();

                // Buffered video is dropped after a 2-second gap in arrivals or once 256 packets
                // pile up, so old or unplayable data does not linger.
                synchronized (NaluSorter) {
                    if (currentTime - lastRecvTimestamp > 2000) {
                        NaluSorter.clear();
                        FrameBufClass.getInstance().clearVideoFrameBuf();
                        System.out.println(">>>>>>>>lastRecvTimestamp overtime");
                    } else if (NaluSorter.size() >= 256) {
                        NaluSorter.clear();
                        FrameBufClass.getInstance().clearVideoFrameBuf();
                        System.out.println(">>>>>>>>NaluSorter.size>256");
                    }
                }

                // Keys are ordered by a derived timestamp: the first packet gets nanoTime, and
                // later ones get maxSeqKey's stamp plus or minus their sequence distance, so map
                // order follows sequence order even across a wrap.
                long nanoTime = System.nanoTime();
                NaluKey newKey = null;
                synchronized (NaluSorter) {
                    // An empty sorter falls through to the else branch, which starts a new
                    // timeline.
                    if (NaluSorter.size() > 0) {
                        int maxSeq = maxSeqKey.seq;
                        long tmStamp;
                        // Both branches place packets the same way; the split is only on whether
                        // the highest sequence number so far is at least 40000.
                        if (maxSeq >= 40000) {
                            if (SEQ < maxSeq) {
                                // A drop of 10000 or more is taken as a wrap past 65535 rather
                                // than a late packet.
                                if (maxSeq - SEQ >= 10000) {
                                    NaluKey lastKey = NaluSorter.lastKey();
                                    // The first packet after a wrap gets a fresh nanoTime, which
                                    // sorts after the pre-wrap keys as long as more nanoseconds
                                    // have passed than the sequence span those keys cover.
                                    if (lastKey.seq == maxSeq) {
                                        newKey = new NaluKey(SEQ, nanoTime, isIDR);
                                        NaluSorter.put(newKey, pNode);
                                    } else {
                                        // Further wrapped packets are placed relative to the
                                        // newest key, which is already wrapped; for example, with
                                        // lastKey seq 3 at stamp T, seq 5 gets T+2 and seq 1 gets
                                        // T-2.
                                        if (SEQ > lastKey.seq) {
                                            tmStamp = lastKey.tmStamp + SEQ - lastKey.seq;
                                            newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                            NaluSorter.put(newKey, pNode);
                                        } else {
                                            tmStamp = lastKey.tmStamp - (lastKey.seq - SEQ);
                                            newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                            NaluSorter.put(newKey, pNode);
                                        }
                                    }
                                } else {
                                    // A late packet within 10000 of the maximum goes just behind
                                    // it; for example, max seq 120 at stamp T puts seq 118 at T-2.
                                    tmStamp = maxSeqKey.tmStamp - (maxSeq - SEQ);
                                    newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                    NaluSorter.put(newKey, pNode);
                                }
                            } else if (SEQ > maxSeq) {
                                // A newer packet goes ahead of the maximum and becomes the new
                                // maxSeqKey; seq 125 after max 120 at stamp T gets T+5.
                                tmStamp = maxSeqKey.tmStamp + SEQ - maxSeq;
                                newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                maxSeqKey = newKey;
                                NaluSorter.put(newKey, pNode);
                            }
                        } else {
                            // Same placement as above for sequence numbers below 40000.
                            if (SEQ > maxSeq) {
                                tmStamp = maxSeqKey.tmStamp + (SEQ - maxSeq);
                                newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                maxSeqKey = newKey;
                                NaluSorter.put(newKey, pNode);
                            } else if (SEQ < maxSeq) {
                                // A drop of 10000 or more is again taken as a wrap, handled as in
                                // the branch above.
                                if (maxSeq - SEQ >= 10000) {
                                    NaluKey lastKey = NaluSorter.lastKey();
                                    if (lastKey.seq == maxSeq) {
                                        newKey = new NaluKey(SEQ, nanoTime, isIDR);
                                        NaluSorter.put(newKey, pNode);
                                    } else {
                                        if (SEQ > lastKey.seq) {
                                            tmStamp = lastKey.tmStamp + SEQ - lastKey.seq;
                                            newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                            NaluSorter.put(newKey, pNode);
                                        } else {
                                            tmStamp = lastKey.tmStamp - (lastKey.seq - SEQ);
                                            newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                            NaluSorter.put(newKey, pNode);
                                        }
                                    }
                                } else {
                                    tmStamp = maxSeqKey.tmStamp - (maxSeq - SEQ);
                                    newKey = new NaluKey(SEQ, tmStamp, isIDR);
                                    NaluSorter.put(newKey, pNode);
                                }
                            }//重复序号
                        }
                        // The comparator looks only at tmStamp, so a key with the same stamp as an
                        // existing one replaces that packet instead of adding a new one.
                        if (isIDR && newKey != null) {    //重复序号的报文未放入，newKey为null
                            // A new IDR makes everything before it useless, so all earlier keys
                            // are dropped and the frame buffer is cleared.
                            SortedMap<NaluKey, Packet> map = NaluSorter.headMap(newKey);
                            // If maxSeqKey is among the dropped keys it moves to lastKey, which
                            // sorts at or after the new key and therefore survives the clear.
                            if (map.containsKey(maxSeqKey))
                                maxSeqKey = NaluSorter.lastKey();
                            map.clear();
                            FrameBufClass.getInstance().clearVideoFrameBuf();
                        }
                    } else {
                        // The first packet of a timeline uses nanoTime and is the maximum by
                        // definition.
                        newKey = new NaluKey(SEQ, nanoTime, isIDR);
                        maxSeqKey = newKey;
                        NaluSorter.put(newKey, pNode);
                    }
                }
                // Stamped after the packet is stored; the 2-second check above and the gap timeout
                // in takeVideoFromSorter both read it.
                lastRecvTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Keep-alive for the center link: client id plus a zero type byte, sent without waiting for a
     * reply.
     */
    private void heartbeat() {
        byte[] bSendHeartBuf = new byte[AlgorithmClass.getDefaultProtocolHeadLength() + 4 + 1];
        int iSendHeartBufLength = 0;
        AlgorithmClass.setIntValue(bSendHeartBuf, AlgorithmClass.getDefaultProtocolHeadLength(), clientID);
        iSendHeartBufLength += 4;
        bSendHeartBuf[AlgorithmClass.getDefaultProtocolHeadLength() + iSendHeartBufLength] = 0;    //heartBeat type
        iSendHeartBufLength += 1;

        iSendHeartBufLength = AlgorithmClass.makePackage(bSendHeartBuf, PROTOCOL_HEARTBEAT, iSendHeartBufLength);
        serverConn.send(bSendHeartBuf, iSendHeartBufLength);
    }



    /**
     * Orders buffered video by NaluKey.tmStamp alone; two keys with equal stamps count as the same
     * key. The map itself is the lock for every access.
     */
    final TreeMap<NaluKey, Packet> NaluSorter = new TreeMap<NaluKey, Packet>(new Comparator<NaluKey>() {
        @Override
        public int compare(NaluKey lhs, NaluKey rhs) {
            return lhs.tmStamp > rhs.tmStamp ? 1 : (lhs.tmStamp < rhs.tmStamp) ? -1 : 0;
        }
    });

    /**
     * Empties the sorter under its lock so it cannot race the dispatcher or the drain loop.
     */
    void clrNaluSorter() {
        synchronized (NaluSorter) {
            NaluSorter.clear();
        }
    }


    /**
     * Treats a packet as a key unit when its frame payload at byte 23 begins with an SPS start
     * code and its masked frame type at byte 20 is below 30, the same type test putVideo2Buf uses
     * to accept a frame.
     */
    private boolean isIDR(byte[] pBuf) {
        if (pBuf == null || pBuf.length < 28) {
            return false;
        }
        // Masking with 0x5F clears bits 0x80 and 0x20 before the comparison.
        boolean frameTypeOk = (pBuf[20] & 0x5F) < 30;
        return ((pBuf[23]==0 && pBuf[24]==0 && pBuf[25]==1 && pBuf[26] == 0x67)
                || (pBuf[23]==0 && pBuf[24]==0 && pBuf[25]==0 && pBuf[26]==1 && pBuf[27] == 0x67)) && frameTypeOk;
    }

    /**
     * Writes one sorted video packet into FrameBufClass, decoding an SPS when present to track
     * resolution. Returns false only when the frame buffer rejects the data; packets that are too
     * short or of another type count as handled.
     */
    private boolean putVideo2Buf(Packet pNode) {
        boolean state = true;
        byte[] tmp = pNode.pBuf;
        if (tmp == null || tmp.length < 23) {
            return state;
        }
        // Byte 20 is the frame type; below 30 after masking means a video frame, and anything else
        // is skipped.
        byte bFrametype = tmp[20];    //1[dataType]
        if ((bFrametype & 0x5F) < 30) {
            // Masking with 0x5F clears the 0x80 flag, so a flagged frame is recorded with its
            // normal type.
            frameCodeType = (byte) (bFrametype & 0x5F);    //取消I帧特殊标志为正常I帧

            // The 16-bit frame length sits 15 bytes after the head, and the frame data follows it.
            int iWritePosition = AlgorithmClass.getDefaultProtocolHeadLength() + 4 + 1 + 2 + 2 + 5 + 1;
            int iFrameLength = AlgorithmClass.getWordValue(tmp, iWritePosition);
            iWritePosition += 2;
            // The stated length must match the bytes actually present, or the packet is only
            // logged.
            if (iFrameLength == pNode.iBufLength - iWritePosition) {
                if (startsWithSPS(tmp)) {
                    byte[] newPack = null;
                    // The SPS NAL starts after a 3- or 4-byte start code, so the copy length is
                    // the frame length less that code; Math.max keeps the range from going
                    // negative for very short frames.
                    if (tmp[26] == 0x67) {
                        newPack = Arrays.copyOfRange(tmp, 26, Math.max(26, iFrameLength + 26 - 3));
                    } else if (tmp[27] == 0x67) {
                        newPack = Arrays.copyOfRange(tmp, 27, Math.max(27, iFrameLength + 27 - 4));
                    } else {
                        System.out.println(">>>>>>>>tmp[26] or tmp[27] not 0X67");
                    }
                    int[] result = (newPack != null) ? h264_decode_seq_parameter_set(newPack, newPack.length) : null;

                    // A size change is only checked when a size is already known; the first SPS
                    // after a reset just records it.
                    if (videoWidth != 0) {
                        if (result != null) {
                            if (isWidthValid(result[0])) {
                                // A new valid size clears buffered frames and waits for an SPS
                                // again, since the old frames cannot be decoded at the new size.
                                if (result[0] != videoWidth || result[1] != videoHeight) {
                                    FrameBufClass.getInstance().clearVideoFrameBuf();
                                    setWaitIDRFrame(true);

                                    // The controller is notified on its own thread so the callback
                                    // does not hold up this thread, which may be holding the
                                    // NaluSorter lock.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            KaerController.getInstance().onVideoSizeChanged();
                                        }
                                    }.start();

                                    // A short pause gives the notification thread a head start
                                    // before more frames are written.
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    System.out.println(">>>>>>>>videoSize changed: " + videoWidth + "X" + videoHeight + " -> " + result[0] + "X" + result[1]);
                                }
                            } else {
                                System.out.println(">>>>>>>>invalid width : " + result[0]);
                            }
                        } else {
                            System.out.println(">>>>>>>>h264_decode_seq_parameter_set==null");
                        }
                    }
                    // Only widths on the allowed list update the stored size.
                    if (result != null && isWidthValid(result[0]))
                    {
                        videoWidth = result[0];
                        videoHeight = result[1];
                    }
                }
                // Frames with the 0x80 flag carry 4 extra bytes before the frame data.
                if ((bFrametype & 0x80) != 0) {
                    iWritePosition += 4;    //前面4个字节需要跳过
                }

                // Until an SPS-led frame appears after a reset, frames are dropped here.
                if (waitFrameOk(tmp, iWritePosition, pNode.iBufLength - iWritePosition)) {
                    state = FrameBufClass.getInstance().addToVideoFrameBuf(tmp, iWritePosition, pNode.iBufLength - iWritePosition);
                    // If the frame buffer refuses the data, the stream waits for the next SPS so
                    // decoding restarts at a clean point.
                    if (!state) setWaitIDRFrame(true);
                }
            } else {
                System.out.println(">>>>>>>> Frame Length Error");
            }
        }
        return state;
    }

    /**
     * Releases buffered packets in timestamp order, but only while each packet's successor is
     * already buffered with the next sequence number, so the newest packet always waits for one
     * after it.
     */
    void takeVideoFromSorter() {//按时间戳填充进buffer
        synchronized (NaluSorter) {
            if (NaluSorter.size() > 0) {
                while (NaluSorter.size() > 0) {
                    NaluKey firstKey = NaluSorter.firstKey();
                    // An IDR at the head clears the frame buffer, so decoding restarts from it; a
                    // lone IDR with no successor clears it on every pass until it is released.
                    if (firstKey.idr) {
                        FrameBufClass.getInstance().clearVideoFrameBuf();
                    }
                    // Without a successor there is no proof the sequence is unbroken, so the pass
                    // stops.
                    NaluKey higherKey = NaluSorter.higherKey(firstKey);
                    if (higherKey == null)
                        break;
                    // Consecutive means a step of +1, or a wrap such as 65535 to 0, a difference
                    // of -65535, accepted by the -30000 test.
                    if (higherKey.seq - firstKey.seq == 1 || higherKey.seq - firstKey.seq <= -30000) {
                        boolean putState = putVideo2Buf(NaluSorter.remove(firstKey));
                        if (higherKey.seq - firstKey.seq <= -30000) {
                            System.out.println(">>>>>>>>nalu seq rewind");
                        }
                        // If the released key held the maximum sequence, maxSeqKey moves to the
                        // newest remaining key so diffProtocol never derives stamps from a removed
                        // key.
                        if (firstKey.seq == maxSeqKey.seq) {
                            maxSeqKey = NaluSorter.lastKey();
                        }
                        // A rejected write stops the pass, leaving the rest buffered for the next
                        // call.
                        if (!putState) {
                            break;
                        }
                    } else {
                        // A gap is abandoned, clearing everything buffered, only when the latest
                        // packet arrived more than 1200 ms after the previous non-empty pass.
                        if (lastRecvTimestamp - lastSentTimestamp > 1200L) {//timeout
                            NaluSorter.clear();
                            FrameBufClass.getInstance().clearVideoFrameBuf();
                            System.out.println(">>>>>>>>timeout no continue seq");
                        }
                        break;
                    }
                }
                // Stamped on every pass that found packets, which keeps the gap timeout measured
                // from the last pass.
                lastSentTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Checks for an SPS start code at byte 23, like isIDR but without the frame-type test;
     * requires at least 28 bytes.
     */
    private boolean startsWithSPS(byte[] pBuf) {
        if (pBuf == null || pBuf.length < 28) {
            return false;
        }
        return (pBuf[23] == 0 && pBuf[24] == 0 && pBuf[25] == 1 && pBuf[26] == 0x67)
                || (pBuf[23] == 0 && pBuf[24] == 0 && pBuf[25] == 0 && pBuf[26] == 1 && pBuf[27] == 0x67);
    }

    /**
     * Reads bit nBit counting from the most significant bit of byte 0; returns the masked value
     * rather than 1, or 0 when out of range. For example, bit 9 tests byte 1 with mask 0x40.
     */
    private int bitAt(byte[] dat, int nLen, int nBit) {
        int nIndex = nBit / 8;
        if (dat == null || nBit < 0 || nIndex >= nLen || nIndex >= dat.length) {
            return 0;
        }
        // Callers only compare the result with 0.
        return dat[nIndex] & (0x80 >> (nBit % 8));
    }

    /**
     * Reads an unsigned Exp-Golomb value at nStartBit[0] and advances it. For example, bits 00101
     * give 2 leading zeros and 2 info bits 01, so (1<<2)-1+1 = 4.
     */
    private int Ue(byte[] dat, int nLen, int[] nStartBit) {
        int nZeroNum = 0;
        // Counts leading zeros but stops at the end of the data, so a truncated field cannot loop
        // forever.
        while (nStartBit[0] < nLen * 8) {
            if (bitAt(dat, nLen, nStartBit[0]) != 0)// &:按位与，%取余
            {
                break;
            }
            nZeroNum++;
            nStartBit[0]++;
        }
        // Skips the 1 bit that ends the zero run.
        nStartBit[0]++;

        int dwRet = 0;
        for (int i = 0; i < nZeroNum; i++) {
            dwRet <<= 1;
            if (bitAt(dat, nLen, nStartBit[0]) != 0) {
                dwRet += 1;
            }
            nStartBit[0]++;
        }
        // With no leading zeros the value is 0, the single-bit code 1.
        return (1 << nZeroNum) - 1 + dwRet;
    }

    /**
     * Maps an Exp-Golomb code to a signed value: odd codes become positive, even ones negative.
     * For example, 3 gives 2, 4 gives -2 and 0 gives 0.
     */
    private int Se(byte[] dat, int nLen, int[] nStartBit) {
        int UeVal = Ue(dat, nLen, nStartBit);
        double k = UeVal;
        int nValue = (int) Math.ceil(k / 2); //ceil:返回大于或者等于指定表达式的最小整数
        // Even codes, including 0, take the negative sign; for 0 the result stays 0.
        if (UeVal % 2 == 0) {
            nValue = -nValue;
        }
        return nValue;
    }

    /**
     * Reads BitCount bits most significant first as an unsigned value and advances nStartBit[0];
     * bits past the end read as 0.
     */
    private int u(int BitCount, byte[] dat, int[] nStartBit) {
        int dwRet = 0;
        for (int i = 0; i < BitCount; i++) {
            dwRet <<= 1;
            // The bound here is the whole array, not the nLen passed to Ue.
            if (bitAt(dat, (dat != null) ? dat.length : 0, nStartBit[0]) != 0) {// &:按位与，%取余
                dwRet += 1;
            }
            nStartBit[0]++;
        }
        return dwRet;
    }

    /**
     * Parses an SPS NAL unit far enough to get the picture size in pixels; returns null if the
     * unit is not an SPS or the parse runs past the data. Only the first two of the three slots
     * are filled.
     */
    private int[] h264_decode_seq_parameter_set(byte[] dat, int length) {
        int[] result = new int[3];//width height
        int[] StartBit = new int[1];
        StartBit[0] = 0;

        // The one-byte NAL header splits into 1, 2 and 5 bits; type 7 is an SPS.
        int forbidden_zero_bit = u(1, dat, StartBit);
        int nal_ref_idc = u(2, dat, StartBit);
        int nal_unit_type = u(5, dat, StartBit);
        // Fields are read even when unused, since each one advances the bit position that later
        // fields depend on.
        if (nal_unit_type == 7) {    //sps
            int profile_idc = u(8, dat, StartBit);
            int constraint_set0_flag = u(1, dat, StartBit);
            int constraint_set1_flag = u(1, dat, StartBit);
            int constraint_set2_flag = u(1, dat, StartBit);
            int constraint_set3_flag = u(1, dat, StartBit);
            int reserved_zero_4bits = u(4, dat, StartBit);
            int level_idc = u(8, dat, StartBit);
            int seq_parameter_set_id = Ue(dat, length, StartBit);
            // These profiles carry extra chroma and bit-depth fields before the frame-number
            // field.
            if (profile_idc == 100 || profile_idc == 110 ||
                    profile_idc == 122 || profile_idc == 144) {
                int chroma_format_idc = Ue(dat, length, StartBit);
                if (chroma_format_idc == 3) {
                    int residual_colour_transform_flag = u(1, dat, StartBit);
                }
                int bit_depth_luma_minus8 = Ue(dat, length, StartBit);
                int bit_depth_chroma_minus8 = Ue(dat, length, StartBit);
                int qpprime_y_zero_transform_bypass_flag = u(1, dat, StartBit);
                int seq_scaling_matrix_present_flag = u(1, dat, StartBit);
                // Only the 8 list-present flags are read here.
                if (seq_scaling_matrix_present_flag != 0) {
                    for (int j = 0; j < 8; j++) {
                        int seq_scaling_list_present_flag = u(1, dat, StartBit);
                    }
                }
            }
            // The picture-order-count type decides which fields follow.
            int log2_max_frame_num_minus4 = Ue(dat, length, StartBit);
            int pic_order_cnt_type = Ue(dat, length, StartBit);
            if (pic_order_cnt_type == 0) {
                int log2_max_pic_order_cnt_lsb_minus4 = Ue(dat, length, StartBit);
            } else if (pic_order_cnt_type == 1) {
                int delta_pic_order_always_zero_flag = u(1, dat, StartBit);
                int offset_for_non_ref_pic = Se(dat, length, StartBit);
                int offset_for_top_to_bottom_field = Se(dat, length, StartBit);
                int num_ref_frames_in_pic_order_cnt_cycle = Ue(dat, length, StartBit);

                // The loop also stops at the end of the data, so a huge count from corrupt input
                // cannot run long.
                for (int k = 0; k < num_ref_frames_in_pic_order_cnt_cycle && StartBit[0] < length * 8; k++) {
                    int offset_for_ref_frame = Se(dat, length, StartBit);
                }
            }
            int max_num_ref_frames = Ue(dat, length, StartBit);
            int gaps_in_frame_num_value_allowed_flag = u(1, dat, StartBit);
            // Width and height are coded in 16-pixel macroblock units minus one.
            int pic_width_in_mbs_minus1 = Ue(dat, length, StartBit);
            int pic_height_in_map_units_minus1 = Ue(dat, length, StartBit);
            // Reading past the end means the values above came from zero padding, so the result is
            // discarded.
            if (StartBit[0] > length * 8) {
                result = null;
            } else {
                // For example, a width code of 39 gives (39+1)*16 = 640 and a height code of 29
                // gives 480.
                result[0] = (pic_width_in_mbs_minus1 + 1) * 16;
                result[1] = (pic_height_in_map_units_minus1 + 1) * 16;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Only these widths are accepted as real SPS results; others are logged and ignored by
     * putVideo2Buf.
     */
    private boolean isWidthValid(int width) {
        return width == 176 || width == 320 || width == 352 || width == 640
                || width == 704 || width == 1280 || width == 1920;
    }



    /**
     * Ticks every 100 ms; at tick 20 it checks the video link, and at tick 40 it sends a
     * keep-alive and starts over, so each runs once every 4 seconds.
     */
    class Heartbeat extends Thread {
        @Override
        public void run() {
            int iTicks = 0;

            // Also ends on interrupt, so unInit stops it even while it sleeps.
            while (threadRunning) {
                try {
                    sleep(100);

                    iTicks++;

                    // The reconnect check runs only during a video session with a recorded target.
                    if (videoOn) {
                        if (iTicks == 20) {
                            // After 30 seconds without traffic the transfer link is dropped,
                            // buffered video is discarded and the stream is requested again with
                            // the saved target, with the video flag sent as 0.
                            if (transferConn.idleDuration() > 30000
                                    && currentPlayNode.IP != 0 && currentPlayNode.port != 0) {
                                transferConn.disconnect();
                                clrNaluSorter();
                                System.out.println(">>>>>>>>transferConn idleDuration > 30000 , disconnect and requestVideo");
                                if (requestVideo(currentPlayNode.IP, currentPlayNode.port, currentPlayNode.iVid, currentPlayNode.bChildId, (byte) 0,
                                        currentPlayNode.bAudio, currentPlayNode.bTalk) == -1) {
                                    System.out.println(">>>>>>>> reconnect transfer failed");
                                }
                            }
                        }
                    }

                    // The keep-alive goes to the center link whether or not video is on.
                    if (iTicks == 40) {
                        //Heartbeat
                        heartbeat();
                        iTicks = 0;
                    }
                } catch (InterruptedException e) {
                    System.out.println(">>>>>>>> Heart thread interrupted");
                    break;
                }
            }
            System.out.println(">>>>>>>> Heart thread end");
        }
    }


    /**
     * The only consumer of PacketQueue here; every reply and data packet passes through
     * diffProtocol on this thread.
     */
    class ProtocolDiffThread extends Thread {

        @Override
        public void run() {
            System.out.println(">>>>>>>>Protocol thread start");
            while (threadRunning) {
                try {
                    // Polls the queue and naps 10 ms when it is empty, so an idle queue does not
                    // spin the CPU.
                    Packet pNode = PacketQueue.getInstance().getPacketFromQueue();
                    if (pNode != null) {
                        diffProtocol(pNode);
                    } else {
                        sleep(10);
                    }
                } catch (InterruptedException e) {
                    System.out.println(">>>>>>>>Protocol thread interrupted");
                    break;
                }
            }
            System.out.println(">>>>>>>>Protocol thread end");
        }
    }

    /**
     * Runs one step move: sends the current PTZ command, sleeps 500 ms, then sends a stop unless a
     * newer step replaced it. Interrupting it ends the sleep early and goes straight to the stop
     * check.
     */
    class PTZControlWorker extends Thread {
        long timeout;

        /**
         * The stored timeout is not read by run, which always waits 500 ms.
         */
        public PTZControlWorker(long timeout) {
            super();
            this.timeout = timeout;
        }

        PTZControlWorker() {
        }


        /**
         * Reads ptzControlNode when it starts, so it sends whatever command was stored last.
         */
        @Override
        public void run() {
            sendPTZCommand(ptzControlNode.iVid, ptzControlNode.bChildId, ptzControlNode.bCommond, ptzControlNode.bSpeed);
            try {
                sleep(500);
            } catch (InterruptedException e) {
                System.out.println(">>>>>>>> PTZControlWorker interrupted");
            } finally {
                synchronized (stepPTZLock) {
                    if (ptzControlWorker == this) {    //已被新的步进命令替换时不发停止，以免停掉新的转动
                        sendPTZCommand(ptzControlNode.iVid, ptzControlNode.bChildId, KaerController.PTZ_CMD_STOP, ptzControlNode.bSpeed);
                        ptzControlWorker = null;
                    }
                }
            }

        }
    }



    /**
     * Stream target remembered for reconnection; IP and port are 0 when no session is active.
     */
    private class VideoCurrentPlayNode {
        int IP, port;
        int iVid = 0;
        byte bChildId = 0;
        byte bAudio = 0;
        byte bTalk = 0;
    }

    /**
     * Last PTZ command and its target, shared by the direct, step and stop paths.
     */
    private class PTZControlNode {
        int iVid = 0;
        byte bChildId = 0;
        byte bCommond = 0;
        byte bSpeed = 0;
    }


    /**
     * NaluSorter key: seq is the packet's 16-bit sequence number, tmStamp the derived order value
     * the map compares, and idr marks key units that clear the frame buffer when they reach the
     * head.
     */
    private class NaluKey {
        int seq;
        long tmStamp;
        boolean idr;

        NaluKey(int seq, long tmStamp, boolean idr) {
            this.seq = seq;
            this.tmStamp = tmStamp;
            this.idr = idr;
        }
    }

}
