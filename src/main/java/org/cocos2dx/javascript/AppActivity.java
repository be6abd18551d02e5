/*
 * Holds the running activity and the static entry points that the game's scripts call. onCreate
 * stores this instance in staticAppActivity and the app's build version in the gameData singleton.
 * The static methods then start activities or post work through that stored instance, so onCreate
 * must have run before any of them is called.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * The game's activity. The game's scripts reach Java through its static methods.
 */
public class AppActivity extends Activity {

	public static AppActivity staticAppActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		staticAppActivity = this;
		gameData.getInstance().mVersion = ChekVersion.getBuildVersion(this, getPackageName());
	}

	/** 打开 QoocoActivity; type 为 checkQA 或 checkQT */
	public static void openQoocoActivity(String type) {
		Intent intent = new Intent(staticAppActivity, QoocoActivity.class);
		intent.putExtra("type", type);
		staticAppActivity.startActivity(intent);
	}

	/** 第三方登录; nType 1 为 QZone, 2 为 Sina Weibo */
	public static void thirdPartyLogin(final int nType) {
		staticAppActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ThirdPartyActivity().show(staticAppActivity, nType);
			}
		});
	}

	public void openQoocoTalk() {
		// getLaunchIntentForPackage returns null when the package isn't installed or has no
		// launcher activity, and then nothing opens.
		Intent intent = getPackageManager().getLaunchIntentForPackage(ChekVersion.LIM_PACKAGE_NAME);
		if (intent != null)
			startActivity(intent);
	}

	public void onRevThirdParty(String nickname, String userid) {
		// JSONObject.quote turns each value into a double-quoted, escaped literal, so the nickname
		// Mei "M" reaches the scripts as "Mei \"M\"" and can't break the call.
		Cocos2dxJavascriptJavaBridge.evalString("onRevThirdParty(" + JSONObject.quote(nickname) + ","
				+ JSONObject.quote(userid) + ");");
	}
}
