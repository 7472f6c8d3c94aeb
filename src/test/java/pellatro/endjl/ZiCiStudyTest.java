package pellatro.endjl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pellatro.bishundraw.DrawView;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.SaveJSON;

/** J15 WordsActivity, J16 ZiStudy (with DrawView), J17 CiStudy, reached from the djdd reader's 字词/强化库 buttons. */
public class ZiCiStudyTest extends AppTestBase {
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The reader's 字词 button (once the reader has shown its first page) → WordsActivity with its grid. */
    private WordsActivity lessonWords(Activity reader) {
        idle(200);
        click(reader.findViewById(R.id.btnZC));
        WordsActivity words = startNext(reader, WordsActivity.class);
        idle(200);
        played.clear();
        return words;
    }

    private static List<String> grid(Activity words) {
        ViewGroup g = (ViewGroup) words.findViewById(R.id.layoutWords);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            names.add(((TextView) g.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** Opens the dictation settings, picks the content and repeat radio buttons, starts: the dictation panel. */
    private static AlertDialog dictate(Activity words, int content, int times) {
        click(words.findViewById(R.id.btnTingXie));
        AlertDialog setting = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) setting.findViewById(content)).setChecked(true);
        ((RadioButton) setting.findViewById(times)).setChecked(true);
        click(setting.getButton(AlertDialog.BUTTON_POSITIVE));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets the playing clip (3 s) end, then the 2 s pause of the dictation pass in real time. */
    private static void clipEndsAndPauseElapses() throws InterruptedException {
        idle(3000);
        Thread.sleep(2300);
        idle(0);
    }

    private String webData(Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void j15LessonGridDictatesAndOpensStudyScreens() throws Exception {
        WordsActivity words = lessonWords(openBook("djdd1"));
        assertEquals("1 山水", text(words, R.id.txtKWTitle));
        assertEquals(Arrays.asList("山", "水", "山水", "水果"), grid(words));

        AlertDialog panel = dictate(words, R.id.rbDY1, R.id.rbCS2);
        assertEquals("生字,2遍", text(panel, R.id.tingxie_panel_type));
        for (int n = 2; n <= 4; n++) {
            clipEndsAndPauseElapses();
            assertEquals(n, played.size());
        }
        assertEquals("2/2", text(panel, R.id.tingxie_index));
        assertEquals(Arrays.asList("shān", "shān", "shuǐ", "shuǐ"), played);
        clipEndsAndPauseElapses();
        assertFalse(panel.isShowing());
        assertEquals(View.VISIBLE, words.findViewById(R.id.layoutWords).getVisibility());

        ViewGroup g = (ViewGroup) words.findViewById(R.id.layoutWords);
        click(g.getChildAt(1));
        Intent zi = shadowOf(words).getNextStartedActivity();
        assertEquals(ZiStudy.class.getName(), zi.getComponent().getClassName());
        assertEquals(1, zi.getIntExtra("index", -1));
        assertEquals(Arrays.asList("山★shān", "水★shuǐ"), Arrays.asList(zi.getStringArrayExtra("hanzis")));
        click(g.getChildAt(3));
        Intent ci = shadowOf(words).getNextStartedActivity();
        assertEquals(CiStudy.class.getName(), ci.getComponent().getClassName());
        assertEquals(1, ci.getIntExtra("index", -1));
        assertEquals(Arrays.asList("山水", "水果"), Arrays.asList(ci.getStringArrayExtra("ciyus")));
        // the taps unbound the music service; the list destroyed (here recreated) before it shows again must not
        // unbind it once more: Android throws on that
        shadowOf(words.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        words.recreate();
        idle(200);
    }

    /** The colour DrawView shows at a point of its 0..100 writing square. */
    private static int pixel(DrawView pad, float x, float y) {
        Bitmap b = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(b));
        float unit = Math.min(pad.getWidth(), pad.getHeight()) / 100f;
        return b.getPixel((int) (x * unit), (int) (y * unit));
    }

    private static void touch(DrawView pad, int action, float x, float y) {
        float unit = Math.min(pad.getWidth(), pad.getHeight()) / 100f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x * unit, y * unit, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j16CharacterStudy() throws Exception {
        Activity reader = openBook("djdd1");
        WordsActivity words = lessonWords(reader);
        click(((ViewGroup) words.findViewById(R.id.layoutWords)).getChildAt(1));
        ZiStudy zi = startNext(words, ZiStudy.class);
        idle(200);
        assertEquals("水", text(zi, R.id.lblZi));
        assertEquals("shuǐ", text(zi, R.id.lblZiPY));
        assertEquals("2/2", text(zi, R.id.lblZiIndex));
        assertEquals(View.INVISIBLE, zi.findViewById(R.id.btnZiNext).getVisibility());
        assertEquals(Arrays.asList("shuǐ"), played);
        click(zi.findViewById(R.id.lblZi));
        assertEquals(Arrays.asList("shuǐ", "shuǐ"), played);
        // 组词 buttons: the pinyin, a tap shows the word and plays it
        assertEquals("shuǐ guǒ", text(zi, R.id.btnCiZu2));
        assertEquals(View.INVISIBLE, zi.findViewById(R.id.btnCiZu3).getVisibility());
        click(zi.findViewById(R.id.btnCiZu1));
        assertEquals("山水", text(zi, R.id.btnCiZu1));
        assertEquals("山水", lastClip());
        // 笔顺/结构 (shown first), 组词 (with hidden parts revealed by btnShowAll), 应用, 字典
        assertTrue(webData(zi, R.id.ziWebView).contains("笔画数: </font>4<br/><font color=red>结构：</font> 独体字<br/>"
                + "<font color=red>部首：</font> 水<br/><font color=red>笔顺：</font> 竖钩、横撇、撇、捺<br/>"));
        click(zi.findViewById(R.id.btnZuCi));
        assertTrue(webData(zi, R.id.ziWebView).contains("<p>山水 水果</p><p class=\"h\">shān shuǐ shuǐ guǒ</p>"));
        click(zi.findViewById(R.id.btnShowAll));
        assertEquals("showall()", shadowOf((WebView) zi.findViewById(R.id.ziWebView)).getLastEvaluatedJavascript());
        click(zi.findViewById(R.id.btnYY));
        assertTrue(webData(zi, R.id.ziWebView).contains("<p>用“水”说一句话。</p>"));
        click(zi.findViewById(R.id.btnZD));
        assertTrue(webData(zi, R.id.ziWebView).contains("<b>水</b> shuǐ 部首：水"));
        assertEquals(View.INVISIBLE, zi.findViewById(R.id.btnShowAll).getVisibility());

        // writing pad: the strokes appear one after another in the 米字格, the finger's trace, erase
        DrawView pad = (DrawView) zi.findViewById(R.id.drawView);
        click(zi.findViewById(R.id.btnwrite));
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(View.INVISIBLE, zi.findViewById(R.id.ziWebView).getVisibility());
        int black = 0xff000000, guide = 0xffdddddd, ink = 0xff3366cc;
        assertEquals(guide, pixel(pad, 50, 30));
        idle(300);
        assertEquals(black, pixel(pad, 50, 30));
        assertEquals(guide, pixel(pad, 30, 35));
        idle(1800);
        assertEquals(black, pixel(pad, 30, 35));
        assertTrue(pixel(pad, 50, 0) != 0);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 92);
        touch(pad, MotionEvent.ACTION_MOVE, 40, 92);
        assertEquals(ink, pixel(pad, 30, 92));
        click(zi.findViewById(R.id.btnerease));
        assertEquals(0, pixel(pad, 30, 92));
        assertEquals(black, pixel(pad, 30, 35));

        click(zi.findViewById(R.id.btnZiPre));
        assertEquals("山", text(zi, R.id.lblZi));
        assertEquals("1/2", text(zi, R.id.lblZiIndex));
        assertEquals(View.INVISIBLE, zi.findViewById(R.id.btnZiPre).getVisibility());
        assertEquals("shān", lastClip());

        // 强化库: saved, and the reader's 强化库 button counts it when the reader shows again
        String qhk = "qhkzi" + prefs().getString("bookid", "");
        click(zi.findViewById(R.id.btnZiQHK));
        assertEquals("加入强化库成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new SaveJSON(zi).readLocalJsonObj(qhk).has("山★shān"));
        reader = Robolectric.buildActivity(reader.getClass(), reader.getIntent()).setup().get();
        assertEquals("1", text(reader, R.id.btnQHK));
        assertTrue(reader.findViewById(R.id.btnQHK).isShown());
        click(zi.findViewById(R.id.btnZiQHK));
        assertEquals("从强化库中删除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SaveJSON(zi).readLocalJsonObj(qhk).length());

        // closed at once, before its first character shows: nothing of it runs once it is gone
        Robolectric.buildActivity(ZiStudy.class, zi.getIntent()).create().start().resume().pause().stop().destroy();
        idle(200);
    }

    @Test
    public void j17WordStudy() throws Exception {
        WordsActivity words = lessonWords(openBook("djdd1"));
        click(((ViewGroup) words.findViewById(R.id.layoutWords)).getChildAt(2));
        CiStudy ci = startNext(words, CiStudy.class);
        assertEquals("山水", text(ci, R.id.lblWord));
        assertEquals("shān shuǐ", text(ci, R.id.lblPinyin));
        assertEquals("1/2", text(ci, R.id.lblIndex));
        assertTrue(webData(ci, R.id.ciyuWebView).contains("<b>山水</b> shān shuǐ：示例词语的解释。"));
        assertEquals(Arrays.asList("山水"), played);
        click(ci.findViewById(R.id.lblPinyin));
        assertEquals(Arrays.asList("山水", "山水"), played);

        click(ci.findViewById(R.id.btnWordNext));
        assertEquals("水果", text(ci, R.id.lblWord));
        assertEquals("shuǐ guǒ", text(ci, R.id.lblPinyin));
        assertEquals("2/2", text(ci, R.id.lblIndex));
        assertEquals(View.INVISIBLE, ci.findViewById(R.id.btnWordNext).getVisibility());
        assertEquals("水果", lastClip());

        String qhk = "qhkci" + prefs().getString("bookid", "");
        click(ci.findViewById(R.id.btnCiQHK));
        assertEquals("加入强化库成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new SaveJSON(ci).readLocalJsonObj(qhk).has("水果"));
        click(ci.findViewById(R.id.btnWordPre));
        assertEquals("山水", text(ci, R.id.lblWord));
        click(ci.findViewById(R.id.btnWordNext));
        click(ci.findViewById(R.id.btnCiQHK));
        assertEquals("从强化库中删除", ShadowToast.getTextOfLatestToast());
        assertFalse(new SaveJSON(ci).readLocalJsonObj(qhk).has("水果"));

        // a word of the list that the book's dictionary lacks: shown with its sound, no pinyin or detail of another
        SQLiteDatabase book = SQLiteDatabase.openDatabase(Const.DBDir + prefs().getString("dbname", ""), null, 0);
        book.execSQL("delete from Ciyu where CiTou='山水'");
        book.close();
        click(ci.findViewById(R.id.btnWordPre));
        assertEquals("山水", text(ci, R.id.lblWord));
        assertEquals("", text(ci, R.id.lblPinyin));
        assertFalse(webData(ci, R.id.ciyuWebView).contains("示例词语的解释"));
        assertEquals("山水", lastClip());
    }

    /** Dictation: pause holds the next item back, 继续 plays it at once, 结束听写 ends it and nothing more plays. */
    @Test
    public void dictationPausesResumesAndCancels() throws Exception {
        WordsActivity words = lessonWords(openBook("djdd1"));
        AlertDialog panel = dictate(words, R.id.rbDY3, R.id.rbCS1);
        assertEquals("字词,1遍", text(panel, R.id.tingxie_panel_type));
        assertEquals("1/4", text(panel, R.id.tingxie_index));
        assertEquals(View.INVISIBLE, words.findViewById(R.id.layoutWords).getVisibility());
        TextView pause = (TextView) panel.findViewById(R.id.tx_btn_pause);
        click(pause);
        assertEquals("继续", pause.getText().toString());
        clipEndsAndPauseElapses();
        assertEquals(Arrays.asList("shān"), played);
        click(pause);
        assertEquals("暂停", pause.getText().toString());
        assertEquals(Arrays.asList("shān", "shuǐ"), played);
        assertEquals("2/4", text(panel, R.id.tingxie_index));
        // 暂停 and 继续 while the pause after a clip runs: the next item at once, and nothing more when it elapses
        idle(3000);
        click(pause);
        click(pause);
        assertEquals(Arrays.asList("shān", "shuǐ", "山水"), played);
        Thread.sleep(2300);
        idle(0);
        assertEquals(3, played.size());
        click(panel.findViewById(R.id.tx_btn_cancel));
        assertFalse(panel.isShowing());
        assertEquals(View.VISIBLE, words.findViewById(R.id.layoutWords).getVisibility());
        clipEndsAndPauseElapses();
        assertEquals(3, played.size());
    }

    /** The reader's 强化库 button: its count, the bank's screen (newest first), the code's message for an empty type,
     *  and 清空强化库 (cancel keeps, confirm empties and closes; the button then hides). */
    @Test
    public void qhkBankListsAndClears() throws Exception {
        Activity reader = openBook("djdd1");
        String bookid = prefs().getString("bookid", "");
        new SaveJSON(reader).saveJsonObj("qhkzi" + bookid, new JSONObject().put("山★shān", 1L).put("日★rì", 2L));
        reader = Robolectric.buildActivity(reader.getClass(), reader.getIntent()).setup().get();
        assertEquals("2", text(reader, R.id.btnQHK));
        idle(200);
        click(reader.findViewById(R.id.btnQHK));
        WordsActivity words = startNext(reader, WordsActivity.class);
        idle(200);
        assertEquals("强化库", text(words, R.id.txtKWTitle));
        assertEquals(Arrays.asList("日", "山"), grid(words));

        played.clear();
        AlertDialog panel = dictate(words, R.id.rbDY2, R.id.rbCS1);
        assertEquals("本课无词语，请重新选择！", ShadowToast.getTextOfLatestToast());
        assertFalse(panel.isShowing());
        assertTrue(played.isEmpty());

        View clear = words.findViewById(R.id.btnClearQHK);
        assertTrue(clear.isShown());
        click(clear);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, new SaveJSON(words).readLocalJsonObj("qhkzi" + bookid).length());
        click(clear);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, new SaveJSON(words).readLocalJsonObj("qhkzi" + bookid).length());
        assertEquals(0, new SaveJSON(words).readLocalJsonObj("qhkci" + bookid).length());
        assertTrue(words.isFinishing());
        reader = Robolectric.buildActivity(reader.getClass(), reader.getIntent()).setup().get();
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnQHK).getVisibility());
    }
}
