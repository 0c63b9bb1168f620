package cn.cyrelio.mobilevideo.service;

/**
 * 设备树 XML 获取结果监听接口
 */
public interface XmlListener
{
	void onXmlHandled();

	void onXmlFailed();
}
