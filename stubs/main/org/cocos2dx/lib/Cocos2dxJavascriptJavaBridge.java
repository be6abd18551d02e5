// Stand-in for the cocos2d-x engine's JS bridge (the engine is a host, not rebuilt): it logs the
// script that it would run in the game's scripts.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static int evalString(String value) {
		Log.d("Cocos2dxJavascriptJavaBridge", value);
		return 0;
	}
}
