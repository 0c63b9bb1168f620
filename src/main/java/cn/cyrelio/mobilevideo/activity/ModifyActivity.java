/*
 * Changes the logged-in user's password. OK reads both boxes and calls
 * KaerController.modifyPassword on a new thread, then posts the returned int as the message code.
 * For 0 the Handler shows a success toast and closes the screen; for anything else it shows a
 * failure toast and keeps the boxes for another try. Back closes the screen without a request.
 */
package cn.cyrelio.mobilevideo.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.cyrelio.mobilevideo.core.KaerController;
import cn.cyrelio.mobilevideo.tools.MyToast;

import com.example.kemobilevideo.R;

/**
 * 修改密码页面
 */
public class ModifyActivity extends BaseActivity
{
	private EditText et_oldPwd;					// 原密码
	private EditText et_newPwd;					// 新密码
	private Handler handler;					// 消息处理

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify);
		et_oldPwd = findViewById(R.id.editText_oldPwd);
		et_newPwd = findViewById(R.id.editText_newPwd);

		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					MyToast.show("密码修改成功！", ModifyActivity.this);
					close();
				} else
				{
					MyToast.show("密码修改失败，请检查原密码！", ModifyActivity.this);
				}
				super.handleMessage(msg);
			}
		};

		findViewById(R.id.btn_modifyOk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String oldPwd = et_oldPwd.getText().toString();
				final String newPwd = et_newPwd.getText().toString();
				// 等待中心应答，不在界面线程上进行
				new Thread()
				{
					@Override
					public void run()
					{
						// The return value is used directly as msg.what, so only 0 counts as
						// success.
						handler.sendEmptyMessage(KaerController.getInstance().modifyPassword(oldPwd, newPwd));
					}
				}.start();
			}
		});
		findViewById(R.id.button_backInModify).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
	}

	private void close()
	{
		// The transition override follows finish so that it applies to this screen's exit.
		finish();
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
	}
}
