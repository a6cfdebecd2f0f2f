/*
 * Base for the app's Robolectric tests. Before each test it makes sure a PttServer listens on port
 * 443 and has the shadow media player pass every data source the app prepares to played.
 * Subclasses launch MainActivity through the package's launch intent and open Settings from the
 * intent MainActivity started. They read views, toasts, colours and sounds through the helpers.
 * Network answers arrive on other threads, so waitFor alternates main-looper idling with real
 * sleeps, while idleFor only moves the paused looper's fake clock. post and get act as other
 * users' clients calling the server directly.
 */
package lanmetro.walkietalkiepptalkvozzy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.PttServer;

/** Starts the app as its launcher does, against the server replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * PttServer answers both at /api/index.php and picks the action by which form field is
     * present, not by the host.
     */
    static final String PTT = "https://ptt-api.example/api/index.php";
    static final String PROFILE = "https://profile-server.example/api/index.php";
    /**
     * Static so one server serves every test in the JVM; serverFailureTurnsStatusRed stops it and
     * puts a fresh, empty one here.
     */
    static HttpServer server;

    /** Every sound or audio the app asked the media player for, in order. */
    final List<DataSource> played = new ArrayList<>();
    Context app;

    @Before
    public void setUpHost() throws Exception {
        // startOnce gives null when 443 is already bound, leaving the field null, so the next test
        // tries again.
        if (server == null) {
            server = PttServer.startOnce(443);
        }
        app = RuntimeEnvironment.getApplication();
        // Replaces any provider set before. Each source is reported as 1000 ms long with no
        // preparation delay, so a sound ends after one second of looper time. played is an
        // instance field, so each test starts with an empty list.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** MainActivity as the launcher starts it, from the manifest's launch intent. */
    @SuppressWarnings("unchecked")
    ActivityController<MainActivity> launcher() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launcher);
    }

    ActivityController<MainActivity> launch() throws Exception {
        return launcher().setup();
    }

    /** Settings as MainActivity started it. */
    ActivityController<Settings> openSettings(MainActivity main) {
        // getNextStartedActivity removes that intent from MainActivity's queue, so a second call
        // sees the next one.
        return Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    DataSource sound(int rawId) {
        // rawId is appended in decimal, so the match holds only when the app builds its uri from
        // the numeric id the same way, not from the resource name.
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + rawId);
    }

    boolean playedSound(int rawId) {
        return played.contains(sound(rawId));
    }

    boolean playedUrl(String url) {
        return played.contains(DataSource.toDataSource(url));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int statusColor(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.status).getBackground()).getColor();
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? "" : ((TextView) toast.getView().findViewById(R.id.toastTxt)).getText().toString();
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the app's network answers have made done true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows 15 s of real time before failing with "timed out"; the 20 ms real sleep gives
        // network threads time to post their results. idle() runs only tasks already due and does
        // not move the clock, so tests call idleFor first for delayed ones.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** What another user's client would send: form fields, as name, value, name, value ... */
    static String post(String url, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Values are URL-encoded but names are not; e.g. ("a", "x y", "b", "1") gives a=x+y&b=1,
        // and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // getInputStream throws IOException on a 400 answer, which PttServer gives for a form with
        // no known action.
        return new String(read(connection.getInputStream()), "UTF-8");
    }

    static byte[] get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
