// Stand-in for ShareSDK's Sina Weibo platform (the sign-in service is not rebuilt).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public String getName() {
		return NAME;
	}
}
