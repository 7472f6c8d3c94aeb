// Stand-in for ShareSDK's WechatHandlerActivity: the Activity that WeChat's messages to the app would reach.
// As ShareSDK's own does, it closes itself as soon as it is created (the subclass's handlers still run).
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
