/*
 * Checks that AppActivity.thirdPartyLogin signs in on the platform chosen by nType and hands the
 * result to the game's scripts. Each test gives a platform an account, no account, or a cancel. It
 * then reads the latest toast and the scripts logged under the bridge's tag.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyActivityTest {

	@Before
	public void setUp() {
		// Creating AppActivity sets staticAppActivity, which thirdPartyLogin needs.
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	private static Platform account(String name, String userId, String nickname, boolean cancels) {
		// getPlatform keeps one object per name, so the account set here is the one the sign-in
		// reads.
		Platform platform = ShareSDK.getPlatform(name);
		platform.getDb().putUserId(userId);
		platform.getDb().putUserName(nickname);
		platform.setUserCancels(cancels);
		return platform;
	}

	private static String signIn(int nType) {
		AppActivity.thirdPartyLogin(nType);
		// Runs the Runnable that thirdPartyLogin posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static List<ShadowLog.LogItem> scripts() {
		return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
	}

	@Test
	public void signInHandsNicknameAndUserIdToTheScripts() {
		account(QZone.NAME, "qz-1", "Lan", false);
		account(SinaWeibo.NAME, "wb-2", "Mei \"M\"", false);

		assertEquals("授权成功", signIn(1));
		assertEquals("授权成功", signIn(2));

		assertEquals(2, scripts().size());
		assertEquals("onRevThirdParty(\"Lan\",\"qz-1\");", scripts().get(0).msg);
		// The quotes in the nickname come out escaped by JSONObject.quote.
		assertEquals("onRevThirdParty(\"Mei \\\"M\\\"\",\"wb-2\");", scripts().get(1).msg);
	}

	@Test
	public void failedOrCancelledSignInHandsNothingOn() {
		// With no user id, showUser reports an error, and the cancel flag makes it report a
		// cancel; neither case reaches the scripts.
		account(QZone.NAME, null, null, false);
		assertEquals("授权失败", signIn(1));

		account(SinaWeibo.NAME, "wb-2", "Mei", true);
		assertEquals("取消授权", signIn(2));

		assertTrue(scripts().isEmpty());
	}
}
