/*
 * Turns the shared channel list into the root screen shown after login. Once the base views are
 * set up, it reveals the change-password button and a name search box. A click with non-empty text
 * opens a new ChannelActivity for that text; an empty box does nothing.
 */
package cn.cyrelio.mobilevideo.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.kemobilevideo.R;

/**
 * 登录后的设备树根页面：另外显示修改密码按钮和按名称查找设备的输入框
 */
public class HomeActivity extends ChannelActivity
{
	@Override
	void InitViews()
	{
		super.InitViews();
		findViewById(R.id.btn_modifyPwd).setVisibility(View.VISIBLE);
		final EditText et_deviceName = findViewById(R.id.editText_needFindDeviceName);
		Button btn_find = findViewById(R.id.btn_findDevice);
		et_deviceName.setVisibility(View.VISIBLE);
		btn_find.setVisibility(View.VISIBLE);
		btn_find.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String findStr = et_deviceName.getText().toString();
				// 名称为空时不查找
				if (findStr.length() > 0)
				{
					// The text goes out twice, as the findStr query and as channelName, the same
					// extra LoginActivity fills for the root list.
					Intent intent = new Intent(HomeActivity.this, ChannelActivity.class);
					intent.putExtra("findStr", findStr);
					intent.putExtra("channelName", findStr);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
	}
}
