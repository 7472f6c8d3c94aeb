/*
 * Logs a user in through a chain of three asynchronous HTTP calls. First it exchanges an OAuth
 * authorization code for an access token and openid at the WeChat API. Next it fetches the user's
 * profile with them, then sends the profile's unionid, sex, URL-encoded nickname and device id to
 * the app server's qqlogin.aspx to get a session token. Each step starts the next from its
 * onSuccess, and a failure at any step shows a "登录失败" toast and finishes the Activity, so context
 * must be an Activity. On success Login saves the identity in the SharedPreferences named by
 * app_id, where SaveJSON reads "openid" to decide whether to sync with the server.
 */
package pellatro.endjl.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;

/**
 * 登录操作类
 */
public class WXLoginAuth {

    /**
     * 获取微信开发平台AccessToken
     */
    public static void getAccessToken(String code, final Context context) {
        // The code, app id and secret are added to the query string without URL encoding.
        StringBuffer loginUrl = new StringBuffer()
                .append("https://api.weixin.qq.com/sns/oauth2/access_token")
                .append("?appid=")
                .append(context.getString(R.string.wx_app_id))
                .append("&secret=")
                .append(context.getString(R.string.wx_app_secret))
                .append("&code=")
                .append(code)
                .append("&grant_type=authorization_code");
        OkHttpUtils.ResultCallback<String> loginCallback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                String openId = null;
                String accessToken = null;
                try {
                    JSONObject obj = new JSONObject(response);
                    accessToken = obj.getString("access_token");
                    openId = obj.getString("openid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without access_token or openid, such as an error object, throws here
                    // and goes to this step's failure handler.
                    onFailure(e);
                    return;
                }
                String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken +
                        "&openid=" + openId;
                OkHttpUtils.ResultCallback<String> userInfoCallback = new OkHttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            final String nickname = obj.getString("nickname");
                            final String sex = obj.getString("sex");
                            final String head = obj.getString("headimgurl");
                            // The profile's "unionid", not its "openid", is sent to the server and
                            // later saved under the "openid" key.
                            final String openid = obj.getString("unionid");
                            // Only the nickname goes through Uri.encode, because it may contain
                            // spaces or non-ASCII characters; sex and the ids are added as they
                            // are.
                            StringBuffer loginUrlBuffer = new StringBuffer()
                                    .append(String.format("%s/qqlogin.aspx", context.getString(R.string.baseurl)))
                                    .append("?appid=")
                                    .append(context.getString(R.string.app_id))
                                    .append("&openid=")
                                    .append(openid)
                                    .append("&sex=")
                                    .append(sex)
                                    .append("&name=")
                                    .append(Uri.encode(nickname))
                                    .append("&did=")
                                    .append(CommonTool.getAndroidID(context));
                            OkHttpUtils.ResultCallback<String> serverLoginCallback = new OkHttpUtils.ResultCallback<String>() {
                                @Override
                                public void onSuccess(String response) {
                                    // The token stays empty unless the reply is not "-1", parses
                                    // as JSON and has status 0; for example {"status":1} leaves it
                                    // empty and leads to onFailure(null).
                                    String token = "";
                                    if (!response.contentEquals("-1")) {
                                        try {
                                            JSONObject oj = new JSONObject(response);
                                            if (oj.getInt("status") == 0) {
                                                token = oj.getString("token");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (token.isEmpty()) {
                                        onFailure(null);
                                    } else {
                                        // Login saves the data and finishes the Activity itself,
                                        // so no toast is shown on success.
                                        Login(openid, nickname, head, token, context);
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                                    ((Activity)context).finish();
                                }
                            };
                            OkHttpUtils.get(loginUrlBuffer.toString(), serverLoginCallback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                        ((Activity)context).finish();
                    }
                };
                OkHttpUtils.get(userInfoUrl, userInfoCallback);
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                ((Activity)context).finish();
            }
        };
        // Starts the chain and returns at once; every later step happens in the callbacks.
        OkHttpUtils.get(loginUrl.toString(), loginCallback);
    }
    /**
     * 保存登录信息
     */
    public static void Login(final String openid, final String name, final String headurl,
                             final String token, final Context context) {
        // These keys are the ones SaveJSON reads; a non-empty "openid" turns on server sync there.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_id),
                                                                     Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("openid",openid);
        editor.putString("token", token);
        editor.putString("headurl",headurl);
        editor.putString("name",name);
        // When the profile has no head image URL, the bundled raw resource head is copied in
        // 1024-byte chunks to the private file head.jpg, until read returns 0 or -1.
        if(headurl.trim().isEmpty()){
            try {
                InputStream inputStream = context.getResources().openRawResource(R.raw.head);
                FileOutputStream fileOutputStream = context.openFileOutput("head.jpg", Context.MODE_PRIVATE);
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, count);
                }
                inputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // commit writes the preferences synchronously before the Activity finishes, and because a
        // failed image copy is caught above, the keys are saved even then.
        editor.commit();
        ((Activity)context).finish();
    }
}
