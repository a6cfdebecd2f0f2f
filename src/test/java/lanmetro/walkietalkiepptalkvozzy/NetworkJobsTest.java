/*
 * Runs the app's network jobs end to end against PttServer. Other users are played by posting to
 * it directly under fresh UUIDs, while the app is driven by touches, menu items and fake-clock
 * idling. The tests send a push-to-talk recording and play channel audios in order with the
 * speaker's name, photo and friend mark. They check that a slow load keeps the screen free, that a
 * lost server turns the status red, that a private channel lists its users, that scan finds the
 * busiest public channel, and that the profile is sent after Settings.
 */
package lanmetro.walkietalkiepptalkvozzy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.PttServer;

public class NetworkJobsTest extends AppTestBase {

    static final String AUDIOS = "https://ptt-api.example/api/audios/";

    /** A user of another phone, with an id of its own. */
    static String otherUser() {
        // A fresh random id keeps users left by earlier tests in the shared server's memory from
        // matching.
        return UUID.randomUUID().toString();
    }

    /** Launches the app on a channel and lets its first poll reach the server. */
    MainActivity onChannel(String channel) throws Exception {
        // With a username set, Settings is not started. idleFor(2000) runs the first scheduled
        // poll, and the colour change shows its answer came back.
        prefs().edit().putString("username", "Ana").putString("Canal", channel).commit();
        MainActivity main = launch().get();
        idleFor(2000);
        waitFor(() -> statusColor(main) != Color.RED);
        return main;
    }

    static void send(String user, String channel, String filename) throws Exception {
        // The audio body is just the filename's bytes. PttServer decodes it with a MIME decoder,
        // so the line breaks that Base64.DEFAULT adds are accepted.
        post(PTT, "sendInfo", user, "user", user, "canal", channel, "filename", filename,
                "data", Base64.encodeToString(filename.getBytes(), Base64.DEFAULT));
    }

    static boolean visible(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    @Config(shadows = MicShadow.class)
    public void pushToTalkSendsTheRecordingToTheChannel() throws Exception {
        String listener = otherUser();
        // The listener polls first so its firstSeq is set; PttServer never hands a user audios
        // sent before that user's first poll.
        post(PTT, "getInfo", listener, "user", listener, "canal", "1400");
        MainActivity main = onChannel("1400");
        View talk = main.findViewById(R.id.taptotalkbtn);

        touch(talk, MotionEvent.ACTION_DOWN);
        ProgressBar level = (ProgressBar) main.findViewById(R.id.progressBar);
        waitFor(() -> level.getProgress() == 12000);
        File[] recordings = new File(Environment.getExternalStorageDirectory(), "WalkieTap").listFiles();
        assertEquals(1, recordings.length);
        assertTrue(recordings[0].getName().endsWith(".amr"));

        touch(talk, MotionEvent.ACTION_UP);
        // 600 ms of fake time lets roger play after release; the file then disappears and the bar
        // falls back to 0.
        idleFor(600);
        assertTrue(playedSound(R.raw.roger));
        waitFor(() -> !recordings[0].exists());
        waitFor(() -> level.getProgress() == 0);

        JSONObject heard = new JSONObject(post(PTT, "getInfo", listener, "user", listener, "canal", "1400"))
                .getJSONArray("audios").getJSONObject(0);
        assertEquals(recordings[0].getName(), heard.getString("filename"));
        assertArrayEquals(MicShadow.VOICE, get(AUDIOS + heard.getString("filename")));
    }

    @Test
    public void channelAudiosArePlayedInOrderWithTheSpeaker() throws Exception {
        MainActivity main = onChannel("321");
        String olga = otherUser();
        Bitmap face = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.BLUE);
        post(PROFILE, "updateProfile", olga, "user", olga, "username", "Olga",
                "avatarData", new Settings().BitMapToString(face));
        send(olga, "321", olga + "-1.amr");
        send(olga, "321", olga + "-2.amr");

        idleFor(2000);
        waitFor(() -> visible(main, R.id.contactTalking));
        assertTrue(playedUrl(AUDIOS + olga + "-1.amr"));
        assertEquals("Olga", text(main, R.id.contactUsername));
        assertTrue(visible(main, R.id.friendbtn));
        waitFor(() -> ((ImageView) main.findViewById(R.id.contactPhoto)).getDrawable() != null);

        // Each audio lasts 1000 ms in AppTestBase's media info, so 2100 ms lets both finish and
        // the speaker view hide.
        idleFor(2100); // two audios of 1 s, each started once it has loaded
        assertFalse(visible(main, R.id.contactTalking));
        DataSource first = DataSource.toDataSource(AUDIOS + olga + "-1.amr");
        DataSource roger = sound(R.raw.roger);
        // Counting from the first audio ignores sounds played earlier; roger must follow each
        // audio.
        int start = played.indexOf(first);
        assertEquals(Arrays.asList(first, roger, DataSource.toDataSource(AUDIOS + olga + "-2.amr"), roger),
                played.subList(start, played.size()));
    }

    @Test
    public void slowAudioLoadsWithoutHoldingTheScreen() throws Exception {
        MainActivity main = onChannel("654");
        String sara = otherUser();
        send(sara, "654", sara + ".amr");
        DataSource slow = DataSource.toDataSource(AUDIOS + sara + ".amr");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, source.equals(slow) ? 3000 : 0);
        });

        idleFor(2000);
        // The fake clock must not move while the app asks for the slow source, so its 3000 ms
        // preparation passes only in the idleFor below, after which the speaker view shows.
        long asked = SystemClock.uptimeMillis();
        waitFor(() -> played.contains(slow));
        assertEquals(asked, SystemClock.uptimeMillis());
        assertFalse(visible(main, R.id.contactTalking));
        idleFor(3000);
        assertTrue(visible(main, R.id.contactTalking));
    }

    @Test
    public void serverFailureTurnsStatusRed() throws Exception {
        MainActivity main = onChannel("1000");
        // stop(0) closes the shared server at once. finally binds a new one on 443 with empty
        // state so later tests still have a server.
        server.stop(0);
        try {
            idleFor(2000);
            waitFor(() -> statusColor(main) == Color.RED);
        } finally {
            server = PttServer.startOnce(443);
        }
    }

    @Test
    public void privateChannelListsItsUsersInPlace() throws Exception {
        String pia = otherUser();
        post(PROFILE, "updateProfile", pia, "user", pia, "username", "Pia", "avatarData", "");
        // Pia's poll makes her present in 1234 for PttServer's 6 s window.
        post(PTT, "getInfo", pia, "user", pia, "canal", "1234");
        MainActivity main = onChannel("1234");
        // PttServer counts channels below 1000 as public, so 1234 is private here while 999 and 77
        // show as public.
        assertEquals("1234 PRIVATE CHANNEL", text(main, R.id.channel));
        assertTrue(visible(main, R.id.privateChat));
        ListView list = (ListView) main.findViewById(R.id.privateChatList);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter first = list.getAdapter();
        assertTrue(names(first).contains("Pia"));

        String quim = otherUser();
        post(PROFILE, "updateProfile", quim, "user", quim, "username", "Quim", "avatarData", "");
        post(PTT, "getInfo", quim, "user", quim, "canal", "1234");
        idleFor(2000);
        // Quim's poll and the app's next one put him in the list; assertSame shows the adapter is
        // updated in place, not replaced.
        waitFor(() -> names(list.getAdapter()).contains("Quim"));
        assertSame(first, list.getAdapter());
    }

    /**
     * Joins each item's text with a trailing comma, e.g. Pia and Quim give "Pia,Quim,"; order
     * follows the server's map, so callers only use contains.
     */
    static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getItem(i)).append(',');
        }
        return names.toString();
    }

    @Test
    public void scanMovesToTheBusiestPublicChannel() throws Exception {
        // Two other users on 77 make it the busiest public channel, since scanChannels skips the
        // asker's own entry.
        for (int i = 0; i < 2; i++) {
            String user = otherUser();
            post(PTT, "getInfo", user, "user", user, "canal", "77");
        }
        prefs().edit().putString("username", "Ana").commit();
        MainActivity main = launch().get();
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan)));
        waitFor(() -> "77".equals(prefs().getString("Canal", "")));
        assertEquals("77 PUBLIC CHANNEL", text(main, R.id.channel));
        assertTrue(playedSound(R.raw.scan2));
    }

    @Test
    public void addedFriendComesWithFriendMark() throws Exception {
        MainActivity main = onChannel("322");
        String speaker = otherUser();
        send(speaker, "322", speaker + "-1.amr");
        idleFor(2000);
        waitFor(() -> visible(main, R.id.contactTalking));
        assertTrue(visible(main, R.id.friendbtn));
        // The click posts addFriend, after which the same speaker's next audio arrives with friend
        // set to 1 and the button stays hidden.
        main.findViewById(R.id.friendbtn).performClick();
        waitFor(() -> "Added to your Friends".equals(toastText()));
        idleFor(1000);

        send(speaker, "322", speaker + "-2.amr");
        idleFor(2000);
        waitFor(() -> playedUrl(AUDIOS + speaker + "-2.amr"));
        idleFor(0);
        assertFalse(visible(main, R.id.friendbtn));
    }

    @Test
    public void leavingSettingsSendsTheProfileToOtherUsers() throws Exception {
        Bitmap face = Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888);
        // A 5x7 photo saved before launch; its decoded bytes must equal the avatar file the server
        // keeps for this user.
        String photo = new Settings().BitMapToString(face);
        prefs().edit().putString("userPhoto", photo).commit();
        ActivityController<MainActivity> main = launch();
        ActivityController<Settings> settings = openSettings(main.get());
        ((android.widget.EditText) settings.get().findViewById(R.id.editText)).setText("Sam");
        // Upper from the default channel gives 1001, a private channel; pausing Settings is what
        // sends the profile.
        settings.get().Upper(null);
        settings.pause();
        assertEquals("1001", prefs().getString("Canal", ""));

        String me = prefs().getString("UniqueUser", "");
        String listener = otherUser();
        idleFor(2000);
        // The listener's poll lists users present in 1001, and the app's own polling under the
        // name Sam must appear there.
        waitFor(() -> presentIn("1001", listener).contains("\"Sam\""));
        // Sent under the app's own id after the listener's first poll, so the next poll returns it
        // with the username and avatar the app's profile left on the server.
        send(me, "1001", me + ".amr");
        JSONObject heard = new JSONObject(post(PTT, "getInfo", listener, "user", listener, "canal", "1001"))
                .getJSONArray("audios").getJSONObject(0);
        assertEquals("Sam", heard.getString("username"));
        assertArrayEquals(Base64.decode(photo, Base64.DEFAULT), get("https://ptt-api.example/api/avatars/" + heard.getString("avatar")));
    }

    static String presentIn(String channel, String user) {
        try {
            return post(PTT, "getInfo", user, "user", user, "canal", channel);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
