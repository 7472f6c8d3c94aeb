/*
 * Runs a spelling quiz over the word ids passed in the intent: it reads a test definition JSON
 * from the encrypted SQLite database, builds a randomly ordered list of words with their expected
 * spellings, plays each word's audio and grades the text typed when the Done key is pressed. Each
 * word's correct and error counts live in objCJ and are saved under "cj" plus the book id. Words
 * whose correct count does not exceed their error count are kept in objCTK with a timestamp.
 * Session totals go to preferences kept per book and unit. The first word is shown only from the
 * callback that loads objCJ, because the display code reads it.
 */
package pellatro.enwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class WordSpell extends AppCompatActivity {

    /**
     * Answers graded and answered correctly in this session; both are written to spTest after
     * every answer and shown in lblRate.
     */
    int testCount;
    int correctCount;
    private SharedPreferences sp;
    String bookid;
    /**
     * Quiz order; each map holds "key", the expected spelling taken from element 1 of the word's
     * JSON array, and "id", the word id.
     */
    private List<Map<String, Object>> arrItems;
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private MediaPlayer player;
    private TextView lblCorrect;
    private TextView lblError;
    private TextView lblIndex;
    private TextView lblWord;
    private TextView lblRate;
    private EditText txtWord;
    private ImageView imgRes;
    /**
     * Position in arrItems; only the delayed task in checkAnswer advances it.
     */
    int curIndex = 0;
    int testType;
    int[] ids;
    /**
     * objCJ maps a word id to a [correct, error] array; objCTK maps a word id to a time in
     * milliseconds.
     */
    JSONObject objCJ;
    JSONObject objCTK;
    SaveJSON saveJSON;
    private SharedPreferences spTest;
    String bookID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.word_spell_activity);
        ids = getIntent().getIntArrayExtra("ids");
        testType = getIntent().getIntExtra("type", 1);
        String unit = getIntent().getStringExtra("unit");
        setTitle(unit);
        sp = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        bookid = sp.getString("bookid", "1");
        // The file name joins book and unit, e.g. book "1" and unit "U3" give "test-1-U3", so each
        // unit keeps its own results.
        spTest = getSharedPreferences(String.format("test-%s-%s", bookid, unit), MODE_PRIVATE);
        lblCorrect = (TextView) findViewById(R.id.spell_correct);
        lblError = (TextView) findViewById(R.id.spell_error);
        lblIndex = (TextView) findViewById(R.id.spell_lblIndex);
        txtWord = (EditText) findViewById(R.id.spell_txtWord);
        lblWord = (TextView) findViewById(R.id.spell_lblword);
        imgRes = (ImageView) findViewById(R.id.imgRes);
        lblRate = (TextView) findViewById(R.id.spell_lblRate);
        //回车键监听
        txtWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                try {
                    // checkAnswer acts only on the Done action; returning true for Done marks the
                    // action as handled, so the editor's default Done handling is skipped.
                    checkAnswer(textView, i, keyEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (i == EditorInfo.IME_ACTION_DONE)
                    return true;
                else
                    return false;

            }
        });
        testCount = 0;
        correctCount = 0;
        String path = Const.DBDir + sp.getString("dbname", "");
        Log.d("dbpath", path);

        JSONObject obj = null;

        // SQLCipher's native libraries must be loaded before the database is opened with the
        // password.
        SQLiteDatabase.loadLibs(this);

        dbHelper = new DatabaseHelper(this, path);
        db = dbHelper.getReadableDatabase(Const.dbPassword);
        // The test type picks the Word row, e.g. type 2 reads ID 'test2'; its blob is a JSON
        // object keyed by word id.
        String sql = "select WordData from Word where ID='test" + testType + "'";
        Cursor c1 = db.rawQuery(sql, null);
        String dataContent = null;
        if (c1 != null && c1.moveToFirst()) {
            dataContent = new String(c1.getBlob(0));
            c1.close();
        } else if (c1 != null) c1.close();
        JSONTokener jsonParser = new JSONTokener(dataContent);
        try {
            obj = (JSONObject) jsonParser.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        arrItems = new ArrayList<>();

        java.util.Random rand = new java.util.Random();

        for (int id : ids) {
            try {
                // An id missing from the JSON throws and is skipped, so arrItems can be shorter
                // than ids.
                JSONArray arr = obj.getJSONArray(String.valueOf(id));
                Map<String, Object> map = new HashMap<>();
                map.put("key", arr.getString(1));
                map.put("id", id);
                int i = rand.nextInt(99999);
                // Inserting at a random position from 0 to the current size shuffles the list:
                // with 2 items already placed, a draw of 7 gives 7 % 3 = 1, placing the new word
                // between them.
                i = i % (arrItems.size() + 1);
                arrItems.add(i, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        player = new MediaPlayer();
        saveJSON = new SaveJSON(this);
        objCTK = saveJSON.readLocalJsonObj("ctk" + bookid);

        if (objCTK == null)
            objCTK = new JSONObject();

        //读取学习记录到objCJ
        saveJSON.readJsonObj("cj" + bookid, new ServerDataCallBack() {
            @Override
            public void onFetchComplete(String result) {

                if (result != null) {
                    try {
                        objCJ = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        if (objCJ == null)
                            objCJ = new JSONObject();
                    }
                } else {
                    objCJ = new JSONObject();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

        ((ImageButton) findViewById(R.id.spell_btnspeak)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Audio keys are the word id plus "en", e.g. id 42 plays "42en".
                Map<String, Object> mapItem = arrItems.get(curIndex);
                String key = mapItem.get("id").toString() + "en";
                playMp3(key);
            }
        });
        Timer timer = new Timer();
        // The keyboard is requested 500 ms after creation, from the timer's background thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) txtWord.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtWord, 0);
            }
        }, 500);

    }

    /**
     * Resets the screen for the word at curIndex: shows a counter such as "3/20", clears the input
     * and the revealed spelling, shows the session rate once any answer is graded, shows this
     * word's stored counts, or 0 when it has none, and plays its audio.
     */
    private void initData() throws JSONException {
        imgRes.setVisibility(View.INVISIBLE);
        lblIndex.setText(String.valueOf(curIndex + 1) + "/" + arrItems.size());
        Map<String, Object> objWord = arrItems.get(curIndex);
        txtWord.setText("");
        lblWord.setText("");
        txtWord.setFocusable(true);
        txtWord.setFocusableInTouchMode(true);
        txtWord.requestFocus();
        String key = objWord.get("id").toString();

        if (testCount == 0)
            lblRate.setVisibility(View.INVISIBLE);
        else {
            lblRate.setVisibility(View.VISIBLE);
            lblRate.setText(String.format("正确：%d/%d", correctCount, testCount));
        }
        if (!objCJ.has(key)) {
            lblCorrect.setText("√0");
            lblError.setText("X0");
        } else {
            JSONArray arr = objCJ.getJSONArray(key);
            lblCorrect.setText("√" + String.valueOf(arr.getInt(0)));
            lblError.setText("X" + String.valueOf(arr.getInt(1)));
        }
        playMp3(key + "en");
    }


    /**
     * Looks up the clip's byte length first; when no Mp3Res row matches the key, nothing plays.
     * The blob is copied to a temp file in the cache directory, which playMp3File plays.
     */
    private void playMp3(String key) {
        if (!db.isOpen())
            db = dbHelper.getReadableDatabase(Const.dbPassword);
        Cursor c1 = db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?", new String[]{key});
        if (c1 != null && c1.moveToFirst()) {
            int mp3Len = c1.getInt(0);
            c1.close();
            try {
                // large clips are read in 1,000,000-byte chunks
                if (mp3Len > 1000000) {
                    // The chunk count rounds up: 2,500,000 bytes gives 2 full chunks plus a
                    // remainder, so 3 chunks, the last being 2,500,000 - 2,000,000 = 500,000
                    // bytes.
                    int mp3Groups = mp3Len / 1000000;
                    if (mp3Len % 1000000 != 0)
                        ++mp3Groups;
                    File f = File.createTempFile("tmp", "mp3", this.getCacheDir());
                    f.deleteOnExit();
                    FileOutputStream fs = new FileOutputStream(f);
                    for (int i = 0; i < mp3Groups; ++i) {
                        int offSet = i * 1000000;
                        int gLen = 1000000;
                        if (i == mp3Groups - 1)
                            gLen = mp3Len - offSet;
                        // SQL SUBSTR counts from 1, hence offSet + 1; on a blob it counts bytes.
                        Cursor c = db.rawQuery("select SUBSTR(Data,?,?) from Mp3Res where ID=?", new String[]{
                                String.format("%d", offSet + 1),
                                String.format("%d", gLen),
                                key
                        });
                        if (c.moveToFirst()) {
                            byte[] data = c.getBlob(0);
                            fs.write(data);
                        }
                        c.close();
                    }
                    fs.close();
                    playMp3File(f);
                } else {
                    Cursor c = db.rawQuery("select Data from Mp3Res where ID=?", new String[]{key});
                    if (c.moveToFirst()) {
                        byte[] data = c.getBlob(0);
                        File f = File.createTempFile("tmp", "mp3", this.getCacheDir());
                        f.deleteOnExit();
                        FileOutputStream fs = new FileOutputStream(f);
                        fs.write(data);
                        fs.close();
                        playMp3File(f);
                    }
                    c.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (c1 != null) c1.close();
    }

    /**
     * Stops and releases the previous player so only one clip sounds at a time. setDataSource
     * takes its own hold on the descriptor, so the stream is closed and the temp file deleted
     * before prepare.
     */
    private void playMp3File(File f) {
        if (player != null) {
            player.stop();
            player.release();
        }
        try {
            player = new MediaPlayer();
            FileInputStream fis = new FileInputStream(f);
            player.setDataSource(fis.getFD());
            fis.close();
            f.delete();
            player.prepare();
            player.start();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Grades the typed word against the expected spelling, updates and saves the per-word record,
     * the wrong-word list and the session totals, then schedules the move to the next word.
     */
    private void checkAnswer(TextView textView, int actionId, KeyEvent keyEvent) throws JSONException {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (imgRes.getVisibility() == View.VISIBLE) return; // answered: the next word comes after the delay
            String txt = txtWord.getText().toString();
            // Empty input changes no count and only shows a prompt.
            if (txt.equals("")) {
                Toast.makeText(this, "请输入单词！", 2000).show();
                return;
            }
            Map<String, Object> mapItem = arrItems.get(curIndex);
            testCount++;
            String key = mapItem.get("key").toString();
            int delay;
            String id = mapItem.get("id").toString();
            JSONArray arr = null;
            if (!objCJ.has(id)) {
                // A word with no record starts at [0, 0].
                arr = new JSONArray();
                arr.put(0, 0);
                arr.put(1, 0);
            } else {
                try {
                    arr = objCJ.getJSONArray(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The match is exact and case-sensitive.
            if (textView.getText().toString().equals(key)) {
                correctCount++;
                playMp3("c1");
                // A correct answer moves on after 2 seconds; a wrong one waits 4 seconds while the
                // expected spelling is shown in lblWord.
                delay = 2000;
                arr.put(0, arr.getInt(0) + 1);
                lblCorrect.setText("√" + String.valueOf(arr.getInt(0)));
                imgRes.setImageResource(R.drawable.correct);
            } else {
                lblWord.setText(key);
                playMp3("e2");
                delay = 4000;
                arr.put(1, arr.getInt(1) + 1);
                lblError.setText("×" + String.valueOf(arr.getInt(1)));
                imgRes.setImageResource(R.drawable.error);
            }
            imgRes.setVisibility(View.VISIBLE);
            // The record is saved after every graded answer, not only at the end.
            objCJ.put(id, arr);
            saveJSON.saveJsonObj("cj" + bookid, objCJ);

            //正确率
            if (arr.getInt(0) > arr.getInt(1)) {
                if (objCTK.has(id)) {
                    objCTK.remove(id);
                    saveJSON.saveJsonObj("ctk" + bookid, objCTK);
                }
            } else {
                objCTK.put(id, System.currentTimeMillis());
                saveJSON.saveJsonObj("ctk" + bookid, objCTK);
            }
            // commit writes synchronously; keys carry the test type, e.g. "testcount1".
            SharedPreferences.Editor editor = spTest.edit();
            editor.putInt("testcount" + testType, testCount);
            editor.putInt("correctcount" + testType, correctCount);
            editor.commit();

            // On the last word the delayed task below closes the screen through onBackPressed
            // instead of advancing.
            if (curIndex == arrItems.size() - 1) {
                Toast.makeText(this, "测试完成", 2000).show();
            }

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer fires on a background thread, so view work is sent to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (curIndex < arrItems.size() - 1) {
                                curIndex++;
                                try {
                                    initData();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                onBackPressed();
                            }
                        }
                    });
                }
            };
            Timer timer = new Timer();
            timer.schedule(timerTask, delay);

        }
    }
}
