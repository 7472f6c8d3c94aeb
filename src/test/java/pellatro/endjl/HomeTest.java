package pellatro.endjl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.HttpUtil;
import pellatro.endjl.tools.SaveJSON;
import stubserver.DJLServer;

/** J02-J08, J26: home, catalogue tabs, download, update and sync, and their error paths. */
public class HomeTest extends AppTestBase {
    private MainActivity main;
    private ViewGroup books;

    private void launch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        books = (ViewGroup) main.findViewById(R.id.books);
        waitFor("the course groups", () -> bookButton(books, "html1") != null);
    }

    private static List<String> texts(ViewGroup g) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView) l.add(((TextView) v).getText().toString());
            if (v instanceof ViewGroup) l.addAll(texts((ViewGroup) v));
        }
        return l;
    }

    /** How many image buttons under g show this drawable (R.drawable.fav: star, R.drawable.download). */
    private static int icons(ViewGroup g, int res) {
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            Drawable d = v instanceof ImageButton ? ((ImageButton) v).getDrawable() : null;
            if (d != null && shadowOf(d).getCreatedFromResId() == res) n++;
            if (v instanceof ViewGroup) n += icons((ViewGroup) v, res);
        }
        return n;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static android.support.v7.app.AlertDialog dialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The size prompt: a worker asks the size, the tap does not wait for it. */
    private static android.support.v7.app.AlertDialog sizePrompt() throws Exception {
        waitFor("the size prompt", () -> dialog() != null && dialog().isShowing());
        return dialog();
    }

    /** Pull to refresh on home (the first refresh layout), as a swipe does. */
    private static void pull(Activity a) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.refreshLayout))).onRefresh();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static JSONObject myBooks() {
        return new SaveJSON(RuntimeEnvironment.getApplication()).readLocalJsonObj("mybooks");
    }

    private interface Edit {
        void apply(File dir) throws Exception;
    }

    private boolean copied;

    /** Restarts the server on a copy of its data folder, edited by the test (restored after the test). */
    private void useData(Edit edit) throws Exception {
        Path dir = Files.createTempDirectory("djldata");
        try (Stream<Path> all = Files.walk(DATA.toPath())) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Files.copy(p, dir.resolve(DATA.toPath().relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        edit.apply(dir.toFile());
        server.stop();
        server = DJLServer.start(8090, dir.toFile());
        copied = true;
    }

    @After
    public void restoreServer() throws Exception {
        if (copied) {
            server.stop();
            server = DJLServer.start(8090, DATA);
        }
    }

    private static void replace(File f, String from, String to) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private static int version(File book) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
             Cursor c = db.rawQuery("select ver from version", null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** J02: no book → nobooktip; course groups with covers; pull to refresh fetches again; my books listed. */
    @Test
    public void j02HomeListsMyBooksGroupsAndRefreshes() throws Exception {
        launch();
        assertTrue(texts(books).contains(main.getString(R.string.nobooktip)));
        View course = bookButton(books, "djdd1");
        assertEquals("语文一年级上册", ((JSONObject) course.getTag()).getString("title"));
        waitFor("covers", () -> ((ImageButton) course).getDrawable() != null);

        useData(dir -> replace(new File(dir, "gc_index.json"), "推荐课本", "新学期课本"));
        pull(main);
        waitFor("the refetched groups", () -> texts(books).contains("新学期课本"));

        new SaveJSON(main).saveLocalJsonObj("mybooks", new JSONObject().put("yy",
                new JSONArray().put(((JSONObject) bookButton(books, "yydd1").getTag()))));
        launch();
        List<String> shown = texts(books);
        assertTrue(shown.contains("我的英语") && shown.contains("英语三年级上册") && shown.contains(main.getString(R.string.mybooktip)));
        assertFalse(shown.contains(main.getString(R.string.nobooktip)));
    }

    /** J03: a course tapped on home joins my books under its kind (star, toast); tapped again it opens. */
    @Test
    public void j03TapCourseJoinsThenOpens() throws Exception {
        launch();
        click(bookButton(books, "djdd1"));
        assertEquals("已成功加入该图书！", toast());
        assertEquals("djdd1", myBooks().getJSONArray("yw").getJSONObject(0).getString("fm"));
        assertTrue(texts(books).contains("我的语文"));
        assertEquals(1, icons(books, R.drawable.fav));

        installBook("djdd1.db");
        click(bookButton(books, "djdd1"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DJDDBookActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("isfree", true));
        assertEquals("201", prefs().getString("bookid", ""));
        assertEquals("djdd1.db", prefs().getString("dbname", ""));
    }

    /** J04: long-press a book of mine, confirm 移除课本: it leaves mybooks and its file is deleted. */
    @Test
    public void j04LongPressRemovesBookAndFile() throws Exception {
        File file = installBook("djdd1.db");
        launch();
        // the first run puts the book's file in my books (J06) on a worker thread: the removal comes after it
        waitFor("my books rebuilt from the file", () -> texts(books).contains("我的语文"));
        bookButton(books, "djdd1").performLongClick();
        android.support.v7.app.AlertDialog d = dialog();
        assertEquals("你确认要移除课本语文一年级上册", message(d));
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(file.exists());
        assertFalse(myBooks().has("yw"));
        assertTrue(texts(books).contains(main.getString(R.string.nobooktip)));
    }

    /** J05: a book without its file: size prompt → download with progress into DBDir → home refreshes → opens. */
    @Test
    public void j05MissingBookDownloadsThenOpens() throws Exception {
        launch();
        click(bookButton(books, "yydd1"));
        assertEquals(1, icons(books, R.drawable.download));
        click(bookButton(books, "yydd1"));
        android.support.v7.app.AlertDialog d = sizePrompt();
        long size = new File(DATA, "res/yydd1.db").length();
        assertEquals(String.format("需下载的资源包约%dM，是否继续？", size / 1024 / 1024), message(d));
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("资源包已经加入下载队列，文件较大，请耐心等候！", toast());
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.downBar);
        File file = new File(Const.DBDir + "yydd1.db");
        waitFor("the download", () -> file.exists() && bar.getVisibility() == View.GONE);
        assertEquals(100, bar.getProgress());
        assertEquals(size, file.length());
        assertEquals(0, icons(books, R.drawable.download));

        click(bookButton(books, "yydd1"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(YYBookActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isfree", false));
    }

    /** J06: first run with book files on storage (DBDir and OldDBDir): my books rebuilt from yw.json/yy.json. */
    @Test
    public void j06FirstRunRebuildsMyBooksFromFiles() throws Exception {
        installBook("djdd1.db");
        File old = new File(Const.OldDBDir + "yydd1.db");
        Files.copy(new File(DATA, "res/yydd1.db").toPath(), old.toPath());
        launch();
        waitFor("my books rebuilt", () -> texts(books).contains("我的英语") && texts(books).contains("我的语文"));
        assertEquals("djdd1", myBooks().getJSONArray("yw").getJSONObject(0).getString("fm"));
        assertEquals("yydd1", myBooks().getJSONArray("yy").getJSONObject(0).getString("fm"));
        assertFalse(old.exists());
        assertTrue(new File(Const.DBDir + "yydd1.db").exists());
    }

    /** J07: 语文 tab: one tab per series, grids; tap adds (star, refresh), home shows it; a second tap: already. */
    @Test
    public void j07CatalogueTabAddsToHome() throws Exception {
        useData(dir -> replace(new File(dir, "res/yw.json"), "}}]", "}},{\"title\":\"苏教版\",\"category\":"
                + "{\"item\":[{\"title\":\"古诗\",\"stdCourse\":[]}]}}]"));
        launch();
        click(main.findViewById(R.id.tabYW));
        TabHost host = (TabHost) main.findViewById(R.id.tabHost);
        ShadowTabHost tabs = shadowOf(host);
        waitFor("the series tabs", () -> tabs.getSpecByTag("tab1") != null);
        assertEquals("人教版", shadowOf(tabs.getSpecByTag("tab0")).getIndicatorLabel());
        assertEquals("苏教版", shadowOf(tabs.getSpecByTag("tab1")).getIndicatorLabel());
        assertNull(tabs.getSpecByTag("tab2"));
        ViewGroup grid = (ViewGroup) ((ViewGroup) host.getCurrentView()).getChildAt(0);
        assertTrue(texts(grid).containsAll(Arrays.asList("小学语文", "语文一年级上册", "三年级作文", "唐诗三百首")));
        View zw = bookButton(grid, "zwdd1");
        click(zw);
        assertEquals("已成功加入该图书！请到首页打开", toast());
        assertEquals(1, icons(grid, R.drawable.fav));
        assertTrue(prefs().getBoolean("refresh", false));
        click(zw);
        assertEquals("该图书已添加！请到首页直接打开", toast());

        click(main.findViewById(R.id.tabIndex));
        assertTrue(texts(books).contains("三年级作文"));
        assertFalse(prefs().getBoolean("refresh", false));
    }

    /** J02, J07: pull home to refresh, open 语文 and leave at once: the groups and series arriving later crash nothing. */
    @Test
    public void j07LeavingBeforeTheFetchesArrive() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        pull(c.get());
        c.get().findViewById(R.id.tabYW).performClick();
        c.pause().stop().destroy();
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();    // the fetches end on a screen that is gone
        }
    }

    /** J08: 5 s after a reader opens it asks checkdbver.aspx; the server has a newer book: the prompt re-downloads it. */
    @Test
    public void j08NewerVersionPromptsReDownload() throws Exception {
        useData(dir -> {
            replace(new File(dir, "res/versions.json"), "\"yydd1.db\": 1", "\"yydd1.db\": 2");
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "res/yydd1.db").getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE)) {
                db.execSQL("update version set ver=2");
            }
        });
        openBook("yydd1");
        File book = new File(Const.DBDir + "yydd1.db");
        assertEquals(1, version(book));
        idle(5000);
        waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("资源包需要更新，是否马上更新？", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the download's end and the prompt's own "加入下载队列" toast come from two threads, in either order
        waitFor("the newer book", () -> ShadowToast.showedToast("资源更新包已下载完成！"));
        assertEquals(2, version(book));
    }

    /** J26: with an openid, mybooks goes to stat/postdata.aspx and a fresh install gets it back; so does qhk<book>. */
    @Test
    public void j26MyBooksSyncThroughServer() throws Exception {
        prefs().edit().putString("openid", "oTest1234567890abcdef").commit();
        launch();
        click(bookButton(books, "djdd1"));
        Map<String, String> get = new HashMap<>();
        get.put("openid", "oTest1234567890abcdef");
        get.put("ac", "get");
        get.put("proid", main.getString(R.string.app_id));
        get.put("name", "mybooks");
        String url = main.getString(R.string.baseurl) + "/stat/postdata.aspx";
        waitFor("mybooks on the server", () -> HttpUtil.httpGetData(url, get, "UTF-8").contains("djdd1"));

        assertTrue(new File(main.getFilesDir(), "mybooks").delete());
        launch();
        waitFor("my books from the server", () -> texts(books).contains("我的语文"));
        assertEquals("djdd1", myBooks().getJSONArray("yw").getJSONObject(0).getString("fm"));

        get.put("ac", "post");
        get.put("name", "qhk101");
        get.put("data", "{\"3\":200,\"1\":100}");
        HttpUtil.submitPostData(url, get, "UTF-8");
        Activity reader = openBook("yydd1");
        click(reader.findViewById(R.id.btnQHK));
        waitFor("强化库 words from the server", () -> shadowOf(reader).peekNextStartedActivity() != null);
        assertArrayEquals(new int[]{3, 1}, shadowOf(reader).getNextStartedActivity().getIntArrayExtra("ids"));
    }

    /** Refused storage, short space, offline, server down: each its own message, and no download. */
    @Test
    public void downloadErrorsGiveOwnMessageAndNoDownload() throws Exception {
        launch();
        click(bookButton(books, "yydd1"));
        View mine = bookButton(books, "yydd1");
        File file = new File(Const.DBDir + "yydd1.db");

        shadowOf(main.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        click(mine);
        assertEquals("请点击“始终允许”，否则将无法使用", toast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        click(mine);
        assertEquals("你的空间不足，保证有300M以上的空间，再进行下载！", message(dialog()));
        dialog().dismiss();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(mine);
        assertEquals("你当前网络不通，请检查", message(dialog()));
        dialog().dismiss();
        shadowOf(cm).setActiveNetworkInfo(net);

        server.stop();
        copied = true;
        try (ServerSocket mute = new ServerSocket(8090, 50, InetAddress.getByName("127.0.0.1"))) {
            click(mine);                                // no answer yet: the screen is not held, no prompt
            assertFalse(dialog().isShowing());
        }                                               // then the server is down
        assertEquals("需下载的资源包约0M，是否继续？", message(sizePrompt()));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.downBar);
        waitFor("the failed download", () -> bar.getVisibility() == View.GONE);
        assertFalse(file.exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
