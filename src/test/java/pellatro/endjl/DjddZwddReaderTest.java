package pellatro.endjl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pellatro.endjl.Login.LoginActivity;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.MusicService;
import pellatro.endjl.tools.SaveJSON;

/** J11 (DJDDBookActivity), J12 (ZWDDBookActivity), J14 (test and comment buttons), and the rules they rest on. */
public class DjddZwddReaderTest extends AppTestBase {
    private static final String OPENID = "oTest0123456789abc";
    /** Opens the reader from home and lets its first page come up. */
    private static Activity open(String fm) throws Exception {
        Activity a = openBook(fm);
        idle(200);
        return a;
    }

    private int position() {
        return music.getMediaPlayer().getCurrentPosition();
    }

    private static View region(Activity a, String tag) {
        return a.findViewById(R.id.btnsLayout).findViewWithTag(tag);
    }

    private static int page(Activity a) {
        return ReflectionHelpers.getField(a, "pageIndex");
    }

    private static AlertDialog dialog(Activity a, int button) {
        click(a.findViewById(button));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void chooseUnit(Activity a, int position) {
        AlertDialog d = dialog(a, R.id.btnForder);
        shadowOf((ListView) d.findViewById(R.id.unitList)).performItemClick(position);
        idle(150);
        assertFalse(d.isShowing());
    }

    @Test
    public void j11DjddRegionsExplanationsAutoNextAndCatalogue() throws Exception {
        Activity a = open("djdd1");
        assertEquals("dk1", lastClip());                                  // the page's own mp3

        click(region(a, "jj0"));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        assertEquals("“山水”指山和水，也指风景。", ((TextView) pop.getContentView()).getText().toString());
        assertEquals("dj1", lastClip());
        click(region(a, "jj1"));                                         // no text: the popup goes
        assertFalse(pop.isShowing());
        assertEquals("dj2", lastClip());

        click(region(a, "dd0"));
        assertEquals("dd1", lastClip());
        idle(3100);                                                      // ends: the next region plays
        assertEquals("dd2", lastClip());
        idle(3100);                                                      // last region: the next page
        assertEquals(1, page(a));
        assertEquals("dd3", lastClip());

        chooseUnit(a, 1);                                                // 1 山水
        assertEquals(0, page(a));
        assertEquals("dd1", lastClip());
    }

    @Test
    public void j12ZwddPageMp3WithTimedRegionsExplanationsAndCatalogue() throws Exception {
        Activity a = openBook("zwdd1");
        // the page mp3 over 1,000,000 bytes is read in chunks: its last byte must stay (its tag is at the end)
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                Const.DBDir + "zwdd1.db", null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        android.database.Cursor c = db.rawQuery("select Data from Mp3Res where ID = 'zk1'", null);
        c.moveToFirst();
        byte[] tail = c.getBlob(0);
        c.close();
        byte[] big = java.util.Arrays.copyOf(new byte[1000000], 1000000 + tail.length);
        System.arraycopy(tail, 0, big, 1000000, tail.length);
        db.execSQL("update Mp3Res set Data = ? where ID = 'zk1'", new Object[] {big});
        db.close();
        idle(200);
        assertEquals("zj1", lastClip());                                  // the page's explanation
        assertEquals(View.VISIBLE, a.findViewById(R.id.studyProgressBar).getVisibility());
        idle(1000);                                                      // its progress follows it
        assertEquals(1, ((SeekBar) a.findViewById(R.id.studyProgressBar)).getProgress());

        click(region(a, "dd1"));
        assertEquals("zk1", lastClip());
        assertEquals(1000, position());                                  // seeks to the region's time
        click(region(a, "dd0"));
        idle(150);
        assertEquals(0, page(a));
        idle(2100);                                                      // past the page's last time: next page
        assertEquals(1, page(a));
        assertEquals("zk1", lastClip());
        assertTrue(position() >= 2000);

        chooseUnit(a, 1);                                                // 1 山水
        assertEquals(0, page(a));
        assertTrue(position() < 200);
        click(region(a, "jj0"));
        assertEquals("zj1", lastClip());
        idle(3100);                                                      // explanation ends: no more, next page
        assertEquals(1, page(a));
    }

    @Test
    public void settingsAreSavedAndApplied() throws Exception {
        for (String fm : new String[] {"djdd1", "zwdd1"}) {
            Activity a = open(fm);
            AlertDialog d = dialog(a, R.id.btnSetting);
            SeekBar speed = (SeekBar) d.findViewById(R.id.speedBar);
            assertEquals(5, speed.getProgress());                        // 1.0×
            assertEquals("1.0倍速", ((TextView) d.findViewById(R.id.txtSpeed)).getText().toString());
            speed.setProgress(10);
            assertEquals(1.5f, prefs().getFloat("ddspeed", 0), 0.001);
            ((Switch) d.findViewById(R.id.sw_dd)).setChecked(false);
            ((Switch) d.findViewById(R.id.sw_auto)).setChecked(false);
            assertFalse(prefs().getBoolean("showdd", true));
            assertFalse(prefs().getBoolean("autodd", true));
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) region(a, "dd0").getBackground()).getColor());
            d.dismiss();
            assertEquals(10, ((SeekBar) dialog(a, R.id.btnSetting).findViewById(R.id.speedBar)).getProgress());
            if (fm.equals("djdd1")) {
                click(region(a, "dd0"));
                idle(3100);                                              // auto off: the region just ends
                assertEquals("dd1", lastClip());
                assertEquals(0, page(a));
            }
            prefs().edit().clear().commit();
        }
    }

    @Test
    public void wordButtonsHandOnTheUnitAndTheQhk() throws Exception {
        for (String[] book : new String[][] {{"djdd1", "201"}, {"zwdd1", "202"}}) {
            SaveJSON save = new SaveJSON(RuntimeEnvironment.getApplication());
            save.saveLocalJsonObj("qhkzi" + book[1], new JSONObject().put("山★shān", 1L).put("水★shuǐ", 2L));
            save.saveLocalJsonObj("qhkci" + book[1], new JSONObject().put("山水", 5L));
            Activity a = open(book[0]);
            click(a.findViewById(R.id.btnNext));
            click(a.findViewById(R.id.btnZC));
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(WordsActivity.class.getName(), it.getComponent().getClassName());
            assertEquals("k2", it.getStringExtra("unit"));
            assertEquals("2 日月", it.getStringExtra("title"));
            assertArrayEquals(new String[] {"日★rì"}, it.getStringArrayExtra("arrzis"));
            assertArrayEquals(new String[] {"日月"}, it.getStringArrayExtra("arrcis"));
            assertEquals(1, it.getIntExtra("page", -1));

            TextView qhk = (TextView) a.findViewById(R.id.btnQHK);
            assertEquals("3", qhk.getText().toString());
            click(qhk);
            it = shadowOf(a).getNextStartedActivity();
            assertEquals(WordsActivity.class.getName(), it.getComponent().getClassName());
            assertEquals("强化库", it.getStringExtra("title"));
            assertEquals("", it.getStringExtra("unit"));
            assertArrayEquals(new String[] {"水★shuǐ", "山★shān"}, it.getStringArrayExtra("arrzis"));  // newest first
            assertArrayEquals(new String[] {"山水"}, it.getStringArrayExtra("arrcis"));
        }
    }

    @Test
    public void gateClosedUnpaidOpenWhenBought() throws Exception {
        prefs().edit().putString("openid", OPENID).commit();             // logged in, not bought
        Activity a = open("djdd1");
        idle(500);
        click(a.findViewById(R.id.btnNext));
        click(a.findViewById(R.id.btnNext));
        assertEquals(getString(R.string.buytip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, page(a));
        assertEquals("dk2", lastClip());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnBuy).getVisibility());

        prefs().edit().clear().commit();                                 // not logged in
        a = open("zwdd1");
        click(a.findViewById(R.id.btnNext));
        ShadowToast.reset();
        click(a.findViewById(R.id.btnNext));
        assertEquals(getString(R.string.buytip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, page(a));

        prefs().edit().putString("openid", OPENID).commit();
        for (String[] book : new String[][] {{"djdd1", "201", "dk3"}, {"zwdd1", "202", "zk2"}}) {
            server.markBought(OPENID, book[1]);
            Activity b = open(book[0]);
            ShadowToast.reset();
            waitFor("purchase checked", () -> b.findViewById(R.id.btnBuy).getVisibility() == View.INVISIBLE);
            click(b.findViewById(R.id.btnNext));
            click(b.findViewById(R.id.btnNext));
            assertEquals(2, page(b));
            if (book[0].equals("djdd1")) {
                assertEquals(book[2], lastClip());
            }
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void j14TestAndCommentButtonsNeedLoginThenOpenTheUnitsPage() throws Exception {
        String base = getString(R.string.baseurl);
        String app = getString(R.string.app_id);
        for (String fm : new String[] {"djdd1", "zwdd1"}) {
            prefs().edit().remove("openid").commit();
            Activity a = open(fm);
            for (int id : new int[] {R.id.btnGoTest, R.id.btnTaolun}) {
                click(a.findViewById(id));
                LoginActivity login = startNext(a, LoginActivity.class);
                assertNull(login.getIntent().getStringExtra("url"));
                assertTrue(login.findViewById(R.id.btnWXLogin).isShown());
            }
            prefs().edit().putString("openid", OPENID).commit();
            click(a.findViewById(R.id.btnGoTest));
            LoginActivity page = startNext(a, LoginActivity.class);
            assertEquals(String.format("%s/test/starttest.aspx?appid=%s&kw=k1&openid=%s", base, app, OPENID),
                    shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0))
                            .getLastLoadedUrl());
            click(a.findViewById(R.id.btnTaolun));
            assertEquals(String.format("%s/comment/comlist.aspx?app=%s&unit=k1&uid=%s", base, app, OPENID),
                    shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        }
    }

    /** J11, J12: a page's audio keeps its pause button; the polling of the playing audio waits once in the queue,
     *  however often audio starts, and not after the reader is gone. */
    @Test
    public void j11j12OnePollingWhileReadingNoneAfter() throws Exception {
        DJDDBookActivity dj = (DJDDBookActivity) open("djdd1");
        click(dj.findViewById(R.id.btnNext));                            // page 2: its own audio, no explanation
        assertEquals("dk2", lastClip());
        assertEquals(View.VISIBLE, dj.findViewById(R.id.btnFZKT).getVisibility());
        click(dj.findViewById(R.id.btnFZKT));
        assertFalse(music.getMediaPlayer().isPlaying());
        assertEquals(1, queued(dj.runnable));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(dj);
        assertEquals(0, queued(dj.runnable));

        ZWDDBookActivity zw = (ZWDDBookActivity) open("zwdd1");           // its explanation plays, then a region
        click(region(zw, "dd1"));
        assertEquals(1, queued(zw.runnable));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(zw);
        assertEquals(0, queued(zw.runnable));
    }

    /** J11, J12: audio asked for before the music service has answered plays nothing and breaks nothing. */
    @Test
    public void j11j12AudioBeforeTheMusicServiceAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), null);
        Activity a = open("djdd1");
        View bar = a.findViewById(R.id.studyProgressBar);                // the seek bar dragged and let go
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        a = open("zwdd1");
        click(region(a, "dd1"));
        click(region(a, "dd0"));                                         // the same page mp3
        idle(150);
        assertNull(lastClip());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
