// Stand-in for ShareSDK's Platform (the sign-in service is not rebuilt): showUser answers from the
// account that a run puts in getDb(), with an error when there is none, or with a cancel when a
// run says the user cancels.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;

	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean userCancels;

	public abstract String getName();

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void setUserCancels(boolean cancels) {
		userCancels = cancels;
	}

	public void SSOSetting(boolean disabled) {
	}

	public void showUser(String account) {
		if (userCancels) {
			listener.onCancel(this, ACTION_USER_INFOR);
		} else if (db.getUserId() == null) {
			listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no account on " + getName()));
		} else {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("nickname", db.userName);
			listener.onComplete(this, ACTION_USER_INFOR, res);
		}
	}
}
