// Stand-in for ShareSDK's entry class (the sign-in service is not rebuilt): one platform object per
// name, kept for the life of the process.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
	}

	public static void stopSDK() {
	}

	public static synchronized Platform getPlatform(String name) {
		if (!platforms.containsKey(name)) {
			if (QZone.NAME.equals(name))
				platforms.put(name, new QZone());
			else if (SinaWeibo.NAME.equals(name))
				platforms.put(name, new SinaWeibo());
		}
		return platforms.get(name);
	}
}
