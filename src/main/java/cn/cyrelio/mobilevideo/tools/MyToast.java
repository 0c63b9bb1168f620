/*
 * Shows a text in a short Android toast for the given context.
 */
package cn.cyrelio.mobilevideo.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * 短时提示
 */
public class MyToast
{
	public static void show(String text, Context context)
	{
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
