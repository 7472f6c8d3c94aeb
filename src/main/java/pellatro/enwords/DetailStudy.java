/*
 * Shows one word at a time from the word ids passed in the launching intent, with its text, an
 * HTML detail page and its audio. onCreate opens the SQLCipher database named in shared
 * preferences with a password. It then parses the 'wordlist' JSON blob once and builds arrItems
 * from the entries for those ids. initData renders the entry at curIndex, and the previous and
 * next buttons change curIndex and call it again. Audio is read from the Mp3Res table into a
 * temporary cache file and played by one MediaPlayer, which each new clip replaces.
 */
package pellatro.enwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pellatro.endjl.R;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;

public class DetailStudy extends AppCompatActivity
{
    private WebView detailInfo;
    private TextView lblWord,lblCn,lblIndex;
    private ImageButton btnPrev,btnNext;

    /**
     * Position of the shown word in ids and arrItems. It starts from the 'index' extra and is
     * changed only by the previous and next buttons.
     */
    int curIndex = 0;
    /**
     * One map per parsed id with the keys id, word, yinbiao, pos, cn and unit. It is filled once
     * in onCreate and read by initData.
     */
    private List<Map<String, Object>> arrItems;
    private JSONArray arrDetailWords;
    private JSONArray arrWords;

    private SharedPreferences sp;
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    /**
     * The clip now playing, or null once a clip has finished. playMp3File stops and releases it
     * before starting another.
     */
    private MediaPlayer player;
    ReadStringFromFile read;
    /**
     * Word ids from the 'ids' extra, in display order. ids[curIndex] keys both the detail HTML and
     * the audio.
     */
    int[] ids;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_study);
        btnNext = (ImageButton)findViewById(R.id.dt_btnNext);
        // There is no bound check here. initData hides this button on the last id, and that is
        // what keeps curIndex inside ids.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curIndex++;
                initData();
            }
        });
        btnPrev = (ImageButton)findViewById(R.id.dt_btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curIndex--;
                initData();
            }
        });

        lblCn=(TextView)findViewById(R.id.dt_lblCn);
        // Tapping the meaning line replays the current word's English clip. Its key is the id
        // followed by 'en', so id 42 gives '42en'.
        lblCn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    int id = ids[curIndex];
                    playMp3(String.format("%den",id));
            }
        });

        lblWord=(TextView)findViewById(R.id.dt_lblWord);
        lblWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = ids[curIndex];
                playMp3(String.format("%den",id));
            }
        });
        lblIndex=(TextView)findViewById(R.id.dt_lblIndex);
        detailInfo = (WebView)findViewById(R.id.dt_detailInfo);

        detailInfo.getSettings().setDefaultTextEncodingName("UTF-8");
        // An absent 'index' starts at the first word. ids is indexed directly, so the 'ids' extra
        // must be present.
        curIndex = getIntent().getIntExtra("index",0);
        ids = getIntent().getIntArrayExtra("ids");

        sp = getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);
        // The database file name is appended to Const.DBDir. It falls back to '1' when preferences
        // hold no 'dbname'.
        String dbPath= Const.DBDir+sp.getString("dbname","1");
        Log.d("dbpath",dbPath);
        // SQLCipher's native libraries must be loaded before the helper opens the database.
        SQLiteDatabase.loadLibs(this);
        dbHelper= new DatabaseHelper(this,dbPath);
        db=dbHelper.getReadableDatabase(Const.dbPassword);

        arrWords = new JSONArray();
        // The 'wordlist' row holds one JSON object as a blob. The object maps each word id,
        // written as a string, to an array of fields.
        Cursor cursor=db.rawQuery("select WordData from Word where ID='wordlist'",null);
        String str="";
        if (cursor!=null&&cursor.moveToFirst()) {
            byte[] bytes = cursor.getBlob(0);
            str = new String(bytes);
            cursor.close();
        }else{
            str = null;
        }

        JSONTokener jsonTokener = new JSONTokener(str);
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) jsonTokener.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arrItems = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            try {
                // An id that is missing from the object, or whose array is too short, throws
                // JSONException. The exception is logged and that id adds no map.
                JSONArray jsonArray = jsonObject.getJSONArray(String.valueOf(ids[i]));
                Map<String, Object> item = new HashMap<>();
                //id
                item.put("id",jsonArray.getString(0));
                //word
                item.put("word",jsonArray.getString(1));
                //yinbiao
                item.put("yinbiao",jsonArray.getString(2));
                //词性
                item.put("pos",jsonArray.getString(3));
                //cn
                item.put("cn",jsonArray.getString(4));
                //unit
                item.put("unit",jsonArray.getString(6));

                arrItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Renders the starting word and plays its clip as soon as the screen is built.
        initData();
    }

    /**
     * Refreshes every view for curIndex. The counter is the 1-based position over arrItems.size(),
     * so index 0 of 20 shows '1/20'. The label shows the word, and yinbiao, pos and cn are joined
     * into one line. Finally the word's audio plays and its WordDetail HTML is loaded. Prev is
     * hidden at index 0 and Next at the last id, so taps stay in range.
     */
    void initData(){

        String word = arrItems.get(curIndex).get("word").toString();
            lblIndex.setText(curIndex+1+"/"+arrItems.size());
            lblWord.setText(word);
            lblCn.setText(arrItems.get(curIndex).get("yinbiao").toString()+
                    " "+ arrItems.get(curIndex).get("pos").toString()+
                    arrItems.get(curIndex).get("cn").toString()
            );
            // The detail HTML and the audio are keyed by ids[curIndex], while the label texts come
            // from arrItems at the same index.
            int id=ids[curIndex];
            String htmlStr = getWordDetail(id);
            playMp3(String.format("%den",id));


            // The HTML fills the %s placeholder of the detail_study_template string. It is loaded
            // with a null base URL as UTF-8 text/html.
            detailInfo.loadDataWithBaseURL(null,String.format(getResources().getString(R.string.detail_study_template),htmlStr),"text/html","UTF-8", null);

        if(curIndex==0){
            btnPrev.setVisibility(View.INVISIBLE);
        }else {
            btnPrev.setVisibility(View.VISIBLE);
        }
        if(curIndex<ids.length-1)
            btnNext.setVisibility(View.VISIBLE);
        else
            btnNext.setVisibility(View.INVISIBLE);

    }

    /**
     * Returns the Html column of the WordDetail row for id, or an empty string when no row
     * matches. The int id is formatted into the SQL as a plain number.
     */
    private String getWordDetail(int id){
        Cursor cursor = db.rawQuery(String.format("select Html from WordDetail where ID=%d",id), null);
        String html= "";
        if(null != cursor){
            //不为空进行数据读取,需先将游标移到第一个元素
            if (cursor.moveToFirst())
                html = cursor.getString(0);
            cursor.close();
        }
        return html;
    }

    /**
     * Plays the Mp3Res blob stored under key. It reads the blob's length first. Clips up to
     * 1000000 bytes are fetched in one query, and larger ones in 1000000-byte slices appended to
     * one temporary file. A key with no row plays nothing. A NULL Data gives length 0 and takes
     * the single-query path.
     */
    private void playMp3(String key){
        // Reopens the database if it has been closed since onCreate.
        if(!db.isOpen()){
            db=dbHelper.getReadableDatabase(Const.dbPassword);
        }
        Cursor cursor=db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?",new String[]{key});
        if(cursor!=null&&cursor.moveToFirst()) {
            int len=cursor.getInt(0);
            cursor.close();
            if (len>1000000){
                // Slice count rounded up: len 2500000 gives 2 full slices plus a remainder, so
                // count is 3.
                int count = len /1000000;
                if(len%1000000!=0) count++;
                try {
                    // The file is created in the app's cache directory. playMp3File deletes it
                    // once the player holds its descriptor.
                    File f = File.createTempFile("tmp","mp3",this.getCacheDir());
                    f.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(f);

                    for (int i = 0; i < count; i++) {
                        // SQLite SUBSTR is 1-based, hence pos+1. For len 2500000 the slices start
                        // at 1, 1000001 and 2000001, and the last one is 500000 bytes.
                        int pos=i*1000000;
                        int size = 1000000;
                        if(i==count-1) {
                            size = len - pos;
                        }
                        Cursor cursor1=db.rawQuery("select SUBSTR(Data,?,?) from Mp3Res where ID=?",new String[]{String.format("%d",pos+1),String.format("%d",size),key});
                        if(cursor1.moveToFirst()){
                            byte[] blob = cursor1.getBlob(0);
                            fos.write(blob);
                        }
                        cursor1.close();
                    }
                    fos.close();
                    playMp3File(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    Cursor cursor1=db.rawQuery("select Data from Mp3Res where ID=?",new String[]{key});
                    if(cursor1.moveToFirst()) {
                        byte[] blob = cursor1.getBlob(0);
                        File f = File.createTempFile("tmp","mp3",this.getCacheDir());
                        f.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(f);
                        fos.write(blob);
                        fos.close();

                        playMp3File(f);
                    }
                    cursor1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } else if (cursor != null) cursor.close();
    }

    /**
     * Replaces any current player with a new one for f. The file stays open only until its
     * descriptor is passed to setDataSource, and then it is deleted. prepare runs synchronously
     * before start. The completion listener releases the player and clears the field, so the next
     * call starts from null.
     */
    private void playMp3File(File f)
    {
        if (player != null)
        {
            player.stop();
            player.release();
        }

        try
        {
            player = new MediaPlayer();
            FileInputStream fis = new FileInputStream(f);
            player.setDataSource(fis.getFD());
            fis.close();
            f.delete();
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                }
            });
            player.start();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Inflates menu_detail_study into the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_study, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
