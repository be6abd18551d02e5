/*
 * Keeps one shared set of game settings and update-dialog texts, created on the first getInstance
 * call; callers write its public fields directly.
 */
package org.cocos2dx.javascript;

/**
 * The game's settings and the texts of the update dialogs.
 */
public class gameData {

	private static gameData instance = null;

	public String mSpid = ChekVersion.SPID;
	public int mVersion = 0;
	public String mAndroidDownloadHost = "";

	public String msys_os_str_finished = "下载完成";
	public String msys_os_str_hint = "提示";
	public String msys_os_str_content = "发现新版本，请下载更新最新版本";
	public String msys_os_str_sure = "确定";
	public String msys_os_str_return = "取消";

	/**
	 * Synchronized, so two threads can't each create an instance.
	 */
	public static synchronized gameData getInstance() {
		if (instance == null)
			instance = new gameData();
		return instance;
	}
}
