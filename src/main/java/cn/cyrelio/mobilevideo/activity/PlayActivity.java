/*
 * Shows one channel's live video with its camera, listen and talk controls. onCreate decodes the
 * device hash and channel from the intent and enables each control by the user's rights. It then
 * requests the video on a background thread; that result, and later video problems reported
 * through videoListener, arrive as Handler messages on the main thread. PTZ buttons send a command
 * while pressed and a stop on release, and listen and talk toggle flags that stopAll reads. close
 * and onDestroy both run stopAll, so audio and video stop however the screen ends.
 */
package cn.cyrelio.mobilevideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.service.AuthorityValidate;
import cn.cyrelio.mobilevideo.service.VideoListener;
import cn.cyrelio.mobilevideo.tools.MyToast;
import cn.cyrelio.mobilevideo.util.AlgorithmClass;

import com.example.kemobilevideo.R;

/**
 * 通道实时视频页面：云台控制、监听与对讲
 */
public class PlayActivity extends BaseActivity
{
	/**
	 * These codes only need to differ from each other; onVideoOK posts nothing.
	 */
	private static final int MSG_VIDEO = 1;			// 视频控件已创建（obj 为 null 时请求失败）
	private static final int MSG_VIDEO_FAIL = 2;
	private static final int MSG_VIDEO_LOST = 3;
	private static final int MSG_VIDEO_UNSUPPORT = 4;

	private KaerController controller;				// 系统API
	private Handler handler;						// 消息处理
	private FrameLayout frame;						// 视频控件容器
	private Button btn_listen;
	private Button btn_talk;
	private int inforID;							// 设备散列值
	private byte channel;							// 通道号
	private boolean listening = false;
	private boolean talking = false;

	/*
	 * 视频状态在工作线程上回调，交给handler处理
	 */
	private VideoListener videoListener = new VideoListener()
	{
		@Override
		public void onVideoLost()
		{
			handler.sendEmptyMessage(MSG_VIDEO_LOST);
		}

		@Override
		public void onVideoFail()
		{
			handler.sendEmptyMessage(MSG_VIDEO_FAIL);
		}

		@Override
		public void onVideoOK()
		{
		}

		@Override
		public void onVideoTypeUnsupport()
		{
			handler.sendEmptyMessage(MSG_VIDEO_UNSUPPORT);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		controller = KaerController.getInstance();

		// ChannelActivity 传来的 InforID 为设备散列值*256，channelID 为设备散列值*256+通道号
		Intent intent = getIntent();
		// For example, InforID 768 and channelID 769 give inforID 3 and channel 1.
		int parentID = Integer.parseInt(intent.getStringExtra("InforID"));
		inforID = parentID / 256;
		channel = (byte) (Integer.parseInt(intent.getStringExtra("channelID")) - parentID);
		final String vdotype = intent.getStringExtra("vdotype");
		((TextView) findViewById(R.id.textView_channelName)).setText(intent.getStringExtra("channelName"));
		frame = findViewById(R.id.frame_video);

		findViewById(R.id.button_backInPlay).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});

		// 按用户权限启用云台、监听、对讲按钮
		int power = AuthorityValidate.validate(this, inforID, channel);
		// Each right is one bit of power; a zero bit disables the buttons it covers, and a
		// disabled button gets neither clicks nor touch-listener calls.
		boolean ptz = (power & AuthorityValidate.PTZ_MASK) != 0;
		boolean hd = controller.isHDCam(vdotype);
		initPTZButton(R.id.btn_up, KaerController.PTZ_CMD_UP, ptz);
		initPTZButton(R.id.btn_down, KaerController.PTZ_CMD_DOWN, ptz);
		initPTZButton(R.id.btn_left, KaerController.PTZ_CMD_LEFT, ptz);
		initPTZButton(R.id.btn_right, KaerController.PTZ_CMD_RIGHT, ptz);
		// Only zoom depends on whether isHDCam accepts the channel's vdotype; the moves use the
		// same commands for every camera.
		initPTZButton(R.id.btn_zoomIn, hd ? KaerController.PTZ_CMD_HD_ZOOMIN : KaerController.PTZ_CMD_ZOOMIN, ptz);
		initPTZButton(R.id.btn_zoomOut, hd ? KaerController.PTZ_CMD_HD_ZOOMOUT : KaerController.PTZ_CMD_ZOOMOUT, ptz);

		btn_listen = findViewById(R.id.btn_listen);
		btn_listen.setEnabled((power & AuthorityValidate.LISTEN_MASK) != 0);
		btn_listen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A failed start leaves listening false, so the next click tries again.
				if (listening)
				{
					controller.stopListen(inforID, channel, false);
					listening = false;
				} else if (controller.startListen(inforID, channel, false))
				{
					listening = true;
				} else
				{
					MyToast.show("监听失败！", PlayActivity.this);
				}
				// The label follows the flag, not the click, so a failed start still shows the
				// start label.
				btn_listen.setText(listening ? R.string.stop_listen : R.string.listen);
			}
		});

		btn_talk = findViewById(R.id.btn_talk);
		btn_talk.setEnabled((power & AuthorityValidate.TALK_MASK) != 0);
		btn_talk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (talking)
				{
					controller.stopTalk(inforID, channel, false);
					talking = false;
				} else if (controller.startTalk(inforID, channel, false))
				{
					talking = true;
				} else
				{
					MyToast.show("对讲失败！", PlayActivity.this);
				}
				btn_talk.setText(talking ? R.string.stop_talk : R.string.talk);
			}
		});

		// Created before the video thread starts, because that thread and videoListener both post
		// to it.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case MSG_VIDEO:
					// A null view means startRealTimeVideo failed, so the screen gives up and
					// closes.
					if (msg.obj == null)
					{
						MyToast.show("视频请求失败！", PlayActivity.this);
						close();
					} else
					{
						frame.addView((View) msg.obj, new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					}
					break;
				case MSG_VIDEO_FAIL:
					MyToast.show("视频获取失败！", PlayActivity.this);
					break;
				case MSG_VIDEO_LOST:
					MyToast.show("视频丢失！", PlayActivity.this);
					break;
				case MSG_VIDEO_UNSUPPORT:
					MyToast.show("不支持该视频格式！", PlayActivity.this);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		// 请求视频要等待中心和转发服务器应答，不在界面线程上进行
		new Thread()
		{
			@Override
			public void run()
			{
				// Returns the view that shows the stream, or null on failure; either way it
				// reaches the Handler as MSG_VIDEO.
				ImageView view = controller.startRealTimeVideo(inforID, channel, vdotype, PlayActivity.this, false, videoListener);
				handler.obtainMessage(MSG_VIDEO, view).sendToTarget();
			}
		}.start();
	}

	/*
	 * 按下时转动，松开时停止
	 */
	private void initPTZButton(int id, final byte command, boolean enabled)
	{
		Button button = findViewById(id);
		button.setEnabled(enabled);
		button.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					controller.PTZControl(inforID, channel, command, AlgorithmClass.getDefaultYTSpeed());
				} else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					controller.stopPTZControl();
				}
				// Returning false leaves the event to the button's normal handling, so it still
				// shows its pressed state.
				return false;
			}
		});
	}

	/*
	 * 停止正在进行的监听、对讲和视频
	 */
	private void stopAll()
	{
		// Each flag is cleared as its stream stops, so the second stopAll, from close and then
		// onDestroy, skips them.
		if (talking)
		{
			controller.stopTalk(inforID, channel, false);
			talking = false;
		}
		if (listening)
		{
			controller.stopListen(inforID, channel, false);
			listening = false;
		}
		// Video is stopped unconditionally, even if the request never produced a view.
		controller.stopRealTimeVideo();
	}

	private void close()
	{
		stopAll();
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back event closes the screen; held-key repeats go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy()
	{
		stopAll();
		super.onDestroy();
	}
}
