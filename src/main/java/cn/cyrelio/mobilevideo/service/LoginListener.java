package cn.cyrelio.mobilevideo.service;

/**
 * 登录状态监听接口: the KaerController.LOGIN_* status codes.
 */
public interface LoginListener
{
	void onLoginStatus(int result);
}
