/*
 * Shows a book one page at a time from an encrypted SQLCipher database and plays audio for it
 * through a bound music service. onCreate reads the table of contents, the page list and two
 * image-keyed rectangle maps from the Word table, then posts initData. initData draws the page for
 * pageIndex, lays touch-to-read buttons tagged "dd<n>" and lecture buttons tagged "jj<n>" over the
 * image, and can start playback. Button clicks go through playMp3, which writes the audio blob to
 * a temp file, and then playMp3File. That method takes the service's MediaPlayer and chains
 * completion listeners and a polling runnable, so audio advances by itself. The shared fields
 * isBookMp3, curDDIndex, curJJIndex and pageIndex record which mode and which button or page is
 * current.
 */
package pellatro.endjl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.Login.LoginActivity;
import pellatro.endjl.tools.BuySetting;
import pellatro.endjl.tools.CheckDB;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;
import pellatro.endjl.tools.IMusicPlay;
import pellatro.endjl.tools.MusicService;
import pellatro.endjl.tools.SaveJSON;
import pellatro.endjl.tools.ServerDataCallBack;

public class DJDDBookActivity extends AppCompatActivity {

    private ImageButton btnNext, btnPre, btnPlay, btnFZKT;
    private ImageView imgPage;
    private int pageIndex;
    private RelativeLayout relativeLayout;
    private GestureDetector gestureDetector;
    private SharedPreferences sp;
    /**
     * Preference key for the saved page. onCreate replaces it with "curpage" plus bookid, so each
     * book remembers its own page.
     */
    private String curPage = "curPage";
    String bookid;
    /**
     * One JSON object per page, indexed by pageIndex. The code reads "img" (the PicRes id and the
     * key into both rectangle maps), "mp3", "stime" (start offset in seconds) and, in
     * foundMp3EndTime, "rects".
     */
    private JSONArray jArrLesson;
    /**
     * jObjDD maps an image id to touch-to-read entries, each with a "rect" of four fractions and
     * an "mp3". jObjJJ maps an image id to lecture entries with "rect", "mp3" and an optional "jj"
     * popup text.
     */
    private JSONObject jObjDD, jObjJJ;
    private JSONArray arrRects, arrForder;
    /**
     * Flattened table of contents. Each Object[4] holds title, 1-based page, unit key, then "0"
     * for a top-level entry or "1" for a child entry, in the order onCreate reads them.
     */
    private ArrayList<Object[]> lstForder;
    private TextView lblInfo;
    private MediaPlayer player;
    private IMusicPlay iMusicPlay;
    private View preJJView;
    /**
     * True while the user drags the progress bar, so the polling runnable does not overwrite the
     * thumb position.
     */
    boolean isDrag;
    private SQLiteDatabase db;
    private Handler delayHandler;
    Handler handler = new Handler();
    /**
     * jjPlayTime and lastTime are the window, in seconds, of the page's part of a shared page mp3.
     * The runnable turns the page when playback leaves this window.
     */
    private double jjPlayTime, lastTime, price;
    private String preMp3;
    /**
     * curJJIndex is -1 when no lecture button is active. curDDIndex keeps the last touch-to-read
     * button so setDDBtnClear can restore its look.
     */
    int curJJIndex, curDDIndex;
    /**
     * Poll interval in milliseconds for the progress runnable.
     */
    private int TIME = 200;
    private JJPopWindow popupWindow;
    private SeekBar progressBar;
    boolean isDDKuang;
    String strUnit = "", strTitle = "";
    private ImageButton btnBuy, btnForder;
    private ListView unitList;
    /**
     * isBookMp3 is true while a touch-to-read clip plays and false while lecture audio plays. The
     * play buttons, the runnable and the completion listeners all branch on it.
     */
    Boolean hasBuy, isBookMp3;
    /**
     * isAutoPlay mirrors the "autodd" preference and decides whether a finished clip moves on to
     * the next touch-to-read button.
     */
    boolean isAutoPlay, needstop;
    Button btnQHK;
    DJLApplication app;
    ProgressDialog dialog;
    private AlertDialog adTX;
    private DatabaseHelper dbHelper;
    private double[] lstTime;
    private String orderID, productID;
    TimerTask task;
    Timer timer;
    int PLUGINVERSION = 7;
    /**
     * The binder arrives asynchronously after bindService in onStart. Until it does, iMusicPlay is
     * null and any playback attempt fails inside playMp3File's catch.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iMusicPlay = (IMusicPlay) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Ends playback before leaving the page or opening another screen. It stops the service, drops
     * the player, cancels the progress poll and unbinds. onStart binds again when the activity
     * returns.
     */
    private void stopServicePlay() {
        if (iMusicPlay != null) {
            iMusicPlay.stopPlay();
            iMusicPlay = null;
        }
        if (player != null) player = null;
        handler.removeCallbacks(runnable);
        if (connection != null) unbindService(connection);
    }

    /**
     * Rechecks the purchase on each resume. checkPay only queries when the "paystatus" flag has
     * been set to 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPay();
    }

    /**
     * Releases audio and the service binding first, then closes the encrypted database.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopServicePlay();
        if (db != null) db.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds on every start because stopServicePlay unbinds whenever another screen is opened.
        bindService(new Intent(DJDDBookActivity.this, MusicService.class), connection, Context.BIND_AUTO_CREATE);
        needstop = false;
        // The badge shows the total number of keys in the two stored JSON objects for this book.
        // For example, 3 stored keys plus 2 stored keys shows "5"; with none stored the button is
        // hidden.
        SaveJSON sj = new SaveJSON(this);
        JSONObject jci = sj.readLocalJsonObj("qhkci" + bookid);
        if (jci == null) jci = new JSONObject();
        JSONObject jzi = sj.readLocalJsonObj("qhkzi" + bookid);
        if (jzi == null) jzi = new JSONObject();
        int cnt = jci.length() + jzi.length();
        if (cnt > 0) {
            btnQHK.setVisibility(View.VISIBLE);
            btnQHK.setText(String.format("%d", cnt));
        } else btnQHK.setVisibility(View.INVISIBLE);
        // isCounting on the application is true only between onStart and onStop.
        app.isCounting = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the page under the per-book key so onCreate can reopen the book at the same page.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(curPage, pageIndex);
        editor.commit();
        app.isCounting = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_djddbook);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (DJLApplication) getApplication();
        curJJIndex = -1;
        curDDIndex = 0;
        isBookMp3 = false;
        preMp3 = "";
        hasBuy = false;
        // Every preference in this screen lives in one file named by the app_id string. bookid
        // selects the book, and "1" is used when nothing is stored.
        sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        bookid = sp.getString("bookid", "1");
        curPage = String.format("curpage%s", bookid);
        pageIndex = sp.getInt(curPage, 0);
        lblInfo = (TextView) findViewById(R.id.lblInfo);
        btnBuy = (ImageButton) findViewById(R.id.btnBuy);
        // Setting "paystatus" to 1 before checkPay makes the first check query the purchase state.
        // checkPay resets the flag to 0 right away.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("paystatus", 1);
        editor.commit();
        checkPay();
        // hasBuy may still hold the synchronous result here. The checkPay callback later shows or
        // hides btnBuy again from the server answer.
        if (!hasBuy)
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnBuyClick(v);
                }
            });
        else btnBuy.setVisibility(View.INVISIBLE);
        isDrag = false;
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnPre = (ImageButton) findViewById(R.id.btnPre);
        btnQHK = (Button) findViewById(R.id.btnQHK);
        btnForder = (ImageButton) findViewById(R.id.btnForder);
        final ImageButton btnTaolun = (ImageButton) findViewById(R.id.btnTaolun);
        // Discussion needs a login. Without an openid the user is sent to log in; otherwise a
        // comment-list URL for the current unit opens in LoginActivity.
        btnTaolun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServicePlay();
                SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
                String openId = sp.getString("openid", "");
                if (openId.equals("")) CommonTool.goToLogin(DJDDBookActivity.this);
                else {
                    Intent it = new Intent();
                    it.setClass(DJDDBookActivity.this, LoginActivity.class);
                    String url = String.format("%s/comment/comlist.aspx?app=%s&unit=%s&uid=%s", getString(R.string.baseurl), getString(R.string.app_id), strUnit, openId);
                    it.putExtra("url", url);
                    startActivity(it);
                }
            }
        });
        btnForder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOpenForder();
            }
        });
        ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSettingClick();
            }
        });

        // Builds the word lists from the two stored JSON objects. Each object maps a word to a
        // long, and its keys are sorted by that value in descending order, so {"a":5,"b":9}
        // becomes ["b","a"]. An empty object leaves its array null, and WordsActivity receives
        // that null extra.
        btnQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServicePlay();
                SaveJSON sj = new SaveJSON(DJDDBookActivity.this);
                JSONObject jci = sj.readLocalJsonObj("qhkci" + bookid);
                if (jci == null) jci = new JSONObject();
                String arrcis[] = null;
                if (jci.length() > 0) {
                    arrcis = new String[jci.length()];
                    try {
                        List lst = new ArrayList();
                        Iterator<String> it = jci.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            Object[] item = new Object[2];
                            item[0] = key;
                            item[1] = jci.getLong(key);
                            lst.add(item);
                        }
                        // Orders items by their long value, largest first; equal values compare as
                        // 0 and keep no defined order.
                        Collections.sort(lst, new Comparator<Object[]>() {
                            @Override
                            public int compare(Object[] o1, Object[] o2) {
                                long n1 = (long)o1[1];
                                long n2 = (long)o2[1];
                                if (n1 > n2) return -1;
                                else if (n1 == n2) return 0;
                                return 1;
                            }
                        });
                        for (int i = 0; i < lst.size(); i++) {
                            Object[] item = (Object[]) lst.get(i);
                            arrcis[i] = (String) item[0];
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject jzi = sj.readLocalJsonObj("qhkzi" + bookid);
                if (jzi == null) jzi = new JSONObject();
                String arrzis[] = null;
                if (jzi.length() > 0) {
                    arrzis = new String[jzi.length()];
                    try {
                        List lst = new ArrayList();
                        Iterator<String> it = jzi.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            Object[] item = new Object[2];
                            item[0] = key;
                            item[1] = jzi.getLong(key);
                            lst.add(item);
                        }
                        Collections.sort(lst, new Comparator<Object[]>() {
                            @Override
                            public int compare(Object[] o1, Object[] o2) {
                                long n1 = (long)o1[1];
                                long n2 = (long)o2[1];
                                if (n1 > n2) return -1;
                                else if (n1 == n2) return 0;
                                return 1;
                            }
                        });
                        for (int i = 0; i < lst.size(); i++) {
                            Object[] item = (Object[]) lst.get(i);
                            arrzis[i] = (String) item[0];
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                Intent it = new Intent();
                it.setClass(DJDDBookActivity.this, WordsActivity.class);
                it.putExtra("unit", "");
                it.putExtra("title", "强化库");
                it.putExtra("arrzis", arrzis);
                it.putExtra("arrcis", arrcis);
                it.putExtra("page", pageIndex);
                startActivity(it);
            }
        });

        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous page, only while not on the first page. initData(true) redraws the page
                // and restarts audio.
                if (pageIndex > 0) {
                    pageIndex--;
                    try {
                        initData(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next page, bounded by the lesson count. initData may still pull pageIndex back
                // if the page lies past the free limit.
                if (pageIndex < jArrLesson.length() - 1) {
                    pageIndex++;
                    try {
                        initData(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses only while a touch-to-read clip plays. In any mode it resumes a stopped
                // player, and it does nothing before a player exists.
                if (player == null) return;
                if (isBookMp3 & player.isPlaying()) {
                    player.pause();
                    btnPlay.setImageResource(R.drawable.c_play);
                } else if (!player.isPlaying()) {
                    player.start();
                    btnPlay.setImageResource(R.drawable.c_pause);
                }
            }
        });
        btnFZKT = (ImageButton) findViewById(R.id.btnFZKT);
        btnFZKT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                // In lecture mode this toggles pause and resume and swaps the icon. In
                // touch-to-read mode it switches back to lecture audio: for books that pass the
                // bookid test it clicks button "jj0", otherwise it replays the page mp3 stored in
                // the button tag from jjPlayTime.
                if (isBookMp3 == false & player.isPlaying()) {
                    player.pause();
                    btnFZKT.setImageResource(R.drawable.fzkt);
                } else if (isBookMp3 == false && !player.isPlaying()) {
                    player.start();
                    btnFZKT.setImageResource(R.drawable.fzktp);
                } else if (isBookMp3) {
                    // compareTo is lexicographic, so for example "rjyw9" compares greater than
                    // "rjyw13" because '9' > '1'.
                    if (bookid == "rjyw2" || bookid.compareTo("rjyw13") > 0) {
                        View view = relativeLayout.findViewWithTag("jj0");
                        if (view != null)
                            try {
                                bookBtnJJClick(view);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    } else {
                        String mp3 = v.getTag().toString();
                        try {
                            bookBtnJJClick(mp3, jjPlayTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        ImageButton btnZC = (ImageButton) findViewById(R.id.btnZC);
        btnZC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the unit's characters and word groups from LessonWords. Both are
                // '|'-separated, so "a|b" becomes ["a","b"]. An empty or blank value leaves its
                // array null, and so does a unit with no row, because both strings start empty.
                stopServicePlay();
                // The database may have been closed elsewhere, so it is reopened with the same
                // password before querying.
                if (!db.isOpen()) db = dbHelper.getReadableDatabase(Const.dbPassword);
                Cursor cursor = db.rawQuery("select Zi,CiZu from LessonWords where KeyName=?", new String[]{strUnit});
                String strzi = "", strcizu = "";
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        strzi = cursor.getString(0);
                        strcizu = cursor.getString(1);
                    }
                    cursor.close();
                }
                String arrzis[] = null;
                if (!strzi.trim().isEmpty()) arrzis = strzi.split("\\|");
                String arrcis[] = null;
                if (!strcizu.trim().isEmpty()) arrcis = strcizu.split("\\|");
                Intent it = new Intent();
                it.setClass(DJDDBookActivity.this, WordsActivity.class);
                it.putExtra("unit", strUnit);
                it.putExtra("title", strTitle);
                it.putExtra("arrzis", arrzis);
                it.putExtra("arrcis", arrcis);
                it.putExtra("page", pageIndex);
                startActivity(it);
            }
        });
        ImageButton btnGoTest = (ImageButton) findViewById(R.id.btnGoTest);
        btnGoTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
                String openId = sp.getString("openid", "");
                if (openId.equals("")) CommonTool.goToLogin(DJDDBookActivity.this);
                else {
                    // Records the test as the current study item before opening the test page. The
                    // page needs a login, just like discussion.
                    app.curStudyKey = String.format("%s-test", strUnit);
                    Intent it = new Intent();
                    it.setClass(DJDDBookActivity.this, LoginActivity.class);
                    String url = String.format("%s/test/starttest.aspx?appid=%s&kw=%s&openid=%s", getString(R.string.baseurl), getString(R.string.app_id), strUnit, openId);
                    it.putExtra("url", url);
                    startActivity(it);
                }
            }
        });
        // The bar's units are seconds: playMp3File sets max to duration/1000, and the runnable
        // writes the position in whole seconds.
        progressBar = (SeekBar) findViewById(R.id.studyProgressBar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDrag = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDrag = false;
                // Seeks only in lecture mode. Releasing at progress 42 seeks to 42000 ms.
                if (isBookMp3 == false && player != null) {
                    player.pause();
                    player.seekTo(seekBar.getProgress() * 1000);
                    player.start();
                }
            }
        });
        gestureDetector = new GestureDetector(this, this.onGestureListener);
        imgPage = (ImageView) findViewById(R.id.htmlView);
        relativeLayout = (RelativeLayout) findViewById(R.id.btnsLayout);
        // The database file is Const.DBDir plus the stored "dbname". loadLibs must run before
        // SQLCipher opens any database.
        String dbPath = Const.DBDir + sp.getString("dbname", "");
        isDDKuang = sp.getBoolean("showdd", true);
        isAutoPlay = sp.getBoolean("autodd", true);
        Log.d("dbpath", dbPath);
        SQLiteDatabase.loadLibs(this);
        dbHelper = new DatabaseHelper(this, dbPath);
        this.db = dbHelper.getReadableDatabase(Const.dbPassword);
        // Each setting is a JSON blob in the Word table, keyed by ID. The bytes become text with
        // the platform default charset.
        Cursor cursor = db.rawQuery("select WordData from Word where ID='forder'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            String json = new String(data);
            Log.d("json", json);
            try {
                arrForder = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        // Flattens the two-level table of contents. An entry [t,3,k,[[t2,4,k2]]] becomes
        // {t,3,k,"0"} followed by {t2,4,k2,"1"}. A malformed entry stops at the failing element,
        // and the rest of the list is still processed.
        lstForder = new ArrayList<Object[]>();
        for (int i = 0; i < arrForder.length(); i++) {
            try {
                JSONArray jItem = arrForder.getJSONArray(i);
                Object[] objItem = new Object[4];
                objItem[0] = jItem.get(0);
                objItem[1] = jItem.get(1);
                objItem[2] = jItem.get(2);
                objItem[3] = "0";
                lstForder.add(objItem);

                JSONArray jui = jItem.getJSONArray(3);
                for (int j = 0; j < jui.length(); j++) {
                    JSONArray ji = jui.getJSONArray(j);
                    Object[] obji = new Object[4];
                    obji[0] = ji.get(0);
                    obji[1] = ji.get(1);
                    obji[2] = ji.get(2);
                    obji[3] = "1";
                    lstForder.add(obji);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor = db.rawQuery("select WordData from Word where ID='rlesson'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            String json = new String(data);
            Log.d("json", json);
            try {
                jArrLesson = new JSONArray(json);
                if (jArrLesson == null) jArrLesson = new JSONArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        cursor = db.rawQuery("select WordData from Word where ID='rsetting'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            String json = new String(data);
            Log.d("json", json);
            try {
                jObjDD = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        // A missing lecture map becomes an empty object, so the has() and length() checks in
        // initData still work.
        cursor = db.rawQuery("select WordData from Word where ID='rsetting-jj'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            String json = new String(data);
            Log.d("json", json);
            try {
                jObjJJ = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        } else jObjJJ = new JSONObject();
        // The 100 ms delay lets layout run first. initData scales the buttons by imgPage's width
        // and height, which are 0 before the view is measured.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, 100);
        handler1 = new Handler();
        // After 5 seconds it reads the database version, using 1 when the table or row is missing
        // or the query throws, and passes it with the database name to CheckDB.
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                int cver = 1;
                try {
                    Cursor cursor = db.rawQuery("select ver from version", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        cver = cursor.getInt(0);
                        cursor.close();
                    }
                } catch (Exception ex) {
                }
                CheckDB.checkDBVer(DJDDBookActivity.this, sp.getString("dbname", ""), cver);
            }
        }, 5000);
    }

    /**
     * Queries only when "paystatus" is 1, and clears the flag first so later resumes skip the
     * query until something sets it again. hasBuy takes the synchronous return value now, then the
     * callback's text, where only "true" in any letter case counts as bought.
     */
    public void checkPay() {
        int paystatus = sp.getInt("paystatus", 0);
        if (paystatus == 1) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("paystatus", 0);
            editor.commit();
            hasBuy = BuySetting.checkIsBuy(bookid, this, new ServerDataCallBack() {
                @Override
                public void onFetchComplete(String data) {
                    hasBuy = Boolean.parseBoolean(data);
                    if (hasBuy)
                        btnBuy.setVisibility(View.INVISIBLE);
                    else btnBuy.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Buying needs an openid. Without one the user is sent to login, otherwise BuySetting takes
     * over.
     */
    private void btnBuyClick(View v) {
        SharedPreferences sp1 = getSharedPreferences(getString(R.string.app_id), 0);
        String openId = sp1.getString("openid", "");
        if ("".equals(openId)) {
            CommonTool.goToLogin(this);
        } else {
            BuySetting.buyProduct(bookid, openId, this);
        }
    }

    /**
     * Touches on the activity go to the gesture detector, whose fling handler turns pages.
     */
    public boolean onTouchEvent(MotionEvent event){
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Renders the page at pageIndex: purchase gate, navigation arrows, unit lookup, audio window,
     * page image, button overlays, then optional autoplay. startplay false only redraws, as the
     * show-frame setting does.
     */
    public void initData(boolean startplay) throws JSONException {
        if (hasBuy == false) {
            btnBuy = (ImageButton) findViewById(R.id.btnBuy);
            if (hasBuy)
                btnBuy.setVisibility(View.INVISIBLE);
            else btnBuy.setVisibility(View.VISIBLE);
        }
        if (popupWindow != null) popupWindow.dismiss();
        // Pages past (int)(pageCount × freeRate) need a purchase or a free period. With 50 pages
        // and a rate of 0.2, indexes 0 to 10 are free.
        if (!hasBuy && pageIndex > (int) (jArrLesson.length() * Const.freeRate)) {
            SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), 0);
            long opentime = sp.getLong("opentime", 0);
            boolean freebuy = false;
            // "opentime" grants free access for Const.freeDay days after it was stored. A stamp
            // that is out of range or lies in the future is removed, so later checks skip it.
            if (opentime != 0) {
                long cursecond = (new Date()).getTime();
                long ts = (long)(cursecond) - (long)(opentime);
                if (ts > 0 && ts < Const.freeDay * 24 * 3600 * 1000) freebuy = true;
                else {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("opentime");
                    editor.commit();
                }
            }
            // When blocked, it shows the tip, clamps pageIndex to the last free index and returns
            // without redrawing. The screen keeps the page it showed before.
            if (!freebuy) {
                CommonTool.showLongToast(this, getString(R.string.buytip));
                pageIndex = (int) (jArrLesson.length() * Const.freeRate);
                return;
            }
        }
        if (pageIndex == 0) btnPre.setVisibility(View.INVISIBLE);
        else btnPre.setVisibility(View.VISIBLE);
        if (pageIndex == jArrLesson.length() - 1)
            btnNext.setVisibility(View.INVISIBLE);
        else btnNext.setVisibility(View.VISIBLE);
        // Scans the contents backwards for the last entry starting at or before this 1-based page.
        // With entries at pages 3 and 7, pageIndex 5 (page 6) picks page 3. With no match, strUnit
        // and strTitle keep their old values.
        for (int i = lstForder.size() - 1; i >= 0; i--) {
            Object[] objects = lstForder.get(i);
            int page = (int) objects[1];
            if (pageIndex + 1 >= page) {
                strUnit = (String) objects[2];
                strTitle = (String) objects[0];
                break;
            }
        }
        JSONObject jObj = jArrLesson.getJSONObject(pageIndex);
        String img = jObj.getString("img");
        jjPlayTime = jObj.getDouble("stime");
        String mp3 = jObj.getString("mp3");
        // Large sentinel, so the runnable never turns the page unless the next page shares this
        // mp3.
        lastTime = 1000000000;
        if (player != null) player.stop();
        // Books that fail the bookid test use one mp3 per page starting at "stime". When the next
        // page uses the same file, its stime becomes lastTime, so playback crossing it moves to
        // that page. Books that pass the test play separate clips per lecture button.
        if (bookid != "rjyw2" && bookid.compareTo("rjyw13") <= 0) {
            if (mp3.trim().isEmpty()) {
                // A page without audio sets jjPlayTime to -1, so the runnable's lower bound can
                // never trigger.
                jjPlayTime = -1;
                btnFZKT.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                btnFZKT.setVisibility(View.VISIBLE);
                btnFZKT.setTag(mp3);
                if (pageIndex < jArrLesson.length() - 1) {
                    JSONObject jobj1 = jArrLesson.getJSONObject(pageIndex + 1);
                    String mp31 = jobj1.getString("mp3");
                    if (mp3.trim().equals(mp31.trim()))
                        lastTime = jobj1.getDouble("stime");
                }
            }
        } else {
            if (jObjJJ.length() > 0) btnFZKT.setVisibility(View.VISIBLE);
            else btnFZKT.setVisibility(View.INVISIBLE);
        }
        if (!db.isOpen()) db = dbHelper.getReadableDatabase(Const.dbPassword);
        // The page image is a blob in PicRes keyed by the page's "img" id. If no row is found, the
        // previous bitmap stays shown.
        Cursor cursor = db.rawQuery("select Data from PicRes where ID=?", new String[]{img});
        if (cursor != null && cursor.moveToFirst()) {
            byte[] blobBytes = cursor.getBlob(0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(blobBytes, 0, blobBytes.length);
            imgPage.setImageBitmap(bitmap);
            cursor.close();
        }
        // Removes the old page's overlay buttons, including the "dd"/"jj" tags that
        // findViewWithTag relies on.
        relativeLayout.removeAllViewsInLayout();
        int w = imgPage.getWidth();
        int h = imgPage.getHeight();
        if (jObjDD.has(img)) {
            arrRects = jObjDD.getJSONArray(img);
            if (arrRects.length() > 0) {
                lblInfo.setVisibility(View.INVISIBLE);
                // A "rect" is [left, top, width, height] as fractions of the image view. With
                // w=1000 and h=1500, [0.1,0.2,0.3,0.05] gives margins 100,300 and a 300×75 button.
                for (int i = 0; i < arrRects.length(); i++) {
                    JSONObject jsonObject = arrRects.getJSONObject(i);
                    JSONArray jarray = jsonObject.getJSONArray("rect");
                    double p1 = jarray.getDouble(0);
                    int p1v = (int) (w * p1);
                    double p2 = jarray.getDouble(1);
                    int p2v = (int) (h * p2);
                    double p3 = jarray.getDouble(2);
                    int p3v = (int) (w * p3);
                    double p4 = jarray.getDouble(3);
                    int p4v = (int) (h * p4);
                    Button button = new Button(this);
                    // The tag "dd<i>" is the only link from a button back to arrRects.
                    // bookBtnClick and GoNextDD parse or build it.
                    button.setTag(String.format("dd%d", i));
                    if(isDDKuang)
                        button.setBackgroundResource(R.drawable.dd_sharp_kuang);
                    else
                        button.setBackgroundColor(Color.TRANSPARENT);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(p3v, p4v);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                bookBtnClick(v);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.leftMargin = p1v;
                    params.topMargin = p2v;
                    relativeLayout.addView(button, params);
                }
            }
        } else lblInfo.setVisibility(View.VISIBLE);
        // Lecture buttons are squares 8% of the view width, pinned 2 px from the right edge at the
        // vertical position given by rect[1].
        int psize = (int) (w * 0.08);
        if (jObjJJ.has(img)) {
            btnFZKT.setVisibility(View.VISIBLE);
            JSONArray jsonArray = jObjJJ.getJSONArray(img);
            for (int i = 0; i < jsonArray.length(); i++) {
                Button button = new Button(this);
                button.setBackgroundResource(R.drawable.jiangjie);
                JSONArray jArray1 = jsonArray.getJSONObject(i).getJSONArray("rect");
                double p2 = jArray1.getDouble(1);
                button.setTag(String.format("jj%d", i));
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(psize, psize);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            bookBtnJJClick(v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params2.rightMargin = 2;
                params2.topMargin = (int) (h * p2);
                relativeLayout.addView(button, params2);
            }
        } else if (bookid == "rjyw2" || bookid.compareTo("rjyw13") > 0) {
            btnFZKT.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        // Autoplay continues in the last mode. Touch-to-read restarts at "dd0"; lecture restarts
        // at "jj0" or at the page mp3's stime, depending on the bookid test.
        if (startplay) {
            if (isBookMp3) {
                String strTag = String.format("dd%d", 0);
                View view = relativeLayout.findViewWithTag(strTag);
                if (view != null) bookBtnClick(view);
            } else {
                if (bookid == "rjyw2" || bookid.compareTo("rjyw13") > 0) {
                    String strTag = String.format("jj%d", 0);
                    View view = relativeLayout.findViewWithTag(strTag);
                    if (view != null) bookBtnJJClick(view);
                } else {
                    if (!mp3.trim().isEmpty()) bookBtnJJClick(mp3, jjPlayTime);
                }
            }
        }
    }

    /**
     * Follows the pages after index while they share this mp3. It returns the "time" of the first
     * entry in "rects" on the first such page that has one, and skips pages whose list is empty.
     * It returns 10000000 when the next page has a different mp3 or the book ends.
     */
    double foundMp3EndTime(String mp3, int index) throws JSONException {
        if (index < jArrLesson.length() - 1) {
            JSONObject jobj1 = jArrLesson.getJSONObject(index + 1);
            String mp31 = jobj1.getString("mp3");
            if (mp31.equals(mp3)) {
                JSONArray jsonArray1 = jobj1.getJSONArray("rects");
                if (jsonArray1.length() > 0) {
                    JSONObject jsonObject = jsonArray1.getJSONObject(0);
                    return jsonObject.getDouble("time");
                } else return foundMp3EndTime(mp3, index + 1);
            }
        }
        return 10000000;
    }

    /**
     * Activates lecture button view. The index comes from its tag, so "jj3" gives 3. It clears the
     * touch-to-read highlight, resets a different previously active lecture button, switches to
     * lecture mode and shows the "jj" popup if present. It plays the entry's mp3 unless view
     * equals preJJView.
     */
    private void bookBtnJJClick(View view) throws JSONException {
        app.curStudyKey = String.format("%s-kwjj", strUnit);
        setDDBtnClear();
        int index = Integer.parseInt(view.getTag().toString().replace("jj", ""));
        if (curJJIndex != index) {
            if(curJJIndex!=-1) setPreJJStatus();
        }
        btnFZKT.setImageResource(R.drawable.fzktp);
        Button button = (Button) view;
        button.setBackgroundResource(R.drawable.jjbf);
        progressBar.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.INVISIBLE);
        curJJIndex = index;
        isBookMp3 = false;
        JSONObject jsonObject1 = jArrLesson.getJSONObject(pageIndex);
        String img = jsonObject1.getString("img");
        JSONArray jsonArray = jObjJJ.getJSONArray(img);
        JSONObject jsonObject = jsonArray.getJSONObject(index);
        if (jsonObject.has("jj")) {
            if (popupWindow == null) popupWindow = new JJPopWindow(this);
            popupWindow.dismiss();
            popupWindow.showAtLeft(view, jsonObject.getString("jj"));
        } else if (popupWindow != null) popupWindow.dismiss();
        String mp3 = jsonObject.getString("mp3");
        if (preJJView == null || !preJJView.equals(view)) {
            preMp3 = mp3;
            playMp3(mp3);
        }
    }
    /**
     * Gives the active lecture button back its idle drawable, hides the progress bar and marks no
     * lecture button active.
     */
    private void setPreJJStatus(){
        String tag = String.format("jj%d", this.curJJIndex);
        View preview = relativeLayout.findViewWithTag(tag);
        if (preview != null) {
            Button buttonPre = (Button) preview;
            buttonPre.setBackgroundResource(R.drawable.jiangjie);
        }
        progressBar.setVisibility(View.INVISIBLE);
        curJJIndex = -1;
    }
    /**
     * Plays the page-level mp3 and seeks to stime seconds; stime 12.5 seeks to 12500 ms. If the
     * service is not bound, player can still be null and nothing starts.
     */
    private void bookBtnJJClick(String mp3, double stime) throws JSONException {
        setDDBtnClear();
        app.curStudyKey = String.format("%s-kwjj", strUnit);
        btnFZKT.setImageResource(R.drawable.fzktp);
        progressBar.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.INVISIBLE);
        isBookMp3 = false;
        preMp3 = mp3;
        playMp3(mp3);
        if (player != null) {
            player.seekTo((int) (stime*1000));
            player.start();
        }
    }
    /**
     * Restores the last touch-to-read button's look. With frames on, it gets its frame back; with
     * frames off, the clear shape.
     */
    void setDDBtnClear(){
        String tag = String.format("dd%d", curDDIndex);
        View preview = relativeLayout.findViewWithTag(tag);
        if (preview != null) {
            if(isDDKuang)
                preview.setBackgroundResource(R.drawable.dd_sharp_kuang);
            else
                preview.setBackgroundResource(R.drawable.shapeclear);
        }
    }
    /**
     * Switches to touch-to-read mode. It drops any active lecture button and its popup, highlights
     * view and plays the mp3 of the arrRects entry whose index comes from the "dd" tag. isBookMp3
     * is set before playMp3, so playMp3File attaches the touch-to-read completion listener.
     */
    private void bookBtnClick(View view) throws JSONException {
        setDDBtnClear();
        if (curJJIndex != -1) {
            setPreJJStatus();
            if(popupWindow!=null){popupWindow.dismiss();popupWindow=null;preJJView=null;}
        }
        app.curStudyKey = String.format("%s-dd", strUnit);
        btnPlay.setVisibility(View.VISIBLE);
        btnFZKT.setImageResource(R.drawable.fzkt);
        progressBar.setVisibility(View.INVISIBLE);
        String strTag = view.getTag().toString();
        view.setBackgroundResource(R.drawable.shape);
        int index = Integer.parseInt(strTag.replace("dd", ""));
        curDDIndex = index;
        JSONObject jsonObject = arrRects.getJSONObject(index);
        String mp3 = jsonObject.getString("mp3");
        isBookMp3 = true;
        playMp3(mp3);
    }
    /**
     * Hands the file to the service and takes its MediaPlayer. Any failure, including iMusicPlay
     * still being null before the service connects, is caught and logged.
     */
    private void playMp3File(File file) {
        try {
            iMusicPlay.playMusic(file);
            player = iMusicPlay.getMediaPlayer();
            // Playback speed needs API 23 (M). The stored "ddspeed" is applied to each new clip,
            // and failures are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float speed = sp.getFloat("ddspeed", 1.0f);
                try {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                } catch (Exception ex) {
                }
            }
            // A finished touch-to-read clip moves to the next button only when auto play is on and
            // needstop is false.
            if (isBookMp3) player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isAutoPlay && !needstop)
                        GoNextDD();
                }
            });
            else {
                if (bookid == "rjyw2" || bookid.compareTo("rjyw13") > 0) {
                    handler.postDelayed(runnable, TIME);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (!needstop) GoNextJJ();
                        }
                    });
                }
                // removeCallbacks drops the post made a few lines earlier in the per-button
                // branch, so exactly one poll chain runs per clip.
                progressBar.setMax(player.getDuration() / 1000);
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, TIME);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Copies the clip blob from Mp3Res into a cache temp file and plays it. Blobs over 1,000,000
     * bytes are read in 1,000,000-byte slices, so no single cursor value holds the whole clip. A
     * missing ID plays nothing.
     */
    private void playMp3(String mp3) {
        if (!db.isOpen()) db = dbHelper.getReadableDatabase(Const.dbPassword);
        Cursor cursor = db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?", new String[]{mp3});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int len = cursor.getInt(0);
                cursor.close();
                if (len > 1000000) {
                    // Chunk count rounds up. A 2,500,000-byte clip gives 3 reads, at offsets 1,
                    // 1000001 and 2000001, with a last length of 500000.
                    int chunkCount = len / 1000000;
                    int remainder = len % 1000000;
                    if (remainder != 0) chunkCount += 1;
                    try {
                        File tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
                        tempMp3.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(tempMp3);
                        for (int i = 0; i < chunkCount; i++) {
                            int index = i * 1000000;
                            int chunkLen = 1000000;
                            if (i == chunkCount - 1) chunkLen = len - index;
                            // SUBSTR positions are 1-based
                            cursor = db.rawQuery("select SUBSTR(Data,?,?) from Mp3Res where ID=?", new String[]{String.format("%d", index + 1), String.format("%d", chunkLen), mp3});
                            if (cursor.moveToFirst()) {
                                byte[] data = cursor.getBlob(0);
                                fos.write(data);
                            }
                            cursor.close();
                        }
                        fos.close();
                        playMp3File(tempMp3);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else
                    try {
                        cursor = db.rawQuery("select Data from Mp3Res where ID=?", new String[]{mp3});
                        if (cursor.moveToFirst()) {
                            byte[] data = cursor.getBlob(0);
                            File tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
                            tempMp3.deleteOnExit();
                            FileOutputStream fos = new FileOutputStream(tempMp3);
                            fos.write(data);
                            fos.close();
                            playMp3File(tempMp3);
                        }
                        cursor.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
            }
        }
    }


    /**
     * Plays the next lecture button on this page. After the last one it turns to the next page,
     * whose initData autoplays, and it stops on the final page.
     */
    private void GoNextJJ() {
        String tag = String.format("jj%d", curJJIndex + 1);
        View view = relativeLayout.findViewWithTag(tag);
        if (view != null) {
            try {
                bookBtnJJClick(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (pageIndex < jArrLesson.length() - 1) {
                pageIndex++;
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Same chaining for touch-to-read: the next "dd" button, else the next page, else nothing on
     * the last page.
     */
    private void GoNextDD() {
        String tag = String.format("dd%d", curDDIndex + 1);
        View view = relativeLayout.findViewWithTag(tag);
        if (view != null) {
            try {
                bookBtnClick(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (pageIndex < jArrLesson.length() - 1) {
                pageIndex++;
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling ending left of its start (dx < 0) turns forward; one ending to the right
            // turns back. A null event or dx of exactly 0 changes nothing, and the fling is
            // consumed only when both events are present.
            if (e1 != null && e2 != null) {
                float dx = e2.getX() - e1.getX();
                if (dx < 0) {
                    if (pageIndex < jArrLesson.length()-1) {
                        pageIndex++;
                        try {
                            initData(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (dx > 0) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        try {
                            initData(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
            return false;
        }
    };
    /**
     * Runs every TIME ms during lecture audio. Past lastTime it clicks next, before jjPlayTime it
     * clicks previous, and otherwise it moves the bar unless the user is dragging. Returning in
     * touch-to-read mode without reposting ends the chain. The early returns after a page turn
     * also skip the repost, and the page's new playback starts a fresh chain.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isBookMp3) return;
                handler.postDelayed(this, TIME);
                double pv = player.getCurrentPosition() / 1000.0;
                try {
                    if (pv > lastTime){ btnNext.callOnClick();return;}
                    if(pv<jjPlayTime){ btnPre.callOnClick();return;}
                    if (!isDrag) progressBar.setProgress((int) pv);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("exception...");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("exception...");
            }
        }
    };
    /**
     * Copies in 1024-byte blocks until read returns 0 or -1, then closes both streams. An
     * IOException propagates and skips the closes.
     */
    public  void CopyDB(InputStream inputStream,OutputStream outputStream) throws IOException { byte[] buffer=new byte[1024];int length;
        while((length=inputStream.read(buffer))>0){ outputStream.write(buffer,0,length); }
        inputStream.close();
        outputStream.close();
    }
    /**
     * Settings dialog. Each change is written to preferences at once and also updates the matching
     * live field.
     */
    private void btnSettingClick(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.study_setting, null);
        Switch sw = (Switch) v.findViewById(R.id.sw_auto);
        sw.setChecked(sp.getBoolean("autodd", true));
        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("autodd", isChecked);
                editor.commit();
                isAutoPlay = isChecked;
            }
        });
        sw = (Switch) v.findViewById(R.id.sw_dd);
        sw.setChecked(sp.getBoolean("showdd", true));
        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("showdd", isChecked);
                editor.commit();
                isDDKuang = isChecked;
                try {
                    // Redraws the current page without restarting audio, so the buttons pick up
                    // the new frame style.
                    initData(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        SeekBar seekBar=(SeekBar) v.findViewById(R.id.speedBar);
        float speed = sp.getFloat("ddspeed", 1.0f);
        // Progress p stands for speed 0.5 + 0.1·p, so progress 5 is 1.0× and speed 1.5 maps back
        // to round(10) = 10.
        seekBar.setProgress((int)Math.round((speed-0.5)/0.1f));
        final TextView txtSpeed=(TextView) v.findViewById(R.id.txtSpeed);
        txtSpeed.setText(String.format("%.1f倍速", speed));
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            seekBar.setVisibility(View.INVISIBLE);
            txtSpeed.setText(getString(R.string.lowsystip));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float speed = progress*0.1f+0.5f;
                txtSpeed.setText(String.format("%.1f倍速", speed));
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if(player!=null) {
                        try {
                            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                        } catch (Exception ex) {
                        }
                    }
                }
                else CommonTool.showLongToast(DJDDBookActivity.this, "您系统为6.0以下，无法使用变速功能");
                SharedPreferences.Editor editor = sp.edit();
                editor.putFloat("ddspeed", speed);
                editor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("点读设置");
        dialog.setView(v);
        dialog.setPositiveButton("关闭", null);
        adTX = dialog.create();
        adTX.show();
    }
    /**
     * Opens the contents dialog with the current unit highlighted. It selects the first entry
     * starting exactly at this page, else the one before the first entry starting after it. With
     * pages [1,3,7] and pageIndex 4, entry 1 is chosen. Past the last entry nothing is
     * highlighted.
     */
    private void btnOpenForder() {
        int selectitem = -1;
        for (int i = 0; i < lstForder.size(); i++) {
            Object item[] = lstForder.get(i);
            int page = (int) item[1];
            if (pageIndex == page - 1 && selectitem == -1) selectitem = i;
            else if (pageIndex < page - 1 && selectitem == -1) selectitem = Math.max(i - 1, 0);
        }
        if (pageIndex == -1) selectitem = lstForder.size() - 1;
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.forder_view, null);
        unitList = (ListView) v.findViewById(R.id.unitList);
        MyAdapter adapter = new MyAdapter(this);
        adapter.setSelectItem(selectitem);
        unitList.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                Object item[] = lstForder.get(position);
                // Contents pages are 1-based, so page 5 opens pageIndex 4. adTX is assigned below,
                // before any click can arrive.
                pageIndex = ((int) item[1]) - 1;
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adTX.dismiss();
            }
        });
        unitList.setSelection(selectitem);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("目录");
        dialog.setView(v);
        dialog.setPositiveButton("取消", null);
        adTX = dialog.create();
        adTX.show();
    }

    /**
     * Reuses one progress dialog and only swaps its message. Show and dismiss errors are
     * swallowed.
     */
    void showDialog(String msg) {
        try {
            if (dialog == null) {
                dialog = new ProgressDialog(this);
                dialog.setCancelable(true);
            }
            dialog.setMessage(msg);
            dialog.show();
        }
        catch (Exception ex){}
    }
    void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            }catch (Exception ex){}
        }
    }


    /**
     * List adapter over lstForder for the contents dialog. The row at selectItem gets a highlight
     * colour.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int selectItem = -1;

        public MyAdapter(Context con) {
            inflater = LayoutInflater.from(con);
        }

        public int getCount() {
            return lstForder.size();
        }

        public Object getItem(int position) {
            return lstForder.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.unitlist, null);
            }
            TextView txtUnitName,txtPage;
            txtUnitName = (TextView) convertView.findViewById(R.id.unitName);
            txtPage = (TextView) convertView.findViewById(R.id.page);
            Object item[] = lstForder.get(position);
            // The printed number is the stored page minus 2, shown only when positive. Page 5
            // shows "3", and page 2 shows nothing.
            int page = ((int) item[1])-2;
            txtUnitName.setText(item[0].toString());
            if(page>0) txtPage.setText(String.format("%d",page));
            else txtPage.setText("");
            if (position == selectItem)
                convertView.setBackgroundColor(Color.parseColor("#86D6FB"));
            else convertView.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }
    }

}
