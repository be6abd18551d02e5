// Stand-in for ShareSDK's PlatformDb (the sign-in service is not rebuilt): the account of one
// platform, as a run sets it.
package cn.sharesdk.framework;

public class PlatformDb {
	private String userId;
	String userName;

	public String getUserId() {
		return userId;
	}

	public void putUserId(String id) {
		userId = id;
	}

	public void putUserName(String name) {
		userName = name;
	}
}
