/*
 * Acts as a single entry point for a video-surveillance client. It logs into a center server on a
 * background thread and reports a mapped status code to a LoginListener. It opens and closes
 * real-time video, listen and talk streams through the shared ProtocolProcessor and worker
 * threads. It downloads the node tree as XML into a file on external storage, parses it line by
 * line into a node table through DBManager, and answers tree, search, MAC and alarm queries from
 * that table, refreshing online state from live node-status calls. The instance fields loggedin,
 * loginLost, dbManager and the three play workers are shared by these paths. getInstance must come
 * first, then init or login, and getNodes with a null id must run before child lookups, because it
 * fills the table.
 */
package cn.cyrelio.mobilevideo.core;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.widget.ImageView;

import cn.cyrelio.mobilevideo.entity.Node;
import cn.cyrelio.mobilevideo.entity.VideoNode;
import cn.cyrelio.mobilevideo.service.DBManager;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.service.VideoListener;
import cn.cyrelio.mobilevideo.service.XmlListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class KaerController {
    /**
     * Status codes passed to LoginListener.onLoginStatus; login maps raw protocol results onto the
     * first six, and LOGIN_LOST is sent only by onCenterConnLost after a successful login.
     */
    public static final int LOGIN_WRONG_USER_OR_PASSWD = 1;
    public static final int LOGIN_OK = 0;
    public static final int LOGIN_USER_LOGGEDIN = 2;
    public static final int LOGIN_ACCOUNT_BOUND = 3;
    public static final int LOGIN_NO_RESPONSE = -1;
    public static final int LOGIN_UNKNOWN_ERROR = -2;
    public static final int LOGIN_LOST = 187;
    public static final String SDK_VERSION = "1.00.62";

    /**
     * Node kinds stored in the table's type column; the SQL in this class uses the literal numbers
     * 1, 2, 3 and 4 for group, device, channel and alarm.
     */
    private static final int PD_TREE_ROOT = 0;
    private static final int PD_TREE_GROUP = 1;
    private static final int PD_TREE_DEVICE = 2;
    private static final int PD_TREE_CHANNEL = 3;
    private static final int PD_TREE_ALARM = 4;
    private static final int PD_TREE_DECODER = 5;

    /**
     * Command bytes are handed unchanged to PTZControl or StepPTZControl; the two HD zoom codes do
     * not fit a signed byte, so they are cast and end up negative.
     */
    public static final byte PTZ_CMD_UP = 0;// 0x00
    public static final byte PTZ_CMD_DOWN = 1;//0x01
    public static final byte PTZ_CMD_LEFT = 2;//0x02
    public static final byte PTZ_CMD_RIGHT = 3;//0x03
    public static final byte PTZ_CMD_ZOOMIN = 9;//0x09
    public static final byte PTZ_CMD_ZOOMOUT = 8;//0x08
    public static final byte PTZ_CMD_HD_ZOOMIN = (byte) 0x88;//0x88
    public static final byte PTZ_CMD_HD_ZOOMOUT = (byte) 0x89;//0x89
    public static final byte PTZ_CMD_STOP = 0x13;//0x13

    //ptz run speed
    private static final byte PTZ_DEFAULT_SPEED = 0x30;

    /**
     * Fixed port used by every userLogin call, so only the host varies between servers.
     */
    private static final int CENTER_SERVER_PORT = 22616;

    /**
     * Flag values passed to requestAudio: 0 turns a stream on and 1 turns it off.
     */
    private static final byte REQ_TALK_OFF = 1;
    private static final byte REQ_LISTEN_OFF = 1;
    private static final byte REQ_LISTEN_ON = 0;
    private static final byte REQ_TALK_ON = 0;

    /**
     * Lazily created singleton; the static processor reference is refreshed from
     * ProtocolProcessor.getInstance on every getInstance call.
     */
    private static KaerController __instance = null;
    private static ProtocolProcessor m_ProtocolProcessor;

    private DBManager dbManager;

    /**
     * Set when the center connection drops after a successful login, and cleared again by init;
     * while it is true, the video loss and failure callbacks only log and do not reach the
     * VideoListener.
     */
    private boolean loginLost;

    private TalkPlayWorker talkPlay = null;
    private AudioPlayWorker audioPlay = null;
    private VideoPlayWorker videoPlay = null;

    private LoginListener loginListener;

    private Thread loginThread;

    /**
     * Recomputes the XML dump path on every call, so the path follows whatever storage getSDPath
     * finds at that moment; the instance itself is created only on the first call.
     */
    public static KaerController getInstance() {
        m_testfilename = getSDPath() + "/xml.data";
        if (__instance == null) {
            __instance = new KaerController();
        }
        m_ProtocolProcessor = ProtocolProcessor.getInstance();
        return __instance;
    }

    /**
     * Resets per-session state: a fresh DBManager, an initialised protocol processor, and cleared
     * xmlHandled and loginLost flags; login calls this before every attempt.
     */
    public void init(Context mContext) {
        System.out.println(">>>>>>>>SDK VER:" + SDK_VERSION);
        xmlHandled = false;
        dbManager = new DBManager(mContext);
        m_ProtocolProcessor=ProtocolProcessor.getInstance();
        m_ProtocolProcessor.init();
        loginLost = false;
    }

    /**
     * Called when the center link drops; the listener hears LOGIN_LOST only if login had
     * succeeded, and unInit runs in both cases, so loggedin is false afterwards.
     */
    void onCenterConnLost() {
        if (loggedin) {
            System.out.println(">>>>>>>>KaerController onCenterConnLost() & loggedin");
            loginLost = true;
            if (loginListener != null) loginListener.onLoginStatus(LOGIN_LOST);
        } else {
            System.out.println(">>>>>>>>KaerController onCenterConnLost() & ! loggedin");
        }
        // unInit dereferences dbManager, so this path relies on init having run earlier.
        unInit();
    }

    /**
     * The listener is told only while the login is still valid; in every case the stream is torn
     * down, which also clears videoListener.
     */
    void onVideoLost() {
        if (!loginLost) {
            if (videoListener != null) videoListener.onVideoLost();
        } else {
            System.out.println(">>>>>>>>KaerController onVideoLost & loginLost");
        }
        stopRealTimeVideo();
    }

    void onVideoFail() {
        if (!loginLost) {
            if (videoListener != null) videoListener.onVideoFail();
        } else {
            System.out.println(">>>>>>>>KaerController onVideoFail & loginLost");
        }
        stopRealTimeVideo();
    }

    /**
     * Unlike the failure callbacks, this one neither checks loginLost nor stops the stream.
     */
    void onVideoOK() {
        if (videoListener != null) videoListener.onVideoOK();
    }

    void onVideoTypeUnsupport() {
        if (!loginLost) {
            if (videoListener != null) videoListener.onVideoTypeUnsupport();
        } else {
            System.out.println(">>>>>>>>KaerController onVideoTypeUnsupport & loginLost");
        }
        stopRealTimeVideo();
    }

    /**
     * Only resets the decoder of the current player; it is a no-op when no video is playing.
     */
    void onVideoSizeChanged() {
        if (videoPlay != null) {
            videoPlay.resetDecoder();
        }
    }

    /**
     * Shuts down the protocol layer, then calls zap on the node database, then clears loggedin;
     * every failed login and every connection loss ends here.
     */
    private void unInit() {
        m_ProtocolProcessor.unInit();
        dbManager.zap();
        loggedin = false;
    }

    public void registerLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Returns at once; the result arrives later through the registered LoginListener on the login
     * thread, not on the caller's thread. A login thread that is still running from an earlier
     * call is interrupted and replaced.
     */
    public void login(Context mContext, final String strIp, final String strUserName, final String strUserPass) {
        init(mContext);
        if (loginThread != null && loginThread.isAlive()) {
            loginThread.interrupt();
            loginThread = null;
        }
        loginThread = new Thread() {
            public void run() {
                // Blocking network call; codes 13, -1, 5, 10 and 6 map to OK, no response, wrong
                // credentials, account bound and already logged in; anything else is an unknown
                // error.
                int iRet = m_ProtocolProcessor.userLogin(strIp, CENTER_SERVER_PORT, strUserName, strUserPass);
                // map the protocol result codes to the public login status codes
                switch (iRet) {
                    case -1:
                        if (loginListener != null) loginListener.onLoginStatus(LOGIN_NO_RESPONSE);
                        // Every non-OK branch tears the session down, so loggedin stays false
                        // after a failed attempt.
                        unInit();
                        break;
                    case 13:
                        loggedin = true;
                        if (loginListener != null) loginListener.onLoginStatus(LOGIN_OK);
                        break;
                    case 5:
                        if (loginListener != null) loginListener.onLoginStatus(LOGIN_WRONG_USER_OR_PASSWD);
                        unInit();
                        break;
                    case 10:
                        if (loginListener != null) loginListener.onLoginStatus(LOGIN_ACCOUNT_BOUND);
                        unInit();
                        break;
                    case 6:
                        if (loginListener != null) loginListener.onLoginStatus(LOGIN_USER_LOGGEDIN);
                        unInit();
                        break;
                    default:
                        if (loginListener != null) loginListener.onLoginStatus(LOGIN_UNKNOWN_ERROR);
                        unInit();
                }
            }
        };
        loginThread.start();
    }

    /**
     * The listener is dropped first, so a later connection-loss callback reaches no listener.
     */
    public void logout() {
        loginListener = null;
        unInit();
    }

    /**
     * Returns the processor's raw result code, which is not mapped like the login codes.
     */
    public int modifyPassword(String strOldPass, String strNewPass) {
        return m_ProtocolProcessor.modifyPasswd(strOldPass, strNewPass);
    }

    private int requestXml(byte[] pBuf, int iBufLength) {
        return m_ProtocolProcessor.requestXml(pBuf, iBufLength);
    }

    /**
     * Recognises only the exact type string that startRealTimeVideo also treats as HD; a null type
     * gives false.
     */
    public boolean isHDCam(String videoType) {
        if (videoType != null && videoType.equals("CAM0160")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests video only: the video flag is 0, and listen and talk stay off.
     */
    private boolean requestVideo(int iVid, byte bChildId, boolean bIsSmallCode) {
        return requestVideo(iVid, bChildId, bIsSmallCode, (byte) 0, REQ_LISTEN_OFF, REQ_TALK_OFF);
    }

    /**
     * Returns the playing view, or null on failure. HD cameras first need their parameters sent;
     * the stream request then runs on its own thread while the caller waits up to 5 seconds on the
     * latch. videoType must be non-null, because equals is called on it directly.
     */
    public ImageView startRealTimeVideo(final int inforID, final byte channel, final String videoType, Context context, final boolean isChild, final VideoListener videoListener) {
        videoRequestState = 0;
        SoftReference<Context> softCtx = new SoftReference<>(context);

        if (videoType.equals("CAM0160")) {
            if (!this.requestHDVideoParam(inforID)) {
                System.out.println(">>>>>>>>requestHDVideoParam() failed ");
                return null;
            }
        }

        final CountDownLatch latch = new CountDownLatch(1);
        // Sets videoRequestState to 1 on failure or 2 on success before releasing the latch; on
        // failure the half-open transfer and frame buffers are cleared first.
        Thread rqVideo = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!requestVideo(inforID, channel, isChild)) {
                    System.out.println(">>>>>>>>requestVideo() failed");
                    disconnectVideo();
                    videoRequestState = 1;
                } else {
                    videoRequestState = 2;
                }
                latch.countDown();
            }

        });
        rqVideo.start();
        // The wait is skipped if the worker has already finished; after a timeout the state can
        // still be 0, and only state 1 aborts below, so a still-pending request goes on to create
        // the player.
        if (videoRequestState == 0) {
            try {
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (videoRequestState == 1) {
            return null;
        }
        // The listener is stored only once the request has not failed, so failures before this
        // point are reported by the null return alone.
        this.videoListener = videoListener;
        try {
            // The player is built from the context held by the soft reference; any constructor
            // exception yields null.
            videoPlay = new VideoPlayWorker(softCtx.get());
        } catch (Exception ex) {
            if (videoPlay != null) {
                videoPlay.killThread();
            }
            System.out.println(">>>>>>>>KaerController WrongVideoTypeException caught " + ex.getMessage());
            return null;
        }
        try {
            // An IllegalStateException from starting playback stops the worker thread and returns
            // null.
            videoPlay.playVideo();
        } catch (IllegalStateException exc) {
            videoPlay.killThread();
            System.out.println(">>>>>>>>initDecoder() IllegalStateException caught");
            return null;
        }
        return videoPlay;
    }

    /**
     * Safe to call repeatedly. The player is stopped and dropped, and the transfer is disconnected
     * only while the processor's videoOn flag is set; that flag is cleared first, so a second call
     * does not disconnect again.
     */
    public void stopRealTimeVideo() {
        if (videoPlay != null) {
            videoPlay.killThread();
            videoPlay.destroyDrawingCache();
            videoPlay = null;
        }
        if (m_ProtocolProcessor.videoOn) {
            m_ProtocolProcessor.videoOn = false;
            disconnectVideo();
        }
        videoListener = null;
    }

    /**
     * Sends the full video, audio and talk flag set through requestAudio; true only when the
     * processor returns 0.
     */
    private boolean request(int iVid, byte bChildId, boolean bIsSmallCode, byte bVideo, byte bAudio, byte bTalk) {
        boolean bResult = false;
        byte b;
        // Small-code streams are selected by adding 0x80 to the channel byte; for example, channel
        // 2 becomes 0x82.
        if (bIsSmallCode) b = (byte) (bChildId + 0x80);
        else b = bChildId;
        if (m_ProtocolProcessor.requestAudio(iVid, b, bVideo, bAudio, bTalk) == 0) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Path of the downloaded XML dump: the storage root from getSDPath plus "/xml.data"; it is
     * written by XmlThread and read by DoXml.
     */
    public static String m_testfilename;
    /**
     * 0 while a video request is pending, 1 after it fails and 2 after it succeeds.
     */
    private int videoRequestState;

    /**
     * Varies only the listen flag; the video flag is 0 and talk stays off.
     */
    private boolean requestAudio(int iVid, byte bChildId, boolean bIsSmallCode, byte bAudio) {
        boolean bResult = false;
        byte b;
        if (bIsSmallCode) b = (byte) (bChildId + 0x80);
        else b = bChildId;
        if (m_ProtocolProcessor.requestAudio(iVid, b, (byte) 0, bAudio, REQ_TALK_OFF) == 0) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Any previous audio worker is interrupted and replaced, and the new one starts before the
     * request so it is ready for incoming audio. On failure it is killed again with a 100 ms
     * pause; on success the processor's listening flag is set.
     */
    public synchronized boolean startListen(int iVid, byte bChildId, boolean bIsSmallCode) {

        if (audioPlay != null) {
            audioPlay.interrupt();
            audioPlay = null;
        }
        audioPlay = new AudioPlayWorker();
        audioPlay.start();

        boolean status = requestAudio(iVid, bChildId, bIsSmallCode, REQ_LISTEN_ON);
        if (!status) {
            if (audioPlay != null) {
                audioPlay.KillThread();
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            m_ProtocolProcessor.listening = true;
        }
        return status;
    }

    /**
     * Clears the listening flag before sending the off request, then kills both the audio and talk
     * workers. It returns true whatever the off request returned.
     */
    public synchronized boolean stopListen(int iVid, byte bChildId, boolean bIsSmallCode) {
        m_ProtocolProcessor.listening = false;
        requestAudio(iVid, bChildId, bIsSmallCode, REQ_LISTEN_OFF);
        boolean bResult = true;
        if (audioPlay != null) {
            audioPlay.KillThread();
        }
        if (talkPlay != null) {
            talkPlay.KillThread();
        }
        try {
            Thread.sleep(100);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return bResult;
    }

    /**
     * Listen is always requested on together with the talk flag, because the talk path also plays
     * the remote side's audio.
     */
    private boolean requestTalk(int iVid, byte bChildId, boolean bIsSmallCode, byte bTalk) {
        boolean bResult = false;
        byte b;
        if (bIsSmallCode) b = (byte) (bChildId + 0x80);
        else b = bChildId;
        if (m_ProtocolProcessor.requestAudio(iVid, b, (byte) 0, REQ_LISTEN_ON, bTalk) == 0) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Both old workers are replaced. The audio worker starts before the request, but the talk
     * worker is created only after the request succeeds, so nothing is sent on a failed talk
     * request.
     */
    public synchronized boolean startTalk(int iVid, byte bChildId, boolean bIsSmallCode) {
        if (audioPlay != null) {
            audioPlay.interrupt();
            System.out.println(">>>>>>>>startTalk() old audioPlay != null  interrupt");
            audioPlay = null;
        }
        if (talkPlay != null) {
            talkPlay.interrupt();
            System.out.println(">>>>>>>>startTalk() old talkPlay != null  interrupt");
            talkPlay = null;
        }

        audioPlay = new AudioPlayWorker();
        audioPlay.start();

        boolean status = requestTalk(iVid, bChildId, bIsSmallCode, REQ_TALK_ON);
        if (!status) {
            System.out.println(">>>>>>>>KaerController ---- requestTalk() failed");
            if (audioPlay != null) {
                audioPlay.KillThread();
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            status = false;
        } else {
            m_ProtocolProcessor.listening = true;
            talkPlay = new TalkPlayWorker(iVid, bChildId);
            talkPlay.start();
        }
        return status;
    }

    /**
     * Turns talk off and kills the talk worker only; the audio worker and the listening flag stay
     * as they are, so listening goes on. It always returns true.
     */
    public synchronized boolean stopTalk(int iVid, byte bChildId, boolean bIsSmallCode) {
        requestTalk(iVid, bChildId, bIsSmallCode, REQ_TALK_OFF);
        boolean bResult = true;
        if (talkPlay != null) {
            talkPlay.KillThread();
        }

        return bResult;
    }

    /**
     * Two steps: first the transfer address is fetched with the plain channel byte, then the video
     * request goes to that IP and port with the small-code-adjusted byte. True only if both calls
     * report 0.
     */
    private boolean requestVideo(int iVid, byte bChildId, boolean bIsSmallCode, byte bVideo, byte bAudio, byte bTalk) {
        boolean bResult = false;

        //request video tranfer parameter
        VideoNode pVideoNode = m_ProtocolProcessor.reqTransferParam(iVid, bChildId, (byte) 0x00);

        //request success
        if (pVideoNode.iResult == 0) {

            byte b;
            if (bIsSmallCode) b = (byte) (bChildId + 0x80);
            else b = bChildId;
            if (m_ProtocolProcessor.requestVideo(pVideoNode.iIp, pVideoNode.iPort, iVid, b, bVideo, bAudio, bTalk) == 0) {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Forwards to the processor with the buffer and length arguments swapped into its parameter
     * order.
     */
    boolean doTalk(int iVid, byte bChildId, int len, byte[] pBuf) {
        return m_ProtocolProcessor.doTalk(iVid, bChildId, pBuf, len);
    }

    private boolean requestHDVideoParam(int iVid) {
        return m_ProtocolProcessor.requestHDVideoParam(iVid);
    }

    byte getFrameCodeType() {
        return m_ProtocolProcessor.getFrameType();
    }

    /**
     * Clears both shared frame buffers after disconnecting, so old frames cannot reach the next
     * stream, then pauses 100 ms; it returns the disconnect result.
     */
    private boolean disconnectVideo() {
        boolean bResult = m_ProtocolProcessor.disconnectTransfer();
        FrameBufClass.getInstance().clearVideoFrameBuf();
        FrameBufClass.getInstance().clearAudioFrameBuf();
        try {
            Thread.sleep(100);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return bResult;
    }

    /**
     * Direct pass-through; the command is one of the PTZ_CMD values, and the speed goes to the
     * protocol as given.
     */
    public boolean PTZControl(int iVid, byte bChildId, byte bCommond, byte speed) {
        return m_ProtocolProcessor.PTZControl(iVid, bChildId, bCommond, speed);
    }

    public void StepPTZControl(int iVid, byte bChildId, byte bCommond, byte speedH) {
        m_ProtocolProcessor.stepPTZControl(iVid, bChildId, bCommond, speedH);
    }

    public void stopPTZControl() {
        m_ProtocolProcessor.stopPTZCmd();
    }

    /**
     * Fetches the processor if the static reference is still null. Callers pass a 7-byte buffer,
     * reading byte 2 as online state and bytes 3 to 6 as the four alarm inputs.
     */
    private void nodeStatus(int[] iVid, byte[] pResultBuf) {
        if(m_ProtocolProcessor==null) m_ProtocolProcessor=ProtocolProcessor.getInstance();
        m_ProtocolProcessor.getNodeStatus(iVid, pResultBuf);
    }

    /**
     * Pass-through of the four alarm arm/disarm bytes; it returns the processor's code.
     */
    public int alertDefence(int iVid, byte bAlert1, byte bAlert2, byte bAlert3, byte bAlert4) {
        return m_ProtocolProcessor.alertDefence(iVid, bAlert1, bAlert2, bAlert3, bAlert4);
    }

    /**
     * Outcome of the last XML download and parse; getNodes reads it after being woken on
     * xmlHandleLock.
     */
    private boolean xmlHandled;
    /**
     * A zero-length array used only as a monitor between getNodes and the XML thread.
     */
    private final byte[] xmlHandleLock = new byte[0];
    private XmlListener xmlListener = null;

    /**
     * The wrapper listener stores the outcome in xmlHandled before calling notifyAll, so the
     * waiting getNodes sees the result as soon as it wakes.
     */
    private void trigXmlThread(Context mContext, XmlListener xmlListener) {
        XmlListener resultListener = new XmlListener() {
            @Override
            public void onXmlHandled() {
                xmlHandled = true;
                synchronized (xmlHandleLock) {
                    xmlHandleLock.notifyAll();
                }
            }

            @Override
            public void onXmlFailed() {
                xmlHandled = false;
                synchronized (xmlHandleLock) {
                    xmlHandleLock.notifyAll();
                }
            }
        };
        Thread xmlThread = new XmlThread(mContext, resultListener);
        xmlThread.start();
    }


    /**
     * Background worker that fetches the XML into a 3 MiB buffer, dumps it to m_testfilename and
     * parses it into the database. Exactly one of onXmlHandled or onXmlFailed is called at the end
     * of run, which is what releases getNodes.
     */
    private class XmlThread extends Thread {
        private XmlListener xmlListener;
        private Context mContext;

        XmlThread(Context mContext, XmlListener xmlListener) {
            this.xmlListener = xmlListener;
            this.mContext = mContext;
        }

        @Override
        public void run() {
            byte[] pBuf = new byte[3 * 1024 * 1024];
            System.out.println(">>>>>>>>KaerController XmlThread requestXml start");
            int iXmlLength = requestXml(pBuf, pBuf.length);
            System.out.println(">>>>>>>>KaerController XmlThread requestXml done iXmlLength=" + iXmlLength);
            boolean bXmlOk = true;
            // A length of zero or less means nothing was received, and it is reported as a failure
            // without touching the file.
            if (iXmlLength > 0) {
                try {
                    // The old dump is deleted first because RandomAccessFile in "rw" mode does not
                    // truncate, so a shorter download would otherwise keep the tail of the
                    // previous file.
                    deleteFile(m_testfilename);
                    RandomAccessFile randomFile = new RandomAccessFile(m_testfilename, "rw");
                    try {
                        randomFile.write(pBuf, 0, iXmlLength);
                        System.out.println(m_testfilename);
                    } finally {
                        randomFile.close();
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    bXmlOk = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    bXmlOk = false;
                }
                if (bXmlOk) {
                    try {
                        DoXml(mContext);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        bXmlOk = false;
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                        bXmlOk = false;
                    }
                }
                if (bXmlOk) {
                    xmlListener.onXmlHandled();
                } else {
                    xmlListener.onXmlFailed();
                }
            } else {
                xmlListener.onXmlFailed();
            }
        }
    }

    /**
     * Uses primary external storage when it is mounted; otherwise it falls back to scanning the
     * mount table.
     */
    public static String getSDPath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();
        } else {
            return FindOtherCard();
        }
    }

    /**
     * Runs the "mount" command and keeps the second column of each line containing "fat" or
     * "fuse", skipping lines with "secure" or "asec". For example, "/dev/fuse /storage/sdcard1
     * fuse rw" yields "/storage/sdcard1".
     */
    public static String FindOtherCard() {
        String mount = new String();
        try {
            Process proc = Runtime.getRuntime().exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                if (line.contains("secure")) continue;
                if (line.contains("asec")) continue;

                if (line.contains("fat")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        mount = mount.concat("*" + columns[1] + "\n");
                    }
                } else if (line.contains("fuse")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        mount = mount.concat(columns[1] + "\n");
                    }
                }
            }
            br.close();
            proc.destroy();
            // All markers and newlines are stripped, so several matches are joined into one
            // string; it returns "" if nothing matched or reading failed.
            return mount.replace("*", "").replace("\n", "");
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        return "";
    }

    //Bxml 格式解析

    private int GetXmlID(String strXml, String strFind) {
        int iID = -1;
        int pos1 = strXml.indexOf(strFind, 0);
        // The match is a plain substring search, so "ID" also matches inside names such as
        // ParentID or InforID; whichever comes first in the line wins.
        if (pos1 != -1) {
            int pos2 = 0;
            pos1 += (strFind.length() + 2);
            pos2 = strXml.indexOf('"', pos1);
            String strSubNode = strXml.substring(pos1, pos2);
            iID = Integer.parseInt(strSubNode);
        }

        return iID;
    }

    /**
     * Same lookup as GetXmlID, but it returns text and gives "" when the key is missing.
     */
    private String GetXmlName(String strXml, String strFind) {
        String strName = "";

        int pos1 = strXml.indexOf(strFind, 0);
        if (pos1 != -1) {
            int pos2 = 0;
            pos1 += (strFind.length() + 2);
            pos2 = strXml.indexOf('"', pos1);
            strName = strXml.substring(pos1, pos2);
            try {
                // RandomAccessFile.readLine maps each byte to one char, so re-encoding as
                // ISO-8859-1 recovers the raw bytes, which are then decoded as GBK.
                strName = new String(strName.getBytes("8859_1"), "gbk");
            } catch (UnsupportedEncodingException exc) {
                exc.printStackTrace();
            }
        }

        return strName;
    }

    /**
     * Rebuilds the node table from the dump: all rows are deleted, then each line that carries
     * NodeType becomes one insert. Other lines are skipped. IDs are rewritten into a single key
     * space so parent links match across node kinds.
     */
    private int DoXml(Context mContext) throws IOException {
        int iRet = -1;
        RandomAccessFile randomFile = new RandomAccessFile(m_testfilename, "r");
        if (randomFile != null) {
            String sLine = randomFile.readLine();
            int parentID = 0, ID = 0, iNodeType = 0, InforID = 0, IsStart = 0, iListen = 0, iTalk = 0;
            String strName = "", strMac = "", sql = "", strHardVer = "";
            int iAlert=0;
            DBManager dbManager = new DBManager(mContext);
            dbManager.delete();
            while (sLine != null) {
                iNodeType = GetXmlID(sLine, "NodeType");
                if (iNodeType == -1) {
                    sLine = randomFile.readLine();
                    continue;
                }

                ID = GetXmlID(sLine, "ID");
                parentID = GetXmlID(sLine, "ParentID");
                strName = GetXmlName(sLine, "Name");
                if (parentID == -1) {
                    parentID = 0;
                }


                strMac = "";
                strHardVer = "";
                InforID = 0;
                IsStart = 0;

                switch (iNodeType) {
                    case PD_TREE_ROOT://根节点
                        // Roots and groups are stored negated, for example group 7 becomes -7,
                        // keeping them apart from device keys, which are positive multiples of
                        // 256.
                        ID = 0 - ID;
                        parentID = 0 - parentID;
                        break;
                    case PD_TREE_GROUP://分组
                        ID = 0 - ID;
                        parentID = 0 - parentID;
                        break;
                    case PD_TREE_DEVICE://设备
                        // A device's parent is negated to match its group's stored key, and its
                        // own key is InforID*256, for example InforID 5 gives 1280.
                        parentID = 0 - parentID;
                        strHardVer = GetXmlName(sLine, "HardVer");//硬件版本
                        strMac = GetXmlName(sLine, "DeviceID");//Mac
                        InforID = GetXmlID(sLine, "InforID");//散列值
                        GetXmlID(sLine, "Port");//端口
                        ID = InforID * 0x100;//设备node_id*256
                        break;
                    case PD_TREE_CHANNEL://通道
                        // For example, channel 3 under ParentID 5 gets key 1283 and parent 1280,
                        // the same key as device InforID 5; the device branch of getNodes queries
                        // on exactly that parent.
                        ID += parentID * 0x100;
                        parentID = parentID * 0x100;
                        IsStart = GetXmlID(sLine, "IsStart");//通道启用
                        break;
                    case PD_TREE_ALARM://报警报
                        GetXmlID(sLine, "AlarmFlag");//报警探头类型(0 常开，1 常闭)
                        parentID = parentID * 0x100;
                        // For example, alarm 1 under ParentID 5 gets key 1381; the +100 offset
                        // keeps alarm keys apart from channel keys under the same device.
                        ID = ID + parentID + 100;
                        break;
                    case PD_TREE_DECODER://解码
                        parentID = 0 - parentID;
                        GetXmlID(sLine, "Port");//端口
                        ID = GetXmlID(sLine, "InforID") * 0x100;//设备node_id*256
                        break;
                    default:
                        break;
                }

                int iPriP = GetXmlID(sLine, "Played");//回放权限
                GetXmlID(sLine, "Replayed");
                GetXmlID(sLine, "VideoPara");
                int iPriY = GetXmlID(sLine, "CloudCtrl");//云台控制
                GetXmlID(sLine, "LocalKined");//动截测试
                iListen = GetXmlID(sLine, "Listen");//远程监听权限
                iTalk = GetXmlID(sLine, "Talk");//广播对讲权限
                GetXmlID(sLine, "Capture");//远程抓捕权限
                GetXmlID(sLine, "Broadcast");

                // The values follow the column order that the cursors read back: nodeID at 1, name
                // at 2, type at 3, MAC at 4, parent at 5, InforID at 6, a state of -1 at 7 until
                // updateNodeState replaces it, hardware version at 13 (read back as video type)
                // and alert at 14. The text values have their quotes doubled.
                sql = ID + ",'" + quoteLiteral(strName) + "'," + iNodeType + ",'" + quoteLiteral(strMac) + "'," + parentID + "," + InforID + ",-1," + IsStart + "," + iPriY + "," + iListen + "," + iTalk + "," + iPriP + ",'" + quoteLiteral(strHardVer) + "',"+iAlert;

                dbManager.insert(sql);
                sLine = randomFile.readLine();
            }
            randomFile.close();
        }
        return iRet;
    }

    /**
     * Doubles single quotes for embedding inside an SQL string literal; null becomes an empty
     * string.
     */
    private static String quoteLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Returns false when the path is missing or is a directory, as well as when the delete itself
     * fails.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    //update alert status
    public int[] getAlertStatus(int inforID) {
        String strSql = "select * from node where type=4 and parentID=" + inforID * 256 + " order by nodeID";

        Cursor cursor = dbManager.query(strSql);
        cursor.moveToFirst();
        int cursorCount = cursor.getCount();
        int[] status = new int[4];
        // The cursor reaches a position equal to its count only after moveToNext passes the last
        // row, so this loop visits every row and none at all when the result is empty.
        while (cursor.getPosition() != cursorCount) {
            int iNodeId;
            String strValue = cursor.getString(1);
            iNodeId = Integer.parseInt(strValue);
            iNodeId = (iNodeId - 100) % 256;
            strValue = cursor.getString(14);
            status[iNodeId - 1] = Integer.parseInt(strValue);
            cursor.moveToNext();
        }
        cursor.close();

        return status;
    }

    /**
     * Rebuilds each alarm key the same way DoXml does; for example, inforID 5 with i=0 gives 1381.
     */
    void updateAlertStatus(int inforID, byte[] status) {
        for (int i = 0; i < status.length; i++) {
            int iNodeId = inforID * 0x100 + 100 + i + 1;
            String sql = "update node set alert = " + status[i] + " where type=4 and parentID = " + inforID * 256 + " and nodeID = " + iNodeId;
            dbManager.update(sql);
        }
    }

    /**
     * The query must select _id and then inforID. One live status call is made per row, and status
     * byte 2 is stored as that row's state.
     */
    private void updateNodeState(String sql) {
        Cursor cursor = dbManager.query(sql);
        cursor.moveToFirst();
        int recCount = cursor.getCount();
        int[] iVid;
        byte[] iVidOnline;
        while (cursor.getPosition() != recCount) {

            iVid = new int[]{Integer.parseInt(cursor.getString(1))};

            iVidOnline = new byte[7];
            nodeStatus(iVid, iVidOnline);
            sql = "update node set state = " + iVidOnline[2] + " where _id = " + cursor.getString(0);
            dbManager.update(sql);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Returns null for a null or empty name; otherwise it refreshes the online state of matching
     * devices and returns the groups and devices whose name contains the text.
     */
    public List<Node> findNodes(String name) {
        // escape quotes so the name cannot break out of the SQL literal
        String safeName = name == null ? null : name.replace("'", "''");
        String sqlUpdate = "select _id,inforID from node where type=2 and name like '%" + safeName + "%'";
        String sqlFind = "select * from node where (type=1 or type=2) and name like '%" + safeName + "%'";
        List<Node> nodes = new ArrayList<Node>();
        Node node;

        if (name != null && !name.equals("")) {
            ////update status
            updateNodeState(sqlUpdate);
            ////read status
            Cursor cursor = dbManager.query(sqlFind);
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();
            while (cursor.getPosition() != cursorCount) {
                node = new Node();
                node.setName(cursor.getString(2));//name
                node.setId(Integer.parseInt(cursor.getString(0)));//node_id
                node.setType(Integer.parseInt(cursor.getString(3)));//type
                node.setState(Integer.parseInt(cursor.getString(7)));//state
                nodes.add(node);
                cursor.moveToNext();
            }
            cursor.close();
            return nodes;
        }
        return null;
    }

    /**
     * Returns the InforID stored for the first device whose DeviceID equals the MAC, or -1 when
     * none matches.
     */
    public int mac2NodeID(String mac) {
        int iRet = -1;
        // escape quotes so the mac cannot break out of the SQL literal
        String safeMac = mac == null ? null : mac.replace("'", "''");
        String sqlUpdate = "select * from node where type=2 and DeviceID='" + safeMac + "'";
        Cursor cursor = dbManager.query(sqlUpdate);
        cursor.moveToFirst();
        int cursorCount = cursor.getCount();
        if (cursor.getPosition() != cursorCount) {
            String strV = cursor.getString(6);//inforID
            iRet = Integer.parseInt(strV);
        }
        cursor.close();

        return iRet;
    }

    /**
     * A null id downloads and parses the tree, then returns the top-level groups and devices. A
     * non-empty id returns that row's children. An empty id returns null. dbManager is replaced by
     * a new instance on every call.
     */
    public List<Node> getNodes(Context mContext, String id) {
        dbManager = new DBManager(mContext);

        List<Node> nodes = new ArrayList<Node>();

        if (id == null) {//fill first
            Node node;

            synchronized (xmlHandleLock) {
                // started with the lock held: its notify can come only once this thread waits
                trigXmlThread(mContext, xmlListener);
                try {
                    // Waits with no timeout, so this call blocks until the XML thread reports
                    // success or failure.
                    xmlHandleLock.wait();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            xmlListener = null;
            if (xmlHandled) {
                // Top level means devices and groups whose parent is not a group key, which
                // includes those under the root.
                String sqlUpdate = "select _id,inforID from node where type=2  and (parentID not in (select nodeID from node where type=1))";
                updateNodeState(sqlUpdate);
                //read status
                String sql = "select * from node where (type=1 or type=2) and (parentID not in (select nodeID from node where type=1))";
                Cursor cursor = dbManager.query(sql);
                cursor.moveToFirst();
                int cursorCount = cursor.getCount();
                while (cursor.getPosition() != cursorCount) {
                    node = new Node();
                    node.setName(cursor.getString(2));//name
                    node.setId(Integer.parseInt(cursor.getString(0)));//node_id
                    node.setType(Integer.parseInt(cursor.getString(3)));//type
                    node.setState(Integer.parseInt(cursor.getString(7)));//state
                    node.setNodeID(Integer.parseInt(cursor.getString(1)));
                    nodes.add(node);
                    cursor.moveToNext();
                }
                cursor.close();
                return nodes;
            } else {
                System.out.println(">>>>>>>> xml handle failed");
                return null;
            }
        } else if (!id.equals("")) {//fill subs
            // id is the table's _id, not the node key, and it is concatenated into the SQL as a
            // number.
            String sql = "select * from node where _id=" + id;
            int type;
            int nodeID, inforID;
            String strVdoType;

            Cursor cursor = dbManager.query(sql);
            cursor.moveToFirst();
            int cursorCount = cursor.getCount();

            while (cursor.getPosition() != cursorCount) {
                type = Integer.parseInt(cursor.getString(3));//type
                nodeID = Integer.parseInt(cursor.getString(1));//NodeID
                inforID = Integer.parseInt(cursor.getString(6));//InforID
                strVdoType = cursor.getString(13);//videotype
                // For a group, the child devices' online state is refreshed first, and then its
                // groups and devices are listed with that state.
                if (type == PD_TREE_GROUP) {//group--device
                    String sqlUpdate = "select _id,inforID from node where type=2 and parentID=" + nodeID;
                    ////update status
                    updateNodeState(sqlUpdate);
                    ////read status
                    sql = "select * from node where (type=1 or type=2) and parentID=" + nodeID;
                    Cursor cursorSon = dbManager.query(sql);
                    cursorSon.moveToFirst();
                    int cursorSonCount = cursorSon.getCount();
                    while (cursorSon.getPosition() != cursorSonCount) {
                        Node node = new Node();
                        node.setName(cursorSon.getString(2));//name
                        node.setId(Integer.parseInt(cursorSon.getString(0)));//node_id
                        node.setType(Integer.parseInt(cursorSon.getString(3)));//type
                        node.setState(Integer.parseInt(cursorSon.getString(7)));//state
                        nodes.add(node);
                        cursorSon.moveToNext();
                    }
                    cursorSon.close();
                } else if (type == PD_TREE_DEVICE) {//device---channel[alarm]
                    // For a device, only enabled channels and every alarm row are listed; both
                    // kinds are keyed under the device's InforID*256.
                    sql = "select * from node where ((type=3 and isStart=1) or type=4) and parentID=" + inforID * 256;
                    Cursor cursorSon = dbManager.query(sql);
                    cursorSon.moveToFirst();
                    int cursorSonCount = cursorSon.getCount();
                    while (cursorSon.getPosition() != cursorSonCount) {
                        Node node = new Node();
                        node.setName(cursorSon.getString(2));//name
                        node.setId(Integer.parseInt(cursorSon.getString(0)));//node_id
                        node.setType(Integer.parseInt(cursorSon.getString(3)));//type
                        node.setNodeID(Integer.parseInt(cursorSon.getString(1)));
                        node.setParentID(Integer.parseInt(cursorSon.getString(5)));
                        node.setVideoType(strVdoType);
                        //get alert status
                        if (Integer.parseInt(cursorSon.getString(3)) == PD_TREE_ALARM) {
                            int[] iVid = {inforID};
                            byte[] iVidOnline = new byte[7];
                            nodeStatus(iVid, iVidOnline);

                            // For example, key 1381 gives (1381-100)%256 + 2 = 3, so alarm inputs
                            // 1 to 4 read status bytes 3 to 6.
                            node.setAlert(iVidOnline[((node.getNodeID() - 100) % 256) + 2]);

                            //update alert status
                            updateAlertStatus(inforID, Arrays.copyOfRange(iVidOnline, 3, 7));
                        }

                        nodes.add(node);
                        cursorSon.moveToNext();
                    }
                    cursorSon.close();
                }
                cursor.moveToNext();
            }
            cursor.close();
            return nodes;
        } else {
            return null;
        }
    }

    /**
     * Set only when login gets result code 13, and cleared by unInit; it decides whether a
     * connection loss is reported as LOGIN_LOST.
     */
    private boolean loggedin;

    /**
     * Set by startRealTimeVideo once a request has not failed, and cleared by stopRealTimeVideo,
     * so no callbacks arrive after a stream is stopped.
     */
    private VideoListener videoListener;

}
