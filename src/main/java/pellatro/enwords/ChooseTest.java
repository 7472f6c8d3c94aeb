/*
 * Runs a multiple-choice word quiz over the word ids passed in the intent. It reads the question
 * data from an encrypted SQLite database, shuffles both the questions and their choices, and shows
 * one question at a time on four buttons while playing that word's audio. Each answer updates a
 * per-book score map of correct and wrong counts and a review map of words not yet mastered, and
 * both maps are saved through SaveJSON. It then waits on a timer and moves to the next question,
 * or leaves the screen after the last one. curIndex ties the display, the audio and the answer
 * handling to the same item in arrItems.
 */
package pellatro.enwords;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
import pellatro.endjl.tools.SaveJSON;
import pellatro.endjl.tools.ServerDataCallBack;

public class ChooseTest extends AppCompatActivity {
    /**
     * testType picks the question set, the row "test"+type, and chooses the audio suffix "cn" for
     * type 4 or "en" otherwise; testCount and correctCount only count answers given in this
     * session.
     */
    int testType,testCount,correctCount;
    int[] ids;
    private TextView lblCorrect,lblError,lblIndex;
    private MediaPlayer player;
    String bookid;
    private SharedPreferences sp,spTest;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private List<Map<String, Object>> arrItems;
    private Button imgCor,imgErr;
    /**
     * objCJ maps a word id to an array of [correct, wrong] counts; objCTK maps a word id to the
     * time in milliseconds when it was last marked for review.
     */
    JSONObject objCJ,objCTK;
    SaveJSON saveJSON;
    /**
     * Index into arrItems of the question on screen; it is shared by the replay button, initData
     * and ItemAnswerClick.
     */
    int curIndex=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_test);
        ids=getIntent().getIntArrayExtra("ids");
        testType=getIntent().getIntExtra("type",1);
        String unit=getIntent().getStringExtra("unit");
        this.setTitle(unit);
        sp=this.getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        bookid=sp.getString("bookid", "1");
        // Session counts are kept per book and unit, so for example bookid 3 and unit "U1" use the
        // preferences file "test-3-U1".
        spTest=this.getSharedPreferences(String.format("test-%s-%s",bookid,unit), MODE_PRIVATE);
        saveJSON=new SaveJSON(this);
        // The local copy is read at once, and the callback replaces it with the fetched JSON
        // whenever that arrives and parses; the check after the callback makes sure objCJ is never
        // null before the first question is drawn.
        objCJ=saveJSON.readLocalJsonObj("cj"+bookid);
        saveJSON.readJsonObj("cj"+bookid, new ServerDataCallBack() {
            @Override
            public void onFetchComplete(String json) {
                if (json!=null) {
                    try {
                        objCJ=new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (objCJ==null) objCJ=new JSONObject();
                }
            }
        });
        if (objCJ==null) objCJ=new JSONObject();

        objCTK=saveJSON.readLocalJsonObj("ctk"+bookid);
        if (objCTK==null) objCTK=new JSONObject();
        lblCorrect=(TextView)findViewById(R.id.lblCorrect);
        lblError=(TextView)findViewById(R.id.lblError);
        lblIndex=(TextView)findViewById(R.id.lblIndex);
        imgCor=(Button)findViewById(R.id.imgCor);
        imgErr=(Button)findViewById(R.id.imgErr);
        testCount=0;
        correctCount=0;
        String dbpath = Const.DBDir+sp.getString("dbname","");
        Log.d("dbpath",dbpath);
        // SQLCipher's native libraries must be loaded before the helper opens the database with
        // the password.
        SQLiteDatabase.loadLibs(this);
        dbHelper = new DatabaseHelper(this, dbpath);
        db = dbHelper.getReadableDatabase(Const.dbPassword);
        // The question set is stored as a JSON blob in the Word table; bytes are decoded with the
        // platform default charset, and a missing row leaves result null.
        Cursor cursor = db.rawQuery("select WordData from Word where ID='test"+testType+"'", null);
        String result = null;
        if (cursor != null && cursor.moveToFirst()) {
            byte[] blob = cursor.getBlob(0);
            result = new String(blob);
            cursor.close();
        } else if (cursor != null) cursor.close();
        // Each key in testData is a word id whose array holds the correct answer at index 0 and
        // the choices after it.
        JSONTokener jsonParser = new JSONTokener(result);
        JSONObject testData = null;
        try {
            testData = (JSONObject) jsonParser.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arrItems=new ArrayList<Map<String,Object>>();
        Random rnd = new Random();
        for (int i=0;i<ids.length;i++){
            int id=ids[i];
            JSONArray obj;
            try {
                // An id that is missing from testData throws JSONException, so that word is
                // skipped rather than stopping the loop.
                obj = testData.getJSONArray(String.format("%s",id));
                Map<String,Object> map=new HashMap<String,Object>();
                map.put("key",obj.getString(0));
                map.put("id",id);
                // shuffle the answer choices and the question order
                List<String> arr=new ArrayList<String>();
                for (int j=1;j<obj.length();j++)
                    arr.add(rnd.nextInt(99999)%(arr.size()+1),obj.getString(j));
                map.put("item",arr);
                // The same random-insert trick shuffles the question order as items are added.
                int index=rnd.nextInt(99999)%(arrItems.size()+1);
                arrItems.add(index, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            initData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ImageButton btnPlay=(ImageButton)findViewById(R.id.test_playSound);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The replay button always plays the audio of the question currently shown, using
                // the same suffix rule as initData.
                Map<String,Object> data=arrItems.get(curIndex);
                String id=data.get("id").toString()+"en";
                if (testType==4) id=data.get("id").toString()+"cn";
                playMp3(id);
            }
        });
    }
    /**
     * Draws the question at curIndex: the counter, the four choices, the hidden markers, the
     * stored score for that word, and then its audio.
     */
    private void initData() throws JSONException {
        lblIndex.setText(String.valueOf(curIndex+1)+"/"+arrItems.size());
        Map<String,Object> data=arrItems.get(curIndex);
        List<String> arr;
        arr=(List<String>)data.get("item");

        for (int i=1;i<=4;i++){
            // The buttons are found by resource names testitem1 to testitem4, so each item needs
            // at least four choices.
            Button btn=(Button)findViewById(getResources().getIdentifier("testitem"+i, "id", getPackageName()));
            btn.setBackgroundResource(R.drawable.btnbg);
            btn.setText(arr.get(i-1));
            // Listeners are attached again for each question because ItemAnswerClick removes them
            // to allow only one answer per question.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ItemAnswerClick(v);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        imgErr.setVisibility(View.INVISIBLE);
        imgCor.setVisibility(View.INVISIBLE);
        String id=data.get("id").toString();
        // A word with no entry in objCJ shows zero counts without writing anything to the map.
        if (!objCJ.has(id)) {
            lblCorrect.setText("√0");
            lblError.setText("X0");
        }
        else{
            JSONArray obj=objCJ.getJSONArray(id);
            lblCorrect.setText("√"+String.valueOf(obj.getInt(0)));
            lblError.setText("X"+String.valueOf(obj.getInt(1)));
        }
        String key=id+"en";
        if (testType==4) key=id+"cn";
        playMp3(key);
    }
    /**
     * Looks up an audio clip by id in Mp3Res, copies its bytes into a temporary file in the cache
     * directory and plays it; an id with no row plays nothing.
     */
    private void playMp3(String id){
        // The database is opened again if it has been closed in the meantime.
        if (!db.isOpen())
            db=dbHelper.getReadableDatabase(Const.dbPassword);
        // IFNULL makes a NULL blob report a length of 0, which sends it down the single-read path.
        Cursor cursor = db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?", new String[]{id});
        if (cursor != null && cursor.moveToFirst()) {
            int len=cursor.getInt(0);
            cursor.close();
            // Blobs over 1,000,000 bytes are read in slices; for example, 2,500,000 bytes gives 2
            // full slices plus a remainder, so batLen is 3, and the last slice starts at 2,000,000
            // with a length of 500,000.
            if (len > 1000000) {
                // large blobs are read in chunks
                int batch = 1000000;
                int batLen = len / batch;
                if (len % batch != 0) ++batLen;
                try {
                    File tempMp3 = null;
                    tempMp3 = File.createTempFile("tmp", "mp3", this.getCacheDir());
                    tempMp3.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tempMp3);
                    for (int i = 0; i < batLen; i++) {
                        int start = i * batch;
                        int buflen = i == batLen - 1 ? len - start : batch;
                        // SQLite's SUBSTR counts from 1, which is why start + 1 is passed as the
                        // offset.
                        Cursor c = db.rawQuery("select SUBSTR(Data,?,?) from Mp3Res where ID=?", new String[]{String.format("%d", start + 1), String.format("%d", buflen), id});
                        if (c.moveToFirst()) {
                            byte[] b = c.getBlob(0);
                            fos.write(b);
                        }
                        c.close();
                    }
                    fos.close();
                    playMp3File(tempMp3);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Cursor cursor1 = db.rawQuery("select Data from Mp3Res where ID=?", new String[]{id});
                    if (cursor1.moveToFirst()) {
                        byte[] bytes = cursor1.getBlob(0);
                        File tempMp3 = null;
                        tempMp3 = File.createTempFile("tmp", "mp3", this.getCacheDir());
                        tempMp3.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(tempMp3);
                        fos.write(bytes);
                        fos.close();
                        playMp3File(tempMp3);
                    }
                    cursor1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (cursor != null) cursor.close();
    }
    private void playMp3File(File tempMp3){
        // Any clip still playing is stopped and released first, so only one player exists at a
        // time.
        if (null!=player) {
            player.stop();
            player.release();
        }
        try {
            player = new MediaPlayer();
            FileInputStream fis = new FileInputStream(tempMp3);
            player.setDataSource(fis.getFD());
            fis.close();
            // The temporary file is deleted once the descriptor has been handed to the player.
            tempMp3.delete();
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The completion listener releases the player and sets it to null, so the next
                    // call does not stop or release it a second time.
                    if (null != player) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                }
            });
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grades the tapped button by comparing its text with the key, updates and saves the scores,
     * and schedules the next question.
     */
    private void ItemAnswerClick(View v) throws InterruptedException, JSONException {
        // Clearing all four listeners first stops a second tap from counting twice during the
        // delay.
        for (int i=1;i<=4;i++){
            Button btn=(Button)findViewById(getResources().getIdentifier("testitem"+i, "id", getPackageName()));
            btn.setOnClickListener(null);
        }
        Button btn=(Button)v;
        Map<String,Object> data=arrItems.get(curIndex);
        String item=btn.getText().toString();
        String key=data.get("key").toString();
        String id=data.get("id").toString();
        int delay=0;
        JSONArray jo;
        // A word answered for the first time starts from [0, 0].
        if (!objCJ.has(id)){
            jo=new JSONArray();
            jo.put(0, 0);
            jo.put(1, 0);
        }
        else jo=objCJ.getJSONArray(id);
        float dpi=this.getResources().getDisplayMetrics().density;
        // The marker size is converted from dp to pixels with rounding; at a density of 2.0, 40 dp
        // gives 80 px and 43 dp gives 86 px.
        int layoutWidth=(int)(40*dpi + 0.5f);
        int layoutHeight=(int)(43*dpi + 0.5f);
        testCount+=1;
        // A wrong answer plays the "e2" clip, adds one to the wrong count and waits 4000 ms; the
        // error marker is pinned to the bottom-right corner of the tapped button.
        if (!key.equals(item)){
            playMp3("e2");
            jo.put(1,jo.getInt(1)+1);
            lblError.setText("X"+String.valueOf(jo.getInt(1)));
            delay=4000;
            imgErr.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
            imgErr.setLayoutParams(params);

            // mark the correct answer as well
            for (int i=1;i<=4;i++){
                btn=(Button)findViewById(getResources().getIdentifier("testitem"+i, "id", getPackageName()));
                item=btn.getText().toString();
                // The correct choice is found by its text and marked as well, so the learner sees
                // the right answer during the longer delay.
                if (item.equals(key)){
                    imgCor.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams paramsCor = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
                    paramsCor.addRule(RelativeLayout.ALIGN_BOTTOM, btn.getId());
                    paramsCor.addRule(RelativeLayout.ALIGN_RIGHT, btn.getId());
                    imgCor.setLayoutParams(paramsCor);
                    break;
                }
            }
        }
        else{
            // A correct answer plays "c1", adds one to the correct count and waits only 2000 ms.
            playMp3("c1");
            jo.put(0,jo.getInt(0)+1);
            lblCorrect.setText("√"+String.valueOf(jo.getInt(0)));
            correctCount+=1;
            delay=2000;
            imgCor.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, v.getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
            imgCor.setLayoutParams(params);
        }
        objCJ.put(id,jo);
        saveJSON.saveJsonObj("cj"+bookid,objCJ);
        // A word leaves the review map only when its correct count is strictly greater than its
        // wrong count; [2, 1] removes it, while [1, 1] keeps it and refreshes its timestamp.
        if (jo.getInt(0)>jo.getInt(1)){
            if (objCTK.has(id)){
                objCTK.remove(id);
                saveJSON.saveJsonObj("ctk"+bookid,objCTK);
            }
        }
        else{
            objCTK.put(id,System.currentTimeMillis());
            saveJSON.saveJsonObj("ctk"+bookid,objCTK);
        }
        SharedPreferences.Editor ed=spTest.edit();
        // The session totals are saved under keys that include the test type, so each type keeps
        // its own numbers in spTest.
        ed.putInt("testcount"+testType,testCount);
        ed.putInt("correctcount"+testType,correctCount);
        ed.commit();
        if (curIndex==arrItems.size()-1){
            Toast.makeText(this,"测试完成",2000).show();
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on a background thread, so the next question is drawn on the UI
                // thread, where views may be changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After the last question, the screen is closed through onBackPressed
                        // instead of moving on.
                        if (curIndex<arrItems.size()-1){
                            curIndex+=1;
                            try {
                                initData();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else onBackPressed();
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, delay);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_choose_test, menu);
        // Returning true makes the inflated menu appear in the action bar.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is marked as handled but does nothing else.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
