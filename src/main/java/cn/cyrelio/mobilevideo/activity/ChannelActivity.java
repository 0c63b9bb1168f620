/*
 * Shows one level of a device tree (servers, smart-home hosts, video channels and alarm zones),
 * fetched in the background either by a parent id or by a search string taken from the intent.
 * onCreate registers a login listener, shows a spinner and starts one worker thread. That thread
 * writes the shared nodes field and posts message 2 (tree) or 3 (search) to the handler, which
 * turns each Node into a map row and binds the rows to the ListView. Tapping a server or an online
 * smart-home row opens another instance of this activity for that id; a channel row opens
 * PlayActivity; an alarm-zone row toggles its arming through the controller and updates the icon
 * in place. A lost login posts message 1, which logs out and sends the user back to LoginActivity,
 * and onDestroy nulls the handler so late worker messages are dropped.
 */
package cn.cyrelio.mobilevideo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.entity.Node;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 显示服务器、智能家居及通道列表
 */
public class ChannelActivity extends BaseActivity
{
	ListView list = null;							// 服务器、智能家居、通道信息的显示容器列表
	List<HashMap<String, Object>> data = null;		// 服务器、智能家居、通道信息的具体内容
	/**
	 * Holds the same row maps as data, so editing a map at a position and then calling
	 * notifyDataSetChanged redraws that row.
	 */
	SimpleAdapter adapter = null;					// 适配器
	private TextView tv_title;						// 该页表头显示
	private ProgressDialog progressDialog;			// 进入该页面时的进度条
	KaerController controller;						// 系统API
	/**
	 * Assigned by the worker thread started in onCreate and read in handleMessage only after that
	 * thread's message arrives.
	 */
	private List<Node> nodes;						// 服务器、智能家居、通道信息的存放列表
	private Handler handler;						// 消息处理
	private LoginListener loginListener;			// 登录状态监听接口
	
	/** 
	 * 回到该页面时重新注册登录状态监听
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// loginListener is null only after onDestroy. On the first start onCreate has already
		// registered it, so this call repeats that registration on every resume.
		if (null != loginListener)
		{
			controller.registerLoginListener(loginListener);
		}
	}

	/*
	 * 处理页面控件点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.button_backInLvdevice:
				finish();
				// Called after finish so the page leaves with the right-slide animation instead of
				// the default one.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_modifyPwd:
				Intent intent = new Intent(ChannelActivity.this, ModifyActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
				break;
			default:
				break;
			}
		}
	};	
	//初始化listView、信息列表、页面标题、返回、修改密码按钮、查找按钮、输入设备名称框
	void InitViews()
	{
		list = findViewById(R.id.lv_device);
		data = new ArrayList<HashMap<String, Object>>();
		tv_title = findViewById(R.id.textView_myName);
		Button btn_back = findViewById(R.id.button_backInLvdevice);
		Button btn_modify = findViewById(R.id.btn_modifyPwd);
		btn_back.setOnClickListener(listener);
		btn_modify.setOnClickListener(listener);
		// 该页面不需要显示修改密码、查找功能，做隐藏处理
		btn_modify.setVisibility(View.INVISIBLE);
		Button btn_find = findViewById(R.id.btn_findDevice);
		EditText et_deviceName = findViewById(R.id.editText_needFindDeviceName);
		// GONE removes the search button and field from the layout, while the INVISIBLE modify
		// button above keeps its space.
		btn_find.setVisibility(View.GONE);
		et_deviceName.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller = KaerController.getInstance();
		
		// Created on the main thread in onCreate, so handleMessage runs on the UI thread and can
		// touch views and dialogs posted from the worker threads.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 页面已销毁时不再处理
				if (isDestroyed())
				{
					return;
				}
				// 1 is a lost login from the listener, 2 is the result of getNodes and 3 is the
				// result of findNodes.
				switch (msg.what)
				{
				// 与中心连接异常时注销，弹出提示后返回到Login界面
				case 1:
					controller.logout();
					// The spinner may already be gone if a fetch message was handled first, hence
					// the check before dismissing.
					if (progressDialog.isShowing()) 
					{
						progressDialog.dismiss();
					}
					new AlertDialog.Builder(ChannelActivity.this).setMessage("与中心连接异常断开，请重新登录！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The result is set but this page is not finished here; it
									// stays under the new LoginActivity.
									setResult(RESULT_OK);
									Intent intent = new Intent(ChannelActivity.this, LoginActivity.class);
									startActivity(intent);
								}
							}).setCancelable(false).show();
					break;
				// 获取服务器、智能家居、通道信息列表，构造展示列表
				case 2:
					if (progressDialog.isShowing()) 
					{
						progressDialog.dismiss();
					}
					// nodes is written by the worker thread just before it sends this message, so
					// it holds the fetched list by the time the loop runs. getNodes gives null when
					// the tree could not be fetched: the list then stays empty.
					if (nodes == null)
					{
						nodes = new ArrayList<Node>();
					}
					for (Node node : nodes)
					{
						int nodeType = node.getType();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", node.getName());
						// Stored as a String here but as an Integer in case 3; onItemClick wraps
						// it in String.valueOf, so either form works.
						map.put("id", String.valueOf(node.getId()));
						// Autoboxed to Integer, which onItemClick relies on when it casts the
						// value back.
						map.put("type", nodeType);			
						// 服务器和智能家居信息处理
						if (nodeType == 1 || nodeType == 2)
						{
							map.put("state", node.getState());
							// State 0 shows the offline icon and 1 the online icon. State 2 stores
							// no image, and any other state gets the home icon.
							if (node.getState() == 0)
							{
								map.put("img", R.drawable.offline);
							} else if (node.getState() == 1)
							{
								map.put("img", R.drawable.online);
							} else if (node.getState() == 2)
							{
								map.put("img", null);
							} else
							{
								map.put("img", R.drawable.home);
							}
						} 
						// 通道信息数据处理
						else if (nodeType == 3 || nodeType == 4)
						{
							// Stored as boxed ints; the zone branch in onItemClick casts parentID
							// and nodeID back to Integer to decode the device and zone.
							map.put("nodeID", node.getNodeID());
							map.put("parentID", node.getParentID());
							map.put("vdotype", node.getVideoType());
							// 可视监控通道无需进行布防、撤防控制，显示其他图标
							if (nodeType == 3)
							{
								map.put("img", R.drawable.channel);
							}// 智能家居区域具有布防、撤防功能的显示相应图标
							else
							{
								// Alert 1 shows the armed icon, and any other value shows the
								// disarmed icon.
								if (node.getAlert() == 1)
								{
									map.put("img", R.drawable.bufang);
								} else
								{
									map.put("img", R.drawable.chefang);
								}
							}
						}
						// 添加到设备列表，用于在ListView显示
						data.add(map);
					}
					// Builds a new adapter over data each time, so the click listener is set again
					// as well.
					inflateListview();
					break;
				// 按名称查询到的设备列表处理
				case 3:
					if (progressDialog.isShowing()) 
					{
						progressDialog.dismiss();
					}
					// Same mapping as case 2, except that it also keeps inforID, stores id as an
					// Integer and puts state for every node type.
					for (Node node : nodes)
					{
						int nodeType = node.getType();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", node.getName());
						map.put("id", node.getId());
						map.put("type", node.getType());
						map.put("state", node.getState());
						map.put("inforID", node.getInforID());
						System.out.println(node.toString());
						if (nodeType == 1 || nodeType == 2)
						{
							map.put("state", node.getState());
							if (node.getState() == 0)
							{
								map.put("img", R.drawable.offline);
							} else if (node.getState() == 1)
							{
								map.put("img", R.drawable.online);
							} else if (node.getState() == 2)
							{
								map.put("img", null);
							} else
							{
								map.put("img", R.drawable.home);
							}
						} else if (nodeType == 3 || nodeType == 4)
						{
							map.put("nodeID", node.getNodeID());
							map.put("parentID", node.getParentID());
							map.put("vdotype", node.getVideoType());
							if (nodeType == 3)
							{
								map.put("img", R.drawable.channel);
							} else
							{
								if (node.getAlert() == 1)
								{
									map.put("img", R.drawable.bufang);
								} else
								{
									map.put("img", R.drawable.chefang);
								}
							}
						}
						// 添加到设备列表，用于在ListView显示
						data.add(map);
					}
					inflateListview();
					break;
				default:
					break;
				}
				// The base Handler does nothing here; the call keeps the default chain intact.
				super.handleMessage(msg);
			}
		};
		
		loginListener = new LoginListener() 
		{
			@Override
			public void onLoginStatus(int result)
			{
				// 线程未被中断时才发送消息
				if (!Thread.currentThread().isInterrupted()) 
				{
					if (result == KaerController.LOGIN_LOST) 
					{
						Message msg = new Message();
						msg.what = 1;
						Handler h = handler;	// 页面销毁后为null
						if (null != h)
						{
							h.sendMessage(msg);
						}
					}
				}
			}
		};
		// Registered before the layout and dialog exist. That is fine because a posted message is
		// only handled after onCreate returns, by which time progressDialog is set.
		controller.registerLoginListener(loginListener);
		
		// 设置该页面的布局
		setContentView(R.layout.lvdevice);
		
		// 获取、展示设备通道信息时的进度条
		progressDialog  = new ProgressDialog(ChannelActivity.this);  
		progressDialog.setTitle("状态");
		progressDialog.setIcon(R.drawable.tip);
		progressDialog.setMessage("更新设备状态，请稍候！");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);  
		// Dismissed by whichever of messages 1, 2 or 3 is handled first, and again in onDestroy.
		progressDialog.show();  

		// Must follow setContentView because it looks views up, and must precede the setText on
		// tv_title below.
		InitViews();
		
		Intent intent = getIntent();
		final String channelName = intent.getStringExtra("channelName");
		tv_title.setText(channelName);
		final String id = intent.getStringExtra("id");
		final String findStr = intent.getStringExtra("findStr");
		// 如果传递过来的findStr不为空，则创建查询线程；否则，创建获取设备通道线程
		if (findStr != null)
		{
			final Thread findNodesThread = new Thread()
			{
				@Override
				public void run()
				{
					// The blocking controller call runs off the UI thread; the result reaches the
					// UI only through the message that follows.
					nodes = controller.findNodes(findStr);
					Message msg = new Message();
					msg.what = 3;
					Handler h = handler;	// 页面销毁后为null
					if (null != h)
					{
						h.sendMessage(msg);
					}
				}
			};
			findNodesThread.start();
		} else
		{
			final Thread getNodesThread = new Thread()
			{
				@Override
				public void run()
				{
					// If the intent carries no "id" extra, null is passed on as the parent id.
					nodes = controller.getNodes(ChannelActivity.this, id);
					Message msg = new Message();
					msg.what = 2;
					Handler h = handler;	// 页面销毁后为null
					if (null != h)
					{
						h.sendMessage(msg);
					}
				}
			};
			getNodesThread.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 means a held key finishes the page once, and the event still goes on
		// to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy()
	{
		progressDialog.dismiss();
		list.destroyDrawingCache();
		list = null;
		data.clear();
		data = null;
		adapter = null;
		tv_title = null;
		loginListener = null;
		// The worker threads and the listener copy handler into a local and skip sending when it
		// is null, so any message finished after this point is dropped.
		handler = null;
		controller = null;
		super.onDestroy();
	}
	// 处理列表，将设备信息显示在界面上
	private void inflateListview()
	{
		// Only "img" and "name" are drawn, into R.id.img and R.id.name; the other keys ride along
		// for the click handler.
		adapter = new SimpleAdapter(ChannelActivity.this, data, R.layout.ltdevice, new String[]
		{
				"img", "name"
		}, new int[]
		{
				R.id.img, R.id.name
		});
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter returns the row map from data at that position.
				final HashMap<String, Object> map = (HashMap<String, Object>) list.getItemAtPosition(position);
				int type = (Integer) map.get("type");
				// 显示服务器、智能家居通道信息列表
				if (type == 1)
				{
					// No findStr is passed, so the new page takes the getNodes path with this
					// row's id as the parent.
					Intent intent = new Intent(ChannelActivity.this, ChannelActivity.class);
					intent.putExtra("id", String.valueOf(map.get("id")));
					intent.putExtra("channelName", (String) map.get("name"));
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else if (type == 2)
				{
					// 只有显示在线的智能家居设备才有相应操作
					if ((Integer) map.get("state") == 1)
					{
						Intent intent = new Intent(ChannelActivity.this, ChannelActivity.class);
						intent.putExtra("id", String.valueOf(map.get("id")));
						intent.putExtra("channelName", (String) map.get("name"));
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else
					{
						MyToast.show("设备不在线！", ChannelActivity.this);
					}
				} else if (type == 3)
				{
					// 展示监控通道的播放视频
					Intent intent = new Intent(ChannelActivity.this, PlayActivity.class);
					// The channel's parentID goes out as "InforID" and its nodeID as "channelID",
					// both as strings.
					intent.putExtra("InforID", String.valueOf(map.get("parentID")));
					intent.putExtra("channelID", String.valueOf(map.get("nodeID")));
					System.out.println(">>>>>>>> ChannelActivity  channel clicked nodeID= "+map.get("nodeID"));
					intent.putExtra("vdotype", String.valueOf(map.get("vdotype")));
					intent.putExtra("channelName", (String) map.get("name"));
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				} else if (type == 4)
				{
					// 智能家居区域的布、撤防进行显示与相应处理
					// The row holds parentID = inforID*256 and nodeID = inforID*256 + 100 + zone.
					int InforID = (Integer) map.get("parentID") / 256;
					int alertID = ((Integer) map.get("nodeID") - 100) % 256;
					// Status is read from the controller on each tap rather than from the row's
					// stored alert value, so the toggle follows the device's current state.
					int[] alertStatus = controller.getAlertStatus(InforID);
					// The four entries of alertStatus are the four zones of this device, and
					// zone 1 to 4 picks the entry at zone - 1. Each branch sends all four
					// values back with only the picked one flipped; for zone 3 and status
					// {1,0,1,0} the call is (1,0,0,0). A zone outside 1 to 4, or a status other
					// than 0 or 1, matches no branch and the click does nothing.
					if (alertID == 1 && alertStatus[0] == 1)
					{
						int iResult = controller.alertDefence(InforID, (byte) 0,
								(byte) alertStatus[1],
								(byte) alertStatus[2],
								(byte) alertStatus[3]);
						// Only a result of 0 changes the row and shows a message; any other result
						// leaves the icon as it was and shows nothing.
						if (iResult == 0)
						{
							// The same map is taken out and put back at its index with a new
							// image, so the row order stays the same and only its icon changes.
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 2 && alertStatus[1] == 1)
					{
						int iResult = controller.alertDefence(InforID,
								(byte) alertStatus[0], (byte) 0,
										(byte) alertStatus[2],
										(byte) alertStatus[3]);
						if (iResult == 0)
						{
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 3 && alertStatus[2] == 1)
					{
						int iResult = controller.alertDefence(InforID,
								(byte) alertStatus[0],
								(byte) alertStatus[1], 
								(byte) 0, 
								(byte) alertStatus[3]);
						if (iResult == 0)
						{
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 4 && alertStatus[3] == 1)
					{
						int iResult = controller.alertDefence(InforID,
								(byte) alertStatus[0],
								(byte) alertStatus[1],
								(byte) alertStatus[2], 
								(byte) 0);
						if (iResult == 0)
						{
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.chefang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("撤防成功！", ChannelActivity.this);
						}
					} else if (alertID == 1 && alertStatus[0] == 0)
					{
						int iResult = controller.alertDefence(InforID, (byte) 1,
								(byte) alertStatus[1],
								(byte) alertStatus[2],
								(byte) alertStatus[3]);
						if (iResult == 0)
						{
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					} else if (alertID == 2 && alertStatus[1] == 0)
					{
						int iResult = controller.alertDefence(InforID, 
								(byte) alertStatus[0],
								(byte) 1,
								(byte) alertStatus[2],
								(byte) alertStatus[3]);
						if (iResult == 0)
						{
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					} else if (alertID == 3 && alertStatus[2] == 0)
					{
						int iResult = controller.alertDefence(InforID,
								(byte) alertStatus[0],
								(byte) alertStatus[1],
								(byte) 1,
								(byte) alertStatus[3]);
						if (iResult == 0)
						{
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					} else if (alertID == 4 && alertStatus[3] == 0)
					{
						int iResult = controller.alertDefence(InforID,
								(byte) alertStatus[0],
								(byte) alertStatus[1],
								(byte) alertStatus[2], 
								(byte) 1);
						// Success arms zone 4 in the device and switches this row to the armed
						// icon, like the three arm branches above it.
						if (iResult == 0)
						{
							HashMap<String, Object> hmap = data.get(position);
							hmap.remove("img");
							data.remove(position);
							hmap.put("img", R.drawable.bufang);
							data.add(position, hmap);
							adapter.notifyDataSetChanged();
							MyToast.show("布防成功！", ChannelActivity.this);
						}
					}
				}
			}
		});
	}
}
