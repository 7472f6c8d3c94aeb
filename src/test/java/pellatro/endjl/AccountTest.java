package pellatro.endjl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pellatro.endjl.Login.LoginActivity;
import pellatro.endjl.Login.Logined;
import pellatro.endjl.Login.TGActivity;
import pellatro.endjl.Login.WXCodeLogin;
import pellatro.endjl.tools.BuySetting;
import pellatro.endjl.tools.WXLoginAuth;
import pellatro.endjl.wxapi.WXEntryActivity;
import stubserver.DJLServer;

/** J20-J25, J27: the 我的 tab, login, account pages, promotion, buying, sharing, about and downloads. */
public class AccountTest extends AppTestBase {
    static final String OPENID = "oUnion0123456789abc";
    static final String BASE = "http://127.0.0.1:8090";

    @Before
    public void clearShare() throws Exception {
        shareField("lastShown").set(null, null);
    }

    // ---- helpers ----

    static Field shareField(String name) throws Exception {
        Field f = Class.forName("cn.sharesdk.onekeyshare.OnekeyShare").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** What the last share handed to the ShareSDK stand-in holds (title, text, url ...), or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> lastShare() throws Exception {
        Object oks = shareField("lastShown").get(null);
        return oks == null ? null : (Map<String, Object>) shareField("params").get(oks);
    }

    /** WeChat in the package manager, signed as the real app is (the SDK checks WeChat's certificate). */
    static void installWeChat() throws Exception {
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.tencent.mm";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.tencent.mm";
        pi.applicationInfo.metaData = new android.os.Bundle();   // where WeChat takes pay requests
        pi.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        pi.signatures = new Signature[]{new Signature((String) sig.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static void logIn(String openid) {
        prefs().edit().putString("openid", openid).putString("name", "小明").commit();
    }

    static ActivityController<MainActivity> myTab() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(c.get().findViewById(R.id.tabMY));
        return c;
    }

    static void menu(Activity main, int position) {
        ListView lv = (ListView) main.findViewById(R.id.myListView);
        lv.performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The page a LoginActivity started with a url shows. */
    static String pageOf(Activity from) {
        LoginActivity page = startNext(from, LoginActivity.class);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    // ---- jobs ----

    @Test
    public void j20MyTabLoggedOut() throws Exception {
        MainActivity main = myTab().get();
        assertEquals("点击登录", text(main, R.id.txtName));
        assertEquals("当前版本：v1.0", text(main, R.id.lblVer));
        assertEquals(8, ((ListView) main.findViewById(R.id.myListView)).getAdapter().getCount());

        menu(main, 0);                                  // 推广返现
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        ShadowToast.reset();
        menu(main, 1);                                  // 赠送亲友
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        menu(main, 2);                                  // 鼓励进步
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=pellatro.endjl", market.getDataString());
        shadowOf(main.getApplication()).checkActivities(true);  // no app store on the device
        menu(main, 2);
        assertEquals("未找到应用市场", ShadowToast.getTextOfLatestToast());
        menu(main, 4);                                  // 最新消息
        assertEquals(BASE + "/msg/listmsg.aspx?appid=endjl&openid=", pageOf(main));
        menu(main, 5);                                  // 使用秘籍
        assertTrue(startNext(main, Help.class).findViewById(android.R.id.content).isShown());
        menu(main, 6);                                  // 常见问题
        assertEquals(BASE + "/questions.aspx?appid=endjl&openid=", pageOf(main));
        menu(main, 7);                                  // 联系我们
        assertEquals(BASE + "/contactus.html", pageOf(main));

        click(main.findViewById(R.id.btnLogin));        // the avatar: the login screen
        LoginActivity login = startNext(main, LoginActivity.class);
        assertTrue(login.findViewById(R.id.btnWXLogin).isShown());
    }

    @Test
    public void j21LoginWithWeChatThenHeaderGreets() throws Exception {
        ActivityController<MainActivity> c = myTab();
        MainActivity main = c.get();
        click(main.findViewById(R.id.btnLogin));
        LoginActivity login = startNext(main, LoginActivity.class);

        installWeChat();                                // the SendAuth request goes to the WeChat app
        click(login.findViewById(R.id.btnWXLogin));
        Intent toWeChat = shadowOf(login).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"));
        assertNull(shadowOf(login).getNextStartedActivity());       // not the QR-code login

        shadowOf(main.getPackageManager()).removePackage("com.tencent.mm");
        click(login.findViewById(R.id.btnWXLogin));     // no WeChat: QR-code login (not built here)
        assertEquals(WXCodeLogin.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // WeChat answers WXEntryActivity; past WeChat's own service and qqlogin.aspx it calls Login
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.Login(OPENID, "小明", "", "tok");
        assertEquals(OPENID, prefs().getString("openid", ""));
        assertEquals("小明", prefs().getString("name", ""));
        assertEquals("", prefs().getString("headurl", null));
        assertTrue(new File(main.getFilesDir(), "head.jpg").length() > 0);
        assertTrue(login.isFinishing());
        assertTrue(entry.isFinishing());

        c.pause().resume();                             // back on 我的
        assertEquals("你好，小明", text(main, R.id.txtName));
        assertTrue(((ImageButton) main.findViewById(R.id.btnLogin)).getDrawable() instanceof BitmapDrawable);

        LoginActivity.loginActivity = null;             // WeChat answers after the app was closed: no login screen
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().Login(OPENID, "小刚", "", "tok");
        assertEquals("小刚", prefs().getString("name", ""));
    }

    @Test
    public void qrCodeLoginThenMyMenuOpensAccountPages() throws Exception {
        MainActivity main = myTab().get();
        click(main.findViewById(R.id.btnLogin));
        LoginActivity login = startNext(main, LoginActivity.class);
        WXLoginAuth.Login(OPENID, "小红", "", "tok", LoginActivity.loginActivity);  // WXCodeLogin's chain ends here
        assertTrue(login.isFinishing());
        assertEquals("小红", prefs().getString("name", ""));

        menu(main, 0);                                  // 推广返现
        assertEquals(TGActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(main, 1);                                  // 赠送亲友
        assertEquals(BASE + "/user/give.aspx?appid=endjl&openid=" + OPENID, pageOf(main));
        click(main.findViewById(R.id.btnLogin));        // logged in: the account page
        assertEquals(Logined.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j22LoginedPagesAndLogout() throws Exception {
        logIn(OPENID);
        prefs().edit().putString("headurl", "").commit();
        MainActivity main = myTab().get();
        click(main.findViewById(R.id.btnLogin));
        Logined acc = startNext(main, Logined.class);
        int[] ids = {R.id.btnViewBuyRecord, R.id.btnViewStudyRecord, R.id.btnViewTestRecord, R.id.btnViewPHB,
                R.id.btnTeacher, R.id.btnStudent, R.id.btnACinfo};
        String[] pages = {"/user/myorder", "/stat/studystatinfo", "/test/testrecord", "/stat/phb", "/class/teacher",
                "/class/student", "/user/viewuserinfo"};
        for (int i = 0; i < ids.length; i++) {
            click(acc.findViewById(ids[i]));
            assertEquals(BASE + pages[i] + ".aspx?openid=" + OPENID + "&appid=endjl", pageOf(acc));
        }
        click(acc.findViewById(R.id.btnTGM));
        startNext(acc, TGActivity.class);

        click(acc.findViewById(R.id.btnLoginOut));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(prefs().contains("openid"));
        assertFalse(prefs().contains("name"));
        assertFalse(prefs().contains("headurl"));
        assertTrue(acc.isFinishing());
    }

    @Test
    public void j23PromotionPage() throws Exception {
        logIn(OPENID);
        Logined acc = Robolectric.buildActivity(Logined.class).setup().get();
        click(acc.findViewById(R.id.btnTGM));
        TGActivity tg = startNext(acc, TGActivity.class);
        waitFor("promotion code", () -> text(tg, R.id.txtTGCode).length() > 0);
        String code = text(tg, R.id.txtTGCode);
        assertEquals(6, code.length());
        assertTrue(text(tg, R.id.txtMemo).startsWith("好友用你的推广码"));
        assertEquals("当前赏金总额：0.00 元", text(tg, R.id.txtMoney));
        String memo = text(tg, R.id.txtMemo1);
        assertTrue(memo.startsWith("点读机，课本点读好帮手"));

        click(tg.findViewById(R.id.btnCopy));
        ClipboardManager cb = (ClipboardManager) tg.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(memo, cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        click(tg.findViewById(R.id.btnDetail));
        assertEquals(BASE + "/user/mycodeorder.aspx?openid=" + OPENID + "&appid=endjl&code=" + code, pageOf(tg));

        click(tg.findViewById(R.id.btnShare));
        Map<String, Object> share = lastShare();
        assertEquals("点读机", share.get("title"));
        assertEquals(BASE + "/go.aspx?app=endjl&c=" + code, share.get("url"));
        assertEquals("我在用点读机学课本，推荐给你！", share.get("text"));
    }

    @Test
    public void j23PromotionPageShowsBeforeASlowReply() throws Exception {
        logIn(OPENID);
        Logined acc = Robolectric.buildActivity(Logined.class).setup().get();
        server.stop();
        try {
            try (ServerSocket slow = new ServerSocket(8090, 50, InetAddress.getByName("127.0.0.1"))) {
                click(acc.findViewById(R.id.btnTGM));   // the reply does not come while the page opens
                startNext(acc, TGActivity.class);
                assertNull(ShadowToast.getTextOfLatestToast());
            }                                           // then the connection drops: the page says so
            waitFor("error shown", () -> "出现错误，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server = DJLServer.start(8090, DATA);
        }
    }

    @Test
    public void j24BuyFromReaderEndsUnpaid() throws Exception {
        logIn(OPENID);
        Activity reader = openBook("djdd1");
        click(reader.findViewById(R.id.btnBuy));
        BuyCheck buy = startNext(reader, BuyCheck.class);
        assertEquals("购买：语文一年级上册", text(buy, R.id.lblProName));
        assertEquals("价格：15元", text(buy, R.id.lblPrice));
        assertTrue(buy.findViewById(R.id.rlQJ).isShown());
        assertEquals("全套课本（一至六年级）", text(buy, R.id.lblHJProName));
        assertEquals("价格：98元", text(buy, R.id.lblHJPrice));
        assertTrue(text(buy, R.id.lblMemo).startsWith("购买后登录"));

        ((EditText) buy.findViewById(R.id.txtCode)).setText("ABC123");
        click(buy.findViewById(R.id.btnCheckCode));
        assertEquals("推广码无效", ShadowToast.getTextOfLatestToast());
        assertTrue(buy.findViewById(R.id.btnCheckCode).isShown());

        click(buy.findViewById(R.id.btnBuyBC));         // WeChat pay (checked) without WeChat
        assertEquals("您尚未安装微信！", ShadowToast.getTextOfLatestToast());
        installWeChat();
        click(buy.findViewById(R.id.btnBuyBC));         // with WeChat: the order goes to the WeChat app
        Intent toWeChat = shadowOf(buy).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals(5, toWeChat.getIntExtra("_wxapi_command_type", 0));    // a pay request
        assertFalse(buy.isFinishing());

        ((RadioButton) buy.findViewById(R.id.rdoAli)).setChecked(true);
        click(buy.findViewById(R.id.btnBuyBC));         // Alipay answers unpaid: the page closes
        waitFor("pay page closed", buy::isFinishing);
        assertEquals(1, prefs().getInt("paystatus", 0));

        AtomicReference<String> answer = new AtomicReference<>();
        assertFalse(BuySetting.checkIsBuy("201", reader, answer::set));
        waitFor("check answered", () -> answer.get() != null);
        assertEquals("false", answer.get());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.btnBuy).getVisibility());
    }

    @Test
    public void purchaseGateOpensOnlyForAMarkedPurchase() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AtomicReference<String> answer = new AtomicReference<>();
        assertFalse(BuySetting.checkIsBuy("201", ctx, answer::set));    // logged out: closed, nothing asked
        Thread.sleep(300);
        assertNull(answer.get());

        String buyer = "oUnionBuyer456789xyz";          // the server outlives the test: a buyer of its own
        logIn(buyer);
        server.markBought(buyer, "201");
        assertFalse(BuySetting.checkIsBuy("202", ctx, answer::set));    // another book stays closed
        waitFor("check 202", () -> answer.get() != null);
        assertEquals("false", answer.get());
        answer.set(null);
        assertFalse(BuySetting.checkIsBuy("201", ctx, answer::set));    // marked: the server says bought
        waitFor("check 201", () -> answer.get() != null);
        assertEquals("true", answer.get());
        assertTrue(BuySetting.checkIsBuy("201", ctx, s -> { }));         // kept until it expires
        assertFalse(BuySetting.checkIsBuy("202", ctx, s -> { }));
    }

    @Test
    public void j25ShareFromMyMenu() throws Exception {
        MainActivity main = myTab().get();
        menu(main, 3);                                  // 分享助人
        waitFor("share shown", () -> lastShare() != null);
        Map<String, Object> share = lastShare();
        assertEquals("点读机", share.get("title"));
        assertEquals("课本点读、字词、单词一应俱全，快来一起学习吧！", share.get("text"));
        assertEquals(BASE + "/go.aspx?app=endjl", share.get("url"));
        assertEquals(BASE + "/res/fm/yydd1.png", share.get("imageUrl"));
    }

    @Test
    public void j27AboutUsAndDownloads() throws Exception {
        Activity about = Robolectric.buildActivity(AboutUs.class).setup().get();
        assertEquals("点读机", ((TextView) ((ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getText().toString());

        Activity empty = Robolectric.buildActivity(DLListActivity.class).setup().get();
        assertTrue(empty.findViewById(R.id.dlEmpty).isShown());
        installBook("djdd1.db");
        installBook("yydd1.db");
        Activity dl = Robolectric.buildActivity(DLListActivity.class).setup().get();
        ListView list = (ListView) dl.findViewById(R.id.dlList);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().matches("(djdd1|yydd1)\\.db"));
        assertFalse(dl.findViewById(R.id.dlEmpty).isShown());
    }
}
