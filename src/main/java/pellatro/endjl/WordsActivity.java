/*
 * Shows one lesson's new characters and words as a grid of buttons and runs a timed dictation over
 * them. The entries arrive as intent extras, each split on "★" with field 0 as the button label;
 * tapping a button hands the whole array and the tapped index to ZiStudy or CiStudy. Dictation
 * builds arrItems from the entries, then loops through playMp3List and playMp3: each clip is read
 * as a blob from the SQLCipher database and played through the bound MusicService, and its
 * completion schedules the next step two seconds later. isPause, playIndex and curPlayTime are
 * shared by the dialog buttons and that loop, and app.curStudyKey records which mode is active.
 */
package pellatro.endjl;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;
import pellatro.endjl.tools.IMusicPlay;
import pellatro.endjl.tools.MusicService;
import pellatro.endjl.tools.SaveJSON;

/**
 * 生字词
 */
public class WordsActivity extends AppCompatActivity {

    /**
     * Unit key from the intent; it prefixes every app.curStudyKey value and is the KeyName for the
     * YaoDian query.
     */
    private String strUnit;
    /**
     * Character entries split on "★": field 0 is the button label and field 1 is the Mp3Res ID
     * played in dictation. Null when the intent carries no array.
     */
    private String[] arrZis;
    /**
     * Word entries split the same way, but field 0 serves both as the label and as the Mp3Res ID.
     */
    private String[] arrCis;
    int pageIndex;
    /**
     * Opened in onCreate and closed in onDestroy; the YaoDian and Mp3Res queries both read through
     * it.
     */
    private SQLiteDatabase db;
    /**
     * Audio IDs queued for the current dictation run, in play order, with characters before words
     * when both are chosen.
     */
    private List<String> arrItems;
    private JSONArray arrForder;

    private RelativeLayout layoutWords;
    private final static int wordCount = 5;// 每行生字数量
    private final static int ciCount = 3;// 词语每行数量

    private Button btnClear;
    /**
     * Pending delayed call to playMp3List; it is cancelled at the start of each call so only one
     * wait is live.
     */
    private TimerTask task;
    /**
     * Dictation panel dialog; dismissing it, by cancel or by reaching the end of the list,
     * restores the grid.
     */
    private AlertDialog adTX;
    /**
     * curPlayTime counts plays of the current item, from 0 up to tingxieTimes; playIndex is the
     * item being dictated.
     */
    private int curPlayTime, playIndex;
    private TextView lblTXIndex;
    /**
     * Plays per item, 1 to 4, taken from the checked rbCS radio button.
     */
    private int tingxieTimes;
    int tingxieType;
    /**
     * When true, the playback loop stops at its next step; set when settings open, by the pause
     * and cancel buttons, on dismiss and at the end of the list.
     */
    boolean isPause;
    /**
     * The service's MediaPlayer, fetched after each playMusic call so the completion listener can
     * be attached to it.
     */
    MediaPlayer player;
    DJLApplication app;

    /**
     * Set only while bound to MusicService; playMp3 needs it, and stopServicePlay clears it.
     */
    private IMusicPlay iMusicPlay;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder binder) {
            // The service's binder must itself implement IMusicPlay for this cast to succeed.
            iMusicPlay = ((IMusicPlay) binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private String bookid;
    private ImageButton btnTingXie;
    /**
     * Set right after bindService rather than on connection, and cleared by stopServicePlay, so
     * unbindService runs at most once per bind.
     */
    private boolean isBound;

    /**
     * Stops playback and unbinds; used before leaving for a study screen and in onDestroy. Because
     * onStart binds again, returning to this screen reconnects the service.
     */
    private void stopServicePlay() {
        if (iMusicPlay != null) {
            iMusicPlay.stopPlay();
            iMusicPlay = null;
        }
        if (connection != null && isBound) {
            unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Binds on every start, pairing with the unbind in stopServicePlay; app.isCounting is true
     * only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
        app.isCounting = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.isCounting = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.close();
        }
        stopServicePlay();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words);

        app = (DJLApplication) this.getApplication();

        // Book id and database name come from the app's private preferences; bookid defaults to
        // "1" and keys the 强化库 stores.
        SharedPreferences settings = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        bookid = settings.getString("bookid", "1");
        layoutWords = (RelativeLayout) findViewById(R.id.layoutWords);

        TextView lblWordTitle = (TextView) findViewById(R.id.txtKWTitle);

        String dbFile = Const.DBDir + settings.getString("dbname", "");
        DatabaseHelper helper = new DatabaseHelper(this, dbFile);
        // The database file is SQLCipher-encrypted and is opened with the shared password from
        // Const.
        db = helper.getReadableDatabase(Const.dbPassword);

        // The caller passes title, page, unit, arrzis and arrcis; an absent array leaves its field
        // null.
        Bundle bData = getIntent().getExtras();

        lblWordTitle.setText(bData.getString("title"));
        pageIndex = bData.getInt("page");
        strUnit = bData.getString("unit");

        arrZis = bData.getStringArray("arrzis");
        arrCis = bData.getStringArray("arrcis");

        btnTingXie = (ImageButton) findViewById(R.id.btnTingXie);
        btnTingXie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnTingXieClick(view);
            }
        });

        // The grid is built 100 ms later rather than here because btnZiCiClick sizes everything
        // from layoutWords.getWidth(), which is 0 until the first layout pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnZiCiClick(null);
            }
        }, 100);

        // Only the 强化库 screen gets the clear button; confirming overwrites both of this book's
        // stores with an empty JSON object and closes the screen.
        if (lblWordTitle.getText().equals("强化库")) {
            btnClear = (Button) findViewById(R.id.btnClearQHK);
            btnClear.setVisibility(View.VISIBLE);
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(WordsActivity.this);
                    dialog.setTitle("提示");
                    dialog.setMessage("是否清空强化库？无法恢复哦！");
                    dialog.setIcon(R.mipmap.ic_launcher);
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SaveJSON save = new SaveJSON(WordsActivity.this);
                            JSONObject arrData = new JSONObject();
                            save.saveJsonObj("qhkzi" + bookid, arrData);//强化库生字
                            save.saveJsonObj("qhkci" + bookid, arrData);//强化库生词
                            finish();
                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            });
        }

        // Marks grid mode; the dictation dialog's dismiss listener sets this same key back.
        app.curStudyKey = String.format("%s-zc", strUnit);
    }

    /**
     * Marks key-points mode and reads this unit's YaoDian Content from the first row.
     */
    private void btnYDClick(View view) {

        app.curStudyKey = String.format("%s-yd", strUnit);
        Cursor cur = db.rawQuery("select Content from YaoDian where KeyName=?", new String[]{strUnit});
        if (cur != null) {
            cur.moveToFirst();
            String content = cur.getString(0);
            cur.close();
        }
    }

    /**
     * If the grid is hidden it is only shown again; otherwise every character and word button is
     * built inside layoutWords, so a hidden grid never gets a second set of buttons.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void btnZiCiClick(View view) {
        if (layoutWords.getVisibility() == View.INVISIBLE) {
            layoutWords.setVisibility(View.VISIBLE);
        } else {
            Typeface ktTypeface = Typeface.createFromAsset(getAssets(), "kaiti_gb2312.ttf");
            Typeface pyTypeface = Typeface.createFromAsset(getAssets(), "pinyin.ttf");

            int parentWidth = layoutWords.getWidth();
            // With a 1000 px wide layout the gap is 40 and zWidth is (1000-240)/5 = 152, so five
            // cells and six gaps fill a row; each button is 152-40 = 112 px square and column c
            // starts at 40 + c*192.
            int wordDistance = (int) (parentWidth * 0.04);
            int zWidth = (parentWidth - wordDistance * 6) / wordCount; //每个字符宽度

            // Entries made only of 1 to 10 Latin letters, with or without pinyin tone marks, are
            // pinyin items: green background, pinyin font, case kept. Anything else is a character
            // in the kaiti font on red.
            Pattern pattern = Pattern.compile("[a-zA-Zāáǎàōóǒòēéěèīíǐìūúǔùǖǘǚǜü]{1,10}");
            if (arrZis != null) {
                for (int i = 0; i < arrZis.length; i++) {
                    int offsetX = (i % wordCount) * (zWidth + wordDistance) + wordDistance;
                    int offsetY = (i / wordCount) * (zWidth + wordDistance) + wordDistance;

                    String[] arrSZT = arrZis[i].split("★");
                    Button ziImg = new Button(this);
                    ziImg.setTag(i);
                    ziImg.setText(arrSZT[0]);
                    // Text starts at one fifth of the cell width, e.g. 152/5 = 30 with integer
                    // division.
                    ziImg.setTextSize(zWidth / 5);
                    ziImg.setPadding(0, 0, 0, 0);

                    if (pattern.matcher(arrSZT[0]).matches()) {
                        ziImg.setTypeface(pyTypeface);
                        ziImg.setBackgroundResource(R.drawable.green);
                        ziImg.setAllCaps(false);

                        // Long pinyin is shrunk until it fits 80% of the cell: size zWidth/7, then
                        // /8 and so on, remeasuring each time; with zWidth 152 that is about 21.7,
                        // then 19.
                        float textWidth = ziImg.getPaint().measureText(arrSZT[0]);
                        int ofs = 7;
                        while (textWidth > zWidth * 0.8) {
                            ziImg.setTextSize((float) zWidth / ofs);
                            textWidth = ziImg.getPaint().measureText(arrSZT[0]);
                            ofs++;
                        }
                    } else {
                        ziImg.setTypeface(ktTypeface);
                        ziImg.setBackgroundResource(R.drawable.red);
                    }
                    // Absolute placement: each button is aligned to the parent's top-left corner,
                    // with margins set to the computed offsets.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(zWidth - wordDistance, zWidth - wordDistance);
                    ziImg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            btnHanZiClick(view);
                        }
                    });

                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.leftMargin = offsetX;
                    params.topMargin = offsetY;

                    layoutWords.addView(ziImg, params);
                }
            }

            // Words go three per row: with width 1000 and gap 40, ciWidth = (1000-160)/3 = 280 and
            // ciHeight = 280*8/30 = 74.
            int ciWidth = (parentWidth - wordDistance * (ciCount + 1)) / ciCount;
            int ciHeight = ciWidth * 8 / 30;
            int offsetCiY = wordDistance;
            // Words start below the last character row: 7 characters give 2 rows, so 2*(152+40)+40
            // = 424; 10 characters take the first branch with 10/5 rows, also 424. With no
            // characters the words start one gap from the top.
            if (arrZis != null) {
                int ziRows = arrZis.length / wordCount + 1;
                int ziHeight = zWidth + wordDistance;
                if (arrZis.length % wordCount == 0) {
                    offsetCiY = arrZis.length / wordCount * ziHeight + wordDistance;
                } else {
                    offsetCiY = ziRows * ziHeight + wordDistance;
                }
            }

            if (arrCis != null) {
                for (int i = 0; i < arrCis.length; i++) {
                    int col = i % ciCount;
                    int offsetX = col * (ciWidth + wordDistance) + wordDistance;
                    int offsetY = (i / ciCount) * (ciHeight + wordDistance) + offsetCiY;

                    String[] arrSZT = arrCis[i].split("★");
                    Button ciImg = new Button(this);
                    ciImg.setTag(i);
                    ciImg.setText(arrSZT[0]);
                    // Text is about a quarter of the button height, 74/4.5 ≈ 16.4 in the example.
                    ciImg.setTextSize((float) (ciHeight / 4.5d));
                    ciImg.setTypeface(ktTypeface);
                    ciImg.setPadding(0, 0, 0, 0);
                    ciImg.setBackgroundResource(R.drawable.zi_sharp_cizu);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ciWidth, ciHeight);
                    ciImg.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            btnCiYuClick(view);
                        }
                    });

                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.leftMargin = offsetX;
                    params.topMargin = offsetY;

                    layoutWords.addView(ciImg, params);
                }
            }

            // With neither list present, an info label shows and the dictation button is hidden,
            // since there is nothing to play.
            if (arrZis == null && arrCis == null) {
                ((TextView) findViewById(R.id.lblInfo)).setVisibility(View.VISIBLE);
                btnTingXie.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Word buttons carry their array index as the tag; CiStudy gets the full array plus that
     * index. The service is released first and is bound again in onStart on return.
     */
    private void btnCiYuClick(View view) {
        stopServicePlay();
        app.curStudyKey = String.format("%s-ci", strUnit);
        int index = (Integer) view.getTag();
        Intent intent = new Intent();
        intent.setClass(WordsActivity.this, CiStudy.class);
        intent.putExtra("index", index);
        intent.putExtra("ciyus", arrCis);
        startActivity(intent);
    }

    /**
     * Same hand-off as for words, but to ZiStudy with the character array.
     */
    private void btnHanZiClick(View view) {
        stopServicePlay();
        app.curStudyKey = String.format("%s-zi", strUnit);
        int index = (Integer) view.getTag();

        Intent intent = new Intent();
        intent.setClass(WordsActivity.this, ZiStudy.class);
        intent.putExtra("index", index);
        intent.putExtra("hanzis", arrZis);
        startActivity(intent);
    }

    /**
     * Opens the settings dialog: rbDY1 to rbDY3 choose characters, words or both, and rbCS1 to
     * rbCS4 choose the plays per item. Setting isPause first halts any loop still running.
     */
    public void btnTingXieClick(View view) {
        app.curStudyKey = String.format("%s-tx", strUnit);
        isPause = true;
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.yw_tingxie_setting, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(WordsActivity.this);
        builder.setTitle("听写设置");
        builder.setView(textEntryView);
        builder.setPositiveButton("开始", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog ad = (AlertDialog) dialog;
                RadioButton radioButton;
                int id;
                int i = 1;
                String strDescribe = "";
                // Finds the first checked content radio by looking up its id by name; the inner
                // for loops reuse i, which is harmless because the switch is followed by a break
                // out of this loop.
                while (true) {
                    if (i > 3) {
                        break;
                    }
                    id = getResources().getIdentifier("rbDY" + i, "id", getPackageName());
                    radioButton = (RadioButton) ad.findViewById(id);
                    if (radioButton != null && radioButton.isChecked()) {
                        strDescribe = radioButton.getText().toString();
                        switch (i) {
                            case 1:
                                arrItems = new ArrayList<>();// 生字
                                // If the chosen list is null, a toast shows and the handler
                                // returns; the settings dialog has already closed, so dictation
                                // does not start.
                                if (arrZis == null) {
                                    Toast.makeText(WordsActivity.this, "本课无生字，请重新选择！", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                for (i = 0; i < arrZis.length; i++) {
                                    String[] arr = arrZis[i].split("★");
                                    // Characters are dictated by their field-1 ID, words by their
                                    // field-0 text.
                                    arrItems.add(arr[1].trim());
                                }
                                break;
                            case 2:
                                arrItems = new ArrayList<>();
                                if (arrCis == null) {
                                    Toast.makeText(WordsActivity.this, "本课无词语，请重新选择！", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                for (i = 0; i < arrCis.length; i++) {
                                    String[] arr = arrCis[i].split("★");
                                    arrItems.add(arr[0].trim());
                                }
                                break;
                            case 3:
                                arrItems = new ArrayList<>();// 字词
                                if (arrZis != null) {
                                    for (i = 0; i < arrZis.length; i++) {
                                        String[] arr = arrZis[i].split("★");
                                        arrItems.add(arr[1].trim());
                                    }
                                }
                                if (arrCis != null) {
                                    for (i = 0; i < arrCis.length; i++) {
                                        String[] arr = arrCis[i].split("★");
                                        arrItems.add(arr[0].trim());
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    i++;
                }
                // The play count equals the radio's number, so rbCS3 plays each item three times.
                for (i = 1; i <= 4; i++) {
                    id = getResources().getIdentifier("rbCS" + i, "id", getPackageName());
                    radioButton = (RadioButton) ad.findViewById(id);
                    if (radioButton.isChecked()) {
                        tingxieTimes = i;
                        // The panel label joins both choices: the content label, a comma, then the
                        // repeat label.
                        strDescribe += "," + radioButton.getText();
                        break;
                    }
                }
                // The grid hides while dictation runs; isPause is cleared so the loop started
                // below can play.
                layoutWords.setVisibility(View.INVISIBLE);
                isPause = false;
                LayoutInflater factory = LayoutInflater.from(WordsActivity.this);
                final View layTXPanel = factory.inflate(R.layout.tingxie_panel, null);
                lblTXIndex = (TextView) layTXPanel.findViewById(R.id.tingxie_index);
                TextView lblTXType = (TextView) layTXPanel.findViewById(R.id.tingxie_panel_type);
                lblTXType.setText(strDescribe);

                Button btnPause = (Button) layTXPanel.findViewById(R.id.tx_btn_pause);
                btnPause.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Resuming calls playMp3List directly, because during a pause the pending
                        // timer call returns without playing and nothing else would restart the
                        // loop.
                        isPause = !isPause;
                        Button button = (Button) view;
                        if (isPause) {
                            button.setTextColor(Color.BLUE);
                            button.setText("继续");
                        } else {
                            button.setTextColor(Color.BLACK);
                            button.setText("暂停");
                            playMp3List();
                        }
                    }
                });

                Button btnTXCancel = (Button) layTXPanel.findViewById(R.id.tx_btn_cancel);
                btnTXCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Cancel relies on the dismiss listener to show the grid and reset the
                        // study key.
                        isPause = true;
                        adTX.dismiss();
                    }
                });

                lblTXIndex.setText(1 + "/" + arrItems.size());
                adTX = new AlertDialog.Builder(WordsActivity.this).create();
                adTX.setTitle("听写字词");
                adTX.setView(layTXPanel);
                adTX.setCancelable(false);
                adTX.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        isPause = true;
                        layoutWords.setVisibility(View.VISIBLE);
                        app.curStudyKey = String.format("%s-zc", strUnit);
                    }
                });
                // An empty list returns before the panel is shown or anything plays.
                if (arrItems.size() == 0) {
                    return;
                }
                adTX.show();
                // Start from the first item with no plays counted.
                playIndex = 0;
                curPlayTime = 0;
                playMp3List();
            }
        });

        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create().show();

    }

    /**
     * One step of the dictation loop: each step plays one clip, and that clip's completion
     * schedules the next step. With tingxieTimes 2 and items a and b, the steps play a, a, b, b,
     * the label reads 1/2, 1/2, 2/2, 2/2, and the fifth step finds playIndex 2 and closes the
     * panel.
     */
    private void playMp3List() {
        // Dropping the pending wait keeps a quick pause and resume from producing two overlapping
        // steps.
        if (task != null) {
            task.cancel();
        }
        if (isPause) {
            return;
        }
        if (lblTXIndex != null) {
            if (playIndex < arrItems.size()) {
                lblTXIndex.setText((playIndex + 1) + "/" + arrItems.size());
            }
        }

        // Past the last item, the loop stops and the panel closes; its dismiss listener also
        // resets the study key.
        if (playIndex >= arrItems.size()) {
            isPause = true;
            adTX.dismiss();
            layoutWords.setVisibility(View.VISIBLE);
            return;
        }

        playMp3(arrItems.get(playIndex));
        curPlayTime++;
        // The item advances only after it has been played tingxieTimes times.
        if (curPlayTime >= tingxieTimes) {
            curPlayTime = 0;
            if (playIndex < arrItems.size()) {
                playIndex++;
            } else {
                isPause = true;
                player.stop();
                layoutWords.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays one clip by its Mp3Res ID: the blob is written to a temp file in the cache dir and
     * passed to the service, and the file is deleted once playMusic returns.
     */
    private void playMp3(String itemId) {
        Cursor cur = null;
        try {
            cur = db.rawQuery("select Data from Mp3Res where ID=?", new String[]{itemId});
            if (cur != null) {
                // With no matching row nothing plays and no new completion listener is attached.
                if (cur.moveToFirst()) {
                    byte[] data = cur.getBlob(0);
                    File fTemp = File.createTempFile("tmp", "mp3", getCacheDir());
                    fTemp.deleteOnExit();
                    try (FileOutputStream fos = new FileOutputStream(fTemp)) {
                        fos.write(data);
                    }
                    iMusicPlay.playMusic(fTemp);
                    fTemp.delete();
                    player = iMusicPlay.getMediaPlayer();
                    // On completion a Timer thread waits 2000 ms, then switches back to the UI
                    // thread, because playMp3List touches views and the dialog.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            task = new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            playMp3List();
                                        }
                                    });

                                }
                            };

                            new Timer().schedule(task, 2000);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure, including the service not yet being bound, ends in a retry toast, and
            // the cursor is still closed in finally.
            Toast.makeText(WordsActivity.this, "出现错误，请重试！", Toast.LENGTH_LONG).show();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
