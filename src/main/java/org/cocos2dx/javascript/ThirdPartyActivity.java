/*
 * Runs a third-party login through ShareSDK for QZone or Sina Weibo and passes the user's nickname
 * and id to AppActivity. show initializes the SDK, displays this FakeActivity and asks the chosen
 * platform for user info. The platform callbacks are forwarded as messages to a Handler created in
 * onCreate, so handleMessage runs them on that handler's thread. After handling any message, it
 * stops the SDK and closes this screen.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.FakeActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import java.util.HashMap;

public class ThirdPartyActivity extends FakeActivity implements View.OnClickListener, Handler.Callback, PlatformActionListener{
    private Handler handler;
    private OnLoginListener signupListener;

    private Platform platform;

    public void onCreate() {
        // Creates the handler the platform callbacks post to, with this class as its Callback, so
        // messages reach handleMessage here.
        handler = new Handler(this);
    }

    /** 设置一个一般用户用来注册的监听器 */
    public void setOnLoginListener(OnLoginListener l) {
        signupListener = l;
    }

    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {
        // Only the user-info action is forwarded; the platform name and the returned fields are
        // packed into an Object array for the handler.
        if (action == Platform.ACTION_USER_INFOR) {
            Message msg = new Message();
            msg.what = MSG_AUTH_COMPLETE;
            msg.obj = new Object[] {platform.getName(), res};
            handler.sendMessage(msg);
        }
    }

    public void onError(Platform platform, int action, Throwable t) {
        if (action == Platform.ACTION_USER_INFOR) {
            handler.sendEmptyMessage(MSG_AUTH_ERROR);
        }
        t.printStackTrace();
    }

    public void onCancel(Platform platform, int action) {
        if (action == Platform.ACTION_USER_INFOR) {
            handler.sendEmptyMessage(MSG_AUTH_CANCEL);
        }
    }

    /**
     * Codes for the messages sent by the platform callbacks.
     */
    private static final int MSG_SMSSDK_CALLBACK = 1;
    private static final int MSG_AUTH_CANCEL = 2;
    private static final int MSG_AUTH_ERROR= 3;
    private static final int MSG_AUTH_COMPLETE = 4;
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case MSG_AUTH_CANCEL: {
                Toast.makeText(this.activity, "取消授权", Toast.LENGTH_SHORT).show();
            } break;
            case MSG_AUTH_ERROR: {
                Toast.makeText(this.activity, "授权失败", Toast.LENGTH_SHORT).show();
            } break;
            case MSG_AUTH_COMPLETE: {
                Toast.makeText(this.activity, "授权成功", Toast.LENGTH_SHORT).show();

                Object[] objs = (Object[]) msg.obj;
                String strplatform = (String) objs[0];
                HashMap<String, Object> res = (HashMap<String, Object>) objs[1];

                platform = ShareSDK.getPlatform(strplatform);  //根据分享的形式,进行不同的赋值
                // The user id comes from the platform's stored auth data and the nickname from the
                // returned fields; both go to AppActivity.
                String userid = platform.getDb().getUserId();
                Log.d("platform","userid="+userid);
                String nickname = (String)res.get("nickname");
                AppActivity.staticAppActivity.onRevThirdParty(nickname, userid);

            }
            break;
        }
        // Runs after every message, including unknown codes, so any result stops the SDK and
        // closes this screen. Returning false lets the Handler run its own handleMessage as well.
        ShareSDK.stopSDK();

        super.onDestroy();
        finish();

        return false;
    }

    public void onClick(View v) {
    }

    /** 授权 */
    private void authorize(Platform plat) {
        // A null platform goes to popupOthers, which does nothing.
        if (plat == null) {
            popupOthers();
            return;
        }

        plat.setPlatformActionListener(this);

        plat.SSOSetting(true);
        // Requests the logged-in user's own info; the result comes back through onComplete,
        // onError or onCancel as ACTION_USER_INFOR.
        plat.showUser(null);
    }

    private void popupOthers() {
    }

    public void show(Context context, int nType) {
        ShareSDK.initSDK(context);
        super.show(context, null);

        Platform plat = null;

        // nType 1 picks QZone and 2 picks Sina Weibo; any other value shows the screen without
        // starting a login.
        switch (nType)
        {
            case 1:
                plat = ShareSDK.getPlatform(QZone.NAME);
                authorize(plat);
                break;
            case 2:
                plat = ShareSDK.getPlatform(SinaWeibo.NAME);
                authorize(plat);
                break;
        }
    }
}
