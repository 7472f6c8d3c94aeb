package pellatro.enwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pellatro.endjl.AppTestBase;
import pellatro.endjl.R;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.SaveJSON;

/** J18 English words (WordStudy and the screens it opens), J19 UnitList. */
public class EnWordsTest extends AppTestBase {
    /** The clip ends (3 s), and the app's timer starts the next one. */
    private static void finishClip(int count) throws Exception {
        idle(3000);
        waitFor(count + " clips", () -> played.size() >= count);
    }

    /** yydd reader (page 1) → 单词 → the word list of unit 1; bookid: a course id the reader was opened as. */
    private static WordStudy unit1Words(String bookid) throws Exception {
        Activity reader = openBook("yydd1");
        if (bookid != null) {
            prefs().edit().putString("bookid", bookid).commit();
        }
        click(reader.findViewById(R.id.btnZC));
        return startNext(reader, WordStudy.class);
    }

    private static View row(WordStudy ws, int position) {
        ListView list = (ListView) ws.findViewById(R.id.wordListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static TextView button(Activity a, String prefix, String text, boolean same) {
        for (int i = 1; i <= 4; i++) {
            TextView b = (TextView) a.findViewById(a.getResources().getIdentifier(prefix + i, "id", a.getPackageName()));
            if (b.getText().toString().equals(text) == same) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void j18WordListFromReaderPlaysWithSettings() throws Exception {
        WordStudy ws = unit1Words(null);
        assertEquals("Unit 1 Hello!", text(ws, R.id.txtTitle));
        ListView list = (ListView) ws.findViewById(R.id.wordListView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("apple", ((TextView) row(ws, 0).findViewById(R.id.word)).getText().toString());
        assertEquals(View.VISIBLE, row(ws, 0).findViewById(R.id.cn).getVisibility());

        click(ws.findViewById(R.id.btnWordSetting));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) d.findViewById(R.id.swShowCN)).setChecked(false);
        ((Switch) d.findViewById(R.id.swSoundCN)).setChecked(false);
        ((RadioButton) d.findViewById(R.id.rb2)).setChecked(true);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, ws.getSharedPreferences("wordsetting", 0).getInt("replytimes", 0));
        assertEquals(View.INVISIBLE, row(ws, 0).findViewById(R.id.cn).getVisibility());

        // dictation set up and then cancelled: auto-play stays the list's
        click(ws.findViewById(R.id.btnTingXie));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // auto-play: each word twice in English, no Chinese sound
        click(ws.findViewById(R.id.btnPlayPause));
        assertEquals(Arrays.asList("1en"), played);
        finishClip(2);
        finishClip(3);
        assertEquals(Arrays.asList("1en", "1en", "2en"), played);
    }

    @Test
    public void j18DictationAndQiangHua() throws Exception {
        WordStudy ws = unit1Words(null);
        click(ws.findViewById(R.id.btnQianghua));
        assertEquals("加入强化库成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new SaveJSON(ws).readLocalJsonObj("qhk101").has("1"));
        click(ws.findViewById(R.id.btnQianghua));
        assertEquals("从强化库中删除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SaveJSON(ws).readLocalJsonObj("qhk101").length());

        // dictation: English then Chinese, once each
        click(ws.findViewById(R.id.btnTingXie));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) d.findViewById(R.id.rbDY3)).setChecked(true);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog tx = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) tx.findViewById(R.id.tingxie_panel_type)).getText().toString().startsWith("英文+中文"));
        assertEquals(View.INVISIBLE, ws.findViewById(R.id.wordListView).getVisibility());
        finishClip(2);
        finishClip(3);
        assertEquals(Arrays.asList("1en", "1cn", "2en"), played);
        assertEquals("2/4", ((TextView) tx.findViewById(R.id.tingxie_index)).getText().toString());
        click(tx.findViewById(R.id.tx_btn_cancel));
        assertEquals(View.VISIBLE, ws.findViewById(R.id.wordListView).getVisibility());

        // play goes on in the list; 强化 while word 2's Chinese plays takes word 2 (marked), not the next
        click(ws.findViewById(R.id.btnPlayPause));
        assertEquals("2cn", lastClip());
        click(ws.findViewById(R.id.btnQianghua));
        assertEquals("[\"2\"]", new SaveJSON(ws).readLocalJsonObj("qhk101").names().toString());
    }

    /** Not logged in, a new session adds to what the last one saved: a second WordStudy to the first's 强化库,
     *  WordSpell to ChooseTest's scores. */
    @Test
    public void j18BanksAndScoresKeptAcrossSessions() throws Exception {
        WordStudy ws = unit1Words(null);
        click(ws.findViewById(R.id.btnQianghua));
        ws = Robolectric.buildActivity(WordStudy.class, ws.getIntent()).setup().get();
        ((ListView) ws.findViewById(R.id.wordListView)).performItemClick(row(ws, 1), 1, 1);
        click(ws.findViewById(R.id.btnQianghua));
        JSONObject qhk = new SaveJSON(ws).readLocalJsonObj("qhk101");
        assertTrue(qhk.has("1") && qhk.has("2"));

        click(ws.findViewById(R.id.btnTest));
        SelectTestKind sel = startNext(ws, SelectTestKind.class);
        click(sel.findViewById(R.id.test1));
        final ChooseTest ct = startNext(sel, ChooseTest.class);
        click(button(ct, "testitem", MEANING[Integer.parseInt(lastClip().replace("en", ""))], true));
        waitFor("question 2", () -> text(ct, R.id.lblIndex).equals("2/4")); // (timers end in this test)
        click(sel.findViewById(R.id.test5));
        final WordSpell sp = startNext(sel, WordSpell.class);
        EditText txt = (EditText) sp.findViewById(R.id.spell_txtWord);
        txt.setText(WORD[Integer.parseInt(lastClip().replace("en", ""))]);
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("word 2", () -> text(sp, R.id.spell_lblIndex).equals("2/4"));
        JSONObject cj = new SaveJSON(sp).readLocalJsonObj("cj101");
        int correct = 0;
        for (Iterator<String> k = cj.keys(); k.hasNext(); ) {
            correct += cj.getJSONArray(k.next()).getInt(0);
        }
        assertEquals(2, correct);
    }

    @Test
    public void j18DetailScreenByGrade() throws Exception {
        WordStudy ws = unit1Words(null);
        click(row(ws, 1).findViewById(R.id.btnDetail));
        DetailStudy ds = startNext(ws, DetailStudy.class);
        assertEquals("banana", text(ds, R.id.dt_lblWord));
        assertEquals("2/4", text(ds, R.id.dt_lblIndex));
        assertEquals("/bəˈnɑːnə/ n.香蕉", text(ds, R.id.dt_lblCn));
        assertTrue(shadowOf((WebView) ds.findViewById(R.id.dt_detailInfo)).getLastLoadDataWithBaseURL().data
                .contains("The banana is long."));
        assertEquals("2en", lastClip());
        bookSql("delete from WordDetail where ID='3'"); // a word with no detail
        click(ds.findViewById(R.id.dt_btnNext));
        assertEquals("cat", text(ds, R.id.dt_lblWord));

        // a low-grade course (id "pep3"): pictures
        ws = unit1Words("pep3");
        // banana has more phrases than there are buttons (3)
        bookSql("update Word set WordData=cast(replace(WordData,'一根香蕉\"]','一根香蕉\"], [\"b\", \"\"], [\"c\", \"\"], [\"d\", \"\"]') as blob) where ID='worddetail'");
        click(row(ws, 0).findViewById(R.id.btnDetail));
        PicStudy ps = startNext(ws, PicStudy.class);
        assertEquals("apple", text(ps, R.id.lblWord));
        assertEquals("I like apples.\r\n\r\n我喜欢苹果。", text(ps, R.id.lblDes));
        assertEquals(View.VISIBLE, ps.findViewById(R.id.imgPic).getVisibility());
        assertEquals(View.INVISIBLE, ps.findViewById(R.id.btnWord2).getVisibility());
        assertEquals("1en", lastClip());
        click(ps.findViewById(R.id.btnHan));
        assertEquals(View.VISIBLE, ps.findViewById(R.id.lblCn).getVisibility());
        assertEquals("n. 苹果", text(ps, R.id.lblCn));
        assertEquals("1cn", lastClip());
        click(ps.findViewById(R.id.btnWord1));
        assertEquals("一个苹果", text(ps, R.id.btnWord1));
        assertEquals("an apple", lastClip());
        click(ps.findViewById(R.id.btnNext));
        assertEquals("banana", text(ps, R.id.lblWord));
        assertEquals("c", text(ps, R.id.btnWord3));
    }

    /** J18: 测试 lets the music service go; closing the word list afterwards does not let it go again. */
    @Test
    public void j18WordListClosedAfterTestUnbindsOnce() throws Exception {
        ActivityController<WordStudy> c = Robolectric.buildActivity(WordStudy.class, unit1Words(null).getIntent()).setup();
        click(c.get().findViewById(R.id.btnTest));
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true); // as Android: unbound
        c.pause().stop().destroy();
    }

    @Test
    public void j18ChooseTestScoresAndFillsWrongBank() throws Exception {
        WordStudy ws = unit1Words(null);
        click(ws.findViewById(R.id.btnTest));
        SelectTestKind sel = startNext(ws, SelectTestKind.class);
        assertEquals("Unit 1 Hello!", sel.getTitle().toString());
        assertEquals("尚未\n测试", text(sel, R.id.testRes1));
        click(sel.findViewById(R.id.test1));
        final ChooseTest ct = startNext(sel, ChooseTest.class);
        assertEquals("1/4", text(ct, R.id.lblIndex));
        String right = lastClip().replace("en", "");
        click(button(ct, "testitem", MEANING[Integer.parseInt(right)], true));
        assertEquals("√1", text(ct, R.id.lblCorrect));
        assertEquals("c1", lastClip());
        waitFor("question 2", () -> text(ct, R.id.lblIndex).equals("2/4"));
        String wrong = lastClip().replace("en", "");
        click(button(ct, "testitem", MEANING[Integer.parseInt(wrong)], false));
        assertEquals("X1", text(ct, R.id.lblError));
        assertEquals("e2", lastClip());
        waitFor("question 3", () -> text(ct, R.id.lblIndex).equals("3/4")); // (its timer ends in this test)

        SaveJSON sj = new SaveJSON(ct);
        assertEquals("[1,0]", sj.readLocalJsonObj("cj101").getJSONArray(right).toString());
        assertEquals("[0,1]", sj.readLocalJsonObj("cj101").getJSONArray(wrong).toString());
        assertTrue(sj.readLocalJsonObj("ctk101").has(wrong));
        assertEquals(1, sj.readLocalJsonObj("ctk101").length());
        sel = Robolectric.buildActivity(SelectTestKind.class, sel.getIntent()).setup().get();
        assertEquals("2个\n50.00%", text(sel, R.id.testRes1));
    }

    @Test
    public void j18WordSpellTakesTypedAnswer() throws Exception {
        WordStudy ws = unit1Words(null);
        click(ws.findViewById(R.id.btnTest));
        SelectTestKind sel = startNext(ws, SelectTestKind.class);
        click(sel.findViewById(R.id.test5));
        final WordSpell sp = startNext(sel, WordSpell.class);
        assertEquals("1/4", text(sp, R.id.spell_lblIndex));
        EditText txt = (EditText) sp.findViewById(R.id.spell_txtWord);
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入单词！", ShadowToast.getTextOfLatestToast());
        String id = lastClip().replace("en", "");
        txt.setText(WORD[Integer.parseInt(id)]);
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE); // a second Done before the next word: not counted
        assertEquals("√1", text(sp, R.id.spell_correct));
        assertEquals("c1", lastClip());
        waitFor("word 2", () -> text(sp, R.id.spell_lblIndex).equals("2/4"));
        id = lastClip().replace("en", "");
        txt.setText("xyz");
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(WORD[Integer.parseInt(id)], text(sp, R.id.spell_lblword));
        assertEquals("e2", lastClip());
        assertTrue(new SaveJSON(sp).readLocalJsonObj("ctk101").has(id));
        waitFor("word 3", () -> text(sp, R.id.spell_lblIndex).equals("3/4"));
        assertEquals("正确：1/2", text(sp, R.id.spell_lblRate));
    }

    @Test
    public void j19UnitListOpensUnitWordsAndBank() throws Exception {
        openBook("yydd1");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<UnitList> c = Robolectric.buildActivity(UnitList.class, new Intent(app, UnitList.class)).setup();
        UnitList ul = c.get();
        assertEquals("英语示例 单元列表", ul.getTitle().toString());
        ListView units = (ListView) ul.findViewById(R.id.unitList);
        assertEquals(2, units.getAdapter().getCount());
        assertEquals(View.INVISIBLE, ul.findViewById(R.id.btnQHK).getVisibility());
        units.performItemClick(null, 1, 1);
        WordStudy ws = startNext(ul, WordStudy.class);
        assertEquals("Colours", text(ws, R.id.txtTitle));
        assertEquals("red", ((TextView) row(ws, 0).findViewById(R.id.word)).getText().toString());
        assertEquals(4, ((ListView) ws.findViewById(R.id.wordListView)).getAdapter().getCount());
        click(ws.findViewById(R.id.btnQianghua));

        c.pause().resume();
        assertEquals("强化库(1)", text(ul, R.id.btnQHK));
        click(ul.findViewById(R.id.btnQHK));
        ws = startNext(ul, WordStudy.class);
        assertEquals("强化库", text(ws, R.id.txtTitle));
        assertEquals(1, ((ListView) ws.findViewById(R.id.wordListView)).getAdapter().getCount());
        assertEquals("red", ((TextView) row(ws, 0).findViewById(R.id.word)).getText().toString());
    }

    /** Clips over 1,000,000 bytes are read in chunks: the player gets the whole clip. */
    @Test
    public void largeClipsReadWhole() throws Exception {
        Activity reader = openBook("yydd1");
        byte[] big = new byte[1500004];                  // its closing tag is found only if no byte is lost
        System.arraycopy("TAGwhole".getBytes(), 0, big, big.length - 128, 8);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Const.DBDir + "yydd1.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update Mp3Res set Data=? where ID='1en'", new Object[] {big});
        db.close();
        click(reader.findViewById(R.id.btnZC));
        WordStudy ws = startNext(reader, WordStudy.class);
        click(ws.findViewById(R.id.btnPlayPause));
        click(row(ws, 0).findViewById(R.id.btnDetail));
        startNext(ws, DetailStudy.class);
        assertEquals(Arrays.asList("whole", "whole"), played);
    }

    /** Changes the sample English book in place (book data that the sample lacks). */
    private static void bookSql(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Const.DBDir + "yydd1.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    private static final String[] WORD = {"", "apple", "banana", "cat", "dog"};
    private static final String[] MEANING = {"", "苹果", "香蕉", "猫", "狗"};
}
