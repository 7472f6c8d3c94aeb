/*
 * Runs a QR-code WeChat login: it gets an access token, trades it for an SDK ticket, signs a
 * request with that ticket and asks the OpenSDK diffdev OAuth to produce a QR code, then reacts to
 * the listener callbacks. Token and ticket are cached in SharedPreferences with expiries in epoch
 * milliseconds, and the last QR image in a private file, so the chain QRCodeLogin, GetTickect,
 * LoginAuth can skip network steps while caches are valid. A network or parse failure in either
 * request closes the activity.
 */
package pellatro.endjl.Login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.OkHttpUtils;
import pellatro.endjl.tools.WXLoginAuth;

public class WXCodeLogin extends AppCompatActivity  implements OAuthListener {

    private ImageView qrImg;
    private String wx_app_id;
    /**
     * Preferences named after app_id, the same file TGActivity reads openid from; holds wxtoken,
     * expiredtoken, wxticket and expiredticket.
     */
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxcode_login);
        wx_app_id = getString(R.string.wx_app_id);
        qrImg = (ImageView)findViewById(R.id.imgQRCode);
        sp = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        QRCodeLogin();
    }

    //通过accesstoken获取ticket，
    void GetTickect(final String tocken){
        final SharedPreferences.Editor edit = sp.edit();
        String ticket = sp.getString("wxticket", "");
        long expiredticket = sp.getLong("expiredticket",0);
        // A cached ticket is reused only while non-empty and before its stored expiry; expiry
        // defaults to 0, so a missing entry always refetches.
        if(!ticket.isEmpty() && new Date().getTime() < expiredticket)
        {
            LoginAuth(ticket);
        }
        else {
            OkHttpUtils.get(String.format("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=%s&type=2", tocken), new OkHttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonRet = new JSONObject(response);
                        String ticket = jsonRet.getString("ticket");
                        // expires_in is in seconds; e.g. 7200 becomes 7,200,000 ms added to now to
                        // form the stored expiry.
                        int expire = jsonRet.getInt("expires_in") * 1000;

                        edit.putLong("expiredticket", new Date().getTime() + expire);
                        edit.putString("wxticket", ticket);
                        edit.commit();
                        LoginAuth(ticket);
                    } catch (JSONException e) {
                        // A response without ticket or expires_in throws here and ends the
                        // activity.
                        WXCodeLogin.this.finish();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    WXCodeLogin.this.finish();
                }
            });
        }
    }

    private void LoginAuth(final String ticket)
    {
        // 时间戳同时用作noncestr
        String timestamp = String.format("%d",new Date().getTime());
        // Keys appear in alphabetical order, with the same millisecond timestamp used for noncestr
        // and timestamp; the SHA-1 of this string is sent as the signature.
        String signature = CommonTool.getSha1(String.format("appid=%s&noncestr=%s&sdk_ticket=%s&timestamp=%s",wx_app_id,timestamp,ticket,timestamp));
        IDiffDevOAuth diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();

        // Passes this activity as OAuthListener, so the QR image and the result arrive through
        // onAuthGotQrcode, onQrcodeScanned and onAuthFinish.
        diffDevOAuth.auth(wx_app_id,"snsapi_userinfo",timestamp,timestamp,signature,this);

    }
    public void QRCodeLogin(){
        //判断token过期时间
        String acc_token = sp.getString("wxtoken", "");
        long expiredtoken = sp.getLong("expiredtoken",0);
        long currenttime = new Date().getTime();
        // With a valid cached token, the last saved QR image is shown at once while a new one is
        // requested; a missing or unreadable file still proceeds to GetTickect.
        if(!acc_token.isEmpty() && currenttime < expiredtoken)
        {
            try {
                InputStream inStream = this.openFileInput("qrcode.jpg");
                byte[] buffer = new byte[inStream.available()];
                inStream.read(buffer);
                inStream.close();
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                qrImg.setImageBitmap(bitmap);
                GetTickect(acc_token);
            } catch (FileNotFoundException e) {
                GetTickect(acc_token);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                GetTickect(acc_token);
            }
        }
        else {
            final SharedPreferences.Editor edit = sp.edit();
            // Uses the app secret from resources; on success the expiry is computed as in
            // GetTickect and the chain continues with the new token.
            OkHttpUtils.get(String.format("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=%s&secret=%s", wx_app_id, getString(R.string.wx_app_secret)), new OkHttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonRet = new JSONObject(response);
                        String acctoken = jsonRet.getString("access_token");
                        int expire = jsonRet.getInt("expires_in") * 1000;

                        edit.putLong("expiredtoken", new Date().getTime() + expire);
                        edit.putString("wxtoken", acctoken);
                        edit.commit();
                        GetTickect(acctoken);
                    } catch (JSONException e) {
                        WXCodeLogin.this.finish();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    WXCodeLogin.this.finish();
                }
            });
        }
    }


    @Override
    /**
     * @param qrcodeUrl 二维码图片的URL
     * @param qrcodeStream 二维码图片的资源流
     */
    public void onAuthGotQrcode(String qrcodeUrl, byte[] qrcodeStream) {
        // The same bytes are shown and saved to qrcode.jpg so QRCodeLogin can display them on a
        // later start; a failed write only logs.
        Bitmap bitmap= BitmapFactory.decodeByteArray(qrcodeStream, 0, qrcodeStream.length);
        qrImg.setImageBitmap(bitmap);
        try
        {
            OutputStream out;
            out = openFileOutput("qrcode.jpg",Context.MODE_PRIVATE);
            out.write(qrcodeStream);
            out.flush();
            out.close();
        }
        catch(IOException e){

            e.printStackTrace();
        }
    }

    @Override
    /**
     * 用户扫描了二维码
     */
    public void onQrcodeScanned() {
        finish();
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        // Cached token and ticket strings are cleared on every finish, success or not, so the next
        // login fetches both again.
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("wxtoken");
        editor.remove("wxticket");
        editor.commit();
        // Only a successful result passes the auth code on, using the static LoginActivity
        // instance as context when set and this activity otherwise.
        if (errCode == OAuthErrCode.WechatAuth_Err_OK)
            WXLoginAuth.getAccessToken(authCode, LoginActivity.loginActivity != null ? LoginActivity.loginActivity : this);
        finish();
    }


}
