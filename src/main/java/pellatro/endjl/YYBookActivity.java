/*
 * Shows one page of a talking book at a time, reading the page image, its audio points and its
 * explanation clips from a database opened with Const.dbPassword, and laying tappable buttons over
 * the image. onCreate loads the unit table, the page list and the per-picture explanation table
 * from the Word table, then initData draws the page at pageIndex and starts playback. A Runnable
 * posted on handler polls the shared MediaPlayer every TIME ms to highlight the point being spoken
 * and to turn the page once the audio passes the page's end time. Two modes share that player:
 * book audio (isBookMp3 true), driven by bookBtnClick, and explanation audio, driven by
 * bookBtnJJClick, GoNextJJ and the seek bar. Reading settings and the last page are kept in
 * SharedPreferences, and pages past a free share are gated behind a purchase or share check.
 */
package pellatro.endjl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import pellatro.endjl.tools.ShareUtils;
import pellatro.enwords.WordStudy;

/**
 * All page, playback and dialog state lives in fields. Most methods read or write pageIndex,
 * curDDIndex, curJJIndex and isBookMp3, so the order in which they run decides what is highlighted
 * and what plays.
 */
public class YYBookActivity extends AppCompatActivity {

    TimerTask task;
    Timer timer;
    /**
     * Shared by showDialog and hideDialog; it is created on first use and then reused with a new
     * message.
     */
    ProgressDialog dialog;
    /**
     * Kept as a field so the unit list's item click can dismiss the dialog after jumping to a
     * page.
     */
    AlertDialog adTX;
    /**
     * At most one tooltip is kept here; each path that shows a new one first hides the old one and
     * clears the field.
     */
    Tooltip.TooltipView tooltip;
    /**
     * 创建一个数据库对象
     **/
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    /**
     * Rect entries of the page drawn last by initData; the polling Runnable indexes it with the
     * same index it finds in lstTime.
     */
    private JSONArray arrRects;
    /**
     * Page list read from the 'diandu' row; each entry has "pic", "mp3" and "rects", and pageIndex
     * is an index into it.
     */
    private JSONArray jArrLesson;
    /**
     * Maps a picture id to an array of explanation entries, each with "rect", "mp3" and an
     * optional "jj" text; it is an empty object when the 'rsetting' row is absent.
     */
    private JSONObject jObjJJ;

    DJLApplication app;
    /**
     * Holds a preference key, not a page; onCreate replaces it with "curpage" plus bookid, so each
     * book remembers its own page.
     */
    private String curPage = "curPage";
    private int pageIndex;
    /**
     * Index of the explanation button now playing, or -1 when none; setPreJJStatus resets it.
     */
    int curJJIndex;
    /**
     * Index of the highlighted point button, or -1; initData and bookBtnJJClick clear it so the
     * next poll or tap redraws a highlight.
     */
    int curDDIndex;
    /**
     * When true, idle point buttons get a gray outline; when false they stay transparent until
     * highlighted.
     */
    boolean ddPos;
    /**
     * Tooltip mode picked from radio buttons rbDY1 to rbDY3: 1 shows the "cn" text, 2 shows the
     * "en" text, 3 shows nothing.
     */
    int ddType;
    int autoPlay;
    String bookid;
    private static final String DDPos = "ddpos";
    /**
     * Raw unit table from the 'book' row; lstForder holds the same rows minus entry 0.
     */
    private JSONArray arrForder;
    /**
     * Each row is {unit key, title part, title part, 1-based start page, JSON array of word ids};
     * pages are matched by comparing pageIndex + 1 with element 3.
     */
    private ArrayList<Object[]> lstForder;

    boolean isDrag;
    private ListView unitList;
    private ImageButton btnNext;
    private ImageButton btnPre;

    private SeekBar progressBar;
    private ImageView imgPage;
    private RelativeLayout relativeLayout;
    private ImageButton btnForder;
    private ImageButton btnCTK;
    Button btnQHK;
    private IMusicPlay iMusicPlay;
    /**
     * True while book audio is playing and being tracked point by point, false while an
     * explanation clip plays; the Runnable branches on it.
     */
    Boolean isBookMp3;
    private ImageButton btnPlay;
    private ImageButton btnFZKT;
    private TextView lblInfo;
    private SharedPreferences sp;
    String strUnit = "";
    String strTitle = "";
    private ImageButton btnBuy;
    boolean isFree;
    Boolean hasBuy;
    /**
     * 回调TimerTask
     **/
    Handler handler = new Handler();
    /**
     * Polling interval in milliseconds for the Runnable that tracks the player position.
     */
    private int TIME = 200;
    JJPopWindow popupWindow;

    // 创建手势识别器
    private GestureDetector gestureDetector;

    private View preJJView;

    /**
     * Id of the clip loaded last; bookBtnClick compares against it to seek in the loaded clip
     * instead of loading it again, and stopServicePlay clears it.
     */
    private String preMp3;

    private String orderID;

    int PLUGINVERSION = 7;

    /**
     * The service hands back its binder as an IMusicPlay; playMp3File needs this to be set before
     * it can play anything.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            iMusicPlay = (IMusicPlay) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    private double price;

    private MediaPlayer player;
    /**
     * Tracks whether bindService has been called since the last unbind, so unbindService runs once
     * per bind.
     */
    boolean isBound;

    /**
     * Stops audio, drops the player reference and unbinds the music service. It runs before
     * leaving for another screen, and onStart binds again when the activity returns.
     */
    private void stopServicePlay(){
        preMp3 = "";
        if( iMusicPlay!=null){
            iMusicPlay.stopPlay();
            iMusicPlay=null;
        }
        if(player!=null){
            player = null;
        }

        if(connection != null && isBound){
            unbindService(connection);
            isBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPay();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling Runnable first so it cannot touch the player or the views after the
        // service is unbound and the database is closed.
        super.onDestroy();
        handler.removeCallbacks(runnable);
        stopServicePlay();
        if (db != null) {
            db.close();
        }
    }

    @Override
    protected void onStart() {
        // Binds the music service each time the activity becomes visible, then refreshes the two
        // review buttons from locally saved JSON keyed by bookid.
        super.onStart();
        Intent intent = new Intent(YYBookActivity.this, MusicService.class);
        bindService(intent, connection, Service.BIND_AUTO_CREATE);
        isBound = true;
        SaveJSON sj = new SaveJSON(this);
        // The number of keys in the "qhk" object becomes the button label; an absent file counts
        // as an empty object, which hides the button.
        JSONObject obj = sj.readLocalJsonObj("qhk"+bookid);
        if(obj==null){obj = new JSONObject();}
        int size = obj.length();
        if(size>0){
            btnQHK.setVisibility(View.VISIBLE);
            btnQHK.setText(String.format("%d",size));
        }else{
            btnQHK.setVisibility(View.INVISIBLE);
        }

        obj = new SaveJSON(this).readLocalJsonObj("ctk"+bookid);
        if(obj==null){obj = new JSONObject();}
        size = obj.length();

        if(size>0){
            btnCTK.setVisibility(View.VISIBLE);
        }else{
            btnCTK.setVisibility(View.INVISIBLE);
        }

        // Flag on the application object, set here and cleared in onStop.
        app.isCounting = true;
    }

    @Override
    protected void onStop() {
        // Saves the current page under the per-book key, so onCreate reopens the book at the same
        // page.
        super.onStop();
        SharedPreferences.Editor e = sp.edit();
        e.putInt(curPage, pageIndex);
        e.commit();
        app.isCounting = false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads settings, wires every button, opens the database and loads the three JSON tables,
        // then posts initData and a version check with delays.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yybook);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (DJLApplication)getApplication();
        curJJIndex = -1;
        curDDIndex=0;
        isBookMp3 = false;
        preMp3 = "";

        // Defaults when a preference is missing: tooltip mode 1, outlines on, autoplay 1, book
        // "1".
        sp = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        ddType = sp.getInt("ddtype", 1);
        ddPos = sp.getBoolean(DDPos, true);
        autoPlay = sp.getInt("autoplay", 1);
        bookid = sp.getString("bookid", "1");

        // Example: bookid "3" gives key "curpage3", and pageIndex falls back to 0 when it has
        // never been saved.
        curPage = String.format("curpage%s",bookid);
        pageIndex = sp.getInt(curPage,0);

        hasBuy = false;

        Intent i = getIntent();
        isFree = i.getBooleanExtra("isfree",false);
        btnBuy = (ImageButton)findViewById(R.id.btnBuy);
        // Books flagged free hide the buy button; for paid books, paystatus is set to 1 so the
        // checkPay call below really asks the server.
        if(isFree){
            btnBuy.setVisibility(View.INVISIBLE);
        }else{
            SharedPreferences.Editor se = sp.edit();
            se.putInt("paystatus",1);
            se.commit();
            checkPay();

            // This reads hasBuy right after checkPay returns; the callback in checkPay later shows
            // or hides the button again from the server reply.
            if(!hasBuy){
                btnBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        btnBuyClick(view);
                    }
                });
            }else{
                btnBuy.setVisibility(View.INVISIBLE);
            }
        }
        isDrag = false;
        btnNext = (ImageButton) findViewById(R.id.btnDDNext);
        btnPre = (ImageButton) findViewById(R.id.btnDDPre);

        btnQHK = (Button)findViewById(R.id.btnQHK);
        btnCTK = (ImageButton)findViewById(R.id.btnCTK);

        btnForder = (ImageButton) findViewById(R.id.btnForder);
        lblInfo = (TextView)findViewById(R.id.lblYYInfo);
        btnForder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOpenForder();
            }
        });

        ImageButton btnGoTest = (ImageButton)findViewById(R.id.btnGoTest);
        btnGoTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServicePlay();
                // Without a saved openid the user is sent to login and the test page is not
                // opened.
                String openid = sp.getString("openid", "");
                if (openid.equals("")) {
                    CommonTool.goToLogin(YYBookActivity.this);
                    return;

                }
                // Marks what is being studied as the current unit's test before opening the test
                // page in LoginActivity.
                app.curStudyKey = String.format("%s-test",strUnit);
                Intent i = new Intent();
                i.setClass(YYBookActivity.this, LoginActivity.class);
                i.putExtra("url", String.format("%s/test/startentest.aspx?appid=%s&kw=%s&openid=%s",getString(R.string.baseurl), getString(R.string.app_id), strUnit,openid));
                startActivity(i);
            }
        });

        btnCTK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServicePlay();
                SaveJSON sj = new SaveJSON(YYBookActivity.this);
                // The stored object maps word ids to long values; the callback turns it into an id
                // array sorted by value, largest first.
                sj.readJsonObj("ctk"+bookid, new ServerDataCallBack() {
                    @Override
                    public void onFetchComplete(String data) {
                        if(data!=null){
                            JSONObject obj=null;
                            try {
                                obj = new JSONObject(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(obj == null){return;}

                            // ids stays null when the object has no keys, and WordStudy is still
                            // started with that null array.
                            int[] ids=null;
                            if(obj.length()>0){
                                ids = new int[obj.length()];
                                try {
                                    List<Object[]> array = new ArrayList<Object[]>();
                                    Iterator ite = obj.keys();
                                    while (ite.hasNext()) {
                                        String key = (String) ite.next();
                                        Object[] n = new Object[2];
                                        n[0]=key;
                                        n[1] = obj.getLong(key);
                                        array.add(n);
                                    }
                                    // Descending order by value, for example {"12":300,"7":500}
                                    // gives [7, 12].
                                    Collections.sort(array, new Comparator<Object[]>() {
                                        @Override
                                        public int compare(Object[] o1, Object[] o2) {
                                            long m1 = (long)(o1[1]);
                                            long m2 = (long)(o2[1]);
                                            if(m1>m2){return -1;}
                                            if(m1==m2){return 0;}
                                            return 1;
                                        }
                                    });
                                    for(int i=0;i<array.size();i++){
                                        // Keys must be numeric strings; a non-numeric key throws
                                        // NumberFormatException, which the JSONException catch
                                        // does not handle.
                                        ids[i] = Integer.parseInt((String)(array.get(i)[0]));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Intent i = new Intent();
                            Bundle b = new Bundle();
                            b.putString("unit","");
                            b.putString("unitname", "错题库");
                            i.putExtra("ids", ids);
                            i.putExtras(b);
                            i.setClass(YYBookActivity.this, WordStudy.class);
                            startActivity(i);
                        }
                    }
                });
            }
        });

        // Same flow as the button above, but reads the "qhk" object and labels the study session
        // with the other title.
        btnQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopServicePlay();

                SaveJSON sj = new SaveJSON(YYBookActivity.this);
                sj.readJsonObj("qhk"+bookid, new ServerDataCallBack() {
                    @Override
                    public void onFetchComplete(String data) {
                        if(data!=null){
                            JSONObject obj=null;
                            try {
                                obj = new JSONObject(data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(obj == null){return;}

                            int[] ids=null;
                            if(obj.length()>0){
                                ids = new int[obj.length()];
                                try {
                                    List<Object[]> array = new ArrayList<Object[]>();
                                    Iterator ite = obj.keys();
                                    while (ite.hasNext()) {
                                        String key = (String) ite.next();
                                        Object[] n = new Object[2];
                                        n[0]=key;
                                        n[1] = obj.getLong(key);
                                        array.add(n);
                                    }
                                    Collections.sort(array, new Comparator<Object[]>() {
                                        @Override
                                        public int compare(Object[] o1, Object[] o2) {
                                            long m1 = (long)(o1[1]);
                                            long m2 = (long)(o2[1]);
                                            if(m1>m2){return -1;}
                                            if(m1==m2){return 0;}
                                            return 1;
                                        }
                                    });
                                    for(int i=0;i<array.size();i++){
                                        ids[i] = Integer.parseInt((String)(array.get(i)[0]));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Intent i = new Intent();
                            Bundle b = new Bundle();
                            b.putString("unit","");
                            b.putString("unitname", "强化库");
                            i.putExtra("ids", ids);
                            i.putExtras(b);
                            i.setClass(YYBookActivity.this, WordStudy.class);
                            startActivity(i);
                        }
                    }
                });
            }
        });

        ImageButton taolunBtn = (ImageButton)findViewById(R.id.btnTaolun);
        taolunBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				stopServicePlay();

                SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
                String openid = sp.getString("openid", "");
                if (openid.equals("")) {
                    CommonTool.goToLogin(YYBookActivity.this);
                    return;
                }
                Intent i = new Intent();
                i.setClass(YYBookActivity.this, LoginActivity.class);
                String appid = getString(R.string. app_id);
                i.putExtra("url", String.format("%s/comment/comlist.aspx?app=%s&unit=%s&uid=%s", getString(R. string.baseurl), appid,strUnit, openid));
                startActivity(i);
            }
        });

        ImageButton settingBtn = (ImageButton)findViewById(R.id.btnSetting);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSettingClick(v);
            }
        });
        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one page and redraws; index 0 is the lower bound.
                if(pageIndex>0){
                    pageIndex--;
                    try {
                        initData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward one page and redraws; jArrLesson.length() - 1 is the upper bound.
                if(pageIndex<jArrLesson.length()-1){
                    pageIndex++;
                    try {
                        initData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play and pause for book audio: it pauses only in book mode and resumes any
                // stopped player, swapping the icon each time.
                if(player==null) {return;}
                if (isBookMp3 & player.isPlaying()) {
                    player.pause();
                    btnPlay.setImageResource(R.drawable.c_play);
                } else if (!player.isPlaying()) {
                    player.start();
                    btnPlay.setImageResource(R.drawable.c_pause);
                }
            }
        });
        btnFZKT= (ImageButton) findViewById(R.id.btnFZKT);
        btnFZKT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(player==null) {return;}
                // Three cases: in explanation mode it pauses or resumes the clip; in book mode it
                // switches to explanation mode by tapping explanation button 0, if this page has
                // one.
                if (!isBookMp3 & player.isPlaying()) {
                    player.pause();
                    btnFZKT.setImageResource(R.drawable.fzkt);
                }else if(!isBookMp3 && !player.isPlaying()){
                    player.start();
                    btnFZKT.setImageResource(R.drawable.fzktp);
                }else if (isBookMp3) {
                    String tag = String.format("jj%d",0);
                    View v = relativeLayout.findViewWithTag(tag);
                    if (v != null) {
                        try {
                            bookBtnJJClick(v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        ImageButton btnSingleWord = (ImageButton)findViewById(R.id.btnZC);
        btnSingleWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				stopServicePlay();
                int[] ids = null;
                // Scans units from the last one back and takes the first whose start page is at
                // most the 1-based current page; for example, with starts 1, 5 and 9 and pageIndex
                // 6 (page 7), the unit starting at 5 is chosen.
                for (int i = (lstForder.size()-1); i >=0; i--) {
                    Object[] obj = lstForder.get(i);
                    int page = (int)obj[3];
                    if(pageIndex+1>=page){
                        strUnit = (String)obj[0];
                        strTitle = String.format("%s %s", obj[1], obj[2]);
                        JSONArray array = (JSONArray) obj[4];
                        if (array.length() > 0) {
                            ids = new int[array.length()];
                            for (int j = 0; j < array.length(); j++) {
                                try {
                                    ids[j] = array.getInt(j);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                }


                // ids stays null both when no unit matches and when the matched unit has no words.
                if (ids == null) {
                    CommonTool.showShortToast(YYBookActivity.this, "本课没有对应单词！");
                    return;
                }

                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putString("unit", strUnit);
                b.putString("unitname", strTitle);
                i.putExtra("ids", ids);
                i.putExtras(b);
                i.setClass(YYBookActivity.this, WordStudy.class);
                startActivity(i);
            }
        });
        progressBar = (SeekBar) findViewById(R.id.studyProgressBar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //开始拖动
                isDrag = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //停止拖动
                isDrag = false;
                // The seek bar is in seconds, so progress 42 seeks to 42000 ms; only explanation
                // audio responds to dragging.
                if (!isBookMp3 && player != null) {
                    player.pause();
                    player.seekTo(seekBar.getProgress() * 1000);
                    player.start();
                }
            }
        });

        // 初始化手势识别器
        gestureDetector = new GestureDetector(this, onGestureListener);
        imgPage = (ImageView) findViewById(R.id.htmlView);
        relativeLayout = (RelativeLayout) findViewById(R.id.btnsLayout);

        //打开数据库
        String path = Const.DBDir+sp.getString("dbname", "");
        Log.d("dbpath", path);
        // The native libraries of the encrypted database must be loaded before DatabaseHelper
        // opens the file.
        SQLiteDatabase.loadLibs(this);
        dbHelper = new DatabaseHelper(this,path);
        db = dbHelper.getReadableDatabase(Const.dbPassword);

        arrForder = new JSONArray();
        // Each of these three queries reads one JSON blob from the Word table; a missing row
        // leaves the related field at its earlier value.
        Cursor cursor = db.rawQuery("select WordData from Word where ID='book'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            String json = new String(blob);
            Log.d("json", json);
            try {
                arrForder = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        lstForder = new ArrayList<>();
        // Entry 0 of the unit table is skipped; every later entry must be an array of at least
        // five values, or it is dropped after the printed exception.
        for (int n = 1; n < arrForder.length(); n++) {
            try {
                JSONArray arr = arrForder.getJSONArray(n);
                Object[] obj = {arr.get(0), arr.get(1), arr.get(2), arr.get(3), arr.get(4)};
                lstForder.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cursor = db.rawQuery("select WordData from Word where ID='diandu'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            String json = new String(blob);
            Log.d("json", json);
            try {
                jArrLesson = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        // A missing 'rsetting' row means this book has no explanations, so the screen starts in
        // book mode with an empty explanation table.
        cursor = db.rawQuery("select WordData from Word where ID='rsetting'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            String json = new String(blob);
            Log.d("json", json);
            try {
                jObjJJ = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        } else {
            isBookMp3 = true;
            jObjJJ = new JSONObject();
        }

        // initData scales rects by imgPage's width and height, which are 0 until layout has run,
        // so the first draw is delayed by 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    initData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
        // After 5 s the version table is read (1 if absent or unreadable) and passed to CheckDB
        // with the database name.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int ver = 1;
                try {
                    Cursor cursor = db.rawQuery("select ver from version", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        ver = cursor.getInt(0);
                        cursor.close();
                    }
                } catch (Exception ex) {

                }
                CheckDB.checkDBVer(YYBookActivity.this, sp.getString("dbname", ""), ver);
            }
        }, 5000);
    }


    private void btnSettingClick(View view) {
        // Builds the reading settings dialog from the current fields; the speed bar saves
        // immediately, while the radios and the switch are saved only on the positive button.
        View v = LayoutInflater.from(YYBookActivity.this).inflate(R.layout.diandu_setting, null);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(YYBookActivity.this);
        dialog.setTitle("点读设置");
        dialog.setView(v);
        dialog.setCancelable(false);
        ((android.widget.Switch) v.findViewById(R.id.swDDPos)).setChecked(ddPos);
        ((RadioButton) v.findViewById(getResources().getIdentifier("rbDY"+ddType, "id", getPackageName()))).setChecked(true);
        SeekBar speedBar = (SeekBar) v.findViewById(R.id.speedBar);
        float ddspeed = sp.getFloat("ddspeed", 1);
        // Speed maps to progress as (speed - 0.5) / 0.1, so 1.0 becomes step 5 and 1.5 becomes
        // step 10.
        speedBar.setProgress((int)Math.round((ddspeed-0.5)/0.1f));
        final TextView txtSpeed = (TextView) v.findViewById(R.id.txtSpeed);
        txtSpeed.setText(String.format("%.1f倍速",ddspeed));

        // MediaPlayer.setPlaybackParams exists only from API 23, so older systems hide the bar and
        // show a notice instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            speedBar.setVisibility(View.INVISIBLE);
            txtSpeed.setText(getString(R.string.lowsystip));
        }
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Inverse of the mapping above: step 0 is 0.5x and each step adds 0.1x; the new
                // speed applies to the current player and is stored for later clips.
                float speed = (i*0.1f)+0.5f;

                txtSpeed.setText(String.format("%.1f倍速",speed));

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(player!=null){
                        player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                    }
                }else{
                    CommonTool.showLongToast(YYBookActivity.this,getString(R.string.lowsystip));
                }
                SharedPreferences.Editor e = sp.edit();
                e.putFloat("ddspeed",speed);
                e.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog ad = (AlertDialog)dialogInterface;
                SharedPreferences.Editor se = sp.edit();

                // Radio ids are looked up by name "rbDY1" to "rbDY3"; the checked one becomes
                // ddType.
                for (int m = 1; m <= 3; m++) {
                    if (((RadioButton) ad.findViewById(getResources().getIdentifier("rbDY" + m, "id", getPackageName()))).isChecked()) {
                        ddType = m;
                        se.putInt("ddtype", ddType);
                        se.commit();
                    }
                }

                android.widget.Switch swDDPos = (android.widget.Switch) ad.findViewById(R.id.swDDPos);
                ddPos = swDDPos.isChecked();
                se.putBoolean(DDPos, ddPos);
                se.commit();
            }
        });
        dialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches on the activity go to the gesture detector, which only acts on flings.
        return gestureDetector.onTouchEvent(event);
    }

    // 创建手势监听器
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling needs both events; a horizontal move under 21 px either way turns no page
            // but still reports the fling as handled.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            // Swiping left (dx below -20) goes to the next page, swiping right goes to the
            // previous one, within the page list's bounds.
            if (dx < -20) {
                if (pageIndex < jArrLesson.length()-1) {
                    pageIndex++;
                    try {
                        initData();
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            } else if (dx > 20) {
                if (pageIndex > 0) {
                    pageIndex--;
                    try {
                        initData();
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
            return true;
        }
    };


    /**
     * Buying needs a logged-in user; the openid and bookid are passed to BuySetting.
     */
    private void btnBuyClick(View view){
        String userid = sp.getString("openid","");
        if("".equals(userid)){
            CommonTool.goToLogin(this);
            return;
        }

        BuySetting.buyProduct(bookid,userid,this);
    }

    /**
     * Runs only when "paystatus" is 1 and resets it to 0 before asking, so each time the flag is
     * set produces one server check. The reply text is parsed as a boolean and drives the buy
     * button.
     */
    public void checkPay(){
        int paystatus = sp.getInt("paystatus",0);
        if(paystatus == 1){
            SharedPreferences.Editor e = sp.edit();
            e.putInt("paystatus",0);
            e.commit();

            hasBuy = BuySetting.checkIsBuy(bookid,this,new ServerDataCallBack() {
                @Override
                public void onFetchComplete(String data) {
                    hasBuy = Boolean.parseBoolean(data);
                    if(hasBuy) {
                        btnBuy.setVisibility(View.INVISIBLE);
                    }else{
                        btnBuy.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 加载数据
     */
    public void initData() throws JSONException {

        // Clears the highlight index and any explanation popup before the page's buttons are
        // rebuilt.
        curDDIndex = -1;
        if(popupWindow!=null) {
            popupWindow.dismiss();
        }

        if (isFree) {

            // Free books: pages past the free share need a stored "opentime-" plus bookid time
            // that is earlier than now; otherwise a share prompt is shown and the page is not
            // drawn.
            if (!hasBuy && (pageIndex > (int)(jArrLesson.length() * Const.freeRate))) {
                String spkey = String.format("opentime-%s",bookid);
                long opentime = sp.getLong(spkey, 0L);
                boolean iscanuse = false;
                if (opentime != 0L) {
                    long diff = new Date().getTime() - opentime;
                    if (diff > 0) {
                        iscanuse = true;
                    } else {
                        SharedPreferences.Editor e = sp.edit();
                        e.remove(spkey);
                        e.commit();
                    }
                }

                // Before sharing, the per-book key name is saved under "freekey" and playback is
                // stopped.
                if (iscanuse == false) {
                    //分享处理
                    if (player != null) {
                        player.stop();
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(YYBookActivity.this);
                    alertDialog.setTitle("分享资源")
                            .setMessage("该资源免费，但需要分享朋友圈获取5个赞才能使用！")
                            .setNegativeButton("暂不分享", null)
                            .setPositiveButton("马上分享", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences.Editor e = sp.edit();
                                    e.putString("freekey", spkey);
                                    e.commit();
                                    ShareUtils.showShare(YYBookActivity.this,bookid);
                                }
                            }).show();
                    return;
                }
            }

        } else {
            // Paid, unbought books: the free share is floor(pages * Const.freeRate). For example,
            // with 40 pages and a rate of 0.25 the limit is 10, so index 11 needs an "opentime"
            // set within the last Const.freeDay days.
            if (!hasBuy && (pageIndex > (int)(jArrLesson.length() * Const.freeRate))) {
                long opentime = sp.getLong("opentime", 0L);
                boolean iscanuse = false;
                if (opentime != 0L) {
                    long diff = new Date().getTime() - opentime;
                    if ((diff > 0) && (diff < Const.freeDay * 24 * 3600 * 1000)) {
                        iscanuse = true;
                    } else {
                        SharedPreferences.Editor e = sp.edit();
                        e.remove("opentime");
                        e.commit();
                    }
                }

                if (iscanuse == false) {
                    CommonTool.showLongToast(YYBookActivity.this, getString(R.string.buytip));
                    // Without that window a toast is shown and the page is clamped to the last
                    // free index, which is then drawn.
                    pageIndex = (int)(jArrLesson.length() * Const.freeRate);
                }
            }
        }


        // Hides the arrow that would leave the page range.
        if (pageIndex == 0) {
            btnPre.setVisibility(View.INVISIBLE);
        } else {
            btnPre.setVisibility(View.VISIBLE);
        }

        if (pageIndex == jArrLesson.length() - 1) {
            btnNext.setVisibility(View.INVISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
        }

        // Updates strUnit and strTitle to the unit that covers this page, using the same backward
        // scan as the word button.
        for (int i = (lstForder.size() - 1); i >= 0; i--) {
            Object[] obj = lstForder.get(i);
            int p = (int) obj[3];
            if (pageIndex + 1 >= p) {
                strUnit = (String) obj[0];
                strTitle = String.format("%s %s", obj[1], obj[2]);
                break;
            }
        }
        JSONObject objLesson = jArrLesson.getJSONObject(pageIndex);
        /**获取图片**/
        String pic = objLesson.getString("pic");

        // The database may have been closed, so it is reopened with the same password before the
        // picture query.
        if (!db.isOpen()) {
            db = dbHelper.getReadableDatabase(Const.dbPassword);
        }
        Cursor cursor = db.rawQuery("select Data from PicRes where ID=?", new String[]{pic});
        if (cursor != null && cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            // The page picture is stored as an image blob keyed by the page's "pic" value; if no
            // row matches, the previous image stays.
            Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);

            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();
            imgPage.setImageBitmap(bmp);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }


        /**获取点读**/
        relativeLayout.removeAllViewsInLayout();
        // Rebuilding starts from an empty layout, so point and explanation buttons from the last
        // page are gone.
        arrRects = objLesson.getJSONArray("rects");
        int w = imgPage.getWidth();
        int h = imgPage.getHeight();
        // Polling stops while lstTime is rebuilt, so the Runnable never reads a half-built array.
        handler.removeCallbacks(runnable);
        lstTime = null;
        int firstIndex = -1;
        if (arrRects.length() > 0) {
            lblInfo.setVisibility(View.INVISIBLE);
            // One start time per rect plus a final slot for the page end; the final slot stays 0
            // unless the last rect is shown.
            lstTime = new double[arrRects.length()+1];
            for (int i = 0; i < arrRects.length(); i++) {
                JSONObject rOBJ = arrRects.getJSONObject(i);
                lstTime[i] = rOBJ.getDouble("time");
                // Hidden rects (show 0) still give a start time but get no button, so a button's
                // tag index matches its rect index.
                if (rOBJ.getInt("show") == 0) {
                    continue;
                }
                // Remembers the first shown rect so book mode can start playing from it.
                if(firstIndex==-1) {firstIndex = i;}

                JSONArray r = rOBJ.getJSONArray("rect");

                // Rect values are fractions of the image view; with w 1000, h 800 and rect [0.1,
                // 0.2, 0.3, 0.05], the margins are 100 and 160 and the size is 300 by 40.
                int x1 = (int) (w * r.getDouble(0));
                int y1 = (int) (h * r.getDouble(1));
                int x2 = (int) (w * r.getDouble(2));
                int y2 = (int) (h * r.getDouble(3));


                Button btn = new Button(this);
                btn.setTag(String.format("dd%d",i));

                if (ddPos) {
                    btn.setBackgroundResource(R.drawable.shapegray);
                } else {
                    btn.setBackgroundColor(Color.TRANSPARENT);
                }

                // The third and fourth scaled values become the button's width and height.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(x2, y2);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            bookBtnClick(view);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                });

                //设置显示位置的
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.leftMargin = x1;
                lp.topMargin = y1;
                //设置添加布局
                relativeLayout.addView(btn, lp);
            }
            // If the last rect is shown, this page's audio runs on into the next page, so its end
            // is the first time of the next page that uses the same clip.
            JSONObject rOBJ = arrRects.getJSONObject(arrRects.length()-1);
            if(rOBJ.getInt("show")==1){
                // 说明是连续播放
                String mp3 = objLesson.getString("mp3");
                lstTime[lstTime.length-1] = foundMp3EndTime(mp3,pageIndex);
            }
        }else{
            lblInfo.setVisibility(View.VISIBLE);
        }

        // 初始化讲解按钮
        int w1 = (int) (w * 0.08);
        // Explanation buttons are squares of 8% of the view width, pinned to the right edge at the
        // height of each entry's rect.
        if (jObjJJ.has(pic)) {
            btnFZKT.setVisibility(View.VISIBLE);
            JSONArray arr = jObjJJ.getJSONArray(pic);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject rOBJ = arr.getJSONObject(i);
                Button btn = new Button(this);
                btn.setBackgroundResource(R.drawable.jiangjie);
                JSONArray r = rOBJ.getJSONArray("rect");
                int y1 = (int) (imgPage.getHeight() * r.getDouble(1));
                btn.setTag(String.format("jj%d",i));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w1, w1);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            bookBtnJJClick(view);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                });
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                lp.rightMargin = 2;
                lp.topMargin = y1;
                relativeLayout.addView(btn, lp);
            }
        } else {
            btnFZKT.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        // Playback starts on its own: in book mode from the first shown point (or the player is
        // paused when none is shown), otherwise from explanation button 0.
        if (isBookMp3) {
            if(firstIndex==-1){
                // 全部没有点读点
                if(player!=null){
                    player.pause();
                }
            }else {
                String tag = String.format("dd%d",firstIndex);
                View view = relativeLayout.findViewWithTag(tag);
                if (view != null) {
                    bookBtnClick(view);
                }
            }
        } else {
            String tag = String.format("jj%d",0);
            View view = relativeLayout.findViewWithTag(tag);
            if (view != null) {
                bookBtnJJClick(view);
            }
        }
    }

    /**
     * Follows the page list forward while pages share the same clip, skipping pages without rects;
     * it returns the next page's first start time, or 10000000 s when the clip does not continue.
     */
    double foundMp3EndTime(String mp3,int index) throws JSONException {
        if(index<jArrLesson.length()-1){
            JSONObject obj = jArrLesson.getJSONObject(index+1);
            if(obj.getString("mp3").equals(mp3)){
                JSONArray nextRects = obj.getJSONArray("rects");
                if(nextRects.length()>0) {
                    return nextRects.getJSONObject(0).getDouble("time");
                }else{
                    return foundMp3EndTime(mp3,index+1);
                }
            }

        }
        return 10000000d;
    }

    /**
     * Puts the current point button back to its idle look, outlined or clear per ddPos; an index
     * of -1 matches no tag and does nothing.
     */
    void setDDBtnClear() {
        String tag = String.format("dd%d",curDDIndex);
        View viewd = relativeLayout.findViewWithTag(tag);
        if (viewd != null) {
            if(ddPos) {
                viewd.setBackgroundResource(R.drawable.shapegray);
            }else{
                viewd.setBackgroundResource(R.drawable.shapeclear);
            }
        }
    }

    /**
     * Resets the playing explanation button's icon, hides the seek bar and marks no explanation as
     * current.
     */
    private void setPreJJStatus() {
        String tag = String.format("jj%d",curJJIndex);
        Button btn = (Button) relativeLayout.findViewWithTag(tag);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.jiangjie);
        }
        progressBar.setVisibility(View.INVISIBLE);
        curJJIndex = -1;
    }

    private TextView cnHint;
    /**
     * Switches to explanation mode: it clears book highlights, marks the tapped button, shows its
     * "jj" text in a popup when present, and plays its clip.
     */
    private void bookBtnJJClick(View view) throws JSONException {
        app.curStudyKey = String.format("%s-kwjj",strUnit);
        setDDBtnClear();
        curDDIndex = -1;
        String btnTag = view.getTag().toString();
        int jjindex = Integer.parseInt(btnTag.replace("jj",""));
        // Only a different, still-active explanation button needs its icon reset.
        if (curJJIndex != jjindex && curJJIndex != -1) {
            setPreJJStatus();
        }
        btnFZKT.setImageResource(R.drawable.fzktp);
        view.setBackgroundResource(R.drawable.jjbf);

        progressBar.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.INVISIBLE);
        curJJIndex = jjindex;
        isBookMp3 = false;
        JSONObject objLesson = jArrLesson.getJSONObject(pageIndex);
        String pic = objLesson.getString("pic");
        JSONArray arrJJ = jObjJJ.getJSONArray(pic);
        JSONObject objJJ = arrJJ.getJSONObject(jjindex);

        if (tooltip != null) {
            tooltip.hide();
            tooltip = null;
        }
        // The popup is created once and reused; it is dismissed before being shown for the new
        // entry.
        if (objJJ.has("jj")) {

            if (popupWindow == null) {
                popupWindow = new JJPopWindow(this);
            }

            popupWindow.dismiss();
            popupWindow.showAtLeft(view,objJJ.getString("jj"));
        } else {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }

        if(preJJView!= null && preJJView.equals(view)){
            return;
        }

        // preMp3 is updated so a later tap on a book point with the same clip id seeks instead of
        // reloading.
        String mp3 = objJJ.getString("mp3");
        preMp3 = mp3;
        playMp3(mp3);
    }


    /**
     * 下一个讲解
     */
    private void GoNextJJ() {
        // Called when an explanation clip ends: it plays the next explanation on this page, or
        // else moves to the next page, whose initData starts playback again.
        String nextTag = String.format("jj%d",curJJIndex + 1);
        View next = relativeLayout.findViewWithTag(nextTag);
        if (next != null) {
            try {
                bookBtnJJClick(next);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            // 自动选中下一页，自动播放
            if (pageIndex < jArrLesson.length() - 1) {
                pageIndex++;
                try {
                    initData();
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Page time table built in initData; slot i is the start of rect i in seconds and the last
     * slot is the page end.
     */
    private double[] lstTime;
    /**
     * 回调TimerTask执行
     */
    Runnable runnable = new Runnable() {
        // The Runnable reschedules itself before doing any work, so an exception inside still
        // leaves polling running until removeCallbacks is called.
        @Override
        public void run() {
            try {
                if (isBookMp3) {
                    handler.postDelayed(this, TIME);
                    double currentTime = player.getCurrentPosition();
                    try {
                        currentTime = currentTime / 1000;
                        Log.d("time", String.format("%f", currentTime));
                        int foundIndex = -1;
                        boolean isInTime = false;
                        // Finds the interval that strictly contains the position; with times [0,
                        // 3.2, 7.5, 12] and position 5.0, index 1 is found, while exactly 3.2
                        // matches none.
                        for (int i = 0; i < (lstTime.length-1); i++) {
                            double startTime = lstTime[i];
                            double endTime = lstTime[i+1];
                            if (currentTime>startTime & currentTime<endTime) {
                                foundIndex = i;
                                isInTime = true;
                                break;
                            }
                        }
                        if(foundIndex!=-1) {

                            JSONObject robj = arrRects.getJSONObject(foundIndex);
                            // Reaching a hidden rect pauses and jumps to the next point's button,
                            // which reseeks the audio to that point.
                            if (robj.getInt("show") == 0) {
                                String tag = String.format("dd%d",(foundIndex+1));
                                View dViewEnd = relativeLayout.findViewWithTag(tag);
                                if (dViewEnd != null) {
                                    player.pause();
                                    bookBtnClick(dViewEnd);
                                }
                                return;
                            }
                        }

                        // Only a change of interval redraws; foundIndex -1 clears the highlight
                        // and leaves curDDIndex at -1.
                        if(foundIndex != curDDIndex) {
                            setDDBtnClear();
                            String tag = String.format("dd%d",foundIndex);
                            curDDIndex = foundIndex;
                            View viewd = relativeLayout.findViewWithTag(tag);
                            if (viewd != null) {
                                viewd.setBackgroundResource(R.drawable.shape);
                                //显示提示
                                JSONObject rOBJ = arrRects.getJSONObject(foundIndex);
                                if (tooltip != null) {
                                    tooltip.hide();
                                    tooltip = null;
                                }
                                // Tooltip choice matches bookBtnClick: mode 3 shows none, mode 1
                                // the Chinese text, any other mode the English text; empty text
                                // shows nothing.
                                if (ddType == 3) {
                                    //不显示
                                } else {
                                    tooltip = Tooltip.make(
                                            YYBookActivity.this,
                                            new Tooltip.Builder(101)
                                                    .anchor(viewd, Tooltip.Gravity.BOTTOM)
                                                    .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 3000000)
                                                    .fitToScreen(true)
                                                    .maxWidth(relativeLayout.getWidth())
                                                    .withOverlay(false)
                                                    .withStyleId(R.style.ToolTipLayoutCustomStyle)
                                                    .toggleArrow(true)
                                                    .build()
                                    );
                                    if (ddType == 1) {
                                        String cn = rOBJ.getString("cn");
                                        if (!cn.isEmpty()) {
                                            tooltip.setText(cn);
                                            tooltip.show();
                                        }
                                    } else {
                                        String en = rOBJ.getString("en");
                                        if (!en.isEmpty()) {
                                            tooltip.setText(en);
                                            tooltip.show();
                                        }
                                    }
                                }

                            }
                        }

                        // Outside every interval, the end is the last non-zero slot; with [1.0,
                        // 4.0, 0] it is 4.0, so positions past 4.0 s turn to the next page.
                        if(!isInTime) {
                            double endTime = lstTime[lstTime.length-1];
                            for(int i=1;endTime==0 && i<lstTime.length;i++){
                                endTime = lstTime[lstTime.length-i-1];
                            }
                            if (currentTime > endTime) {
                                // 自动选中下一页，自动播放
                                if (pageIndex < jArrLesson.length() - 1) {
                                    pageIndex++;
                                    try {
                                        initData();
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("exception...");
                    }
                } else {
                    // Explanation mode only moves the seek bar in seconds, and not while the user
                    // is dragging it.
                    handler.postDelayed(this, TIME);
                    if (!isDrag) {
                        progressBar.setProgress(player.getCurrentPosition() / 1000);
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    /**
     * Copies the clip blob to a cache file and plays it; a missing row plays nothing. Clips over
     * 1000000 bytes are read in pieces so no single query returns the whole blob.
     */
    private void playMp3(String id){
        if (!db.isOpen()) {
            db = dbHelper.getReadableDatabase(Const.dbPassword);
        }
        Cursor cursor = db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?", new String[]{id});
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {cursor.close();}
            return;
        }
        int byteLen = cursor.getInt(0);
        cursor.close();
        // Piece count rounds up: 2500000 bytes gives 3 reads of 1000000, 1000000 and 500000 bytes
        // at SQL positions 1, 1000001 and 2000001.
        if (byteLen > 1000000) {
            int step = 1000000;
            int num = byteLen / step;
            if (byteLen % step != 0) {
                num++;
            }
            try {
                File tempdata = File.createTempFile("tmp", "mp3", getCacheDir());
                tempdata.deleteOnExit();
                FileOutputStream outputStream = new FileOutputStream(tempdata);
                for (int i = 0; i < num; i++) {
                    int offset = (i * step);
                    int len = step;
                    if (i == num - 1) {
                        len = byteLen - offset;
                    }
                    // SUBSTR 的起始位置从 1 开始
                    Cursor cursor1 = db.rawQuery("select SUBSTR(Data,?,?) from Mp3Res where ID=?", new String[]{String.format("%d", offset + 1), String.format("%d", len), id});
                    if (cursor1.moveToFirst()) {
                        byte[] mp3Data = cursor1.getBlob(0);
                        outputStream.write(mp3Data);
                    }
                    cursor1.close();
                }
                outputStream.close();

                playMp3File(tempdata);
                tempdata.delete();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Small clips are read in one query and written to the cache file in one call.
            try {
                Cursor cr = db.rawQuery("select Data from Mp3Res where ID=?", new String[]{id});
                if (cr.moveToFirst()) {
                    byte[] mp3Data = cr.getBlob(0);
                    File tempdata = File.createTempFile("tmp", "mp3", getCacheDir());
                    tempdata.deleteOnExit();
                    FileOutputStream outputStream = new FileOutputStream(tempdata);
                    outputStream.write(mp3Data);
                    outputStream.close();
                    playMp3File(tempdata);
                    tempdata.delete();
                }
                cr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the file to the service, takes its MediaPlayer, applies the stored speed, restarts
     * polling and starts playback. In explanation mode it also chains GoNextJJ on completion and
     * sizes the seek bar in seconds.
     */
    private void playMp3File(File f){


        try {
            iMusicPlay.playMusic(f);
            player = iMusicPlay.getMediaPlayer();

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                float ddspeed = sp.getFloat("ddspeed",1.0f);
                try {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(ddspeed));
                } catch (Exception ex) {
                }
            }
            handler.removeCallbacks(runnable);
            // removeCallbacks just above keeps only one polling loop alive before a new one is
            // posted.
            if(!isBookMp3) {
                handler.postDelayed(runnable, TIME);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        GoNextJJ();
                    }
                });
                progressBar.setMax(player.getDuration() / 1000);
            }else{
                handler.postDelayed(runnable, TIME);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 翻译事件
     */
    private void bookBtnClick(View view) throws JSONException {
        // Switches to book mode at the tapped point: it ends any explanation, highlights the
        // button, shows its tooltip, then seeks or loads audio at the point's start time.
        app.curStudyKey = String.format("%s-dd",strUnit);
        setDDBtnClear();
        // An active explanation is ended fully, and the popup is discarded so the next explanation
        // tap builds a new one.
        if (curJJIndex != -1) {
            setPreJJStatus();
            if(popupWindow!=null){
                popupWindow.dismiss();
                popupWindow = null;
                preJJView = null;
            }
        }

        btnPlay.setVisibility(View.VISIBLE);
        btnFZKT.setImageResource(R.drawable.fzkt);
        progressBar.setVisibility(View.INVISIBLE);
        view.setBackgroundResource(R.drawable.shape);
        String btnTag = view.getTag().toString();
        // The index comes from the "dd" tag, which matches the rect's position in the page's rects
        // array.
        int ddindex = Integer.parseInt(btnTag.replace("dd",""));
        int preIndex = curDDIndex;
        curDDIndex = ddindex;
        JSONObject obj = jArrLesson.getJSONObject(pageIndex);
        JSONObject objR = obj.getJSONArray("rects").getJSONObject(ddindex);
        double stTime = objR.getDouble("time");
        //显示提示
        if (tooltip != null) {
            tooltip.hide();
            tooltip = null;
        }
        if (ddType == 3) {
            //不显示
        } else {
            tooltip = Tooltip.make(
                    this,
                    new Tooltip.Builder(101)
                            .anchor(view, Tooltip.Gravity.BOTTOM)
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 3000000)
                            .fitToScreen(true)
                            .maxWidth(relativeLayout.getWidth())
                            .withOverlay(false)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .toggleArrow(true)
                            .build()
            );
            if (ddType == 1) {
                String cn = objR.getString("cn");
                if (!cn.isEmpty()) {
                    tooltip.setText(cn);
                    tooltip.show();
                }
            } else {
                String en = objR.getString("en");
                if (!en.isEmpty()) {
                    tooltip.setText(en);
                    tooltip.show();
                }
            }
        }
        // Tapping the point that is already current only refreshes the tooltip; audio keeps
        // playing.
        if(preIndex == curDDIndex){
            return;
        }

        String mp3 = obj.getString("mp3");

        isBookMp3 = true;
        // Same clip as before: polling pauses, the player seeks, and 100 ms later playback and
        // polling resume together.
        if (mp3.equals(preMp3)) {
            handler.removeCallbacks(runnable);
            if (player != null) {
                player.seekTo((int) (stTime * 1000));
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {player.start();}
                    handler.postDelayed(runnable, TIME);
                }
            }, 100);
            return;
        }
        preMp3 = mp3;
        playMp3(mp3);

        // New clip: playMp3 has already started it, so this seek moves it to the point's start.
        if(player!=null) {
            player.seekTo((int) (stTime * 1000));
        }
    }

    /**
     * Lists all units and preselects the one for the current page before showing the list in a
     * dialog.
     */
    private void btnOpenForder() {
        List<Map<String, Object>> list = new ArrayList<>();
        int findIndex = -1;

        for (int i = 0; i < lstForder.size(); i++) {
            Object[] o = lstForder.get(i);
            Map<String, Object> item = new HashMap<>();
            item.put("unitname", String.format("%s %s",o[1],o[2]));
            item.put("tag",o[0]);
            list.add(item);
            // Start pages are 1-based, so p is a page index; with starts 1, 5 and 9 and pageIndex
            // 6, unit 2 (p 8) is the first one past it and unit 1 is selected.
            int p = (int)(o[3])-1;
            if((pageIndex==p)&&(findIndex==-1)){ findIndex = i; }
            else if((pageIndex<p)&&(findIndex==-1)){ findIndex = Math.max(i-1,0); }
        }
        // pageIndex -1 selects the last unit.
        if(pageIndex==-1){
            findIndex = lstForder.size()-1;
        }
        View view = LayoutInflater.from(YYBookActivity.this).inflate(R.layout.forder_view, null);
        unitList = (ListView) view.findViewById(R.id.unitList);
        MyAdapter myAp = new MyAdapter(this);
        myAp.setSelectItem(findIndex);
        unitList.setAdapter(myAp);
        unitList.setSelection(findIndex);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                Object[] o = lstForder.get(i);
                // Picking a unit jumps to its start page, which goes through the same free-share
                // check in initData.
                pageIndex = (int)o[3]-1;
                try {
                    initData();
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                adTX.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(YYBookActivity.this);  // 初始化Builder
        builder.setTitle("目录");

        builder.setView(view);
        builder.setPositiveButton("取消", null);
        adTX = builder.create();
        adTX.show();
    }

    /**
     * Adapter over lstForder that shows each unit's title and start page and paints the
     * preselected row.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectItem = -1;

        public MyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return lstForder.size();
        }

        @Override
        public Object getItem(int position) {
            return lstForder.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.unitlist, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.unitName);
            Object[] obj = lstForder.get(position);

            title.setText(String.format("%s %s",obj[1],obj[2]));
            TextView pagenum = (TextView) convertView.findViewById(R.id.page);

            // A start page of 0 or below shows an empty page label.
            int page = (int)(obj[3]);
            if (page > 0) {
                pagenum.setText(String.format("%d",page));
            } else {
                pagenum.setText("");
            }

            // Views are recycled, so every row sets its background, not only the selected one.
            if (position == selectItem) {
                convertView.setBackgroundColor(Color.parseColor("#86D6FB"));
            } else {
                convertView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            return convertView;
        }


        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams; an
     * exception skips the closes.
     */
    public void CopyDB(InputStream inputStream, OutputStream outputStream) throws IOException {
        //数据的拷贝过程
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        outputStream.close();
    }


    /**
     * Any failure while showing, such as a window that is already gone, is ignored.
     */
    void showDialog(String data) {
        try {
            if (dialog == null) {
                dialog = new ProgressDialog(this);
                dialog.setCancelable(true);
            }
            dialog.setMessage(data);
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Dismisses only a dialog that is showing, and ignores failures from dismissing.
     */
    void hideDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        }
    }


}
