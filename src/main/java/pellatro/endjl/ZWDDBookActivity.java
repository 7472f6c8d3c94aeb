/*
 * Shows a book one page at a time as an image read from a database opened with a password through
 * SQLCipher, lays tappable dd regions and jj buttons over it, and plays their audio through a
 * bound music service. onCreate loads three JSON blobs (the 'forder' list, the per-page rects and
 * times, and the jj entries per picture) into fields. initData then renders whichever page
 * pageIndex points at, and every page change (arrows, swipes, folder picks, automatic advance)
 * goes through it. Playback state is shared through player, isBookMp3, preMp3, curDDIndex and
 * curJJIndex, and a repeating runnable polls the player to move the highlight or the progress bar
 * and to turn pages. Pages past a free share are blocked unless a purchase check or a free-time
 * window allows them, and the current page is saved per book in SharedPreferences.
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

public class ZWDDBookActivity extends AppCompatActivity {

    DJLApplication app;

    private ImageView imgPage;
    private JSONArray jArrLesson;
    private JSONObject jObjJJ;
    private SharedPreferences sp;
    /**
     * Preference key for the saved page; onCreate replaces this placeholder with "curpage" plus
     * the book id, so each book keeps its own position.
     */
    private String curPage = "curPage";
    /**
     * Zero-based index into jArrLesson of the page on screen; every page change sets it first and
     * then calls initData.
     */
    private int pageIndex;
    Handler handler = new Handler();
    /**
     * Poll interval in milliseconds for runnable, which reposts itself this often while audio
     * plays.
     */
    private int TIME = 200; // 构造定时器 任务 和Time handler;
    private ImageButton btnPre,btnNext,btnPlay,btnFZKT,btnForder,btnBuy;
    Button btnQHK;
    private TextView lblInfo;
    /**
     * Start times in seconds of the current page's dd regions, plus one extra last slot holding
     * the time at which the page's audio moves past this page; null when the page has no regions.
     */
    private double [] lstTime;
    private RelativeLayout relativeLayout;

    /**
     * runnable sets this to -1 when the position falls outside every window, and setDDBtnClear
     * then finds no view to reset.
     */
    int curDDIndex; //当前点读索引
    /**
     * -1 means no jj button is active; bookBtnJJClick sets it and setPreJJStatus resets it.
     */
    int curJJIndex; //当前讲解
    private int ddType; //点读模式
    String bookid;
    /**
     * True while dd audio is loaded and false for jj audio; it picks the branch in runnable, in
     * both play buttons and in the autoplay at the end of initData, and it starts false so a fresh
     * page begins with jj0.
     */
    Boolean isBookMp3 ;// 是或者讲解
    Boolean hasBuy;
    private JSONArray arrForder;
    /**
     * ID of the Mp3Res row last handed to the player; bookBtnClick compares against it to seek
     * within the loaded file instead of reloading, and stopServicePlay clears it so the next tap
     * reloads.
     */
    private String preMp3;
    private ListView unitList;

    private String orderID;
    private double price;
    private String productID;
    TimerTask task;
    Timer timer;
    int PLUGINVERSION = 7;

    //拖动进度条
    private SeekBar progressBar;
    /**
     * True while the user holds the seek bar, so runnable does not overwrite the thumb position.
     */
    boolean isDrag;

    /**
     * MediaPlayer taken from the service after each file is loaded; runnable, both play buttons
     * and the seek bar act on it.
     */
    private MediaPlayer player;
    private IMusicPlay iMusicPlay;
    /**
     * Only the connect callback stores the binder, so iMusicPlay stays null until the service
     * connects after bindService in onStart.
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

    private DatabaseHelper dbHelper;
    /**
     * Opened in onCreate with Const.dbPassword; methods that query it reopen it when they find it
     * closed, and onDestroy closes it.
     */
    private SQLiteDatabase db;

    /*自动点读*/
    boolean isDDKuang;  //是否显示点读框
    boolean isAutoPlay; //是否自动播放
    /**
     * Flattened entries of {title, 1-based start page, unit key, level}, with level "0" for
     * top-level entries and "1" for their children; initData, btnOpenForder and MyAdapter all read
     * it.
     */
    private ArrayList<Object[]> lstForder;//单元目录
    private GestureDetector gestureDetector;//手势

    /**
     * Holds whichever dialog was created last, the settings dialog or the folder dialog; the
     * folder list's item click dismisses through it.
     */
    AlertDialog adTX;

    /*手势动作*/
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The start event can be null, and then no page change is made.
            if(e1==null||e2==null)return false;
            float slidH = e2.getX() - e1.getX();
            if(slidH < 0){//左划
                if (pageIndex< jArrLesson.length()-1) {
                    pageIndex++;
                    try {
                        initData(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }else if(slidH > 0){//右划
                if (pageIndex>0) {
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
    };

    //私有方法
    private void stopServicePlay() {
        if (iMusicPlay!=null) {
            iMusicPlay.stopPlay();
            iMusicPlay = null;
        }
        if(player!=null)player = null;
        preMp3="";
        handler.removeCallbacks(runnable);
        if(connection!=null)unbindService(connection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queries the purchase only when the stored paystatus flag is 1; onCreate has already
        // consumed that flag, so the first onResume after creation does not query again.
        checkPay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopServicePlay();
        if(db!=null)db.close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MusicService.class);
        // Binding here pairs with the buttons that call stopServicePlay, which unbinds, before
        // opening another activity; coming back runs onStart and binds again.
        bindService(intent, connection, BIND_AUTO_CREATE);

        SaveJSON sj = new SaveJSON(this);
        // The badge count is the number of keys in the two locally saved objects for this book,
        // e.g. 3 keys in one and 2 in the other show "5"; with none the button is hidden.
        JSONObject jObjQHKCi = sj.readLocalJsonObj("qhkci"+bookid);
        if (jObjQHKCi==null) {
            jObjQHKCi = new JSONObject();
        }
        JSONObject jObjQHKZi = sj.readLocalJsonObj("qhkzi"+bookid);
        if (jObjQHKZi==null) {
            jObjQHKZi = new JSONObject();
        }
        int qhkcount = jObjQHKCi.length()+jObjQHKZi.length();
        if (qhkcount>0) {
            btnQHK.setVisibility(View.VISIBLE);
            btnQHK.setText(String.format("%d",qhkcount));
        } else {
            btnQHK.setVisibility(View.INVISIBLE);
        }

        // Flag in the application object that is set while this screen is visible and cleared in
        // onStop.
        app.isCounting = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor editor = sp.edit();
        // Stores the page under the per-book key so onCreate restores it next time.
        editor.putInt(curPage, pageIndex);
        editor.commit();

        app.isCounting = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zwddbook);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = (DJLApplication)getApplication();

        curJJIndex=-1;
        curDDIndex=0;
        isBookMp3=false;
        preMp3 = "";

        sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);

        // The book id comes from shared preferences, not from the intent, and it keys the saved
        // page, the local lists and the purchase check.
        bookid = sp.getString("bookid","");
        curPage = String.format("curpage%s", bookid);
        pageIndex = sp.getInt(curPage, 0); //读取历史记录
        hasBuy = false;

        btnBuy = (ImageButton) findViewById(R.id.btnBuy);
        lblInfo = (TextView) findViewById(R.id.lblInfo);

        // Setting paystatus to 1 makes checkPay below query the server once for this launch;
        // checkPay resets it to 0.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("paystatus",1);
        editor.commit();
        checkPay();// 检测服务器是否包含book
        //如果未能购买，显示购买按钮
        if (!hasBuy){
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { btnBuyClick(v); }
            });
        } else {
            btnBuy.setVisibility(View.INVISIBLE);
        }
        isDrag = false;
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnPre = (ImageButton) findViewById(R.id.btnPre);
        btnQHK = (Button) findViewById(R.id.btnQHK);
        btnForder = (ImageButton) findViewById(R.id.btnForder);
        btnForder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOpenForder();
            }
        });
        ImageButton btnGoTest = (ImageButton) findViewById(R.id.btnGoTest);
        btnGoTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServicePlay();
                // An empty openid means no login, so the user is sent to the login flow instead of
                // the web page.
                String openid = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE).getString("openid", "");
                if (openid.equals("")) {
                    CommonTool.goToLogin(ZWDDBookActivity.this);
                } else {
                    // Records the unit key with a "-test" suffix as the application's study key;
                    // strUnit was set by initData for the page on screen.
                    app.curStudyKey = String.format("%s-test",strUnit);
                    Intent intent = new Intent();
                    intent.setClass(ZWDDBookActivity.this, LoginActivity.class);
                    // The address is passed to LoginActivity as the "url" extra, with the app id,
                    // unit key and openid as query values.
                    String url = String.format("%s/test/starttest.aspx?appid=%s&kw=%s&openid=%s",
                            getString(R.string.baseurl), getString(R.string.app_id), strUnit, openid);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });
        ImageButton btnTaoLun = (ImageButton) findViewById(R.id.btnTaolun);
        btnTaoLun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServicePlay();
                String openid = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE).getString("openid", "");
                if (openid.equals("")) {
                    CommonTool.goToLogin(ZWDDBookActivity.this);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ZWDDBookActivity.this, LoginActivity.class);
                    // Same pattern as the test button, sending the app id, unit key and openid as
                    // the list's parameters.
                    String url = String.format("%s/comment/comlist.aspx?app=%s&unit=%s&uid=%s",
                            getString(R.string.baseurl), getString(R.string.app_id), strUnit, openid);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });
        btnQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before leaving, because returning runs onStart, which binds the
                // service again.
                stopServicePlay();
                SaveJSON sj = new SaveJSON(ZWDDBookActivity.this);
                JSONObject jObjQHKCi = sj.readLocalJsonObj("qhkci"+bookid);
                if (jObjQHKCi==null) {
                    jObjQHKCi = new JSONObject();
                }
                String[] arrcis = null;
                // Keys are sorted by their long value, largest first, e.g. {"a":5,"b":9} gives
                // ["b","a"]; a JSONException while reading values leaves the remaining slots null.
                if (jObjQHKCi.length()>0) {
                    arrcis = new String[jObjQHKCi.length()];
                    try {
                        String key;
                        List<Object[]> temp = new ArrayList<Object[]>();
                        for (Iterator<String> iterator = jObjQHKCi.keys(); iterator.hasNext();) {
                            key = iterator.next();
                            temp.add(new Object[] {key,jObjQHKCi.getLong(key)});
                        }
                        Collections.sort(temp,new Comparator<Object[]>() {
                            @Override
                            public int compare(Object[] o1, Object[] o2) {
                                long o1v = (long)o1[1];
                                long o2v = (long)o2[1];
                                if (o1v > o2v) {
                                    return -1;
                                } else if (o1v == o2v) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        });
                        for (int i = 0; i < temp.size(); i++) {
                            Object[] olst =temp.get(i);
                            arrcis[i] = (String)olst[0];
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Same ordering for the second list; each array stays null when its object is
                // empty.
                JSONObject jObjQHKZi = sj.readLocalJsonObj("qhkzi"+bookid);
                if (jObjQHKZi==null) {
                    jObjQHKZi = new JSONObject();
                }
                String[] arrzis = null;
                if (jObjQHKZi.length()>0) {
                    arrzis = new String[jObjQHKZi.length()];
                    try {
                        String key;
                        List<Object[]> temp = new ArrayList<Object[]>();
                        for (Iterator<String> iterator = jObjQHKZi.keys(); iterator.hasNext();) {
                            key = iterator.next();
                            temp.add(new Object[] {key,jObjQHKZi.getLong(key)});
                        }
                        Collections.sort(temp,new Comparator<Object[]>() {
                            @Override
                            public int compare(Object[] o1, Object[] o2) {
                                long o1v = (long)o1[1];
                                long o2v = (long)o2[1];
                                if (o1v > o2v) {
                                    return -1;
                                } else if (o1v == o2v) {
                                    return 0;
                                } else {
                                    return 1;
                                }
                            }
                        });
                        for (int i = 0; i < temp.size(); i++) {
                            Object[] olst =temp.get(i);
                            arrzis[i] = (String)olst[0];
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent();
                intent.setClass(ZWDDBookActivity.this, WordsActivity.class);
                intent.putExtra("unit", "");
                intent.putExtra("title", "强化库");
                intent.putExtra("arrzis", arrzis);
                intent.putExtra("arrcis", arrcis);
                intent.putExtra("page", pageIndex);
                startActivity(intent);
            }
        });
        ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSettingClick();
            }
        });

        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same bounds as the fling handler, so on the first page nothing happens.
                if (pageIndex>0) {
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
                if (pageIndex<jArrLesson.length()-1) {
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
                // Before any audio has been loaded there is no player and the tap is ignored.
                if (player==null)return;
                // Pausing happens only in dd mode; in either mode a stopped player is started
                // again and the icon is switched.
                if (isBookMp3 & player.isPlaying()) {
                    player.pause();
                    btnPlay.setImageResource(R.drawable.c_play);
                } else if(!player.isPlaying()){
                    player.start();
                    btnPlay.setImageResource(R.drawable.c_pause);
                }
            }
        });

        btnFZKT = (ImageButton) findViewById(R.id.btnFZKT);
        btnFZKT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(player==null)return;
                // In jj mode this button toggles pause and resume with its icon; in dd mode it
                // switches to jj playback from the jj0 button, if the page has one.
                if (!isBookMp3 & player.isPlaying()) {
                    player.pause();
                    btnFZKT.setImageResource(R.drawable.fzkt);
                } else if (!isBookMp3 && !player.isPlaying()){
                    player.start();
                    btnFZKT.setImageResource(R.drawable.fzktp);
                } else if (isBookMp3){
                    String strTag = "jj0";
                    View vw = relativeLayout.findViewWithTag(strTag);
                    if(vw!=null){
                        try {
                            bookBtnJJClick(vw);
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
                stopServicePlay();

                // The database may have been closed, so it is reopened with the same password
                // before querying.
                if (!db.isOpen()) db = dbHelper.getReadableDatabase(Const.dbPassword);
                // Reads the "|" separated characters and words for the current unit; split takes a
                // regex, so the bar is escaped, and "a|b|c" gives three items.
                Cursor cursor = db.rawQuery("select Zi,CiZu from LessonWords where KeyName=?",new String[]{strUnit});
                String strZis,strCis;
                strZis = strCis = "";
                if (cursor!=null) {
                    if (cursor.moveToFirst()) {
                        strZis = cursor.getString(0);
                        strCis = cursor.getString(1);
                    }
                    cursor.close();
                }
                String [] arrzis,arrcis;
                arrzis = arrcis = null;
                // An empty or missing row leaves the array null instead of a one-item array
                // holding an empty string.
                if (!strZis.trim().isEmpty()) {
                    arrzis = strZis.split("\\|");
                }
                if (!strCis.trim().isEmpty()) {
                    arrcis = strCis.split("\\|");
                }
                Intent it = new Intent();
                it.setClass(ZWDDBookActivity.this, WordsActivity.class);
                it.putExtra("unit", strUnit);
                it.putExtra("title", strTitle);
                it.putExtra("arrzis", arrzis);
                it.putExtra("arrcis", arrcis);
                it.putExtra("page", pageIndex);

                startActivity(it);
            }
        });
        //绑定进度条
        progressBar = (SeekBar) findViewById(R.id.studyProgressBar);
        //设置进度条监听
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { isDrag = true;}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDrag = false;
                // Progress is in seconds, matching setMax(duration/1000) in playMp3File, so it is
                // scaled by 1000 to milliseconds; seeking is done only for jj audio, and a drag
                // during dd audio changes nothing.
                if (!isBookMp3 && player!=null) {
                    player.pause();
                    player.seekTo(seekBar.getProgress()*1000);
                    player.start();
                }
            }
        });
        //绑定手势
        gestureDetector = new GestureDetector(this,onGestureListener);
        imgPage = (ImageView)findViewById(R.id.htmlView);

        relativeLayout = (RelativeLayout) findViewById(R.id.btnsLayout);
        // Both display flags default to true when never saved; btnSettingClick writes them.
        isDDKuang  = sp.getBoolean("showdd",true);
        isAutoPlay = sp.getBoolean("autodd",true);

        String sql_dbname = sp.getString("dbname","");
        String strDbFile = Const.DBDir + sql_dbname;//数据库
        Log.d("dbpath",strDbFile);

        // SQLCipher needs its native libraries loaded before any database can be opened.
        SQLiteDatabase.loadLibs(this);
        dbHelper = new DatabaseHelper(this,strDbFile);
        db = dbHelper.getReadableDatabase(Const.dbPassword);

        //读取forder
        Cursor cursor = db.rawQuery("select WordData from Word where ID='forder'",null);
        if (cursor!=null) {
            cursor.moveToFirst();
            byte[] jsonStrByte = cursor.getBlob(0);
            String jsonStr = new String(jsonStrByte);
            Log.d("json",jsonStr);
            try {
                arrForder = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        //格式化成一维
        lstForder = new ArrayList<Object[]>();
        // For example [["U1",1,"k1",[["P1",1,"k1a"],["P2",3,"k1b"]]]] flattens to three entries,
        // the top entry at level "0" followed by its two children at level "1", in the order they
        // appear.
        for (int i = 0; i < arrForder.length(); i++) {
            try {
                JSONArray jArr = arrForder.getJSONArray(i);
                Object[] objs = new Object[]{jArr.get(0),jArr.get(1),jArr.get(2),"0"};
                lstForder.add(objs);
                JSONArray jArr2 = jArr.getJSONArray(3);
                for (int j = 0; j < jArr2.length(); j++) {
                    JSONArray jArr3 = jArr2.getJSONArray(j);
                    Object[] objs2 = new Object[]{jArr3.get(0),jArr3.get(1),jArr3.get(2),"1"};
                    lstForder.add(objs2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //读取diandu
        Cursor cursor0 = db.rawQuery("select WordData from Word where ID='diandu'",null);
        if (cursor0!=null) {
            cursor0.moveToFirst();
            byte[] jsonStrByte = cursor0.getBlob(0);
            String jsonStr = new String(jsonStrByte);
            Log.d("json",jsonStr);
            try {
                jArrLesson = new JSONArray(jsonStr);
                if (jArrLesson==null)jArrLesson=new JSONArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor0.close();
        }
        //读取讲解
        Cursor cursor2 = db.rawQuery("select WordData from Word where ID='rsetting'",null);
        if (cursor2!=null) {
            cursor2.moveToFirst();
            byte[] jsonStrByte = cursor2.getBlob(0);
            String jsonStr = new String(jsonStrByte);
            Log.d("json",jsonStr);
            try {
                jObjJJ = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor2.close();
        }

        // Rendering waits so imgPage has been laid out; before layout its getWidth and getHeight
        // return 0, and all regions would be placed with zero size.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);

        // Five seconds later the database's version, or 1 when the table or row is missing or the
        // query fails, is passed with the database name to CheckDB.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int cver = 1;
                try {
                    Cursor cursor = db.rawQuery("select ver from version",null);
                    if(cursor!=null && cursor.moveToFirst()) {
                        cver = cursor.getInt(0);
                        cursor.close();
                    }
                } catch (Exception e) {
                }
                CheckDB.checkDBVer(ZWDDBookActivity.this,sp.getString("dbname",""),cver);
            }
        },5000);
    }// end

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by the buttons over the page reach this method, so swipes must
        // start on uncovered areas.
        return gestureDetector.onTouchEvent(event);
    }

    private void btnBuyClick(View v) {
        //购买，并返回
        String openid = getSharedPreferences(getString(R.string.app_id), 0).getString("openid", "");
        if("".equals(openid)){
            CommonTool.goToLogin(ZWDDBookActivity.this);
        }else{
            BuySetting.buyProduct(bookid,openid,ZWDDBookActivity.this);
        }
    }

    public void checkPay(){
        if(sp.getInt("paystatus",0)==1){
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("paystatus",0);
            editor.commit();
            // The return value of checkIsBuy is stored at once, and the callback later overwrites
            // hasBuy with the server answer parsed as a boolean; anything other than "true",
            // ignoring case, counts as not bought and shows btnBuy.
            hasBuy = BuySetting.checkIsBuy(bookid, ZWDDBookActivity.this, new ServerDataCallBack() {
                @Override
                public void onFetchComplete(String data) {
                    hasBuy = Boolean.parseBoolean(data);
                    if (hasBuy) {
                        btnBuy.setVisibility(View.INVISIBLE);
                    } else {
                        btnBuy.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Renders the page at pageIndex: checks the free limit, sets the arrows, unit key and title,
     * draws the page image, rebuilds every dd and jj button and, when isgo is true, starts the
     * first button of the current mode. Callers change pageIndex first, and a JSONException from
     * the page data is thrown to them.
     */
    public void initData(boolean isgo) throws JSONException {
        // Pages beyond floor(page count × Const.freeRate) need a purchase or a free-time window;
        // the window runs Const.freeDay days from the stored opentime, and an expired or negative
        // delta removes opentime so later calls are refused at once.
        if (!hasBuy && pageIndex > (int) (jArrLesson.length() * Const.freeRate)) {
            boolean isfreetime = false;
            SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), 0);
            long opentime = sp.getLong("opentime", 0);
            if (opentime != 0) {
                long delta = (new Date()).getTime() - opentime;
                if (delta > 0 && delta < Const.freeDay * 24 * 3600 * 1000) {
                    isfreetime = true;
                } else {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("opentime");
                    editor.commit();
                }
            }
            if (!isfreetime) { //非第一次开放
                CommonTool.showLongToast(ZWDDBookActivity.this, getString(R.string.buytip));
                // The index is set to the last free page and the method returns before redrawing
                // anything, so the screen keeps the page it already showed.
                pageIndex = (int) (jArrLesson.length() * Const.freeRate);
                return;
            }
        }
        if (pageIndex==0) btnPre.setVisibility(View.INVISIBLE);
        else btnPre.setVisibility(View.VISIBLE);

        if (pageIndex==jArrLesson.length()-1) btnNext.setVisibility(View.INVISIBLE);
        else btnNext.setVisibility(View.VISIBLE);

        //设置单元名称
        for (int i = lstForder.size()-1; i >= 0; i--) {
            Object[] objs = lstForder.get(i);
            int itP = (int)objs[1];
            if ((pageIndex+1)>=itP) {
                strUnit = (String)objs[2];
                strTitle = (String)objs[0];
                break;
            }
        }
        JSONObject jObjLesson = jArrLesson.getJSONObject(pageIndex);
        String strPic = jObjLesson.getString("pic");

        // Reopens db if it was closed, then decodes the page picture from the PicRes blob named by
        // "pic".
        if (!db.isOpen()) db = dbHelper.getReadableDatabase(Const.dbPassword);
        Cursor cursor = db.rawQuery("select Data from PicRes where ID=?",new String[]{strPic});
        if (cursor!=null) {
            cursor.moveToFirst();
            byte[] picByte = cursor.getBlob(0);

            Bitmap bitmap = BitmapFactory.decodeByteArray(picByte, 0, picByte.length);
            imgPage.setImageBitmap(bitmap);
            cursor.close();
        }

        //处理点读
        relativeLayout.removeAllViewsInLayout();

        JSONArray jArrRects = jObjLesson.getJSONArray("rects");

        // Rect values are fractions of the displayed image size; on a 1000×1500 image,
        // [0.1,0.2,0.3,0.05] gives left 100, top 300, width 300 and height 75 pixels.
        int pageWidth = imgPage.getWidth();
        double pageHeight = imgPage.getHeight();

        lstTime = null;
        if (jArrRects.length()>0) {
            lblInfo.setVisibility(View.INVISIBLE);
            // One slot for each region plus a final slot for the end of this page's part of the
            // audio.
            lstTime = new double[jArrRects.length()+1];

            for (int i = 0; i < jArrRects.length(); i++) {
                JSONObject jObj = jArrRects.getJSONObject(i);
                JSONArray jArrRect = jObj.getJSONArray("rect");
                int l = (int)(jArrRect.getDouble(0)*pageWidth);
                int t = (int)(jArrRect.getDouble(1)*pageHeight);
                int w = (int)(jArrRect.getDouble(2)*pageWidth);
                int h = (int)(jArrRect.getDouble(3)*pageHeight);

                lstTime[i] = jObj.getDouble("time");

                Button btn = new Button(this);
                // The tag "dd" plus the region index is how runnable, bookBtnClick and
                // setDDBtnClear find and identify these buttons.
                btn.setTag(String.format("dd%d", i));
                if (isDDKuang)
                    btn.setBackgroundResource(R.drawable.dd_sharp_kuang);
                else
                    btn.setBackgroundColor(Color.TRANSPARENT);
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(w,h);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            bookBtnClick(v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Buttons are pinned to the top-left corner and moved by margins, so positions are
                // absolute within relativeLayout.
                rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rp.leftMargin = l;
                rp.topMargin = t;
                relativeLayout.addView(btn,rp);
            } //end for
            String strMp3 = jObjLesson.getString("mp3");
            // The end slot is where the next page's audio begins, as found by foundMp3EndTime.
            lstTime[lstTime.length-1] = foundMp3EndTime(strMp3,pageIndex);
        } else {
            // A page without regions shows lblInfo and leaves lstTime null.
            lblInfo.setVisibility(View.VISIBLE);
        }

        //处理讲解
        int iWH = (int)(pageWidth*0.08);
        if (jObjJJ.has(strPic)) {
            btnFZKT.setVisibility(View.VISIBLE);
            JSONArray jArr = jObjJJ.getJSONArray(strPic);
            for (int i = 0; i < jArr.length(); i++) {
                Button btn = new Button(this);
                btn.setBackgroundResource(R.drawable.jiangjie);

                JSONArray jArrRect = jArr.getJSONObject(i).getJSONArray("rect");
                double ht = imgPage.getHeight() * jArrRect.getDouble(1);
                String strTag = String.format("jj%d",i);
                btn.setTag(strTag);
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(iWH,iWH);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            bookBtnJJClick(v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rp.rightMargin = 2;
                rp.topMargin  = (int)ht;
                relativeLayout.addView(btn,rp);
            }//end for
        } else {
            btnFZKT.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The mode left by the previous page chooses the chain: after dd audio the new page starts
        // at dd0, otherwise at jj0; a page lacking that button starts nothing.
        if (isgo) {//是否自动播放
            if (isBookMp3){
                String strTag = String.format("dd%d",0);
                View vw = relativeLayout.findViewWithTag(strTag);
                if(vw!=null)bookBtnClick(vw);
            } else {
                String strTag = String.format("jj%d",0);
                View vw = relativeLayout.findViewWithTag(strTag);
                if(vw!=null)bookBtnJJClick(vw);
            }
        }
    }//end method

    /**
     * Finds the time in seconds at which shared audio leaves the page at curIndex: if the next
     * page uses the same mp3, its first region's time is returned, pages without regions are
     * skipped by recursion, and a change of file or the end of the book gives 10,000,000. E.g.
     * pages 4 and 5 share one mp3 and page 5's first region starts at 42.0, so page 4's end slot
     * is 42.0.
     */
    double foundMp3EndTime(String mp3,int curIndex)throws JSONException {
        if (curIndex<jArrLesson.length()-1) {
            JSONObject jObjLesson = jArrLesson.getJSONObject(curIndex+1);
            String strMp3 = jObjLesson.getString("mp3");
            if (strMp3.equals(mp3)) {
                JSONArray jArrRects = jObjLesson.getJSONArray("rects");
                if (jArrRects.length()>0) {
                    return jArrRects.getJSONObject(0).getDouble("time");
                } else {
                    return foundMp3EndTime(mp3, curIndex+1);
                }
            } else {
                // A value far above any playback position in seconds, so runnable does not turn
                // the page on time alone.
                return 10000*1000;
            }
        } else {
            return 10000*1000;
        }
    }

    /**
     * Puts the active jj button back to its idle icon, hides the progress bar and marks no jj as
     * active.
     */
    private void setPreJJStatus() {
        String strTag = String.format("jj%d",curJJIndex);
        Button btn = (Button) relativeLayout.findViewWithTag(strTag);
        if (btn!=null) {
            btn.setBackgroundResource(R.drawable.jiangjie);
        }
        progressBar.setVisibility(View.INVISIBLE);
        curJJIndex = -1;
    }

    private void btnSettingClick() {
        LayoutInflater factory = LayoutInflater.from(ZWDDBookActivity.this);
        // Inflated fresh on each open, so the switches and the speed bar start from the saved
        // preferences.
        final View textEntryView = factory.inflate(R.layout.study_setting, null);

        Switch swAuto = (Switch) textEntryView.findViewById(R.id.sw_auto);
        swAuto.setChecked(sp.getBoolean("autodd", true));
        swAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("autodd", isChecked);
                editor.commit();
                isAutoPlay = isChecked;
            }
        });
        Switch swKuang = (Switch) textEntryView.findViewById(R.id.sw_dd);
        swKuang.setChecked(sp.getBoolean("showdd", true));
        swKuang.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("showdd", isChecked);
                editor.commit();
                isDDKuang = isChecked;
                // Rebuilds the page without autoplay so the dd buttons take the new background;
                // the player is left as it is.
                try {
                    initData(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final SeekBar sbSpeed = (SeekBar) textEntryView.findViewById(R.id.speedBar);
        float dds = sp.getFloat("ddspeed",1f);
        // Speed maps to progress as (speed − 0.5) / 0.1, so the default 1.0 shows as progress 5
        // and 1.5 as 10.
        sbSpeed.setProgress((int)Math.round((dds-0.5)/0.1f));
        final TextView txtSpeed = (TextView) textEntryView.findViewById(R.id.txtSpeed);
        txtSpeed.setText(String.format("%.1f倍速",dds));

        // Speed changes need setPlaybackParams, available from API 23; older systems hide the bar
        // and show a notice instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sbSpeed.setVisibility(View.INVISIBLE);
            txtSpeed.setText(getString(R.string.lowsystip));
        }

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 gives 0.5 and each step adds 0.1; the speed is applied to the live
                // player and saved, and playMp3File applies the saved value to each new file, with
                // errors from setPlaybackParams ignored.
                float speed = progress *0.1f + 0.5f;
                txtSpeed.setText(String.format("%.1f倍速",speed));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                    if (player!=null) {
                        try {
                            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    CommonTool.showLongToast(ZWDDBookActivity.this, "您系统为6.0以下，无法使用变速功能");
                }

                SharedPreferences.Editor editor = sp.edit();
                editor.putFloat("ddspeed",speed);
                editor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(ZWDDBookActivity.this);
        builder.setTitle("点读设置");
        builder.setView(textEntryView);
        builder.setPositiveButton("关闭", null);
        adTX = builder.create();
        adTX.show();
    }

    //讲解按钮
    private void bookBtnJJClick(View v) throws JSONException {
        // Starts jj audio for button jjN: clears the dd highlight, resets an earlier active jj
        // button, switches the controls to jj mode and plays the mp3 of jObjJJ[pic][N]. Setting
        // isBookMp3 to false before playMp3 makes playMp3File attach the completion listener that
        // chains to the next jj.
        app.curStudyKey = String.format("%s-kwjj",strUnit);
        setDDBtnClear(); //先清除
        // The index is parsed back from the tag, so "jj2" gives 2.
        int btnIndex = Integer.parseInt(v.getTag().toString().replace("jj", "")); //btn index
        if ((curJJIndex!=btnIndex) && curJJIndex!=-1) {
            setPreJJStatus();
        }
        btnFZKT.setImageResource(R.drawable.fzktp);
        ((Button)v).setBackgroundResource(R.drawable.jjbf);
        progressBar.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.INVISIBLE);
        curJJIndex = btnIndex;
        isBookMp3=false;
        JSONObject jObjLesson = jArrLesson.getJSONObject(pageIndex);
        String strPic = jObjLesson.getString("pic");
        JSONArray jArr = jObjJJ.getJSONArray(strPic);
        JSONObject jObj = jArr.getJSONObject(btnIndex);
        String strMp3 = jObj.getString("mp3");
        // preMp3 now names a jj file, so a later dd tap whose mp3 differs reloads instead of
        // seeking.
        preMp3 = strMp3;
        playMp3(strMp3);
    }

    /**
     * Returns the dd button at curDDIndex to its idle look, framed or clear according to
     * isDDKuang; nothing happens when the index is -1 or the page has no such button.
     */
    void setDDBtnClear(){
        String strTag = String.format("dd%d",curDDIndex);
        View btnTemp = relativeLayout.findViewWithTag(strTag);
        if (btnTemp!=null) {
            if (isDDKuang)
                btnTemp.setBackgroundResource(R.drawable.dd_sharp_kuang);
            else
                btnTemp.setBackgroundResource(R.drawable.shapeclear);
        }
    }
    //点读按钮
    private void bookBtnClick(View v) throws JSONException {
        app.curStudyKey = String.format("%s-dd",strUnit);
        setDDBtnClear();//先清除

        if (curJJIndex!=-1) { //清除讲解
            setPreJJStatus();
        }
        btnPlay.setVisibility(View.VISIBLE);
        btnFZKT.setImageResource(R.drawable.fzkt);
        progressBar.setVisibility(View.INVISIBLE);

        v.setBackgroundResource(R.drawable.shape);

        int btnIndex = Integer.parseInt(v.getTag().toString().replace("dd", "")); //btn index
        curDDIndex = btnIndex;
        JSONObject jObjLesson = jArrLesson.getJSONObject(pageIndex);
        // Times are seconds in the data and milliseconds in the player, e.g. 12.35 becomes 12350.
        double time = jObjLesson.getJSONArray("rects").getJSONObject(btnIndex).getDouble("time");
        String strMp3 = jObjLesson.getString("mp3");

        //点读点，goto方法
        isBookMp3 = true;
        // When the page's audio is already loaded, the player is paused, moved, and restarted 100
        // ms later instead of reloading the file.
        if (strMp3.equals(preMp3)) {
            if(player!=null){
                player.pause();
                player.seekTo((int) (time * 1000));
            }
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    if(player!=null)player.start();
                }
            }, 100);
        } else {
            preMp3 = strMp3;
            playMp3(strMp3);
            if(player!=null)player.seekTo((int) (time * 1000));
        }
    }

    /**
     * Copies the Mp3Res blob with this ID into a temporary file in the cache directory and plays
     * it; the length query returns 0 for a null blob, and when no row exists nothing is played.
     */
    private void playMp3(String Id){
        if (!db.isOpen()) db = dbHelper.getReadableDatabase(Const.dbPassword);
        Cursor cursor = db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?",new String[]{Id});
        if (cursor!=null && cursor.moveToFirst()) {
            int mp3length = cursor.getInt(0);
            cursor.close();
            // Blobs over 1,000,000 bytes are read in 1,000,000-byte pieces with SUBSTR, whose
            // start is 1-based: 2,500,000 bytes gives three reads starting at 1, 1,000,001 and
            // 2,000,001, the last 500,000 long.
            if(mp3length>1000 * 1000) {
                int mp3Data_length = mp3length / (1000 * 1000);
                int mp3Data_rem = mp3length % (1000 * 1000);
                if (mp3Data_rem != 0) {
                    mp3Data_length++;
                }
                try {
                    // The file is written completely and closed before playMp3File hands it to the
                    // service.
                    File tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
                    tempMp3.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tempMp3);

                    for (int k = 0; k < mp3Data_length; k++) {
                        int si = k * 1000 * 1000;
                        int li = (k == mp3Data_length - 1) ? mp3length - si : 1000 * 1000;
                        Cursor cursor1 = db.rawQuery("select SUBSTR(Data,?,?) from Mp3Res where ID=?", new String[]{String.format("%d", si + 1), String.format("%d", li), Id});
                        if (cursor1.moveToFirst()) {
                            fos.write(cursor1.getBlob(0));
                        }
                        cursor1.close();
                    }
                    fos.close();

                    playMp3File(tempMp3);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    Cursor cursor01 = db.rawQuery("select Data from Mp3Res where ID=?",new String[]{Id});
                    if (cursor01.moveToFirst()){
                        byte[] mp3Data = cursor01.getBlob(0);
                        File tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
                        tempMp3.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(tempMp3);
                        fos.write(mp3Data);
                        fos.close();
                        playMp3File(tempMp3);
                    }
                    cursor01.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hands the file to the bound service, takes its MediaPlayer, applies the saved speed on API
     * 23 and up, and restarts the single polling loop; any exception, including one from a null
     * iMusicPlay before the service connects, is printed and playback is skipped.
     */
    private void playMp3File(File tempMp3) {
        try {
            iMusicPlay.playMusic(tempMp3);
            player = iMusicPlay.getMediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float speed = sp.getFloat("ddspeed",1f);
                try {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                } catch (Exception ex) {
                }
            }
            // Removing pending callbacks first keeps one runnable chain alive across file changes.
            handler.removeCallbacks(runnable);
            // Only jj audio gets the completion listener and a seek-bar range in whole seconds.
            if (!isBookMp3) { //如果是讲解
                handler.postDelayed(runnable, TIME);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        GoNextJJ();
                    }
                });
                progressBar.setMax(player.getDuration()/1000);
            } else {
                handler.postDelayed(runnable, TIME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continues jj playback with the next tag number; after the page's last jj button it moves to
     * the next page with autoplay, where isBookMp3 is still false, so jj0 of that page starts. On
     * the last page playback just ends.
     */
    private void GoNextJJ() {
        String strTag = String.format("jj%d",curJJIndex+1);
        View vw = relativeLayout.findViewWithTag(strTag);
        if(vw!=null) {
            try {
                bookBtnJJClick(vw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            if (pageIndex<jArrLesson.length()-1) { //下一页
                pageIndex++;
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //点读自动播放
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Each branch reposts before doing its work, so an exception later in the body
                // does not stop the loop; it runs every TIME ms until stopServicePlay or
                // playMp3File removes it.
                if (isBookMp3) {//点读
                    handler.postDelayed(this, TIME);

                    int idx = -1;// 数组中索引
                    double ct = player.getCurrentPosition();
                    double ctt = ct / 1000;
                    boolean inRange = false;// 是否范围中
                    // Finds the window strictly between two consecutive times, e.g. lstTime {1.0,
                    // 3.5, 6.0, 9.2} at 4200 ms gives ctt 4.2 and idx 1; before the first time or
                    // exactly on a boundary, idx stays -1.
                    for (int i = 0; i < lstTime.length - 1; i++) {
                        if (ctt > lstTime[i] && ctt < lstTime[i + 1]) {
                            idx = i;
                            inRange = true;
                            break;
                        }
                    }
                    // The highlight changes only when the window changes, so an unchanged window
                    // causes no background update.
                    if (idx != curDDIndex) {
                        setDDBtnClear();
                        String strTag = String.format("dd%d",idx);
                        curDDIndex = idx;
                        View btnTemp = relativeLayout.findViewWithTag(strTag);
                        if (btnTemp!=null) btnTemp.setBackgroundResource(R.drawable.shape);
                    }
                    // Past the final slot the next-page button is clicked, and that page's
                    // autoplay continues with dd0 because isBookMp3 is still true.
                    if (!inRange && ctt > lstTime[lstTime.length - 1]) {//未在当前时间内，最后一个dd
                        btnNext.callOnClick();
                    }
                } else { // 讲解进度
                    handler.postDelayed(this, TIME);
                    if (!isDrag) {
                        // The bar works in whole seconds, the same unit as its max.
                        progressBar.setProgress(player.getCurrentPosition() / 1000);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Title and unit key of the current page, set by initData and used for the study key, the web
     * pages and the word query.
     */
    String strTitle = "";
    String strUnit = "";
    /// 目录 列表
    public class MyAdapter extends BaseAdapter {
        private int selectItem = -1;
        private LayoutInflater inflater; //View 容器
        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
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

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // Rows are reused, so the background is set on every call, including transparent for
            // rows that are not selected.
            if (v == null) {
                //获得容器
                v = inflater.inflate(R.layout.unitlist, null);
            }
            TextView unitName = (TextView) v.findViewById(R.id.unitName);
            Object[] item = lstForder.get(position);
            //绑定数据
            unitName.setText(item[0].toString());
            if (position == selectItem) {
                v.setBackgroundColor(Color.parseColor("#86D6FB"));
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
            return v;
        }//end getView
    }

    /**
     * Picks the entry for the current page and shows the whole list in a dialog, scrolled to that
     * entry.
     */
    private void btnOpenForder() {
        int selectIndex = -1;
        // The first entry starting exactly at this page wins; otherwise it is the entry before the
        // first one that starts later, e.g. start indexes 0, 4 and 8 with pageIndex 6 select entry
        // 1. If the page lies after the last start, no row is selected.
        for (int i = 0; i < lstForder.size(); i++) {
            Object[] objs = lstForder.get(i);
            int page = (int)objs[1];
            if ((pageIndex == page-1) && selectIndex==-1) {
                selectIndex = i;
            } else if (pageIndex<page-1 && selectIndex==-1) {
                selectIndex = Math.max(i-1,0);
            }
        }
        if (pageIndex==-1) {
            selectIndex = lstForder.size() -1;
        }
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.forder_view, null);
        unitList = (ListView) textEntryView.findViewById(R.id.unitList);
        final MyAdapter adapter = new MyAdapter(this);
        adapter.setSelectItem(selectIndex);
        unitList.setAdapter(adapter);
        unitList.setSelection(selectIndex);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                Object[] objs = lstForder.get(position);
                // Jumps to the entry's 1-based start page converted to an index, renders it with
                // autoplay, then closes the dialog held in adTX, which is this one.
                pageIndex = (int)objs[1] - 1;
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adTX.dismiss();
            }
        });// end unit list

        AlertDialog.Builder builder = new AlertDialog.Builder(ZWDDBookActivity.this);
        builder.setTitle("目录");
        builder.setView(textEntryView);
        builder.setPositiveButton("取消", null);
        adTX = builder.create();
        adTX.show();
    }

    /**
     * Copies the input to the output in reads of up to 1024 bytes until read returns -1 or 0, then
     * closes both streams.
     */
    public void CopyDB(InputStream inputStream,
                       OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        outputStream.close();
    }

    ProgressDialog dialog;
    //显示对话框
    void showDialog(String mess) {
        try {
            if (dialog == null) {
                dialog = new ProgressDialog(this);
                dialog.setCancelable(true);
            }
            dialog.setMessage(mess);
            dialog.show();
        } catch (Exception e) {
        }
    }
    //隐藏正在加载对话框
    void hideDialog() {
        // Dismisses only a dialog that exists and is showing, ignoring errors from the dismissal.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

}
