/*
 * Logs a user in to the center through the shared KaerController. A click registers loginListener
 * and passes the trimmed center address, with the user and password as typed. The controller later
 * reports one LOGIN_* code, and the listener forwards it as an empty message so the Handler reacts
 * on the main thread. LOGIN_OK opens HomeActivity with a push-left animation; every other code,
 * known or not, only shows a toast and leaves this screen open.
 */
package cn.cyrelio.mobilevideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.service.LoginListener;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

/**
 * 登录页面：输入中心地址、用户名和密码
 */
public class LoginActivity extends BaseActivity
{
	private EditText et_ip;							// 中心地址
	private EditText et_user;						// 用户名
	private EditText et_password;					// 密码
	private KaerController controller;				// 系统API
	private Handler handler;						// 消息处理

	/*
	 * 登录状态在登录线程上回调，交给handler处理
	 */
	private LoginListener loginListener = new LoginListener()
	{
		@Override
		public void onLoginStatus(int result)
		{
			handler.sendEmptyMessage(result);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		controller = KaerController.getInstance();
		et_ip = findViewById(R.id.editText_ip);
		et_user = findViewById(R.id.editText_user);
		et_password = findViewById(R.id.editText_password);

		// Must exist before the first click, because loginListener posts to it as soon as the
		// controller reports.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// 登录成功，进入设备列表
				case KaerController.LOGIN_OK:
					Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
					// The user name becomes the root list's channelName, so logging in as admin
					// gives admin.
					intent.putExtra("channelName", et_user.getText().toString());
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case KaerController.LOGIN_WRONG_USER_OR_PASSWD:
					MyToast.show("用户名或密码错误！", LoginActivity.this);
					break;
				case KaerController.LOGIN_USER_LOGGEDIN:
					MyToast.show("该用户已在其他地方登录！", LoginActivity.this);
					break;
				case KaerController.LOGIN_ACCOUNT_BOUND:
					MyToast.show("该账号已被绑定！", LoginActivity.this);
					break;
				case KaerController.LOGIN_NO_RESPONSE:
					MyToast.show("中心无响应，请检查中心地址！", LoginActivity.this);
					break;
				// Any code other than the four handled above ends here.
				default:
					MyToast.show("登录失败，未知错误！", LoginActivity.this);
					break;
				}
				super.handleMessage(msg);
			}
		};

		Button btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				controller.registerLoginListener(loginListener);
				controller.login(LoginActivity.this, et_ip.getText().toString().trim(),
						et_user.getText().toString(), et_password.getText().toString());
			}
		});
	}
}
