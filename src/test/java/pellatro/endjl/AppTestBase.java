package pellatro.endjl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pellatro.endjl.tools.Const;
import pellatro.endjl.tools.IMusicPlay;
import pellatro.endjl.tools.MusicService;
import stubserver.DJLServer;

/** Shared set-up: the replacement server in-process, storage granted and free, and helpers to wait and click. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final File DATA = new File("stubs/server/data");
    protected static DJLServer server;
    /** Ids of the clips handed to MediaPlayer, in order; MusicService as the app binds it; how long a clip lasts. */
    protected static final List<String> played = new CopyOnWriteArrayList<>();
    protected static IMusicPlay music;
    protected static int clipMillis;

    @BeforeClass
    public static void startServer() throws IOException {
        server = DJLServer.start(8090, DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        Const.DBDir = Environment.getExternalStorageDirectory() + "/pellatro/endjl/db/";
        Const.OldDBDir = Environment.getExternalStorageDirectory() + "/pellatro/endjl/";
        played.clear();
        clipMillis = 3000;
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip:" + clipId(new FileInputStream(fd), "?"));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String source = ReflectionHelpers.getField(ds, "dataSource");
            try {
                played.add(source.startsWith("clip:") ? source.substring(5)
                        : clipId(new FileInputStream(source), new File(source).getName()));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(clipMillis, 0);
        });
        // Android binds the app's MusicService; Robolectric hands a null binder unless told which service answers
        IBinder binder = Robolectric.setupService(MusicService.class).onBind(null);
        music = (IMusicPlay) binder;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
    }

    /** The id in a sample clip's closing tag ("TAG" and the id, in its last 128 bytes), else its name. */
    private static String clipId(InputStream in, String name) {
        try {
            byte[] b = in.readAllBytes();
            in.close();
            if (b.length >= 128 && new String(b, b.length - 128, 3, StandardCharsets.US_ASCII).equals("TAG")) {
                return new String(b, b.length - 125, 125, StandardCharsets.UTF_8).replace("\0", "");
            }
            return name;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static String lastClip() {
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    protected static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.app_id), Context.MODE_PRIVATE);
    }

    /** Puts a sample book file where a finished download leaves it. */
    protected static File installBook(String adb) throws IOException {
        File f = new File(Const.DBDir + adb);
        f.getParentFile().mkdirs();
        Files.copy(new File(DATA, "res/" + adb).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** Runs the main looper until the app's worker threads have brought the condition about. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The cover button on home whose course has this fm (my books first, then the course groups). */
    protected static View bookButton(ViewGroup books, String fm) throws Exception {
        for (int i = 0; i < books.getChildCount(); i++) {
            Object tag = books.getChildAt(i).getTag();
            if (tag instanceof JSONObject && fm.equals(((JSONObject) tag).getString("fm"))) {
                return books.getChildAt(i);
            }
        }
        return null;
    }

    /** Launcher → home: taps the sample course (it joins my books), then taps it again: its reader starts. */
    protected static Activity openBook(String fm) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup books = (ViewGroup) main.findViewById(R.id.books);
        waitFor("course " + fm, () -> bookButton(books, fm) != null);
        installBook(fm + ".db"); // after home started: the first-run rebuild of my books (J06) does not see it
        // tap until a reader starts: a course tap puts it in my books, a tap on my book opens it (logged in,
        // my books come back from the server a moment later and may undo a tap made before)
        waitFor("the reader of " + fm, () -> {
            click(bookButton(books, fm));
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> reader = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(reader, intent).setup().get();
    }

    /** How often this (self-reposting) task waits in the main thread's queue. */
    protected static int queued(Runnable task) {
        int n = 0;
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == task) n++;
        }
        return n;
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts (as Android would) the activity that the given one asked for last. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
