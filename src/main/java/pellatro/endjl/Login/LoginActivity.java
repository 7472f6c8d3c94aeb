package pellatro.endjl.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import pellatro.endjl.R;
import pellatro.endjl.tools.BuySetting;

public class LoginActivity extends AppCompatActivity {
    public static LoginActivity loginActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginActivity = this;
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            //显示网页
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            setContentView(webView);
            webView.loadUrl(url);
            return;
        }
        setContentView(R.layout.activity_login);
        findViewById(R.id.btnWXLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuySetting.isWeixinAvilible(LoginActivity.this)) {
                    //微信登录，结果由WXEntryActivity接收
                    IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, getString(R.string.wx_app_id), true);
                    api.registerApp(getString(R.string.wx_app_id));
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    api.sendReq(req);
                } else {
                    //未安装微信，扫码登录
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, WXCodeLogin.class);
                    startActivity(intent);
                }
            }
        });
    }
}
