package pellatro.endjl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.SaveJSON;
import pellatro.enwords.WordStudy;

/** J09 (yydd: YYBookActivity) and J10 (pdfdd: PDFBookActivity), their purchase/share gates and big blobs. */
public class YYPdfReaderTest extends AppTestBase {
    private static final String OPENID = "oTest0123456789abcdef";
    private static final int[] PAGE_COLOURS = {0xFAEBC8, 0xD2EBFA, 0xDCFAD2, 0xFAD7E6};
    @Test
    public void j09YYBookPagesRegionsExplanationsCatalogueSettingsAndBanks() throws Exception {
        prefs().edit().putString("openid", OPENID).commit();
        new SaveJSON(RuntimeEnvironment.getApplication()).saveLocalJsonObj("qhk101", new JSONObject("{\"7\":2,\"3\":5}"));
        YYBookActivity yy = (YYBookActivity) openBook("yydd1");
        idle(200);
        assertEquals(1, yyPage(yy));
        assertEquals("yj1", lastClip());                                  // the page opens with its explanation
        assertEquals("Hello 用来打招呼，意思是“你好”。", popupText());

        click(yy.findViewById(R.id.btnsLayout).findViewWithTag("dd1"));
        assertEquals("yk1", lastClip());
        assertEquals(1, queued(yy.runnable));                               // one polling chain, not one per clip
        assertEquals(1, music.getMediaPlayer().getCurrentPosition() / 1000);     // from its region's time
        assertEquals("我是莎拉。", popupText());
        idle(1300);                                                    // reads on into page 2 (same mp3 from 2 s)
        assertEquals(2, yyPage(yy));
        assertEquals("再见！", popupText());

        click(yy.findViewById(R.id.btnForder));                       // catalogue: Unit 1 starts on page 1
        chooseUnit(0);
        assertEquals(1, yyPage(yy));

        click(yy.findViewById(R.id.btnSetting));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, ((SeekBar) settings.findViewById(R.id.speedBar)).getProgress());   // 1.0×
        ((RadioButton) settings.findViewById(R.id.rbDY2)).setChecked(true);
        click(settings.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, prefs().getInt("ddtype", 0));
        click(yy.findViewById(R.id.btnsLayout).findViewWithTag("dd1"));
        assertEquals("I'm Sarah.", popupText());

        click(yy.findViewById(R.id.btnZC));
        Intent words = shadowOf(yy).getNextStartedActivity();
        assertEquals(WordStudy.class.getName(), words.getComponent().getClassName());
        assertEquals("u1", words.getStringExtra("unit"));
        assertEquals("Unit 1 Hello!", words.getStringExtra("unitname"));
        assertArrayEquals(new int[] {1, 2, 3, 4}, words.getIntArrayExtra("ids"));
        assertEquals("2", ((TextView) yy.findViewById(R.id.btnQHK)).getText().toString());
        click(yy.findViewById(R.id.btnQHK));
        Intent[] bank = new Intent[1];
        waitFor("强化库", () -> (bank[0] = shadowOf(yy).getNextStartedActivity()) != null);
        assertEquals("强化库", bank[0].getStringExtra("unitname"));
        assertArrayEquals(new int[] {3, 7}, bank[0].getIntArrayExtra("ids"));
    }

    @Test
    public void yyFreeBookPastItsFreePagesAsksToShareAndNoShareUnlocksIt() throws Exception {
        lastShare().set(null, null);
        YYBookActivity yy = (YYBookActivity) openBook("yydd1");
        idle(200);
        click(yy.findViewById(R.id.btnDDNext));
        assertEquals(2, yyPage(yy));
        click(yy.findViewById(R.id.btnForder));                       // Unit 2 (page 3) is past the free pages
        chooseUnit(1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该资源免费，但需要分享朋友圈获取5个赞才能使用！", shadowOf(ask).getMessage().toString());
        assertEquals(2, yyPage(yy));
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("opentime-101", prefs().getString("freekey", ""));
        waitFor("share", () -> lastShare().get(null) != null);
        assertFalse(prefs().contains("opentime-101"));                // the stand-in lets no share succeed

        click(yy.findViewById(R.id.btnDDNext));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != ask);   // still asks
        assertEquals(2, yyPage(yy));
    }

    /** J09: a unit without words and a page whose audio rows are missing: no crash, one unbind, no polling after. */
    @Test
    public void j09YYBookWithoutUnitWordsOrPageAudioNeitherCrashesNorPollsAfterLeaving() throws Exception {
        Activity first = openBook("yydd1");
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                Const.DBDir + "yydd1.db", null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        ContentValues v = new ContentValues();
        v.put("WordData", "[\"\",[\"u1\",\"Unit 1\",\"Hello!\",1,[]],[\"u2\",\"Unit 2\",\"Colours\",3,[5]]]".getBytes());
        db.update("Word", v, "ID='book'", null);
        db.delete("Mp3Res", "ID in ('yj1','yk1')", null);
        db.close();
        ActivityController<YYBookActivity> c = Robolectric.buildActivity(YYBookActivity.class, first.getIntent()).setup();
        YYBookActivity yy = c.get();
        idle(200);                                                      // its explanation finds no audio: no player
        SeekBar bar = (SeekBar) yy.findViewById(R.id.studyProgressBar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);   // its seek bar let go
        click(yy.findViewById(R.id.btnsLayout).findViewWithTag("dd0"));
        click(yy.findViewById(R.id.btnsLayout).findViewWithTag("dd1")); // same page mp3: the delayed start has no player
        idle(200);

        click(yy.findViewById(R.id.btnZC));
        assertEquals("本课没有对应单词！", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does
        click(yy.findViewById(R.id.btnZC));                            // once unbound, no unbind again
        c.destroy();
        assertEquals(0, queued(yy.runnable));
    }

    @Test
    public void j10PdfBookPagesRegionsExplanationsCatalogueSettingsAndBanks() throws Exception {
        new SaveJSON(RuntimeEnvironment.getApplication()).saveLocalJsonObj("ctk102", new JSONObject("{\"5\":1,\"6\":9}"));
        PDFBookActivity pdf = openPdfBook();
        idle(200);
        PDFView view = (PDFView) pdf.findViewById(R.id.imgPdfView);
        assertEquals(0, view.getCurrentPage());
        assertEquals("pj1", lastClip());                                  // the page opens with its explanation

        click(pdf.findViewById(R.id.btnsLayout).findViewWithTag("dd0"));
        assertEquals("pd1", lastClip());
        assertEquals("早上好。", popupText());

        click(pdf.findViewById(R.id.btnSetting));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, ((SeekBar) settings.findViewById(R.id.speedBar)).getProgress());
        ((RadioButton) settings.findViewById(R.id.rbDY2)).setChecked(true);
        click(settings.getButton(AlertDialog.BUTTON_POSITIVE));
        click(pdf.findViewById(R.id.btnsLayout).findViewWithTag("dd1"));
        assertEquals("pd2", lastClip());
        assertEquals("Nice to meet you.\n很高兴见到你。", popupText());

        click(pdf.findViewById(R.id.btnDDNext));
        assertEquals(1, view.getCurrentPage());
        assertEquals("pd3", lastClip());

        click(pdf.findViewById(R.id.btnForder));
        ListView units = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.unitList);
        View row = units.getAdapter().getView(3, null, units);
        assertEquals("Unit 2 Colours", ((TextView) row.findViewById(R.id.unitName)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.page)).getText().toString());
        chooseUnit(1);                                                // Lesson 1 on page 1
        assertEquals(0, view.getCurrentPage());

        click(pdf.findViewById(R.id.btnCTK));
        Intent bank = shadowOf(pdf).getNextStartedActivity();
        assertEquals(WordStudy.class.getName(), bank.getComponent().getClassName());
        assertEquals("错题库", bank.getStringExtra("unitname"));
        assertArrayEquals(new int[] {6, 5}, bank.getIntArrayExtra("ids"));
    }

    @Test
    public void pdfGateStopsAnUnpaidBookAndOpensATestMarkedOne() throws Exception {
        PDFBookActivity pdf = openPdfBook();
        idle(200);
        PDFView view = (PDFView) pdf.findViewById(R.id.imgPdfView);
        click(pdf.findViewById(R.id.btnDDNext));
        click(pdf.findViewById(R.id.btnDDNext));                     // page 3: past freeRate
        assertEquals(pdf.getString(R.string.buytip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, view.getCurrentPage());

        prefs().edit().putString("openid", OPENID).commit();
        server.markBought(OPENID, "102");
        PDFBookActivity bought = Robolectric.buildActivity(PDFBookActivity.class, pdf.getIntent()).setup().get();
        waitFor("purchase check", () -> bought.hasBuy);
        idle(200);
        view = (PDFView) bought.findViewById(R.id.imgPdfView);
        click(bought.findViewById(R.id.btnDDNext));
        click(bought.findViewById(R.id.btnDDNext));
        assertEquals(2, view.getCurrentPage());
    }

    @Test
    public void pdfReadsBlobsOverOneMegabyteWhole() throws Exception {
        PDFBookActivity first = openPdfBook();
        byte[] big = new byte[2000001];
        big[0] = 'F';
        System.arraycopy("TAGwhole".getBytes(), 0, big, big.length - 128, 8);   // the clip's tag, found if no byte is lost
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                Const.DBDir + "pdfdd1.db", null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        ContentValues v = new ContentValues();
        v.put("Data", big);
        db.update("PicRes", v, "ID='pdf'", null);
        db.update("Mp3Res", v, "ID='pd1'", null);
        db.close();

        PDFBookActivity pdf = Robolectric.buildActivity(PDFBookActivity.class, first.getIntent()).setup().get();
        assertArrayEquals(big, Files.readAllBytes(((PDFView) pdf.findViewById(R.id.imgPdfView)).getFile().toPath()));
        idle(200);
        click(pdf.findViewById(R.id.btnsLayout).findViewWithTag("dd0"));
        assertEquals("whole", lastClip());
    }

    /** J10: auto-play waits 2 s between clips with the screen free; after 讨论 (logged out) stops the play, seek and leave. */
    @Test
    public void j10PdfAutoNextWaitsOffTheUiThreadAndAStoppedPlayNeitherCrashesNorPollsAfterLeaving() throws Exception {
        ActivityController<PDFBookActivity> c = Robolectric.buildActivity(PDFBookActivity.class, openPdfBook().getIntent()).setup();
        PDFBookActivity pdf = c.get();
        idle(200);
        click(pdf.findViewById(R.id.btnsLayout).findViewWithTag("dd0"));
        assertEquals(1, queued(pdf.runnable));                              // the explanation's chain gave way
        idle(clipMillis + 100);
        assertEquals("pd1", lastClip());                                   // ended: the next one waits
        idle(2000);
        assertEquals("pd2", lastClip());

        click(pdf.findViewById(R.id.btnsLayout).findViewWithTag("jj0"));
        click(pdf.findViewById(R.id.btnTaolun));
        assertEquals("必须先登录才能进行互动!", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does
        SeekBar bar = (SeekBar) pdf.findViewById(R.id.studyProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);   // its seek bar let go: no player
        c.destroy();
        assertEquals(0, queued(pdf.runnable));
    }

    /** The pdfdd sample is on the 英语 tab: add it to my books there, then open it from home. */
    private static PDFBookActivity openPdfBook() throws Exception {
        installBook("pdfdd1.db");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.tabYY));
        View[] course = new View[1];
        waitFor("英语 courses", () -> (course[0] = tagged(main.findViewById(R.id.fragmentContainer), "pdfdd1")) != null);
        click(course[0]);
        click(main.findViewById(R.id.tabIndex));
        ViewGroup books = (ViewGroup) main.findViewById(R.id.books);
        waitFor("my book", () -> bookButton(books, "pdfdd1") != null);
        click(bookButton(books, "pdfdd1"));
        return startNext(main, PDFBookActivity.class);
    }

    private static View tagged(View v, String fm) throws Exception {
        if (v.getTag() instanceof JSONObject && fm.equals(((JSONObject) v.getTag()).getString("fm"))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = tagged(((ViewGroup) v).getChildAt(i), fm);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The 1-based page whose picture the yydd reader shows (the sample pages differ in colour). */
    private static int yyPage(Activity a) {
        ImageView img = (ImageView) a.findViewById(R.id.htmlView);
        int rgb = ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(1, 1) & 0xFFFFFF;
        for (int i = 0; i < PAGE_COLOURS.length; i++) {
            if (PAGE_COLOURS[i] == rgb) {
                return i + 1;
            }
        }
        return -1;
    }

    private static void chooseUnit(int position) {
        ListView units = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.unitList);
        units.performItemClick(units.getAdapter().getView(position, null, units), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String popupText() {
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getText().toString();
    }

    /** The share stand-in's last shown share (OnekeyShare.lastShown). */
    private static java.lang.reflect.Field lastShare() throws Exception {
        java.lang.reflect.Field f = cn.sharesdk.onekeyshare.OnekeyShare.class.getDeclaredField("lastShown");
        f.setAccessible(true);
        return f;
    }
}
