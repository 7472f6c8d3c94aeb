/*
 * Drives one word-study screen: it loads the word entries for the passed ids from an encrypted
 * SQLCipher database, shows them in a list, and plays each word's stored audio through a bound
 * MusicService. Playback is a small state machine in playMp3List, kept in playIndex, playcn,
 * curPlayTime and isPause; each step plays one clip, and the player's completion listener (or a
 * short timer when a step plays no audio) schedules the next step on the UI thread. Study mode
 * plays English then Chinese for each row, while dictation (tingxie) mode follows a type and
 * repeat count picked in a dialog. The list row, play button, dictation panel and reinforcement
 * ("qhk") button all change this shared state before restarting the loop.
 */
package pellatro.enwords;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pellatro.endjl.R;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;
import pellatro.endjl.tools.IMusicPlay;
import pellatro.endjl.tools.MusicService;
import pellatro.endjl.tools.SaveJSON;
import pellatro.endjl.tools.ServerDataCallBack;

/**
 * The activity must be started with extras "unitname" and "ids"; onCreate reads both with no
 * fallback.
 */
public class WordStudy extends AppCompatActivity {

    private SharedPreferences sp;
    private SharedPreferences spSetting;
    String bookid;
    /**
     * Keys for the study settings in the "wordsetting" preferences file, read in onCreate and
     * written by the settings dialog.
     */
    private static  final String ShowCN="showcn";
    private static  final String CNSound ="cnsound";
    private static  final String ReplyTimes="replytimes";

    /**
     * Current settings: showCn hides the Chinese column, cnSound turns the Chinese clip on or off,
     * and replyTimes is how many English/Chinese rounds play per word.
     */
    boolean  showCn;
    boolean  cnSound;
    int  replyTimes;
    private ListView wordList;
    MyAdapter adapterAll;
    private List<Map<String, Object>> arrItems;//所有数据

    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    /**
     * Word ids in display order, passed on to the detail and test screens.
     */
    private int[] ids;
    private View oldView;
    ImageButton btnPlayPause;
    ImageButton btnTingXie;
    ImageButton btnQianghua;
    ImageButton btnTest;
    private MediaPlayer player;
    /**
     * Index into arrItems of the word being played; playcn says whether the next step is the
     * second clip of that word.
     */
    int playIndex=0;
    boolean playcn=false;
    boolean isPause=false;
    boolean isTingxie;

    /**
     * Dictation settings taken from the radio groups, each from 1 to 4; curPlayTime counts
     * finished rounds of the current word in either mode.
     */
    int tingxieType;
    int tingxieTimes;
    int curPlayTime;
    /**
     * Set by a row click so playMp3List does not scroll the list away from the tapped row, and
     * cleared once playback moves on to the next word.
     */
    boolean rowClick;//点击列表行
    private IMusicPlay iMusicPlay ;
    private boolean isBound;
    private ServiceConnection connection = new ServiceConnection() {
        // Until this callback runs iMusicPlay stays null, so playMp3File has no service to play
        // through.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            iMusicPlay= (IMusicPlay) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * Stops playback and unbinds; resetting isBound keeps a later call, such as onDestroy after
     * the detail screen, from unbinding twice.
     */
    private void stopServicePlay(){
        if (iMusicPlay!=null) {
            iMusicPlay.stopPlay();
            iMusicPlay=null;
        }
        if (connection!=null && isBound)  unbindService(connection);
        isBound=false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent=new Intent(this, MusicService.class);
        // Binds again on every start, so coming back from a screen that called stopServicePlay
        // gets a fresh IMusicPlay; BIND_AUTO_CREATE creates the service if it is not running.
        isBound=bindService(intent,connection,Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopServicePlay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_study);

        // Starts paused, so nothing plays until the play button or a row is tapped.
        isPause=true;
        Bundle bundle = getIntent().getExtras();
        String unitname=bundle.getString("unitname");
        TextView lblTitle=(TextView)findViewById(R.id.txtTitle);
        lblTitle.setText(unitname);
        setTitle(unitname);
        ids = bundle.getIntArray("ids");
        sp = getSharedPreferences(getString(R.string.app_id),MODE_PRIVATE);
        bookid=sp.getString("bookid","");

        //设置
        spSetting=getSharedPreferences("wordsetting",MODE_PRIVATE);
        showCn=spSetting.getBoolean(ShowCN,true);
        cnSound=spSetting.getBoolean(CNSound,true);
        replyTimes=spSetting.getInt(ReplyTimes,1);
        //end 设置

        final String path = Const.DBDir+sp.getString("dbname","");
        Log.d("dbpath",path);
        SQLiteDatabase.loadLibs(this);
        this.dbHelper = new DatabaseHelper( this, path);
        this.db =dbHelper.getReadableDatabase(Const.dbPassword);
        String strData = null;
        // The whole word list is stored as one blob in the row with ID 'wordlist'. It is decoded
        // with the platform default charset into a JSON object keyed by word id.
        Cursor cursor = this.db.rawQuery("select WordData from Word where ID='wordlist'",null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] binData=cursor.getBlob(0);
            strData = new String(binData);
            cursor.close();
        }

        //从数据库中读取单词数据
        JSONTokener jsonTokener = new JSONTokener(strData);
        JSONObject jsonOBJ = null;
        try {
            jsonOBJ = (JSONObject) jsonTokener.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        arrItems = new ArrayList<Map<String, Object>>();
        // Each id is looked up as a string key; array slots 0 to 4 and 6 are copied, slot 5 is
        // not. An id that is missing or has too short an array throws JSONException and is
        // skipped, so arrItems can hold fewer rows than ids.
        for(int i=0;i<ids.length;i++) {
            try {
                JSONArray wordItem = jsonOBJ.getJSONArray(String.valueOf(ids[i]));
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", wordItem.getString(0));
                map.put("word", wordItem.getString(1));
                map.put("yinbiao", wordItem.getString(2));
                map.put("pos", wordItem.getString(3));
                map.put("cn", wordItem.getString(4));
                map.put("unit",wordItem.getString(6));
                arrItems.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ImageButton btnSetting=(ImageButton)findViewById(R.id.btnWordSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnWordSettingClick(v);
            }
        });

        wordList=(ListView)findViewById(R.id.wordListView);
        adapterAll=new MyAdapter(this);
        wordList.setAdapter(adapterAll);
        // A row tap cancels the pending continuation and resets the per-word state. It then sets
        // isPause so btnPlayAndPauseClick takes its resume branch and starts at the tapped word
        // with the English clip.
        wordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                isTingxie=false;
                rowClick=true;
                if (timer!=null){
                    timer.cancel();
                    timer.purge();
                }
                if (task!=null){
                    task.cancel();
                }
                curPlayTime=0;
                playIndex=position;
                playcn=false;
                isPause=true;
                btnPlayAndPauseClick(null);
            }
        });

        btnPlayPause=(ImageButton)findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPlayAndPauseClick(v);
            }
        });

        btnTingXie=(ImageButton)findViewById(R.id.btnTingXie);
        btnTingXie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTingXieClick(v);
            }
        });
        btnQianghua=(ImageButton)findViewById(R.id.btnQianghua);
        btnQianghua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnQiangHuaClick(v);
            }
        });
        btnTest=(ImageButton)findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTestClick(v);
            }
        });

        // objQHK starts empty so has() works before the saved reinforcement list arrives; if the
        // callback gives null data, it stays empty.
        objQHK=new JSONObject();
        saveJSON=new SaveJSON(this);
        saveJSON.readJsonObj("qhk"+bookid, new ServerDataCallBack() {
            @Override
            public void onFetchComplete(String data) {
                if (data!=null) {
                    try {
                        objQHK=new JSONObject(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Stops the current clip so audio does not keep playing after the screen closes.
        super.onBackPressed();
        isPause=true;
        stopPlayer();
    }

    private void stopPlayer(){
        if (player!=null){
            isPause=true;
            player.stop();
        }
    }

    AlertDialog adTX;
    TextView lblTXIndex;

    TimerTask task;
    Timer timer;
    /**
     * Runs one step of playback and returns; the next step comes from the completion listener set
     * in playMp3File or from a 100 ms timer. Each word takes two steps, first clip then second
     * clip, and the pair repeats replyTimes (or tingxieTimes) times before playIndex moves on. The
     * loop ends by setting isPause at the last word.
     */
    private void playMp3List(){
        if (isPause) return;
        if (isTingxie){
            //听写模式
            String word="";
            final  Map<String,Object> wordMap=arrItems.get(playIndex);
            // The panel shows a 1-based counter; for example, the third of 20 words reads "3/20".
            if (lblTXIndex!=null) lblTXIndex.setText(String.valueOf(playIndex+1)+"/"+arrItems.size());
            word=wordMap.get("id").toString();
            String firstLang="cn";
            String secondLang="en";
            // Types 2 and 4 play Chinese first and English second; types 1 and 3 play English
            // first. Clip ids are the word id plus "en" or "cn".
            if(tingxieType!=2 && tingxieType!=4) {
                firstLang="en";
                secondLang="cn";
            }
            if (playcn){
                // Only types 3 and 4 play the second language; types 1 and 2 play a single clip
                // per round.
                if(tingxieType>2)  playMp3(word+secondLang);
                curPlayTime++;
                if (curPlayTime>=tingxieTimes){
                    curPlayTime=0;
                    if(playIndex<arrItems.size()-1) playIndex++;
                    else {
                        isPause=true;
                        if (player!=null) player.stop();
                    }
                }
                playcn=!playcn;
                // With types 1 and 2 the second step plays nothing, so no completion event
                // follows; a 100 ms timer keeps the loop going.
                if (tingxieType<=2 && playIndex<arrItems.size()) {
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            WordStudy.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playMp3List();
                                }
                            });
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 100);
                }
            }else{
                playMp3(word+firstLang);
                playcn=!playcn;
            }
        }else{
            Map<String, Object> wordMap = arrItems.get(playIndex);
            // Scrolls the list to the playing word unless the user just tapped a row, and
            // highlights it through the adapter.
            if (!rowClick) wordList.setSelection(playIndex);
            adapterAll.setSelectItem(playIndex);
            adapterAll.notifyDataSetInvalidated();
            String word = wordMap.get("id").toString();

            // The reinforcement button shows remove or add, depending on whether the current word
            // is already in objQHK.
            if (objQHK.has(word))
                btnQianghua.setImageResource(R.drawable.removeqhk);
            else btnQianghua.setImageResource(R.drawable.qianghua);

            // With replyTimes 2, a word plays en, cn, en, cn; curPlayTime then reaches 2, resets
            // to 0 and playIndex moves on. At the last word, playback pauses and a "finished"
            // toast is shown.
            if (playcn) {
                if (cnSound) playMp3(word + "cn");
                curPlayTime++;
                if (curPlayTime >= replyTimes) {
                    curPlayTime = 0;
                    if (playIndex < arrItems.size() - 1) {
                        playIndex++;
                        rowClick=false;
                    } else {
                        isPause = true;
                        if (player != null) player.stop();
                        Toast.makeText(this, "完成学习", 2000).show();
                    }

                }
                playcn = !playcn;
                // When the Chinese clip is off, this step plays nothing, so a 100 ms timer
                // schedules the next English clip in place of the completion listener.
                if (!cnSound && playIndex < arrItems.size()) {
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            WordStudy.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playMp3List();
                                }
                            });
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 100);
                }
            } else {
                playMp3(word + "en");
                playcn = !playcn;
            }
        }
    }

    /**
     * Copies a clip from the Mp3Res table into a temporary file in the cache directory and plays
     * it. IFNULL turns a null Data into size 0, and a missing row plays nothing.
     */
    private void playMp3(String word){
        if (!db.isOpen()) {
            db = dbHelper.getReadableDatabase(Const.dbPassword);
        }
        Cursor cursor = db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?",new String[]{word});
        if (cursor!=null && cursor.moveToFirst()){
            int mp3Size=cursor.getInt(0);
            cursor.close();
            // Large clips are read in 1,000,000-byte pieces. For 2,500,000 bytes, unitCount is 2
            // plus 1 for the remainder, giving 3 reads of 1,000,000, 1,000,000 and 500,000 bytes.
            if(mp3Size>1000000) {
                int unitCount=mp3Size/1000000;
                if (mp3Size%1000000!=0) unitCount++;
                try {
                    final File tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
                    tempMp3.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tempMp3);
                    for(int k=0;k<unitCount;k++){
                        //分段读取
                        int unit=1000000;
                        if (k==unitCount-1){//最后一段
                            unit=mp3Size-1000000*k;

                        }
                        // SQL SUBSTR offsets start at 1, so piece k starts at 1000000*k+1; for k =
                        // 2 that is 2,000,001.
                        Cursor cursorMp3 = db.rawQuery("select SUBSTR(Data,?,?) from Mp3Res where ID=?", new String[]{String.format("%d", 1000000*k+1), String.format("%d", unit), word});
                        if (cursorMp3.moveToFirst()) {
                            byte[] mp3 = cursorMp3.getBlob(0);
                            fos.write(mp3);
                        }
                        cursorMp3.close();
                    }
                    fos.close();
                    playMp3File(tempMp3);
                    tempMp3.delete();
                }catch (IOException ex){
                    ex.printStackTrace();
                }
            }else {
                try {
                    // Clips of 1,000,000 bytes or less, including size 0, are read in one query.
                    Cursor cursorMp3 = db.rawQuery("select Data from Mp3Res where ID=?", new String[]{word});
                    if (cursorMp3.moveToFirst()) {
                        byte[] mp3 = cursorMp3.getBlob(0);
                        final File tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
                        tempMp3.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(tempMp3);
                        fos.write(mp3);
                        fos.close();
                        //播放单词音频
                        playMp3File(tempMp3);
                        tempMp3.delete();
                    }
                    cursorMp3.close();
                }catch (IOException ex){
                    ex.printStackTrace();
                }
            }
        } else if (cursor != null) cursor.close();
    }


    /**
     * Hands the file to the bound service, then takes the service's MediaPlayer to set the speed
     * and completion hook before starting it.
     */
    private  void  playMp3File(File mp3File){
        try {
            iMusicPlay.playMusic(mp3File);
            player=iMusicPlay.getMediaPlayer();
            // PlaybackParams needs API 23 (M); the "ddspeed" preference defaults to 1.0, and any
            // failure to set it leaves normal speed.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                float speed = sp.getFloat("ddspeed",1.0f);
                try {
                    PlaybackParams params = player.getPlaybackParams().setSpeed(speed);
                    player.setPlaybackParams(params);
                }catch (Exception e){
                }
            }
            // Each finished clip schedules the next playMp3List step 2 seconds later on the UI
            // thread; that pause is the gap between clips.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    task =new TimerTask() {
                        @Override
                        public void run() {
                            WordStudy.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    playMp3List();
                                }
                            });
                        }
                    };
                    timer=new Timer();
                    timer.schedule(task,2000);
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_word_study, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds arrItems to rows and marks the row at selectItem, which starts at -1 (no row) until
     * playback sets it.
     */
    public class MyAdapter extends BaseAdapter{
        private int selectItem = -1;
        private LayoutInflater inflater;
        public MyAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return arrItems.size();
        }

        @Override
        public Object getItem(int position) {
            return arrItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return   position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView==null){
                // Inflates only when there is no recycled view, so every field below is set again
                // on each call.
                convertView = inflater.inflate(R.layout.wordlist, null);
            }
            TextView word = (TextView)convertView.findViewById(R.id.word);//单词
            TextView yinbiao= (TextView)convertView.findViewById(R.id.yinbiao);//音标
            TextView cn= (TextView)convertView.findViewById(R.id.cn);//中文
            ImageButton btnDetail= (ImageButton)convertView.findViewById(R.id.btnDetail);//明细
            word.setText((String)arrItems.get(position).get("word"));
            yinbiao.setText((String)arrItems.get(position).get("yinbiao"));
            cn.setText((String)arrItems.get(position).get("cn"));

            // INVISIBLE keeps the Chinese column's space, so row layout does not shift when it is
            // hidden.
            if (showCn)
                cn.setVisibility(View.VISIBLE);
            else
                cn.setVisibility(View.INVISIBLE);

            // A focusable button in a row would take the tap from the ListView item click, so it
            // is made non-focusable.
            btnDetail.setFocusable(false);
            btnDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPause=true;
                    Intent intent = new Intent();
                    intent.putExtra("index",position);
                    intent.putExtra("ids",ids);
                    // The book id without "pep" is read as a grade number: "pep5" gives 5 and
                    // opens PicStudy, "pep9" gives 9 and opens DetailStudy.
                    if(Integer.parseInt(bookid.replace("pep", ""))<9){//低年级
                        intent.setClass(WordStudy.this,PicStudy.class);
                    }else{
                        intent.setClass(WordStudy.this,DetailStudy.class);
                    }
                    // The service is released before leaving; onStart binds it again when this
                    // screen comes back.
                    stopServicePlay();
                    startActivity(intent);
                }
            });
            // Recycled views keep their old background, so the else branch resets it to
            // transparent.
            if(position == selectItem ){
                convertView.setBackgroundColor(Color.parseColor("#E2ECD1"));
            }
            else{
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }
        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }
    }

    /**
     * Opens the settings dialog preset with the current values; only "OK" writes them to the
     * preferences and fields.
     */
    public void btnWordSettingClick(View v){
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.setting, null);
        Switch  swShowCN=(Switch)view.findViewById(R.id.swShowCN);
        Switch  swCNSound=(Switch)view.findViewById(R.id.swSoundCN);
        swShowCN.setChecked(showCn);
        swCNSound.setChecked(cnSound);
        // Radio ids follow the pattern rb1 to rb3, matching replyTimes; a value with no matching
        // id leaves none checked.
        RadioButton rb=(RadioButton)view.findViewById(
                getResources().getIdentifier("rb"+replyTimes, "id", getPackageName()));
        if (rb!=null) rb.setChecked(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("单词设置");
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AlertDialog ald = (AlertDialog)dialog;
                Switch  swShowCN=(Switch)ald.findViewById(R.id.swShowCN);
                showCn=swShowCN.isChecked();
                Switch  swCNSound=(Switch)ald.findViewById(R.id.swSoundCN);
                cnSound= swCNSound.isChecked();
                SharedPreferences.Editor ed= spSetting.edit();
                ed.putBoolean(ShowCN,showCn);
                ed.putBoolean(CNSound,cnSound);
                // The last checked button among rb1 to rb3 sets replyTimes; if none is checked,
                // the old value stays.
                for (int n=1;n<4;n++){
                    RadioButton rb=(RadioButton)ald.findViewById(
                            getResources().getIdentifier("rb"+n, "id", getPackageName()));
                    if(rb.isChecked())
                        replyTimes=n;
                }
                ed.putInt(ReplyTimes,replyTimes);

                ed.commit();
                // Redraws the visible rows so the new showCn value applies at once.
                wordList.invalidateViews();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog ad= builder.create();
        ad.show();
    }
    SaveJSON saveJSON;
    JSONObject objQHK;
    /**
     * Pauses study playback and switches to dictation mode; if the setup dialog is cancelled,
     * dictation mode is turned off again.
     */
    public void btnTingXieClick(View v){
        isPause=true;
        isTingxie=true;
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.yy_tingxie_setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("听写设置");
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AlertDialog ald = (AlertDialog)dialog;
                String settingInfo="";
                RadioButton rb;
                // Radio ids rbDY1 to rbDY4 pick the type and rbCS1 to rbCS4 pick the repeat count;
                // their labels make up the summary shown on the panel.
                for (int n=1;n<=4;n++){
                    rb=(RadioButton)ald.findViewById(
                            getResources().getIdentifier("rbDY"+n, "id", getPackageName()));
                    if (rb.isChecked()) {
                        tingxieType = n;
                        settingInfo =rb.getText().toString();
                    }
                    rb=(RadioButton)ald.findViewById(
                            getResources().getIdentifier("rbCS"+n, "id", getPackageName()));
                    if (rb.isChecked()) {
                        tingxieTimes = n;
                        settingInfo +=","+rb.getText();
                    }
                }
                // The word list is hidden during dictation so the words are not visible, and the
                // panel's dismiss listener shows it again.
                wordList.setVisibility(View.INVISIBLE);
                isPause=false;
                LayoutInflater inflater = LayoutInflater.from(WordStudy.this);
                final View view = inflater.inflate(R.layout.tingxie_panel, null);
                lblTXIndex=(TextView)view.findViewById(R.id.tingxie_index);
                TextView lblTypeInfo=(TextView)view.findViewById(R.id.tingxie_panel_type);
                lblTypeInfo.setText(settingInfo);
                Button btnPause=(Button)view.findViewById(R.id.tx_btn_pause);
                btnPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pause and resume only flip isPause; resuming calls playMp3List, which
                        // starts the step that was waiting.
                        isPause=!isPause;
                        Button b=(Button)v;
                        if (isPause) {
                            b.setTextColor(Color.BLUE);
                            b.setText("继续");
                        }else {
                            b.setTextColor(Color.BLACK);
                            b.setText("暂停");
                            playMp3List();
                        }
                    }
                });
                Button btnCancel=(Button)view.findViewById(R.id.tx_btn_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isPause=true;
                        isTingxie=false;
                        adTX.dismiss();
                    }
                });
                adTX = new AlertDialog.Builder(WordStudy.this).create();
                adTX.setTitle("听写中...");
                adTX.setView(view);
                adTX.setCanceledOnTouchOutside(false);
                adTX.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        wordList.setVisibility(View.VISIBLE);
                    }
                });
                adTX.show();
                // Dictation always starts at the first word with its first-language clip.
                playIndex=0;
                playcn=false;
                playMp3List();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isTingxie=false;
            }
        });
        AlertDialog ad= builder.create();
        ad.show();
    }

    /**
     * The test screen gets the unit title and ids; the service is released first because this
     * screen is not finished.
     */
    public void btnTestClick(View v){
        stopServicePlay();
        Intent intent = new Intent();
        intent.putExtra("unit",getTitle());
        intent.putExtra("ids",ids);
        intent.setClass(this,SelectTestKind.class);
        this.startActivity(intent);
    }

    public void btnQiangHuaClick(View v){
        // Uses the row highlighted by playback, or playIndex if nothing has been highlighted yet.
        String word = arrItems.get(adapterAll.selectItem<0 ? playIndex : adapterAll.selectItem).get("id").toString();//列表中选中的单词
        // Toggles the word in the reinforcement set and saves the whole object under "qhk" plus
        // the book id, so each book keeps its own list.
        if (objQHK.has(word)){
            objQHK.remove(word);
            saveJSON.saveJsonObj("qhk"+bookid,objQHK);
            Toast.makeText(this, "从强化库中删除", 2000).show();
            btnQianghua.setImageResource(R.drawable.qianghua);
        }else {
            try {
                // The value is the time the word was added, in milliseconds.
                objQHK.put(word, System.currentTimeMillis());
                saveJSON.saveJsonObj("qhk"+bookid,objQHK);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(this,"加入强化库成功",2000).show();
            btnQianghua.setImageResource(R.drawable.removeqhk);
        }
    }
    /**
     * Toggles between paused and playing and swaps the button icon to match.
     */
    public void btnPlayAndPauseClick(View v){
        if (!isPause){
            if (player!=null) player.pause();
            isPause = !isPause;
            btnPlayPause.setImageResource(R.drawable.tingdu);
        }else {
            isPause=!isPause;
            playMp3List();
            // Resuming first runs a playback step, then restarts whatever MediaPlayer is current,
            // so a clip paused mid-way goes on from where it stopped.
            if (player!=null) player.start();
            btnPlayPause.setImageResource(R.drawable.tingdu_n);
        }
    }

}
