package pellatro.endjl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;
import pellatro.endjl.tools.SaveJSON;
import pellatro.endjl.tools.ServerDataCallBack;

public class CiStudy extends AppCompatActivity {

    private SQLiteDatabase db;
    private WebView htmlContent;
    private TextView lblWord;
    private TextView lblIndex;
    private TextView lblPinyin;
    private ImageButton btnCiQHK;
    private int curIndex;
    private String[] arrCis;
    private String bookid;
    private ImageButton btnNext;
    private ImageButton btnPre;

    DJLApplication app;
    @Override
    protected void onStart() {
        super.onStart();
        app.isCounting=true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.isCounting=false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(db!=null)
            db.close();
        if(player!=null)
            player.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ci_study);

        app = (DJLApplication)this.getApplication();

        SharedPreferences sp = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        bookid=sp.getString("bookid","1");
        htmlContent = (WebView)findViewById(R.id.ciyuWebView);
        lblWord = (TextView)findViewById(R.id.lblWord);
        lblIndex = (TextView)findViewById(R.id.lblIndex);
        lblPinyin = (TextView)findViewById(R.id.lblPinyin);
        btnCiQHK = (ImageButton)findViewById(R.id.btnCiQHK);
        Typeface typeFace= Typeface.createFromAsset(getAssets(),"pinyin.ttf");
        lblPinyin.setTypeface(typeFace);

        Bundle bundle = getIntent().getExtras();
        curIndex = bundle.getInt("index");
        arrCis = bundle.getStringArray("ciyus");
        String dbName = Const.DBDir + sp.getString("dbname", "");

        //打开SQLite数据库
        DatabaseHelper dbHelper = new DatabaseHelper(this, dbName);
        db = dbHelper.getReadableDatabase(Const.dbPassword);

        btnCiQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnQiangHuaClick(v);
            }
        });

        btnNext = (ImageButton) findViewById(R.id.btnWordNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curIndex += 1;
                initData();
            }
        });
        btnPre = (ImageButton)findViewById(R.id.btnWordPre);
        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curIndex -= 1;
                initData();
            }
        });

        lblWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playWordSound();
            }
        });

        lblPinyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playWordSound();
            }
        });

        saveJSON = new SaveJSON(CiStudy.this);
        objQHK = new JSONObject();
        saveJSON.readJsonObj("qhkci"+bookid,new ServerDataCallBack() {
            @Override
            public void onFetchComplete(String data) {
                try{
                    if(data!=null){
                        objQHK=new JSONObject(data);
                    }
                    if(objQHK==null)
                        objQHK=new JSONObject();
                }catch(JSONException e){
                    e.printStackTrace();
                }finally {
                    CiStudy.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!isDestroyed())
                                initData();
                        }
                    });
                }
            }
        });
    }
    SaveJSON saveJSON;
    JSONObject objQHK;


    private void initData(){
        if(curIndex>0){
            btnPre.setVisibility(View.VISIBLE);
        }else{
            btnPre.setVisibility(View.INVISIBLE);
        }
        if(curIndex<arrCis.length-1){
            btnNext.setVisibility(View.VISIBLE);
        }else{
            btnNext.setVisibility(View.INVISIBLE);
        }
        lblIndex.setText(String.format("%d/%d",curIndex+1,arrCis.length));
        if(objQHK.has(arrCis[curIndex])) {
            btnCiQHK.setImageResource(R.drawable.qhk_);
        }else{
            btnCiQHK.setImageResource(R.drawable.qhk_plus);
        }
        String str = arrCis[curIndex];
        String[] arrStr = str.split("★");
        lblWord.setText(arrStr[0]);

        Cursor cur = db.rawQuery("select PinYin,Detail from Ciyu where CiTou=?", new String[] {arrStr[0]});
        if(cur!=null){
            boolean found = cur.moveToFirst();
            lblPinyin.setText(found ? cur.getString(0) : "");
            String html = String.format(getString(R.string.htmlformat), found ? cur.getString(1) : "");
            htmlContent.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8","");
            cur.close();
        }
        playWordSound();
    }

    private void playWordSound(){
        String word = (String) lblWord.getText();
        Cursor cur2 = db.rawQuery("select Data from Mp3Res where ID=?", new String[] {word});
        if(cur2!=null){
            if(cur2.moveToFirst()){
                byte[] data = cur2.getBlob(0);
                playMp3(data);
            }
            cur2.close();
        }
    }

    private MediaPlayer player;
    private void playMp3(byte[] mp3SoundByteArray) {
        try {
            if(player!=null){
                player.stop();
                player.release();
            }
            // create temp file that will hold byte array
            File tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();

            player = new MediaPlayer();

            FileInputStream fis = new FileInputStream(tempMp3);

            player.setDataSource(fis.getFD());
            fis.close();
            tempMp3.delete();

            player.prepare();
            player.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void btnQiangHuaClick(View v){
        final String strWord = arrCis[curIndex];
        if(objQHK.has(strWord)) {
            objQHK.remove(strWord);
            saveJSON.saveJsonObj("qhkci"+bookid,objQHK);
            Toast.makeText(CiStudy.this, "从强化库中删除", Toast.LENGTH_SHORT).show();
            btnCiQHK.setImageResource(R.drawable.qhk_plus);
        }else{
            try {
                objQHK.put(strWord, System.currentTimeMillis());
                saveJSON.saveJsonObj("qhkci"+bookid,objQHK);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(CiStudy.this, "加入强化库成功", Toast.LENGTH_SHORT).show();
            btnCiQHK.setImageResource(R.drawable.qhk_);
        }

    }
}
