// Stand-in for ShareSDK's FakeActivity (the sign-in service is not rebuilt): a page object that
// borrows the activity that shows it.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FakeActivity {
	protected Activity activity;

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public void show(Context context, Intent i) {
		activity = (Activity) context;
		onCreate();
	}

	public void finish() {
	}
}
