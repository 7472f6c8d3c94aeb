/*
 * Runs the WeChat login callback: it receives the SDK's auth response, exchanges the returned code
 * for an access token, fetches the WeChat user profile, and then asks the app's own server for a
 * login token. Each step starts the next one from inside its success callback, so the three HTTP
 * requests always run strictly in order, and any failure shows a toast and closes the activity. On
 * success, Login stores the identity and token in shared preferences and closes the login screen.
 * The openid and unionid fields carry values between the nested callbacks.
 */
package pellatro.endjl.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.Login.LoginActivity;
import pellatro.endjl.R;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.OkHttpUtils;

public class WXEntryActivity extends WechatHandlerActivity implements IWXAPIEventHandler {
    private IWXAPI iwxapi;
    private String openid,unionid;
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The third argument turns on signature checking, and handleIntent passes the launching
        // intent back to this activity's onReq or onResp.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        iwxapi.handleIntent(getIntent(), this);
    }
    @Override
    public void onReq(BaseReq req) {
    }
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // When WeChat passes a message to the app, the app's own launch intent is started to bring
        // the app to the front.
        if (msg != null) {
            Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(iLaunchMyself);
        }
    }
    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Only app-extend payloads are handled, and their extInfo text is shown as a toast; any
        // other media type is ignored.
        if (msg != null && msg.mediaObject != null && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onResp(BaseResp resp) {
        // Only ERR_OK continues the login, and it casts the response to SendAuth.Resp to read the
        // one-time code; cancel, denial and every other code simply close the activity.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                String code = ((SendAuth.Resp) resp).code;
                getAccessToken(code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                break;
            default:
                finish();
                break;
        }
    }
    /**
     * The first request trades the auth code for access_token and openid, using the app id and
     * secret from string resources.
     */
    private void getAccessToken(String code){
        StringBuffer sb = new StringBuffer();
        sb.append("https://api.weixin.qq.com/sns/oauth2/access_token");
        sb.append("?appid=").append(getString(R.string.wx_app_id))
                .append("&secret=").append(getString(R.string.wx_app_secret))
                .append("&code=").append(code)
                .append("&grant_type=authorization_code");
        OkHttpUtils.ResultCallback callback=new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String strCallback) {
                String jsonAccessToken = strCallback;
                String access_token=null;
                try {
                    JSONObject obj = new JSONObject(jsonAccessToken);
                    access_token = obj.getString("access_token");
                    openid = obj.getString("openid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without access_token or openid fails over to the same
                    // toast-and-finish path as a network error, and the return stops the profile
                    // request from running.
                    onFailure(e);
                    return;
                }
                // The second request reads nickname, sex, avatar URL and unionid with the token
                // and openid from the first reply.
                String uri = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token+"&openid="+openid;
                OkHttpUtils.get(uri, new OkHttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject obj=new JSONObject(response);
                            final String uname=obj.getString("nickname");
                            final String usex=obj.getString("sex");
                            final String uhead=obj.getString("headimgurl");
                            unionid=obj.getString("unionid");
                            StringBuffer uri=new StringBuffer();
                            uri.append(String.format("%s/qqlogin.aspx",getString(R.string.baseurl)));
                            // The app server receives the unionid as its openid parameter, along
                            // with the URL-encoded nickname and the device's Android ID.
                            uri.append("?appid=").append(getString(R.string.app_id)).append("&openid=").append(unionid)
                                    .append("&sex=").append(usex).append("&name=").append(Uri.encode(uname)).append("&did=").append(CommonTool.getAndroidID(WXEntryActivity.this));
                            OkHttpUtils.ResultCallback callback = new OkHttpUtils.ResultCallback<String>(){
                                @Override
                                public void onSuccess(String strCallback) {
                                    String token="";
                                    // A raw reply of "-1", a status other than 0, or unparsable
                                    // JSON all leave token empty, and an empty token is routed to
                                    // onFailure.
                                    if (strCallback.contentEquals("-1")){}
                                    else{
                                        try {
                                            JSONObject obj = new JSONObject(strCallback);
                                            int status=obj.getInt("status");
                                            if (status==0)
                                                token=obj.getString("token");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (token.isEmpty())
                                        onFailure(null);
                                    else
                                        Login(unionid,uname,uhead,token);
                                };
                                @Override
                                public void onFailure(Exception e) {
                                    Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                    finish();
                                };
                            };
                            OkHttpUtils.get(uri.toString(), callback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailure(e);
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            };
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(WXEntryActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                finish();
            };
        };
        OkHttpUtils.get(sb.toString(), callback);
    }
    @Override
    protected void onPause() {
        // no exit transition
        overridePendingTransition(0,0);
        super.onPause();
    }
    /**
     * The first parameter is stored under the "openid" key; the callback chain above passes the
     * unionid here.
     */
    public void Login(String openid,String uname,String uhead,String token){
        SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("openid", openid);
        editor.putString("token",token);
        editor.putString("headurl", uhead);
        editor.putString("name", uname);
        // When the avatar URL is blank, the bundled raw head image is copied into the app's
        // private files as head.jpg, 1024 bytes at a time.
        if (uhead.trim().isEmpty()) {
            try {
                InputStream in = getResources().openRawResource(R.raw.head);
                FileOutputStream out = this.openFileOutput("head.jpg",
                        Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the saved values are already on disk before the login
        // screen is finished.
        editor.commit();
        // The login screen is reached through a static reference and is only finished when one is
        // set.
        if (LoginActivity.loginActivity != null)
            LoginActivity.loginActivity.finish();

    }
}
