package pellatro.endjl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pellatro.endjl.HtmlViewer.HtmlDDViewActivity;
import pellatro.endjl.HtmlViewer.HtmlIndexActivity;
import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.MusicService;
import pellatro.endjl.tools.SaveJSON;
import stubserver.DJLServer;

/** J13: the html (poem) book: list by type/author, LetterView, reading page with line audio, toggles, gate. */
public class HtmlBookTest extends AppTestBase {
    @Before
    public void longClips() {
        clipMillis = 10000;
    }

    /** The list's shown rows: group heads as [name], poems by title. */
    private static List<String> rows(RecyclerView list) {
        idle(50);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView head = row.findViewById(R.id.character);
            out.add(head != null ? "[" + head.getText() + "]" : ((TextView) row.findViewById(R.id.tsbiaoti)).getText().toString());
        }
        return out;
    }

    private static View row(RecyclerView list, String title) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tsbiaoti);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + rows(list));
    }

    private static List<String> texts(ViewGroup g) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) out.add(((TextView) g.getChildAt(i)).getText().toString());
        return out;
    }

    private static HtmlDDViewActivity openPoem(HtmlIndexActivity index, RecyclerView list, String title) {
        click(row(list, title).findViewById(R.id.tsbiaoti));
        HtmlDDViewActivity v = startNext(index, HtmlDDViewActivity.class);
        idle(150);
        return v;
    }

    private static String label(HtmlDDViewActivity v) {
        return ((TextView) v.findViewById(R.id.lblIndex)).getText().toString();
    }

    private static String tooltip() {
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString();
    }

    private boolean playing(File f) {
        MediaPlayer mp = music.getMediaPlayer();
        return mp != null && DataSource.toDataSource(f.getAbsolutePath()).equals(shadowOf(mp).getDataSource());
    }

    @Test
    public void j13ListLettersReadingAudioTogglesSettings() throws Exception {
        // the 强化库 kept from an older book still names an item this one lacks
        new SaveJSON(RuntimeEnvironment.getApplication()).saveLocalJsonObj("qhk203", new JSONObject().put("ts99", 1L));
        HtmlIndexActivity index = (HtmlIndexActivity) openBook("html1");
        RecyclerView list = index.findViewById(R.id.forder_list);
        ViewGroup letters = index.findViewById(R.id.index_view);
        assertEquals(List.of("[七言]", "秋望", "江村", "[五言]", "春晓", "山行"), rows(list).subList(0, 6));
        assertEquals(List.of("▲", "强化库", "七言", "五言", "杂诗"), texts(letters));
        click(letters.getChildAt(4));
        assertEquals(List.of("[杂诗]", "习作1"), rows(list).subList(0, 2));
        click(letters.getChildAt(0));
        assertEquals("[七言]", rows(list).get(0));

        click(index.findViewById(R.id.SelAuthor));
        assertEquals(List.of("▲", "强化库", "学童", "山人", "水客"), texts(letters));
        assertEquals("[学童]", rows(list).get(0));
        click(letters.getChildAt(3));
        assertEquals(List.of("[山人]", "春晓", "秋望", "[水客]"), rows(list).subList(0, 4));
        click(index.findViewById(R.id.SelType));

        // a poem: its lines, and its line audio fetched from the server into storage, handed to the player
        HtmlDDViewActivity v = openPoem(index, list, "春晓");
        Intent sent = v.getIntent();
        assertEquals("ts1", sent.getStringExtra("id"));
        assertEquals(2, new JSONArray(sent.getStringExtra("arrstr")).length());
        ViewGroup lines = v.findViewById(R.id.btnsLayout);
        assertEquals(List.of("春晓", "山人", "春风过小桥", "细雨润新苗"), texts(lines).subList(0, 4));
        assertEquals("1/2", label(v));
        File mp3 = new File(Const.DBDir + "mp3/ts1.mp3");
        waitFor("ts1.mp3 played", () -> playing(mp3));
        assertArrayEquals(Files.readAllBytes(new File(DATA, "res/mp3/ts1.mp3").toPath()), Files.readAllBytes(mp3.toPath()));

        // line following: the tooltip follows the line being read; a tapped line seeks there
        idle(2500);
        assertEquals("第1句：春风过小桥", tooltip());
        click(lines.findViewWithTag("dd3"));
        assertEquals("第2句：细雨润新苗", tooltip());
        idle(150);
        assertTrue(music.getMediaPlayer().getCurrentPosition() >= 3000);
        click(v.findViewById(R.id.btnPlay));
        assertFalse(music.getMediaPlayer().isPlaying());
        click(v.findViewById(R.id.btnPlay));
        assertTrue(music.getMediaPlayer().isPlaying());

        // next / prev; coming back, the stored mp3 is reused (not fetched again)
        assertTrue(mp3.setLastModified(1000));
        click(v.findViewById(R.id.btnNext));
        assertEquals("2/2", label(v));
        assertEquals("山行", texts(lines).get(0));
        waitFor("ts3.mp3 played", () -> playing(new File(Const.DBDir + "mp3/ts3.mp3")));
        click(v.findViewById(R.id.btnPre));
        assertEquals("1/2", label(v));
        assertTrue(playing(mp3));
        assertEquals(1000, mp3.lastModified());
        assertEquals(1, queued(ReflectionHelpers.getField(v, "runnable")));  // one line following

        // 强化库 and 会背 on 春晓
        click(v.findViewById(R.id.btnQHK));
        assertEquals("加入强化库成功", ShadowToast.getTextOfLatestToast());
        click(v.findViewById(R.id.btnHB));
        assertEquals("我会背了", ShadowToast.getTextOfLatestToast());

        // settings: speed opens at 1.0x; the slider and the frame switch are saved
        click(v.findViewById(R.id.btnSetting));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar speed = d.findViewById(R.id.speedBar);
        assertEquals(5, speed.getProgress());
        speed.setProgress(10);
        assertEquals("1.5倍速", ((TextView) d.findViewById(R.id.txtSpeed)).getText().toString());
        assertEquals(1.5f, prefs().getFloat("ddspeed", 0), 0.01f);
        ((Switch) d.findViewById(R.id.sw_dd)).setChecked(false);
        assertFalse(prefs().getBoolean("showdd", true));

        // catalogue: the group's poems; choosing one opens it
        click(v.findViewById(R.id.btnForder));
        ListView cat = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.unitList);
        assertEquals(2, cat.getAdapter().getCount());
        cat.performItemClick(cat.getAdapter().getView(1, null, cat), 1, 1);
        assertEquals("2/2", label(v));
        assertEquals("山行", texts(lines).get(0));

        // back in the list: a 强化库 group with 春晓, and 春晓 (会背) highlighted wherever it shows
        v.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(index);
        assertEquals(List.of("[强化库]", "春晓", "[七言]", "秋望"), rows(list).subList(0, 4));
        assertEquals(Color.rgb(209, 232, 255), ((ColorDrawable) row(list, "春晓").getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(list, "秋望").getBackground()).getColor());
    }

    /** J13: line audio offline (the mp3 cannot be fetched), asked for before the music service has answered, and
     *  after the comments page stopped it. */
    @Test
    public void j13LineAudioOfflineBeforeTheMusicServiceAnswersAndAfterComments() throws Exception {
        HtmlIndexActivity index = (HtmlIndexActivity) openBook("html1");
        RecyclerView list = index.findViewById(R.id.forder_list);
        HtmlDDViewActivity v;
        server.stop();
        try {
            v = openPoem(index, list, "山行");
            click(((ViewGroup) v.findViewById(R.id.btnsLayout)).findViewWithTag("dd3"));   // another line of it
            idle(150);
            assertTrue(played.isEmpty());
        } finally {
            server = DJLServer.start(8090, DATA);
        }

        File mp3 = new File(Const.DBDir + "mp3/ts1.mp3");                // 春晓's mp3 fetched before
        mp3.getParentFile().mkdirs();
        Files.copy(new File(DATA, "res/mp3/ts1.mp3").toPath(), mp3.toPath());
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service, null);
        v = openPoem(index, list, "春晓");
        ((ServiceConnection) ReflectionHelpers.getField(v, "connection")).onServiceConnected(service, (IBinder) music);
        ViewGroup lines = v.findViewById(R.id.btnsLayout);
        click(lines.findViewWithTag("dd3"));                             // now a tap plays its line
        idle(150);
        assertTrue(playing(mp3));
        assertTrue(music.getMediaPlayer().getCurrentPosition() >= 3000);

        shadowOf(app).setComponentNameAndServiceForBindService(service, (IBinder) music);
        click(v.findViewById(R.id.btnTaolun));                           // comments (login first), then back
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(v);
        idle(50);
        // as on a device, a stopped player asked to pause or seek reports an error, which ends it (next poem)
        shadowOf(music.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        click(lines.findViewWithTag("dd4"));                             // the poem stays, the line plays
        idle(150);
        assertEquals("1/2", label(v));
        assertTrue(music.getMediaPlayer().getCurrentPosition() >= 4000);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(v);    // its line following stops
        assertEquals(0, queued(ReflectionHelpers.getField(v, "runnable")));
    }

    @Test
    public void j13GateClosedPastFreeItemsUnlessBought() throws Exception {
        String openid = "oTEST0123456789abcdef";
        prefs().edit().putString("openid", openid).commit();
        HtmlIndexActivity index = (HtmlIndexActivity) openBook("html1");
        RecyclerView list = index.findViewById(R.id.forder_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        HtmlDDViewActivity v = openPoem(index, list, "习作16");
        assertEquals("16/17", label(v));
        click(v.findViewById(R.id.btnNext));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buytip), ShadowToast.getTextOfLatestToast());
        assertEquals("16/17", label(v));

        server.markBought(openid, "203");
        v = openPoem(index, list, "习作16");
        final View buy = v.findViewById(R.id.btnBuy);
        waitFor("purchase checked", () -> buy.getVisibility() == View.INVISIBLE);
        click(v.findViewById(R.id.btnNext));
        assertEquals("17/17", label(v));
        assertEquals("小诗第17首", texts((ViewGroup) v.findViewById(R.id.btnsLayout)).get(2));
        // 习作17 opened on its first line: its mp3 download ends here, not in the next test
        waitFor("习作17's audio", () -> "ts21.mp3".equals(lastClip()));
    }
}
