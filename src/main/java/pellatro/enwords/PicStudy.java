/*
 * Flash-card screen for the word ids passed in the launching intent. Each card shows the word,
 * yinbiao, a description, up to three phrase buttons and a picture, and plays the word's English
 * audio. onCreate opens the SQLCipher database named in preferences and parses the 'worddetail'
 * and 'wordlist' JSON blobs. It copies each id's two rows into arrDetailWords and arrWords at that
 * id's position. initData renders the card at curIndex. Next and previous taps, and horizontal
 * flings, move curIndex within range. btnHan reveals the hidden meaning, and the phrase buttons
 * flip between two texts.
 */
package pellatro.enwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pellatro.endjl.R;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.DatabaseHelper;

public class PicStudy extends AppCompatActivity
{
    private TextView lblWord,lblCn,lblIndex,lblDes,lblYinBiao;
    private ImageView imgPic;
    private ImageButton btnNext,btnPre,btnHan;
    /**
     * Position in ids of the card shown. btnNextClick and btnPrevClick keep it between 0 and
     * ids.length-1.
     */
    int curIndex = 0;

    /**
     * arrDetailWords[i] and arrWords[i] hold the 'worddetail' and 'wordlist' arrays for ids[i].
     * curIndex indexes both of them and ids alike.
     */
    private JSONArray arrDetailWords;
    private JSONArray arrWords;

    private SharedPreferences sp;
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    private MediaPlayer player;
    ReadStringFromFile read;
    int[] ids;

    /**
     * Fed by onTouchEvent; it turns horizontal flings into previous or next moves.
     */
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_study);

        lblWord = (TextView)findViewById(R.id.lblWord);
        lblCn = (TextView)findViewById(R.id.lblCn);
        lblIndex = (TextView)findViewById(R.id.lblIndex);
        lblDes = (TextView)findViewById(R.id.lblDes);
        lblYinBiao = (TextView)findViewById(R.id.lblYinBiao);
        imgPic = (ImageView)findViewById(R.id.imgPic);
        btnNext = (ImageButton)findViewById(R.id.btnNext);
        btnPre = (ImageButton)findViewById(R.id.btnPre);

        // 'index' defaults to the first card. 'ids' sets the card count and order.
        curIndex = getIntent().getIntExtra("index",0);
        ids = getIntent().getIntArrayExtra("ids");

        gestureDetector = new GestureDetector(this,onGestureListener);

        sp = getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnNextClick(view);
            }
        });
        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPrevClick(view);
            }
        });
        btnHan = (ImageButton)findViewById(R.id.btnHan);
        btnHan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnHanClick(view);
            }
        });

        // The phrase buttons are looked up by resource name, btnWord1 to btnWord3. A name with no
        // matching view gets no listener.
        for (int i = 0; i < 3; i++) {
            Button btn = (Button)findViewById(getResources().getIdentifier(String.format("btnWord%d",i+1),"id",getPackageName()));
            if(btn!=null) btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnZuciClick(view);
                }
            });
        }

        // The word label's tag holds the current id as a string, set in initData. Tapping the
        // label plays the clip keyed '<id>en'.
        lblWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playMp3(String.format("%sen",lblWord.getTag().toString()));
            }
        });
        // With no stored 'dbname' the fallback is an empty name, so the path is Const.DBDir alone.
        String dbPath= Const.DBDir+sp.getString("dbname","");
        Log.d("dbpath",dbPath);
        SQLiteDatabase.loadLibs(this);
        dbHelper= new DatabaseHelper(this,dbPath);
        db=dbHelper.getReadableDatabase(Const.dbPassword);

        // The 'worddetail' blob is one JSON object keyed by word id. initData reads elements 2 and
        // 3 of each array for the description and element 4 for the phrases.
        Cursor cursor=db.rawQuery("select WordData from Word where ID='worddetail'",null);
        String str="";
        if (cursor!=null) {
            cursor.moveToFirst();
            byte[] bytes = cursor.getBlob(0);
            str = new String(bytes);
            cursor.close();
        }else {
            str = null;
        }
        JSONTokener jsonTokener = new JSONTokener(str);
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) jsonTokener.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        arrWords = new JSONArray();
        arrDetailWords = new JSONArray();
        JSONObject jsonObject1 = null;
        // 'wordlist' uses the same id keys. initData reads element 1 for the word, 2 for yinbiao,
        // and 3 and 4 for the meaning line.
        cursor=db.rawQuery("select WordData from Word where ID='wordlist'",null);
                if (cursor!=null) {
                    cursor.moveToFirst();
                    byte[] bytes = cursor.getBlob(0);
                    str = new String(bytes);
                    cursor.close();
                }
                JSONTokener jsonTokener1 = new JSONTokener(str);
                try {
                    jsonObject1 = (JSONObject) jsonTokener1.nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

        // put(i, ...) stores each row at its id's own position. If an earlier id failed, org.json
        // pads the gap with nulls, and initData's getJSONArray then throws on that slot and logs
        // it.
        for (int i = 0; i < ids.length; i++) {
            try {
                JSONArray detailRow = null;
                detailRow = jsonObject.getJSONArray(String.valueOf(ids[i]));
                arrDetailWords.put(i, detailRow);
                JSONArray wordRow = null;
                wordRow = jsonObject1.getJSONArray(String.valueOf(ids[i]));
                arrWords.put(i, wordRow);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        initData();
    }

    /**
     * Renders the card at curIndex. The counter shows '3/10' for index 2 of 10 ids, and the arrows
     * are hidden at either end. The texts come from both JSON rows, followed by the phrase buttons
     * and the picture. The meaning line is filled but hidden until btnHan is pressed. A
     * JSONException stops the rendering where it occurs and is logged. The audio still plays,
     * because the tag it reads is set before any JSON access.
     */
    void initData(){
        lblIndex.setText(String.format("%d/%d",curIndex+1,ids.length));
        if(curIndex==0)
            btnPre.setVisibility(View.INVISIBLE);
        else
            btnPre.setVisibility(View.VISIBLE);
        if(curIndex==ids.length-1)
            btnNext.setVisibility(View.INVISIBLE);
        else
            btnNext.setVisibility(View.VISIBLE);
        try
        {
            String id=String.valueOf(ids[curIndex]);
            lblWord.setTag(id);
            JSONArray detailRow = arrDetailWords.getJSONArray(curIndex);
            JSONArray wordRow = arrWords.getJSONArray(curIndex);
            lblWord.setText(wordRow.getString(1));
            lblYinBiao.setText(wordRow.getString(2));

            // The description is detail elements 2 and 3 separated by a blank line.
            lblDes.setText(String.format("%s\r\n\r\n%s",detailRow.getString(2),detailRow.getString(3)));
            lblCn.setText(String.format("%s %s",wordRow.getString(3),wordRow.getString(4)));
            lblCn.setVisibility(View.INVISIBLE);

            // Each phrase is an array. Element 0 is the button's first text and element 1 the text
            // that btnZuciClick swaps in. The button keeps the whole array as its tag.
            JSONArray phrases = detailRow.getJSONArray(4);
            int i = 0;
            for (; i < phrases.length(); i++)
            {
                Button button = (Button)findViewById(getResources().getIdentifier(String.format("btnWord%d",i+1),"id",getPackageName()));
                if(button!=null) {
                    button.setVisibility(View.VISIBLE);
                    JSONArray array = phrases.getJSONArray(i);
                    button.setTag(array);
                    button.setTextSize(24);
                    button.setText(array.getString(0));
                }
            }
            // Buttons beyond the phrase count are hidden, so a word with one phrase shows only
            // btnWord1.
            for (i=phrases.length(); i < 3; i++) {
                Button button = (Button)findViewById(getResources().getIdentifier(String.format("btnWord%d",i+1),"id",getPackageName()));
                button.setVisibility(View.INVISIBLE);
            }

            // Reopens the database if it has been closed since onCreate.
            if(!db.isOpen()){
                db=dbHelper.getReadableDatabase(Const.dbPassword);
            }
            // The picture is a PicRes blob keyed by the string id. With no row, the image view is
            // hidden rather than left showing the previous card's picture.
            Cursor cursor=db.rawQuery("select Data from PicRes where ID=?",new String[]{id});
            if(cursor!=null&&cursor.moveToFirst()) {
                byte[] bytes = cursor.getBlob(0);
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                imgPic.setImageBitmap(bm);
                imgPic.setVisibility(View.VISIBLE);
                cursor.close();
            }
            else
                imgPic.setVisibility(View.INVISIBLE);

        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
        playMp3(String.format("%sen", lblWord.getTag().toString()));
    }
    /**
     * Bound-checked, so a fling past the last card does nothing. The fling handler calls it with a
     * null view.
     */
    void btnNextClick(View view)
    {
        if(curIndex<ids.length-1)
        {
            curIndex++;
            initData();
        }
    }
    /**
     * Bound-checked at index 0, so a fling before the first card does nothing.
     */
    void btnPrevClick(View view)
    {
        if(curIndex>0)
        {
            curIndex--;
            initData();
        }
    }
    /**
     * Shows the hidden meaning line and plays the clip keyed '<id>cn'.
     */
    void btnHanClick(View view){
        lblCn.setVisibility(View.VISIBLE);
        playMp3(String.format("%scn", lblWord.getTag().toString()));
    }
    /**
     * Measures the current text with the button's own typeface and size. If the text plus the left
     * and right padding is wider than the button, it halves the pixel text size once.
     */
    private void autoFitTextSize(Button button){
        Paint myPaint = button.getPaint();
        myPaint.setTypeface(button.getTypeface());
        myPaint.setTextSize(button.getTextSize());
        if (button.getPaddingLeft() + button.getPaddingRight() + myPaint.measureText(button.getText().toString()) > button.getWidth())
        {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,  button.getTextSize()*0.5f);
        }
    }

    /**
     * Toggles the phrase button between the two texts in its tag array. If element 0 is showing it
     * switches to element 1, and any other text switches back to element 0. The size is reset to
     * 24 before fitting, so repeated taps do not keep shrinking it. The audio is keyed by element
     * 0 whichever text is shown.
     */
    void btnZuciClick(View view){
        Button btn = (Button)view;
            JSONArray array = (JSONArray) btn.getTag();
            try {
                String w=array.getString(0);
                String g=array.getString(1);
                if(btn.getText().toString().equals(w)) {
                    btn.setTextSize(24);
                    btn.setText(g);
                }
                else {
                    btn.setTextSize(24);
                    btn.setText(w);
                }
                autoFitTextSize(btn);
                playMp3(w);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
    /**
     * Plays the Mp3Res blob under key. Its length decides between one query for clips up to
     * 1000000 bytes and 1000000-byte slices for larger ones. A key with no row plays nothing.
     */
    private void playMp3(String key){
        if(!db.isOpen()){
            db=dbHelper.getReadableDatabase(Const.dbPassword);
        }
        Cursor cursor=db.rawQuery("SELECT IFNULL(LENGTH( Data),0) from Mp3Res where ID=?",new String[]{key});
        if(cursor!=null&&cursor.moveToFirst()) {
            int len=cursor.getInt(0);
            cursor.close();
            if (len>1000000){
                // Slice count rounded up: len 1000001 gives count 2, with a last slice of 1 byte.
                int count = len /1000000;
                if(len%1000000!=0) count++;
                try {
                    // The temporary file lives in the cache directory. playMp3File deletes it
                    // after handing its descriptor to the player.
                    File f = File.createTempFile("tmp","mp3",this.getCacheDir());
                    f.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(f);

                    for (int i = 0; i < count; i++) {
                        // SUBSTR positions start at 1, so slice i begins at byte i*1000000+1. The
                        // final slice takes whatever remains of len.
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
     * Stops and releases any current player and creates a new one from f's descriptor. It deletes
     * the file and prepares synchronously before starting. On completion the listener releases the
     * player and sets the field to null.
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
     * Touches that reach the activity go to the gesture detector. Its result is returned as
     * whether the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A fling of more than 20 pixels to the right moves to the previous card, and more than 20 to
     * the left moves to the next. Shorter or vertical flings change nothing but are still reported
     * as handled. A fling without a start event is ignored.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (e1 == null || e2 == null) return false;
            float minMove = 20;     //最小滑动距离
            float beginX = e1.getX();
            float endX = e2.getX();

                if (endX - beginX > minMove) {
                    btnPrevClick(null);
                }
            else if(beginX - endX > minMove){
                    btnNextClick(null);
                }
            return true;
        }
    };


}
