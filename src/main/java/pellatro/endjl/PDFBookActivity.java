/*
 * Shows a book stored as a PDF inside an encrypted SQLite database and plays its audio page by
 * page. onCreate reads the contents tree, page list, dictionary and two sets of hotspot rectangles
 * as JSON rows, writes the PDF blob to a cache file, and shortly afterwards calls initData, which
 * lays tappable buttons over the current page. Tapping a "ddN" or "jjN" button goes through
 * bookBtnClick or bookBtnJJClick to playMp3, which copies the audio blob to a temp file and hands
 * it to the bound MusicService. Completion listeners and a 200 ms polling Runnable then step to
 * the next button or page. pageIndex, isBookMp3, curDDIndex and curJJIndex are the state all these
 * paths read and write, and the page is saved to preferences in onStop.
 */
package pellatro.endjl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;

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
import pellatro.enwords.WordStudy;

public class PDFBookActivity extends AppCompatActivity {
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private SharedPreferences sp;
    /**
     * One JSON object per PDF page, indexed by pageIndex; initData reads each page's "img" key to
     * find its hotspots, and foundMp3EndTime also reads "mp3" and "rects".
     */
    private JSONArray jArrLesson;//书内容
    /**
     * Loaded from the 'forder' row: each element is a unit whose first three values are copied
     * into lstForder and whose fourth value is an array of sub-entries in the same shape.
     */
    private JSONArray arrForder;//目录
    private PDFView imgPage; //显示Lesson图
    private GestureDetector gestureDetector; //滑动翻页
    /**
     * Zero-based. The previous/next buttons, swipes and auto-advance only move it while it stays
     * between 0 and jArrLesson.length()-1, and initData may pull it back to the free-page limit.
     */
    private int pageIndex;//页码
    private MediaPlayer player;//播放器
    private String bookid;
    private String productID;
    private String orderID;
    private double price;
    /**
     * Values are '☆'-separated strings; bookBtnClick splits them and shows part 2, or parts 0 and
     * 1, depending on ddType.
     */
    private JSONObject jObjDict;//词典表，按音频ID索引
    /**
     * Each value is an array of objects with a normalized 'rect' of [left, top, width, height] and
     * an 'mp3' ID; initData turns each into a "ddN" button.
     */
    private JSONObject jObjDD;//点读区域，按页图片名索引
    String strUnit="";//unit
    String strTitle="";//标题
    private ImageButton btnPlay; //播放/暂停按钮
    private TextView cnHint; //中文提示
    private ListView unitList;//目录列表
    private SeekBar progressBar; //音频进度按钮
    ProgressDialog dialog; //等待界面
    private RelativeLayout relativeLayout;
    /**
     * Sentence hotspots keyed by the page's 'img' value, loaded from the 'rsetting-jj' row. Each
     * entry's 'rect' supplies only a vertical position, and its 'mp3' is the clip bookBtnJJClick
     * plays. It is an empty object when that row is absent.
     */
    private JSONObject jObjJJ;
    private ImageButton btnFZKT,btnNext,btnPre,btnForder,btnBuy;
    /**
     * Preference key for the saved page. onCreate replaces this placeholder with 'curpage'
     * followed by the book ID, so each book keeps its own position.
     */
    private String curPage="curPage";
    /**
     * 1, 2 or 3 from the settings dialog: 1 shows one dictionary part in the tooltip, 2 shows two
     * parts on two lines, and 3 shows no tooltip.
     */
    int ddType; //点读方式
    /**
     * When true, dd buttons get a visible frame; when false they are transparent.
     */
    boolean ddPos;//点读位置
    /**
     * Only the value 1 makes a finished dd clip advance to the next one. onDestroy sets it to 0.
     */
    int autoPlay;//自动朗读设置
    DJLApplication app; //全局变量
    Boolean hasBuy;
    TimerTask task;
    Timer timer;
    Button btnQHK;
    private ImageButton btnCTK;
    /**
     * True while the user holds the seek bar, so the polling Runnable stops overwriting the bar's
     * progress.
     */
    boolean isDrag;
    Handler handler = new Handler();
    private TextView lblInfo;
    /**
     * Index of the highlighted sentence button, or -1 when none; setPreJJStatus resets it.
     */
    int curJJIndex;
    /**
     * Index of the highlighted dd button. It is -1 after initData or a sentence tap, so the next
     * GoNextDD looks for dd0.
     */
    int curDDIndex;
    /**
     * Selects between the two playback modes: true for dd clips, false for sentence clips. It must
     * be set before playMp3, because playMp3File reads it to choose the completion listener and
     * how the Runnable behaves.
     */
    Boolean isBookMp3;
    String preMp3;
    /**
     * Rectangles of the current page; their indexes match the N in the "ddN" button tags, so
     * bookBtnClick and the Runnable can map a button back to its entry.
     */
    private JSONArray arrRects;//每段对象
    AlertDialog adTX;
    int PLUGINVERSION = 7;
    private IMusicPlay iMusicPlay;
    boolean isBound;
    /**
     * Keeps the binder, cast to IMusicPlay, once MusicService connects; playMp3File plays every
     * clip through this reference.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            iMusicPlay = (IMusicPlay) service;
        }
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    /**
     * Stops the service's playback, drops both player references and unbinds. isBound guards
     * against unbinding twice, and onStart binds again when the screen returns. Callers use it
     * before opening another screen so audio does not keep running behind it.
     */
    private void stopServicePlay(){
        if (iMusicPlay!=null) {
            iMusicPlay.stopPlay();
            iMusicPlay=null;
        }
        if (player!=null){
            player=null;
        }
        if (connection!=null && isBound){
            unbindService(connection);
            isBound=false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the purchase check again on return, for example from a payment screen; checkPay
        // does nothing unless the 'paystatus' flag is 1.
        checkPay();
    }

    @Override
    protected void onDestroy() {
        // Clearing autoPlay and removing every pending callback stops queued GoNextDD posts and
        // the polling Runnable before the player and the database go away.
        autoPlay=0;
        handler.removeCallbacksAndMessages(null);
        stopServicePlay();
        super.onDestroy();
        if (db!=null) {
            db.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent i = new Intent(this, MusicService.class);
        // The service is bound here and unbound in stopServicePlay. isBound is set at once, before
        // onServiceConnected arrives.
        bindService(i,connection, BIND_AUTO_CREATE);
        isBound=true;

        needStop=false;

        // The 'qhk' record is a JSON object with one key per word. Its key count becomes the
        // button's text, and the button hides when the record is empty or missing.
        SaveJSON saveJSON=new SaveJSON(PDFBookActivity.this);
        JSONObject jObjQhk=saveJSON.readLocalJsonObj("qhk"+bookid);
        if (jObjQhk==null){jObjQhk=new JSONObject();}
        int qhkL= jObjQhk.length();
        if (qhkL>0){
            btnQHK.setVisibility(View.VISIBLE);
            btnQHK.setText(String.format("%d",qhkL));
        }else {
            btnQHK.setVisibility(View.INVISIBLE);
        }

        SaveJSON ctkSave=new SaveJSON(PDFBookActivity.this);
        // The 'ctk' record is handled the same way, but its button only shows or hides and gets no
        // count.
        JSONObject jObjCtk=ctkSave.readLocalJsonObj("ctk"+bookid);
        if (jObjCtk==null){jObjCtk=new JSONObject();}
        int ctkL= jObjCtk.length();
        if (ctkL>0){
            btnCTK.setVisibility(View.VISIBLE);
        }else {
            btnCTK.setVisibility(View.INVISIBLE);
        }
        // Tells the application object to count study time while this screen is visible; onStop
        // clears the flag.
        app.isCounting=true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the zero-based page under the per-book key so the next onCreate can reopen on the
        // same page.
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt(curPage,pageIndex);
        editor.commit();
        app.isCounting=false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfbook);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //长亮屏幕

        app = (DJLApplication)this.getApplication();
        // No sentence clip is active yet, and no clip has played, so both modes start from their
        // first button.
        curJJIndex=-1;
        curDDIndex=0;
        isBookMp3=false;
        preMp3="";

        sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        // Defaults: dd mode 1, framed buttons, auto-advance on, book '1', first page.
        ddType= sp.getInt("ddtype",1);
        ddPos= sp.getBoolean("ddpos",true);
        autoPlay =sp.getInt("autoplay",1);//默认自动
        bookid=sp.getString("bookid","1");
        curPage=String.format("curpage%s",bookid);

        pageIndex=sp.getInt(curPage,0);//本地保存的目前阅读页码;

        // hasBuy starts false. checkPay may replace it with the value BuySetting.checkIsBuy
        // returns and later with the server callback's value.
        hasBuy=false;
        btnBuy=(ImageButton)findViewById(R.id.btnBuy);
        lblInfo=(TextView)findViewById(R.id.lblInfo);

        //检查是否有需要支付的任务
        SharedPreferences.Editor editor=sp.edit();
        // Setting 'paystatus' to 1 right before checkPay forces one purchase check at every
        // launch. checkPay clears the flag, so onResume only checks again after the flag has been
        // set back to 1.
        editor.putInt("paystatus",1);
        editor.commit();
        checkPay();

        // This reads hasBuy as returned synchronously by checkIsBuy. The callback may later show
        // or hide btnBuy, but the click listener is attached only when hasBuy was false at this
        // point.
        if (!hasBuy) {
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnBuyClick(view);
                }
            });
        }else {
            btnBuy.setVisibility(View.INVISIBLE);
        }

        isDrag = false;

        btnNext=(ImageButton)findViewById(R.id.btnDDNext);
        btnPre=(ImageButton)findViewById(R.id.btnDDPre);
        btnQHK=(Button)findViewById(R.id.btnQHK);
        btnCTK=(ImageButton)findViewById(R.id.btnCTK);
        btnForder=(ImageButton)findViewById(R.id.btnForder);
        btnForder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOpenForder();
            }
        });
        ImageButton btnGoTest=(ImageButton)findViewById(R.id.btnGoTest);
        btnGoTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopServicePlay();
                // Without a stored openid the user is sent to login. Otherwise the current unit
                // key goes into the test URL, and the study key is set to the unit with a '-test'
                // suffix.
                String openid = sp.getString("openid", "");
                if (openid.equals("")){
                    CommonTool.goToLogin(PDFBookActivity.this);
                }else {
                    app.curStudyKey = String.format("%s-test",strUnit);
                    Intent i = new Intent();
                    i.setClass(PDFBookActivity.this, LoginActivity.class);
                    String strUrl = String.format("%s/test/startentest.aspx?appid=%s&kw=%s&openid=%s",
                            getString(R.string.baseurl),
                            getString(R.string.app_id),
                            strUnit, openid);
                    i.putExtra("url", strUrl);
                    startActivity(i);
                }
            }
        });
        btnCTK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopServicePlay();
                SaveJSON saveJSON=new SaveJSON(PDFBookActivity.this);
                JSONObject jObjCtk=saveJSON.readLocalJsonObj("ctk"+bookid);
                if (jObjCtk==null){jObjCtk=new JSONObject();}

                // Builds word IDs from the 'ctk' record, where each key is a numeric word ID and
                // each value a long. Entries are sorted so larger values come first: {'12':300,
                // '7':500} gives ids [7, 12]. An empty record sends null as the 'ids' extra.
                int[] ids;
                if (jObjCtk.length()>0) {
                    ids=new int[jObjCtk.length()];
                    try {
                        List<Object[]> lstOrder=new ArrayList<>();
                        Iterator<String> it = jObjCtk.keys();
                        while (it.hasNext()) {
                            String sWord=it.next();
                            Object[] oWord=new Object[2];
                            oWord[0]=sWord;
                            oWord[1]=jObjCtk.getLong(sWord);
                            lstOrder.add(oWord);
                        }

                        // Returns -1 when the first value is larger, which gives descending order.
                        // The long result is only ever -1, 0 or 1, so the int cast loses nothing.
                        Collections.sort(lstOrder, new Comparator<Object[]>() {
                            public int compare(Object[] obj1, Object[] obj2) {
                                long ret = 0;
                                long o1=(long)obj1[1];
                                long o2=(long)obj2[1];
                                if ( o1> o2) {
                                    ret = -1;
                                } else if (o1 == o2) {
                                    ret = 0;
                                } else {
                                    ret = 1;
                                }
                                return (int) ret;
                            }
                        });

                        for (int i = 0; i < lstOrder.size(); i++) {
                            String sWord=(String)lstOrder.get(i)[0];
                            // Keys must be decimal integers; a key that is not makes
                            // Integer.parseInt throw NumberFormatException, which this
                            // JSONException catch does not cover.
                            ids[i]=Integer.parseInt(sWord);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    ids = null;
                }

                Intent i = new Intent();
                Bundle bundle=new Bundle();
                bundle.putString("unit","");
                bundle.putString("unitname","错题库");
                i.putExtra("ids",ids);
                i.putExtras(bundle);
                i.setClass(PDFBookActivity.this,WordStudy.class);
                startActivity(i);
            }
        });

        btnQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopServicePlay();
                SaveJSON saveJSON=new SaveJSON(PDFBookActivity.this);
                JSONObject jObjQhk=saveJSON.readLocalJsonObj("qhk"+bookid);
                if (jObjQhk==null){jObjQhk=new JSONObject();}

                // Same conversion as the other word-list button, applied to the 'qhk' record and
                // opened under its own unit name.
                int[] ids;
                if (jObjQhk.length()>0) {
                    ids=new int[jObjQhk.length()];
                    try {
                        List<Object[]> lstOrder=new ArrayList<>();
                        Iterator<String> it = jObjQhk.keys();
                        while (it.hasNext()) {
                            String sWord=it.next();
                            Object[] oWord=new Object[2];
                            oWord[0]=sWord;
                            oWord[1]=jObjQhk.getLong(sWord);
                            lstOrder.add(oWord);
                        }

                        Collections.sort(lstOrder, new Comparator<Object[]>() {
                            public int compare(Object[] obj1, Object[] obj2) {
                                long ret = 0;
                                long o1=(long)obj1[1];
                                long o2=(long)obj2[1];
                                if ( o1> o2) {
                                    ret = -1;
                                } else if (o1 == o2) {
                                    ret = 0;
                                } else {
                                    ret = 1;
                                }
                                return (int) ret;
                            }
                        });

                        for (int i = 0; i < lstOrder.size(); i++) {
                            String sWord=(String)lstOrder.get(i)[0];
                            ids[i]=Integer.parseInt(sWord);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    ids = null;
                }

                Intent i = new Intent();
                Bundle bundle=new Bundle();
                bundle.putString("unit","");
                bundle.putString("unitname","强化库");
                i.putExtra("ids",ids);
                i.putExtras(bundle);
                i.setClass(PDFBookActivity.this,WordStudy.class);
                startActivity(i);
            }
        });

        ImageButton btnTL=(ImageButton)findViewById(R.id.btnTaolun);
        btnTL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopServicePlay();
                // Reads openid from a fresh handle to the same preferences file. The URL carries
                // the current unit key and the user ID.
                SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
                String openid=sp.getString("openid","");

                if (openid.equals("")){
                    CommonTool.showLongToast(PDFBookActivity.this,"必须先登录才能进行互动!");
                }else {
                    Intent i = new Intent();
                    i.setClass(PDFBookActivity.this, LoginActivity.class);

                    String strUrl = String.format("%s/comment/comlist.aspx?app=%s&unit=%s&uid=%s",
                            getString(R.string.baseurl),
                            getString(R.string.app_id),
                            strUnit,
                            openid);
                    i.putExtra("url",strUrl);
                    startActivity(i);
                }
            }
        });

        ImageButton btnSetting=(ImageButton)findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSettingClick(view);
            }
        });

        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous button stops at page 0; initData(true) then redraws the hotspots
                // and starts the first clip.
                if(pageIndex>0) {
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
            public void onClick(View view) {
                // Stops at the last entry of jArrLesson.
                if(pageIndex<jArrLesson.length()-1) {
                    pageIndex++;
                    try {
                        initData(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnPlay=(ImageButton)findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens until a clip has played, because player is set only in
                // playMp3File and cleared by stopServicePlay.
                if (player == null) return;
                // In dd mode this pauses or resumes. In sentence mode a playing clip is left alone
                // and only a stopped one is restarted.
                if(isBookMp3 & player.isPlaying()){
                    player.pause();
                    btnPlay.setImageResource(R.drawable.c_play);
                }else if(!player.isPlaying()){
                    player.start();
                    btnPlay.setImageResource(R.drawable.c_pause);
                }
            }
        });

        btnFZKT= (ImageButton) findViewById(R.id.btnFZKT);
        btnFZKT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null) return;
                // In sentence mode the button toggles between pause and resume. In dd mode it
                // switches to sentence mode by tapping the page's first sentence button, jj0, if
                // the page has one.
                if(!isBookMp3 & player.isPlaying()){
                    player.pause();
                    btnFZKT.setImageResource(R.drawable.fzkt);
                }else if(!isBookMp3 && !player.isPlaying()){
                    player.start();
                    btnFZKT.setImageResource(R.drawable.fzktp);
                }else if(isBookMp3){
                    View btnTmp= relativeLayout.findViewWithTag("jj0");
                    if (btnTmp!=null){
                        try {
                            bookBtnJJClick(btnTmp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        ImageButton btnZC= (ImageButton) findViewById(R.id.btnZC);
        // The button starts hidden.
        btnZC.setVisibility(View.INVISIBLE);
        btnZC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopServicePlay();
                int[] ids=null;
                for (int i =lstForder.size()-1; i>=0 ; i--) {
                    Object[] m = lstForder.get(i);
                    int iCurPage=(int)m[3];
                    if ((pageIndex+1)>=iCurPage) {
                        strUnit = (String) m[0];
                        strTitle = String.format("%s %s",m[1],m[2]);
                        JSONArray wordIDs=(JSONArray)m[4];
                        if (wordIDs.length()>0) {
                            ids=new int[wordIDs.length()];
                            for (int j = 0; j <wordIDs.length();j++) {
                                try {
                                    ids[j]=wordIDs.getInt(j);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                }

                // When the unit has no word IDs the screen stays and a toast is shown.
                if (ids==null){
                    CommonTool.showLongToast(PDFBookActivity.this,"本课没有对应单词！");
                    return;
                }

                Intent i = new Intent();
                Bundle bundle=new Bundle();
                bundle.putString("unit",strUnit);
                bundle.putString("unitname",strTitle);
                i.putExtra("ids",ids);
                i.putExtras(bundle);
                i.setClass(PDFBookActivity.this,WordStudy.class);
                startActivity(i);
            }
        });

        progressBar = (SeekBar) findViewById(R.id.studyProgressBar);// 获取组件
        progressBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            // While the bar is held, the Runnable skips setProgress so the thumb does not jump
            // back during the drag.
            public void onStartTrackingTouch(SeekBar seekBar) {
                //按住进度条时时调用
                isDrag = true;
            }
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                //当进度条停止修改的时候触发
                isDrag = false;

                //取得当前进度
                if (!isBookMp3 && player!=null) {
                    // The bar counts whole seconds, so progress 42 seeks to 42000 ms. Seeking only
                    // runs for sentence clips; bookBtnClick hides the bar in dd mode.
                    player.pause();
                    int progress = seekBar.getProgress();
                    int current = progress * 1000;
                    player.seekTo(current);
                    player.start();
                }
            }
        });

        // Flings on the activity's own touch events turn pages through onGestureListener;
        // onTouchEvent feeds the detector.
        gestureDetector = new GestureDetector(this, onGestureListener);
        imgPage=(PDFView) findViewById(R.id.imgPdfView);
        relativeLayout = (RelativeLayout) findViewById(R.id.btnsLayout);

        String dbName = sp.getString("dbname", "");
        String sPath = Const.DBDir + dbName;
        Log.d("dbpath",sPath);
        // SQLCipher's native libraries must be loaded before the helper opens the encrypted file
        // at Const.DBDir followed by the stored 'dbname'.
        SQLiteDatabase.loadLibs(this);
        dbHelper = new DatabaseHelper(this,sPath);
        db = dbHelper.getReadableDatabase(Const.dbPassword);

        //查找目录
        String sql = "select WordData from Word where ID='forder'";
        // Each content block is a JSON blob in the Word table under a fixed ID. When the row is
        // missing, the matching field is not assigned.
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            byte[] info = cursor.getBlob(0);
            String json=new String(info);
            Log.d("json",json);
            try {
                arrForder = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        // Flattens the tree into one list for the contents dialog. Each unit is followed by its
        // sub-entries, and the fourth slot is '0' for a unit and '1' for a sub-entry. Units
        // [A,[a1,a2]] and [B,[b1]] give the list A, a1, a2, B, b1.
        lstForder=new ArrayList<>();
        for (int i=0;i<arrForder.length();i++){
            try {
                JSONArray unit = arrForder.getJSONArray(i);
                Object[] mo=new Object[4];
                mo[0]=unit.get(0);
                mo[1]=unit.get(1);
                mo[2]=unit.get(2);
                mo[3]="0";
                lstForder.add(mo);
                JSONArray subLst=unit.getJSONArray(3);
                for (int j=0;j<subLst.length();j++) {
                    JSONArray ulist = subLst.getJSONArray(j);
                    mo = new Object[4];
                    mo[0] = ulist.get(0);
                    mo[1] = ulist.get(1);
                    mo[2] = ulist.get(2);
                    mo[3] = "1";
                    lstForder.add(mo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // loadPDF writes the PDF to a cache file. Swipe is off in the viewer, so page turns go
        // through initData, which calls jumpTo; defaultPage opens it at the saved page.
        File pdfFile=loadPDF("pdf");
        if (pdfFile!=null){
            config=imgPage.fromFile(pdfFile);
            config.enableSwipe(false).pageFitPolicy(FitPolicy.BOTH).swipeHorizontal(true).defaultPage(pageIndex).spacing(0).enableAnnotationRendering(true).enableDoubletap(false).load();
        }

        //查找lesson数据
        sql = "select WordData from Word where ID='rlesson'";
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            byte[] info = cursor.getBlob(0);
            String json=new String(info);
            Log.d("json",json);
            try {
                jArrLesson = new JSONArray(json);
                if (jArrLesson ==null){
                    jArrLesson=new JSONArray();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        //查找词典数据
        sql = "select WordData from Word where ID='worddict'";
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            byte[] info = cursor.getBlob(0);
            String json=new String(info);
            Log.d("json",json);
            try {
                jObjDict = new JSONObject(json);
                if (jObjDict ==null){
                    jObjDict=new JSONObject();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        //查找朗读数据
        sql = "select WordData from Word where ID='rsetting'";
        // Hotspot data for the dd buttons, keyed by page image.
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            byte[] info = cursor.getBlob(0);
            String json=new String(info);
            Log.d("json",json);
            try {
                jObjDD = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }

        //查找句子数据
        sql = "select WordData from Word where ID='rsetting-jj'";
        cursor = db.rawQuery(sql,null);
        if (cursor!=null && cursor.moveToFirst()) {
            byte[] info = cursor.getBlob(0);
            String json=new String(info);
            Log.d("json",json);
            try {
                jObjJJ = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
        }else {
            // Without a sentence row, this empty object makes initData hide the sentence controls
            // on every page.
            jObjJJ=new JSONObject();
        }

        Handler h = new Handler();
        // initData is posted 100 ms later so the first layout pass can run. It sizes the buttons
        // from imgPage's width and height, which are 0 until the view has been laid out.
        h.postDelayed(new Runnable() {
            public void run() {
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);

        Handler h2 = new Handler();
        // Five seconds after creation the database's version number is read; it defaults to 1 when
        // the table or row is missing or the query fails. The version and the database name are
        // then passed to CheckDB.
        h2.postDelayed(new Runnable() {
            public void run() {
                int dbVer=1;
                try {
                    String sql = "select ver from version";
                    Cursor cursorV = db.rawQuery(sql, null);
                    if (cursorV != null && cursorV.moveToFirst()) {
                        dbVer = cursorV.getInt(0);
                        cursorV.close();
                    }
                }catch (Exception e){}
                CheckDB.checkDBVer(PDFBookActivity.this,sp.getString("dbname",""),dbVer);
            }
        }, 5000);
    }

    /**
     * Consumes the 'paystatus' flag: when it is 1, the flag is reset to 0 and a purchase check
     * starts. hasBuy first takes the value returned directly. The callback then overwrites it
     * using Boolean.parseBoolean, so any text other than 'true' (case-insensitive) counts as not
     * bought, and it shows or hides btnBuy to match.
     */
    public void checkPay(){
        if (sp.getInt("paystatus",0)==1) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("paystatus",0);
            editor.commit();
            hasBuy = BuySetting.checkIsBuy(bookid, PDFBookActivity.this, new ServerDataCallBack() {
                @Override
                public void onFetchComplete(String sData) {
                    hasBuy = Boolean.parseBoolean(sData);
                    if (hasBuy) {
                        btnBuy.setVisibility(View.INVISIBLE);
                    }else {
                        btnBuy.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Builds the settings dialog from the current state. The switch mirrors ddPos, the radio
     * button whose ID is 'rbDY' plus ddType is checked, and the speed bar is placed from the saved
     * 'ddspeed'. Speed changes apply and save immediately; mode and frame changes are saved only
     * by the positive button.
     */
    private void btnSettingClick(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.diandu_setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("点读设置");
        builder.setView(dialogView);
        builder.setCancelable(false);

        Switch swDD = (Switch) dialogView.findViewById(R.id.swDDPos);
        swDD.setChecked(ddPos);

        int btnDyrId = getResources().getIdentifier("rbDY"+ddType, "id", getPackageName());
        RadioButton rbTmp = (RadioButton) dialogView.findViewById(btnDyrId);
        rbTmp.setChecked(true);

        SeekBar skBar=(SeekBar) dialogView.findViewById(R.id.speedBar);
        float ddspeed=sp.getFloat("ddspeed",(float)1.0);
        // Inverse of the listener's mapping progress*0.1+0.5: speed 1.0 gives round(0.5/0.1) = 5,
        // and 0.5 gives 0.
        skBar.setProgress((int)Math.round(((double)ddspeed-0.5)/0.1f));
        TextView txtSpeed=(TextView)dialogView.findViewById(R.id.txtSpeed);
        txtSpeed.setText(String.format("%.1f倍速",ddspeed));

        // setPlaybackParams exists only from API 23, so older systems hide the bar and show a
        // notice instead.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            skBar.setVisibility(View.INVISIBLE);
            txtSpeed.setText(getString(R.string.lowsystip));
        }

        skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 0.5x, 5 gives 1.0x and 10 gives 1.5x; the upper end depends on
                // the bar's maximum in the layout.
                float ddSpeed=progress*0.1f+0.5f;
                txtSpeed.setText(String.format("%.1f倍速",ddSpeed));

                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if (player!=null) {
                        // Changes the speed of the running clip; playMp3File reapplies the stored
                        // speed to each new clip.
                        player.setPlaybackParams(player.getPlaybackParams().setSpeed(ddSpeed));
                    }
                }else {
                    CommonTool.showLongToast(PDFBookActivity.this,"您系统为6.0以下，无法使用变速功能");
                }

                SharedPreferences.Editor editor=sp.edit();
                editor.putFloat("ddspeed",ddSpeed);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogK, int whichButton) {
                AlertDialog dialog = (AlertDialog) dialogK;

                SharedPreferences.Editor editor = sp.edit();

                // Looks up rbDY1 to rbDY3 by name, and whichever is checked becomes ddType. The
                // layout must define all three IDs, or findViewById returns null and isChecked
                // throws.
                for (int b = 1; b <= 3; b++) {
                    int btnDyrId = getResources().getIdentifier("rbDY"+b, "id", getPackageName());
                    RadioButton rbTmp = (RadioButton) dialog.findViewById(btnDyrId);
                    if (rbTmp.isChecked()) {
                        ddType=b;
                        editor.putInt("ddtype",ddType);
                        editor.commit();
                    }
                }

                Switch swDD = (Switch) dialog.findViewById(R.id.swDDPos);
                // New frame settings appear on buttons when initData rebuilds the page, and on
                // cleared buttons through setDDBtnClear.
                ddPos=swDD.isChecked();
                editor.putBoolean("ddpos",ddPos);
                editor.commit();
            }
        });

        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog adTX=builder.create();
        adTX.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches that reach the activity itself go to the fling detector, and its result reports
        // whether they were consumed.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Buying requires a login. productID is the stored book ID, and BuySetting.buyProduct handles
     * the purchase. checkPay picks up the result on resume only if 'paystatus' has been set to 1
     * again.
     */
    private void btnBuyClick(View view) {
        String openid=sp.getString("openid","");
        if ("".equals(openid)){
            CommonTool.goToLogin(PDFBookActivity.this);
        }else{
            productID=sp.getString("bookid","1");
            //调用安卓支付插件
            BuySetting.buyProduct(productID,openid,PDFBookActivity.this);
        }
    }

    //初始化显示
    public void initData(boolean isauto) throws JSONException {
        // Rebuilds the page: enforces the free-page limit, moves the PDF, toggles the navigation
        // buttons, resolves the unit, recreates the dd and sentence buttons, and starts the first
        // clip when isauto is true. curDDIndex is reset to -1 so no old index stays highlighted.
        curDDIndex=-1;
        //处理购买结果
        if (!hasBuy & pageIndex >(int)(jArrLesson.length()*Const.freeRate)){ //判断分享
            long opentime=sp.getLong("opentime",0);
            Boolean isopen=false;
            if (opentime!=0){
                long now=new Date().getTime();
                long days= now -opentime;
                // The difference is in milliseconds and is compared with freeDay days converted to
                // milliseconds. A zero or negative difference also counts as expired, and the
                // stored time is removed.
                if (days>0 && days < Const.freeDay*24*3600*1000){
                    isopen = true;
                }else {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("opentime");
                    editor.commit();
                }
            }
            if (!isopen) {
                CommonTool.showLongToast(this, getString(R.string.buytip));
                pageIndex = (int) (jArrLesson.length() * Const.freeRate);
            }
        }

        imgPage.jumpTo(pageIndex,true);
        if(pageIndex==0) {
            btnPre.setVisibility(View.INVISIBLE);
        }else{
            btnPre.setVisibility(View.VISIBLE);
        }

        // On the last page the next button hides; with a single page both buttons hide.
        if(pageIndex==jArrLesson.length()-1) {
            btnNext.setVisibility(View.INVISIBLE);
        }else {
            btnNext.setVisibility(View.VISIBLE);
        }

        //根据目录切换单元页
        for (int i =lstForder.size()-1; i>=0 ; i--) {
            // Scans from the end for the last contents entry whose page (slot 1, one-based) is at
            // or before the current page. With entries on pages 1, 5 and 12 and pageIndex 6 (page
            // 7), the entry on page 5 wins; slot 2 becomes the unit key and slot 0 the title.
            Object[] m = lstForder.get(i);
            int iCurPage=(int)m[1];
            if ((pageIndex+1)>=iCurPage) {
                strUnit = (String) m[2];
                strTitle = (String) m[0];
                break;
            }
        }

        JSONObject jObjLesson= jArrLesson.getJSONObject(pageIndex);
        String sImg = jObjLesson.getString("img"); //当前页图片Url

        // Old hotspot buttons are dropped without requesting a layout; the addView calls below
        // trigger one.
        relativeLayout.removeAllViewsInLayout();
        int imgWidth = imgPage.getWidth();
        int imgHeigh = imgPage.getHeight();

        //点读
        if(jObjDD.has(sImg)) {
            arrRects = jObjDD.getJSONArray(sImg);
            if (arrRects.length() > 0) {
                // The info label hides once the page has rectangles and shows when the page has no
                // entry in jObjDD.
                lblInfo.setVisibility(View.INVISIBLE);
                for (int i = 0; i < arrRects.length(); i++) {
                    JSONObject obj = arrRects.getJSONObject(i);
                    JSONArray arr = obj.getJSONArray("rect");
                    // Rects are fractions of the PDF view's size. In a 1000x1500 view, [0.1, 0.2,
                    // 0.3, 0.05] gives a button at left 100 and top 300 that is 300 wide and 75
                    // high. The tag 'ddN' stores its index into arrRects.
                    double l = arr.getDouble(0);
                    int leftmargin = (int) (l * imgWidth);

                    double t = arr.getDouble(1);
                    int topmargin = (int) (t * imgHeigh);

                    double w = arr.getDouble(2);
                    int btnWidth = (int) (w * imgWidth);

                    double h = arr.getDouble(3);
                    int btnHeight = (int) (h * imgHeigh);

                    Button btnTmp = new Button(this);
                    btnTmp.setTag(String.format("dd%d", i));
                    if (ddPos) {
                        btnTmp.setBackgroundResource(R.drawable.dd_sharp_kuang);
                    } else {
                        btnTmp.setBackgroundColor(Color.TRANSPARENT);
                    }

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);

                    btnTmp.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                bookBtnClick(view);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                    layoutParams.leftMargin = leftmargin;
                    layoutParams.topMargin = topmargin;

                    relativeLayout.addView(btnTmp, layoutParams);
                }
            }
        }else{
            lblInfo.setVisibility(View.VISIBLE);
        }

        //句句
        int iWidth=(int)(imgWidth*0.08);
        // Sentence buttons are squares 8% of the view's width, pinned 2 px from the right edge,
        // and only the rect's second value, the top fraction, is used. In a 1000x1500 view, a top
        // of 0.4 gives an 80x80 button 600 px down.
        if(jObjJJ.has(sImg)) {
            btnFZKT.setVisibility(View.VISIBLE);
            JSONArray arr1=jObjJJ.getJSONArray(sImg);
            for (int i = 0; i < arr1.length(); i++) {
                Button btn=new Button(this);
                btn.setBackgroundResource(R.drawable.jiangjie);
                JSONObject obj1=arr1.getJSONObject(i);
                JSONArray arr=obj1.getJSONArray("rect");

                double t=arr.getDouble(1);
                double topmargin=imgPage.getHeight()*t;

                btn.setTag(String.format("jj%d", i));
                RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(iWidth, iWidth);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            bookBtnJJClick(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                layoutParams.rightMargin=2;
                layoutParams.topMargin=(int)topmargin;//单位为px
                relativeLayout.addView(btn, layoutParams);
            }
        }else {
            btnFZKT.setVisibility(View.INVISIBLE);
        }

        // Auto-start follows the current mode: dd mode starts from dd0, sentence mode from jj0. A
        // page without the matching button starts nothing.
        if (isauto) {
            if (isBookMp3) {
                String sBtnId = String.format("dd%d", 0);
                View btnTmp = relativeLayout.findViewWithTag(sBtnId);
                if (btnTmp!=null){
                    bookBtnClick(btnTmp);
                }
            }else {
                String sBtnId = String.format("jj%d", 0);
                View btnTmp = relativeLayout.findViewWithTag(sBtnId);
                if (btnTmp!=null){
                    bookBtnJJClick(btnTmp);
                }
            }
        }
    }

    /**
     * Finds where a clip shared with the following pages stops being used. If the next page uses
     * the same mp3, it returns the 'time' of that page's first rect, recursing past pages with no
     * rects. Otherwise, or on the last page, it returns 10000000. Pages 3 and 4 on clip A, with
     * page 4's first rect at 12.5, give 12.5 for page 3.
     */
    double foundMp3EndTime(String mp3,int iLessonIndex) throws JSONException {
        double endTime=10000000;
        if (iLessonIndex<jArrLesson.length()-1){
            JSONObject jObjLesson = jArrLesson.getJSONObject(iLessonIndex+1);
            String sNextMp3 = null;
            sNextMp3 = jObjLesson.getString("mp3");
            if (sNextMp3.equals(mp3)) {
                JSONArray nextRects = jObjLesson.getJSONArray("rects");
                if (nextRects.length()>0){
                    JSONObject rectObj=nextRects.getJSONObject(0);
                    endTime= rectObj.getDouble("time");
                }else {
                    endTime= foundMp3EndTime(mp3,iLessonIndex+1);
                }
            }
        }
        return endTime;
    }

    /**
     * Restores the previous sentence button's idle image, hides the progress bar and marks no
     * sentence as current.
     */
    private void setPreJJStatus(){
        String sBtnId = String.format("jj%d", curJJIndex);
        Button btnTmp = (Button) relativeLayout.findViewWithTag(sBtnId);
        if (btnTmp!=null){
            btnTmp.setBackgroundResource(R.drawable.jiangjie);
        }
        progressBar.setVisibility(View.INVISIBLE);
        curJJIndex=-1;
    }

    //句句按钮
    private void bookBtnJJClick(View view) throws JSONException {
        // Handles a 'jjN' tap: clears any dd highlight and tooltip, moves the highlight to this
        // sentence and plays that sentence's 'mp3' from jObjJJ. The study key is set to the unit
        // with a '-kwjj' suffix.
        app.curStudyKey = String.format("%s-kwjj",strUnit);
        setDDBtnClear();

        curDDIndex=-1;
        String sBtnId=view.getTag().toString();
        int jjIndex = Integer.parseInt(sBtnId.replace("jj",""));
        // A repeated tap on the active sentence skips the reset and simply replays the clip.
        if (curJJIndex!=jjIndex){
            if (curJJIndex!=-1) {
                setPreJJStatus();
            }
        }

        btnFZKT.setImageResource(R.drawable.fzktp);
        ((Button) view).setBackgroundResource(R.drawable.jjbf);
        progressBar.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.INVISIBLE);

        curJJIndex=jjIndex;
        // Must be false before playMp3 so playMp3File installs the sentence completion listener,
        // which calls GoNextJJ, and sets the seek bar's range.
        isBookMp3=false;

        JSONObject jObjLesson = jArrLesson.getJSONObject(pageIndex);
        String sUrl = jObjLesson.getString("img"); //当前页图片Url
        JSONArray arr=jObjJJ.getJSONArray(sUrl);
        JSONObject jObjT=arr.getJSONObject(jjIndex);
        String mp3=jObjT.getString("mp3");
        preMp3=mp3;
        playMp3(mp3);

        if (tooltip!=null){
            tooltip.hide();
            tooltip=null;
        }
    }

    /**
     * Restores the idle look of the dd button at curDDIndex. With curDDIndex at -1 no tag matches
     * and nothing changes.
     */
    void setDDBtnClear(){
        String sBtnId=String.format("dd%d",curDDIndex);
        View btnTmp = relativeLayout.findViewWithTag(sBtnId);
        if (btnTmp!=null) {
            if (ddPos) {
                btnTmp.setBackgroundResource(R.drawable.shapegray);
            } else {
                btnTmp.setBackgroundResource(R.drawable.shapeclear);
            }
        }
    }

    /**
     * The single visible hint. Every dd tap and segment change hides it before making a new one,
     * and a sentence tap hides it.
     */
    Tooltip.TooltipView tooltip;
    /**
     * Handles a 'ddN' tap: clears the sentence state, highlights the button, records its index in
     * curDDIndex and plays that rect's mp3 in dd mode. Unless ddType is 3, it then anchors a
     * tooltip under the button, with text taken from jObjDict for the same audio ID.
     */
    private void bookBtnClick(View view) throws JSONException {
        app.curStudyKey = String.format("%s-dd",strUnit);
        setDDBtnClear();

        if (curJJIndex!=-1) {
            setPreJJStatus();
        }

        btnPlay.setVisibility(View.VISIBLE);
        btnFZKT.setImageResource(R.drawable.fzkt);
        progressBar.setVisibility(View.INVISIBLE);

        view.setBackgroundResource(R.drawable.shape);
        String sBtnId=view.getTag().toString();
        int ddIndex=Integer.parseInt(sBtnId.replace("dd",""));
        curDDIndex=ddIndex;

        JSONObject rectObj=arrRects.getJSONObject(ddIndex);
        String sUrl= rectObj.getString("mp3");

        // Set before playMp3 so playMp3File chooses the dd completion listener, which waits 2 s
        // and calls GoNextDD.
        isBookMp3=true;
        playMp3(sUrl); //播放点读音频

        if (tooltip!=null){
            tooltip.hide();
            tooltip=null;
        }

        if (ddType != 3) {
            // The hint closes on a touch inside it; its 3,000,000 ms timeout keeps it up for 50
            // minutes. maxWidth keeps it within the overlay's width.
            tooltip = Tooltip.make(this,
                    new Tooltip.Builder(101)
                            .anchor(view, Tooltip.Gravity.BOTTOM)
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 3000000L)
                            .fitToScreen(true)
                            .maxWidth(relativeLayout.getWidth())
                            .withOverlay(false)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .toggleArrow(true).build()
            );

            String strMeaning=jObjDict.getString(sUrl);
            if (strMeaning!=null){
                String[] strWords=strMeaning.split("☆");
                if (ddType == 1) {
                    // With ddType 1 the tooltip shows part 2 of the split entry; otherwise parts 0
                    // and 1 on two lines. An entry with fewer parts throws
                    // ArrayIndexOutOfBoundsException.
                    tooltip.setText(strWords[2]);//仅汉语
                } else {
                    tooltip.setText(String.format("%s\n%s", strWords[0], strWords[1]));//汉英结合
                }
                tooltip.show();
            }
        }
    }

    private static final String DDPos = "ddpos";
    /**
     * Segment start times in seconds for the current dd clip, expected in ascending order. The
     * Runnable tracks segments only while this is non-null.
     */
    private double[] lstTime;
    /**
     * Both completion listeners read it; when true, the automatic advance is skipped.
     */
    Boolean needStop;
    private int TIME = 200; //刷新间隔，毫秒
    /**
     * Polls the player every TIME ms. In sentence mode it moves the seek bar to the position in
     * whole seconds. In dd mode, when lstTime is set, it finds the segment holding the position,
     * moves the highlight and tooltip to it, skips segments marked 'show' 0, and turns the page
     * once playback passes the last time.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!isBookMp3) {
                // The Runnable reschedules itself before any work, so a thrown exception does not
                // end the loop; only removing the handler's callbacks does.
                handler.postDelayed(this, TIME);//自动更新进度条
                try {
                    if (!isDrag) {
                        progressBar.setProgress(player.getCurrentPosition()/1000);// 设置进度条信息
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    System.out.println("exception...");
                }
            }else {
                handler.postDelayed(this, TIME);
                if (lstTime==null) return;
                try {
                    double lCurrent = (double)player.getCurrentPosition() / 1000;
                    Log.d("time", String.format("%f", lCurrent));

                    int curIndex = 0;
                    boolean found = false;
                    // Finds i with lstTime[i] < t < lstTime[i+1], strict on both ends. With
                    // lstTime {0, 2.5, 5.0} and t = 3.1, segment 1 is current. A t of exactly 2.5,
                    // or one beyond 5.0, matches no segment and gives -1.
                    for (int i = 0; i < lstTime.length - 1; i++) {
                        if (lCurrent > lstTime[i] && lCurrent < lstTime[i + 1]) {
                            found = true;
                            curIndex = i;
                            break;
                        }
                    }

                    if ((!found)) {
                        curIndex=-1;
                    }

                    // A segment whose 'show' is 0 is not highlighted. Playback pauses, and the
                    // following button, dd(curIndex+1), is tapped instead, which plays that
                    // button's own clip.
                    if (curIndex!=-1 && arrRects.getJSONObject(curIndex).getInt("show")==0){
                        String sBtnId = String.format("dd%d", curIndex + 1);
                        View btnTmp = relativeLayout.findViewWithTag(sBtnId);

                        if (btnTmp != null) {
                            player.pause();
                            bookBtnClick(btnTmp);
                        }
                    }else {
                        //自动切换提示
                        if (curIndex != curDDIndex) {
                            // The highlight moves only when the segment changes, so the tooltip is
                            // not rebuilt every 200 ms. Its text here comes from the rect's own
                            // 'cn' or 'en' field, not from the dictionary.
                            setDDBtnClear();
                            String sBtnId=String.format("dd%d",curIndex);
                            curDDIndex = curIndex;
                            View btnTmp = relativeLayout.findViewWithTag(sBtnId);
                            if (btnTmp!=null) {
                                btnTmp.setBackgroundResource(R.drawable.shape);
                                JSONObject rectObj = arrRects.getJSONObject(curIndex);

                                if (tooltip!=null){
                                    tooltip.hide();
                                    tooltip=null;
                                }

                                if (ddType != 3) {
                                    tooltip = Tooltip.make(PDFBookActivity.this,
                                            new Tooltip.Builder(101)
                                                    .anchor(btnTmp, Tooltip.Gravity.BOTTOM)
                                                    .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 3000000L)
                                                    .fitToScreen(true)
                                                    .maxWidth(relativeLayout.getWidth())
                                                    .withOverlay(false)
                                                    .withStyleId(R.style.ToolTipLayoutCustomStyle)
                                                    .toggleArrow(true).build()
                                    );
                                    if (ddType == 1) {
                                        tooltip.setText(rectObj.getString("cn"));//仅汉语
                                    } else {
                                        tooltip.setText(rectObj.getString("en"));//英语
                                    }
                                    tooltip.show();
                                }
                            }
                        }
                    }

                    // Past the last boundary the page advances and initData(true) starts the next
                    // page's first clip. On the last page nothing happens and polling continues.
                    if (!found && lCurrent > lstTime[lstTime.length - 1]) { //如果播放结束了
                        if(pageIndex<jArrLesson.length()-1) {
                            pageIndex++;
                            try {
                                initData(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    System.out.println("exception...");
                }
            }
        }
    };

    /**
     * Writes the PicRes blob with the given ID to a temp file in the cache directory and returns
     * it, or null when the row is missing or writing fails. Blobs over 1,000,000 bytes are read in
     * 1-based SUBSTR slices so no single row fills the cursor window: 2,500,000 bytes become reads
     * at 1, 1000001 and 2000001 with lengths 1,000,000, 1,000,000 and 500,000.
     */
    private File loadPDF(String sID) {
        // Reopens the database with the same password if it has been closed.
        if (!db.isOpen()) {
            db = dbHelper.getReadableDatabase(Const.dbPassword);
        }
        File f=null;
        String sql = "SELECT IFNULL(LENGTH( Data),0) from PicRes where ID=?";
        Cursor cursor = db.rawQuery(sql, new String[]{sID});
        if (cursor != null && cursor.moveToFirst()) {
            int iLen = cursor.getInt(0);
            cursor.close();
            if (iLen > 1000000) {
                int allPage = iLen / 1000000;
                if (iLen % 1000000 != 0) allPage++;
                try {
                    f=File.createTempFile("tmp", "pdf", getCacheDir());
                    f.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(f);
                    for (int i = 0; i < allPage; i++) {
                        int badd = i * 1000000;
                        int blen = 1000000;
                        if (i == allPage - 1) blen = iLen - badd;
                        sql = "select SUBSTR(Data,?,?) from PicRes where ID=?";
                        Cursor cursor1 = db.rawQuery(sql, new String[]{String.format("%d", badd + 1), String.format("%d", blen), sID});
                        if (cursor1.moveToFirst()) {
                            fos.write(cursor1.getBlob(0));
                        }
                        cursor1.close();
                    }
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    String sSql = "select Data from PicRes where ID=?";
                    Cursor cursor2 = db.rawQuery(sSql, new String[]{sID});
                    if (cursor2.moveToFirst()) {
                        byte[] info=cursor2.getBlob(0);
                        f = File.createTempFile("tmp", "pdf", getCacheDir());
                        f.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(info);
                        fos.close();
                    }
                    cursor2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return f;
    }

    PDFView.Configurator config;

    //播放音频
    private void playMp3(String mp3) {
        // Copies the Mp3Res blob with this ID to a temp file, using the same 1,000,000-byte
        // slicing as loadPDF, passes it to playMp3File and then deletes it. A missing row plays
        // nothing and leaves the current player as it was.
        if (!db.isOpen()) {
            db = dbHelper.getReadableDatabase(Const.dbPassword);
        }
        String sql = "SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?";
        Cursor cursor = db.rawQuery(sql, new String[]{mp3});
        if (cursor != null && cursor.moveToFirst()) {
            int iLen = cursor.getInt(0);
            cursor.close();
            if (iLen > 1000000) {
                int allPage = iLen / 1000000;
                if (iLen % 1000000 != 0) allPage++;
                try {
                    File f=File.createTempFile("tmp", "mp3", getCacheDir());
                    f.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(f);
                    for (int i = 0; i < allPage; i++) {
                        int badd = i * 1000000;
                        int blen = 1000000;
                        if (i == allPage - 1) blen = iLen - badd;
                        sql = "select SUBSTR(Data,?,?) from Mp3Res where ID=?";
                        Cursor cursor1 = db.rawQuery(sql, new String[]{String.format("%d", badd + 1), String.format("%d", blen), mp3});
                        if (cursor1.moveToFirst()) {
                            fos.write(cursor1.getBlob(0));
                        }
                        cursor1.close();
                    }
                    fos.close();
                    playMp3File(f);
                    f.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    String sSql = "select Data from Mp3Res where ID=?";
                    Cursor cursor2 = db.rawQuery(sSql, new String[]{mp3});
                    if (cursor2.moveToFirst()) {
                        byte[] info=cursor2.getBlob(0);
                        File f = File.createTempFile("tmp", "mp3", getCacheDir());
                        f.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(info);
                        fos.close();
                        playMp3File(f);
                        f.delete();
                    }
                    cursor2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Starts the file through the bound service and takes the service's MediaPlayer as player.
     * Removing all handler callbacks first cancels the old polling Runnable and any pending
     * 2-second GoNextDD post, so only the listener and loop for this clip remain. On API 23 and
     * later the stored speed is reapplied; a failure there is ignored, and the clip plays at
     * normal speed.
     */
    private void playMp3File(File mp3){
            handler.removeCallbacksAndMessages(null);
            try {
                iMusicPlay.playMusic(mp3);
                player = iMusicPlay.getMediaPlayer();

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    float ddspeed=sp.getFloat("ddspeed",(float)1.0);
                    try {
                        player.setPlaybackParams(player.getPlaybackParams().setSpeed(ddspeed));
                    }catch (Exception ex){}
                }

                // In sentence mode, completion moves to the next sentence, and the seek bar's
                // maximum becomes the duration in whole seconds (95,400 ms gives 95). In dd mode,
                // completion waits 2,000 ms and, if autoPlay is 1, goes to the next dd button.
                if (!isBookMp3) {
                    handler.postDelayed(runnable, TIME);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            if (!needStop) {
                                GoNextJJ();
                            }
                        }
                    });
                    progressBar.setMax(player.getDuration()/1000);// 设置进度条最大值，单位为秒
                }else{
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            if (autoPlay ==1) { //自动顺序播放
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (!needStop) {
                                            GoNextDD();
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    });
                    handler.postDelayed(runnable, TIME);
                }
            } catch (Exception e) {
                // Any exception while starting the clip is printed, and no completion listener or
                // polling is set up.
                e.printStackTrace();
            }
    }

    /**
     * Taps the button after curDDIndex. When the page has no such button, it advances the page,
     * and initData(true) starts the new page at dd0 because isBookMp3 stays true. On the last page
     * the sequence stops.
     */
    private void GoNextDD(){
        String sBtnId=String.format("dd%d", curDDIndex+1);
        View btnTmp = relativeLayout.findViewWithTag(sBtnId);
        if (btnTmp!=null) {
            try {
                bookBtnClick(btnTmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            if(pageIndex<jArrLesson.length()-1) {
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
     * Sentence counterpart of GoNextDD: plays jj(curJJIndex+1), or advances to the next page,
     * where initData(true) starts at jj0 because isBookMp3 stays false.
     */
    private void GoNextJJ(){
        String sBtnId=String.format("jj%d", curJJIndex+1);
        View btnTmp = relativeLayout.findViewWithTag(sBtnId);
        if (btnTmp!=null) {
            try {
                bookBtnJJClick(btnTmp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            if(pageIndex<jArrLesson.length()-1) {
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
     * Flattened contents entries built in onCreate. initData and the contents dialog read slot 0
     * as the title, slot 1 as the one-based page and slot 2 as the unit key.
     */
    private ArrayList<Object[]> lstForder;
    /**
     * Opens the contents list with the current page's entry selected. That is the first entry
     * whose page equals pageIndex+1, or else the entry before the first one starting later. With
     * pages 1, 5 and 12 and pageIndex 6, index 1 is selected. When every entry starts earlier and
     * none matches, nothing is selected (-1).
     */
    private void btnOpenForder() {
        int iSelectid=-1;
        for (int i =0; i<lstForder.size();i++ ) {
            Object[] m = lstForder.get(i);

            if (pageIndex==((int)m[1]-1)){
                if (iSelectid==-1) {
                    iSelectid=i;
                }
            }else if (pageIndex<((int)m[1]-1)){
                if (iSelectid==-1){
                    iSelectid=Math.max(i-1,0);
                }
            }
        }

        if (pageIndex==-1){
            iSelectid=lstForder.size()-1;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.forder_view, null);

        unitList = (ListView) dialogView.findViewById(R.id.unitList);
        MyAdapter  adapter=new MyAdapter(this);
        adapter.setSelectItem(iSelectid);
        unitList.setAdapter(adapter);
        unitList.setSelection(iSelectid);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                Object[] m=lstForder.get(position);
                // Tapping an entry jumps to its page, converting from one-based (page 5 becomes
                // index 4). initData still applies the purchase limit, and the dialog is then
                // closed through adTX.
                pageIndex=(int)m[1]-1;
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adTX.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("目录");
        builder.setView(dialogView);
        builder.setPositiveButton("取消", null);
        adTX = builder.create();
        adTX.show(); //显示目录
    }

    /**
     * Lists lstForder directly, one row per entry, showing the title, the page number when it is
     * above 0, and a highlight on selectItem. Rows are recycled through convertView, so each call
     * sets both the text and the background.
     */
    public class MyAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private int selectItem = -1;

        public MyAdapter(Context context){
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

        public void setSelectItem(int i){
            this.selectItem = i;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.unitlist, null);
            }
            TextView unitName = (TextView) convertView.findViewById(R.id.unitName);

            Object[] m = lstForder.get(position);

            unitName.setText(m[0].toString());

            TextView page = (TextView) convertView.findViewById(R.id.page);
            int ipage=(int)m[1];
            if (ipage>0) {
                page.setText(String.format("%d", ipage));
            }else {
                page.setText("");
            }
            if(position == selectItem){
                convertView.setBackgroundColor(Color.parseColor("#86D6FB"));
            }else{
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }

    private GestureDetector.OnGestureListener onGestureListener=new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A horizontal fling of more than 20 px turns the page: a negative distance (right to
            // left) goes forward and a positive one goes back, both within the page range.
            // Velocity and vertical movement are not checked, and every fling with both events is
            // reported as consumed.
            if (e1==null || e2==null) return false;

            Float xe=e2.getX();
            Float x1=e1.getX();
            Float xdis=xe-x1;

            if (xdis<-2*10){
                if(pageIndex<jArrLesson.length()-1) {
                    pageIndex++;
                    try {
                        initData(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else if(xdis>2*10){
                if(pageIndex>0) {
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

    /**
     * 复制数据库所用
     * @param input
     * @param output
     * @throws IOException
     */
    public void CopyDB(InputStream input, OutputStream output) throws IOException {
        // Copies input to output in 1,024-byte blocks until read returns 0 or -1, then closes both
        // streams, so callers cannot reuse them.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        input.close();
        output.close();
    }

    void showDialog(String sTip){
        // Creates one cancelable ProgressDialog on first use and reuses it for later messages; any
        // exception while showing it is swallowed.
        try {
            if (dialog == null) {
                dialog = new ProgressDialog(this);
                dialog.setCancelable(true);
            }
            dialog.setMessage(sTip);
            dialog.show();
        }catch (Exception e){

        }
    }

    void hideDialog(){
        // Dismisses the shared dialog only when it is showing, and swallows errors from dismiss.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            }catch (Exception e){}
        }
    }

    //安装支付插件函数 no use
    void installBmobPayPlugin(String fileName) {
        try {
            InputStream is = getAssets().open(fileName);
            File file = new File(Environment
                    .getExternalStorageDirectory()+ File.separator+ fileName+".apk");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + file),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
