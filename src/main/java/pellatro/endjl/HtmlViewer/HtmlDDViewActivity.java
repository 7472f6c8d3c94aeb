/*
 * Shows one entry of a JSON list, passed in through the launching intent, as a column of tappable
 * text lines and plays that entry's audio with the current line highlighted and its note shown in
 * a tooltip. initData rebuilds the page from the database record for pageIndex, and bookBtnClick
 * plays from a tapped line's start time. A Runnable posted to the Handler every TIME ms then reads
 * the MediaPlayer position and moves the highlight. Audio goes through a bound MusicService, so
 * iMusicPlay is only usable after onStart's bindService connects. Buttons, swipes and the list
 * dialog all change pageIndex and call initData, which also enforces the free-page limit when
 * nothing was bought.
 */
package pellatro.endjl.HtmlViewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.DJLApplication;
import pellatro.endjl.Login.LoginActivity;
import pellatro.endjl.R;
import pellatro.endjl.tools.BuySetting;
import pellatro.endjl.tools.CommonTool;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DBOpt;
import pellatro.endjl.tools.IMusicPlay;
import pellatro.endjl.tools.MusicService;
import pellatro.endjl.tools.SaveJSON;
import pellatro.endjl.tools.ServerDataCallBack;

public class HtmlDDViewActivity extends AppCompatActivity {
    /**
     * Shared application object; the activity sets its isCounting flag in onStart and onStop and
     * its curStudyKey on every line tap.
     */
    DJLApplication app;
    /**
     * Holds whichever dialog was shown last, the settings dialog or the list dialog; the list's
     * item click dismisses it, so it must refer to the list dialog at that moment.
     */
    AlertDialog adTX;
    ProgressDialog dialog;
    String strUnit="";
    String strTitle="";
    String tangID;
    String forderTitle;
    int PLUGINVERSION=7;

    /**
     * Index of the highlighted "jj"-tagged button, or -1; set to -1 in onCreate and reset to -1 by
     * setPreJJStatus.
     */
    int curJJIndex;
    /**
     * Index of the highlighted line, matching the "dd<index>" view tag, or -1 when none is
     * highlighted; reset to -1 on each page rebuild.
     */
    int curDDIndex;
    /**
     * Start times in seconds of each line, plus one extra end slot; line i plays from lstTime[i]
     * to lstTime[i+1].
     */
    private double[] lstTime;
    Boolean hasBuy=false;

    Handler handler=new Handler();
    TimerTask task;
    Timer timer;
    private Tooltip.TooltipView tooltip;
    /**
     * Position of the shown entry within arrItems; every navigation path changes it before calling
     * initData.
     */
    private int pageIndex;
    /**
     * Preference key for the saved page number; onCreate replaces it with "curpage" followed by
     * the book id.
     */
    private String curPage="curPage";

    private SharedPreferences sp;
    private String productID;
    private JSONArray jArrLesson;
    private JSONArray arrItems;
    private TextView lblInfo;
    TextView lblIndex;
    private ImageButton btnPlay;
    private MediaPlayer player;
    private IMusicPlay iMusicPlay;
    Boolean isBookMp3=false;
    String bookid;
    private SQLiteDatabase db;
    private ImageButton btnBuy,btnPre,btnNext,btnForder;
    ImageButton btnHB,btnQHK;
    private JSONObject jObjJJ;
    private ListView unitList;
    private RelativeLayout relativeLayout;
    private double price;
    private String orderID;
    private GestureDetector gestureDetector;
    private int ddType;
    private SeekBar progressBar;
    SaveJSON saveJSON;
    /**
     * Book-scoped sets of entry ids mapped to the time they were added, loaded from and saved back
     * to SaveJSON under "finish"+bookid and "qhk"+bookid.
     */
    private JSONObject objHB,objQHK;
    /**
     * Id of the audio now loaded in the player; bookBtnClick compares it to decide between seeking
     * and loading a new file, and "" forces a reload.
     */
    private String preMp3;
    /**
     * Polling period in milliseconds of the highlight Runnable, and the delay before its first
     * run.
     */
    private int TIME=200;
    JSONArray arrShiJuList;


    /**
     * Settings mirrored from SharedPreferences ("showdd", "autodd", "autopage"); isDrag is true
     * while the progress SeekBar is being dragged.
     */
    boolean isDDKuang,isAutoPlay,isAutoPage,isDrag;

    /**
     * Sync loop on the main thread: it posts itself again first, so an exception inside one pass
     * does not end the loop; only handler.removeCallbacks stops it.
     */
    Runnable runnable=new Runnable() {
        @Override
        public void run() {
            try {
                handler.postDelayed(this,TIME);
                int currentPosition=player.getCurrentPosition();
                double curTime=currentPosition*1.0/1000;
                Log.d("time",String.format("%f",curTime));
                boolean isFound=false;
                int foundIndex=-1;
                // Finds the segment that holds the playback time, with both ends excluded; with
                // lstTime {0, 3.5, 7.2, 10000} and curTime 4.0 the result is index 1, while
                // exactly 3.5 matches no segment and leaves foundIndex at -1.
                for (int i=0;i<lstTime.length-1;i++){
                    double minTime=lstTime[i];
                    double maxTime=lstTime[i+1];
                    if (curTime>minTime && curTime<maxTime){
                        isFound=true;
                        foundIndex=i;
                        break;
                    }
                }

                // Only redraws when the segment changes; a -1 result clears the old highlight and
                // sets curDDIndex to -1, and no view has the tag "dd-1".
                if (foundIndex!=curDDIndex){
                    setDDBtnClear();
                    String strBtnTag=String.format("dd%d",foundIndex);
                    curDDIndex=foundIndex;
                    View currentBtn=relativeLayout.findViewWithTag(strBtnTag);
                    if (currentBtn!=null) {
                        // Highlights the new line and replaces any open tooltip with one anchored
                        // below it, shown only when the line's "s" text is not blank and ddType is
                        // not 3.
                        currentBtn.setBackgroundResource(R.drawable.shape);
                        JSONObject objSJ = arrShiJuList.getJSONObject(foundIndex);
                        if (tooltip!=null){
                            tooltip.hide();
                            tooltip=null;
                        }
                        if (ddType!=3) {
                            tooltip = Tooltip.make(
                                    HtmlDDViewActivity.this,
                                    new Tooltip.Builder(101)
                                            .anchor(currentBtn, Tooltip.Gravity.BOTTOM)
                                            .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 3000* 1000)
                                            .fitToScreen(true)
                                            .maxWidth(relativeLayout.getWidth())
                                            .withOverlay(false)
                                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                                            .toggleArrow(true)
                                            .build()
                            );
                            if (!objSJ.getString("s").trim().isEmpty()) {
                                tooltip.setText(objSJ.getString("s"));
                                tooltip.show();
                            }
                        }
                    }
                }
                // Past the last time slot with no match: moves to the next page if one exists and
                // rebuilds it.
                if (!isFound && curTime>lstTime[lstTime.length-1]){
                    if (pageIndex<jArrLesson.length()-1){
                        pageIndex++;
                        try {
                            initData(false);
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
    };


    /**
     * Horizontal fling paging: a right-to-left swipe (negative x distance) goes forward and a
     * left-to-right swipe goes back, each kept within arrItems and followed by an initData
     * rebuild.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // Fling events can arrive without a start event, so they are ignored instead of
            // dereferenced.
            if (e1 == null || e2 == null)
                return false;
            float mx = e2.getX() - e1.getX();
            if (mx < 0) {
                if (pageIndex<arrItems.length()-1){
                    pageIndex++;
                    try {
                        initData(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (mx > 0) {
                if (pageIndex>0){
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
     * Stops playback and detaches from the service; removing the Runnable here ends the highlight
     * loop, and clearing preMp3 makes the next line tap load the file again.
     */
    private void stopServicePlay() {
        if (iMusicPlay !=null){
            iMusicPlay.stopPlay();
            iMusicPlay =null;
        }
        player=null;
        preMp3="";
        handler.removeCallbacks(runnable);
        if (connection !=null){
            unbindService(connection);
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Re-checks the purchase when the user returns, for example from the purchase flow started
        // in btnBuyClick.
        checkPay();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases the audio service binding before the encrypted database handle is closed.
        stopServicePlay();
        if (db!=null){
            db.close();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(HtmlDDViewActivity.this, MusicService.class);
        // BIND_AUTO_CREATE starts MusicService if needed; iMusicPlay is only filled in later, when
        // the connection callback runs.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        app.isCounting=true;
    }

    @Override
    protected void onStop(){
        super.onStop();
        //保存当前浏览页面号
        SharedPreferences.Editor edit=sp.edit();
        // Saves pageIndex under the book-scoped key built in onCreate, using commit so the write
        // finishes before onStop returns.
        edit.putInt(curPage,pageIndex);
        edit.commit();
        app.isCounting=false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_ddview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app=(DJLApplication)getApplication();

        curJJIndex=-1;
        curDDIndex=-1;
        isBookMp3=false;
        preMp3="";

        // The intent carries the opened entry's id, the list title and the whole list as a JSON
        // string; pageIndex starts at the entry whose "id" matches, or 0 when none does.
        tangID=getIntent().getStringExtra("id");
        forderTitle=getIntent().getStringExtra("title");
        String strArr=getIntent().getStringExtra("arrstr");
        try {
            arrItems=new JSONArray(strArr);
            //查找当前ID是当前数组的第几项
            pageIndex=0;
            for (int i=0;i<arrItems.length();i++){
                JSONObject item=arrItems.getJSONObject(i);
                if (tangID.contentEquals(item.getString("id"))){
                    pageIndex=i;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The book id read from the app's private preferences scopes the page key and both id
        // sets, so each book keeps its own progress and lists.
        sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        bookid = sp.getString("bookid", "");
        curPage=String.format("curpage%s",bookid);
        saveJSON=new SaveJSON(this);
        objQHK=saveJSON.readLocalJsonObj("qhk"+bookid);
        if (objQHK==null){
            objQHK=new JSONObject();
        }
        objHB=saveJSON.readLocalJsonObj("finish"+bookid);
        if (objHB==null){
            objHB=new JSONObject();
        }
        hasBuy=false;

        btnBuy=(ImageButton)findViewById(R.id.btnBuy);
        lblInfo= (TextView) findViewById(R.id.lblInfo);
        //检测是否购买过
        hasBuy=BuySetting.checkIsBuy(bookid,this, new ServerDataCallBack() {
            @Override
            public void onFetchComplete(String data) {
                hasBuy=Boolean.parseBoolean(data);
                if (hasBuy) {
                    btnBuy.setVisibility(View.INVISIBLE);
                }else{
                    btnBuy.setVisibility(View.VISIBLE);
                }
            }
        });
        // The click listener is only attached when the first answer says "not bought"; a later
        // "bought" answer just hides the button.
        if (!hasBuy) {
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnBuyClick(view);
                }
            });
        }else{
            btnBuy.setVisibility(View.INVISIBLE);
        }
        lblIndex= (TextView) findViewById(R.id.lblIndex);
        isDrag=false;
        btnNext= (ImageButton) findViewById(R.id.btnNext);
        btnPre= (ImageButton) findViewById(R.id.btnPre);
        btnQHK=(ImageButton)findViewById(R.id.btnQHK);
        btnHB=(ImageButton)findViewById(R.id.btnHB);
        btnForder=(ImageButton)findViewById(R.id.btnForder);
        btnForder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnOpenForder();
            }
        });
        ImageButton btnTaolun=(ImageButton)findViewById(R.id.btnTaolun);
        btnTaolun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Audio is stopped before leaving; without a login it goes to the login flow, and
                // otherwise it opens LoginActivity with a comment-list URL built from the base
                // URL, app id, strUnit and the user's openid.
                stopServicePlay();
                //跳转到页面
                SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
                String openid=sp.getString("openid","");
                if (openid.equals("")){
                    CommonTool.goToLogin(HtmlDDViewActivity.this);
                }else {
                    String baseurl=getString(R.string.baseurl);
                    String lessonid=strUnit;
                    String uid=openid;
                    Intent intent = new Intent();
                    intent.setClass(HtmlDDViewActivity.this, LoginActivity.class);
                    String strURL=String.format("%s/comment/comlist.aspx?app=%s&unit=%s&uid=%s",baseurl,getString(R.string.app_id),lessonid,uid);
                    intent.putExtra("url",strURL);
                    startActivity(intent);
                }
            }
        });
        // Toggles the current entry in the qhk set: each tap either removes or adds tangID with
        // the current time, saves the whole object, and swaps the icon so it matches membership.
        btnQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //记入强化库
                if (objQHK.has(tangID)){
                    objQHK.remove(tangID);
                    saveJSON.saveJsonObj("qhk"+bookid,objQHK);
                    CommonTool.showShortToast(HtmlDDViewActivity.this, "从强化库中删除");
                    btnQHK.setImageResource(R.drawable.qianghua_plus);
                }else{
                    try {
                        objQHK.put(tangID,System.currentTimeMillis());
                        saveJSON.saveJsonObj("qhk"+bookid,objQHK);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CommonTool.showShortToast(HtmlDDViewActivity.this, "加入强化库成功");
                    btnQHK.setImageResource(R.drawable.qianghua_minus);
                }
            }
        });
        // Same toggle for the finish set, with hb1 and hb2 icons showing whether tangID is in it.
        btnHB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //记入会背列表
                if (objHB.has(tangID)){
                    objHB.remove(tangID);
                    saveJSON.saveJsonObj("finish"+bookid,objHB);
                    CommonTool.showShortToast(HtmlDDViewActivity.this, "我还不会背");
                    btnHB.setImageResource(R.drawable.hb1);
                }else{
                    try {
                        objHB.put(tangID,System.currentTimeMillis());
                        saveJSON.saveJsonObj("finish"+bookid,objHB);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CommonTool.showShortToast(HtmlDDViewActivity.this, "我会背了");
                    btnHB.setImageResource(R.drawable.hb2);
                }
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
            public void onClick(View view) {
                if (pageIndex>0){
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
                if (pageIndex<arrItems.length()-1){
                    pageIndex++;
                    try {
                        initData(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btnPlay= (ImageButton) findViewById(R.id.btnPlay);
        // Play toggle: it does nothing until a player exists, pauses only audio started from a
        // line tap, and otherwise starts a stopped player.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player==null){return;}
                if (isBookMp3 & player.isPlaying()){
                    player.pause();
                    btnPlay.setImageResource(R.drawable.c_play);
                }else if (!player.isPlaying()){
                    player.start();
                    btnPlay.setImageResource(R.drawable.c_pause);
                }
            }
        });
        progressBar =(SeekBar) findViewById(R.id.studyProgressBar);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDrag=true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDrag=false;
                if (!isBookMp3 && player!=null) {
                    player.pause();
                    player.seekTo(seekBar.getProgress() * 1000);
                    player.start();
                }
            }
        });

        gestureDetector = new GestureDetector(this, onGestureListener);
        relativeLayout=(RelativeLayout)findViewById(R.id.btnsLayout);
        // Each of the three settings defaults to true when no value was saved.
        isDDKuang=sp.getBoolean("showdd",true);
        isAutoPlay=sp.getBoolean("autodd",true);
        isAutoPage=sp.getBoolean("autopage",true);

        Log.d("dbpath",Const.DBDir+sp.getString("dbname",""));
        // The first page is built 100 ms later on the main thread, so it runs after onCreate has
        // returned.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, 100);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Hands every touch on the activity to the fling detector; only the swipe handler reports
        // that a gesture was consumed.
        return gestureDetector.onTouchEvent(me);
    }

    private void btnBuyClick(View v) {

        //判断登录状态
        SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), 0);
        String openid=sp.getString("openid","");
        if ("".equals(openid)){
            CommonTool.goToLogin(HtmlDDViewActivity.this);
        }else{
            //执行购买操作
            SharedPreferences.Editor edit=sp.edit();
            edit.putInt("paystatus",1);
            edit.commit();
            BuySetting.buyProduct(bookid,openid,HtmlDDViewActivity.this);
        }
    }


    public void checkPay() {
        // Only queries the purchase state when a purchase was started; it hides the buy button
        // when the answer is true.
        int payStatus=sp.getInt("paystatus",0);
        if (payStatus==1){
            hasBuy=BuySetting.checkIsBuy(bookid,this, new ServerDataCallBack() {
                @Override
                public void onFetchComplete(String data) {
                    hasBuy=Boolean.parseBoolean(data);
                    if (hasBuy) {
                        btnBuy.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the page for pageIndex: it checks the free limit, then sets the nav buttons, loads
     * the record, creates one button per line, adds a notes block and may auto-play the first
     * line. The isNew argument is not read.
     */
    public void initData(boolean isNew) throws JSONException {

        if (!hasBuy) {
            // Unbought users may view pages up to (int)(Const.freeRate*50); past that, a trial
            // counted from the saved "opentime" is checked.
            if (pageIndex>((int)(Const.freeRate*50))){
                //判断试用期
                Boolean isFree=false;
                SharedPreferences sharedpre =getSharedPreferences(getString(R.string.app_id),MODE_PRIVATE); //私有数据
                long dtStart=sharedpre.getLong("opentime",0);//起始时间
                if (dtStart!=0){
                    long difTime=new Date().getTime() - dtStart;
                    // A trial whose age reaches Const.freeDay days, or whose age is zero or
                    // negative (the clock was set back), is treated as expired, and its start time
                    // is deleted so it cannot be reused.
                    if (difTime>= Const.freeDay*24*3600*1000 ||  difTime<=0 ) {
                        isFree = false;
                        SharedPreferences.Editor edit=sharedpre.edit();
                        edit.remove("opentime");
                        edit.commit();
                    }else{
                        isFree=true;
                    }
                }
                // When the trial is not active, a toast is shown and pageIndex is clamped to the
                // last free page, and the method returns without redrawing, so the previous page
                // stays on screen.
                if (!isFree){
                    CommonTool.showLongToast(HtmlDDViewActivity.this,getString(R.string.buytip));
                    pageIndex=(int)(Const.freeRate*50);
                    return;
                }
            }
        }
        // Hides the prev and next arrows at the two ends of the list; a one-entry list hides both.
        if (pageIndex==0){
            btnPre.setVisibility(View.INVISIBLE);
        }else{
            btnPre.setVisibility(View.VISIBLE);
        }
        if (pageIndex==(arrItems.length()-1)){
            btnNext.setVisibility(View.INVISIBLE);
        }else{
            btnNext.setVisibility(View.VISIBLE);
        }
        JSONObject objItem = arrItems.getJSONObject(pageIndex);
        tangID=objItem.getString("id");
        lblIndex.setText(String.format("%d/%d",pageIndex+1,arrItems.length()));
        // Clears the old line buttons and notes and the highlight index before the new record is
        // drawn; the view is reused rather than replaced.
        relativeLayout.removeAllViewsInLayout();
        curDDIndex=-1;
        // The record has "content" (a JSON array of lines with "c" text, "t" start seconds and "s"
        // tooltip text) plus three note strings.
        JSONObject tanJu= DBOpt.GetObjFromTS(tangID);
        String strShiJuList=tanJu.getString("content");
        String zhuJie=tanJu.getString("zhujie");
        String yinWen=tanJu.getString("yinwen");
        String shangxi=tanJu.getString("shangxi");

        int preID=-1;
        arrShiJuList=new JSONArray(strShiJuList);

        // One slot more than there are lines: the last slot gets 10000 as the end bound of the
        // final line, so the sync loop can match the last segment.
        lstTime=new double[arrShiJuList.length()+1];
        DisplayMetrics dm = new DisplayMetrics();    // 创建了一张白纸
        getWindowManager().getDefaultDisplay().getMetrics( dm );    // 给白纸设置宽高
        int screenHalf=dm.widthPixels/2;
        if (objHB.has(tangID)) {
            btnHB.setImageResource(R.drawable.hb2);
        }else{
            btnHB.setImageResource(R.drawable.hb1);
        }
        if (objQHK.has(tangID)) {
            btnQHK.setImageResource(R.drawable.qianghua_minus);
        }else{
            btnQHK.setImageResource(R.drawable.qianghua_plus);
        }

        lstTime[lstTime.length-1]=10000;
        int padh=CommonTool.dp2px(this,10);
        int padv=CommonTool.dp2px(this,5);
        int fontSize=20;
        // Tags "dd<i>" are what the sync loop, setDDBtnClear and bookBtnClick use to find a line;
        // ids i+100 are for the RelativeLayout BELOW rule that stacks each button under the one
        // before.
        for (int i=0;i<arrShiJuList.length();i++){
            JSONObject objSJ = arrShiJuList.getJSONObject(i);
            Button btnItem = new Button(this);
            btnItem.setTag(String.format("dd%d",i));
            btnItem.setId(i + 100);
            // The first line gets size 20 and the rest 18; after the loop fontSize holds the last
            // line's size and is reused for the notes text.
            if (i==0){
                fontSize=20;
            }else{
                fontSize=18;
            }
            btnItem.setPadding(padh,padv,padh,padv);
            String currentSJText = objSJ.getString("c");
            lstTime[i]=objSJ.getDouble("t");
            btnItem.setText(currentSJText);
            btnItem.setTextSize(fontSize);
            btnItem.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void  onClick(View v)  {
                    try {
                        bookBtnClick(v);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            if (isDDKuang) {
                btnItem.setBackgroundResource(R.drawable.dd_sharp_kuang);
            }else{
                btnItem.setBackgroundColor(Color.TRANSPARENT);
            }
            RelativeLayout.LayoutParams lytParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            btnItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        bookBtnClick(v);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The first button is pinned to the top; each later one is centred and placed below
            // the one before it.
            if (preID==-1){
                lytParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                lytParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            }else {
                lytParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                lytParam.addRule(RelativeLayout.BELOW, preID);
            }
            lytParam.leftMargin=screenHalf-lytParam.width/2;
            lytParam.topMargin=10;
            // The second line is drawn grey with extra space above and below; all other lines are
            // black with a 10 px top margin.
            if (i==1){
                lytParam.topMargin=20;
                btnItem.setTextColor(Color.GRAY);
                lytParam.bottomMargin=20;
                relativeLayout.addView(btnItem,lytParam);
            }else {
                btnItem.setTextColor(Color.BLACK);
                lytParam.topMargin=10;
                relativeLayout.addView(btnItem, lytParam);
            }
            preID=btnItem.getId();

        }
        // Only non-empty note sections are added, each under its own star-marked heading with
        // blank lines between sections.
        StringBuilder sb=new StringBuilder();
        if (!zhuJie.isEmpty()) {
            sb.append(String.format("★注解★\r\n%s\r\n\r\n", zhuJie));
        }
        if (!yinWen.isEmpty()) {
            sb.append(String.format("★译文★\r\n        %s\r\n\r\n", yinWen));
        }
        if (!shangxi.isEmpty()) {
            sb.append(String.format("★赏析★\r\n        %s\r\n\r\n", shangxi));
        }
        TextView textView=new TextView(this);
        textView.setText(sb.toString());
        textView.setTextSize(fontSize);
        textView.setPadding(40,10,40,10);
        RelativeLayout.LayoutParams lytParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lytParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        lytParam.addRule(RelativeLayout.BELOW, preID);
        lytParam.leftMargin=0;
        lytParam.topMargin=20;
        relativeLayout.addView(textView, lytParam);
        // With auto-page on, the first line is tapped in code, which highlights it and starts the
        // audio from its time.
        if (isAutoPage) {
            String strBtnTag=String.format("dd%d",0);
            View currentBtn=relativeLayout.findViewWithTag(strBtnTag);
            if (currentBtn!=null) {
                bookBtnClick(currentBtn);
            }
        }
    }
    /**
     * Looks in jArrLesson for the next entry after currentIndex that uses the same mp3 and returns
     * its first rect's "time", skipping entries with no rects; a different mp3 or the end of the
     * list gives 10000000. For example, entries 3 and 4 share a file, entry 4 has no rects and
     * entry 5's first rect starts at 42.0: from index 3 the result is 42.0.
     */
    double foundMp3EndTime(String strMP3,int currentIndex) throws JSONException {
        if (currentIndex<jArrLesson.length()-1){
            JSONObject itemJJ=jArrLesson.getJSONObject(currentIndex+1);
            if (itemJJ.getString("mp3").equals(strMP3)){
                JSONArray itemRects=itemJJ.getJSONArray("rects");
                if (itemRects.length()>0){
                    JSONObject objitem=itemRects.getJSONObject(0);
                    return objitem.getDouble("time");
                }else{
                    return foundMp3EndTime(strMP3,currentIndex+1);
                }
            }
        }
        return 10000000;
    }

    private void setPreJJStatus() {
        //先前的变为等待播放状态
        String strBtnTagPre=String.format("jj%d",curJJIndex);
        Button btnRect=(Button)relativeLayout.findViewWithTag(strBtnTagPre);
        if (btnRect!=null) {
            btnRect.setBackgroundResource(R.drawable.jiangjie);
        }
        progressBar.setVisibility(View.INVISIBLE);
        curJJIndex=-1;
    }

    /**
     * Builds the settings dialog; each switch change is committed to preferences at once and
     * copied into its field, so it takes effect without reopening the page.
     */
    private void btnSettingClick() {
        View customView = LayoutInflater.from(this).inflate(R.layout.study_setting, null);

        Switch switch_auto=(Switch) customView.findViewById(R.id.sw_auto);
        switch_auto.setChecked(sp.getBoolean("autodd",true));
        switch_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor meditor = sp.edit();
                meditor.putBoolean("autodd",b);
                meditor.commit();
                isAutoPlay=b;
            }
        });
        Switch switch_autoPage=(Switch) customView.findViewById(R.id.sw_autoPage);
        switch_autoPage.setChecked(sp.getBoolean("autopage",true));
        switch_autoPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor meditor = sp.edit();
                meditor.putBoolean("autopage",b);
                meditor.commit();
                isAutoPage=b;
            }
        });
        Switch switch_dd=(Switch) customView.findViewById(R.id.sw_dd);
        switch_dd.setChecked(sp.getBoolean("showdd",true));
        switch_dd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor meditor = sp.edit();
                meditor.putBoolean("showdd",b);
                meditor.commit();
                isDDKuang=b;
                try {
                    // The frame setting is applied to buttons when they are created, so the page
                    // is rebuilt.
                    initData(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final SeekBar speedBar=(SeekBar)customView.findViewById(R.id.speedBar);
        float speed=sp.getFloat("ddspeed",1.0f);
        // Maps speed to bar steps of 0.1 from 0.5: a saved 1.0 gives progress 5, and progress i
        // maps back to 0.5 + i*0.1, so 5 gives 1.0.
        speedBar.setProgress((int)Math.round((speed-0.5)/0.1f));
        final TextView txtSpeed=(TextView)customView.findViewById(R.id.txtSpeed);
        txtSpeed.setText(String.format("%.1f倍速",speed));
        // Speed change needs PlaybackParams, available from API 23 (Android 6.0), so the bar is
        // hidden on older systems and a notice is shown instead.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            speedBar.setVisibility(View.INVISIBLE);
            txtSpeed.setText(getString(R.string.lowsystip));
        }
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                float newSpeed=0.5f+i*0.1f;
                txtSpeed.setText(String.format("%.1f倍速",newSpeed));
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if (player != null) {
                        try {
                            // Applies the speed to the current player at once, and saves it for
                            // the next file that playMp3File loads.
                            player.setPlaybackParams(player.getPlaybackParams().setSpeed(newSpeed));
                        } catch (Exception ex) {

                        }
                    }

                }else{
                    CommonTool.showLongToast(HtmlDDViewActivity.this,"您系统为6.0以下，无法使用变速功能");
                }
                SharedPreferences.Editor meditor = sp.edit();
                meditor.putFloat("ddspeed",newSpeed);
                meditor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置提示框的标题
        builder.setTitle("点读设置").setView(customView);
        builder.setPositiveButton("关闭", null);
        adTX = builder.create();
        adTX.show();
    }
    /**
     * Undoes the highlight on the line at curDDIndex, back to the frame or a clear shape according
     * to isDDKuang; callers run it before curDDIndex changes.
     */
    void setDDBtnClear(){
        String strBtnTagPre=String.format("dd%d",curDDIndex);
        View btnRect=relativeLayout.findViewWithTag(strBtnTagPre);
        if (btnRect!=null){
            if (isDDKuang) {
                btnRect.setBackgroundResource(R.drawable.dd_sharp_kuang);
            }else{
                btnRect.setBackgroundResource(R.drawable.shapeclear);
            }
        }
    }
    /**
     * Line tap: it highlights the line, shows its tooltip and plays from its "t" time. A second
     * tap on the highlighted line only refreshes the tooltip.
     */
    private void bookBtnClick(View v) throws JSONException {
        app.curStudyKey=String.format("%s-dd",strUnit);
        setDDBtnClear();
        btnPlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        if (curJJIndex!=-1){
            setPreJJStatus();
        }
        v.setBackgroundResource(R.drawable.shape);
        // The line index comes from the view tag, so "dd3" gives 3.
        String thisID=v.getTag().toString();
        thisID=thisID.replace("dd","");
        int preDDIndex=curDDIndex;
        curDDIndex =Integer.parseInt(thisID);
        JSONObject objSJ=arrShiJuList.getJSONObject(curDDIndex);
        double currentTime=objSJ.getDouble("t");
        if (tooltip!=null){
            tooltip.hide();
            tooltip=null;
        }
        if (ddType!=3){
            tooltip=Tooltip.make(
                    this,
                    new Tooltip.Builder(101)
                            .anchor(v, Tooltip.Gravity.BOTTOM)
                            .closePolicy(Tooltip.ClosePolicy.TOUCH_INSIDE_CONSUME, 3000* 1000)
                            .fitToScreen(true)
                            .maxWidth(relativeLayout.getWidth())
                            .withOverlay(false)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .toggleArrow(true)
                            .build()
            );
            if (!objSJ.getString("s").trim().isEmpty()) {
                tooltip.setText(objSJ.getString("s"));
                tooltip.show();
            }
        }
        if (preDDIndex==curDDIndex){
            return;
        }
        // Audio is keyed by the entry id, so every line on a page plays from the same file.
        String mp3Url=tangID;
        isBookMp3=true;
        // Same file already loaded: the sync loop is stopped, the player is paused and seeked, and
        // play and the loop restart 100 ms later; the null check there covers stopServicePlay
        // having run in between.
        if (mp3Url.equals(preMp3)){
            handler.removeCallbacks(runnable);
            if (player!=null) {
                player.pause();
                player.seekTo((int) (currentTime * 1000));
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (player==null){return;}
                    player.start();
                    handler.postDelayed(runnable, TIME);
                }
            }, 100);
        }else{
            // A new file is loaded through playMp3; the seek targets the player that a local-file
            // call has just set.
            preMp3=mp3Url;
            playMp3(mp3Url);
            if (player != null) {
                player.seekTo((int) (currentTime * 1000));
            }
        }
    }


    /**
     * Uses the local copy when DBOpt has one; otherwise the file is fetched on a worker thread and
     * playback is posted back to the main thread, where the player and views are used. If the
     * fetch gives null, nothing plays.
     */
    private void playMp3(final String thisID) {
        File mp3File=DBOpt.GetMp3(thisID);
        if (mp3File!=null){
            playMp3File(mp3File);
        }else {
            //下载文件
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final File mp3File = DBOpt.AddMp3(thisID);
                    if (mp3File!=null){
                        handler.post(new Runnable() {
                            public void run() {
                                playMp3File(mp3File);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void playMp3File(File file) {
        try {
            // Needs a connected service; if iMusicPlay is still null the exception is caught and
            // preMp3 is cleared, so the next tap loads the file again.
            iMusicPlay.playMusic(file);
            player=iMusicPlay.getMediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float speed=sp.getFloat("ddspeed",1.0f);
                try {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                } catch (Exception ex) {

                }
            }
            // When the audio ends and auto-page is on, the next page is opened, and with auto-page
            // its first line starts playing, so pages play one after another.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (isAutoPage) {
                        GoNextPage();
                    }
                }
            });
            // Removing before posting keeps only one sync loop running on this Handler.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable,TIME);
        } catch (Exception ex) {
            ex.printStackTrace();
            preMp3="";
        }
    }

    /**
     * Goes to the next page and rebuilds it, doing nothing on the last page.
     */
    private void GoNextPage() {
        if (pageIndex<arrItems.length()-1){
            pageIndex++;
            try {
                initData(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void btnOpenForder() {
        // Finds the current entry's position so the list opens scrolled to it with that row
        // highlighted; no match leaves -1, and no row is highlighted.
        int selectUnit=-1;
        for (int i=0;i<arrItems.length();i++){
            try {
                JSONObject item=arrItems.getJSONObject(i);
                if (tangID.contentEquals(item.getString("id"))){
                    selectUnit=i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        View customView = LayoutInflater.from(this).inflate(R.layout.forder_view, null);
        unitList=(ListView)customView.findViewById(R.id.unitList);
        MyAdapter mAdapter = new MyAdapter(this);
        mAdapter.setSelectItem(selectUnit);
        unitList.setAdapter(mAdapter);
        unitList.setSelection(selectUnit);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                view.setSelected(true);
                try {
                    // Picking a row jumps straight to that page, still subject to the free-page
                    // check in initData, then closes the dialog.
                    pageIndex=position;
                    initData(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adTX.dismiss();
            }

        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置提示框的标题
        builder.setTitle(forderTitle).setView(customView);
        builder.setPositiveButton("取消", null);
        adTX = builder.create();
        adTX.show();


    }

    /**
     * Reuses one cancellable progress dialog and only changes its message; failures to show are
     * ignored.
     */
    void showDialog(String strMsg){
        try{
            if (dialog==null) {
                dialog = new ProgressDialog(this);
                dialog.setCancelable(true);
            }
            dialog.setMessage(strMsg);
            dialog.show();
        }catch (Exception ex){

        }
    }
    /**
     * Dismisses the progress dialog only when it exists and is showing, ignoring failures.
     */
    void hideDialog(){
        if (dialog!=null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Adapter for the list dialog; it reads arrItems directly, so it reflects the same list the
     * pages use.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

        /**
         * Position drawn with the highlight colour; -1 highlights no row.
         */
        private int selectItem = -1;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return arrItems.length();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jObj=null;
            try {
                jObj = arrItems.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jObj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; the background is set on both branches below, so a reused row
            // does not keep an old highlight.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.unitlist_ts, null);
            }
            TextView title=(TextView)convertView.findViewById(R.id.title);
            TextView author=(TextView)convertView.findViewById(R.id.author);
            try {
                title.setText(arrItems.getJSONObject(position).getString("title"));
                author.setText(arrItems.getJSONObject(position).getString("author"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (position==selectItem){
                convertView.setBackgroundColor(Color.parseColor("#86D6FB"));
            }else{
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }


            return  convertView;
        }
    }

    /**
     * Stores the service's binder as the play interface once the bind completes; a disconnect
     * leaves the old reference in place.
     */
    private ServiceConnection connection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            iMusicPlay =(IMusicPlay) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

}
