/*
 * Shows one study entry at a time from an array of "text★pinyin" strings passed in the launching
 * intent, and reads the data for each entry from an encrypted SQLCipher database that stays open
 * for the activity's life. onCreate opens the database, loads a JSON map of stroke names, and
 * wires the buttons. It then reads the saved set for the current book and, after a short delay on
 * the UI thread, calls initData. initData redraws the labels, the word-group buttons, the picture
 * and the drawing area for curIndex, plays the entry's sound and renders the stroke panel. The
 * panel buttons then switch the shared WebView between HTML panels, or swap it for the DrawView.
 * Entries whose text matches the Latin/pinyin pattern are shown with a picture from PicRes, while
 * other entries are shown in the Kaiti font inside a character box.
 */
package pellatro.endjl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import pellatro.bishundraw.DrawView;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;
import pellatro.endjl.tools.SaveJSON;
import pellatro.endjl.tools.ServerDataCallBack;

public class ZiStudy extends AppCompatActivity {
    /**
     * Cast from getApplication in onCreate; its isCounting flag is set true in onStart and false
     * in onStop, so it is true only while this activity is visible.
     */
    DJLApplication app;
    DrawView drawView;

    @Override
    protected void onStart() {
        super.onStart();
        app.isCounting = true;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // drawView is set to null in onDestroy, hence the check before stopping its animation.
        if (null != drawView) {
            drawView.stopAnimationView();
        }
        app.isCounting = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; the following assignments drop references to
        // views, data and fonts so they can be collected.
        if (db != null) {
            db.close();
        }
        htmlContent = null;
        arrZis = null;
        drawView = null;
        objQHK = null;
        if (player != null) {
            player.release();
        }
        player = null;
        customFont = pinyinFont = null;
        System.gc();
    }

    /**
     * Set of entries the user has added, keyed by the full "text★pinyin" string with the time of
     * adding in milliseconds as value; persisted under the key "qhkzi" plus bookid.
     */
    JSONObject objQHK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zi_study);
        app = (DJLApplication) getApplication();
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.app_id), Activity.MODE_PRIVATE);
        // Defaults to "1" when nothing is stored; only used to build the per-book key of the saved
        // set.
        bookid = sharedPreferences.getString("bookid", "1");
        htmlContent = findViewById(R.id.ziWebView);
        WebSettings ws = htmlContent.getSettings();
        // JavaScript is enabled so the showAll button can call showall() in the loaded page.
        ws.setJavaScriptEnabled(true);

        imgTK = findViewById(R.id.imgBSPic);
        lblIndex = findViewById(R.id.lblZiIndex);
        lblZiPY = findViewById(R.id.lblZiPY);
        lblZi = findViewById(R.id.lblZi);
        btnSX = findViewById(R.id.btnSX);
        btnZiCi = findViewById(R.id.btnZuCi);
        btnYY = findViewById(R.id.btnYY);
        btnZD = findViewById(R.id.btnZD);
        btnShowAll = findViewById(R.id.btnShowAll);
        btnZiQHK = findViewById(R.id.btnZiQHK);
        drawView = (DrawView) findViewById(R.id.drawView);
        btnErease = (ImageButton) findViewById(R.id.btnerease);
        btnWrite = (ImageButton) findViewById(R.id.btnwrite);
        // Whole-string match of 1 to 10 Latin letters, including tone-marked vowels and ü; "mā"
        // matches, a Han character does not. initData and btnShowWrite use it to tell Latin/pinyin
        // entries from characters.
        pattern = Pattern.compile("[a-zA-Zāáǎàōóǒòēéěèīíǐìūúǔùǖǘǚǜü]{1,10}");
        customFont = Typeface.createFromAsset(getAssets(), "kaiti_gb2312.ttf");
        lblZi.setTypeface(customFont);
        pinyinFont = Typeface.createFromAsset(getAssets(), "pinyin.ttf");
        lblZiPY.setTypeface(pinyinFont);
        Bundle extras = getIntent().getExtras();
        // Both extras are read without checks: "index" is the 0-based starting position and
        // "hanzis" the list of entries.
        curIndex = extras.getInt("index");
        arrZis = extras.getStringArray("hanzis");
        String dbName = sharedPreferences.getString("dbname", "");
        String dbPath = Const.DBDir + dbName;
        DatabaseHelper dbHelper = new DatabaseHelper(this, dbPath);
        // The database path comes from the stored "dbname" under Const.DBDir, and it is opened
        // with the password from Const.
        db = dbHelper.getReadableDatabase(Const.dbPassword);
        // The row with ID 'bishun' holds a JSON object mapping each stroke character to its
        // display name, used by btnShowSX; the blob is decoded with the platform default charset.
        Cursor cursor = db.rawQuery("select WordData from Word where ID='bishun'", null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            String strWSJSON = new String(data);
            String TAG = "json";
            Log.d(TAG, strWSJSON);
            try {
                jBSObject = new JSONObject(strWSJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        btnZiQHK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnQiangHuaClick(view);
            }
        });

        btnNext = findViewById(R.id.btnZiNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next and previous rely on initData hiding btnNext at the last entry and btnPre
                // at the first, which keeps curIndex inside arrZis.
                curIndex++;
                initData();
            }
        });

        btnPre = findViewById(R.id.btnZiPre);
        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curIndex--;
                initData();
            }
        });


        btnShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // evaluateJavascript exists only from API 19 (KitKat), so on older devices this
                // button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    htmlContent.evaluateJavascript("showall()", null);
                }
            }
        });

        lblZi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the character or the pinyin plays the same sound, looked up in Mp3Res by
                // the pinyin text.
                playSound((String) lblZiPY.getText());
            }
        });

        lblZiPY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound((String) lblZiPY.getText());
            }
        });

        btnSX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShowSX(v);
            }
        });

        btnZiCi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBtnState();
                // Shows the CiyuChengyu column of the current Ziku row as HTML and highlights this
                // button after resetting the others.
                imgTK.setVisibility(View.VISIBLE);
                btnZiCi.setBackgroundResource(R.drawable.bg_little);
                btnZiCi.setImageResource(R.drawable.btnzucih);
                btnShowAll.setVisibility(View.VISIBLE);
                getZiInfo((String) lblZi.getText(),
                        (String) lblZiPY.getText(), "CiyuChengyu");
            }
        });

        btnYY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBtnState();
                imgTK.setVisibility(View.VISIBLE);
                btnYY.setBackgroundResource(R.drawable.bg_little);
                btnYY.setImageResource(R.drawable.btnyyh);
                btnShowAll.setVisibility(View.VISIBLE);
                getZiInfo((String) lblZi.getText(),
                        (String) lblZiPY.getText(), "YingYong");
            }
        });

        btnZD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBtnState();
                imgTK.setVisibility(View.VISIBLE);
                btnZD.setBackgroundResource(R.drawable.bg_little);
                btnZD.setImageResource(R.drawable.btnzdh);
                // The dictionary panel hides showAll, unlike the word-group and usage panels.
                btnShowAll.setVisibility(View.INVISIBLE);
                getDictInfo((String) lblZi.getText());
            }
        });

        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShowWrite();

            }
        });

        btnErease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.clearView();
            }
        });

        // Wires btnCiZu1 to btnCiZu3, found by resource name; their text and tag are filled per
        // entry in initData.
        for (int i = 1; i <= 3; i++) {
            String wsID = "btnCiZu" + i;
            int id = this.getResources().getIdentifier(wsID, "id", this.getPackageName());
            final Button btnCiZu = (Button) findViewById(id);
            btnCiZu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnCiZuClick(v);

                }
            });
        }

        saveJSON = new SaveJSON(this);
        objQHK = new JSONObject();
        // The callback may deliver null or text that isn't JSON; in both cases objQHK ends as an
        // empty object, because the failed parse leaves the empty object created just above.
        saveJSON.readJsonObj("qhkzi" + bookid, new ServerDataCallBack() {
            @Override
            public void onFetchComplete(String data) {
                try {
                    if (null != data) {
                        objQHK = new JSONObject(data);
                        if (null == objQHK) {
                            objQHK = new JSONObject();
                        }
                    } else {
                        objQHK = new JSONObject();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // initData reads drawView's width and height, which stay 0 until the view has
                    // been laid out; the isDestroyed check skips the call if the activity ended
                    // during the delay.
                    ZiStudy.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            (new Handler()).postDelayed(new Runnable() {
                                public void run() {
                                    if (!isDestroyed()) {
                                        initData();
                                    }
                                }
                            }, 100);

                        }
                    });
                }
            }
        });

    }

    /**
     * Resets the four panel buttons to their idle icons with a transparent background; each panel
     * handler calls this first and then highlights only its own button.
     */
    void clearBtnState() {
        btnSX.setBackgroundColor(Color.TRANSPARENT);
        btnSX.setImageResource(R.drawable.btnsx);
        btnZD.setBackgroundColor(Color.TRANSPARENT);
        btnZD.setImageResource(R.drawable.btnzd);
        btnYY.setBackgroundColor(Color.TRANSPARENT);
        btnYY.setImageResource(R.drawable.btnyy);
        btnZiCi.setBackgroundColor(Color.TRANSPARENT);
        btnZiCi.setImageResource(R.drawable.btnzuci);
    }

    /**
     * Builds the stroke panel: stroke count, structure and radical from the Ziku row matching both
     * text and pinyin, then stroke names from Detail, then the Qita guidance text. It also hides
     * the word-group and usage buttons when their columns are empty.
     */
    private void btnShowSX(View v) {
        clearBtnState();
        imgTK.setVisibility(View.VISIBLE);
        btnSX.setBackgroundResource(R.drawable.bg_little);
        btnSX.setImageResource(R.drawable.btnsxh);
        drawView.setVisibility(View.INVISIBLE);
        htmlContent.setVisibility(View.VISIBLE);
        btnShowAll.setVisibility(View.INVISIBLE);
        StringBuilder sb = new StringBuilder();
        Cursor cursor = db.rawQuery("select * from Ziku where Zi=? and Pinyin=?",
                new String[]{(String) lblZi.getText(), (String) lblZiPY.getText()});
        String wsqita = "";
        if (cursor != null && cursor.moveToFirst()) {
            String wsBHS = cursor.getString(cursor.getColumnIndex("BHS"));
            String wsBS = cursor.getString(cursor.getColumnIndex("BS"));
            String wsJG = cursor.getString(cursor.getColumnIndex("JieGou"));
            String wsCiZu = cursor.getString(cursor.getColumnIndex("CiyuChengyu")).trim();
            String wsYingYong = cursor.getString(cursor.getColumnIndex("YingYong")).trim();
            if (wsCiZu.isEmpty()) {
                btnZiCi.setVisibility(View.INVISIBLE);
            } else {
                btnZiCi.setVisibility(View.VISIBLE);
            }
            if (wsYingYong.isEmpty()) {
                btnYY.setVisibility(View.INVISIBLE);
            } else {
                btnYY.setVisibility(View.VISIBLE);
            }
            // A stroke count of "0" is treated as unknown and left out.
            if (!wsBHS.trim().equals("0")) {
                sb.append(String.format("<font color=red>笔画数: </font>%s<br/>", wsBHS));
            }
            if (!wsJG.trim().isEmpty()) {
                sb.append(String.format("<font color=red>结构：</font> %s<br/>", wsJG));
            }
            if (!wsBS.trim().isEmpty()) {
                sb.append(String.format("<font color=red>部首：</font> %s<br/>", wsBS));
            }
            wsqita = cursor.getString(cursor.getColumnIndex("Qita"));
        }
        cursor.close();
        Cursor cursor1 = db.rawQuery("select * from Detail where Word=? ",
                new String[]{(String) lblZi.getText()});
        if (cursor1 != null && cursor1.moveToFirst()) {
            String wsBistring = cursor1.getString(cursor1.getColumnIndex("Bishun"));
            String wsBSNames = "";
            // Each character of Bishun is looked up in jBSObject and its name appended after "、";
            // characters not in the map are skipped. With names X and Y this gives "、X、Y", and
            // substring(1) below drops the leading separator to give "X、Y".
            for (int i = 0; i < wsBistring.length(); i++) {
                String wsZi = wsBistring.substring(i, i + 1);
                if (jBSObject.has(wsZi)) {
                    try {
                        wsBSNames += "、" + jBSObject.getString(wsZi);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!wsBSNames.isEmpty()) {
                sb.append(String.format("<font color=red>笔顺：</font> %s<br/>", wsBSNames.substring(1)));
            }
        }
        cursor1.close();
        if (!wsqita.trim().isEmpty()) {
            sb.append(String.format("<font color=red>指导：</font> %s<br/>", wsqita));
        }
        htmlContent.setVisibility(View.VISIBLE);
        // R.string.htmlformat is used as a format with one %s that receives the body; the asset
        // base URL makes relative references in the page resolve against the app's assets.
        String html = String.format(getString(R.string.htmlformat), sb);
        htmlContent.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
    }

    /**
     * Shows the writing pad in place of the WebView. Latin entries keep their picture visible and
     * get no background, while characters hide the picture, get the background and start the
     * stroke animation.
     */
    private void btnShowWrite() {
        clearBtnState();
        drawView.setVisibility(View.VISIBLE);
        htmlContent.setVisibility(View.INVISIBLE);
        btnShowAll.setVisibility(View.INVISIBLE);
        Matcher m = pattern.matcher(lblZi.getText());
        if (m.matches()) {
            drawView.setNeedBackground(false);
            imgTK.setVisibility(View.VISIBLE);
        } else {
            imgTK.setVisibility(View.INVISIBLE);
            drawView.setNeedBackground(true);
            drawView.startAnimationView();
        }
    }

    /**
     * The tag is the [text, pinyin] pair set in initData, and each tap toggles between them: text
     * in the Kaiti font at size 20, or pinyin at size 14. The sound is always looked up by the
     * text, arrCiZu[0].
     */
    private void btnCiZuClick(View v) {
        Button btnCiZu = (Button) v;
        String[] arrCiZu = (String[]) btnCiZu.getTag();
        if (btnCiZu.getText().toString().equals(arrCiZu[0])) {
            btnCiZu.setTypeface(pinyinFont);
            btnCiZu.setTextSize(14);
            btnCiZu.setText(arrCiZu[1]);
        } else {
            btnCiZu.setTypeface(customFont);
            btnCiZu.setText(arrCiZu[0]);
            btnCiZu.setTextSize(20);
        }
        // play ciyin
        playSound(arrCiZu[0]);
    }

    /**
     * Redraws everything for arrZis[curIndex]. The order matters: the stroke panel is rendered,
     * the highlight it sets is cleared, and then the Latin or character layout is applied before
     * drawView gets its stroke data.
     */
    private void initData() {
        int nw = drawView.getWidth();
        int nh = drawView.getHeight();
        drawView.clearView();
        // Squares the drawing area to its shorter side, so 600×800 becomes 600×600; before layout
        // both sides are 0 and nothing changes.
        if (nw != nh) {
            int n = nw < nh ? nw : nh;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) drawView.getLayoutParams();
            params.width = n;
            params.height = n;
            drawView.setLayoutParams(params);
        }
        if (curIndex > 0)
            btnPre.setVisibility(View.VISIBLE);
        else
            btnPre.setVisibility(View.INVISIBLE);
        // With 5 entries and curIndex 4, btnNext is hidden and the index label reads "5/5".
        if (curIndex < arrZis.length - 1)
            btnNext.setVisibility(View.VISIBLE);
        else
            btnNext.setVisibility(View.INVISIBLE);
        lblIndex.setText(String.format("%d/%d", curIndex + 1, arrZis.length));
        if (objQHK.has(arrZis[curIndex]))
            btnZiQHK.setBackgroundResource(R.drawable.qhk_);
        else
            btnZiQHK.setBackgroundResource(R.drawable.qhk_plus);
        // Each entry must have the form text★pinyin, since arr[1] is read unconditionally; the
        // pinyin selects the Ziku row, the sound and, for Latin entries, the picture.
        String[] arr = arrZis[curIndex].split("★");
        String strPY = arr[1];
        Log.d("py", strPY);
        lblZiPY.setText(strPY);
        Matcher m = pattern.matcher(arr[0]);
        String strZi = arr[0];
        lblZi.setText(strZi);
        Cursor cursor = db.rawQuery("select * from Ziku where Zi=? and Pinyin=?",
                new String[]{strZi, arr[1]});
        if (cursor != null && cursor.moveToFirst()) {
            String strCiZu = cursor.getString(cursor.getColumnIndex("CiZu"));
            // CiZu holds up to three groups separated by "|", each of the form word★pinyin. A
            // button starts out showing the pinyin, with the pair stored as its tag, and a group
            // with fewer than two parts leaves its button as it was.
            String arrCiZu[] = strCiZu.split("\\|");
            for (int i = 0; i < arrCiZu.length; i++) {
                String[] arrHP = arrCiZu[i].split("★");
                if (arrHP.length >= 2) {
                    int id = this.getResources().getIdentifier("btnCiZu" + (i + 1), "id",
                            this.getPackageName());
                    Button btnCiZu = (Button) findViewById(id);
                    if (null != btnCiZu) {
                        btnCiZu.setTypeface(pinyinFont);
                        btnCiZu.setTextSize(14);
                        btnCiZu.setText(arrHP[1]);
                        btnCiZu.setTag(arrHP);
                        btnCiZu.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Hides the buttons after the last group: with one group, k runs 1 to 3, so btnCiZu2,
            // btnCiZu3 and btnCiZu4 are looked up, and a name with no view gives null and is
            // skipped.
            for (int k = arrCiZu.length; k <= 3; k++) {
                int id = this.getResources().getIdentifier("btnCiZu" +
                        (k + 1), "id", this.getPackageName());
                Button btnCiZu = (Button) findViewById(id);
                if (null != btnCiZu)
                    btnCiZu.setVisibility(View.INVISIBLE);
            }
        }
        cursor.close();
        playSound((String) lblZiPY.getText());
        // btnShowSX highlights the stroke button, and clearBtnState right after removes that
        // highlight while the HTML stays loaded.
        btnShowSX(null);
        clearBtnState();
        if (m.matches()) {
            lblZi.setTypeface(pinyinFont);
            btnZD.setVisibility(View.INVISIBLE);
            lblZi.setBackgroundColor(Color.TRANSPARENT);
            lblZi.setTextSize(120);
            int wsWidth = lblZi.getWidth();
            float textWidth = lblZi.getPaint().measureText(arr[0]);
            int divisor = 2;
            // Shrinks long Latin text until it fits in 80% of the label width by trying width/2,
            // width/3, and so on: a 400 px label tries 200, then about 133, then 100.
            while (textWidth > wsWidth * 0.8) {
                lblZi.setTextSize((float) wsWidth / divisor);
                divisor++;
                textWidth = lblZi.getPaint().measureText(arr[0]);
            }
            // The picture row is keyed by the pinyin part, not the text.
            Cursor cursor1 = db.rawQuery("select Data from PicRes where ID=?", new String[]{arr[1]});
            if (cursor1 != null && cursor1.moveToFirst()) {
                byte[] data = cursor1.getBlob(0);
                Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
                imgTK.setImageBitmap(img);
                imgTK.setVisibility(View.VISIBLE);
            }
            cursor1.close();
            htmlContent.setVisibility(View.INVISIBLE);
            drawView.setNeedBackground(false);
            // Gives the pad an empty stroke string; the Detail lookup below replaces it when the
            // text has a row there.
            drawView.initData(String.format("%s\n%s", "", ""));
        } else {
            imgTK.setImageBitmap(null);
            htmlContent.setVisibility(View.INVISIBLE);
            lblZi.setTextSize(120);
            btnShowAll.setVisibility(View.INVISIBLE);
            btnSX.setVisibility(View.VISIBLE);
            lblZi.setTypeface(customFont);
            btnZD.setVisibility(View.VISIBLE);
            lblZi.setBackgroundResource(R.drawable.wordbox);
            imgTK.setVisibility(View.INVISIBLE);
        }
        drawView.setVisibility(View.VISIBLE);
        // Runs for both kinds of entry: when Detail has the text, the pad receives
        // "Bishun\nDetails" and its background is turned on.
        Cursor cursor2 = db.rawQuery("select Bishun,Details from Detail where word=?", new String[]{arr[0]});
        if (cursor2 != null && cursor2.moveToFirst()) {
            String strBS = cursor2.getString(0);
            String strWD = cursor2.getString(1);
            drawView.setNeedBackground(true);
            drawView.initData(String.format("%s\n%s", strBS, strWD));
        }
        cursor2.close();
    }

    /**
     * Shows the DictData column for the character; when Detail has no row the WebView and pad are
     * left as they were.
     */
    private void getDictInfo(String strZi) {
        Cursor cursor = db.rawQuery("select * from Detail where Word=? ", new String[]{strZi});
        if (cursor != null && cursor.moveToFirst()) {
            String strCiAll = cursor.getString(cursor.getColumnIndex("DictData"));
            htmlContent.setVisibility(View.VISIBLE);
            drawView.setVisibility(View.INVISIBLE);
            htmlContent.loadDataWithBaseURL("file:///android_asset/",
                    String.format(getString(R.string.htmlformat), strCiAll), "text/html", "utf-8", "");
        }
        cursor.close();
    }

    /**
     * ziCol names the Ziku column to show ("CiyuChengyu" or "YingYong" from the buttons); only the
     * text and pinyin are bound as query parameters.
     */
    private void getZiInfo(String ziz, String zipy, String ziCol) {
        Cursor cursor = db.rawQuery("select * from ZiKu where Zi=? and Pinyin=?", new String[]{ziz, zipy});
        if (cursor != null && cursor.moveToFirst()) {
            htmlContent.setVisibility(View.VISIBLE);
            drawView.setVisibility(View.INVISIBLE);
            String wsCiAll = cursor.getString(cursor.getColumnIndex(ziCol));
            htmlContent.loadDataWithBaseURL("file:///android_asset/",
                    String.format(getString(R.string.htmlformat), wsCiAll), "text/html", "utf-8", "");
        }
        cursor.close();
    }

    /**
     * Plays the Mp3Res blob whose ID equals id; with no matching row nothing plays.
     */
    private void playSound(String id) {
        Cursor cursor = db.rawQuery("select Data from Mp3Res where ID=?", new String[]{id});
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(0);
            playMp3(data);
        }
        cursor.close();
    }

    /**
     * Stops and releases any earlier player first, so only one sound plays at a time. The bytes
     * are written to a temporary file in the cache directory and passed to a new MediaPlayer as a
     * file descriptor. The file is deleted before the synchronous prepare and start.
     */
    private void playMp3(byte[] audioData) {
        if (player != null) {
            player.stop();
            player.release();
        }
        try {
            File tempMp3;
            tempMp3 = File.createTempFile("tmp", "mp3", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(audioData);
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

    /**
     * Toggles the current entry in objQHK, rewrites the whole object under the book's key on each
     * change, shows a toast and swaps the button background to match.
     */
    public void btnQiangHuaClick(View v) {
        String strw = arrZis[curIndex];
        if (objQHK.has(strw)) {//已存在，删除
            objQHK.remove(strw);
            saveJSON.saveJsonObj("qhkzi" + bookid, objQHK);
            Toast.makeText(this, "从强化库中删除", Toast.LENGTH_LONG).show();
            btnZiQHK.setBackgroundResource(R.drawable.qhk_plus);
        } else {
            try {
                // The stored value is the current time in milliseconds; this class only checks
                // whether a key is present.
                objQHK.put(strw, System.currentTimeMillis());
                saveJSON.saveJsonObj("qhkzi" + bookid, objQHK);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(this, "加入强化库成功", Toast.LENGTH_LONG).show();
            btnZiQHK.setBackgroundResource(R.drawable.qhk_);
        }
    }

    private Typeface customFont;
    private Typeface pinyinFont;
    /**
     * 0-based position in arrZis, changed only by the next and previous buttons.
     */
    private int curIndex;
    private SQLiteDatabase db;
    private ImageView imgTK;
    private TextView lblIndex;
    private TextView lblZiPY;
    private TextView lblZi;
    /**
     * Entries of the form text★pinyin, in the order given by the launching intent.
     */
    private String[] arrZis;
    private ImageButton btnSX;
    private ImageButton btnZD;
    private ImageButton btnYY;
    private ImageButton btnZiCi;
    private ImageButton btnNext;
    private ImageButton btnPre;
    private ImageButton btnErease;
    private ImageButton btnShowAll;
    private ImageButton btnQHK;
    private Button btnZiQHK;
    private ImageButton btnWrite;
    private WebView htmlContent;
    /**
     * Stroke character to stroke name map loaded once in onCreate from the Word table.
     */
    private JSONObject jBSObject;
    private Pattern pattern;
    /**
     * Current audio player, replaced on each sound and released in onDestroy.
     */
    private MediaPlayer player;
    private String bookid;
    /**
     * Reads and writes the saved set; created in onCreate before the first read.
     */
    SaveJSON saveJSON;
}
