/*
 * Shows the user's referral code screen. On creation one thread posts the stored openid and app id
 * to the pay API, while a second thread polls the shared volatile result every 500 ms for up to 20
 * rounds and then fills the text views on the UI thread. The loaded code and share text later feed
 * the share sheet, the detail page opened through LoginActivity, and the copy button, so those
 * actions show server data only after the fetch has filled the views.
 */
package pellatro.endjl.Login;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.R;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.HttpUtil;

public class TGActivity extends AppCompatActivity {

    Button btnDetail;
    Button btnShare;
    /**
     * Written by the fetch thread or the polling thread and read on the UI thread; volatile so the
     * polling loop sees the write. Null means no answer yet; on failure it holds a built object
     * with status -1 and a msg.
     */
    private volatile JSONObject jsonResult;
    private TextView txtMemo;
    private TextView txtCode;
    private TextView txtMemo1;
    private TextView txtMoney;
    /**
     * Format string for the share text, empty until a response carries a sharetext key.
     */
    String sharetext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tg);
        txtCode = (TextView)findViewById(R.id.txtTGCode);
        txtMemo = (TextView)findViewById(R.id.txtMemo);
        txtMemo1 = (TextView)findViewById(R.id.txtMemo1);
        txtMoney = (TextView) findViewById(R.id.txtMoney);
        btnShare = (Button)findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShare();
            }
        });

        btnDetail = (Button)findViewById(R.id.btnDetail);
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDetail();
            }
        });
        Button btnCopyCommand = (Button) findViewById(R.id.btnCopy);
        btnCopyCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text of txtMemo1, which comes from the server's memo field, not the
                // code.
                ClipData clip= ClipData.newPlainText("text", txtMemo1.getText());
                clipboard.setPrimaryClip(clip);
                CommonTool.showShortToast(TGActivity.this,"复制成功");
            }
        });
        // Reset before the threads start so the polling loop waits for a fresh answer.
        jsonResult = null;
        sharetext = "";
        SharedPreferences sp= getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        // Empty when no openid was stored; the request is still sent with it.
        final String openid = sp.getString("openid", "");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Map<String, String> dicPosts = new HashMap<>();
                    dicPosts.put("openid", openid);
                    dicPosts.put("appid", getString(R.string.app_id));
                    dicPosts.put("ac", "mycode");
                    String url = String.format("%s/pay/payapi.aspx",getString(R.string.baseurl));
                    String sResult = HttpUtil.submitPostData(url, dicPosts,"UTF-8");
                    // Any failure in the request or the parsing falls to the catch, which records
                    // a status -1 object so the poller stops waiting.
                    jsonResult = new JSONObject(sResult);
                } catch (Exception e1) {
                    try {
                        jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"出现错误，请重试！\"}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    e1.printStackTrace();
                }
            }
        });
        thread.start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int loop = 0;
                // Exits once the fetch thread sets a result, or after 20 sleeps of 500 ms (10 s);
                // an interrupted sleep does not count toward the limit.
                while(jsonResult == null && loop < 20)//等待回调，10秒超时
                {
                    try {
                        Thread.sleep(500);
                        loop++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the limit, a status -1 object with a timeout message is written so the UI
                // step has something to read.
                if(loop >= 20){
                    try {
                        jsonResult = new JSONObject("{\"status\":-1,\"msg\":\"网络连接超时，请重试！\"}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // View updates must run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Status 0 means success; any other status shows the server's or the
                            // built msg in a long toast. A missing rule, memo, code or money key
                            // throws and ends in the generic error toast.
                            if(jsonResult.getInt("status") != 0)
                            {
                                Toast.makeText(TGActivity.this, jsonResult.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                            else {
                                txtMemo.setText(jsonResult.getString("rule"));
                                txtMemo1.setText(jsonResult.getString("memo"));
                                txtCode.setText(jsonResult.getString("code"));
                                txtMoney.setText(String.format("当前赏金总额：%s 元",jsonResult.getString("money")));
                                // sharetext is optional; without it the share text stays empty.
                                if(jsonResult.has("sharetext")){
                                    sharetext = jsonResult.getString("sharetext");
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(TGActivity.this, "出现错误，请重试！", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens LoginActivity with the detail-page address in the url extra, built from baseurl,
     * openid, app id and the code currently shown.
     */
    private void showDetail(){
        SharedPreferences sp= getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        String openid = sp.getString("openid", "");
        Intent intent = new Intent();
        intent.setClass(TGActivity.this,LoginActivity.class);
        String url = String.format("%s/user/mycodeorder.aspx?openid=%s&appid=%s&code=%s",getString(R.string.baseurl),openid,getString(R.string.app_id),txtCode.getText());
        intent.putExtra("url",url);
        startActivity(intent);
    }
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(getString(R.string.app_name));
        // Built from baseurl, app id and the code in txtCode; used as both the title link and the
        // content link.
        String sharelink = String.format("%s/go.aspx?app=%s&c=%s",getString(R.string.baseurl),getString(R.string.app_id),txtCode.getText());
        oks.setTitleUrl(sharelink);
        // sharetext is applied as a format string with the app name as first argument and an empty
        // string as second.
        oks.setText(String.format(sharetext,getString(R.string.app_name),""));
        oks.setImageUrl("http://www.app-host.example/images/endjl.png");
        oks.setUrl(sharelink);
        oks.setComment(String.format(sharetext,getString(R.string.app_name),""));
        oks.setSite(getString(R.string.app_name));

        oks.setSilent(false);

        // 设置分享事件回调
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                // Only a completed share shows a toast; onError and onCancel do nothing.
                Toast.makeText(TGActivity.this,platform.getName()+"分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });

        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Adjusts the common parameters per target just before sharing: QZone drops title
                // and title link, SinaWeibo drops the link, and both WeChat targets get the
                // bundled drawable as image data.
                if("QZone".equals(platform.getName())){
                    paramsToShare.setTitle(null);
                    paramsToShare.setTitleUrl(null);//不添加标题
                }

                if ("SinaWeibo".equals(platform.getName())) {
                    paramsToShare.setUrl(null);//sina不添加地址
                }
                if ("Wechat".equals(platform.getName()))
                {
                    paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(), pellatro.endjl.R.drawable.djl));
                }
                if ("WechatMoments".equals(platform.getName()))
                {
                    paramsToShare.setImageData(BitmapFactory.decodeResource(getResources(), pellatro.endjl.R.drawable.djl));
                }
            }

        });
        // 启动分享GUI
        oks.show(this);

    }
}
